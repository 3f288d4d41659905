/*
 * Maps Bookmark objects to and from records in the datastore's "Bookmarks" table. queryBookmarks
 * matches a record by book uid plus start and end paragraph, word, char and location string.
 * saveBookmark uses that match to choose between inserting and updating, and deleteBookmark uses
 * it to find the records to remove. query reads records filtered by uid and type through
 * dbxRecordToBookmark, and commit calls sync on the datastore that every table operation shares.
 */
package com.welvanex.epireader.dropbox;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.book.BookmarkQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * the class handles update/insertion of Bookmarks on Dropbox Datastore. 
 * Deletion will be done by deleting the bookmark record 
 * in this table only.
 *
 */
public class DbxBookmarkTable {
	
	/**
	 * These strings are the stored field keys, used alike by insert, update, query and
	 * dbxRecordToBookmark. Changing one means records already stored under the old key no longer
	 * match queries or read back.
	 */
	private static final String COL_BOOK_ID = "book_id";
	private static final String COL_UID = "sha-256_uid";
    private static final String COL_BOOK_TITLE = "book_title";
    private static final String COL_BOOKMARK_ID = "bookmark_id";
    private static final String COL_TEXT = "bookmark_text";
    private static final String COL_CREATE_TIME = "creation_time";
    private static final String COL_MOD_TIME = "modification_time";
    private static final String COL_ACCESS_TIME = "access_time";
    private static final String COL_ACCESS_COUNT = "access_counter";
    private static final String COL_MODEL_ID = "model_id";
    private static final String COL_PARAGRAPH = "paragraph";
    private static final String COL_WORD = "word";
    private static final String COL_CHAR = "char";
    private static final String COL_END_PARAGRAPH = "end_paragraph";
    private static final String COL_END_WORD = "end_word";
    private static final String COL_END_CHAR = "end_character";
    private static final String COL_VISIBLE = "visible";
    private static final String COL_TYPE = "type";
    private static final String COL_PAGE_NUM = "pageNum";
    private static final String COL_STYLE_ID = "style_id";
    private static final String COL_NOTE = "note";
    private static final String COL_START_LOC = "startLoc";
    private static final String COL_END_LOC = "endLoc";

    /**
     * The datastore is kept only for commit. The table handle is looked up once here and reused by
     * every query, insert and delete.
     */
    DbxDatastore mDatastore;
    DbxTable mTable;

    public DbxBookmarkTable(DbxDatastore datastore) {
        mDatastore = datastore;
        mTable = datastore.getTable("Bookmarks");
    }

