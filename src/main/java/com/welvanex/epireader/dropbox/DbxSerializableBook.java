/*
 * Immutable value holder describing one book, with its title, author, Dropbox path, extension,
 * SHA-256 identifier, local path and size in bytes, all fixed once at construction.
 */
package com.welvanex.epireader.dropbox;

public class DbxSerializableBook {

public final String title;
public final String dbxPath;
public final String extension;
public final String author;
public final String sha256UID;
public final String localPath;
public final long size;


public DbxSerializableBook(String title,String dbxpath,String extension,String author, String sha256UID,String localPath,long size){
    this.title = title;
    this.dbxPath = dbxpath;
    this.extension = extension;
    this.author = author;
    this.sha256UID = sha256UID;
    this.localPath = localPath;
    this.size = size;
}

}
