/*
 * Static wrappers around android.util.Log, all gated by the shared isOutput flag, which starts
 * false so nothing is logged until it is set. The uppercase methods log under DefaultTag.
 */
package com.lanvotor.android.util;

import android.util.Log;

public class LogUtil {
	/**
	 * Global switch read by every logging method.
	 */
	public static boolean			isOutput			= false;

	public static final String	DefaultTag			= "LogUtil";
	public String						TAG				= DefaultTag;

	public static void e(String tag, String message) {
		if (isOutput) {
			// Any exception thrown by Log is swallowed, so logging never fails the caller.
			try {
				Log.e(tag, message);
			} catch(Exception e) {
			}
		}
	}

	public static void i(String tag, String message) {
		if (isOutput) {
			try {
				Log.i(tag, message);
			} catch(Exception e) {
			}
		}
	}

	public static void d(String tag, String message) {
		if (isOutput) {
			try {
				Log.d(tag, message);
			} catch(Exception e) {
			}
		}
	}

	public static void v(String tag, String message) {
		if (isOutput) {
			try {
				Log.v(tag, message);
			} catch(Exception e) {
			}
		}
	}

	public static void E(String message) {
		e(DefaultTag, message);
	}

	public static void I(String message) {
		i(DefaultTag, message);
	}

	public static void D(String message) {
		d(DefaultTag, message);
	}

	public static void V(final String message) {
		v(DefaultTag, message);
	}

	/**
	 * Prints through Throwable.printStackTrace, gated by the same flag.
	 */
	public static void printStackTrace(final Throwable e) {
		if (isOutput) {
			e.printStackTrace();
		}
	}

	public static void e(final String tag, final String message, final Exception e) {
		if (isOutput) {
			// Unlike the other methods, this call has no try, so an exception from Log.e reaches
			// the caller.
			Log.e(tag, message, e);
		}

	}
}
