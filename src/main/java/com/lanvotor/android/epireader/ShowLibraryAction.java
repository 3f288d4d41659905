/*
 * Leaves the reader for the library screen: it closes the reader window, finishes the activity and
 * starts EpiLibrary. When a book was open, its file path is passed so the library can select it.
 */
package com.lanvotor.android.epireader;

import android.content.Intent;

import com.welvanex.epireader.EpiLibrary;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class ShowLibraryAction extends FBAndroidAction {
	ShowLibraryAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object ... params) {
		// The model is read before the window is closed and the activity finished, so the path
		// sent comes from the book that was open.
		BookModel model = Reader.Model;
		/* Failures while closing are ignored; the activity is finished regardless. */
		try{
			Reader.closeWindow(); 
		}catch (Exception e) {
			
		}
		BaseActivity.finish();
		Intent intent = new Intent(BaseActivity.getApplicationContext(), EpiLibrary.class);
		
		if( model != null && model.Book != null)
			intent.putExtra(EpiLibrary.SELECTED_BOOK_PATH_KEY, model.Book.File.getPath());
		BaseActivity.startActivity(intent);
	}
}
