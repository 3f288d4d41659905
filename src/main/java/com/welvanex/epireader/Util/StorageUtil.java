/*
 * Builds the app's folder locations under the external storage root as URIs once, in the
 * constructor, and creates each folder only when its getter is first asked for it. Every folder
 * getter rebuilds its File, calls mkdir if the folder is missing, and returns the File whether or
 * not creation worked. The class also finds the last entry of a folder by modification order,
 * deletes trees, and copies two app databases into the backup folder when their SHA-256 hashes
 * differ. Writability is read once at construction, and only backupDb checks it.
 */
package com.welvanex.epireader.Util;

import android.content.Context;
import android.os.Environment;

import com.lanvotor.android.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class StorageUtil {
	/**
	 * Holds the root as a file URI ending in a slash, so a child folder is made by plain string
	 * appending; spaces are written as %20 because the string is parsed as a URI, and new
	 * File(URI) decodes them back.
	 */
	private URI sdcard;
	private URI digitalEditions, apk, attachments;
	private URI adobeDigitalEditions, thumbnails, inkCasePages;
	private URI epiReaderBackup;
	private URI acsmImports;

	/**
	 * Each File field stays null until its getter runs, and every later getter call replaces it
	 * with a new File.
	 */
	private File digitalEditionsDirectory = null;
	private File thumbnailsDirectory= null;
	private File adobeDigitalEditionsDirectory= null;
	private File inkCasePagesDirectory = null;
	private File epiReaderBackupFolder = null;
	private File apkDirectory = null;
	private File attachmentsDirectory = null;
	private File importACSMsDirectory = null;

	/**
	 * Set only by updateExternalStorageState, which runs once in the constructor, so a later
	 * unmount or mount is not reflected here.
	 */
	private boolean sdcardIsWritable = false;


	/**
	 * digitalEditions must be built before attachments, acsmImports, thumbnails, inkCasePages and
	 * epiReaderBackup, which are appended to its string.
	 */
	public StorageUtil(){
		updateExternalStorageState();

		try {
			// Example: a root of file:/mnt/sdcard/ gives file:/mnt/sdcard/Digital%20Editions/,
			// which maps to the folder "Digital Editions". Each URI has its own try, so one syntax
			// error is logged and leaves only that field null.
			digitalEditions = new URI(sdcard.toString() + "Digital%20Editions/");
		} catch (URISyntaxException e) {
			LogUtil.printStackTrace(e);
		}

		try {
			// Sits directly under the root, not under Digital Editions.
			apk = new URI(sdcard.toString() + ".APK/");
		} catch (URISyntaxException e) {
			LogUtil.printStackTrace(e);
		}

		try {
			attachments = new URI(digitalEditions.toString() + "attachments/");
		} catch (URISyntaxException e) {
			LogUtil.printStackTrace(e);
		}

		try {
			acsmImports = new URI(digitalEditions.toString() + "Imported%20ACSM/");
		} catch (URISyntaxException e) {
			LogUtil.printStackTrace(e);
		}

		try {
			adobeDigitalEditions = new URI(sdcard.toString() + ".adobe-digital-editions/");
		} catch (URISyntaxException e) {
			LogUtil.printStackTrace(e);
		}

		try {
			thumbnails = new URI(digitalEditions.toString() + "thumbnails/");
		} catch (URISyntaxException e) {
			LogUtil.printStackTrace(e);
		}

		try {
			inkCasePages = new URI(digitalEditions.toString() + ".inkcasePages/");
		} catch (URISyntaxException e) {
			LogUtil.printStackTrace(e);
		}

		try {
			epiReaderBackup = new URI(digitalEditions.toString() + ".backup/");
		} catch (URISyntaxException e) {
			LogUtil.printStackTrace(e);
		}

	}

	public boolean isWritable(){
		return sdcardIsWritable;
	}

	private void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		sdcard = Environment.getExternalStorageDirectory().toURI();

		// Only MEDIA_MOUNTED counts as writable; a read-only mount or any unmounted state gives
		// false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			sdcardIsWritable = true;
		} else {
			sdcardIsWritable = false;
		}
	}

	/**
	 * Folder getters return the File even when mkdir failed, so callers must check exists() before
	 * relying on it.
	 */
	public File getAdobeDigitalEditionsFolder(){
		makeAdobeDigitalEditionsFolder();
		return adobeDigitalEditionsDirectory;
	}

	public File getDigitalEditionsFolder() {
		makeDigitalEditionsFolder();
		return digitalEditionsDirectory;
	}

	public File getAPKFolder(){
		makeAPKFolder();
		return apkDirectory;
	}

	public File getAttachmentFolder(){
		// Creates the folder inline rather than through a make method, and the result of
		// makeDirectory is ignored.
		attachmentsDirectory = new File(attachments);

		if(!attachmentsDirectory.exists())
			makeDirectory(attachments);

		return attachmentsDirectory;

	}

	public File getACSMImportFolder(){
		importACSMsDirectory = new File(acsmImports);

		if(!importACSMsDirectory.exists())
			makeDirectory(acsmImports);

		return importACSMsDirectory;

	}

	public File getThumbnailsFolder(){
		makeThumbnailsFolder();
		return thumbnailsDirectory;
	}

	public File getInkCasePagesFolder(){
		makeInkCasePagesFolder();
		return inkCasePagesDirectory;
	}

	public File getBackupFolder(){
		epiReaderBackupFolder = new File(epiReaderBackup);

		if(!epiReaderBackupFolder.exists())
			makeDirectory(epiReaderBackup);

		return epiReaderBackupFolder;
	}

	/**
	 * Returns true only when this call created the folder; it returns false both when the folder
	 * already existed and when mkdir failed.
	 */
	private boolean makeDigitalEditionsFolder(){

		boolean folderMade = false;

		digitalEditionsDirectory = new File(digitalEditions);

		if(!digitalEditionsDirectory.exists()){
			folderMade = makeDirectory(digitalEditions);
		}

		return folderMade;

	}

	private boolean makeAPKFolder(){

		boolean folderMade = false;

		apkDirectory = new File(apk);

		if(!apkDirectory.exists()){
			folderMade = makeDirectory(apk);
		}

		return folderMade;

	}
	
	private boolean makeAdobeDigitalEditionsFolder(){
		boolean folderMade = false;
		
		adobeDigitalEditionsDirectory = new File(adobeDigitalEditions);
		
		if(!adobeDigitalEditionsDirectory.exists()){
			folderMade = makeDirectory(adobeDigitalEditions);
		}
		
		return folderMade;
		
	}
	
	private boolean makeThumbnailsFolder(){
		boolean folderMade = false;

		thumbnailsDirectory = new File(thumbnails);
		
		if(!thumbnailsDirectory.exists()){
			folderMade = makeDirectory(thumbnails);
		}
		
		return folderMade;
		
	}

	private boolean makeInkCasePagesFolder(){
		boolean folderMade = false;

		inkCasePagesDirectory = new File(inkCasePages);

		if(!inkCasePagesDirectory.exists()){
			folderMade = makeDirectory(inkCasePages);
		}

		return folderMade;

	}

	/**
	 * mkdir creates only the last path level, so a folder under Digital Editions is created only
	 * if Digital Editions already exists.
	 */
	private boolean makeDirectory(URI directoryName){
		boolean folderMade = false;

		File folder = new File(directoryName);
		if(!folder.exists()){
			folderMade = folder.mkdir();
		}

		return folderMade;
	}

	/**
	 * Returns the entry sorted last by DateModifiedComparator, so any plain file beats every
	 * directory. Example: a directory modified at 300 and files at 100 and 200 sort as dir300,
	 * file100, file200, giving file200. The result is null when the folder is empty or listFiles
	 * returns null.
	 */
	public File getLatestFile(String strFilePath){
		File latestFile = null;
		File fileFolder = new File(strFilePath);
		if(fileFolder.exists() || fileFolder.isDirectory()){
			File [] files= fileFolder.listFiles();
			if(files != null && files.length > 0){
				Arrays.sort(files, new DateModifiedComparator());
				latestFile = files[files.length - 1];
			}
		}
		return latestFile;
	}

	public void deleteRecursive(File fileOrDirectory) {
		// Children are removed first because File.delete fails on a non-empty directory.
		if (fileOrDirectory.isDirectory())
		    for (File child : fileOrDirectory.listFiles())
		        deleteRecursive(child);
		
		// The entry is renamed to its path plus the current milliseconds before deleting, so its
		// original name is freed as soon as the rename succeeds.
		File to = new File(fileOrDirectory.getAbsolutePath()+System.currentTimeMillis());
		if (!fileOrDirectory.renameTo(to)) {
			// when the rename fails, the entry is deleted under its own name
			to = fileOrDirectory;
		}
		to.delete();
		// Logged whatever delete returned.
		LogUtil.e("Storage clean up",fileOrDirectory.getName()+" is deleted");
	}

	/**
	 * Synchronized so two backups on the same instance do not write the same backup files at once;
	 * any exception is caught and logged, and the elapsed time is logged even when nothing was
	 * copied.
	 */
	public synchronized void backupDb(Context context){

		try{
			long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
			File data = Environment.getDataDirectory();

			if(sdcardIsWritable){

				// java.io.File collapses the doubled slashes, so this resolves to
				// data/<package>/databases/books.db under the system data directory.
				String currentDBPath = "//data//"+ context.getPackageName() + "//databases//books.db";
				String backupDBPath = "books.db";
				File currentDB = new File(data, currentDBPath);
				// getBackupFolder creates the .backup folder if it is missing.
				File backupDB = new File(getBackupFolder(), backupDBPath);

				/*
				 * only copy the database when its hash differs
				 * from the existing backup
				 */
				if(currentDB != null && backupDB != null){
					String currentDBSHA = EpiUtil.createSHA256Hash(currentDB);
					String backupDBSHA= EpiUtil.createSHA256Hash(backupDB);

					// Equal hashes mean the backup already matches, so the copy is skipped.
					if(currentDBSHA.equals(backupDBSHA)){

					}else{
						backupDBInternal(currentDB, backupDB);
					}
				}else{
					backupDBInternal(currentDB, backupDB);
				}


				// Same hash-then-copy sequence for the second database file.
				currentDBPath = "//data//"+ context.getPackageName() + "//databases//epiReader.db";
				backupDBPath = "epiReader.db";
				File currentEpiReaderDB = new File(data, currentDBPath);
				File epiReaderBackupFile = new File(getBackupFolder(), backupDBPath);

				/*
				 * only copy the database when its hash differs
				 * from the existing backup
				 */
				if(currentEpiReaderDB != null && epiReaderBackupFile != null){
					String currentEpiReaderDBSHA = EpiUtil.createSHA256Hash(currentEpiReaderDB);
					String epiReaderBackupSHA = EpiUtil.createSHA256Hash(epiReaderBackupFile);

					if(currentEpiReaderDBSHA.equals(epiReaderBackupSHA)){

					}else{
						backupDBInternal(currentEpiReaderDB, epiReaderBackupFile);
					}
				}else{
					backupDBInternal(currentEpiReaderDB, epiReaderBackupFile);
				}

			}	

			long afterBackupTimeInMillis = Calendar.getInstance().getTimeInMillis();
			LogUtil.e("Storage Util", "backup takes " + (afterBackupTimeInMillis - currentTimeInMillis) + " ms");
		}catch(Exception e){
			LogUtil.printStackTrace(e);
		}
	}

	/**
	 * Does nothing when the source is missing. FileOutputStream truncates any existing backup
	 * before the channel copy, and the finally block closes both streams even when the transfer
	 * throws.
	 */
	private void backupDBInternal(File srcFile, File destFile) throws IOException{

		if (srcFile.exists()) {
			FileInputStream fis = new FileInputStream(srcFile);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(destFile);

				FileChannel src = fis.getChannel();
				FileChannel dst = fos.getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
			} finally {
				fis.close();
				if (fos != null) fos.close();
			}

		}
	}

	/**
	 * Sorts directories before files and orders each group by ascending lastModified. As an inner
	 * class it needs a StorageUtil instance to be created.
	 */
	public class DateModifiedComparator implements Comparator<File> {

		@Override
		public int compare(File object1, File object2) {
			if(object1.isDirectory()){
				if(object2.isDirectory()){
					return Long.valueOf(object1.lastModified()).compareTo(Long.valueOf(object2.lastModified()));
				}else{
					return -1;
				}
			}else{
				if(object2.isDirectory()){
					return 1;
				}else{
					return Long.valueOf(object1.lastModified()).compareTo(Long.valueOf(object2.lastModified()));
				}
			}
		}

	}
}
