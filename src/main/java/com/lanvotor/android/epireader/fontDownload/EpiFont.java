/*
 * Holds one catalog font entry and works out its download state from the font file on disk and
 * from the ongoing downloads.
 */
package com.lanvotor.android.epireader.fontDownload;

import android.content.Context;

import com.welvanex.epireader.Util.EpiUtil;
import com.lanvotor.epireader.Paths;

import java.io.File;

public class EpiFont {

	final String id;
	final String displayName;
	final String fontName; // family name
	final String fileName;
	final String url;
	final long size;
	
	/**
	 * Holds the state worked out by the most recent getFontState call.
	 */
	private EpiDownloadFontFrag.State currentState;
	
	private boolean isPremium;

	EpiFont(String id, String dName, String fName, String file, String url,
			long size, boolean isPremium) {

		this.id = id;
		this.displayName = dName;
		this.fontName = fName;
		this.fileName = file;
		this.url = url;
		this.size = size;
		this.isPremium = isPremium;

	}

	/**
	 * Recomputed on every call: a missing file gives NONE and an existing file gives DOWNLOADED,
	 * unless the URL is still downloading.
	 */
	public EpiDownloadFontFrag.State getFontState(Context context) {

		// get state from the font file and ongoing downloads
		File file = new File(Paths.FontsDirectoryOption().getValue()
				+ "/" + fileName);

		// An enqueued download reads as DOWNLOADING whether or not its file exists yet.
		if (file.exists() == false) {
			currentState = EpiDownloadFontFrag.State.NONE;
		} else {
			currentState = EpiDownloadFontFrag.State.DOWNLOADED;
		}

		if (EpiUtil.isURLCurrentlyDownloading(context, url)) {

			currentState = EpiDownloadFontFrag.State.DOWNLOADING;

		}
		return currentState;
	}

	@Override
	public String toString() {

		return displayName;
	}

	public boolean isPremiumFont() {
		return isPremium;
	}
}
