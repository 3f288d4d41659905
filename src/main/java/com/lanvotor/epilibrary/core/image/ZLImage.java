/*
 * Names an image only by a URI string.
 */
package com.lanvotor.epilibrary.core.image;

/**
 * An image, named by a URI that an image loader can open (file://, assets://, http://, ...).
 */
public interface ZLImage {
	String getURI();
}
