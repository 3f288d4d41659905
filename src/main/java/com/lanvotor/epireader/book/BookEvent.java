/*
 * The kinds of change a book can go through: added, updated or removed.
 */
package com.lanvotor.epireader.book;

public enum BookEvent {
	Added,
	Updated,
	Removed
}
