/*
 * Shows a flat popup at the bottom of the reader with three buttons: send to InkCase, help, and
 * read on the device. The window and its listeners are built lazily and reused for the same
 * activity. Hiding drops the window, which also makes later clicks no-ops. showSendToInkCasePopup
 * must run before clicks are handled, since it sets the mActivity that onClick uses.
 */
package com.lanvotor.android.epireader;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welvanex.epireader.R;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

final class SharePageToInkCasePopup implements View.OnClickListener
{
	
	private Button mySendButton;
	private Button myHelpButton;
	private Button myReadOnDeviceButton;
	private final EpiReaderApp myEpiReader;
	private PopupWindow myWindow;
	
	EpiReader mActivity;
	RelativeLayout mRoot;
	
	SharePageToInkCasePopup(EpiReaderApp epiReader) {
		myEpiReader = epiReader;
	}
	
	public void showSendToInkCasePopup(EpiReader activity, RelativeLayout root) {
		mRoot = root;
		mActivity = activity;
		createControlPanel(activity, root);
		myWindow.show();
	}

	public void hideSendToInkCasePopup()
	{
		if( myWindow != null )
		{
			myWindow.hide();
			myWindow = null;
		}
	}
	
	public void createControlPanel(EpiReader activity, RelativeLayout root)
	{
		// The panel is rebuilt only when no window exists or the activity changed; otherwise the
		// existing buttons stay bound.
		if (myWindow == null || activity != myWindow.getActivity()) {
			myWindow = new PopupWindow(activity, 
						root, 
						PopupWindow.Type.BottomFlat);

			final View layout = activity.getLayoutInflater().inflate(R.layout.epi_start_inkcase, myWindow, false);
			
			mySendButton = (Button)layout.findViewById(R.id.btnSendToInkCase);
			myHelpButton = (Button)layout.findViewById(R.id.btnInkCaseHelp);
			myReadOnDeviceButton = (Button)layout.findViewById(R.id.btnTurnOffInkcase);
			
			mySendButton.setOnClickListener(this);
			myHelpButton.setOnClickListener(this);
			myReadOnDeviceButton.setOnClickListener(this);
			myWindow.addView(layout);
		}
	}
	
	@Override
	public void onClick(View v) {
		if( myWindow != null )
		{
			if( v == myHelpButton )
			{
				mActivity.showErrorDialog(mActivity.getString(R.string.inkcase_help), Html.fromHtml(mActivity.getString(R.string.inkcase_help_text)).toString(), false);
			}
			else if( v == mySendButton )
			{
				// canSend is set before "sharePage" runs, so the first page is shared at once
				// instead of being queued.
				mActivity.canSend = true;
				myEpiReader.runAction("sharePage");
			}
			else if( v == myReadOnDeviceButton )
			{
				// The reading position is stored before the option is flipped and the book
				// reloaded, so reading on the device continues from the same place.
				myEpiReader.storePosition();
				hideSendToInkCasePopup();
				myEpiReader.InkCaseReadDeviceOption.setValue(true);
				myEpiReader.initAdobe(true);
				myEpiReader.reloadBook();
			}
		}
	}
}
