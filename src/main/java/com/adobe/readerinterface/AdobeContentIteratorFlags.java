/*
 * Holds the content-iterator option values as static ints; each field except NONE calls a
 * protected wrapper that forwards to a private native getter, once, during class initialization.
 * The native library must be loaded before any field here is first read, or initialization fails
 * with an UnsatisfiedLinkError.
 */
package com.adobe.readerinterface;

public final class AdobeContentIteratorFlags {
    // Initializing functions (called from the static field initializers)
    private static native int initializeJoinAlphaNative();

    private static native int initializeJoinNumericNative();

    private static native int initializeIgnoreTrailingSpaceNative();

    private static native int initializeIgnoreTrailingPunctuationNative();

    private static native int initializeIgnoreSoftHyphenNative();

    // Flags
    public static int NONE = 0;
    /**
     * These values are not compile-time constants, so they cannot serve as switch case labels;
     * initializers run top to bottom, so the native getters are called in this order.
     */
    public static int JOIN_ALPHA = initializeJoinAlpha();
    public static int JOIN_NUMERIC = initializeJoinNumeric();
    public static int IGNORE_TRAILING_SPACE = initializeIgnoreTrailingSpace();
    public static int IGNORE_TRAILING_PUNCTUATION = initializeIgnoreTrailingPunctuation();
    public static int IGNORE_SOFT_HYPHEN = initializeIgnoreSoftHyphen();

    protected static final int initializeJoinAlpha() {
        return initializeJoinAlphaNative();
    }

    protected static final int initializeJoinNumeric() {
        return initializeJoinNumericNative();
    }

    protected static final int initializeIgnoreTrailingSpace() {
        return initializeIgnoreTrailingSpaceNative();
    }

    protected static final int initializeIgnoreTrailingPunctuation() {
        return initializeIgnoreTrailingPunctuationNative();
    }

    protected static final int initializeIgnoreSoftHyphen() {
        return initializeIgnoreSoftHyphenNative();
    }
}
