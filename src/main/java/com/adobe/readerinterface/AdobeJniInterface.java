/*
 * Wraps the native book2png reader library in a Java object: page fetching, zoom and pan,
 * bookmarks, search, the table of contents and DRM activation and download mostly pass straight
 * through to native methods. InitReader allocates the direct buffer shared with native code and
 * starts the native reader, and documents are opened through openFileWithErrorListener. DRM
 * outcomes and errors arrive through public report and finish methods that fan out to a set of
 * DRMProcessorClientListener objects, which activate, downloadFileFromAcsm and
 * openFileWithErrorListener fill. The context and the buffer are static, so every instance shares
 * them, and the TOC is copied from native items into a TOCTree.
 */
package com.adobe.readerinterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.TextView.AdobeTextView;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epireader.bookmodel.TOCTree;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class AdobeJniInterface {

    
    // Load the C++ library
    static {
        // Runs once when the class is first loaded, so every native method below is bound before
        // any instance exists; if the library is missing, class initialization fails.
        System.loadLibrary("book2png");
    }
    
    /**
     * Key under which a generated device ID is stored in the "viewerPreferences"
     * SharedPreferences.
     */
    private static final String ANDROID_ID = "AndroidID";
    
    
    private static String TAG = "AdobeJniInterface";

    // Direct buffer shared with native code, sized in InitReader
    static public ByteBuffer byteBuffer = null;

    /**
     * Cached copy of the last value passed to setDpi; it stays 0 until setDpi is called.
     */
    private float mDpi;

    /**
     * Listeners are only added when non-null and only leave through unRegisterListener; being a
     * HashSet, registering the same listener twice keeps one entry, so it is notified once per
     * event.
     */
    private Set<DRMProcessorClientListener> listeners;


    // ////////////////////////////////////
    // Application's context
    // /////////////////////////////////////
    private static Context m_context = null;

	public static Context getContext() {
		return m_context;
	}

	public static void setCurrentContext(Context ctx) {
		m_context = ctx;
	}
	
    // ///////////////////////////////////
    // Cloning is not supported.
    // ///////////////////////////////////
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // Zoom and screen navigation / control

    /**
     * Get pan x value from native method getPanXNative
     * 
     * @return int
     */
    public int getPanX() {
        return getPanXNative();
    }

    /**
     * Get pan y value
     * 
     * @return int
     */
    public int getPanY() {
        return getPanYNative();
    }

    /**
     * Gets current surface X from native method getSurfaceXNative()
     * 
     * @return int
     */
    public int getSurfaceX() {
        return getSurfaceXNative();
    }

    /**
     * Gets current surface Y from native method getSurfaceYNative()
     * 
     * @return
     */
    public int getSurfaceY() {
        return getSurfaceYNative();
    }

    /**
     * Gets current screen height of view.
     * 
     * @return
     */
    public int getScreenHeight() {
        return getScreenHeightNative();
    }

    /**
     * Gets current screen width of view
     * 
     * @return
     */
    public int getScreenWidth() {
        return getScreenWidthNative();
    }

    /**
     * Returns the Rect(left, top, right, bottom) size for the current page.
     * 
     * @return
     */
    public RectF getNaturalSize() {

        // The native array is ordered left, right, top, bottom, so the indices are reordered for
        // RectF's left, top, right, bottom; for example {0, 600, 0, 800} becomes RectF(0, 0, 600,
        // 800).
        float[] rectVals = getNaturalSizeNative();

        return new RectF(rectVals[0], rectVals[2], rectVals[1],
                rectVals[3]);
    }

    /**
     * This will set the zoom level of the book.
     * 
     * @param zoom
     */
    public void setZoomLevel(float zoom) {
        // Zero still reaches native code; only values below zero are dropped. The three-argument
        // overload below has no such check.
        if (zoom < 0) {
            return; // negative zoom levels are ignored
        }

        setZoomLevelNative(zoom);
    }

    /**
     * This will set the zoom level of the book around the given center point
     * 
     * @param zoom
     * @param x
     * @param y
     */
    public void setZoomLevel(float zoom, float x, float y) {
        setZoomLevelNative(zoom, x, y);
    }

    /**
     * Returns the fit zoom level computed by native code.
     * 
     * @return
     */
    public float getFitZoom() {
        return getFitZoomNative();
    }

    /**
     * Current zoom level of book.
     * 
     * @return float
     */
    public float getZoomLevel() {
        return getZoomLevelNative();
    }

    /**
     * Set the pan position of book. This will set the x,y coord of the
     * book on the screen.
     * 
     * @param _left
     * @param _top
     */
    public void setPanPosition(int _left, int _top) {
        setPanPositionNative(_left, _top);
    }

    /**
     * Force pan/scroll position of book.
     * 
     * @param _left
     * @param _top
     */
    public void setPanPositionForced(int _left, int _top) {
        setPanPositionForcedNative(_left, _top);
    }

    /**
     * Offsets pan position by the given amount
     * 
     * @param _dx
     * @param _dy
     */
    public void offsetPanPosition(int _dx, int _dy) {
        offsetPanPositionNative(_dx, _dy);
    }

    /**
     * Get the DPI surface value.
     * 
     * @return
     */
    public float getDpi() {
        return mDpi;
    }

    /**
     * Set the DPI of the surface
     * 
     * @param dpi
     */
    public void setDpi(float dpi) {
        // Native code is updated before the cache, so getDpi reports the new value only after the
        // native call returns.
        setDpiNative(dpi);
        mDpi = dpi;
    }

    public void initializeToTopRight() {
        initializeToTopRightNative();
    }

    // ///////////////////////////////////
    // Constructor
    // ///////////////////////////////////
    public AdobeJniInterface(Context ctx) {
		// Overwrites the shared static context for all instances.
		m_context = ctx;
		listeners = new HashSet<DRMProcessorClientListener>();
	}

    // ///////////////////////////////////
    // JNI stuff
    // ///////////////////////////////////

    /*
     * Allocates the shared buffer (at least 1M pixels, 4 bytes each) and
     * starts the native reader.
     */
    public boolean InitReader(int x, int y) {
        // Reserves room for at least 1024*1024 pixels at 4 bytes each. For 800x600 the product
        // 480000 is smaller, so 4194304 bytes are allocated; for 1200x1600 the product 1920000
        // wins, giving 7680000 bytes.
        int byteBufferSize = 1024 * 1024;
        if (x * y > byteBufferSize) {
            byteBufferSize = x * y;
        }
        // Replaces the static buffer, so any earlier buffer reference held elsewhere no longer
        // matches the one native code is given after this call.
        byteBuffer = ByteBuffer.allocateDirect(byteBufferSize * 4);

        return JNIStartReader(x, y);
    }

    public boolean closeDoc() {
        return JNICloseDoc();
    }

    public byte[] getPage(int type, int pn) {
        return JNIGetPage(type, pn);
    }

    public int getJniTestAdobeLib() {
        return JNITestAdobeLib();
    }

    public int getCurrentPageNum() {
        return JNIGetCurrentPageNum();
    }

    public int getTotalPageNum() {
        return JNIGetTotalPageNum();
    }

    public boolean gotoBookmark(String bk) {
        return JNIGotoBookmark(bk);
    }

    public boolean gotoPage(int iPage) {
        // Moves to a page by asking native code for page data with AdobeTextView.PAGE_SPEC; a
        // positive result counts as success, while zero or any negative value gives false.
        int ret = JNIGetPageData(AdobeTextView.PAGE_SPEC, iPage);
        if (ret > 0) {
            return true;
        } else {
            return false;
        }
    }

    public String getCurrentBookmark() {
        return JNIGetCurrentBookmark();
    }

    public String getCurrentBookmarkText() {
        return JNIGetBookMarkText();
    }

    public boolean zoom(double factor) {
        return JNISetZoom(factor);
    }

    public boolean search(String text, boolean bForward, boolean bInit) {
        return JNISearch(text, bForward, bInit);
    }

    public boolean setReflow(boolean on) {
        return JNISetReflow(on);
    }

    public native int JNITestAdobeLib();

    public native int JNIGetTotalPageNum();

    public native boolean JNISearch(String text, boolean bForward,
            boolean bInit);

    public native boolean JNISetReflow(boolean on);

    public native boolean JNIIsReflow();

    public native int JNIGetCurrentPageNum();

    public native String[] JNIGetBookInfo();

    public native boolean JNIStartReader(int width, int height);

    public native byte[] JNIGetPage(int type, int page);

    public native String JNIGetBookCover(String docPath, String path);

    public native boolean JNIOpenDoc(String path, float scale);

    public native boolean JNICloseDoc();

    public native int JNIGetPageData(int type, int arg);

    public native double JNIGetZoomLevel();

    public native boolean JNISetZoom(double factor);

    public native boolean JNIGotoBookmark(String page);

    public native String JNIGetCurrentBookmark();

    public native String JNIGetBookMarkText();

    public native void JNISetMargins(double top, double bottom, double left,
            double right);

    public native void JNISetMonochrome(boolean monochrome);

    public native boolean JNISetFont(String fontSize, String path);

    public native boolean JNIisBookAtEnd();

    public native boolean JNIisBookAtBegin();

    public native boolean JNICheckDRMBook(String path); // is this book DRM protected?

    public native String[] JNIGetBookInfoFromPath(String bookpath);

    public native String[] JNIGetBookCoverAndInfo(String docpath,
            String outputpath);

    private native float getFitZoomNative();

    private native float[] getNaturalSizeNative();

    private native int getPanXNative();

    private native int getPanYNative();

    private native AdobeTocItem getRootTocItemNative();

    private native int getScreenHeightNative();

    private native int getScreenWidthNative();

    private native int getSurfaceXNative();

    private native int getSurfaceYNative();

    private native void initializeToTopRightNative();

    private native void offsetPanPositionNative(int _dx, int _dy);

    private native void setDpiNative(float dpi);

    private native void setPanPositionForcedNative(int _left, int _top);

    private native void setPanPositionNative(int _left, int _top);

    private native void setZoomLevelNative(float zoom);

    private native void setZoomLevelNative(float zoom, float x, float y);

    public native float getZoomLevelNative();

    public native String hitTestNative(double x, double y, int type);

    public native boolean getWordBoundaryNative(double x1, double y1, int w,
            long[] textInfo, double[] x3, double[] y3, int width, boolean sign);

    public native long getRangeInfoNative(long startLocation, long endLocation);

    public native AdobeRMLinkInfo[] getInternalLinksNative();

    public native AdobeRMLinkInfo[] getExternalLinksNative();

    public native long getLocationFromBookmarkNative(String Bookmark);

    public native String getTextAtLocationNative(String start, String end);

    public native AdobeContentIterator getContentIteratorNative(long location);

    public native String[] getErrorListNative();

    public native AdobeSearchResult[] JNIGetSearchResultList();

    public native String getStartOfCurrentScreenNative();

    public native String getEndOfCurrentScreenNative();

    public native String getBeginningLocationNative();
    public native String getEndLocationNative();

    public native String getCurrentLocationNative();

    public native int compareLocationsNative(String a, String b);

    // ///////////////////////////////////
    // ADE-PDF (Drm) phrase
    // ///////////////////////////////////

    public native void JNICreateDeviceFile();

    public native int JNIActivate(String userName, String passWord);

    public native int JNIActivateOnProvider(String userName, String passWord,
            String authProvider);

    public native void JNIDeactivate();

    public native boolean JNIIsActivate();

    public native int JNIDownloadFileFromAcsm(String szpath);

    public native DRMActivationRecord[] JNIGetListOfActivations();

    /**
     * Activates with built-in credentials, stops if activation did not take, and otherwise starts
     * a download from a fixed .acsm path with no listener attached.
     */
    private void testDrm() {

        activate("test.user@mail.example", "PASSWORD_PLACEHOLDER", null, null);

        boolean isDrmActivate = isActivated();
        if (isDrmActivate) {
            LogUtil.d("testDrm", "activate sucessed");
        } else {
            LogUtil.d("testDrm", "activate failed");
            return;
        }

        String acsmPath = "/sdcard/URLLink_2.acsm";
        downloadFileFromAcsm(acsmPath, null);
    }

    public void createDeviceFile() {
        JNICreateDeviceFile();

    }

    /**
     * The listener is registered before the native call so it can receive callbacks raised while
     * activation runs. A null authProvider selects plain activation; any non-null value, even
     * empty, goes to the provider variant.
     */
    public int activate(String userName, String password,
            DRMProcessorClientListener listener, String authProvider) {
    	if( listener != null )
    		listeners.add(listener);
        
        if( authProvider != null )
            return JNIActivateOnProvider(userName, password, authProvider);
        else
            return JNIActivate(userName, password);
    }

    public void deactivate() {
        JNIDeactivate();
    }

    public boolean isActivated() {
        return JNIIsActivate();
    }

    /**
     * Registers the listener first so download progress, errors and the fulfilled file name reach
     * it; the return value is whatever the native download call reports.
     */
    public int downloadFileFromAcsm(String acsmPath,
            DRMProcessorClientListener listener) {
    	if( listener != null )
    		listeners.add(listener);
        
    	return JNIDownloadFileFromAcsm(acsmPath);
    }
    
	/**
	 * These workflow codes are matched one by one in reportWorkflowError, so a combined value such
	 * as 0x012 (sign-in plus activate) matches no case and is only logged.
	 */
	final static private int DW_AUTH_SIGN_IN = 0x002;
	final static private int DW_ACTIVATE = 0x010;
	final static private int DW_FULFILL = 0x020;
	final static private int DW_DOWNLOAD = 0x200;
	final static private int DW_JOIN_ACCOUNTS = 0x400;

	/**
	 * Sorts a workflow error into an activation error (sign-in, activate, join accounts) or a
	 * download error (fulfil, download); each route notifies every registered listener.
	 */
	public void reportWorkflowError(int type,String errorCode)
	{
		LogUtil.e(TAG,errorCode);
		switch(type)
		{
		case DW_AUTH_SIGN_IN:
			reportActivateError(errorCode);
			break;
		case DW_ACTIVATE:
			reportActivateError(errorCode);
			break;
		case DW_FULFILL:
			reportDownloadError(errorCode);
			break;
		case DW_DOWNLOAD:
			reportDownloadError(errorCode);
			break;
		case DW_JOIN_ACCOUNTS:
			reportActivateError(errorCode);
			break;
		}
	}
	
	public void reportDownloadError(String strError)
	{
	    LogUtil.e("Download error function", strError);
	    // Listeners receive the single error wrapped in a set.
	    HashSet<String> errors = new HashSet<String>();
    	errors.add(strError);
    	
    	if( !listeners.isEmpty() ) {
            // Iterates over a copy so a listener that registers or unregisters itself inside its
            // callback does not change the HashSet being iterated, which would otherwise throw
            // ConcurrentModificationException.
            Set<DRMProcessorClientListener> clone = new HashSet<DRMProcessorClientListener>(listeners);
    		Iterator<DRMProcessorClientListener> i = clone.iterator();
            while( i.hasNext() )
            {
            	DRMProcessorClientListener listener = i.next();
            	listener.onFulfillmentErrors(errors);
            }
	    }
	}
	
	public void reportActivateError(String strError)
	{
		// Same pattern as reportDownloadError but calls onActivationError; with no listeners the
		// error is dropped without being logged.
		HashSet<String> errors = new HashSet<String>();
    	errors.add(strError);
    	
    	if( !listeners.isEmpty() ) {
            Set<DRMProcessorClientListener> clone = new HashSet<DRMProcessorClientListener>(listeners);
    		Iterator<DRMProcessorClientListener> i = clone.iterator();
            while( i.hasNext() )
            {
            	DRMProcessorClientListener listener = i.next();
            	listener.onActivationError(errors);
            }
	    }
	}

	public void activationFinished() {
		if (!listeners.isEmpty()) {
			Set<DRMProcessorClientListener> clone = new HashSet<DRMProcessorClientListener>(
					listeners);
			Iterator<DRMProcessorClientListener> i = clone.iterator();
			while (i.hasNext()) {
				DRMProcessorClientListener listener = i.next();
				// Listeners get null as the activation argument, so they must not rely on it.
				listener.onActivationFinished(null);
			}
		}
	}

	public void joinAccountsFinished() {
		LogUtil.e(TAG,"test joinAccountsFinished");
		if (!listeners.isEmpty()) {
			Set<DRMProcessorClientListener> clone = new HashSet<DRMProcessorClientListener>(
					listeners);
			Iterator<DRMProcessorClientListener> i = clone.iterator();
			while (i.hasNext()) {
				DRMProcessorClientListener listener = i.next();
				// Both arguments passed to listeners are null.
				listener.onJoinAccountsFinished(null, null);
			}
		}
	}
	
	/**
	 * Only logs; listeners learn about a finished fulfilment through receiveFulfillmentFilename
	 * instead.
	 */
	public void fulfillmentFinished() {
		LogUtil.e(TAG,"test fulfillmentFinished");
	}
	
	public void receiveFulfillmentFilename(String fileUrl){
		LogUtil.e(TAG,"receiveFulfillmentFilename ="+fileUrl);
		
		if (!listeners.isEmpty()) {
			Set<DRMProcessorClientListener> clone = new HashSet<DRMProcessorClientListener>(
					listeners);
			Iterator<DRMProcessorClientListener> i = clone.iterator();
			while (i.hasNext()) {
				DRMProcessorClientListener listener = i.next();
				// The file location string is parsed into a Uri for each listener, and the first
				// argument is always null.
				listener.onFulfillmentFinished(null, Uri.parse(fileUrl) );
			}
		}
	}
	
	public void reportDownLoadProgress(double dProgress){
		LogUtil.e(TAG,"test reportDownLoadProgress"+dProgress);
		if ( !listeners.isEmpty() ) {
			Set<DRMProcessorClientListener> clone = new HashSet<DRMProcessorClientListener>(
					listeners);
			Iterator<DRMProcessorClientListener> i = clone.iterator();
			while (i.hasNext()) {
				DRMProcessorClientListener listener = i.next();
				// Progress is forwarded unchanged; its range is whatever the caller supplies.
				listener.onDownloadProgress(dProgress);
			}
		}
	}

	public boolean unRegisterListener(DRMProcessorClientListener listener) {
        LogUtil.e("AdobeJniInterface- Listener size",listeners.size()+"");
        // Returns true only if the listener was registered; removing an unknown listener has no
        // effect.
        return listeners.remove(listener);
    }

    /** Reads the whole stream into a byte array and closes it. */
    private byte[] streamToBytes(InputStream is) {

        // Reads in 1024-byte chunks until read returns -1; if an IOException occurs, the bytes
        // gathered so far are still returned rather than null.
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        byte[] buff = new byte[1024];

        try {

            while (true) {
                int len = is.read(buff);
                if (len == -1) {
                    break;
                }
                os.write(buff, 0, len);
            }

        } catch (IOException ex) {
            Log.e(TAG, "streamToBytes IOException: ", ex);
        } finally {
            try {
                // Both streams are closed here, so the caller's stream is already closed when this
                // method returns.
                is.close();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return os.toByteArray();
    }

    /**
     * Read the bytes from the asset by name resource.
     * 
     * @param szAsset
     *            The asset by name filename ot read.
     * @return A byte array or NULL if problem occured (file not found etc).
     */
    public byte[] getAssetBytes(String szAsset) {

        Resources myResources = getContext().getResources();
        AssetManager myAssetManager = myResources.getAssets();
        InputStream isAssetInput = null;

        try {
            // A missing asset throws IOException, which is caught below and turns into a null
            // result.
            isAssetInput = myAssetManager.open(szAsset);

            if (isAssetInput == null) {
                LogUtil.e(TAG, "Cannot locate asset: " + szAsset);
                return null;
            }

            byte[] bResult = streamToBytes(isAssetInput);
            LogUtil.d(TAG, "getAssetBytes( " + szAsset + " ) returned "
                    + Integer.toString(bResult.length) + " bytes");

            return bResult;

        } catch (IOException ex) {
            Log.e(TAG, "getAssetBytes IOException: ", ex);

        } finally {

            if (isAssetInput != null) {
                try {
                    isAssetInput.close();
                } catch (IOException e) {
                    // N/A.
                }
            }
        }

        return null;
    }

    private String getAndroidID()
	{
		// When the system value is missing or empty, a per-install ID from SharedPreferences is
		// used instead; when nothing is stored under the key, a random UUID is created and
		// committed so later calls return the same value.
		String androidID = Settings.System.getString( getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		if( androidID == null || androidID.equals("") )
		{
            SharedPreferences prefs = getContext().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
		 	androidID = prefs.getString(ANDROID_ID, "");
		 	if( androidID == "" )
		 	{
		 		androidID = UUID.randomUUID().toString();
		 		
		 		// Store in preferences.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(ANDROID_ID, androidID);
                prefsEditor.commit();
		 	}
		}

		// Last fallback so callers never receive null.
		if( androidID == null )
			androidID = "123123123123";

	   return androidID;
	}
	
    private String getAndroidDeviceName()
	{
	    return "EpiReaderAndroidDevice";
	}

	private String getAndroidAppPrivateStoragePath() {
		return getContext().getFilesDir().getAbsolutePath();
	}
	
	
    // ##### Begin TOC region

    /**
     * Get the root of AdobeTocItem tree.
     * 
     * @return AdobeTocItem instance root if operation successfull otherwise
     *         return null.
     */
    public AdobeTocItem getRootOfToc() {
        // Any exception thrown while building the native root is caught and logged, so callers
        // only see null.
        AdobeTocItem mTocRoot = null;
        try {
            mTocRoot = getRootTocItemNative();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mTocRoot;
    }

 // populate the TOC (Table Of Contents)
    
    private void loadTOC(int depth, AdobeTocItem item, TOCTree treeParent) {
        // The title is read with a null-to-empty fallback, but here it is only logged; the node's
        // own text is set by its caller.
        String caption = item.getTitle();
        if (caption == null) {
            caption = "";
        }

        String bookmark = item.getLocation();

        // one "+" per nesting level
        for (int i = 0; i < depth; i++) {
            Log.d(TAG, "+");
        }

        LogUtil.d(TAG, "caption=" + caption + " Bookmark=" + bookmark);

        int childcount = item.getChildCount();

        // Depth-first: each child gets a TOCTree node under treeParent, has its text and reference
        // filled in, and is then expanded recursively before the next sibling is visited.
        for (int i = 0; i < childcount; i++) {
            AdobeTocItem childItem = item.getChild(i);
            TOCTree child = new TOCTree(treeParent);

            caption = childItem.getTitle();
            if (TextUtils.isEmpty(caption)) {
                // Empty or null titles become "..", so every node shows some text.
                caption = "..";
            }

            // fall back to the beginning of the book when there is no location
            bookmark = childItem.getLocation();
            if (TextUtils.isEmpty(bookmark)) {
                bookmark = getBeginningLocationNative();
            }

            LogUtil.d(TAG, "caption=" + caption + " Bookmark=" + bookmark);

            child.setText(caption);
            child.setReference(bookmark);

            // The recursive call releases childItem once its own children are done, so each native
            // item is released after its descendants.
            loadTOC(depth + 1, childItem, child);
        }

        // Frees the native item last; reading title, location or children after this point is not
        // expected.
        item.release();

    }

    /**
     * Fills tocTree in place; if the native root cannot be obtained, the tree is left as it was.
     */
    public void loadTOC(TOCTree tocTree) {

        AdobeTocItem root = getRootOfToc();
        if (root != null) {

            String caption = root.getTitle();
            if (TextUtils.isEmpty(caption)) {
                caption = "..";
            }

            // fall back to the beginning of the book when there is no location
            String bookmark = root.getLocation();
            if (TextUtils.isEmpty(bookmark)) {
                bookmark = getBeginningLocationNative();
            }

            LogUtil.d(TAG, "caption=" + caption + " Bookmark=" + bookmark);

            // The root item fills the passed-in node itself, and its children become child nodes
            // through the recursive call, which also releases the root.
            tocTree.setText(caption);
            tocTree.setReference(bookmark);

            loadTOC(0, root, tocTree);
        }
    }

    // End TOC Region

    // search, returning the result list when something was found
    public AdobeSearchResult[] searchText(String text, boolean bForward,
            boolean bInit) {
        // Runs the native search first and fetches results only on success; null means nothing was
        // found, not an empty array.
        boolean found = JNISearch(text, bForward, bInit);
        if (found) {
            return JNIGetSearchResultList();
        }
        return null;
    }

    private void callInputCorrectPassword(String strMess) {
		HashSet<String> errors = new HashSet<String>();
    	errors.add(strMess);
    	// Tells every listener about a book-loading problem through onBookLoadError, again
    	// iterating over a copy of the set.
    	if( !listeners.isEmpty() ) {
            Set<DRMProcessorClientListener> clone = new HashSet<DRMProcessorClientListener>(listeners);
    		Iterator<DRMProcessorClientListener> i = clone.iterator();
            while( i.hasNext() )
            {
            	DRMProcessorClientListener listener = i.next();
            	listener.onBookLoadError(errors);
            }
	    }
	}
    
    public boolean openFileWithErrorListener(String docpath, float dpi,DRMProcessorClientListener listener) {
        // The listener is added before opening so errors raised during JNIOpenDoc can reach it;
        // the dpi argument is passed as the native scale.
        if( listener != null )
    		listeners.add(listener);
        return JNIOpenDoc(docpath, dpi);
    }

}
