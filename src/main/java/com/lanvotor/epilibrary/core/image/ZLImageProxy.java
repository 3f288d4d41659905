package com.lanvotor.epilibrary.core.image;

/**
 * An image read on demand; its URI is that of the real image, or, while there is none, a file URI
 * made from its id, which an image loader fails to load.
 */
public abstract class ZLImageProxy implements ZLImage {
	public abstract String getId();

	public abstract int sourceType();

	public abstract ZLSingleImage getRealImage();

	public String getURI() {
		final ZLSingleImage image = getRealImage();
		return image != null ? image.getURI() : "file://" + getId();
	}
}
