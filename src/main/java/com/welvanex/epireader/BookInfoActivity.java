/*
 * Screen that shows a book's details from a serialized book in the intent and lets the title be
 * edited. It binds to the book collection service for its lifetime, and on back it saves a changed
 * title and returns the updated book to its caller.
 */
package com.welvanex.epireader;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotor.android.epireader.EpiReadingActivity;
import com.lanvotor.epilibrary.core.language.Language;
import com.lanvotor.epilibrary.core.language.ZLLanguageUtil;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.SerializerUtil;
import com.welvanex.epireader.libraryService.BookCollectionShadow;

/**
 * Shows the book given in the intent, its title editable. Leaving with a changed title saves the
 * book and hands it back with RESULT_REPAINT; otherwise the result is RESULT_DO_NOTHING.
 */
public class BookInfoActivity extends EpiTrackedActivity {
	private final BookCollectionShadow myCollection = new BookCollectionShadow();
	private Book myBook;
	private EditText myTitle;

	public static Book bookByIntent(Intent intent) {
		// A null intent gives null. Otherwise the BOOK_KEY extra is deserialized as it stands.
		return intent != null ? SerializerUtil.deserializeBook(intent.getStringExtra(EpiReadingActivity.BOOK_KEY)) : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_info);
		// Set first, so leaving without a change still sends a defined result.
		setResult(EpiReadingActivity.RESULT_DO_NOTHING);
		// Bound here and unbound in onDestroy; no callback is needed once binding finishes.
		myCollection.bindToService(this, null);

		myBook = bookByIntent(getIntent());
		myTitle = (EditText) findViewById(R.id.book_info_title);
		myTitle.setText(myBook.getTitle());
		((TextView) findViewById(R.id.book_info_authors)).setText(getString(R.string.author, myBook.getFormattedAuthors()));
		// an unknown language shows as the library list shows it
		final String language = myBook.getLanguage();
		((TextView) findViewById(R.id.book_info_language)).setText(getString(R.string.language,
				new Language(ZLLanguageUtil.languageCodes().contains(language) ? language : "other").Name));
		((TextView) findViewById(R.id.book_info_file)).setText(myBook.File.getPath());
	}

	@Override
	public void onBackPressed() {
		// Trimmed before comparing, so added spaces alone are no change and a blank title is
		// ignored.
		String title = myTitle.getText().toString().trim();
		if (title.length() > 0 && !title.equals(myBook.getTitle())) {
			myBook.setTitle(title);
			myCollection.saveBook(myBook, false);
			// The serialized book goes back so the caller can redraw with the new title.
			setResult(EpiReadingActivity.RESULT_REPAINT,
					new Intent().putExtra(EpiReadingActivity.BOOK_KEY, SerializerUtil.serialize(myBook)));
		}
		// The result must be set before super finishes the activity, or the caller would get the
		// old one.
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		myCollection.unbind(this);
		super.onDestroy();
	}
}
