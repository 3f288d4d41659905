/*
 * Merges the current selection with the highlights it overlaps into one highlight bookmark, stores
 * it, then removes the highlights it absorbed. For the FBView text view, the selection's start and
 * end positions are pushed outward to cover each overlapping highlight. For the Adobe view, the
 * selected range is unioned with each highlight range. In both paths the merged bookmark is added
 * to the model and saved to the collection before the old highlights are removed, and the
 * selection is cleared last. Adobe positions are stored as ZLTextFixedPosition with -1 in the
 * first three fields and the Adobe location in the fourth.
 */
package com.lanvotor.android.epireader;

import com.adobe.TextView.AdobeTextRange;
import com.adobe.TextView.AdobeTextView;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBView;

import java.util.List;

public class SelectionBookmarkAction extends FBAndroidAction {
	final String TAG = "SelectionBookmarkAction";

	SelectionBookmarkAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {

		if (!Reader.getCurrentView().isAdobeView()) {

			final FBView fbview = Reader.getTextView();
			if (fbview != null) {

				ZLTextPosition startPos = fbview.getSelectionStartPosition();
				ZLTextPosition endPos = fbview.getSelectionEndPosition();

				List<Bookmark> highlights = fbview
						.getHighlightsWithinSelection();

				for (Bookmark b : highlights) {
					LogUtil.e("bookmark", b.getText());
					// compareTo above -1 means the selection starts at or after this highlight's
					// start, so the start moves back to the highlight's start. For example, a
					// selection from B to D over a highlight from A to C becomes A to D.
					if (startPos.compareTo(b.getStartPosition()) > -1) {
						startPos = b.getStartPosition();
						LogUtil.e("changing startPos", startPos.toString());
					}

					// compareTo below 1 means the selection ends at or before this highlight's
					// end, so the end moves forward to cover the whole highlight.
					if (endPos.compareTo(b.getEndPosition()) < 1) {
						endPos = b.getEndPosition();
						LogUtil.e("changing endPos", endPos.toString());
					}

				}

				// The text is read after widening, so it spans the merged range and not just the
				// raw selection.
				String text = fbview.getTextBetweenPosition(startPos, endPos);

				// The model id comes from the text view, and the page number is the one of the
				// page currently shown.
				Bookmark bookmark = new Bookmark(Reader.Model.Book,
						fbview.getModel().getId(), startPos, endPos, text,
						true, "highlight", fbview.getPageNumber(ZLView.PageIndex.current),
                        Reader.Model.Book.getSHA256UID());
				
				LogUtil.d(TAG, bookmark.getText() + " added");
				// The merged bookmark is a new object, so saving it before the loop below deletes
				// the old highlights leaves exactly one highlight over the span.
				Reader.Model.addHighlight(bookmark);
				Reader.Collection.saveBookmark(bookmark);

				for (Bookmark b : highlights) {
					Reader.Model.removeHighlight(b);
					Reader.Collection.deleteBookmark(b);
				}

				fbview.clearSelection();

			} else {
				UIUtil.showMessageText(BaseActivity,
						"Haven't implemented yet");
			}
		} else {
			// mark the start point and end point. 

			AdobeTextView adobeView = (AdobeTextView) Reader.getCurrentView();
			if (adobeView != null) {

				AdobeTextRange textRange = adobeView.getSelectedTextRange();
				List<AdobeTextRange> highlights = adobeView.getHighlightsWithinSelection();

				for (AdobeTextRange range : highlights) {
					// Each highlight is folded into the running range, so after the loop the range
					// covers the selection plus every overlapping highlight. The null check below
					// guards the result of this fold.
					textRange = AdobeTextRange.union(Reader, range, textRange);
				}

				if (textRange != null) {
					String text = adobeView.getTextBetween(textRange.getStartLocation(), 
							textRange.getEndLocation());

					ZLTextPosition startPos = new ZLTextFixedPosition(-1, -1, -1,textRange.getStartLocation());
					ZLTextPosition endPos = new ZLTextFixedPosition(-1, -1, -1,textRange.getEndLocation());
					LogUtil.d(TAG, "current text is "+text);  

					// Adobe bookmarks use the literal model id "rmsdkbook" instead of a text model
					// id.
					Bookmark bookmark = new Bookmark(Reader.Model.Book, "rmsdkbook", startPos, endPos,text, true, "highlight", adobeView.getPageNumber(ZLView.PageIndex.current),Reader.Model.Book.getSHA256UID());


					LogUtil.d(TAG,"bookmark creat sucessed "+text);
					// add bookmark to the database.

					if(!Reader.Model.hasHighlight(bookmark)) {
						LogUtil.d(TAG, bookmark.getText() + " added");
						Reader.Model.addHighlight(bookmark);
						Reader.Collection.saveBookmark(bookmark);
					}

					// clean up multitple 
					for (AdobeTextRange range : highlights) {

						ZLTextFixedPosition zlStart = new ZLTextFixedPosition(-1, -1, -1, range.getStartLocation());
						ZLTextFixedPosition zlEnd = new ZLTextFixedPosition(-1, -1, -1, range.getEndLocation());

						String txt = adobeView.getTextBetween(range.getStartLocation(), range.getEndLocation());

						Bookmark b = new Bookmark(Reader.Model.Book, "rmsdkbook", zlStart, zlEnd, txt, true, "highlight", adobeView.getPageNumber(ZLView.PageIndex.current),Reader.Model.Book.getSHA256UID());
						// Each old range is rebuilt as a Bookmark with the same fields as the
						// merged one. The range equal to the merged bookmark is skipped, so the
						// highlight just saved is not deleted again.
						if (b.equals(bookmark)) continue;

						// A highlight held in the model is removed from both the collection and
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

					adobeView.clearSelection();
				}    	        	
			} else {
				UIUtil.showMessageText(BaseActivity,"Haven't implemented yet");
			}
		}
	}
}
