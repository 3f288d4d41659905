/*
 * Builds and drives the reading menu popup at the bottom of the pager activity. It offers table of
 * contents, orientation, brightness or text style, settings, a send-to-device button, and page
 * navigation by slider, previous/next and a reset button. showEpiMenu records where reading
 * started, builds the panel once per activity and shows it. After every navigation step,
 * setupNavigation syncs the slider and page label with the activity's page count and current page.
 * hideEpiMenu tears down this popup and any brightness popup it opened, nulling both so the next
 * show rebuilds them.
 */
package com.welvanex.epireader.epiReading;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvanex.epireader.R;
import com.lanvotor.android.epireader.EpiReadingActivity;
import com.lanvotor.android.epireader.PopupWindow;
import com.lanvotor.android.epireader.RunActivityAction;
import com.lanvotor.android.epireader.ShowTOCFragment;
import com.lanvotor.android.epireader.preferences.PreferenceActivity;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.text.view.ZLTextWordCursor;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBView;

public final class ComicReadingMenu implements View.OnClickListener {
	ViewPagerActivity mActivity;
	private final EpiReaderApp myEpiReader;
	private PopupWindow myWindow;
	RelativeLayout mRoot;
	TextView tvToc;
	TextView tvOrientation, tvSettings, tvTextStyle;
	private ImageButton btnNavigationNext, btnNavigationPrev;
	private BrightnessPopup mTextStylePopup;
	Drawable brightnessDrawable;
	private  ImageButton myResetButton;
	Button btnReadOnInkCase;
	private  ZLTextWordCursor myStartPosition;
	/**
	 * The reset button returns to this position and is enabled only while it is set and differs
	 * from the current position.
	 */
	private String rmsdkStartLocation = null;

	public ComicReadingMenu(EpiReaderApp EpiReader) {
		myEpiReader = EpiReader;
	}

	public void showEpiMenu(ViewPagerActivity activity, RelativeLayout root) {
		brightnessDrawable = activity.getResources().getDrawable(R.drawable.ic_menu_brightness);
		mRoot = root;
		mActivity = activity;
		createControlPanel(activity, root);
		FBView view = myEpiReader.getTextView();
		if (view != null) {
			// With a text view, the start is kept as a copy of its start cursor, and
			// rmsdkStartLocation is left unchanged.
			myStartPosition = new ZLTextWordCursor(view.getStartCursor());
			myWindow.show();
			setupNavigation();
		} else {
			// Without a text view, the activity's current position is captured as the reset
			// target.
			rmsdkStartLocation =  activity.getRMSDKPosition(ZLView.PageIndex.current);
			setupNavigation();
			myWindow.show();    
		}

	}
	
	public void update() {
		// Does nothing once the menu is hidden, since hideEpiMenu nulls myWindow.
		if (myWindow != null)
			setupNavigation(); 
	}


	public void hideEpiMenu() {
		if (mTextStylePopup != null) {
			mTextStylePopup.stopTextStylePopup();
			mTextStylePopup = null;
		}
		if (myWindow != null) {
			myWindow.hide();
			myWindow = null;
		}
	}

