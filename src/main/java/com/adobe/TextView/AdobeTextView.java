/*
 * Renders book pages as bitmaps that the native engine writes into a shared byte buffer, and turns
 * touches into link jumps, word selection, highlight taps and tap-zone actions. Three page slots
 * (previous, current and next) each pair a bitmap with an engine location string and a page
 * number. getCurrentPage fills a slot's data from the engine's state right after each page
 * request. preparePaint and paint fill empty slots on demand, and TurnPage moves the next or
 * previous slot into current. A selection runs in order: a long press picks a word, each move
 * extends it from that word, and release collects the overlapping highlights and shows the
 * selection panel.
 */
package com.adobe.TextView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.adobe.readerinterface.AdobeContentIterator;
import com.adobe.readerinterface.AdobeContentIteratorFlags;
import com.adobe.readerinterface.AdobeHitTestFlags;
import com.adobe.readerinterface.AdobeJniInterface;
import com.adobe.readerinterface.AdobeLocation;
import com.adobe.readerinterface.AdobeRMLinkInfo;
import com.adobe.readerinterface.AdobeSearchResult;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.core.filesystem.ZLResourceFile;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.core.util.ZLColor;
import com.lanvotor.epilibrary.core.view.ZLPaintContext;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.text.model.ZLTextMetrics;
import com.lanvotor.epilibrary.text.model.ZLTextModel;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epilibrary.text.view.ZLTextHyperlink;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;
import com.lanvotor.epilibrary.text.view.style.ZLTextBaseStyle;
import com.lanvotor.epilibrary.text.view.style.ZLTextStyleCollection;
import com.lanvotor.epilibrary.ui.android.util.EpiImageUtil;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.bookmodel.TOCTree;
import com.lanvotor.epireader.fbreader.ColorProfile;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.ScrollingPreferences;
import com.lanvotor.epireader.fbreader.TapZoneMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Class AdobeTextView.
 */
public final class AdobeTextView extends ZLView {
	/** The Constant PAGE_NEXT. */
	public static final int PAGE_NEXT = 0;
	
	/** The Constant PAGE_PRE. */
	public static final int PAGE_PRE = 1;
	
	/** The Constant PAGE_SPEC. */
	public static final int PAGE_SPEC = 2;
	
	/** The Constant PAGE_CURRENT. */
	public static final int PAGE_CURRENT = 3;
	
	/** Scrollbar type that shows the footer. */
	public static final int SCROLLBAR_SHOW_AS_FOOTER = 3;
	
	/** The current page num. */
	private volatile int currentPageNum = 0;
	
	/** The total page num. */
	private volatile int totalPageNum = 0;
	
	/** The is turn page forward. */
	private boolean isTurnPageForward = false;
	
	/** The bitmap for current page. */
	private volatile Bitmap myCurrentBitmap = null;
	
	/** The bitmap for previous page. */
	private volatile Bitmap myPreviousBitmap = null;
	
	/** The bitmap for next page. */
	private volatile Bitmap myNextBitmap = null;
	
	/** The current page position. */
	private volatile String myCurrentPagePosition = null;
	
	/** The previous page position. */
	private volatile String myPreviousPagePosition = null;
	
	/** The next page position. */
	private volatile String myNextPagePosition = null;
	
	/** The previous page number. */
	private volatile int previousPageNum = 0;
	
	/** The next page number. */
	private volatile int nextPageNum = 0;
	
	private String TAG = "AdobeTextView";
	
	/** Whether page bitmaps are decoded without down-sampling for native zoom. */
	private volatile boolean isNativeZoom = false;
	
	/** The Constant HIGHLIGHT_OPACITY. */
	private static final int HIGHLIGHT_OPACITY = 80;
	
	/** The current zoom level for RMSDK supported files. */
	public static volatile float rmsdkZoomLevel = 1;
	
	/** The m_link highlight color. */
	private static int m_linkHighlightColor = 0;
	
	/** The Constant PDF_PIXELS_PER_UNIT. */
	private final float PDF_PIXELS_PER_UNIT = 72;

	/** The links on the current page. */
	private AdobeRMLinkInfo[] m_Links = null;
	
	/** The link that was hit by the last tap. */
	private AdobeRMLinkInfo m_highlightedLink = null;
	
	/** The selection start y. */
	int mySelectStartY = 0;
	
	/** The selection end y. */
	int mySelectEndY = 0;

	/**
	 * Returns null because pages are drawn from engine-rendered bitmaps, not from a text model.
	 */
	@Override
	public ZLTextModel getModel() {
            return null;
    }

    /** The Application. */
    private EpiReaderApp myReader;

    /**
     * Instantiates a new adobe text view.
     *
     * @param application the application
     */
    public AdobeTextView(EpiReaderApp application) {
		super(application);
		
		// Kept as the concrete reader type, since the engine calls used throughout this class live
		// on it.
		myReader = application;
		m_selectedText = null;
		m_Links = null;
		
		// Paints are built once here, so the highlight color is read from the color profile only
		// at construction.
		makePaintObjects();
		// Forces the first page request to push the configured font size to the engine before
		// anything is decoded.
		requireFontSetting = true;
	}
	
	/** The my metrics. */
	private ZLTextMetrics myMetrics;
	
	/**
	 * Dropping the cache makes the next metrics() call rebuild it from the current style settings.
	 */
	protected void resetMetrics() {
		myMetrics = null;
	}

	private ZLTextMetrics metrics() {
		if (myMetrics == null) {
			ZLTextStyleCollection collection = ZLTextStyleCollection.Instance();
			ZLTextBaseStyle base = collection.getBaseStyle();
			// The fourth argument is the base font size times 1.5 in integer math, so a base size
			// of 22 gives 33 and 21 gives 31.
			myMetrics = new ZLTextMetrics(
				ZLibrary.Instance().getDisplayDPI(),
				collection.getDefaultFontSize(),
				base.getFontSize(),
				base.getFontSize() * 15 / 10,
				100,
				100
			);
		}
		return myMetrics;
	}

	/**
	 * A fixed value that does not depend on font size or metrics.
	 */
	final int getWordHeight() {
		return 20;
	}
	

	/** The text highlight paint. */
	Paint linkPaint, textHighlightPaint, selectedTextPaint;
	
	/** The overlapped highlights when performing a text selection on a highlighted portion. */
	List<AdobeTextRange> overlappedHighlights;
	
	private void makePaintObjects() {

		linkPaint = new Paint();
		// Link paint takes its color from the static field, which is never reassigned in this
		// class, so it stays 0.
		linkPaint.setColor(m_linkHighlightColor);
		linkPaint.setAlpha(HIGHLIGHT_OPACITY);
		
		textHighlightPaint = new Paint();
		ZLColor color = getHighlightingColor();
		// Color.rgb returns a fully opaque color, so setAlpha must come after setColor or the
		// opacity would be overwritten.
		int highlightColor= Color.rgb(color.Red, color.Green, color.Blue);
		textHighlightPaint.setColor(highlightColor);
		textHighlightPaint.setAlpha(HIGHLIGHT_OPACITY);

		// The selection color is fixed and does not follow the color profile, so selections look
		// the same under every theme.
		int selectionColor = Color.rgb(69,159,60);
		selectedTextPaint = new Paint();
		selectedTextPaint.setColor(selectionColor);
		selectedTextPaint.setAlpha(HIGHLIGHT_OPACITY);
	}

	/**
	 * The text area is the whole paint context; no margins are subtracted here or in the width,
	 * height, bottom and right helpers below.
	 */
	ZLPaintContext.Size getTextAreaSize() {
		return new ZLPaintContext.Size(getTextAreaWidth(), getTextAreaHeight());
	}

	int getTextAreaHeight() {
		return myContext.getHeight();
	}

	int getTextAreaWidth() {
		return myContext.getWidth();
	}

	int getBottomLine() {
		return myContext.getHeight();
	}

	int getRightLine() {
		return myContext.getWidth();
	}

	@Override
	public Animation getAnimationType() {
		// The page-turn animation follows the global scrolling preference rather than any per-book
		// setting.
		return ScrollingPreferences.Instance().AnimationOption.getValue();
	}


	/**
	 * Recycles every cached page bitmap and returns all slots to empty, so the next paint or
	 * prepare call asks the engine again.
	 */
	private void resetBitMap() {
		if (myPreviousBitmap != null) {
			myPreviousBitmap.recycle();
			myPreviousBitmap = null;
			myPreviousPagePosition = null;
		}

		if (myCurrentBitmap != null) {
			myCurrentBitmap.recycle();
			myCurrentBitmap = null;
			myCurrentPagePosition = null;
		}

		if (myNextBitmap != null) {
			myNextBitmap.recycle();
			myNextBitmap = null;
			myNextPagePosition = null;
		}
		// Positions and page numbers are cleared even for empty slots, as a turn empties a slot
		// but keeps its position.
		myPreviousPagePosition = myNextPagePosition = null;
		previousPageNum = 0;
		currentPageNum = 0;
		nextPageNum = 0;
		// Asks the VM to collect after the recycles, so memory is freed before large page bitmaps
		// are decoded again.
		System.gc();

	}

