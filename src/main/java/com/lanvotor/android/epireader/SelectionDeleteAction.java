/*
 * Deletes highlights touched by the current selection from both the in-memory model and the stored
 * collection. On the FBView text view it deletes only the clicked highlight when there is one, and
 * otherwise every highlight within the selection. On the Adobe view it rebuilds Bookmark objects
 * from the highlight ranges so they can be matched against stored ones. When no highlight ranges
 * fall within the selection, it uses the click-selected span instead.
 */
package com.lanvotor.android.epireader;

import com.adobe.TextView.AdobeTextRange;
import com.adobe.TextView.AdobeTextView;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBView;

import java.util.List;

public class SelectionDeleteAction extends FBAndroidAction {

	SelectionDeleteAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	final String TAG = "SelectionDeleteAction";
	@Override
	protected void run(Object... params) {

		if(!Reader.getCurrentView().isAdobeView()) {
			final FBView fbview = Reader.getTextView();
			if (fbview == null) {
				UIUtil.showMessageText(BaseActivity, "Haven't implemented yet");
			} else {

				// A non-null result means the user clicked an existing highlight, so only that
				// highlight is deleted.
				Bookmark highlight = fbview.getSelectedHighlight();
				if (highlight == null) {
					// An empty list deletes nothing, but the selection is still cleared.
					final List<Bookmark> highlights = fbview.getHighlightsWithinSelection();

					for (Bookmark h : highlights) {
						Reader.Model.removeHighlight(h);
						Reader.Collection.deleteBookmark(h);
					}
					fbview.clearSelection();
				} else {
					Reader.Model.removeHighlight(highlight);
					Reader.Collection.deleteBookmark(highlight);
					fbview.clearSelection();
				}
			}
		} else {

			AdobeTextView adobeView = (AdobeTextView) Reader.getCurrentView();
			if (adobeView == null) {
				UIUtil.showMessageText(BaseActivity, "Haven't implemented yet");
			} else {

				// first we need to get the highlights within the selection, if we have got it, simply clear all of them.
				List<AdobeTextRange> highlights = adobeView.getHighlightsWithinSelection();
				// A null or empty list falls through to the click-selected span below.
				if (highlights != null && highlights.size() > 0) {
					for (AdobeTextRange range : highlights) {

						ZLTextFixedPosition zlStart = new ZLTextFixedPosition(-1, -1, -1, range.getStartLocation());
						ZLTextFixedPosition zlEnd = new ZLTextFixedPosition(-1, -1, -1, range.getEndLocation());

						String txt = adobeView.getTextBetween(range.getStartLocation(), range.getEndLocation());

						// This is built with the same fields as the Adobe highlights created by
						// SelectionBookmarkAction: -1 in the first three position fields, the
						// Adobe location in the fourth, and "rmsdkbook" as the model id.
						Bookmark b = new Bookmark(Reader.Model.Book, "rmsdkbook", zlStart, zlEnd, txt, true, "highlight", adobeView.getPageNumber(ZLView.PageIndex.current), Reader.Model.Book.getSHA256UID());

						// A highlight held in the model is deleted from both the collection and
						// the model. Otherwise it is deleted from the collection only.
						if(Reader.Model.hasHighlight(b)) {
							LogUtil.D(b.getText()+" exits");
							Reader.Collection.deleteBookmark(b);
							Reader.Model.removeHighlight(b);
							LogUtil.D("delete highlight sucessed ");

						}else {
							LogUtil.D(b.getText()+" not exits direct delete from database");
							Reader.Collection.deleteBookmark(b);
						}
					}
				} else {

					// This branch uses the span selected by clicking on a highlight rather than a
					// dragged selection.
					String text = adobeView.getClickSelectedText();
					LogUtil.d(TAG, "current text is "+text);

					ZLTextFixedPosition zlStart = new ZLTextFixedPosition(-1, -1, -1, adobeView.getClickSelectStartLocation());
					ZLTextFixedPosition zlEnd = new ZLTextFixedPosition(-1, -1, -1, adobeView.getClickSelectEndLocation());

					Bookmark bookmark = new Bookmark(Reader.Model.Book, "rmsdkbook", zlStart,  zlEnd, text, true, "highlight", adobeView.getPageNumber(ZLView.PageIndex.current),Reader.Model.Book.getSHA256UID());

					if(Reader.Model.hasHighlight(bookmark)) {
						LogUtil.D(bookmark.getText()+" exits");
						LogUtil.D("going to call delete with id: "+bookmark.getId()); 

						Reader.Collection.deleteBookmark(bookmark);
						Reader.Model.removeHighlight(bookmark);
						LogUtil.D("delete highlight sucessed ");

					} else {
						LogUtil.D(bookmark.getText()+" not exits direct delete from database");
						Reader.Collection.deleteBookmark(bookmark);
					}
				}
				// The selection is cleared after either branch.
				adobeView.clearSelection();
			}
		}
	}
}
