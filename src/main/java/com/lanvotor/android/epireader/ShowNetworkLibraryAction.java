/*
 * Opens the network library screen through RunActivityAction, using its default behaviour.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.android.epireader.network.NetworkLibraryPrimaryActivity;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

class ShowNetworkLibraryAction extends RunActivityAction {
	ShowNetworkLibraryAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader, NetworkLibraryPrimaryActivity.class);
	}
}
