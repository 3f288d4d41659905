/*
 * Toggles a bookmark at the current reading position. It builds a bookmark, then either adds and
 * saves it or deletes and removes it, and finally hides the bars and shows a short message saying
 * which happened.
 */
package com.lanvotor.android.epireader;

import com.welvanex.epireader.R;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class BookmarksAction extends FBAndroidAction
{ 

	public static final int BOOKMARK_TEXT_LENGTH  =20;
	BookmarksAction(EpiReader baseActivity, EpiReaderApp epiReader)
	{
		super(baseActivity, epiReader);
	}
	
	@Override
	protected void run(Object ... params)
	{
		Bookmark bookmark = Reader.addBookmark(BOOKMARK_TEXT_LENGTH, true);
		String message = null;
		if(Reader !=null&& Reader.Model!=null){
			
		// The model's hasBookmark decides the toggle, so a second run at a position it matches
		// removes the bookmark again.
		if(!Reader.Model.hasBookmark(bookmark)){
			LogUtil.D(bookmark.getText()+" added");
			Reader.Model.addBookmark(bookmark);
			Reader.Collection.saveBookmark(bookmark);
			message = BaseActivity.getString(R.string.bookmarks_added);
			
		}else{
			LogUtil.D(bookmark.getText()+" exits");
			Reader.Collection.deleteBookmark(bookmark);
			boolean res = Reader.Model.removeBookmark(bookmark);
			message = BaseActivity.getString(R.string.bookmarks_removed);
			LogUtil.e("bookmarks action ", res +" "+Reader.Model.getBookmarks().size());
			
		}
		BaseActivity.hideBars();
		UIUtil.showMessageText(BaseActivity, message);
		
		}else{
			// Without a model the bars are still hidden, but no message is shown.
			BaseActivity.hideBars();
		}
		
		
	}
}
