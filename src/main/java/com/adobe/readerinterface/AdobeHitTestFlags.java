/*
 * Holds the hit-test option values: NONE is fixed at 0 and the others come from native getters
 * through protected wrappers during class initialization, so the native library must be loaded
 * before first use.
 */
package com.adobe.readerinterface;

public final class AdobeHitTestFlags {
    // Initializing functions (called from the static field initializers)
    private static native int initializeEventNative();

    private static native int initializeSelectNative();

    private static native int initializeForceNative();

    // Flags
    public static int NONE = 0;
    public static int EVENT = initializeEvent();
    public static int SELECT = initializeSelect();
    public static int FORCE = initializeForce();

    protected static final int initializeEvent() {
        return initializeEventNative();
    }

    protected static final int initializeSelect() {
        return initializeSelectNative();
    }

    protected static final int initializeForce() {
        return initializeForceNative();
    }
}
