package com.lanvotor.epilibrary.core.image;

/**
 * An image whose data is at hand.
 */
public abstract class ZLSingleImage implements ZLImage {
}
