/*
 * Lists what the view layer asks of the on-screen widget: repainting or resetting, its size, zoom
 * and pan state, the bitmaps of the three pages, and manual, animated and inkCase page scrolling.
 */
package com.lanvotor.epilibrary.core.view;

import android.graphics.Bitmap;

/**
 * The widget that shows the application's current view and scrolls its pages.
 */
public interface ZLViewWidget {
	void reset();
	void repaint();
	void paintBlank();

	int widgetwidth();
	int widgetheight();
	float getZoomFactor();
	float getMovePosX();
	float getMovePosY();
	void setScaleEnable(boolean enabled);

	Bitmap getPageBitmap(ZLView.PageIndex pageIndex);

	void startManualScrolling(int x, int y, ZLView.Direction direction);
	void scrollManuallyTo(int x, int y);
	void startAnimatedScrolling(int x, int y, int speed);
	void startAnimatedScrolling(ZLView.PageIndex pageIndex, int x, int y, ZLView.Direction direction, int speed);
	void startAnimatedScrolling(ZLView.PageIndex pageIndex, ZLView.Direction direction, int speed);
	void inkCasePageTurn(ZLView.PageIndex pageIndex, ZLView.Direction direction, int speed);
}
