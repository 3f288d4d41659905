/*
 * Toggles a bookmark at the current reading position. It builds a bookmark through the owning
 * activity. If the model already holds that bookmark, it deletes it from the collection and
 * removes it from the model; otherwise it adds and saves it. It then hides the bars and shows a
 * message naming the result.
 */
package com.welvanex.epireader.epiReading;

import com.welvanex.epireader.R;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class BookmarksAction extends ComicAndroidAction {
	public static final int BOOKMARK_TEXT_LENGTH = 20;

	BookmarksAction(ViewPagerActivity baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object ... params) {
		// A fresh bookmark is built on every run, so the model's hasBookmark check alone decides
		// whether this run adds or removes.
		Bookmark bookmark = BaseActivity.addBookmark(BOOKMARK_TEXT_LENGTH, true);
		final String text; 
		if (Reader.Model.hasBookmark(bookmark)) {
			LogUtil.D(bookmark.getText() + " exits");
		    Reader.Collection.deleteBookmark(bookmark);
		    boolean removeRes = Reader.Model.removeBookmark(bookmark) ;
		    LogUtil.e("bookmarks action ", removeRes + " " + Reader.Model.getBookmarks().size());
		    text = BaseActivity.getString(R.string.bookmarks_removed);
		} else {
			LogUtil.D(bookmark.getText() + " added");
			Reader.Model.addBookmark(bookmark);
			Reader.Collection.saveBookmark(bookmark);
		    text = BaseActivity.getString(R.string.bookmarks_added);	
		}

		BaseActivity.hideBars();
		UIUtil.showMessageText(BaseActivity, text);
	}
	
}