    /**
     * Upserts by position. A record with the same book uid and the same start and end position is
     * overwritten; otherwise a new record is inserted. A failed lookup throws and saves nothing.
     */
    public void saveBookmark(Bookmark bookmark) throws DbxException {
    	DbxTable.QueryResult result = null;
    	
    	LogUtil.i("dbxbookmark save start:", bookmark.getStartPosition().getFormattedPositionString());
    	LogUtil.i("dbxbookmark save end :", bookmark.getEndPosition().getFormattedPositionString());
    	// The lookup runs before any write, so a DbxException here leaves the table unchanged.
    	result = queryBookmarks(bookmark);

    	ZLTextPosition start = bookmark.getStartPosition();
    	ZLTextPosition end = bookmark.getEndPosition();
    	// Index 0 is stored as creation time, 1 as modification time and 2 as access time, in both
    	// the insert and the update branch.
    	Date create_time = bookmark.getTime(0);
    	Date access_time = bookmark.getTime(2);
    	Date modify_time = bookmark.getTime(1);

    	// A null time is stored as 0. dbxRecordToBookmark later reads that back as new Date(0),
    	// not as null. Both branches also reset note to "" and style id to 1.
    	if (result == null || !result.hasResults()) {
    		mTable.insert().set(COL_BOOKMARK_ID, bookmark.getId())
    		.set(COL_BOOK_ID, bookmark.getBookId()).set(COL_BOOK_TITLE, bookmark.getBookTitle())
    		.set(COL_TEXT, bookmark.getText())
    		.set(COL_CREATE_TIME, create_time == null ? 0 : create_time.getTime()) 
    		.set(COL_MOD_TIME, modify_time == null ? 0 : modify_time.getTime())
    		.set(COL_ACCESS_TIME, access_time == null ? 0 : access_time.getTime())
    		.set(COL_ACCESS_COUNT, bookmark.getAccessCount())
    		.set(COL_MODEL_ID, String.valueOf(bookmark.ModelId))
    		.set(COL_PARAGRAPH, start.getParagraphIndex()).set(COL_WORD, start.getElementIndex())
    		.set(COL_CHAR, start.getCharIndex()).set(COL_START_LOC, String.valueOf(start.getRMSDKPosition()))
    		.set(COL_END_PARAGRAPH, end.getParagraphIndex()).set(COL_END_WORD, end.getElementIndex())
    		.set(COL_END_CHAR, end.getCharIndex()).set(COL_END_LOC, String.valueOf(end.getRMSDKPosition()))
    		.set(COL_VISIBLE, bookmark.IsVisible).set(COL_TYPE, bookmark.getType())
    		.set(COL_PAGE_NUM, bookmark.getPageNum()).set(COL_UID, bookmark.bookUid)
    		.set(COL_NOTE, "").set(COL_STYLE_ID, 1L);
    	} else {
    		// Two or more records at the same uid and position make the save throw before any
    		// record is touched. The loop below therefore updates exactly one record.
    		if (result.count() > 1)
    			throw new RuntimeException("duplicate bookmark found");
    		for (DbxRecord e : result) {
    			// Every field is overwritten, including the bookmark id, so the record takes the
    			// id of whichever bookmark was saved last at that position.
    			e.set(COL_BOOKMARK_ID, bookmark.getId()).set(COL_BOOK_ID, bookmark.getBookId())
    			.set(COL_BOOK_TITLE, bookmark.getBookTitle()).set(COL_TEXT, bookmark.getText())
    			.set(COL_CREATE_TIME, create_time == null ? 0 : create_time.getTime()) 
    			.set(COL_MOD_TIME, modify_time == null ? 0 : modify_time.getTime())
    			.set(COL_ACCESS_TIME, access_time == null ? 0 : access_time.getTime())
    			.set(COL_ACCESS_COUNT, bookmark.getAccessCount())
    			.set(COL_MODEL_ID, String.valueOf(bookmark.ModelId))
    			.set(COL_PARAGRAPH, start.getParagraphIndex()).set(COL_WORD, start.getElementIndex())
    			.set(COL_CHAR, start.getCharIndex()).set(COL_START_LOC, String.valueOf(start.getRMSDKPosition()))
    			.set(COL_END_PARAGRAPH, end.getParagraphIndex()).set(COL_END_WORD, end.getElementIndex())
    			.set(COL_END_CHAR, end.getCharIndex()).set(COL_END_LOC, String.valueOf(end.getRMSDKPosition()))
    			.set(COL_VISIBLE, bookmark.IsVisible).set(COL_TYPE, bookmark.getType())
    			.set(COL_PAGE_NUM, bookmark.getPageNum()).set(COL_UID, bookmark.bookUid)
    			.set(COL_NOTE, "").set(COL_STYLE_ID, 1L);
    		}
    	} 
    }

    /**
     * A null uid leaves the filter empty, so every record in the table is read. Records that fail
     * conversion are logged and skipped. The result is null only when iteration throws
     * NoSuchElementException.
     */
    private Bookmark[] getBookmarks(String uid) throws DbxException {
    	DbxTable.QueryResult results;
    	DbxFields queryParams = new DbxFields();
    	if (uid != null) {
    		queryParams.set(COL_UID, uid);
    	}
    	results = mTable.query(queryParams);


    	Bookmark[] bookmark = null;
    	try {
    		ArrayList<Bookmark> result = new ArrayList<Bookmark>();
    		for (DbxRecord e : results) {
    			try {
    				result.add(dbxRecordToBookmark(e));
    			} catch (Exception exp) {
    				LogUtil.e("Converting record to bookmark error",exp.getMessage());
    			}
    		}
    		bookmark = result.toArray(new Bookmark[result.size()]);
    	} catch (NoSuchElementException e) {
    	}
    	return bookmark;
    }

	/**
	 * Deletes each record returned by an unfiltered query. A DbxException is printed and not
	 * rethrown, so callers cannot tell that the deletion failed.
	 */
	public void dropTable() {
		DbxTable.QueryResult results;
		try {
			results = mTable.query();
			for (DbxRecord res : results) {
				res.deleteRecord();
			}
		} catch (DbxException e) {
			e.printStackTrace();
		}
	}
	 /**
     * Delete the existing bookmark which has the same ZLTextPosition 
     * as this bookmark
     * @return true if bookmark is deleted. false if the bookmark does not exist.
     * @throws DbxException
     */
    public boolean deleteBookmark(Bookmark bookmark) throws DbxException {
    	
    	// Unlike saveBookmark, which throws on duplicates, this removes every matching record and
    	// returns true if there was at least one.
    	DbxTable.QueryResult dups = queryBookmarks(bookmark);
    	if (dups.hasResults()) {
    		for (DbxRecord dup : dups) {
    			dup.deleteRecord();
    		}
    		return true;
    	}
    	return false;
    }
	
