/*
 * Renders a reader page into a bitmap, stamps a page-number label on it, saves it as a JPEG and
 * hands it to a Bluetooth sender for an InkCase device. run picks the current, previous or next
 * page, first moving the reader to a given position when the request comes with three parameters
 * from a broadcast. It falls back to a text-only page when no bitmap is available or an end of the
 * book is reached. sendPageView writes the file and calls sendToInkCase, which sends at once or
 * queues a retry while the activity's canSend flag is false.
 */
package com.welvanex.epireader.epiReading;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.BluetoothUtils;
import com.welvanex.epireader.Util.StorageUtil;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class SharePageToInkCaseAction extends ComicAndroidAction {
	private static String TAG = "SharePagetoInkCase";
	/**
	 * Sent as the type, with "quit" as the position, when the next page was requested but the
	 * reader cannot scroll forward.
	 */
	private static final String END_OF_BOOK = "next_finish";
	private static final String START_OF_BOOK = "previous_finish";
	SharePageToInkCaseAction(ViewPagerActivity baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isEnabled() {
		// The action only works while reading on InkCase.
		return Reader.isReadingOnInkCase();
	}

	@Override 
	public boolean isVisible() {
		return false;
	}
	
	@Override
	protected void run(Object ... params) {
		if(Reader.Model != null && Reader.Model.Book != null){
			String bookTitle = Reader.Model.Book.getTitle();
			// Stays 0 unless a page bitmap is fetched; it is only used in the label of a real
			// page.
			int currentPageNum = 0;
			String pagePos = BaseActivity.getRMSDKPosition(ZLView.PageIndex.current);
			int pageCount = BaseActivity.getPageCount();
			String requestIndex = "current";
			String type = "no";
			// A broadcast request carries the device's position string in params[1] and "current",
			// "previous" or "next" in params[2]; params[0] is not read here.
			if (params != null && params.length == 3) {	
				LogUtil.e(TAG, "request from broadcast receiver");
				String currentPosString = params[1].toString();				
				requestIndex = params[2].toString();
				LogUtil.e(TAG, "requestIndex " + requestIndex);
				LogUtil.e(TAG, "currentPosString from broadcast " + currentPosString);
				// The device position is built only from the position string, with -1 for the
				// three numeric fields.
				BaseActivity.setInkcasePosition(new ZLTextFixedPosition(-1, -1, -1, currentPosString), ZLView.PageIndex.current);
				//Go to the page or go back to current page
				if (!currentPosString.equals(pagePos)) {
					LogUtil.e(TAG, "going to bookmark " + currentPosString);
					// If the jump fails, an error dialog is shown but the send still goes ahead
					// with whatever page is current.
					if (!BaseActivity.goToBookmark(currentPosString)) {
						LogUtil.e(TAG, "Error detected go to current page" + currentPosString);
						BaseActivity.showErrorDialog(BaseActivity.getString(R.string.general_error), BaseActivity.getString(R.string.inkcase_send_error), true);
					}
					pagePos = BaseActivity.getRMSDKPosition(ZLView.PageIndex.current);
				}
				// The device gets back the index it asked for, unless an end of the book replaces
				// it below.
				type = requestIndex;
			} else {
				// A local request shows a dialog and sends the current page with type "no".
				BaseActivity.showFirstSendingDialog();
			}
			
			// pagePos is read again after any goToBookmark above, so it is the page shown now.
			if (pagePos != null) {
				Bitmap bitmap = null;
				if (requestIndex.equals("current")) {
					bitmap = BaseActivity.getPageBitmap(ZLView.PageIndex.current);
					currentPageNum = BaseActivity.getCurrentPageNum();
				} else if (requestIndex.equals("previous")) {
					if (BaseActivity.canScroll(ZLView.PageIndex.previous)) {
						LogUtil.e(TAG, "can scroll to " + ZLView.PageIndex.previous);
						bitmap = BaseActivity.getPageBitmap(ZLView.PageIndex.previous);
						pagePos = BaseActivity.getRMSDKPosition(ZLView.PageIndex.previous);
						// The label guesses neighbouring page numbers, e.g. current page 10 of 200
						// gives "9/200" here.
						currentPageNum = BaseActivity.getCurrentPageNum()-1;
					} else {
						type = START_OF_BOOK;
					}
					
				} else if (requestIndex.equals("next")) {
					if (BaseActivity.canScroll(ZLView.PageIndex.next)) {
						LogUtil.e(TAG, "can scroll to " + ZLView.PageIndex.next);
						bitmap = BaseActivity.getPageBitmap(ZLView.PageIndex.next);
						pagePos = BaseActivity.getRMSDKPosition(ZLView.PageIndex.next);
						currentPageNum = BaseActivity.getCurrentPageNum()+1;
					} else {
						type = END_OF_BOOK;
					}
					
				}
				// A request for a page past either end of the book goes to the last branch, which
				// sends a Start or End of Book page with "quit" as its position.
				if (bitmap == null && !type.equals(START_OF_BOOK) && !type.equals(END_OF_BOOK)) {
					LogUtil.e(TAG, "pagePos is " + pagePos + " bitmap is null. sending created bitmap");
					// With no bitmap, a white page showing the position string itself is sent.
					Bitmap sendBitmap = createDummyPage(pagePos);
					sendPageView(sendBitmap, bookTitle, pagePos, type);
				} else if(pagePos != null && bitmap != null){
					LogUtil.e(TAG, pagePos);
					// For page 10 of 200 the label drawn is "10/200".
					Bitmap sendBitmap = drawPageNum(bitmap, currentPageNum + "/" + pageCount);
					sendPageView(sendBitmap, bookTitle, pagePos, type);
				} else {
					LogUtil.e(TAG, "pagePos is " + pagePos + " bitmap is " + bitmap);
					if (type.equalsIgnoreCase(START_OF_BOOK)) {
						Bitmap sendBitmap = createDummyPage("Start of Book");
						sendPageView(sendBitmap, bookTitle, "quit", type);
					} else if (type.equalsIgnoreCase(END_OF_BOOK)) {
						Bitmap sendBitmap = createDummyPage("End of Book");
						sendPageView(sendBitmap, bookTitle, "quit", type);
					} 
				}
			} else {
				// Reached when the reader reports no position for the current page.
				UIUtil.showMessageText(BaseActivity, "Error sending file to InkCase");
			}
		}
		
	}
	
	/**
	 * Draws the bitmap onto a new one of the same size and config, then writes the label in 11dp
	 * black text, centred horizontally with its baseline textHeight + 1 pixels above the bottom
	 * edge; e.g. width 600 and text width 40 put it at x = 280. An empty label returns the input
	 * bitmap itself.
	 */
	private Bitmap drawPageNum(Bitmap bitmap, String label) {
		Bitmap retBitmap = bitmap;
		if (label.length() > 0) {
			retBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			TextPaint tPaint = new TextPaint();
			tPaint.setAntiAlias(true);
			tPaint.setColor(Color.rgb(0, 0, 0));
			tPaint.setTextSize(11 * BaseActivity.getResources().getDisplayMetrics().density);
			int textWidth = calculateWidthFromFontSize(label, (int)tPaint.getTextSize());
			int textHeight = calculateHeightFromFontSize(label, (int)tPaint.getTextSize());
		    
		    Canvas canvas = new Canvas(retBitmap);
		    canvas.drawBitmap(bitmap, 0, 0, null);
		    canvas.drawText(label, (bitmap.getWidth() / 2) - (textWidth / 2), 
		    		bitmap.getHeight() - (textHeight + 1), tPaint);
		}
		
		return retBitmap;
	}

	/**
	 * Measures with a fresh Paint at the integer-truncated size, so the width is that of the tight
	 * glyph box, not the advance width.
	 */
	private static int calculateWidthFromFontSize(final String value, final int currentSize) {
		final Rect bounds = new Rect();
		final Paint textPaint = new Paint();
		textPaint.setTextSize(currentSize);
		textPaint.getTextBounds(value, 0, value.length(), bounds);
	
		return (int)Math.ceil(bounds.width());
	}

	private static int calculateHeightFromFontSize(final String heightText, final int currentSize) {
		final Rect bounds = new Rect();
		final Paint textPaint = new Paint();
		textPaint.setTextSize(currentSize);
		textPaint.getTextBounds(heightText, 0, heightText.length(), bounds); 
		
		return (int)Math.ceil(bounds.height());
	}
		
	private void sendPageView(Bitmap sendBitmap, String bookTitle, String pos, String type) {
		File f = null;
		StorageUtil su = new StorageUtil();
		try {
			// One folder per book, named by the URL-encoded title so characters such as "/" in the
			// title do not create subfolders.
			File pageFolder = new File(su.getInkCasePagesFolder() + File.separator + URLEncoder.encode(bookTitle, "utf-8"));
			// A plain file in the folder's place is removed so mkdirs can create the directory.
			if (pageFolder.exists() && !pageFolder.isDirectory())
				pageFolder.delete();
			
			if (!pageFolder.exists())
				pageFolder.mkdirs();
			
			// The name is built from the hash codes of title and position, so resending the same
			// page overwrites the same file; e.g. hashes 12 and -5 give "12_-5.jpeg".
			f = new File(pageFolder, URLEncoder.encode(bookTitle.hashCode() + "_" + pos.hashCode(), "utf-8") + ".jpeg");
			FileOutputStream fos = new FileOutputStream(f);
			// JPEG quality 20 keeps the file small for the Bluetooth transfer.
			boolean written = sendBitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
			fos.close();
			if (!written) f.delete();
		} catch (UnsupportedEncodingException e) {
			LogUtil.printStackTrace(e);
		} catch (IOException e) {
			LogUtil.printStackTrace(e);
			if (f != null) f.delete();
		}
		// f is assigned before the write and deleted when the write or the compression fails, so
		// existence rather than null decides whether the write succeeded.
		if (f != null && f.exists()) {
			sendToInkCase(bookTitle, f, pos, type);
		} else {
			UIUtil.showMessageText(BaseActivity, BaseActivity.getString(R.string.sending_error));
		}
	}
	
	private void sendToInkCase(final String bookTitle, final File f, final String position, final String indexType) {
		if (BaseActivity.canSend) {
			// canSend becomes false once a share is started (the call returns true), which sends
			// later pages to the queue until something sets canSend back to true.
			BaseActivity.canSend = !BluetoothUtils.shareFileToBluetooth(BaseActivity, bookTitle, f.getAbsolutePath(), position, indexType);
		} else {
			LogUtil.e("Queuing ", f.getName());
			// The queued job, keyed by file name, calls sendToInkCase again, so it is queued once
			// more if sending is still blocked.
			BaseActivity.queueInkCaseJob(f.getName(), new Runnable() {
				
				@Override
				public void run() {
					sendToInkCase(bookTitle, f, position, indexType);
				}
			});
		}
	}
	
	/**
	 * Builds a white page sized by calculateDimensionForInkCase from the screen size and writes
	 * the status in 20dp text, centred horizontally with its baseline half a text height above the
	 * middle.
	 */
	private Bitmap createDummyPage(String status) {
		int page_height = BaseActivity.getResources().getDisplayMetrics().heightPixels;
		int page_width = BaseActivity.getResources().getDisplayMetrics().widthPixels;
		int[] inkcaseInfo = UIUtil.calculateDimensionForInkCase(BaseActivity,page_width, page_height);
		LogUtil.d(TAG, "inkcaseInfo "+inkcaseInfo[0]+"*"+inkcaseInfo[1]);
		Bitmap bitmap = Bitmap.createBitmap(inkcaseInfo[0], inkcaseInfo[1],Bitmap.Config.ARGB_8888);
		TextPaint tPaint = new TextPaint();
		tPaint.setAntiAlias(true);
		tPaint.setColor(Color.rgb(0, 0, 0));
		tPaint.setTextSize(20 * BaseActivity.getResources().getDisplayMetrics().density);
		int textWidth = calculateWidthFromFontSize(status, (int)tPaint.getTextSize());
		int textHeight = calculateHeightFromFontSize(status, (int)tPaint.getTextSize());
	    
	    Canvas canvas = new Canvas(bitmap);
	    canvas.drawColor(Color.WHITE);
	    canvas.drawText(status, (bitmap.getWidth() / 2) - (textWidth / 2), 
	    		( bitmap.getHeight() / 2) - (textHeight / 2), tPaint);
        
		return bitmap;
	}
}
