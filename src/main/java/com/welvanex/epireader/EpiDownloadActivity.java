/*
 * Shows a web store in an embedded WebView and downloads an ACSM, EPUB or PDF file when a URL
 * turns out to be one, returning the saved path to the caller. The launch URL either loads in the
 * WebView or, when flagged external, is probed at once by GetExtensionTask. Every finished page is
 * probed the same way in the background. A recognised type starts DownloadFileTask, which writes
 * into the import folder, sets the result intent and finishes. The three AsyncTasks share the
 * single progressBar field: each reuses an open dialog and sets the field to null once it
 * dismisses it.
 */
package com.welvanex.epireader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welvanex.epireader.Util.StorageUtil;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.lanvotor.android.epireader.EpiReaderApplication;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.util.MimeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.UUID;

/**
 * 
 * Activity used to permit the user to download an ACSM, EPUB or PDF document. This is delivered by obtaining the URL parameter from the launching intent and performing
 * the necessary steps to download the respective file and then returning the path variable to the calling activity in the RESULT_FILE_PATH intent extra.
 * 
 * 
 */
public class EpiDownloadActivity extends EpiTrackedActivity {
	private static final String TAG = "[DownloadbookActivity]";
	/**
	 * <p>
	 * Dialog id of the one-button error alert.
	 * </p>
	 */
	public static final int ONE_BUTTON_ALERT = 0;
	/**
	 * <p>
	 * Dialog id of the two-button alert shown when there is no network access.
	 * </p>
	 */
	public static final int TWO_BUTTON_ALERT = 1;
	/**
	 * <p>
	 * The intent key used to return the local path of the downloaded file. Its value is a String.
	 * </p>
	 */
	public static final String RESULT_FILE_PATH = "result_book";
	/**
	 * <p>
	 * The intent key used to receive the URL to start with. It is expected to be a String.
	 * </p>
	 */
	public static final String STORE_URL = "store_url";
	/**
	 * <p>
	 * The intent key used to see if we know if we are sure the URL is a direct download. Its value is a boolean.
	 * </p>
	 */
	public static final String IS_EXTERNAL = "is_external";

	/**
	 * Built in code rather than inflated, and added to the container; onDestroy detaches and
	 * destroys it.
	 */
	private WebView mWebView;
	private LinearLayout container;
	private WebStoreActivityClient mWebClient;
	private WebStoreActivityChromeClient mChromeClient;
	/**
	 * URL taken from the STORE_URL extra, or the webstore_link resource when the extra is absent.
	 */
	private String store_link;

	private StorageUtil storage;
	/**
	 * One dialog shared by every task; null means no dialog is showing, so each task creates one
	 * only when the field is null.
	 */
	public ProgressDialog progressBar;
	/**
	 * Text read by onPrepareDialog, so it must be set before showDialog; onCreate starts it at the
	 * general error text.
	 */
	public String lastErrorMessage = null;
	/**
	 * Only the download started from checkForFileToDownload is kept here, so onPause can cancel it
	 * and further page loads can see it is still running.
	 */
	DownloadFileTask downloadFile;
	EpiReaderApplication epiReaderApplication;
	GetExtensionTask mGetExtensionTask;
	/**
	 * Bound in onCreate and unbound in onDestroy; reset after each finished download.
	 */
	private final BookCollectionShadow myCollection = new BookCollectionShadow();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, and this one
		// enables the title progress bar driven by the chrome client.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		this.setContentView(R.layout.epi_download_book);
	    
	    epiReaderApplication = (EpiReaderApplication)this.getApplication();
	    myCollection.bindToService(this, null);
	    	    
		container = (LinearLayout) findViewById(R.id.container);
		mWebView = new WebView(this);

		container.addView(mWebView);
		storage = new StorageUtil();

		if (mWebView != null) {

			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAppCacheEnabled(true);
			// The cache lives in a private app directory; the size limit below is 1024 * 1024 * 4
			// = 4194304 bytes.
			mWebView.getSettings().setAppCachePath(this.getApplicationContext().getDir("appcache", MODE_PRIVATE).getAbsolutePath());
			mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 4);

			mWebClient = new WebStoreActivityClient();
			mWebView.setWebViewClient(mWebClient);

			mChromeClient = new WebStoreActivityChromeClient();
			mWebView.setWebChromeClient(mChromeClient);

