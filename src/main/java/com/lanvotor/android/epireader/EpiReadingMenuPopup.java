/*
 * Builds the bottom reading menu inside a PopupWindow and keeps its page slider, page text and
 * reset button in step with whichever view is open. showEpiMenu records the starting place, builds
 * or reuses the panel and shows it. Taps and slider drags move through the book through runAction,
 * gotoPage or the views directly, and each move ends in setupNavigation to refresh the controls.
 * hideEpiMenu closes any text style popup and drops the window, so the next show builds a new one.
 */
package com.lanvotor.android.epireader;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adobe.TextView.AdobeTextView;
import com.welvanex.epireader.R;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.text.view.ZLTextView;
import com.lanvotor.epilibrary.text.view.ZLTextWordCursor;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBView;

/**
 * Bottom reading menu. It drives the FB text view when getTextView() is non-null, and otherwise
 * the Adobe view, which is addressed by page-location strings.
 */
public final class EpiReadingMenuPopup  implements View.OnClickListener{ 

	private final EpiReaderApp myEpiReader;
	/**
	 * Menu entries, set in createControlPanel and matched by identity in onClick.
	 */
	TextView tvToc, tvTextStyle, tvSettings, tvOrientation;
	
	/**
	 * Loaded in showEpiMenu before createControlPanel runs, which puts it on the text style entry
	 * for books that cannot be styled.
	 */
	Drawable brightnessDrawable;	
	
	public EpiReadingMenuPopup(EpiReaderApp epiReader) {
		myEpiReader = epiReader;

	}
	
	/**
	 * The open text style popup, or null; onClick creates it and hideEpiMenu stops and clears it.
	 */
	private TextStylePopup mTextStylePopup;
	RelativeLayout mRoot;
	private PopupWindow myWindow;
	/**
	 * Start cursor of the text view when the menu opened; read by the reset button and by
	 * setupNavigation to enable it.
	 */
	private ZLTextWordCursor myStartPosition;
	/**
	 * Page location of the Adobe view when the menu opened; set only when no text view exists.
	 */
	private String rmsdkStartLocation = null;
	/**
	 * Activity given to the last showEpiMenu; onClick uses it for the bars, the configuration and
	 * the text style popup.
	 */
	EpiReader mActivity;
	Button btnReadOnInkCase;
	
	public void showEpiMenu(EpiReader activity, RelativeLayout root) {
		
		brightnessDrawable = activity.getResources().getDrawable(R.drawable.ic_menu_brightness);
		
		mRoot = root;
		mActivity = activity;
		createControlPanel(activity, root);
    	// A null text view means the Adobe view is in use, and each branch records its own kind of
    	// start place.
    	FBView view = myEpiReader.getTextView();
    	
    	// The starting place is recorded here so the reset button can return to it. The text view
    	// keeps a cursor and the Adobe view keeps a location string.
    	if(view!=null){
    		// A new cursor is built from the view's start cursor, so the field does not hold the
    		// view's own cursor object.
    		myStartPosition = new ZLTextWordCursor(myEpiReader.getTextView().getStartCursor());
    		myWindow.show();
    		setupNavigation();
    	}else{
    		rmsdkStartLocation = myEpiReader.getRMSDKCurrentPageLocation();
    		setupNavigation();
    		myWindow.show();
    	}
    }

    /**
     * Does nothing after hideEpiMenu, since myWindow is then null.
     */
    public void update() {

        if (myWindow != null) {
            setupNavigation();
        }
    }

    public void hideEpiMenu() {
    	
    	if(mTextStylePopup != null)
    	{
    		// The text style popup is stopped and dropped so onClick can create a new one next
    		// time.
    		mTextStylePopup.stopTextStylePopup();
    		mTextStylePopup = null;
    		
    	}
    	
        // Clearing myWindow makes the next showEpiMenu build a fresh panel instead of reusing this
        // one.
        if (myWindow != null) {
            myWindow.hide();
           
            myWindow = null;
        }
    }

