/*
 * Keeps the catalog of uploaded books in the Dropbox datastore table Books, one record per SHA-256
 * UID. Each record holds the title, authors, paths, size, serialized book and two flags.
 * insertBook adds records with completed and exists set to false, and updateStatus sets both flags
 * and the Dropbox path. getBooks and deleteBook see only records whose exists flag is true. Only
 * commit calls sync on the datastore.
 */
package com.welvanex.epireader.dropbox;

import android.os.Environment;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epireader.book.Author;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.SerializerUtil;

/**
 *  Class to manage Dropbox formatted Book Table.
 */ 
public class DbxBookTable {
	
	public static final String COL_UID = "sha-256_uid";
	private static final String COL_BOOK_ID = "book_id";
	public static final String COL_LOCAL_PATH = "local_path";
	public static final String COL_DBX_PATH = "dbx_path";
	public static final String COL_BOOK_TITLE = "book_title";
	public static final String COL_AUTHOR = "author";
	public static final String COL_LANGUAGE = "language";
	public static final String COL_SIZE = "size";
	public static final String COL_EXTENSION = "extension";
	private static final String COL_SERIALIZED_DATA = "serialized_string";
	public static final String COL_EXISTS = "exists";
	public static final String COL_COMPLETED = "completed";
	
	 DbxTable mTable;
	 DbxDatastore mDatastore;
	 
	 public DbxBookTable(DbxDatastore datastore) {
		mDatastore = datastore;
		mTable = datastore.getTable("Books");
	}
	 
	 /**
	  * Returns the Dropbox path of an existing record not yet marked exists. Returns null for a
	  * new book or one already stored. Two records with the same UID throw, and so does a failed
	  * lookup, which inserts nothing.
	  */
	 public String insertBook(String serializedBook) throws DbxException {
		 
		 String result = null;
		 
		 Book tempBook = SerializerUtil.deserializeBook(serializedBook);
		 DbxTable.QueryResult query = null;
		 
		 DbxFields queryParams = new DbxFields().set(COL_UID, tempBook.getSHA256UID());
		 query = mTable.query(queryParams);
		 
		 if(query != null && query.hasResults()) { // Book already exists in table.
			 if(query.count() > 1) {
				 
				throw new RuntimeException("duplicate book found"); 
			 } else {
				 
				 DbxRecord record  = query.iterator().next();
				 if(record.getBoolean(COL_EXISTS)) {
					 
					 LogUtil.e("DBXBookTable", "Trying to saving same book");
				 } else {
					 // A record not yet marked exists may lack dbx_path; the read's exception is
					 // swallowed, and null is returned.
					 try{result = record.getString(COL_DBX_PATH);}catch(Exception e){};
				 }
			 }
		 } else {
			 
			//Constructing author string
			String authorString = "";
			for(Author e: tempBook.authors()) {
				authorString += e.DisplayName + " ;";
			}
			
			// Each name gets a trailing " ;", and the last one is cut: authors A and B give "A ;B
			// ;", then "A ;B". No authors, or a single empty name (" ;", length 2), give Unknown.
			authorString = (authorString.length() > 2)? 
					authorString.substring(0, authorString.length()-2) : "Unknown";
			
			 // Insert errors are printed and swallowed, so the method still returns null.
			 try{
			mTable.insert().set(COL_BOOK_TITLE, tempBook.getTitle())
			.set(COL_UID, tempBook.getSHA256UID())
			.set(COL_BOOK_ID, tempBook.getId())
			.set(COL_LOCAL_PATH, getRelativePath(tempBook.File.getPath()))
			.set(COL_SIZE, tempBook.File.size())
			.set(COL_AUTHOR, authorString)
			.set(COL_LANGUAGE, String.valueOf(tempBook.getLanguage()))
			.set(COL_EXTENSION, tempBook.File.getExtension())
			.set(COL_SERIALIZED_DATA, serializedBook)
			.set(COL_COMPLETED, false)
			.set(COL_EXISTS, false);
			 } catch(Exception e) {
				e.printStackTrace();
			} 
		 }
		 
		 return result;
	 }
	 
	 public void updateStatus(String sha256UID, boolean isComplete, String dbxPath) throws DbxException {
		 
		 DbxFields  queryParams = new DbxFields().set(COL_UID, sha256UID);
		 DbxTable.QueryResult query = mTable.query(queryParams);
		 
		 if(query.hasResults()) {
			 DbxRecord record = query.iterator().next();
			 // exists mirrors isComplete, so an incomplete upload stays hidden from getBooks; only
			 // the first match is changed.
			 record.set(COL_COMPLETED, isComplete)
			 .set(COL_DBX_PATH, dbxPath).set(COL_EXISTS, isComplete);
			 
		 } else {
			 throw new RuntimeException("trying to update non-existent record.");
		 }
	 }
	 
	 public void deleteFile(String dbxPath) throws DbxException {
		 
		 DbxFields  queryParams = new DbxFields().set(COL_DBX_PATH, dbxPath);
		 // Deletes every record with this Dropbox path, whatever its exists flag; if none matches,
		 // it throws.
		 DbxTable.QueryResult query = mTable.query(queryParams);
		 
		 if(query.hasResults()) {
			 
			 for(DbxRecord record: query) {
				 
				 record.deleteRecord();
			 }
			 
		 } else {
			 throw new RuntimeException("trying to update non-existent record.");
		 }
	 }
	 
	 public DbxTable.QueryResult getBooks(String bookUID) throws DbxException {
		
		DbxFields queryParams = new DbxFields();
		
		// A null UID lists every book marked exists.
		if(bookUID != null) {
			queryParams.set(COL_UID, bookUID);
		}
		
		queryParams.set(COL_EXISTS, true);
				 
		return mTable.query(queryParams);
	 }

	 public void dropTable() {
		 try {
			 DbxTable.QueryResult res = mTable.query();
			for( DbxRecord e: res) {
				e.deleteRecord();
			}
		} catch (DbxException e) {
			e.printStackTrace();
		}
	 }

	 public boolean deleteBook(String sha256UID) throws DbxException {

		 // Goes through getBooks, so records with exists false are neither deleted nor counted;
		 // returns whether any record was deleted.
		 DbxTable.QueryResult query = getBooks(sha256UID);

		 if(query.hasResults()) {
			 for(DbxRecord record: query) {
				 record.deleteRecord();
			 }
			 return true;
		 } 
		 
		 return false;
	 }
	 
	 public void commit() throws DbxException {
		 mDatastore.sync();
	 }
	 
	 /**
	  * Removes each occurrence of the canonical external storage path, e.g. <storage>/Books/a.epub
	  * becomes /Books/a.epub. A non-canonical path, or a failure to get the canonical one, leaves
	  * the path unchanged.
	  */
	 private String getRelativePath(String fullPath) {
			try {
				fullPath = fullPath.replace(
						Environment.getExternalStorageDirectory().getCanonicalPath(),
						"");
			} catch(Exception e) { /*Do Nothing*/ }
			return fullPath;
		}
}
