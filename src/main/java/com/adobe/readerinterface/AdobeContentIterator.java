package com.adobe.readerinterface;

import android.text.TextUtils;

/**
 * Wraps a native iterator handle. Calls that read text move the native iterator's position.
 */
public class AdobeContentIterator {
    // Native Functions
    private native void releaseNative(long handle);

    private native String nextNative(long handle, int flags);

    private native String previousNative(long handle, int flags);

    private native AdobeLocation getCurrentLocationNative(long handle);

    private long mHandle = 0; // This is the handle to the corresponding native object

    public AdobeContentIterator(long handle) throws IllegalArgumentException {
        // A zero handle is rejected, so every instance starts attached to a native object.
        if (0 == handle)
            throw new IllegalArgumentException("No native object to attach to!");

        mHandle = handle;
    }

    public void release() {
        releaseNative(mHandle);
    }

    public String next(int flags) {
        return nextNative(mHandle, flags);
    }

    /**
     * A run of whitespace counts as one character and comes out as a single space. For example, n
     * = 3 over "a  b" returns "a b". The loop reads one character ahead, so the iterator ends past
     * the last character returned.
     */
    public String getNextNCharsAndCollapseWhitespace(int n) {
        int charCount = 0;
        StringBuilder string = new StringBuilder();
        String prevChar = this.next(AdobeContentIteratorFlags.NONE);
        String currentChar = prevChar;

        while (charCount < n) {
            // check to see if we're done with whitespace so that it doesn't get counted as a character.
            if (prevChar != null && prevChar.matches("\\s")) {
                // advance the currentChar until we reach the end of the whitespace
                while (currentChar != null && currentChar.matches("\\s"))
                    currentChar = this.next(AdobeContentIteratorFlags.NONE);
            }

            // An empty string from the native side is treated the same as null: the end of the
            // content.
            if (TextUtils.isEmpty(currentChar)) {
                // since we've run out of characters; then, bail.
                break;
            }

            string.append(currentChar);
            prevChar = currentChar;
            currentChar = this.next(AdobeContentIteratorFlags.NONE);
            charCount++;
        }

        String stringToReturn = string.toString();
        stringToReturn = stringToReturn.replaceAll("\\s+", " ");

        return stringToReturn;
    }

    public String previous(int flags) {
        return previousNative(mHandle, flags);
    }

    /**
     * Works like the forward version but reads backwards, so the loop starts with prevChar null.
     */
    public String getPreviousNCharsAndCollapseWhitespace(int n) {
        int charCount = 0;
        StringBuilder string = new StringBuilder();
        String prevChar = null;
        String currentChar = this.previous(AdobeContentIteratorFlags.NONE);

        while (charCount < n) {
            // check to see if we're done with whitespace so that it doesn't get counted as a character.
            if (prevChar != null && prevChar.matches("\\s")) {
                // advance the currentChar until we reach the front of the whitespace
                while (currentChar != null && currentChar.matches("\\s"))
                    currentChar = this.previous(AdobeContentIteratorFlags.NONE);
            }

            if (TextUtils.isEmpty(currentChar)) {
                // since we've run out of characters; then, bail.
                break;
            }

            string.insert(0, currentChar); // insert at the front of the string so we preserve the original order
            prevChar = currentChar;
            currentChar = this.previous(AdobeContentIteratorFlags.NONE);
            charCount++;
        }

        String stringToReturn = string.toString();
        stringToReturn = stringToReturn.replaceAll("\\s+", " "); // replace all the whitespace with a single space
        // A leading space appears when the last character read going backwards is whitespace. A
        // trailing space is kept.
        stringToReturn = stringToReturn.replaceAll("^\\s", ""); // get rid of any leading space

        return stringToReturn;
    }

    public AdobeLocation getCurrentLocation() {
        return getCurrentLocationNative(mHandle);
    }
}
