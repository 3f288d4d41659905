/*
 * Defines the surface a view paints pages on: its size, a background from a wallpaper or a colour,
 * font and text colour, text measuring and drawing, bitmaps and rounded rectangles. Subclasses
 * implement all of it.
 */
package com.lanvotor.epilibrary.core.view;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.core.util.ZLColor;

/**
 * What a view draws a page with.
 */
public abstract class ZLPaintContext {
	/**
	 * A width and height pair kept in immutable fields.
	 */
	public static final class Size {
		public final int Width;
		public final int Height;

		public Size(int w, int h) {
			Width = w;
			Height = h;
		}
	}

	/**
	 * Chooses how clear(ZLFile, WallpaperMode) lays out the wallpaper file.
	 */
	public enum WallpaperMode {
		TILE,
		TILE_MIRROR
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void clear(ZLFile wallpaperFile, WallpaperMode mode);

	public abstract void clear(ZLColor color);

	public abstract void setFont(String family, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough);

	public abstract void setTextColor(ZLColor color);

	public abstract int getStringWidth(String string);

	public abstract void drawString(int x, int y, String string);

	/**
	 * Draws the bitmap, when there is one, at (x, y): scaled to the context's size, or at its own
	 * size for native zoom.
	 */
	public abstract void drawImage(int x, int y, Bitmap bitmap, boolean nativeZoom);

	public abstract void drawHightRoundRect(RectF rect, int rx, int ry, Paint paint);
}
