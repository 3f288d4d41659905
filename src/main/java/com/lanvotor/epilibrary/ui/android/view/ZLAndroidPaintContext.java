/*
 * Wraps one Canvas of fixed width and height and carries out the paint context's drawing calls on
 * it. All text goes through a single anti-aliased Paint whose font, size, decorations and color
 * persist between calls. setFont and setTextColor must therefore come before any measuring or
 * drawing. Fonts come from AndroidFontUtil's shared cache, so a family and style are loaded only
 * once per process.
 */
package com.lanvotor.epilibrary.ui.android.view;

import java.io.IOException;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.core.util.ZLColor;
import com.lanvotor.epilibrary.core.view.ZLPaintContext;

/**
 * Paints on an Android canvas of the given size.
 */
final class ZLAndroidPaintContext extends ZLPaintContext {
	private final Canvas myCanvas;
	private final int myWidth;
	private final int myHeight;
	private final Paint myTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	ZLAndroidPaintContext(Canvas canvas, int width, int height) {
		myCanvas = canvas;
		myWidth = width;
		myHeight = height;
	}

	public int getWidth() {
		return myWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	public void clear(ZLFile wallpaperFile, WallpaperMode mode) {
		try {
			final InputStream stream = wallpaperFile.getInputStream();
			final Bitmap wallpaper = BitmapFactory.decodeStream(stream);
			stream.close();
			// TILE_MIRROR flips the copies at their edges; every other mode repeats the bitmap
			// unchanged.
			final Shader.TileMode tileMode = mode == WallpaperMode.TILE_MIRROR ? Shader.TileMode.MIRROR : Shader.TileMode.REPEAT;
			final Paint paint = new Paint();
			paint.setShader(new BitmapShader(wallpaper, tileMode, tileMode));
			myCanvas.drawRect(0, 0, myWidth, myHeight, paint);
		} catch (IOException e) {
			// A wallpaper that cannot be read leaves a plain white page instead.
			myCanvas.drawColor(Color.WHITE);
		}
	}

	public void clear(ZLColor color) {
		// Only red, green and blue are taken, so the fill is always fully opaque.
		myCanvas.drawColor(Color.rgb(color.Red, color.Green, color.Blue));
	}

	public void setFont(String family, int size, boolean bold, boolean italic, boolean underline, boolean strikeThrough) {
		myTextPaint.setTypeface(AndroidFontUtil.typeface(family, bold, italic));
		myTextPaint.setTextSize(size);
		myTextPaint.setUnderlineText(underline);
		myTextPaint.setStrikeThruText(strikeThrough);
	}

	public void setTextColor(ZLColor color) {
		myTextPaint.setColor(Color.rgb(color.Red, color.Green, color.Blue));
	}

	public int getStringWidth(String string) {
		// Rounds the measured float width to the nearest integer: 12.5 becomes 13 and 12.4 becomes
		// 12.
		return (int)(myTextPaint.measureText(string) + 0.5f);
	}

	public void drawString(int x, int y, String string) {
		myCanvas.drawText(string, x, y, myTextPaint);
	}

	public void drawImage(int x, int y, Bitmap bitmap, boolean nativeZoom) {
		if (bitmap == null) {
			return;
		}
		if (nativeZoom) {
			myCanvas.drawBitmap(bitmap, x, y, null);
		} else {
			// Fits the bitmap into the context and keeps its aspect ratio: a 400x300 bitmap on an
			// 800x900 context gives a scale of min(2, 3) = 2 and is drawn 800x600 from (x, y).
			// With nativeZoom the bitmap keeps its own pixel size instead.
			final float scale = Math.min((float)myWidth / bitmap.getWidth(), (float)myHeight / bitmap.getHeight());
			myCanvas.drawBitmap(bitmap, null, new Rect(x, y, x + (int)(bitmap.getWidth() * scale), y + (int)(bitmap.getHeight() * scale)), null);
		}
	}

	public void drawHightRoundRect(RectF rect, int rx, int ry, Paint paint) {
		myCanvas.drawRoundRect(rect, rx, ry, paint);
	}
}