    /**
     * Cache page.
     *
     * @param index the index
     */
    private void cachePage(final PageIndex index) {
		LogUtil.d(TAG, "cachePage  -------------");
		
    	new Thread() {

    		@Override		    
			public void run() {
		    	preparePaint(index);
		    }
		}.start();
    	
	}

	/**
	 * Holds the object lock, so it cannot interleave with paint, page turns or jumps that swap the
	 * same slots.
	 */
	@Override
	public synchronized void preparePage(ZLPaintContext context, PageIndex index) {
		LogUtil.d(TAG, "preparePaint current page = " + currentPageNum + "------total page =" + totalPageNum);
		
		// The context is stored before anything else because painting, brightness handling and tap
		// handling all read myContext later.
		myContext = context;		
		preparePaint(index);	
	}

    /**
     * Prepare paint.
     *
     * @param index the index
     */
    private synchronized void preparePaint(PageIndex index) {
		
		LogUtil.d(TAG, "preparePaint  -------------");
		
		switch (index) {
		
		case previous:
			if (myPreviousBitmap == null) {
				LogUtil.d(TAG, "preparePaint start get previousBitmap");
				// Offset -1 is used for every relative request; only gotoPage passes a real page
				// number, and it does so with PAGE_SPEC. The source argument is not read by
				// getCurrentPage.
				myPreviousBitmap = getCurrentPage(PAGE_PRE, -1, myPreviousBitmap);
			}
			
			
			break;
		case current:
			
			if (myCurrentBitmap == null) {
				myCurrentBitmap = getCurrentPage(PAGE_CURRENT, -1, myCurrentBitmap);
			}
			
			break;
		case next:
			
			if (myNextBitmap == null) {
				myNextBitmap = getCurrentPage(PAGE_NEXT, -1, myNextBitmap);
			}

			break;

		}
	}

