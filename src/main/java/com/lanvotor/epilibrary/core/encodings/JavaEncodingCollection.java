/*
 * Hands out one lazily created instance, made under the class lock so that concurrent first calls
 * share the same object.
 */
package com.lanvotor.epilibrary.core.encodings;

/**
 * The text encodings the Java runtime supports.
 */
public final class JavaEncodingCollection {
	private static JavaEncodingCollection ourInstance;

	public static synchronized JavaEncodingCollection Instance() {
		if (ourInstance == null) {
			ourInstance = new JavaEncodingCollection();
		}
		return ourInstance;
	}

	private JavaEncodingCollection() {
	}
}