	/**
	 * All nine fields must be equal for a match. The locations are compared in their
	 * String.valueOf form, which is the same form saveBookmark stores.
	 */
	private DbxTable.QueryResult queryBookmarks(Bookmark bookmark) throws DbxException {
		// Query for duplication
		ZLTextPosition start = bookmark.getStartPosition();
		ZLTextPosition end = bookmark.getEndPosition();
		DbxFields queryParams = new DbxFields().set(COL_UID, bookmark.bookUid)
				.set(COL_PARAGRAPH, start.getParagraphIndex()).set(COL_WORD, start.getElementIndex())
				.set(COL_CHAR, start.getCharIndex()).set(COL_END_PARAGRAPH, end.getParagraphIndex())
				.set(COL_END_WORD, end.getElementIndex()).set(COL_END_CHAR, end.getCharIndex())
				.set(COL_START_LOC, String.valueOf(start.getRMSDKPosition()))
				.set(COL_END_LOC, String.valueOf(end.getRMSDKPosition()));
		return mTable.query(queryParams);
	}

    /**
     * Arguments follow the Bookmark constructor's parameter order. Stored longs are narrowed with
     * (int), so a value outside the int range wraps instead of failing.
     */
    private Bookmark dbxRecordToBookmark(DbxRecord dbR) {
        return new Bookmark(dbR.getLong(COL_BOOKMARK_ID),
                dbR.getLong(COL_BOOK_ID),
                dbR.getString(COL_BOOK_TITLE),
                dbR.getString(COL_TEXT),
                new Date(dbR.getLong(COL_CREATE_TIME)),
                new Date(dbR.getLong(COL_MOD_TIME)),
                new Date(dbR.getLong(COL_ACCESS_TIME)),
                (int)dbR.getLong(COL_ACCESS_COUNT),
                dbR.getString(COL_MODEL_ID),
                (int)dbR.getLong(COL_PARAGRAPH),
                (int)dbR.getLong(COL_WORD),
                (int)dbR.getLong(COL_CHAR),
                dbR.getString(COL_START_LOC),
                (int)dbR.getLong(COL_END_PARAGRAPH),
                (int)dbR.getLong(COL_END_WORD),
                (int)dbR.getLong(COL_END_CHAR),
                dbR.getString(COL_END_LOC),
                dbR.getBoolean(COL_VISIBLE),
                dbR.getString(COL_TYPE),
                (int)dbR.getLong(COL_PAGE_NUM),
                dbR.getString(COL_UID));
    }

	/**
	 * Table changes made through this class reach sync only when a caller invokes this method.
	 */
	public void commit() throws DbxException {
		mDatastore.sync();
		
	}

	/**
	 * Only page 0 returns records; any other page gives an empty set. A null Book or Type leaves
	 * that filter off.
	 */
	public Set<Bookmark> query(BookmarkQuery query) throws DbxException {
		Set<Bookmark> bookmark = null;
		if (query.Page == 0) {
			DbxFields queryParams = new DbxFields();
			if (query.Book != null) {
				queryParams.set(COL_UID, query.Book.getSHA256UID());
			}
			if (query.Type != null) {
				queryParams.set(COL_TYPE, query.Type);
			}
			DbxTable.QueryResult results = mTable.query(queryParams);

			try {
				bookmark = new HashSet<Bookmark>();
				for (DbxRecord e : results) {
					try {
						// HashSet.add returns false when an equal Bookmark is already in the set.
						// That record is then deleted from the table, so reading also removes
						// duplicates. Records that fail conversion are skipped silently.
						if (!bookmark.add(dbxRecordToBookmark(e))) {
							e.deleteRecord();
						}
					} catch (Exception exp) {
					}
				}
			} catch (NoSuchElementException e) {
				// The caller receives null, not a partial set, when iteration ends with
				// NoSuchElementException.
				bookmark = null;
			}			
		} else {
			return Collections.emptySet();
		}
		return bookmark;
	}
	
}
