/*
 * Shows a bottom popup with three buttons for InkCase reading: send the page, show help, or switch
 * back to reading on the phone. showSendToInkCasePopup builds the panel through createControlPanel
 * and then shows it, and hideSendToInkCasePopup drops the window. onClick uses the activity stored
 * at show time, so it must not run before showSendToInkCasePopup.
 */
package com.welvanex.epireader.epiReading;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welvanex.epireader.R;
import com.lanvotor.android.epireader.PopupWindow;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

final class SharePageToInkCasePopup implements View.OnClickListener {	
	
	private final EpiReaderApp myEpiReader;
	/**
	 * Null means the popup is hidden; onClick ignores clicks while it is null.
	 */
	private PopupWindow myWindow;
	RelativeLayout mRoot;
	ViewPagerActivity mActivity;
	private Button mySendButton;
	private Button myHelpButton;
	private Button myReadonDeviceBtn;
	

	SharePageToInkCasePopup(EpiReaderApp EpiReader) {
		myEpiReader = EpiReader;
	}
	
	public void showSendToInkCasePopup(ViewPagerActivity activity, RelativeLayout root) {
		mRoot = root;
		mActivity = activity;
		createControlPanel(activity, root);
		myWindow.show();
	}
	
	

	public void hideSendToInkCasePopup() {
		if (myWindow != null) {
			myWindow.hide();
			myWindow = null;
		}
	}

	public void createControlPanel(ViewPagerActivity activity, RelativeLayout root) {
		// The panel is rebuilt only for a different activity or after a hide; show is still called
		// each time.
		if (myWindow != null && activity == myWindow.getActivity()) {
			return;
		}

		myWindow = new PopupWindow(activity, root, PopupWindow.Type.BottomFlat);

		final LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.epi_start_inkcase, myWindow, false);

		mySendButton = (Button)layout.findViewById(R.id.btnSendToInkCase);
		myHelpButton = (Button)layout.findViewById(R.id.btnInkCaseHelp);
		myReadonDeviceBtn = (Button)layout.findViewById(R.id.btnTurnOffInkcase);
		
		mySendButton.setOnClickListener(this);
		myHelpButton.setOnClickListener(this);
		myReadonDeviceBtn.setOnClickListener(this);
		
		myWindow.addView(layout);
	}

	@Override
	public void onClick(View v) {
		if (myWindow == null) {
			return;
		}
		
		if (v == myHelpButton) {
			mActivity.showErrorDialog(mActivity.getString(R.string.inkcase_help), 
					mActivity.getString(R.string.inkcase_help_text), false);
			
		} else if (v == mySendButton){
			//	Call SharePageToInkCase
			mActivity.canSend = true;
			// canSend is set true just before, so this first page is sent at once rather than
			// queued.
			myEpiReader.runAction("sharePage");
			
		} else if (v == myReadonDeviceBtn){
			// The reading position is stored before the popup closes, the read-on-device option is
			// set and the book is reloaded.
			myEpiReader.storePosition();
			hideSendToInkCasePopup();
			//Reading on Device
			myEpiReader.InkCaseReadDeviceOption.setValue(true);
			mActivity.reloadBook();
		}
	
	}
}