	/**
	 * Draws saved highlights first and the active selection on top, so a selection over a
	 * highlight shows in the selection color. Returns true only when a selection exists.
	 */
	private boolean paintSelectWord() {
		
		LogUtil.e(TAG, "paint selected word is called with m_selectedText:" + m_selectedText);
		
		ArrayList<AdobeTextRange> highlights = getHighlightsOnScreen();

		for (AdobeTextRange highlight : highlights) 
		{
			LogUtil.d(TAG, "highlights not null start draw highlight");

			// Each range is turned into on-screen boxes by the reader, and each box is drawn as a
			// rounded rectangle with a radius of 3.
			ArrayList<RectF> rects = highlight.getTextBoxes(myReader, false);
			
			for (RectF rect : rects) 
			{
				myContext.drawHightRoundRect(rect, 3, 3, textHighlightPaint);
			}
		}
		
		if (m_selectedText != null) 
		{
			LogUtil.d(TAG, "m_selectedText not null start draw highlight");

			ArrayList<RectF> rects = m_selectedText.getTextBoxes(myReader, false);
			
			for (RectF rect : rects) 
			{
				LogUtil.d(TAG, "call drawHightRoundRect to draw");

				myContext.drawHightRoundRect(rect, 3, 3, selectedTextPaint);
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Like preparePaint, it fills an empty slot before drawing, so painting a slot that was never
	 * prepared still shows a page.
	 */
	@Override
	public synchronized void   paint(ZLPaintContext context, PageIndex index) {
		
		myContext = context;
		LogUtil.d(TAG, "adobe view paint function----------");
		switch (index) {

		case previous:
		    LogUtil.d(TAG, "adobe view  paint function previous----------");
			if (myPreviousBitmap == null) {
				myPreviousBitmap = getCurrentPage(PAGE_PRE, -1, myPreviousBitmap);
			}
			// Every page is drawn at the origin; isNativeZoom is passed so the context knows
			// whether the bitmap was down-sampled.
			myContext.drawImage(0, 0, myPreviousBitmap, isNativeZoom);
			break;
		case current:

            LogUtil.d(TAG, " adobe view  paint function current----------");
			
			if (myCurrentBitmap == null) {
				myCurrentBitmap = getCurrentPage(PAGE_CURRENT, -1, myCurrentBitmap);
			}
			myContext.drawImage(0, 0, myCurrentBitmap, isNativeZoom);
			break;

		case next:
		    LogUtil.d(TAG, "adobe view  paint function next----------");
			if (myNextBitmap == null) {
				myNextBitmap = getCurrentPage(PAGE_NEXT, -1, myNextBitmap);
			}
			myContext.drawImage(0, 0, myNextBitmap, isNativeZoom);
			break;

		}
		
		// Highlights and selection are drawn after the page bitmap so they overlay it rather than
		// being painted over.
		paintSelectWord();
		// The post-paint action runs only on a paint of the current page, but it is dropped on any
		// paint, so painting previous or next first discards it.
		if (postPaintAction != null) {
			if (index == PageIndex.current) {
				postPaintAction.run();
			}
			postPaintAction = null;
		}
		

	}
	
	/**
	 * Save image to file.
	 *
	 * @param data the data
	 * @param saveFilePath the save file path
	 */
	public void saveImageToFile(byte[] data, String saveFilePath) {
        // Write errors are ignored, so the caller gets no signal of failure; the file is closed
        // either way.
        try (FileOutputStream fos = new FileOutputStream(saveFilePath)) {
            fos.write(data);
        } catch (IOException e) {
        }
	}
	/**
	 * Gets the current page.
	 *
	 * @param type the type
	 * @param offset the offset
	 * @param source the source
	 * @return the current page
	 */
	private synchronized Bitmap getCurrentPage(int type, int offset, Bitmap source) {
		
		LogUtil.i("Requesting @getCurrentPage", " type: "+type+" num:"+ offset);
		// Font size is pushed before the request so the page is laid out at the configured size.
		if(requireFontSetting){
			setFontSize();			
		} 	
		 Bitmap bm = null;
		
		long start = 0, finished = 0;
		
		start =  Calendar.getInstance().getTimeInMillis();
		// The engine renders into the shared AdobeJniInterface.byteBuffer and returns how many
		// bytes are valid; only that prefix of the backing array is decoded.
		int buflength = myReader.getPageData(type, offset);
		finished = Calendar.getInstance().getTimeInMillis();
		
		LogUtil.d(TAG, "RMSDK decoding  takes " + (finished - start) + "ms");
		
		start = Calendar.getInstance().getTimeInMillis();
		
		byte[] buf = AdobeJniInterface.byteBuffer.array();
        LogUtil.d(TAG, "getPageData android buflength " + buflength);
		// A zero or negative length means no page data, so bm stays null.
		if(buflength > 0 && buf.length > 0 ){
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(!isNativeZoom)
			{
		        // A bounds-only pass reads the page size without allocating pixels, so
		        // calculateInSampleSize can pick a shrink factor for the widget size. For example,
		        // a factor of 2 decodes a 2000x3000 page as 1000x1500.
		        options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(buf , 0, buflength, options);
				options.inJustDecodeBounds = false;
				options.inSampleSize = EpiImageUtil.calculateInSampleSize(options, myReader.getViewWidget().widgetwidth(), myReader.getViewWidget().widgetheight());
				
			}
			options.inPurgeable = true;
	        bm = BitmapFactory.decodeByteArray(buf , 0, buflength, options);
		}
		finished = Calendar.getInstance().getTimeInMillis();
		LogUtil.d("Java bitmap decode takes" , finished - start + "ms");
			
		// Location and page number are read from the engine right after the request, so each slot
		// records where the engine stood for its page. PAGE_SPEC shares the current slot.
		switch (type) {
			case PAGE_NEXT: 
					myNextPagePosition = myReader.getRMSDKCurrentPageLocation();
					nextPageNum = myReader.getJNICurrentPageNum();
		            LogUtil.e(TAG, "myNextPagePosition is set to " + myNextPagePosition + " " + nextPageNum);
				break;
			case PAGE_PRE:
				myPreviousPagePosition = myReader.getRMSDKCurrentPageLocation();
				previousPageNum = myReader.getJNICurrentPageNum();
		            LogUtil.e(TAG, "myPreviousPagePosition is set to " + myPreviousPagePosition + " " + previousPageNum);
				break;
			case PAGE_SPEC:
			case PAGE_CURRENT: 
					myCurrentPagePosition = myReader.getRMSDKCurrentPageLocation();
					currentPageNum = myReader.getJNICurrentPageNum();
		            LogUtil.e(TAG, "myCurrentPagePosition is set to " + myCurrentPagePosition + " " + currentPageNum);
				break;
		} 
		// The total is refreshed on every request, because reflow or font changes can change the
		// page count.
		totalPageNum = myReader.getJNITotalPageNum();
		
		// Cached size lets getAdobeBitmapWidth/Height answer when the current slot is empty. With
		// down-sampling this is the decoded size, not the rendered size.
		if(bm != null) {
			adobeBitmapWidth = bm.getWidth();
			adobeBitmapHeight = bm.getHeight();	
			 LogUtil.i("decoded bitmap size",adobeBitmapWidth+"x"+adobeBitmapHeight);
		}
		return bm;
	}
	
	/**
	 * Decode dimension.
	 */
	private synchronized void decodeDimension() {
		
		LogUtil.i("Requesting @decodeDimension","decoding dimension");
		if(requireFontSetting){
			setFontSize();			
		} 
		long start = 0, finished = 0;		
		start =  Calendar.getInstance().getTimeInMillis();
		int buflength = myReader.getPageData(PAGE_CURRENT, -1);
		finished = Calendar.getInstance().getTimeInMillis();		
		LogUtil.d("RMSDK decoding  takes" , finished - start + "ms");
		start = Calendar.getInstance().getTimeInMillis();		
		byte[] buf = AdobeJniInterface.byteBuffer.array();
        LogUtil.d(TAG, "getPageData android buflength " + buflength);
		if(buflength > 0 && buf.length > 0 ){
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(buf , 0, buflength, options);		
			adobeBitmapWidth = options.outWidth;
			adobeBitmapHeight = options.outHeight;			
		}
	}
	
	/**
	 * Maps the end of a page animation to a page turn; an animation that settles back on the
	 * current page changes nothing.
	 */
	@Override
	public synchronized void onScrollingFinished(PageIndex pageIndex) {
		switch (pageIndex) {
		case previous:	
			TurnPage(false);
			break;
		case next:
			TurnPage(true);
			break;
		case current:			
			break;
		}
	}

	/**
	 * Returns the view to its post-construction state after a layout change or a jump.
	 */
	public void clearCaches() {
		LogUtil.d(TAG, "clearCaches -------------");
		clearSelection();
		resetMetrics();
		Application.getViewWidget().reset();
		resetBitMap();
		totalPageNum = 0;
		// Margins are pushed to the engine again so the next render uses the current margin
		// options.
		setMargin();
		// Zero sizes make getAdobeBitmapWidth/Height ask the engine again when no current bitmap
		// exists.
		adobeBitmapWidth = 0;
		adobeBitmapHeight = 0;
		// Makes the next page request re-apply the font size to the engine.
		requireFontSetting = true;
	}
	
	/**
	 * Sets the margin.
	 */
	private void setMargin(){
		((EpiReaderApp)Application).setRMSDKBookMargins();
	}
	
	/**
	 * Moves the next (forward) or previous (backward) slot into current, loading it first if it is
	 * empty, then empties the source slot. Positions and page numbers move with the bitmap, so
	 * footer and canScroll see the new page.
	 */
	@Override
	public void TurnPage(boolean forward) {
		LogUtil.d(TAG, "TurnPage  -------------" + forward);
		if (forward) 
		{
			// When the direction changes from backward to forward, a cached previous bitmap is
			// discarded; its position string is left in place.
			if(!isTurnPageForward && myPreviousBitmap != null && !myPreviousBitmap.isRecycled()) {
			
				myPreviousBitmap.recycle();
				myPreviousBitmap = null;			
			}
			// Records the turn direction so the next turn can tell whether it reverses.
			isTurnPageForward = true;
			LogUtil.d(TAG, "TurnPage next page -------------");
			if (myNextBitmap == null){
				LogUtil.d(TAG, "next bitmap is null -------------");
				preparePaint(PageIndex.next);
			} else 
			{
				LogUtil.d(TAG, "next bitmap is not null -------------");
			}
			if (myCurrentBitmap != null && !myCurrentBitmap.isRecycled()) {			
				myCurrentBitmap.recycle();
				myCurrentBitmap = null;				
			}
			
			if (myNextBitmap != null && !myNextBitmap.isRecycled()) {				
				// An immutable copy is taken before the source is recycled, since a recycled
				// bitmap can no longer be drawn.
				myCurrentBitmap = myNextBitmap.copy(myNextBitmap.getConfig(), false);
				myCurrentPagePosition = myNextPagePosition;
				currentPageNum = nextPageNum;
				myNextBitmap.recycle();
				myNextBitmap = null;
				System.gc();
			}
			// Runs at once on this thread; it only triggers the confirm action when its
			// constructor captured a position.
			new MyInkCaseJumpRunnable().run();
		} else 
		{
			// Mirror of the forward case: reversing from forward to backward discards a cached
			// next bitmap.
			if(isTurnPageForward && myNextBitmap != null && !myNextBitmap.isRecycled()) {
				myNextBitmap.recycle();
				myNextBitmap = null;
			}
			isTurnPageForward = false;
			LogUtil.d(TAG, "TurnPage previous page -------------");
			if (myPreviousBitmap == null) {
				LogUtil.d(TAG, "previous bitmap is null -------------");
				preparePaint(PageIndex.previous);
			} else {
				LogUtil.d(TAG, "previous bitmap is not null -------------");
			}
			if (myCurrentBitmap != null && !myCurrentBitmap.isRecycled()) {
				
				myCurrentBitmap.recycle();
				myCurrentBitmap = null;
			}
			
			if (myPreviousBitmap != null && !myPreviousBitmap.isRecycled()) {
				
				// Same hand-over as the forward branch: copy first, then recycle the source, then
				// move its position and number into current.
				myCurrentBitmap = myPreviousBitmap.copy(myPreviousBitmap.getConfig(), false);
				myPreviousBitmap.recycle();
				
				myCurrentPagePosition = myPreviousPagePosition;
				currentPageNum = previousPageNum;
				myPreviousBitmap = null;
			}
			new MyInkCaseJumpRunnable().run();
		}
		
		LogUtil.d("current page number @ turn page", ""+myReader.getJNICurrentPageNum());
	}

	/**
	 * Jumps to an absolute page number; numbers above the engine's total, read fresh first, are
	 * ignored.
	 */
	@Override
	public synchronized void gotoPage(int page) {
		totalPageNum = myReader.getJNITotalPageNum();
		if(page <= totalPageNum){	
			// The confirm action is queued before rendering so it fires on the next paint of the
			// current page.
			setPostPaintAction(new MyInkCaseJumpRunnable());
			myCurrentBitmap = getCurrentPage(PAGE_SPEC, page, myCurrentBitmap);
		}
	}

    /**
     * Goto page location.
     *
     * @param RMSDKLocation the rMSDK location
     * @return true, if successful
     */
    public synchronized boolean gotoPageLocation(String RMSDKLocation) {
		// Public entry always queues the post-paint confirm action on a successful jump.
		return gotoPageLocation(RMSDKLocation, true);
	}
	
	/**
	 * Goto page location.
	 *
	 * @param RMSDKLocation the rMSDK location
	 * @param postActionEnable the post action enable
	 * @return true, if successful
	 */
	private synchronized boolean gotoPageLocation(String RMSDKLocation, boolean postActionEnable) {
		
		// Rejects null, empty, and the literal text null in any case with surrounding spaces. A
		// string of only spaces passes this check and reaches the engine.
		if(RMSDKLocation == null || RMSDKLocation.length() <= 0 || RMSDKLocation.trim().equalsIgnoreCase("null")) {
			
			return false;
		}
		// The cancel job inside MyInkCaseJumpRunnable calls this with false, so jumping back does
		// not queue yet another confirmation.
		if (postActionEnable) setPostPaintAction(new MyInkCaseJumpRunnable());
		if(myReader.goToRMSDKBookmark(RMSDKLocation)){
			LogUtil.e("EpiReader App ", "Go to bookmark is okay");
			// After a successful jump every cached slot is stale, so all are cleared, then current
			// is rendered and the widget repainted.
			clearCaches();
			preparePaint(PageIndex.current);
			myReader.getViewWidget().repaint();
			return true;
		} else {
			// A failed jump drops any pending action, including one queued before this call.
			setPostPaintAction(null);
		}
		return false;
	}
	
	/**
	 * Gets the selection start y.
	 *
	 * @return the selection start y
	 */
	@Override
	public int getSelectionStartY() {
		return mySelectStartY;
	}
	
	/**
	 * Gets the selection end y.
	 *
	 * @return the selection end y
	 */
	@Override
	public int getSelectionEndY() {
		return mySelectEndY;
	}
	
	/** The m_selected text. */
	private AdobeTextRange m_selectedText;
	
	/** The m_clickselected text. */
	private AdobeTextRange m_clickselectedText;
	
	/** The set when the user starts to make a new selection */
	private AdobeTextRange m_initialSelectedText;
	
	// The selected text when context menu shown
	/** The m_last context menu anchor. */
	private AdobeTextRange m_lastContextMenuAnchor;
	
	@Override
	public boolean isSelectionEmpty() {
		// Tracks the initial word, which exists only while a long-press drag is under way; after
		// completeTextSelection clears it, a finished selection reports empty.
		return getInitialSelectedText() == null;
	}
	
	/**
	 * Gets the initial selected text.
	 *
	 * @return the initial selected text
	 */
	protected AdobeTextRange getInitialSelectedText() {
		return m_initialSelectedText;
	}

	/**
	 * Gets the selected text range.
	 *
	 * @return the selected text range
	 */
	public AdobeTextRange getSelectedTextRange() {
		return m_selectedText;
	}

	@Override
	public void clearSelection() {
		// Hides the panel first, then clears every selection field; setSelectedText(null) also
		// clears the initial word.
		myReader.runAction("selectionHidePanel");
		if (overlappedHighlights != null) 
			overlappedHighlights.clear();
		m_selectedText = null;	
		m_clickselectedText = null;
		setSelectedText(null);
		Application.getViewWidget().reset();
		Application.getViewWidget().repaint();
	}

	@Override
	public boolean isAdobeView() {
		return true;
	}

	@Override
	public String getSelectedText() {
		// Requires an active selection; the text is fetched from the engine between the range's
		// two locations.
		return myReader.getAdobeJniInterface().getTextAtLocationNative(m_selectedText.getStartLocation(), m_selectedText.getEndLocation());
	}
	
	/**
	 * Gets the text between.
	 *
	 * @param start the start
	 * @param end the end
	 * @return the text between
	 */
	public String getTextBetween(String start, String end) {
		return myReader.getAdobeJniInterface().getTextAtLocationNative(start, end);
	}

	@Override
	public int getCountOfSelectedWords() {
		String text = getSelectedText().trim();
		// Trims, then splits on runs of whitespace, so "  one   two " counts 2. The empty check is
		// needed because splitting an empty string yields one element.
		return text.isEmpty() ? 0 : text.split("\\s+").length;
	}

	@Override
	public String getSelectStartLocation() {
		return m_selectedText.getStartLocation();
	}
	
	@Override
	public String getSelectEndLocation() {
		return m_selectedText.getEndLocation();
	}
	
	@Override
	public ZLTextFixedPosition getZLTextPosition() {
		// Only the engine location is meaningful; the three index fields are set to -1.
		return new ZLTextFixedPosition(-1, -1, -1, myReader.getRMSDKCurrentPageLocation());
	}

	@Override
	public String getClickSelectedText() {
		// Requires a tapped highlight, set by onFingerSingleTap; otherwise m_clickselectedText is
		// null.
		return myReader.getAdobeJniInterface().getTextAtLocationNative(m_clickselectedText.getStartLocation(), m_clickselectedText.getEndLocation());
	}
	
	/**
	 * Gets the click select start location.
	 *
	 * @return the click select start location
	 */
	@Override
	public String getClickSelectStartLocation() {
        return m_clickselectedText.getStartLocation();
	}
	
	/**
	 * Gets the click select end location.
	 *
	 * @return the click select end location
	 */
	@Override
	public String getClickSelectEndLocation() {
		return m_clickselectedText.getEndLocation();
	}

	/**
	 * Returns the number cached when the slot was filled; a slot never filled since the last reset
	 * gives 0.
	 */
	@Override
	public int getPageNumber(PageIndex index) {
		int pageNum = -1;
		switch (index) {
			case previous:
				pageNum = previousPageNum;
				break;
			case current:
				pageNum = currentPageNum;
				break;
			case next:
				pageNum = nextPageNum;
				break;
		}
		return pageNum;
	}

	/**
	 * Sets the initial selected text.
	 *
	 * @param text the new initial selected text
	 */
	protected void setInitialSelectedText(AdobeTextRange text) 
	{
		// Null clears only the initial word. A non-null range is accepted only when it lies
		// entirely on the current screen, and then also becomes the selection.
		if (text == null) 
		{
			m_initialSelectedText = null;
		} 
		else 
		{

			String screenStart = myReader.getAdobeJniInterface().getStartOfCurrentScreenNative();
			String screenEnd = myReader.getAdobeJniInterface().getEndOfCurrentScreenNative();
			String textStart = text.getStartLocation();
			String textEnd = text.getEndLocation();
			
			// Both bounds are inclusive, so a word that ends exactly at the screen end is
			// accepted.
			if (myReader.compareLocations(screenStart, textStart) <= 0 &&
					myReader.compareLocations(textEnd, screenEnd) <= 0) 
			{
				m_initialSelectedText = text;
				setSelectedText(text);
			} 
			else 
			{
				// An off-screen range is ignored and the previous initial word stays in place.
				LogUtil.d(TAG, "Text selection is not on the current screen! -- (" + textStart + ", " + textEnd + ")");
			}
		}
	}
	
	/**
	 * Sets the selected text.
	 *
	 * @param text the new selected text
	 */
	public void setSelectedText(AdobeTextRange text) 
	{
		// Null clears both the selection and the initial word. A non-null range must fit within
		// the screen bounds, so a drag past the screen edge keeps the last range that fit.
		if (text == null) 
		{
			m_selectedText = null;
			setInitialSelectedText(null);
		} 
		else 
		{

			String screenStart = myReader.getAdobeJniInterface().getStartOfCurrentScreenNative();
			String screenEnd = myReader.getAdobeJniInterface().getEndOfCurrentScreenNative();
			String textStart = text.getStartLocation();
			String textEnd = text.getEndLocation();
			
			if (myReader.compareLocations(screenStart, textStart) <= 0 &&
					myReader.compareLocations(textEnd, screenEnd) <= 0) 
			{
				m_selectedText = text;
			} 
			else 
			{
				LogUtil.e(TAG, "Text selection is not on the current screen! -- (" + textStart + ", " + textEnd + ")");
			}
		}
	}

	
	/**
	 * Complete text selection.
	 */
	protected void completeTextSelection() 
	{

		// Acts only while a drag is under way, so a second release after completion does nothing.
		if (getInitialSelectedText() != null) 
		{

			AdobeTextRange selectedText = getSelectedTextRange();

			ArrayList<AdobeTextRange> highlights = getHighlightsOnScreen();
			// A new list is built on each completion; intersectSelection and
			// getHighlightsWithinSelection read it afterward.
			overlappedHighlights = new ArrayList<AdobeTextRange>();
			for (AdobeTextRange highlight : highlights) 
			{
				if (AdobeTextRange.intersects(myReader, highlight, selectedText)) 
				{
					overlappedHighlights.add(highlight);
				}
			}
		
			myReader.runAction("selectionShowPanel"); 

			// Clearing the initial word ends the drag, so later moves no longer change the
			// finished selection.
			setInitialSelectedText(null);
		}
	}

	/**
	 * Adjust for pdf offset.
	 *
	 * @return the point f
	 */
	private PointF adjustForPDFOffset() {
		LogUtil.d(TAG, "adjustForPDFOffset");
		// The widget's pan offset is returned so touch points can be moved into page coordinates
		// in standard PDF mode.
		float deltaX = myReader.getViewWidgetMovePosX();
		float deltaY = myReader.getViewWidgetMovePosY();

		return new PointF(deltaX, deltaY);	
	}

	/**
	 * Gets the single word.
	 *
	 * @param x the x
	 * @param y the y
	 * @return the single word
	 */
	private AdobeTextRange getSingleWord(float x, float y) 
	{
		// Finds the word under a touch point as a range of two engine locations, or returns null.
		// Reflowable books walk characters from the hit point; standard PDF asks the engine for
		// word bounds; reflowed PDF always yields null.
		AdobeTextRange adobeTextRange = null;
		String startWord = null;
		String endWord = null;
		
		LogUtil.d(TAG,"getSingleWord x=" + x + " y=" + y);

		if (!myReader.isBookPDF()) 
		{
			LogUtil.d(TAG,"getSingleWord hitTest begin");
			// An empty hit string means the touch missed the text, so no range is built.
			String hit = myReader.hitTest(x, y, 0);
			LogUtil.d(TAG,"getSingleWord hitTest end");

			if (!TextUtils.isEmpty(hit)) 
			{
				AdobeLocation initialLocation = null;
				try 
				{
					initialLocation = myReader.getLocationFromBookmark(hit);
				} 
				catch (Exception e1) 
				{
					LogUtil.e(TAG, "Exception thrown creating RMLocation!", e1);
					return null;
				}
				
				int options = AdobeContentIteratorFlags.NONE;

				/* Move backward from desired location to find start of word */
				AdobeContentIterator backIterator = myReader.getAdobeJniInterface().getContentIteratorNative(initialLocation.getHandle());
				LogUtil.d(TAG,"getSingleWord getContentIteratorNative end");

				String str;
				do 
				{
					// Steps backward until the engine returns an empty string or one that starts
					// with a character that is not a letter or digit, such as a space or
					// punctuation.
					str = backIterator.previous(options);
				} 
				while (!TextUtils.isEmpty(str) && Character.isLetterOrDigit(str.charAt(0)));

				/* Move forward 1 word to get start of current word */
				backIterator.next(options);

				// The single next() above steps back over the stopping character, so this location
				// is the word's first character.
				AdobeLocation startLocation = backIterator.getCurrentLocation();
				

				/* Move forward to find end of word, starting again from the initial point */
				AdobeContentIterator forwardIterator = myReader.getAdobeJniInterface().getContentIteratorNative(initialLocation.getHandle());
				do 
				{
					// Same walk forward from the original hit point, stopping past the word's last
					// character.
					str = forwardIterator.next(options);
				} 
				while (!TextUtils.isEmpty(str) && Character.isLetterOrDigit(str.charAt(0)));
				
				/* Move backward 1 word to get end of current word */
				forwardIterator.previous(options);

				AdobeLocation endLocation = forwardIterator.getCurrentLocation();
				
				startWord = startLocation.getBookmark();
                endWord = endLocation.getBookmark();
                
    			/* Validate that we have a good start word and end word value */
    			if (myReader.compareLocations(startWord, endWord) < 0) {
    				adobeTextRange = new AdobeTextRange(startWord, endWord);
    			}

				/* Don't forget to release all objects that were created */
				if (initialLocation != null) initialLocation.release();
				if (startLocation != null) startLocation.release();
				if (endLocation != null) endLocation.release();
				if (backIterator != null) backIterator.release();
				if (forwardIterator != null) forwardIterator.release();
			}
		} 
		else 
		{
			LogUtil.d(TAG, "====pdf=====");

			if (myReader.inStandardPDFMode()) 
			{
				LogUtil.d(TAG, "standard PDF -- no reflow");
				
				/* Adjust touch location for actual page size versus window size */
				/* Offset is non-zero only for standard PDF files */
				PointF pdfOffset = adjustForPDFOffset();
				// The pan offset is removed, then the point is divided by the zoom. For example, x
				// 500 with offset 100 at zoom 2 becomes 200 in page units.
				float deviceX = x - pdfOffset.x;
				float deviceY = y - pdfOffset.y;

				/* Scale touch location to account for zoom level */
				float zoomFactor = myReader.getViewWidget().getZoomFactor();
				
				long[] outUlistLocations = new long[3];
				double[]outDeviceBoxes = new double[4];
				outDeviceBoxes[0] = outDeviceBoxes[1] = outDeviceBoxes[2] = outDeviceBoxes[3] = -1;
				double[]outDocumentBoxes = new double[4];
				outDocumentBoxes[0] = outDocumentBoxes[1] = outDocumentBoxes[2] = outDocumentBoxes[3] = -1;

				int pagenum = myReader.getJNICurrentPageNum();
				LogUtil.d(TAG, "getWordBoundaryNative start page num = " + pagenum);
				// The engine's current page number minus one is passed as the page argument, so
				// page 1 goes in as 0.
				myReader.getAdobeJniInterface().getWordBoundaryNative(deviceX / zoomFactor, deviceY / zoomFactor, AdobeHitTestFlags.SELECT, outUlistLocations, outDeviceBoxes, outDocumentBoxes, pagenum - 1, true);

				// The three outputs are the initial, start and end location handles; any zero
				// handle marks a miss.
				boolean validOutput = true;
				for(long l : outUlistLocations){
					if(l == 0){
						validOutput = false;
						break;
					}
				}
				if (validOutput)
				{
					AdobeLocation initialLocation = null;
					AdobeLocation startLocation = null;
					AdobeLocation endLocation = null;
					String startWordS = null;
					String endWordS = null;
					// If building a location or reading a bookmark throws, the strings stay null
					// and no range is made; the finally block still releases what was created.
					try 
					{
						initialLocation = new AdobeLocation(outUlistLocations[0]);
						startLocation = new AdobeLocation(outUlistLocations[1]);
						endLocation = new AdobeLocation(outUlistLocations[2]);
						startWordS = startLocation.getBookmark();
						endWordS = endLocation.getBookmark();
					}
					catch (Exception e) 
					{
						LogUtil.e(TAG, "Error creating RMLocation", e);
					}
					finally {
						/* Don't forget to release all objects that were created */
						if (initialLocation != null) initialLocation.release();
						if (startLocation != null) startLocation.release();
						if (endLocation != null) endLocation.release();
					}

					if (!TextUtils.isEmpty(startWordS) && !TextUtils.isEmpty(endWordS)) 
					{
						adobeTextRange = new AdobeTextRange(startWordS, endWordS);
					}

				}
				
			} 
			else 
			{
				LogUtil.d(TAG, "reflow mode");
			}
		}

		if (adobeTextRange != null) {
			// The text is fetched only for logging and does not change the result.
			String strVal = myReader.getAdobeJniInterface().getTextAtLocationNative(adobeTextRange.getStartLocation(), adobeTextRange.getEndLocation());
			LogUtil.d(TAG, "Text to highlight: [" + strVal + "]");
		}		
		
		return adobeTextRange;
	}
	
	/**
	 * Generate a list of highlights that appear on the current screen.
	 *
	 * @return the highlights on screen
	 */
	protected ArrayList<AdobeTextRange> getHighlightsOnScreen() 
	{
		LogUtil.d(TAG, "getHighlightsOnScreen 1");
		ArrayList<AdobeTextRange> results = new ArrayList<AdobeTextRange>();

		// With no book model loaded the result is empty, so callers can loop over it without a
		// null check.
		if (myReader.Model != null) 
		{
			List<Bookmark> bkmarklist = myReader.Model.getHighlights();

			String screenStart = myReader.getAdobeJniInterface().getStartOfCurrentScreenNative();
			String screenEnd = myReader.getAdobeJniInterface().getEndOfCurrentScreenNative();

			
			for (Bookmark bookmark : bkmarklist) 
			{

				boolean startsOnScreen = false;
				boolean endsOnScreen = false;

				String startRange = bookmark.getStartPosition().getRMSDKPosition();
				String endRange = bookmark.getEndPosition().getRMSDKPosition();
				LogUtil.d(TAG, "highlightStart = " + startRange + " highlightEnd = " + endRange);

				if (myReader.compareLocations(screenStart, startRange) <= 0 &&
						myReader.compareLocations(startRange, screenEnd) < 0) 
				{
					startsOnScreen = true;
				}

				if (myReader.compareLocations(screenStart, endRange) <= 0 &&
						myReader.compareLocations(endRange, screenEnd) < 0) 
				{
					endsOnScreen = true;
				}

				if (startsOnScreen || endsOnScreen) 
				{
					results.add(new AdobeTextRange(startRange, endRange));
					continue;
				} 
				
				// Covers highlights with neither end on screen that span the whole page, which the
				// two checks above miss.
				if (myReader.compareLocations(startRange, screenStart) < 0  
						&& myReader.compareLocations(endRange, screenEnd) >= 0 )
				{
					//Entire page highlight
					results.add(new AdobeTextRange(startRange, endRange));
					LogUtil.d(TAG, "add to results 2");
				} 


			}
		}
		return results;
	}

	@Override
	public boolean onFingerPress(int x, int y) {
		
		LogUtil.d(TAG, "onFingerPress x=" + x + " y=" + y);
		// Base-class handling wins; only an unhandled press starts a brightness drag or manual
		// scrolling. The press is always reported as consumed.
		if (!super.onFingerPress(x, y)) {
			myStartX = x;
			// The brightness strip is the left tenth of the width, for example x below 108 on a
			// 1080-pixel screen.
			if (myReader.AllowScreenBrightnessAdjustmentOption.getValue() && (x < myContext.getWidth() / 10)) {
				myIsBrightnessAdjustmentInProgress = true;
				myStartY = y;
				myStartBrightness = ZLibrary.Instance().getScreenBrightness();
			} else {
				startManualScrolling(x, y);
			}
		}
		return true;
	}

	@Override
	public boolean onFingerRelease(int x, int y) {
		
		LogUtil.d(TAG, "onFingerRelease x=" + x + " y=" + y);
		if (!super.onFingerRelease(x, y)) {
			// When a selection is showing, a plain release only clears it and repaints, and no
			// flick animation starts.
			if(m_selectedText != null) 
			{
				m_selectedText = null;
				myReader.getViewWidget().repaint();
			}else {
				
				if (myIsBrightnessAdjustmentInProgress) {
					// Ends a brightness drag without scrolling the page.
					myIsBrightnessAdjustmentInProgress = false;
					
				} else if (isFlickScrollingEnabled()) {
					myReader.getViewWidget().startAnimatedScrolling(
						x, y, ScrollingPreferences.Instance().AnimationSpeedOption.getValue()
					);
				}
			}
			
		}
		return true;
	}

	@Override
	public boolean onFingerLongPress(int x, int y) {
		
		LogUtil.d(TAG,"onFingerLongPress x=" + x + " y=" + y);
		boolean superResult = super.onFingerLongPress(x, y);
		
		if (superResult)
			return superResult;
		
		// Reflowed PDF gets no word selection from a long press.
		if (myReader.inReflowedPDFMode()) {
			return superResult;
		}
		AdobeTextRange selectedWord = getSingleWord(x, y);
		
		if (selectedWord != null) {
			superResult = true;
			
			// Sets both the initial word and the selection, but only if the word is on screen; the
			// redraw below runs either way.
			setInitialSelectedText(selectedWord);
			myReader.vibrateDevice();
			// The start Y is reset to 0 here rather than set to the touch point; only the end Y
			// gets the real coordinate, on release.
			mySelectStartY = 0;
			Application.getViewWidget().reset();
			paintSelectWord();
			myReader.getViewWidget().repaint();
		}
		
		return superResult;
	}
	
	@Override
	public boolean onFingerMoveAfterLongPress(int x, int y) {
		LogUtil.e(TAG, "onFingerMoveAfterLongPress x=" + x + " y=" + y);		
		// Extends the selection from the initial word toward the word now under the finger. Moving
		// onto a word that starts before the initial word selects from there to the initial word's
		// end; moving past the initial word's end selects from its start to there.
		boolean superResult = super.onFingerMoveAfterLongPress(x, y);
		
		if (superResult)
			return superResult;
		
		AdobeTextRange initialWord = getInitialSelectedText();

		if (initialWord != null) {
			superResult = true;
			
			AdobeTextRange currentWord = getSingleWord(x, y);
			if (currentWord != null)
			{
				String initialStart = initialWord.getStartLocation();
				String initialEnd = initialWord.getEndLocation();
				String currentStart = currentWord.getStartLocation();
				String currentEnd = currentWord.getEndLocation();
				
				// Returning to the initial word shrinks the selection back to that word.
				if (currentStart.equals(initialStart) && currentEnd.equals(initialEnd)) 
				{
					setSelectedText(initialWord);
				} 
				else if (myReader.compareLocations(currentStart, initialStart) < 0) 
				{
					setSelectedText(new AdobeTextRange(currentStart, initialEnd));
				} 
				else if (myReader.compareLocations(initialEnd, currentEnd) < 0) 
				{
					setSelectedText(new AdobeTextRange(initialStart, currentEnd));
				} 
			}

			// Redraws even when no word is under the finger, which keeps the last selection on
			// screen.
			Application.getViewWidget().reset();
			paintSelectWord();
			myReader.getViewWidget().repaint();
		}
		
		return superResult;
	}

	@Override
	public boolean onFingerReleaseAfterLongPress(int x, int y) {
		
		LogUtil.d(TAG, "onFingerReleaseAfterLongPress x=" + x + " y=" + y);
		boolean superResult = super.onFingerReleaseAfterLongPress(x, y);
		
		if (superResult)
			return superResult;
		
		// Only a release that ends a selection drag records the end Y and completes the selection.
		if (getInitialSelectedText() != null) {
			superResult = true;
			mySelectEndY = y;
			completeTextSelection();
		}
		
		return superResult;
	}

	/**
	 * Find link hit.
	 *
	 * @param x the x
	 * @param y the y
	 * @return true, if successful
	 */
	private boolean findLinkHit(float x, float y) {
		
		LogUtil.d("ReadActivity", "findLinkHit x=" + x + " y=" + y);
		// Checks the links captured by the last pressLink call; the first link with any rectangle
		// containing the point wins and is stored in m_highlightedLink.
		for (int i=0;m_Links != null && i<m_Links.length; i++) {
			
			AdobeRMLinkInfo link = m_Links[i];
			RectF[] rects = link.getRects();
			
			for (int j=0;rects != null && j<rects.length;j++) {
				
				if (rects[j].contains(x, y)) {
					m_highlightedLink = link;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks if is click on highlight.
	 *
	 * @return true, if is click on highlight
	 */
	@Override
	public boolean isClickOnHighlight(){
		return m_clickselectedText != null;
	}
	
	@Override
	public boolean intersectSelection() {
		// Reads the list built by completeTextSelection; the field starts null, so this needs a
		// completed selection first.
		return overlappedHighlights.size() > 0;
	}

	
	@Override
	public List<AdobeTextRange> getHighlightsWithinSelection() {
		return overlappedHighlights;
	}

	/**
	 * Handling runs in order: base class, links, taps outside an active selection, taps on saved
	 * highlights, then the tap-zone action. Comic books skip everything except the base class and
	 * the zone action.
	 */
	@Override
	public boolean onFingerSingleTap(int xx, int yy) {
		
		int x = xx;
        int y = yy;
		boolean isComicBook = false;
		if (super.onFingerSingleTap(xx, yy)) {
			return true;
		}

		if (myReader.Model == null) {
			return false;
		}

		try {
			// Any failure while reading the file type is logged and the book is treated as not a
			// comic.
			if (myReader.Model.Book.getPlugin().supportedFileType().equals("cbr")) 
			{
				isComicBook = true;
			}
		} catch (Exception e) 
		{
			LogUtil.printStackTrace(e);
		}

		if (!isComicBook)
		{
			if(pressLink(x,y)) // hyperlink selected it's done.
				return true;
		
			if (myReader.inStandardPDFMode()) {
				/* Adjust touch location for actual page size versus window size */
				PointF pdfOffset = adjustForPDFOffset();
				// x and y are ints, so the compound assignments truncate: a point at 301 on zoom 2
				// becomes 150.
				x -= pdfOffset.x;
				y -= pdfOffset.y;

				/* Scale touch location for zoom level */
				float zoomFactor = myReader.getViewWidget().getZoomFactor();
				x /= zoomFactor;
				y /= zoomFactor;
			}
		
			if (m_selectedText != null) {
				ArrayList<RectF> rects = m_selectedText.getTextBoxes(myReader, false);

				boolean found = false;
				for (RectF rect : rects) 
				{
					if (rect.contains(x, y)) 
					{
						found = true;
						break;
					}
				}

				// A tap outside the selection clears it and consumes the tap; a tap inside falls
				// through to the highlight check.
				if (!found) 
				{
					setSelectedText(null);
					clearSelection();
					LogUtil.d(TAG, "onSingleTap !!!selectedTextWasTapped");
					return true;
				} 
				LogUtil.d(TAG, "onSingleTap selectedTextWasTapped");
			}
			
			// Saved highlights are not hit-tested in reflowed PDF mode.
			if (!myReader.inReflowedPDFMode()) {
				ArrayList<AdobeTextRange> highlights = getHighlightsOnScreen();
				AdobeTextRange selected = null;

				for (AdobeTextRange highlight : highlights) {
					ArrayList<RectF> rects = highlight.getTextBoxes(myReader, false);

					for (RectF rect : rects) {
						if (rect.contains(x, y)) {
							selected = highlight;
							break;
						}
					}
					// exit earlier
					if (selected != null) break;
				}
				if (selected != null) {
					LogUtil.d(TAG, "onSingleTap !!!tappedHighlight != null");
					// The tapped highlight becomes the click selection that the selection panel
					// works on.
					m_clickselectedText = selected;	
					myReader.runAction("selectionShowPanel");
					return true;
				}
			}
		}

		// When double tap is enabled, single taps are looked up as single-not-double, so the zone
		// map can tell the two gestures apart.
		boolean singleNotDoubleTap = isDoubleTapSupported();
		// The zone lookup uses the raw touch point and the library's screen size, not the
		// converted page coordinates.
		final String actionName = getZoneMap().getActionByCoordinates(xx, yy, ZLibrary.Instance().getPixelWidth(), ZLibrary.Instance().getPixelHeight(), singleNotDoubleTap ? TapZoneMap.Tap.singleNotDoubleTap : TapZoneMap.Tap.singleTap);
		myReader.runAction(actionName, xx, yy);
		return true;
	}

	/**
	 * Gets the highlight link.
	 *
	 * @return the highlight link
	 */
	public String getHighlightLink(){
		String retval = null;
		
		if (m_highlightedLink != null) {
			retval = m_highlightedLink.getData();
		}
		
		return retval;
	}
	
	/**
	 * Press link.
	 *
	 * @param x the x
	 * @param y the y
	 * @return true, if successful
	 */
	private boolean pressLink(int x, int y) {
		boolean retval = false;
		// Links are fetched fresh on every tap, so they always belong to the page on screen.
		m_Links  = myReader.getPageLinks();

		// x and y are local copies here, so onFingerSingleTap converts its own originals again.
		if (myReader.inStandardPDFMode()) {
			/* Adjust touch location for actual page size versus window size */
			PointF pdfOffset = adjustForPDFOffset();
			x -= pdfOffset.x;
			y -= pdfOffset.y;

			/* Scale touch location for zoom level */
			float zoomFactor = myReader.getViewWidget().getZoomFactor();
			x /= zoomFactor;
			y /= zoomFactor;
		}

		if (findLinkHit(x, y)) {
		
			// Internal links jump to an engine location; URI links run the hyperlink action while
			// m_highlightedLink still holds the link, which is cleared right after.
			String data = m_highlightedLink.getData();

			// Link types other than INTERNAL and URI are consumed without any action.
			switch(m_highlightedLink.getType()) {
			case AdobeRMLinkInfo.RMLinkInfoTypes.INTERNAL: // internal link
				LogUtil.d(TAG, "Hyperlink for internal gotoBookmark");
				gotoPageLocation(data);
				break;
			case AdobeRMLinkInfo.RMLinkInfoTypes.URI: // external URI
				LogUtil.d(TAG, "Launch a web browser for the URI");
				myReader.runAction("adobeHyperlink");
				break;
			}
			m_highlightedLink = null;
			// A hit consumes the tap even for link types that trigger no action.
			retval = true;
		}
		return retval;
	}
	
	/** The is brightness adjustment in progress. */
	private boolean myIsBrightnessAdjustmentInProgress;
	
	/** The start x. */
	private int myStartX;
	
	/** The start y. */
	private int myStartY;
	
	/** The start brightness. */
	private int myStartBrightness;

	@Override
	public boolean onTrackballRotated(int x, int y) {
		
		LogUtil.d(TAG, "onTrackballRotated x=" + x + " y=" + y);
		
		// Trackball input is not handled by this view.
		return false;
	}

	@Override
	public boolean isScrollbarShown() {
		// This view never shows a scrollbar, so the size, thumb position and thumb length below
		// are all 0.
		return false;
	}

	@Override
	public int getScrollbarFullSize() {
		return 0;
	}

	@Override
	public int getScrollbarThumbPosition(PageIndex index) {
		return 0;
	}

	@Override
	public int getScrollbarThumbLength(PageIndex pageIndex) {
		return 0;
	}

	/**
	 * Back and forward are always allowed away from the book's edges. At an edge, they are allowed
	 * only when the neighboring slot has a known position that differs from current.
	 */
	@Override
	public boolean canScroll(PageIndex index) {
		
		switch (index) {
		case previous:	
			if (myReader.isBookAtBegin()) {
		
				// Requires a current position whenever a previous position is known, since it is
				// dereferenced without a null check.
				if (myPreviousPagePosition != null && !myCurrentPagePosition.equals(myPreviousPagePosition)) {
		
					return true;
				}
			} 
			else 
			{
				LogUtil.i(TAG, "can previous Scroll");
				return true;
			}
			return false;

		case next:
			if (myReader.isBookAtEnd()) 
			{
		
				if (myNextPagePosition != null && !myCurrentPagePosition.equals(myNextPagePosition)) 
				{
					return true;
				}
			} 
			else 
			{
				LogUtil.i(TAG, "can next Scroll");
				return true;
			}
			return false;

		case current:			
			return true;
		}
		return true;
	}


	/**
	 * Gets the zone map.
	 *
	 * @return the zone map
	 */
	private TapZoneMap getZoneMap() {
		// An empty preference selects a default map from the horizontal scrolling option; the
		// loaded map is reused until the selected name changes.
		ScrollingPreferences prefs = ScrollingPreferences.Instance();
		String id = prefs.TapZoneMapOption.getValue();
		if ("".equals(id)) {
			id = ScrollingPreferences.Instance().HorizontalOption.getValue() ? "right_to_left" : "up";
		}
		return (myZoneMap == null || !id.equals(myZoneMap.Name)) ? (myZoneMap = TapZoneMap.zoneMap(id)) : myZoneMap;
	}

	/** The my zone map. */
	private TapZoneMap myZoneMap;
	
	@Override
	public boolean isDoubleTapSupported() {
		// Read from the reader's option on every call, so a settings change takes effect on the
		// next tap.
		return myReader.EnableDoubleTapOption.getValue();
	}

	@Override
	public boolean onFingerDoubleTap(int x, int y) {
		
		LogUtil.d(TAG,"onFingerDoubleTap x=" + x + " y=" + y);
		if (super.onFingerDoubleTap(x, y)) {
			return true;
		}
		// Double taps are looked up with the paint context's size, while single taps use the
		// library's screen size.
		final String actionName = getZoneMap().getActionByCoordinates(x, y, myContext.getWidth(), myContext.getHeight(), TapZoneMap.Tap.doubleTap);
		myReader.runAction(actionName, x, y);
		return true;
	}

	/**
	 * Checks if is flick scrolling enabled.
	 *
	 * @return true, if is flick scrolling enabled
	 */
	private boolean isFlickScrollingEnabled() {
		
		// Tap-only scrolling returns false here, so presses and releases do not drag or flick the
		// page.
		ScrollingPreferences.FingerScrolling fingerScrolling = ScrollingPreferences.Instance().FingerScrollingOption.getValue();
		
		return
			fingerScrolling == ScrollingPreferences.FingerScrolling.byFlick ||
			fingerScrolling == ScrollingPreferences.FingerScrolling.byTapAndFlick;
	}

	/**
	 * Start manual scrolling.
	 *
	 * @param x the x
	 * @param y the y
	 */
	private void startManualScrolling(int x, int y) {
		LogUtil.d(TAG,"startManualScrolling x=" + x + " y=" + y);
		if (isFlickScrollingEnabled()) {
			boolean horizontal = ScrollingPreferences.Instance().HorizontalOption.getValue();
			// Manual scrolling follows the horizontal option: right-to-left when horizontal,
			// upward otherwise.
			Direction direction = horizontal ? Direction.rightToLeft : Direction.up;
			myReader.getViewWidget().startManualScrolling(x, y, direction);
		}
	}

	@Override
	synchronized public boolean onFingerMove(int x, int y) 
	{
		LogUtil.d(TAG, "onFingerMove x=" + x + " y=" + y);

		// A brightness drag stays active while the finger is in the left fifth of the width, wider
		// than the tenth that starts it, so the finger can drift a little.
		if(myIsBrightnessAdjustmentInProgress) 
		{
			if (x < myContext.getWidth() / 5) 
			{
				// The change scales with the distance moved up, in integer math. Starting at 50
				// and moving up 270 pixels on a 1080-pixel height gives (30+50)*270/1080 = 20, so
				// brightness becomes 70.
				final int delta = (30 + myStartBrightness) * (myStartY - y) / myContext.getHeight();
				ZLibrary.Instance().setScreenBrightness(myStartBrightness + delta);
				return true;
			} 
			else 
			{
				// Leaving the strip turns the gesture into page scrolling from that point.
				myIsBrightnessAdjustmentInProgress = false;
				startManualScrolling(x, y);
			}
		}
		
		if (isFlickScrollingEnabled())
		{
			myReader.getViewWidget().scrollManuallyTo(x, y);
		}

		return true;
	}

	public int getLeftMargin() {
		// Margins come straight from the reader's options; the footer uses the left and right
		// margins to center its text.
		return myReader.LeftMarginOption.getValue();
	}

	public int getRightMargin() {
		return myReader.RightMarginOption.getValue();
	}

	public int getTopMargin() {
		return myReader.TopMarginOption.getValue();
	}

	public int getBottomMargin() {
		return myReader.BottomMarginOption.getValue();
	}

	public ZLFile getWallpaperFile() {
		// With no wallpaper file, the footer always clears with the background color and the mode
		// below is always TILE.
		return null;
	}

	public ZLPaintContext.WallpaperMode getWallpaperMode() {
		return getWallpaperFile() instanceof ZLResourceFile ? ZLPaintContext.WallpaperMode.TILE_MIRROR : ZLPaintContext.WallpaperMode.TILE;
	}

	public ZLColor getBackgroundColor() {
		// Colors come from the fixed "Classic" profile rather than the reader's active profile,
		// which getHighlightingColor uses.
		return ColorProfile.get("Classic").BackgroundOption.getValue();
	}

	public ZLColor getSelectedBackgroundColor() {
		return ColorProfile.get("Classic").SelectionBackgroundOption.getValue();
	}

	public ZLColor getSelectedForegroundColor() {
		return ColorProfile.get("Classic").SelectionForegroundOption.getValue();
	}


	public ZLColor getTextColor(ZLTextHyperlink hyperlink) {
		
		final ColorProfile profile = ColorProfile.get("Classic");

		ZLColor retval = null;
		
		// Hyperlink types 1 and 2 get the hyperlink color; every other type, including the
		// footer's NO_LINK, gets the regular text color.
		switch (hyperlink.Type) {
		case 1:
		case 2:
			retval = profile.HyperlinkTextOption.getValue();
			break;
		default:
			retval = profile.RegularTextOption.getValue();
			break;
		}
		return retval;
	}

	/**
	 * Gets the highlighting color.
	 *
	 * @return the highlighting color
	 */
	public ZLColor getHighlightingColor() {
		return myReader.getColorProfile().HighlightingOption.getValue();
	}

	/** The my footer. */
	private Footer myFooter;
	
	@Override
	public Footer getFooterArea() {
		// The footer exists only for scrollbar type 3; any other type drops it, so a later return
		// to type 3 builds a new one.
		final int scrollbarType = myReader.ScrollbarTypeOption.getValue();
		if (scrollbarType == SCROLLBAR_SHOW_AS_FOOTER) {
			if (myFooter == null) {
				myFooter = new Footer();
			}
		} else if (myFooter != null) {
			myFooter = null;
		}
		return myFooter;
	}

	public int scrollbarType() {
		return myReader.ScrollbarTypeOption.getValue();
	}

	/**
	 * The Class PagePosition.
	 */
	public static class PagePosition {
		
		/** The Total. */
		public final int Current, Total;
		
		/**
		 * Instantiates a new page position.
		 *
		 * @param current the current
		 * @param total the total
		 */
		PagePosition(int current, int total) {
			Current = current; Total = total;
		}	
	}	
	
	/**
	 * Zoom rmsd k supported file.
	 *
	 * @param zoom_level the zoom_level
	 * @return true, if successful
	 */
	public boolean zoomRMSDKSupportedFile(float zoom_level)
	{
		boolean result = false;

		if(zoom_level == rmsdkZoomLevel) {
			LogUtil.d("Zoom level is already at ", "" + rmsdkZoomLevel);
		} else {
			try {
				if (myReader.Model.Book.getPlugin().supportedFileType().equals("pdf")) {
					// For PDF the new level is stored only if the engine accepts it, yet the
					// bitmaps are rebuilt and true is returned either way.
					if (myReader.zoomPDF(zoom_level)) {
						rmsdkZoomLevel = zoom_level;
						LogUtil.d("Zoom successful to", rmsdkZoomLevel + "");
					}
					resetBitMap();
					// The current slot is rebuilt at once through paint with the stored context,
					// then the widget is repainted.
					paint(myContext, PageIndex.current);
					myReader.getViewWidget().repaint();
					result = true;
				}
				else if(myReader.Model.Book.getPlugin().supportedFileType().equals("cbr"))
				{
					// Comic books store the level without an engine call; it only affects how
					// later pages are shown.
					rmsdkZoomLevel = zoom_level;
					resetBitMap();
					paint(myContext, PageIndex.current);
					myReader.getViewWidget().repaint();
					result = true;
				}
			} catch (Exception e) {
				LogUtil.printStackTrace(e);
			}
		}
		return result;
	}

	/**
	 * Reflow pdf.
	 *
	 * @param reflow the reflow
	 */
	public void reflowPDF(boolean reflow)
	{
		myReader.reflowPDF(reflow);
	}

	/**
	 * Page position.
	 *
	 * @return the page position
	 */
	public final synchronized PagePosition pagePosition() {
		// Holds the lock so the page number and total come from the same moment.
		return new PagePosition(currentPageNum, totalPageNum);
	}
	
    /**
	 * Sets the checks if is native zoom.
	 *
	 * @param isNativeZoom the new checks if is native zoom
	 */
	public void setIsNativeZoom(boolean isNativeZoom) {
		this.isNativeZoom = isNativeZoom;
	}
	
	@Override
	public void playPageFlipSound() {
		myReader.playPageFlipSound();
	}
	
	/**
	 * Search text.
	 *
	 * @param text the text
	 * @param caseSensitive the case sensitive
	 * @param wholeWord the whole word
	 * @return the adobe search result[]
	 */
	public AdobeSearchResult[] searchText(String text, boolean caseSensitive, boolean wholeWord) {
		
		return myReader.searchText(text, caseSensitive, wholeWord);
	}

	@Override
	public String getPreviousPagePosition() 
	{
		
		// A bitmap with no recorded position is dropped so preparePaint fetches the page and its
		// position together.
		if (myPreviousPagePosition == null && myPreviousBitmap != null) {
			myPreviousBitmap.recycle();
			myPreviousBitmap = null;
		}
		
		// when previous page bitmap is null, prepare the bitmap and page position in preparePaint method
		preparePaint(PageIndex.previous);
		// Can return null only if the engine reports no location, since getCurrentPage records the
		// position even when decoding fails.
		return myPreviousPagePosition;
	}

	@Override
	synchronized public String getCurrentPagePosition() 
	{
		if (myCurrentPagePosition == null && myCurrentBitmap != null) {
			myCurrentBitmap.recycle();
			myCurrentBitmap = null;
		}
		preparePaint(PageIndex.current);
		return myCurrentPagePosition;
	}

	@Override
	synchronized public String getNextPagePosition() 
	{
		if (myNextPagePosition == null && myNextBitmap != null) {
			myNextBitmap.recycle();
			myNextBitmap = null;
		}
		preparePaint(PageIndex.next);
		return myNextPagePosition;
	}
	
    /** The post paint action. */
    Runnable postPaintAction;

	@Override
	public void setPostPaintAction(Runnable runner) {
		// Stores the action only under the reader's device check; otherwise the request is
		// ignored, so even a null is not stored and any pending action stays.
		if (myReader.isReadingOnInkCase()) {
			postPaintAction = runner;
		} else {
			LogUtil.I("Not reading on inkcase");
		}
	}

    /**
     * The Class MyInkCaseJumpRunnable.
     */
    private class MyInkCaseJumpRunnable implements Runnable {
		
		/** The cancel job. */
		Runnable cancelJob;
		
		MyInkCaseJumpRunnable(){
			
			final ZLTextPosition position = getInkcasePosition(PageIndex.current);
			if (position!=null) {
				cancelJob = new Runnable() {

					@Override
					public void run() {
						// Uses false so the return jump queues no further confirmation.
						if (gotoPageLocation(position.getRMSDKPosition(), false)) {
							Application.getViewWidget().repaint();
						}
					}
				};
			}
		}

		@Override
		public void run() {
			if (cancelJob != null) {
				Application.runAction("inkcaseConfirm", cancelJob);
			}
		}
		
	}
	

	/** The adobe bitmap width. */
	int adobeBitmapWidth = 0;
	
	/** The adobe bitmap height. */
	int adobeBitmapHeight = 0;
	
	/**
	 * Prefers the current bitmap's width. Otherwise it uses the cached width and asks the engine
	 * for the page size first when nothing valid is cached.
	 */
	@Override
	public int getAdobeBitmapWidth() {
		int s = 0;
		if(myCurrentBitmap != null){
			LogUtil.e(TAG , "myCurrentBitmap " +  myCurrentBitmap.getWidth());
			s =  myCurrentBitmap.getWidth();
		}else{
			if(adobeBitmapWidth <1){
				decodeDimension();
			}
			LogUtil.e(TAG , "adobeBitmapWidth " +  adobeBitmapWidth);
			s =  adobeBitmapWidth;
		}
		return s;
	}



	@Override
	public int getAdobeBitmapHeight() {
		int s = 0;
		if(myCurrentBitmap != null){
			LogUtil.e(TAG , "myCurrentBitmap " +  myCurrentBitmap.getHeight());
			s =  myCurrentBitmap.getHeight();
		}else {
			if(adobeBitmapHeight <1 ){
				decodeDimension();
			}
			LogUtil.e(TAG , "adobeBitmapHeight " +  adobeBitmapHeight);
			s =  adobeBitmapHeight;
		}
		return s;
	}
	
	/**
	 * Sets the font size.
	 */
	private void setFontSize(){
		try {
			if (myReader.Model.Book.getPlugin().supportedFileType().equalsIgnoreCase("epub")) {
				myReader.setEPUBFontSize(ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue());
		} else if (myReader.Model.Book.isReflowed()) {
			myReader.zoomReflowPDF(ZLTextStyleCollection.Instance().getBaseStyle().PDFReflowSizeOption.getValue());
		}
		// Reached only when no exception occurs, so a failure, such as a missing model, leaves the
		// flag set and the next page request tries again.
		requireFontSetting = false;
		} catch (Exception e) {
			// its fine... let it go
		}
	}
	
	/** The require font setting. */
	boolean requireFontSetting;
	
	/**
	 * The Class Footer.
	 */
	private class Footer implements FooterArea {
		
		/** The update task. */
		private Runnable UpdateTask = new Runnable() {
			public void run() {
				myReader.getViewWidget().repaint();
			}
		};

		/**
		 * The footer height also drives the font size and the text baseline in paint.
		 */
		@Override
		public int getHeight() {
			return myReader.FooterHeightOption.getValue();
		}

		/** The my toc marks. */
		private ArrayList<TOCTree> myTOCMarks;
		
		/** The Constant MAX_TOC_MARKS_NUMBER. */
		private final int MAX_TOC_MARKS_NUMBER = 100;
		
		public synchronized void resetTOCMarks() {
			myTOCMarks = null;
		}
		
		private synchronized void updateTOCMarks(BookModel model) {
			myTOCMarks = new ArrayList<TOCTree>();
			final TOCTree toc = model.TOCTree;
			if (toc != null) {
				int tocLevel = Integer.MAX_VALUE;
				if (toc.getSize() >= MAX_TOC_MARKS_NUMBER) {
					int[] size = new int[10];
					for (TOCTree tree : toc) {
						if (tree.Level < size.length) {
							++size[tree.Level];
						}
					}
					for (int i = 1; i < size.length; ++i) {
						size[i] += size[i - 1];
					}
					for (tocLevel = size.length - 1; tocLevel >= 0; --tocLevel) {
						if (size[tocLevel] < MAX_TOC_MARKS_NUMBER) {
							break;
						}
					}
				}
				for (TOCTree tree : toc.allSubTrees(tocLevel)) {
					myTOCMarks.add(tree);
				}
			}
		}


		/**
		 * Clears the footer background, then draws centered progress text such as "45/300
		 * (15%)".
		 */
		@Override
		synchronized public void paint(ZLPaintContext context) {
						
			LogUtil.d(TAG, "Footer view paint function----------");
			
			final ZLFile wallpaper = getWallpaperFile();
			if (wallpaper != null) {
				context.clear(wallpaper, getWallpaperMode());
			} else {
				context.clear(getBackgroundColor());
			}

			final EpiReaderApp reader = myReader;
			
			if (reader == null) {
				return;
			}
			
			final ZLColor textColor = getTextColor(ZLTextHyperlink.NO_LINK);
			reader.getColorProfile().FooterFillOption.getValue();
			final int left = getLeftMargin();
			final int right = context.getWidth() - getRightMargin();
			final int textHeight = getHeight();
			
			// The font is 3 pixels smaller than the footer height.
			context.setFont(reader.FooterFontOption.getValue(), textHeight - 3, textHeight > 10, false, false, false);
			
			final StringBuilder position = new StringBuilder();
			if (reader.FooterShowProgressOption.getValue()) {
				position.append(currentPageNum);
				position.append("/");
				position.append(totalPageNum);
			}
			// The percentage is appended whenever the total is known, even when the progress
			// option is off, so only "   (15%)" is shown then. Integer math: page 45 of 300 gives
			// 4500/300 = 15.
			if (totalPageNum > 0) {
				String percentText = "" + ((currentPageNum * 100) / totalPageNum) + "%";
				position.append("   (" + percentText + ")");
			}

			final String positionText = position.toString();
			final int textWidth = context.getStringWidth(positionText);

			context.setTextColor(textColor);
			// Centered between the margins: width 1080 with 20-pixel margins and 200-pixel text
			// gives x = (1060 + 20 - 200) / 2 = 440.
			context.drawString((right + left -textWidth) / 2, textHeight - 5, positionText);
		}
	}

}
