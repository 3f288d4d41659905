/*
 * Stores each book's reading position in the Dropbox datastore table bookState, keyed by SHA-256
 * UID. updatePosition updates the first matching record or inserts one, then syncs the datastore.
 * getStoredPosition reads the same columns back into a TextPosition, or returns null when no
 * record matches. dropTable deletes every record but does not sync.
 */
package com.welvanex.epireader.dropbox;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.lanvotor.android.epireader.api.TextPosition;

import java.util.NoSuchElementException;

/**
 *  Class to manage Dropbox formatted Table.
 */ 
public class DbxBookStateTable {
	
	private static final String COL_UID = "sha-256_uid";
	private static final String COL_BOOK_ID = "book_id";
	private static final String COL_PARAGRAPH_INDEX = "paragraph_index";
	private static final String COL_ELEMENT_INDEX = "element_index";
	private static final String COL_CHAR_INDEX = "char_index";
	private static final String COL_RMSDK_POS = "rmsdk_pos";
	 
	 DbxTable mTable;
	 DbxDatastore mDatastore;
	 
	 public DbxBookStateTable(DbxDatastore datastore) {
		mDatastore = datastore;
		mTable = datastore.getTable("bookState");
	}
	 
	 /**
	  * An empty result makes iterator().next() throw NoSuchElementException, which is the cue to
	  * insert; with several matches, only the first is updated.
	  */
	 public void updatePosition(String sha256UID, long bookId, int pIdx, int eIdx, int cIdx, String rmsdkPos) throws DbxException {
		 
		 DbxFields queryParams = new DbxFields()
		 .set(COL_UID, sha256UID);
		 
		 try {
			 DbxTable.QueryResult results = mTable.query(queryParams);
			 DbxRecord record = results.iterator().next();
			 
			 record.set(COL_BOOK_ID, bookId).
			 set(COL_PARAGRAPH_INDEX, pIdx).
			 set(COL_ELEMENT_INDEX, eIdx).
			 set(COL_CHAR_INDEX, cIdx).
			 set(COL_RMSDK_POS, rmsdkPos);
			 
		 } catch(NoSuchElementException e) { 
			 
			 mTable.insert().set(COL_UID, sha256UID).
			 set(COL_BOOK_ID, bookId).
			 set(COL_PARAGRAPH_INDEX, pIdx).
			 set(COL_ELEMENT_INDEX, eIdx).
			 set(COL_CHAR_INDEX, cIdx).
			 set(COL_RMSDK_POS, rmsdkPos);
		 } 
			 
		 // Sync runs on both the update and the insert path, so each call pushes its change.
		 mDatastore.sync();
	 }
	 
	 public TextPosition getStoredPosition(String sha256UID) throws DbxException {
		 
		 DbxFields queryParams = new DbxFields()
		 .set(COL_UID, sha256UID);
		 
		 DbxTable.QueryResult results = mTable.query(queryParams);
		 TextPosition pos = null;
		 
		 try {
			 DbxRecord record = results.iterator().next();
			 
			// The numbers come back as long and are narrowed to int.
			pos = new TextPosition(
					(int) record.getLong(COL_PARAGRAPH_INDEX), 
					(int) record.getLong(COL_ELEMENT_INDEX), 
					(int) record.getLong(COL_CHAR_INDEX), 
					record.getString(COL_RMSDK_POS)
					);
			 
		 } catch(NoSuchElementException e) { 
			 pos = null;
		 } 
		 
		 return pos;
	 }
	 
	 /**
	  * Errors are only printed, and the deletions are not synced here.
	  */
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
}
