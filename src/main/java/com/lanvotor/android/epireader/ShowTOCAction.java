/*
 * Shows the table of contents as a dialog fragment tagged "toc" instead of launching the activity
 * given to RunActivityAction, and is visible only while a book model is loaded.
 */
package com.lanvotor.android.epireader;

import android.app.Fragment;
import android.app.FragmentTransaction;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

class ShowTOCAction extends RunActivityAction {
	ShowTOCAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader, TOCActivity.class);
	}

	@Override
	public boolean isVisible() {
		return Reader.Model != null;
	}
	
    @Override
    protected void run(Object ... params) {
    	FragmentTransaction ft = BaseActivity.getFragmentManager().beginTransaction();
         // Any fragment already tagged "toc" is removed in the same transaction, so only one
         // contents dialog is shown.
         Fragment prev = BaseActivity.getFragmentManager().findFragmentByTag("toc");
         if (prev != null) {
             ft.remove(prev);
         }
         // The transaction goes on the back stack, so Back pops it and dismisses the dialog.
         ft.addToBackStack(null);

         // Create and show the dialog.
         ShowTOCFragment.newInstance(7).show(ft, "toc");
    }
}
