/*
 * One entry of a tree of contents entries, built on ZLTree. Each node has display text and a
 * Reference to where it points. setReference builds only native-reader references, with no text
 * model and paragraph index -1.
 */
package com.lanvotor.epireader.bookmodel;

import com.lanvotor.epilibrary.core.tree.ZLTree;
import com.lanvotor.epilibrary.text.model.ZLTextModel;

/**
 * A table of contents entry; the root is the book's TOC and holds no text until it is loaded.
 */
public class TOCTree extends ZLTree<TOCTree> {
	private String myText;
	private Reference myReference;

	public TOCTree() {
		// Creates a node with no parent, used as the root of a book's table of contents.
		super();
	}

	public TOCTree(TOCTree parent) {
		super(parent);
	}

	public String getText() {
		return myText;
	}

	public void setText(String text) {
		myText = text;
	}

	public Reference getReference() {
		return myReference;
	}

	/**
	 * The entry points to a location of the native reader.
	 */
	public void setReference(String rmsdkLocation) {
		// Paragraph index -1 and a null Model mark a reference as native-only; calling this again
		// replaces the previous reference.
		myReference = new Reference(-1, null, rmsdkLocation);
	}

	/**
	 * Where an entry points: a paragraph of a text model, or a location of the native reader
	 * (Model null).
	 */
	public static final class Reference {
		public final int ParagraphIndex;
		public final ZLTextModel Model;
		public final String RMSDK_Location;

		private Reference(int paragraphIndex, ZLTextModel model, String rmsdkLocation) {
			ParagraphIndex = paragraphIndex;
			Model = model;
			RMSDK_Location = rmsdkLocation;
		}
	}
}