    public void createControlPanel(Activity activity, RelativeLayout root) {
        // The existing panel is reused only for the same activity.
        if (myWindow != null && activity == myWindow.getActivity()) {
            return;
        }

        // The window adds itself to root, hidden, spanning the bottom edge.
        myWindow = new PopupWindow(activity, root, PopupWindow.Type.BottomFlat);
        // Inflated without attaching, then added to the window at the end, after all listeners are
        // set.
        final View layout = activity.getLayoutInflater().inflate(R.layout.epi_reading_menu, myWindow, false);
        tvToc = (TextView) layout.findViewById(R.id.tvTOC);
        tvOrientation = (TextView) layout.findViewById(R.id.tvOrientation);
        tvTextStyle = (TextView) layout.findViewById(R.id.tvTextStyle);
        tvSettings = (TextView) layout.findViewById(R.id.tvSettings);
        
        btnReadOnInkCase =  (Button) layout.findViewById(R.id.btnSendToInkCase);
        
        tvToc.setOnClickListener(this);
        tvOrientation.setOnClickListener(this);
        tvTextStyle.setOnClickListener(this);
        tvSettings.setOnClickListener(this);
        
        btnReadOnInkCase.setOnClickListener(this);
        
        final SeekBar slider = (SeekBar) layout.findViewById(R.id.navigation_slider);
		final TextView text = (TextView) layout.findViewById(R.id.navigation_text);

		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Target page for the jump, 1-based; set when a touch starts and on every touch move.
			int pageNum = 0;
			// Slider progress is 0-based and pages are 1-based. For example, progress 4 with max 9
			// shows "5/10".
			public void onProgressChanged(SeekBar seekBar, int state, boolean usedByTouch) {
				if (usedByTouch) {
					pageNum = state + 1;
					text.setText(makeProgressText(pageNum, seekBar.getMax() + 1));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				pageNum = seekBar.getProgress() + 1;
			}

			// The jump happens only when the drag ends, to the last page set by touch, or to the
			// page the slider showed when the touch began.
			public void onStopTrackingTouch(SeekBar seekBar) {
				gotoPage(pageNum);
				// Refreshing after the jump makes the slider and text show the page actually
				// reached.
				setupNavigation();
			}
		});
        btnNavigationNext = (ImageButton) layout.findViewById(R.id.btnNavigationNext);
		btnNavigationPrev = (ImageButton) layout.findViewById(R.id.btnNavigationPrev);
		btnNavigationNext.setOnClickListener(this);
		btnNavigationPrev.setOnClickListener(this);

		myResetButton = (ImageButton) layout.findViewById(R.id.btnResetNavi);
		myResetButton.setOnClickListener(this);

		// Non-styleable books turn the text style button into a brightness button.
		if(!isTextStyleable())
		{
			tvTextStyle.setText(R.string.brightness);
			tvTextStyle.setCompoundDrawablesWithIntrinsicBounds(null, brightnessDrawable, null, null);
		}
		
		// The ink case row appears only when both ink case options are on.
		if(myEpiReader.InkCaseOption.getValue() && myEpiReader.InkCaseReadDeviceOption.getValue()){
			layout.findViewById(R.id.llInkCaseRead).setVisibility(View.VISIBLE);
		}
		
