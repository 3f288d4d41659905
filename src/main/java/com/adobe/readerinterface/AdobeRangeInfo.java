/*
 * Holds a nonzero native handle for one range's text boxes, reads the box count and each box
 * through native calls, and frees the native object in release.
 */
package com.adobe.readerinterface;

import android.graphics.RectF;

/**
 * Wraps a native handle to the text boxes of a range on the current page.
 */
public class AdobeRangeInfo {

	private long mHandle = 0;

	public AdobeRangeInfo(long handle) throws IllegalArgumentException {
		// A zero handle is rejected, as in AdobeContentIterator.
		if (0 == handle)
			throw new IllegalArgumentException("No native object to attach to!");

		mHandle = handle;
	}

	public int getBoxCount() {
		return getBoxCountNative(mHandle);
	}

	/**
	 * includeZoom applies the zoom and pan of the view to the box.
	 */
	public RectF getBox(int index, boolean includeZoom) {
		return getBoxNative(mHandle, index, includeZoom);
	}

	/**
	 * The handle is zeroed after the native release, so a second call makes no native call; the
	 * getters pass the handle as it is, so a getter called after release passes zero to native
	 * code.
	 */
	public void release() {
		if (mHandle != 0) {
			releaseNative(mHandle);
		}

		mHandle = 0;
	}

	private native int getBoxCountNative(long handle);

	private native RectF getBoxNative(long handle, int index, boolean includeZoom);

	private native void releaseNative(long handle);
}
