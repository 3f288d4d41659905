/*
 * Identifies a book's text by its id and keeps its search marks in one list.
 */
package com.lanvotor.epilibrary.text.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The text of a book as a model: its id and the marks that a search left in it.
 */
public class ZLTextModel {
	private final String myId;
	private final ArrayList<ZLTextMark> myMarks = new ArrayList<ZLTextMark>();

	public ZLTextModel(String id) {
		myId = id;
	}

	public final String getId() {
		return myId;
	}

	public final List<ZLTextMark> getMarks() {
		// Returns the live list, so adding or clearing marks through it changes the model's own
		// marks.
		return myMarks;
	}
}
