package com.lanvotor.android.epireader.network;

import com.welvanex.epireader.EpiDownloadActivity;

/**
 * The "networkLibrary" screen is the web store: EpiDownloadActivity started without a URL loads webstore_link.
 */
public class NetworkLibraryPrimaryActivity extends EpiDownloadActivity {
}
