/*
 * Records a bookmark or highlight by the two ends of its span, each kept as paragraph, element and
 * character indexes plus a location string. It also keeps its book, text, page number and dates.
 * Each call for a position builds a new ZLTextFixedPosition, so callers cannot change the stored
 * ends. After construction only the access date and count change, through onOpen.
 */
package com.lanvotor.epireader.book;

import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;

import java.util.Date;

/**
 * A bookmark ("bookmark") or a highlight ("highlight") in a book. Two bookmarks are equal when
 * they are of the same type, in the same book (by its SHA-256 uid) and span the same positions,
 * so a bookmark built again for a place finds the stored one.
 */
public final class Bookmark {
	/**
	 * -1 for a bookmark that has not been stored yet, as the book-based constructor sets it.
	 */
	private final long myId;
	private final long myBookId;
	private final String myBookTitle;
	private final String myText;
	private final Date myCreationDate;
	private final Date myModificationDate;
	private Date myAccessDate;
	private int myAccessCount;

	public final String ModelId;
	private final int myStartParagraph;
	private final int myStartElement;
	private final int myStartChar;
	private final String myStartRMSDKLocation;
	private final int myEndParagraph;
	private final int myEndElement;
	private final int myEndChar;
	private final String myEndRMSDKLocation;
	public final boolean IsVisible;
	private final String myType;
	private final int myPageNum;
	/**
	 * May be null; equals then matches only another bookmark whose uid is also null.
	 */
	public final String bookUid;

	public Bookmark(long id, long bookId, String bookTitle, String text, Date created, Date modified, Date accessed, int accessCount, String modelId, int startParagraph, int startElement, int startChar, String startRmsdkLocation, int endParagraph, int endElement, int endChar, String endRmsdkLocation, boolean visible, String type, int pageNum, String bookUid) {
		myId = id;
		myBookId = bookId;
		myBookTitle = bookTitle;
		myText = text;
		myCreationDate = created;
		myModificationDate = modified;
		myAccessDate = accessed;
		myAccessCount = accessCount;
		ModelId = modelId;
		myStartParagraph = startParagraph;
		myStartElement = startElement;
		myStartChar = startChar;
		myStartRMSDKLocation = startRmsdkLocation;
		myEndParagraph = endParagraph;
		myEndElement = endElement;
		myEndChar = endChar;
		myEndRMSDKLocation = endRmsdkLocation;
		IsVisible = visible;
		myType = type;
		myPageNum = pageNum;
		this.bookUid = bookUid;
	}

	public Bookmark(Book book, String modelId, ZLTextPosition start, ZLTextPosition end, String text, boolean visible, String type, int pageNumber, String bookSha256Uid) {
		// A new bookmark: id -1, created now, never modified or opened, access count 0, with both
		// ends read from the given positions.
		this(-1, book.getId(), book.getTitle(), text, new Date(), null, null, 0, modelId,
			start.getParagraphIndex(), start.getElementIndex(), start.getCharIndex(), start.getRMSDKPosition(),
			end.getParagraphIndex(), end.getElementIndex(), end.getCharIndex(), end.getRMSDKPosition(),
			visible, type, pageNumber, bookSha256Uid);
	}

	public long getId() {
		return myId;
	}

	public long getBookId() {
		return myBookId;
	}

	public String getBookTitle() {
		return myBookTitle;
	}

	public String getText() {
		return myText;
	}

	public String getType() {
		return myType;
	}

	public int getPageNum() {
		return myPageNum;
	}

	public int getAccessCount() {
		return myAccessCount;
	}

	public ZLTextPosition getStartPosition() {
		return new ZLTextFixedPosition(myStartParagraph, myStartElement, myStartChar, myStartRMSDKLocation);
	}

	public ZLTextPosition getEndPosition() {
		return new ZLTextFixedPosition(myEndParagraph, myEndElement, myEndChar, myEndRMSDKLocation);
	}

	/**
	 * The location in the native reader's terms where the bookmark starts.
	 */
	public String getRMSDKPosition() {
		return myStartRMSDKLocation;
	}

	/**
	 * 0: created, 1: last modified, 2: last opened; null when it never happened.
	 */
	public Date getTime(int which) {
		// Any value other than 0 or 1 returns the access date.
		switch (which) {
			case 0:
				return myCreationDate;
			case 1:
				return myModificationDate;
			default:
				return myAccessDate;
		}
	}

	public void onOpen() {
		myAccessDate = new Date();
		// Each open records the current time and adds one to the count.
		++myAccessCount;
	}

	private static boolean same(String a, String b) {
		// Equality that allows null: two nulls match, but a null and a string do not.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Bookmark)) {
			return false;
		}
		final Bookmark b = (Bookmark)o;
		// The id, book id, text, page, dates and visibility are left out, so a freshly built
		// bookmark equals a stored one with the same type, uid and span.
		return same(bookUid, b.bookUid) && same(myType, b.myType)
			&& myStartParagraph == b.myStartParagraph && myStartElement == b.myStartElement
			&& myStartChar == b.myStartChar && same(myStartRMSDKLocation, b.myStartRMSDKLocation)
			&& myEndParagraph == b.myEndParagraph && myEndElement == b.myEndElement
			&& myEndChar == b.myEndChar && same(myEndRMSDKLocation, b.myEndRMSDKLocation);
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals compares, so equal bookmarks always hash alike.
		// String.valueOf and concatenation turn null parts into "null" instead of throwing.
		// Summing the indexes means spans with the same total share a value, for example
		// paragraphs 1 and 2 against 2 and 1.
		return (String.valueOf(bookUid) + myType + myStartRMSDKLocation + myEndRMSDKLocation).hashCode()
			+ 31 * (myStartParagraph + myStartElement + myStartChar + myEndParagraph + myEndElement + myEndChar);
	}
}