			// figure out our URL to use
			if (savedInstanceState != null) {
				// After a recreation the WebView restores its own history, so no URL is loaded or
				// probed.
				mWebView.restoreState(savedInstanceState);
			} else {
				Intent launchIntent = getIntent();
				// Replaces the launch intent with an empty one, so later getIntent calls see no
				// STORE_URL extra.
				setIntent(new Intent());

				boolean isExternal = false; 
				if(launchIntent.getExtras() != null) {
					String urlToLoad = launchIntent.getExtras().getString(STORE_URL);
					if(urlToLoad != null) {
						store_link = urlToLoad;
						// Read only when a URL was supplied; the default webstore link is always
						// loaded as a page.
						isExternal = launchIntent.getExtras().getBoolean(IS_EXTERNAL);
					} else {
						store_link = this.getString(R.string.webstore_link);
					}
				} else {
					store_link = this.getString(R.string.webstore_link);
				}

				//kickoff something at the start
				lastErrorMessage = this.getString(R.string.general_error);
				
				// An external URL is probed for a file type without being shown, and a null result
				// leaves the WebView empty; the online check applies only to page loads.
				if(isExternal) {
					mGetExtensionTask = new GetExtensionTask(store_link);
					mGetExtensionTask.execute();
				}
				else if (epiReaderApplication.isOnline()) {
					new LoadURLTask().execute(new String[] { store_link });
				} else {
					this.showErrorBox(this.getString(R.string.no_network_access));
				}

			}
		}

	}

	@Override
	public void onNewIntent(Intent intent) {
		// Unlike onCreate, an intent without STORE_URL is ignored and the current page stays.
		this.setIntent(new Intent());

		String urlToLoad = intent.getStringExtra(STORE_URL);
		// Defaults to false, so an intent with only a URL loads it as a page.
		boolean isExternal = intent.getBooleanExtra(IS_EXTERNAL, false);
		
		if(urlToLoad != null) {
			store_link = urlToLoad;

			if(isExternal) {
				//check in the background, as onCreate does, to see if we know it is a direct download
				mGetExtensionTask = new GetExtensionTask(store_link);
				mGetExtensionTask.execute();
			}
			else if (epiReaderApplication.isOnline()) {
				new LoadURLTask().execute(new String[] { store_link });
			} else {
				this.showErrorBox(this.getString(R.string.no_network_access));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// cancel(true) may interrupt the background thread, and a cancelled DownloadFileTask runs
		// onCancelled instead of onPostExecute, so no result is set.
		if(downloadFile != null) {
			downloadFile.cancel(true);
		}
		if(mGetExtensionTask != null) {
			mGetExtensionTask.cancel(true);
		}
	}
	
	@Override
	public void onDestroy() {
		// Unbinding first matches the bind in onCreate; the dialog is then dismissed so it does
		// not outlive the activity window.
		myCollection.unbind(this);
		
		if (progressBar != null) {
			progressBar.dismiss();
			progressBar = null;
		}

		//clean up our container
		container.removeAllViews();

		// The WebView is removed from the layout above before it is destroyed, and the field is
		// set to null so later null checks skip it.
		if (mWebView != null) {
			mWebView.clearCache(true);
			mWebView.destroyDrawingCache();
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.web, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		Intent intent;

		switch (item.getItemId()) {
		
		// Opens the library and closes this screen without setting a result.
		case R.id.web_library:
			intent = new Intent(epiReaderApplication, EpiLibrary.class);
			startActivity(intent);
			finish();
			break;
		case R.id.web_refresh:
			if (mWebView != null) {
				// A null URL means nothing has loaded yet, so the default store link is loaded
				// through LoadURLTask instead of reloading.
				if (mWebView.getUrl() == null) {
					new LoadURLTask().execute(new String[] { this.getString(R.string.webstore_link) });
				} else {
					mWebView.reload();
				}
			}
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
	

	@Override
	protected void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);

		if (mWebView != null) {
			// Saves the WebView history so that onCreate can restore it instead of reloading the
			// start URL.
			mWebView.saveState(saveState);
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean returnValue = false;

		// Back steps through the web history first; only when there is none does the activity
		// handle it and close.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWebView != null)) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				returnValue = true;
			}
		}

		if (!returnValue) {
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// showDialog calls this once per id and keeps the result, so the message set here is
		// refreshed by onPrepareDialog on every later show.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(this.getString(R.string.general_error));
		builder.setMessage(lastErrorMessage);

		switch (id) {
		// Covers ONE_BUTTON_ALERT and any other id: a non-cancelable alert that only closes.
		default:
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
			break;
		// The refresh button reloads whatever page the WebView holds.
		case TWO_BUTTON_ALERT:
			builder.setPositiveButton(this.getString(R.string.refresh), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
            	  mWebView.reload();
              }
			});
			builder.setNegativeButton(this.getString(R.string.cancel),new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
              }
			});
			break;
		}

		dialog = builder.create();

		return dialog;
	}

	/**
	 * Runs before each show of a kept dialog, so a reused dialog shows the latest
	 * lastErrorMessage.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		((AlertDialog) dialog).setMessage(lastErrorMessage);
	}
	

	/**
	 * The dialog kind is chosen by comparing the text with the no-network string: that text gets
	 * refresh and cancel, any other text gets one OK button. The other kind is removed first so
	 * only one is kept.
	 */
	private void showErrorBox(String errorMessage) {
		lastErrorMessage = errorMessage;

		if (errorMessage.equals(this.getString(R.string.no_network_access))) {
			removeDialog(ONE_BUTTON_ALERT);
			showDialog(TWO_BUTTON_ALERT);
		} else {
			removeDialog(TWO_BUTTON_ALERT);
			showDialog(ONE_BUTTON_ALERT);
		}
	}

	/**
	 * A URL that cannot be parsed is printed and yields null, as does any failure in the probe
	 * below.
	 */
	public static String getExtension(String url) {
		String extension = null;
		
		try {
			URL theUrl = new URL(url);
			extension = getExtension(theUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return extension;
	}
	
	/**
	 * Opens a real request, so it must run off the UI thread. The type comes from the MIME type
	 * first and from the path suffix second, and stays null unless the reply is HTTP 200 with a
	 * positive content length.
	 */
	public static String getExtension(URL url) {
		String extension = null;
		HttpURLConnection conn = null;
		
		try
		{
			conn = (HttpURLConnection) url.openConnection();
			
	        // see if we can sniff the response
	        if (conn != null) {
	            int responseCode = -1;
	            
	        	// A request or network failure is caught by the IOException handler below, which
	        	// also leaves the result null.
	        	responseCode = conn.getResponseCode();

	            // make sure we got an appropriate response and data
	            if ((responseCode == HttpURLConnection.HTTP_OK) && (conn.getContentLength() > 0) ) {
	                // determine the mime type for this file, first by looking at the response headers
	            	String type = conn.getHeaderField("Content-Type"); 
	            	// getHeaderField and getContentType normally read the same header; either way
	            	// a null leaves only the path check.
	            	if(type == null) {
	            		type = conn.getContentType();
	            	}

	            	if(type != null)
	                {
	                    if (MimeType.TYPES_ACSM.contains(MimeType.get(type))) extension =  ".acsm";
	                    else if (MimeType.TYPES_EPUB.contains(MimeType.get(type))) extension =  ".epub";
	                    else if (MimeType.TYPES_PDF.contains(MimeType.get(type))) extension =  ".pdf";
	                }
	            	
	            	// are we still unsure what this content is?
	            	if (extension == null)
	                {
	            		// The suffix check is case-sensitive: a path ending in .epub gives
	            		// ".epub", while one ending in .EPUB gives null.
	            		String path = conn.getURL().getPath();
	            		
	            		if (path.endsWith(".acsm")) extension =  ".acsm";
	                    else if (path.endsWith(".epub")) extension =  ".epub";
	                    else if (path.endsWith(".pdf")) extension =  ".pdf";
	            		
	                }
	            	
	            }
	        }

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
	        if (conn != null){
	        	conn.disconnect();
	        }
	    }
	return extension;
	}

	
	/**
	 * Shows a dialog while the URL is handed to the WebView; the work in the background thread
	 * only posts the load back to the UI thread.
	 */
	public class LoadURLTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			if (progressBar == null) {
				progressBar = new ProgressDialog(EpiDownloadActivity.this);
				progressBar.setIndeterminate(false);
			}
			progressBar.show();
		}

		@Override
		protected String doInBackground(final String... input) {

			// Only the first parameter is used; an empty or null URL loads nothing and still
			// dismisses the dialog.
			final String urlToLoad = input[0];

			if (!TextUtils.isEmpty(urlToLoad)) {

				// the web view takes calls on the UI thread only
				runOnUiThread(new Runnable() {
					public void run() {
						mWebView.loadUrl(urlToLoad);
					}
				});

			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {

			// dismiss is guarded because the window can be gone by now; the field is cleared
			// either way so the next task makes a fresh dialog.
			try {
				if ((progressBar != null)) {
					progressBar.dismiss();
				}
			} catch (final Exception e) {
				LogUtil.d(TAG, "onPostExecute leaked a ProgressDialog");
			} finally {
				progressBar = null;
			}
			
		}
	}
	
	/**
	 * Probes a URL without showing it and starts a download when it is an ACSM, EPUB or PDF file.
	 */
	public class GetExtensionTask extends AsyncTask<String, Integer, String> {
		String link;
		/**
		 * The URL comes from the constructor; parameters passed to execute are ignored.
		 */
		GetExtensionTask(String storeLink) {
			link = storeLink;
		}

		@Override
		protected void onPreExecute() {
			if (progressBar == null) {
				progressBar = new ProgressDialog(EpiDownloadActivity.this);
				progressBar.setMessage(getString(R.string.processing_download));
				progressBar.setIndeterminate(false);

			}
			progressBar.show();
		}

		@Override
		protected String doInBackground(final String... input) {
			// getExtension opens a network connection, which is why this runs in the background.
			final String urlToLoad = link;
			String extension = null;
			if (!TextUtils.isEmpty(urlToLoad)) {
				extension = getExtension(urlToLoad);
			}
			return extension;
		}

		@Override
		protected void onPostExecute(final String extension) {
			try {
				if ((progressBar != null)) {
					progressBar.dismiss();
				}
			} catch (final Exception e) {
				LogUtil.d(TAG, "onPostExecute leaked a ProgressDialog");
			} finally {
				progressBar = null;
			}
			
			// A null or unrecognised type ends here with the dialog closed and no error shown.
			if(extension != null) {
				if(extension.toLowerCase().endsWith(".acsm") || extension.toLowerCase().endsWith(".epub") || extension.toLowerCase().endsWith(".pdf")) {
					if (storage.isWritable()) {
						DownloadFileTask downloadFile = new DownloadFileTask();
						downloadFile.execute(new String[] { link, extension });
					} else {
						showErrorBox(EpiDownloadActivity.this.getString(R.string.STORAGE_NOT_WRITABLE));
					}
				}
			}
		}
	}
	
	
	/**
	 * Takes the parameters [url, extension], saves the body into the import folder and returns the
	 * full path, or null on any failure.
	 */
	public class DownloadFileTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			if (progressBar == null) {
				progressBar = new ProgressDialog(EpiDownloadActivity.this);
				progressBar.setMessage(getString(R.string.downloading));

				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setCancelable(false);
			}
			progressBar.show();

		}

		@Override
		public void onProgressUpdate(final Integer... progress) {
			// Another task may have set the shared field to null, so the horizontal dialog is
			// rebuilt here before the update.
			if (progressBar == null) {
				progressBar = new ProgressDialog(EpiDownloadActivity.this);
				progressBar.setMessage(getString(R.string.downloading));

				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setCancelable(false);
				progressBar.show();
			}

			// Update our progress bar
			if (progressBar != null) {
				progressBar.setProgress(progress[0]);
			}
		}

		@Override
		protected String doInBackground(final String... enter) {
			URL url;
			String acsmFileName = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// check status and open URL
				if (!storage.isWritable()) {
					runOnUiThread(new Runnable() {
						public void run() {
							showErrorBox(getString(R.string.STORAGE_NOT_WRITABLE));
						}
					});
				} else {
					// A second connection is opened here, separate from the one used to probe the
					// type.
					url = new URL(enter[0]);

					// The extension from the probe, with its leading dot, such as ".pdf".
					String extension = enter[1];

					// get book
					conn = (HttpURLConnection) url.openConnection();

					// check to see if filename already exists
					acsmFileName = URLDecoder.decode(url.getPath(), "US-ASCII");
					// using lastPathSegment can be null in some cases
					// so instead just doing the text parsing
					acsmFileName = acsmFileName.substring(acsmFileName.lastIndexOf("/") + 1);

					// For the path /books/My%20Book.epub the name becomes "My Book.epub"; a path
					// ending in "/" gives an empty name.
					final File f = new File(storage.getACSMImportFolder() + "/" + acsmFileName);
					// A name is kept only if it is non-empty, not already on disk and ends in the
					// probed extension, so an existing file is never overwritten; otherwise a
					// random UUID plus the extension is used.
					if (acsmFileName.length() > 0 && !f.exists() && acsmFileName.endsWith(extension)) {
						// if we have one and it isn't already there use it
						acsmFileName = storage.getACSMImportFolder() + "/" + acsmFileName;
					} else {
						// we didn't find into the url what kind of document we have, neither the server give us the extension
						acsmFileName = storage.getACSMImportFolder() + "/" + UUID.randomUUID().toString() + extension;
					}
					LogUtil.d(TAG, "downloading book from url=" + url.toString() + ", file=" + acsmFileName);
					byte data[] = new byte[1024];
					int count;
					// Progress is a share of the content length: after 51200 of 102400 bytes,
					// (51200 / 102400) * 100 = 50.
					int total = conn.getContentLength();
					float counter = 0;
					is = conn.getInputStream();
					fos = new FileOutputStream(acsmFileName);

					while ((count = is.read(data, 0, data.length)) != -1) {
						fos.write(data, 0, count);

						counter += count;
						int progress = (int) ((counter / total) * 100.0);
						publishProgress(progress);
					}
					fos.flush();
					fos.close();

					LogUtil.d(TAG, "downloadBook complete");
					return acsmFileName;
				}
				// Reached only when storage was not writable; onPostExecute then shows the stream
				// error as well.
				return null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
			    // Runs on success and failure alike, so streams and the connection are always
			    // released.
			    try {
			    	if(is!=null) is.close();
			    	if(fos!=null) fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			    if (conn != null){
			    	conn.disconnect();
		    	}
			}
		}

		@Override
		protected void onCancelled() {
			// a download cancelled on pause takes its dialog, which can't be cancelled, with it
			if (progressBar != null) {
				progressBar.dismiss();
				progressBar = null;
			}
		}

		@Override
		protected void onPostExecute(final String result) {
						
			// Dismiss our progress bar
			if (progressBar != null) {
				try {
					progressBar.dismiss();
				} catch (final Exception e) {
					LogUtil.d(TAG, "onPostExecute leaked a ProgressDialog");
				} finally {
					progressBar = null;
				}
			}

			// A non-null path to a file that no longer exists closes the dialog and does nothing
			// else.
			if (result != null) {
				final File f = new File(result);
				if (f.exists()) {
					final Intent intent = new Intent();
					intent.putExtra(RESULT_FILE_PATH, f.getAbsolutePath());
					setResult(RESULT_OK, intent);
					// the collection learns of the new file, as it does after an import
					myCollection.reset(false);

					finish();
				}
			} else {
				// Every null result, whatever its cause, gives the same stream error message.
				showErrorBox(getString(R.string.STREAM_ERROR));
			}
		}
	}

	private class WebStoreActivityClient extends WebViewClient {
		public WebStoreActivityClient() {
			super();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Only logs the URL; the cancel below stops the load for every certificate error.
			String url = view.getUrl();
			if (url != null) {
				LogUtil.d("[DLReader WebStore]", "onReceivedSslError called for " + url);
			}

			// refuse to load pages with invalid SSL certificates
			handler.cancel();
		}
		

		@Override
		public void onPageFinished(WebView view, final String pUrl) {
			
			// Every finished page is probed again with a separate request to learn whether it is a
			// downloadable file.
			LogUtil.d("[DLReader WebStore]", "onPageFinished called for " + view.getUrl().toString());

			// the connection that sniffs the page's type is opened off the UI thread
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... none) {
					return getExtension(pUrl);
				}

				@Override
				protected void onPostExecute(String extension) {
					checkForFileToDownload(pUrl, extension);
				}
			}.execute();
			// Runs right after the probe task is started, without waiting for its result.
			mWebView.freeMemory();
		}

		/**
		 * Called on the UI thread with the probe result. Returns true when the type is ACSM, EPUB
		 * or PDF, even if storage was not writable or a download is already running. A null type
		 * while offline shows the no-network box.
		 */
		private boolean checkForFileToDownload(String pUrl, String extension) {
			boolean weHandled = false;
			URL theUrl = null;
			try {
				theUrl = new URL(pUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			if (theUrl != null) {
				if(extension != null) {
					if(extension.toLowerCase().endsWith(".acsm") || extension.toLowerCase().endsWith(".epub") || extension.toLowerCase().endsWith(".pdf")) {
						if (storage.isWritable()) {
							// a download that ended or was cancelled on pause no longer holds back the next one
							if (downloadFile == null || downloadFile.getStatus() == AsyncTask.Status.FINISHED || downloadFile.isCancelled()) {
								// At most one such download runs at a time; a page that finishes
								// during a running download is skipped.
								downloadFile = new DownloadFileTask();
								downloadFile.execute(new String[] { theUrl.toString(), extension });
							}
						} else {
							showErrorBox(EpiDownloadActivity.this.getString(R.string.STORAGE_NOT_WRITABLE));
						}
							
						weHandled = true;
					}
				}
				else if(!epiReaderApplication.isOnline()) {
					showErrorBox(EpiDownloadActivity.this.getString(R.string.no_network_access));
				}
			}
			return weHandled;
		}

	}

	private class WebStoreActivityChromeClient extends WebChromeClient {

		// hook for HTML5 abilities
		
		public void onProgressChanged(WebView view, int progress) {
			
			// WebView reports 0 to 100, but the window progress bar uses 0 to 10000, so 50 becomes
			// 5000.
			EpiDownloadActivity.this.setProgress(progress * 100);
			
		}
		
	}

}
