/*
 * Switches the open PDF between reflowed and fixed layout and reloads the book so the change
 * shows. The new flag is saved with the book and the reading position is stored before the reload,
 * so reading resumes in the same place. Bars and the active popup are closed before the reload
 * starts.
 */
package com.lanvotor.android.epireader;

import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.SessionStore;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.ui.android.view.ZLAndroidWidget;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class PDFReflowAction extends FBAndroidAction {
	PDFReflowAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isEnabled() {
		// Enabled only when the plugin reports "pdf"; any exception while asking, such as a
		// missing book, counts as disabled.
		if (Reader.Model != null) {
			try {
				String fileType = Reader.Model.Book.getPlugin()
						.supportedFileType();
				if (fileType.equals("pdf")) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	protected void run(Object... params) {
		try {
			Reader.Model.Book
					.setReflow(!Reader.Model.Book.isReflowed());
			Reader.Collection.saveBook(Reader.Model.Book, false);
			Reader.storePosition();
			BaseActivity.hideBars();
			Reader.hideActivePopup();
			Reader.reloadBook(new Runnable() {
				@Override
				public void run() {
					// Zoom is allowed only in the fixed layout: a reflowed book gets
					// setScaleEnable(false).
					try {
						((ZLAndroidWidget) Reader
								.getViewWidget())
								.setScaleEnable(!Reader.Model.Book
										.isReflowed());
					} catch (Exception e) {
					}
					boolean isReadingOnInkcase = Reader.InkCaseOption
							.getValue()
							&& !Reader.InkCaseReadDeviceOption
									.getValue();
					if (SessionStore
							.showReflowWarning(BaseActivity)
							&& Reader.Model.Book
									.isReflowed()) {
						// The warning flag is cleared before the dialog opens, so the dialog shows
						// only on the first switch into reflow. When the InkCase option is on and
						// its read-device option is off, the OK button also shares the page;
						// without the dialog the page is shared straight away if
						// isReadingOnInkCase holds.
						SessionStore
								.saveShowReflowWarning(
										false,
										BaseActivity);
						BaseActivity
								.showConfirmDialog(
										BaseActivity
												.getString(R.string.reflow_pdf),
										BaseActivity
												.getString(R.string.reflow_pdf_msg),
										BaseActivity
												.getString(R.string.ok),
										isReadingOnInkcase ? new Runnable() {
											@Override
											public void run() {
												Reader.runAction("sharePage");
											}
										} : null, null, null);

					} else {
						if (Reader
								.isReadingOnInkCase()) {
							Reader.runAction("sharePage");
						}
					}
				}
			});

		} catch (ClassCastException e) {
			LogUtil.E("Not supported Action");
		} catch (NullPointerException e) {
			LogUtil.E("Crapp sth is wrong");
		}

	}

}