		// Shown later by showEpiMenu; until then the window stays hidden in root.
		myWindow.addView(layout);
    }


    @Override
	public void onClick(View v) {
		// Each branch compares the tapped view by identity with a field set in createControlPanel.
		if (v == tvToc) {
			myEpiReader.runAction("toc");
			mActivity.hideBars();
		} 
		else if (v == tvOrientation ) {
			// Only landscape and portrait toggle. Any other orientation just hides the bars.
			if(mActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				myEpiReader.runAction("screenOrientationPortrait");
			}else if(mActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				myEpiReader.runAction("screenOrientationLandscape");
			}
			mActivity.hideBars();
		} 
		else if (v == tvTextStyle) {

			// A text style popup is created only if none is open, and the menu window is hidden
			// either way.
			if (mTextStylePopup == null) {
				// Any other active popup is hidden before the text style popup takes over the root
				// layout.
				myEpiReader.hideActivePopup();
				mTextStylePopup = new TextStylePopup(myEpiReader);
				mTextStylePopup.runTextStylePopup(this.mActivity, mRoot);

			}

			if (myWindow != null) {
				myWindow.hide();
			}
		} 
		else if (v == tvSettings) {
			myEpiReader.runAction("preferences");
		} 
		else if (v == myResetButton) {
			ZLTextView textView = myEpiReader.getTextView();
			if(textView==null){
				if (rmsdkStartLocation != null) {
					// With no text view, the current view is cast to AdobeTextView; the cast
					// throws if it is any other type.
					AdobeTextView adobeTextView = (AdobeTextView) myEpiReader.getCurrentView();
					adobeTextView.gotoPageLocation(rmsdkStartLocation);
				}
			}else{
				if (myStartPosition != null) {
					myEpiReader.getTextView().gotoPosition(myStartPosition);
				}
			}
			// After either kind of jump, the widget is reset and repainted, and the slider and
			// reset button are refreshed.
			myEpiReader.getViewWidget().reset();
			myEpiReader.getViewWidget().repaint();
			setupNavigation();
		} 
		else if (v == btnNavigationNext) {
			// Page turns go through action names; afterwards the slider and reset button are
			// refreshed for the new page.
			myEpiReader.runAction("nextPage");
			setupNavigation();
		}
		else if (v == btnNavigationPrev) {
			myEpiReader.runAction("previousPage");
			setupNavigation();
		}
		else if(v==btnReadOnInkCase){
			// The position is stored before the ink case option is turned off and the book
			// reloaded. sharePage is handed to reloadBook as a callback rather than run
			// immediately.
			myEpiReader.storePosition();
			mActivity.hideBars();
			myEpiReader.InkCaseReadDeviceOption.setValue(false);
			myEpiReader.runAction("screenOrientationPortrait");
			myEpiReader.initAdobe(true);
			myEpiReader.reloadBook(new Runnable() {
				@Override
				public void run() {
					myEpiReader.runAction("sharePage");
				}
			});
			mActivity.showInkCaseMenu();
		}
	}

	private void setupNavigation() {
		// The controls are looked up in the window each time, so this refreshes whichever panel
		// createControlPanel built last.
		if (myWindow != null) {
			final SeekBar slider = (SeekBar) myWindow.findViewById(R.id.navigation_slider);
			final TextView text = (TextView) myWindow.findViewById(R.id.navigation_text);

			ZLTextView textView = myEpiReader.getTextView();
			if(textView == null){
				AdobeTextView adobeTextView = myEpiReader.getAdobeTextView();
				AdobeTextView.PagePosition pp = adobeTextView.pagePosition();
				LogUtil.e("total page",pp.Total+"");
				LogUtil.e("current page",pp.Current+"");
				// Slider max is Total-1 and progress is Current-1, rewritten only when they
				// differ. For example, Total 120 and Current 1 give max 119, progress 0 and
				// "1/120".
				if (slider.getMax() != pp.Total - 1 || slider.getProgress() != pp.Current - 1) {
					slider.setMax(pp.Total - 1);
					slider.setProgress(pp.Current - 1);
					text.setText(makeProgressText(pp.Current, pp.Total));
				}
				// Reset is enabled only when a start location exists and differs from the current
				// one.
				myResetButton.setEnabled(!(rmsdkStartLocation == null || rmsdkStartLocation.equals(myEpiReader.getRMSDKCurrentPageLocation())));
			}
			else{
				// Same mapping as the Adobe branch: Current 3 of Total 10 gives max 9, progress 2
				// and "3/10".
				ZLTextView.PagePosition pos = textView.pagePosition();
				if (slider.getMax() != pos.Total - 1 || slider.getProgress() != pos.Current - 1) {
					slider.setMax(pos.Total - 1);
					slider.setProgress(pos.Current - 1);
					text.setText(makeProgressText(pos.Current, pos.Total));
				}
				// Reset is enabled only when a start cursor was saved and the view's start cursor
				// no longer equals it.
				myResetButton.setEnabled(!(myStartPosition == null || myStartPosition.equals(myEpiReader.getTextView().getStartCursor())));
			}
			
			
		}
	}

	private String makeProgressText(int page, int total) {
		// The leading empty string makes + join text instead of adding the two numbers.
		return "" + page + "/" + total;
	}

	/**
	 * page is 1-based, as built by the slider listener.
	 */
	private void gotoPage(int page) {
		ZLTextView textView = myEpiReader.getTextView();
		if(textView!=null){
			// Page 1 goes through gotoHome rather than gotoPage.
			if (page == 1) {
				textView.gotoHome();
			} else {
				textView.gotoPage(page);
			}
			// Only the text path resets the widget; both paths repaint it.
			myEpiReader.getViewWidget().reset();
		}else{
			AdobeTextView adobeTextView = myEpiReader.getAdobeTextView();
			// Adobe caches are cleared before the jump.
			adobeTextView.clearCaches();
			adobeTextView.gotoPage(page);
		}
		myEpiReader.getViewWidget().repaint();
	}

	/**
	 * Called from createControlPanel to choose between the text style and brightness labels.
	 */
	private boolean isTextStyleable()
	{
		try
		{
			// PDF and CBR books are not styleable unless in reflowed PDF mode. Any exception, such
			// as a missing model or book, counts as styleable.
			if(myEpiReader.Model.Book.getPlugin().supportedFileType().equals("pdf") || myEpiReader.Model.Book.getPlugin().supportedFileType().equals("cbr"))
				if(!myEpiReader.inReflowedPDFMode())
					return false;
		}
		catch(Exception e)
		{
			
		}
		return true;
	}
	/**
	 * Set in createControlPanel and matched by identity in onClick.
	 */
	private ImageButton btnNavigationNext, btnNavigationPrev, myResetButton;
}
