/*
 * Renders a reader page to a JPEG and hands it to Bluetooth sharing for an InkCase device. run
 * reads the current position and page total from either an FBView or an AdobeTextView, optionally
 * jumps to a position passed in params, and picks the current, previous or next page bitmap. It
 * stamps "current/total" on the bitmap with drawPageNum, and sendPageView writes the file and
 * calls sendToInkCase. When the wanted neighbour page cannot be reached, a white placeholder from
 * createDummyPage is sent with position "quit". BaseActivity.canSend gates sending: while it is
 * false, jobs are queued on the activity instead.
 */
package com.lanvotor.android.epireader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.adobe.TextView.AdobeTextView;
import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.BluetoothUtils;
import com.welvanex.epireader.Util.StorageUtil;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.view.ZLView;
import com.lanvotor.epilibrary.core.view.ZLView.PageIndex;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.FBView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class SharePageToInkCaseAction extends FBAndroidAction {
	private static String TAG = "SharePagetoInkCase";
	
	/**
	 * Request modes sent when no previous or next page exists; run compares them
	 * case-insensitively to choose the placeholder text.
	 */
	private static final String START_OF_BOOK = "previous_finish";
	private static final String END_OF_BOOK = "next_finish";
	
	SharePageToInkCaseAction(EpiReader baseActivity, EpiReaderApp fbreader) {
		super(baseActivity, fbreader);
	}
	
	@Override
	public boolean isEnabled() {
		return Reader.isReadingOnInkCase();
	}
	
	@Override
	public boolean isVisible() {
		return false;
	}
	
	@Override
	protected void run(Object ... params) {
		// Without a model or book there is no title or position to send, so the action returns
		// silently.
		if (Reader.Model == null ) return;
		if (Reader.Model.Book == null) return;
		
		ZLView view = Reader.getCurrentView();
		
		if( view == null )
		{
			return;
		}
		
		AdobeTextView adobeView = null;
		String currentPagePos = null;
		FBView fbView = null;
		int current = 0, total = 0;
		// Defaults for a call without broadcast params: the current page is sent with mode "no".
		String inkCaseRequestMode = "no";
		String requestIndex = "current";
		String bookName = Reader.Model.Book.getTitle();
		// The view type is found by casting, FBView first and then AdobeTextView; a view of
		// neither type ends in a RuntimeException.
		try
		{
			fbView = (FBView)view;
			currentPagePos = fbView.getStartCursor().getFormattedPositionString();
			total = fbView.pagePosition().Total;
		}
		catch(ClassCastException cce)
		{
			try
			{
				adobeView = (AdobeTextView)view;
				currentPagePos = adobeView.getCurrentPagePosition();
				total = adobeView.pagePosition().Total;
			}
			catch(ClassCastException other)
			{
				LogUtil.printStackTrace(other);
				throw new RuntimeException("current view is not ZLTextView or AdobeTextView.. Unknown Error.");
			}
		}
		
		// Exactly three params mark a broadcast request: params[1] is the position string and
		// params[2] is "current", "previous" or "next", which also becomes the request mode;
		// params[0] is not read here.
		if( params != null && params.length == 3 )
		{
			LogUtil.e(TAG, "request from broadcast receiver");
			String currentPosString = params[1].toString();
			requestIndex = params[2].toString();
			LogUtil.e(TAG, "requestIndex " + requestIndex);
			LogUtil.e(TAG, "currentPosString from broadcast "+currentPosString);
			ZLTextFixedPosition currentPos = ZLTextPosition.getZLTextFixedPositionFromString(currentPosString);
			LogUtil.e(TAG, "currentPos from broadcast "+currentPos);
			LogUtil.e(TAG, "currentPos from zlview "+currentPagePos);
			inkCaseRequestMode = requestIndex;
			if( fbView != null )
			{
				// The FBView path parses the string into a fixed position and jumps only when it
				// differs from the position read above.
				view.setInkcasePosition(currentPos, PageIndex.current);
				if( !currentPosString.equals(currentPagePos))
					fbView.gotoPosition(currentPos);
			}
			else
			{
				// The Adobe path has no parsed indices, so the raw string is wrapped with -1 for
				// all three numbers.
				view.setInkcasePosition(new ZLTextFixedPosition(-1, -1, -1, currentPosString), PageIndex.current);
				if( !currentPosString.equals(currentPagePos))
				{
					LogUtil.e(TAG, "going to bookmark " +currentPosString);
					if (!adobeView.gotoPageLocation(currentPosString)) 
					{
						LogUtil.e(TAG, "Error detected go to current page"+currentPosString);
						// A failed jump shows an error dialog, but the method still goes on to
						// send a page.
						this.BaseActivity.showErrorDialog(this.BaseActivity.getString(R.string.general_error), this.BaseActivity.getString(R.string.inkcase_send_error), true);
					}
				}
			}
		}
		else
		{
			// A call without the three params shows the first-sending dialog before the current
			// page is sent.
			this.BaseActivity.showFirstSendingDialog();
		}
		
		//Lets get the correct page to send
		
		String pagePos = currentPagePos;
		// With no position, nothing is sent and only an error message is shown.
		if( currentPagePos != null )
		{
			Bitmap bitmap = null;
			
			// A requestIndex other than the three known values leaves bitmap null and the mode
			// unchanged, so neither a page nor a placeholder is sent.
			if( requestIndex.equals("current"))
			{
				bitmap = Reader.getViewWidget().getPageBitmap(PageIndex.current);
				current = view.getPageNumber(PageIndex.current);
			}
			else if( requestIndex.equals("previous"))
			{
				if( view.canScroll(PageIndex.previous) )
				{
					LogUtil.e(TAG, "can scroll to " + PageIndex.previous );
					bitmap = Reader.getViewWidget().getPageBitmap(PageIndex.previous);
					if( fbView != null )
					{
						pagePos = fbView.getPreviousPagePosition();
					}
					else
					{
						pagePos = adobeView.getPreviousPagePosition();
					}
					current = view.getPageNumber(PageIndex.previous);
				}
				else
				{
					// No previous page leaves bitmap null, which leads to the "Start of Book"
					// placeholder below.
					inkCaseRequestMode = START_OF_BOOK;
				}
			}
			else if( requestIndex.equals("next") )
			{
				if( view.canScroll(PageIndex.next) )
				{
					LogUtil.e(TAG, "can scroll to " + PageIndex.next );
					bitmap = Reader.getViewWidget().getPageBitmap(PageIndex.next);
					if( fbView != null )
					{
						pagePos = fbView.getNextPagePosition();
					}
					else
					{
						pagePos = adobeView.getNextPagePosition();
					}
					
					current = view.getPageNumber(PageIndex.next);
				}
				else
				{
					// No next page leaves bitmap null, which leads to the "End of Book"
					// placeholder below.
					inkCaseRequestMode = END_OF_BOOK;
				}
			}
			
			if( pagePos != null && bitmap != null)
			{
				LogUtil.e(TAG, pagePos);
				// For example, page 12 of 240 is stamped "12/240".
				bitmap = drawPageNum(bitmap, String.valueOf(current)+"/"+total);
				sendPageView(bitmap, bookName, pagePos, inkCaseRequestMode);
			}
			else {
				LogUtil.e(TAG, "pagePos is " + pagePos + " bitmap is " + bitmap);
				
				if( inkCaseRequestMode.equalsIgnoreCase(START_OF_BOOK) )
				{
					// Placeholders use "quit" as their page position, so they are stored and
					// shared under that position.
					sendPageView(createDummyPage("Start of Book"), bookName, "quit", inkCaseRequestMode);
				}
				else if( inkCaseRequestMode.equalsIgnoreCase(END_OF_BOOK))
				{
					sendPageView(createDummyPage("End of Book"), bookName, "quit", inkCaseRequestMode);
				}
				
			}
		}
		else
		{
			UIUtil.showMessageText(BaseActivity, "Error sending file to InkCase");
		}
		
	}
	
	/**
	 * Draws the label in black at 11 dp on a copy made by Bitmap.createBitmap, centred
	 * horizontally with its baseline at height minus (text height + 1). For a 600 px wide page and
	 * a 40 px wide label, x = 300 - 20 = 280. An empty label returns the input bitmap untouched.
	 */
	private Bitmap drawPageNum(Bitmap bitmap, String number) {
		if( number.length() > 0 ) {
		    Bitmap tempBitmap = Bitmap.createBitmap(bitmap);
		
		    TextPaint _text_paint = new TextPaint();
		    _text_paint.setAntiAlias(true);
		    _text_paint.setColor(Color.rgb(0, 0, 0));
		    _text_paint.setTextSize(11 *  BaseActivity.getResources().getDisplayMetrics().density);
		   
		
			int _text_width = calculateWidthFromFontSize(number, (int)_text_paint.getTextSize());
			int _text_height = calculateHeightFromFontSize(number, (int)_text_paint.getTextSize());
			
			Canvas canvas = new Canvas(tempBitmap);
			canvas.drawText(number, (bitmap.getWidth()/2 - _text_width/2), bitmap.getHeight() - (_text_height+1), _text_paint);
		
			bitmap = tempBitmap;
		}
		
		return bitmap;
    }
	
	/**
	 * Measures the tight text bounds with a fresh Paint at the truncated integer size, so the
	 * result can differ slightly from the float size used to draw.
	 */
	private static int calculateWidthFromFontSize(String msg, int currentSize)
	{
	    Rect bounds = new Rect();
	    Paint paint= new Paint();
	    
	    paint.setTextSize(currentSize);
	    paint.getTextBounds(msg, 0, msg.length(), bounds);
	    return(int)Math.ceil(bounds.width());
	}
	
	private static int calculateHeightFromFontSize(String msg, int currentSize)
	{
	    Rect bounds = new Rect();
	    Paint paint= new Paint();
	    
	    paint.setTextSize(currentSize);
	    paint.getTextBounds(msg, 0, msg.length(), bounds);
	    return(int)Math.ceil(bounds.height());
	}

    /**
     * Writes the bitmap as a JPEG at quality 20 into a per-book folder under the InkCase pages
     * folder, then sends it. A file whose write failed is deleted; if no file exists afterwards,
     * a sending-error message is shown instead.
     */
    private void sendPageView(Bitmap bitmap, String bookName, String pagePos, String requestMode) {
    	
    	File newFile = null;
    	StorageUtil store = new StorageUtil();
    	try
    	{
    		// The folder is named after the URL-encoded title; a plain file already at that path
    		// is deleted so the folder can be created.
    		File dir = new File(store.getInkCasePagesFolder()+File.separator+URLEncoder.encode(bookName, "utf-8"));
        	if( dir.exists() && !dir.isDirectory() ) {
        		dir.delete();
        	}
        	if( !dir.exists() ) {
        		dir.mkdirs();
        	}
        	// The name is the two hash codes joined by "_" plus ".jpeg", so sending the same page
        	// of the same book overwrites its earlier file; a negative hash keeps its minus sign,
        	// which URLEncoder leaves as is.
        	newFile = new File(dir, URLEncoder.encode(String.valueOf(bookName.hashCode())+"_"+String.valueOf(pagePos.hashCode()), "utf-8")+".jpeg");
    		FileOutputStream out = new FileOutputStream(newFile);
    		boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
    		out.close();
    		if( !written ) newFile.delete();
    	}catch(UnsupportedEncodingException e)
		{
			LogUtil.printStackTrace(e);
		}
		catch(IOException io)
		{
			LogUtil.printStackTrace(io);
			newFile.delete();
		}
    	
    	if( newFile != null && newFile.exists()) sendToInkCase(bookName, newFile, pagePos, requestMode);
    	else UIUtil.showMessageText(BaseActivity, BaseActivity.getString(R.string.sending_error));
    	
    }
    
    /**
     * When canSend is true, the file is shared at once, and a true result from
     * shareFileToBluetooth sets canSend to false. Later calls are then queued under the file name,
     * and each queued Runnable calls this method again, so the gate is checked anew when the job
     * runs.
     */
    private void sendToInkCase(final String bookName, final File newFile, final String pagePos, final String requestMode) {
    
    	if( BaseActivity.canSend )
    	{
	    	
	    	BaseActivity.canSend = BluetoothUtils.shareFileToBluetooth(BaseActivity, bookName, newFile.getAbsolutePath(), pagePos, requestMode) ? false:true;
    	}
    	else
    	{
    		LogUtil.e("Queuing " , newFile.getName());
    		BaseActivity.queueInkCaseJob(newFile.getName(), new Runnable() {
				@Override
				public void run() {
					sendToInkCase(bookName, newFile, pagePos, requestMode);
				}
			});
    	}
    }
    
    /**
     * Builds a white bitmap sized by UIUtil.calculateDimensionForInkCase, with index 0 used as
     * width and index 1 as height. The message is drawn in 20 dp text, centred horizontally. The y
     * value is the baseline, so for a height of 800 and a text height of 30 the baseline is 385
     * and the text sits just above the middle.
     */
    private Bitmap createDummyPage(String message) {
		
		final int screenHeight = BaseActivity.getResources().getDisplayMetrics().heightPixels;
		final int screenWidth = BaseActivity.getResources().getDisplayMetrics().widthPixels;
		final int[] inkcaseInfo = UIUtil.calculateDimensionForInkCase(BaseActivity, screenWidth, screenHeight);
		LogUtil.d(TAG, "inkcaseInfo "+inkcaseInfo[0]+"*"+inkcaseInfo[1]);
		
		Bitmap dummyBitmap = Bitmap.createBitmap(inkcaseInfo[0], inkcaseInfo[1], Bitmap.Config.ARGB_8888);
		
		TextPaint _text_paint = new TextPaint();
	    _text_paint.setAntiAlias(true);
	    _text_paint.setColor(Color.rgb(0, 0, 0));
	    _text_paint.setTextSize(20 *  BaseActivity.getResources().getDisplayMetrics().density);
	   
	
		int _text_width = calculateWidthFromFontSize(message, (int)_text_paint.getTextSize());
		int _text_height = calculateHeightFromFontSize(message, (int)_text_paint.getTextSize());
		
		Canvas canvas = new Canvas(dummyBitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawText(message, (dummyBitmap.getWidth()/2 - _text_width/2), dummyBitmap.getHeight() /2 - _text_height/2, _text_paint);
		return dummyBitmap;
	}
    
}
