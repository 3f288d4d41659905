/*
 * Dialog that shows a book's title, authors and path, with share, delete and move buttons. The
 * book and its list index travel in the arguments, so they survive the dialog being recreated. A
 * button press reports back to the target fragment.
 */
package com.welvanex.epireader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welvanex.epireader.view.QustomDialogBuilder;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.SerializerUtil;

/**
 * A book's title, authors and file, with share, delete and move buttons. The chosen button goes
 * back to the target fragment as the result code (-1 share, 0 delete, 1 move) with the book's
 * "book_index"; a dialog closed without a button sends nothing.
 */
public class EpiBookInfoFragment extends DialogFragment {
	private static final String BOOK_KEY = "book";
	private static final String BOOK_INDEX_KEY = "book_index";

	/**
	 * The index goes back with the result, so the caller knows which entry the action is for.
	 */
	public static EpiBookInfoFragment newInstance(Book book, int index) {
		EpiBookInfoFragment f = new EpiBookInfoFragment();
		Bundle args = new Bundle();
		args.putString(BOOK_KEY, SerializerUtil.serialize(book));
		args.putInt(BOOK_INDEX_KEY, index);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read from the arguments, not from a field, so a recreated dialog shows the same book.
		Book book = SerializerUtil.deserializeBook(getArguments().getString(BOOK_KEY));
		String authors = book.getFormattedAuthors();
		return new QustomDialogBuilder(getActivity())
			.setTitle(book.getTitle())
			.setMessage(String.format(getString(R.string.author), authors.length() > 0 ? authors : getString(R.string.unknown))
				+ "\n" + book.File.getPath())
			.setPositiveButton(getString(R.string.book_info_share), new ResultSender(-1))
			.setNegativeButton(getString(R.string.delete), new ResultSender(0))
			.setNeutralButton(getString(R.string.move_to_shelf), new ResultSender(1))
			.create();
	}

	private class ResultSender implements DialogInterface.OnClickListener {
		private final int myResultCode;

		ResultSender(int resultCode) {
			myResultCode = resultCode;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Calls the target fragment's onActivityResult directly with its request code, so
			// setTargetFragment must have been called before the dialog is shown. Which button was
			// pressed comes from myResultCode; the which argument is not read.
			getTargetFragment().onActivityResult(getTargetRequestCode(), myResultCode,
				new Intent().putExtra(BOOK_INDEX_KEY, getArguments().getInt(BOOK_INDEX_KEY)));
		}
	}
}
