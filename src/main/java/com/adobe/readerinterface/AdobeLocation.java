package com.adobe.readerinterface;

import com.lanvotor.android.util.LogUtil;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * Java/JNI representation of a native location object, giving access to its
 * page position, bookmark and ordering.
 * 
 */

public class AdobeLocation implements Comparable<AdobeLocation> {

	private static final String TAG = "[AdobeLocation] ";
	private long mHandle = 0;
	private double mPagePosition = -1;
	private String mBookmark = null;

	/**
	 * The constructor for this object does nothing more than attach itself to
	 * the native object pointed to by the handle.
	 * 
	 * @param handle
	 * @throws Exception
	 */
	public AdobeLocation(long handle) throws Exception {
		// A zero handle is rejected, so every new object starts attached to a native object.
		if (handle != 0) {
			mHandle = handle;
		} else {
			throw new Exception("No native object to attach to!");
		}
	}

	/**
	 * Gets the page position of the location, cached after the first call
	 * 
	 * @return
	 */
	public double getPagePosition() {
		// -1 marks "not fetched yet". If native code itself returns -1, it is asked again on every
		// call. After release the cached value is still returned.
		if (mHandle != 0 && mPagePosition == -1) {
			mPagePosition = getPagePositionNative(mHandle);
		}

		return mPagePosition;
	}

	/**
	 * Returns bookmark string representation of the AdobeLocation object.
	 * 
	 * @return
	 */
	public String getBookmark() {
		// Fetched once; after release the cached bookmark is still returned, or null if it was
		// never fetched.
		if (mHandle != 0 && mBookmark == null) {
			mBookmark = getBookmarkNative(mHandle);
		}

		return mBookmark;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @param loc
	 * @return
	 * @throws AssertionFailedError
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(AdobeLocation loc) throws AssertionFailedError {
		// -2 remains when either handle is zero, such as after release. The check below then fails
		// and throws AssertionFailedError.
		int val = -2;

		// Compare objects as long as their handle are valid
		if (mHandle != 0 && loc.getHandle() != 0) {
			val = compareNative(mHandle, loc.getHandle());
		}

		// Only -1, 0 and 1 are valid comparison results.
		if (val != -1 && val != 0 && val != 1) {
			Assert.assertTrue(false); // Scream if they aren't
		}

		return val;
	}

	/**
	 * Just gives up the handle associated with this object.
	 * 
	 * @return
	 */
	public long getHandle() {
		return mHandle;
	}

	/**
	 * Releases the native object and detaches from its handle.
	 */
	public void release() {
		LogUtil.d(TAG, "AdobeLocation.release() called!");
		// A second release skips the native call, so calling release twice is harmless.
		if (mHandle != 0) {
			releaseNative(mHandle);
		}

		mHandle = 0;
	}

	private native void releaseNative(long handle);

	private native double getPagePositionNative(long handle);

	private native String getBookmarkNative(long handle);

	private native int compareNative(long first, long second);
}