	public void createControlPanel(Activity activity, RelativeLayout root) {
		// Rebuilt only when no window exists or the activity has changed, so repeated shows reuse
		// the panel and its listeners.
		if (myWindow == null || activity != myWindow.getActivity()) {
			myWindow = new PopupWindow(activity, root, PopupWindow.Type.BottomFlat);
			final View layout = activity.getLayoutInflater().inflate(R.layout.epi_reading_menu, myWindow, false);
			tvToc = (TextView) layout.findViewById(R.id.tvTOC);
			tvOrientation =  (TextView)layout.findViewById(R.id.tvOrientation);
			tvTextStyle = (TextView) layout.findViewById(R.id.tvTextStyle);
			tvSettings = (TextView) layout.findViewById(R.id.tvSettings);
			btnReadOnInkCase = (Button) layout.findViewById(R.id.btnSendToInkCase);
			tvToc.setOnClickListener(this);
			tvOrientation.setOnClickListener(this);
			tvTextStyle.setOnClickListener(this);
			tvSettings.setOnClickListener(this);
			btnReadOnInkCase.setOnClickListener(this);

			final SeekBar slider = (SeekBar) layout.findViewById(R.id.navigation_slider);
			final TextView text = (TextView) layout.findViewById(R.id.navigation_text);

			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Slider positions are 0-based and pages 1-based, so pageNum is progress plus one;
				// e.g. progress 4 of max 9 shows 5/10.
				int pageNum = 0;

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The jump happens only on release, so dragging updates just the label.
					gotoPage(pageNum);
					setupNavigation();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					pageNum = seekBar.getProgress() + 1;
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						pageNum = progress + 1;
						int pagesNumber = seekBar.getMax() + 1;
						text.setText(makeProgressText(pageNum, pagesNumber));
					}
				}
			});

			btnNavigationNext = (ImageButton) layout.findViewById(R.id.btnNavigationNext);
			btnNavigationPrev = (ImageButton) layout.findViewById(R.id.btnNavigationPrev);

			btnNavigationNext.setOnClickListener(this);
			btnNavigationPrev.setOnClickListener(this);

			myResetButton = (ImageButton) layout.findViewById(R.id.btnResetNavi);
			myResetButton.setOnClickListener(this);

			// For PDF and CBR books the text-style entry is relabelled as brightness; the same
			// brightness popup opens either way.
			if (!isTextStyleable()) {
				tvTextStyle.setText(R.string.brightness);
				tvTextStyle.setCompoundDrawablesWithIntrinsicBounds(null, brightnessDrawable, null, null);
			} 
			
			// The send row appears only when both device options are on.
			if (myEpiReader.InkCaseOption.getValue() && myEpiReader.InkCaseReadDeviceOption.getValue()) {
				layout.findViewById(R.id.llInkCaseRead).setVisibility(View.VISIBLE);
			}
			myWindow.addView(layout);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == tvToc) {
			mActivity.hideBars();
			FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
			Fragment prev = mActivity.getFragmentManager().findFragmentByTag("toc");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			ShowTOCFragment.newInstance(7).show(ft, "toc");
		} else if (v == tvOrientation) {
			if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				myEpiReader.runAction("screenOrientationPortrait");
			} else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				myEpiReader.runAction("screenOrientationLandscape");
			}
			mActivity.hideBars();
		} else if (v == tvTextStyle) {
			// A second tap while the popup exists only hides the menu window.
			if (mTextStylePopup == null) {
				myEpiReader.hideActivePopup();
				mTextStylePopup = new BrightnessPopup(myEpiReader);
				mTextStylePopup.runTextStylePopup(mActivity, mRoot);
			}
			if (myWindow != null) {
				myWindow.hide();
			}
		} else if (v == tvSettings) {
			Intent intent = new Intent(mActivity.getApplicationContext(), PreferenceActivity.class);
			intent.putExtra(RunActivityAction.ORIENTATION_EXTRA, ZLibrary.Instance().OrientationOption.getValue());
			mActivity.startActivityForResult(intent, EpiReadingActivity.REQUEST_PREFERENCES);

		}  else if (v == myResetButton) {
			// Each navigation action calls setupNavigation afterwards so the slider, label and
			// reset button follow the new page.
			mActivity.goToBookmark(rmsdkStartLocation);
			setupNavigation();

		} else if (v == btnNavigationNext) {
			myEpiReader.runAction("nextPage");
			setupNavigation();
		} else if (v == btnNavigationPrev) {
			myEpiReader.runAction("previousPage");
			setupNavigation();
		} else if (v == btnReadOnInkCase) {
			// The position is stored before the option is cleared and the book reloaded.
			myEpiReader.storePosition();
			mActivity.hideBars();
			myEpiReader.InkCaseReadDeviceOption.setValue(false);
			mActivity.reloadBook();
			mActivity.showInkCaseMenu();
		}
	}

	private void setupNavigation() {
		if (myWindow != null) {
			final SeekBar slider = (SeekBar) myWindow.findViewById(R.id.navigation_slider);
			final TextView text = (TextView) myWindow.findViewById(R.id.navigation_text);
			int total = mActivity.getPageCount();
			int current = mActivity.getCurrentPageNum();
			LogUtil.e("total page",total + "");
			LogUtil.e("current page", current + "");
			// Slider and label are reset only when max or progress differ from the activity's
			// values; e.g. 12 pages at page 3 gives max 11, progress 2, label 3/12.
			if (slider.getMax() != mActivity.getPageCount() - 1 || slider.getProgress() != mActivity.getCurrentPageNum() - 1) {
				slider.setMax(total - 1);
				slider.setProgress(current - 1);
				text.setText(makeProgressText(current, total));
			}

			myResetButton.setEnabled(rmsdkStartLocation != null && !rmsdkStartLocation.equals(mActivity.getRMSDKPosition(ZLView.PageIndex.current)));

		}
	}

	private String makeProgressText(int page, int pagesNumber) {
		return page + "/" + pagesNumber;
	}

	private void gotoPage(int page) {
		mActivity.scrollTo(page);
	}
	
	/**
	 * Any exception while reading the book's plugin, such as a missing model, counts as styleable.
	 */
	private boolean isTextStyleable() {
		try {
			return !(myEpiReader.Model.Book.getPlugin().supportedFileType().equals("pdf") ||
					 myEpiReader.Model.Book.getPlugin().supportedFileType().equals("cbr") );
		} catch (Exception e) {};
		return  true;
	}
}
