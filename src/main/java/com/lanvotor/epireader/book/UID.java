/*
 * Pairs a kind of book identifier with its value; both fields are set once in the constructor.
 */
package com.lanvotor.epireader.book;

/**
 * A book identifier of a given kind, for example ("SHA-256", hex digest of the file).
 */
public final class UID {
	public final String Type;
	public final String Id;

	public UID(String type, String id) {
		Type = type;
		Id = id;
	}
}
