/*
 * Shows a bottom popup holding only a brightness slider, reusing the text-styling layout with its
 * font and spacing sections hidden. runTextStylePopup records the current screen brightness before
 * building the panel. stopTextStylePopup drops the window so the next start rebuilds it. Slider
 * moves made by the user are shifted up by the minimum percent and applied to the activity window
 * and to the stored brightness option.
 */
package com.welvanex.epireader.epiReading;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.welvanex.epireader.R;
import com.lanvotor.android.epireader.PopupWindow;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidLibrary;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

final class BrightnessPopup implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Floor of the brightness range in percent. The slider covers only the span above it, so with
	 * 10 the slider runs 0..90 and maps back to 10..100. It is raised to 33 on one device model
	 * when the panel is built.
	 */
	private int MIN_BRIGHTNESS_PERCENT = 10;
	private EpiReaderApp mEpiReaderApp;
    private Activity mActivity;
	private PopupWindow myWindow;
	private int myStartBrightness;
	
	BrightnessPopup(EpiReaderApp epiReader) {
		mEpiReaderApp = epiReader;
	}
	
    public void runTextStylePopup(Activity activity, RelativeLayout root) {
        myStartBrightness = ZLibrary.Instance().getScreenBrightness();
    	createControlPanel(activity, root);
    	// mActivity is set after the panel is built, but the slider listener reads it only on
    	// later user moves, so it is set by then.
    	mActivity = activity;
        myWindow.show();
    }

    public void stopTextStylePopup() {
        if (myWindow != null) {
            myWindow.hide();
            myWindow = null;
        }
    }
   
    public void createControlPanel(Activity activity, RelativeLayout root) {
        if (myWindow == null || activity != myWindow.getActivity()) {
        	myWindow = new PopupWindow(activity, root, PopupWindow.Type.BottomFlat);
            final View layout = activity.getLayoutInflater().inflate(R.layout.epi_text_styling, myWindow, false);
            if (Build.DEVICE.equalsIgnoreCase("MD7009")) {
            	LogUtil.d("DEVICE", Build.DEVICE);
            	MIN_BRIGHTNESS_PERCENT = 33;
            }
            final SeekBar slider = (SeekBar) layout.findViewById(R.id.brightness_slider);
            slider.setMax(100 - MIN_BRIGHTNESS_PERCENT);
            // The start brightness is offset by the floor; e.g. a start of 50 with a floor of 10
            // puts the thumb at 40.
            slider.setProgress(myStartBrightness - MIN_BRIGHTNESS_PERCENT);
            
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    			@Override
    			public void onStopTrackingTouch(SeekBar seekBar) {
    			}
    			
    			@Override
    			public void onStartTrackingTouch(SeekBar seekBar) {
    			}
    			
    			@Override
    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    				if (fromUser) {
    					int level = progress + MIN_BRIGHTNESS_PERCENT;
    					setScreenBrightness(level);
    				}
    			}
    		});
            
            layout.findViewById(R.id.llFontsStyle).setVisibility(View.GONE);
            layout.findViewById(R.id.llSpacing).setVisibility(View.GONE);
            myWindow.addView(layout);
        }
    }

	@Override
	public void onCheckedChanged(RadioGroup v, int id) {
	}
	
	private void showFontPopUp() {
	}
	@Override
	public void onClick(View v) {
	}
    
    private void setScreenBrightness(int percent) {
        // Clamped to 1..100 so the window brightness falls in 0.01..1.0.
        if (percent < 1) {
            percent = 1;
        } else if (percent > 100) {
            percent = 100;
        }

    	WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
    	attrs.screenBrightness = percent / 100.0f;
        mActivity.getWindow().setAttributes(attrs);
    	((ZLAndroidLibrary)ZLibrary.Instance()).ScreenBrightnessLevelOption.setValue(percent);
    }
}
