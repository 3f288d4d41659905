/*
 * Holds one page link as its kind (one of the RMLinkInfoTypes values), its target text and the
 * rectangles it covers; the native link queries return arrays of these.
 */
package com.adobe.readerinterface;

import android.graphics.RectF;

public class AdobeRMLinkInfo {

	private static final String TAG = "[AdobeRMLinkInfo] ";
	private int type;
	private String data;
	private RectF[] rects;

	public AdobeRMLinkInfo(int type, String data, RectF[] rects) {
		super();
		this.type = type;
		this.data = data;
		this.rects = rects;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public RectF[] getRects() {
		return rects;
	}

	// Constants used to define the return values for the getType() method
	public interface RMLinkInfoTypes {
		int INTERNAL = 1;
		int URI = 2;
	}
}
