/*
 * Imports books in two ways. With no intent action it browses storage, copies chosen files into
 * the books directory and queues ACSM files for DRM fulfillment. With a VIEW intent it handles one
 * item: http/https goes to a download activity, a file URI goes to ACSM fulfillment or a
 * read/library prompt, and a content stream is copied to a file first. Intent handling waits until
 * the collection bind's initializer runs, since it needs the reader app and the library path list.
 * Listing, copying and fulfillment run as AsyncTasks, and delayed Handler posts step through the
 * ACSM queue. The collection's onBookEvent callback finishes a pending open and puts copied books
 * on the chosen shelf.
 */
package com.welvanex.epireader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.adobe.readerinterface.AdobeJniUtil;
import com.adobe.readerinterface.DRMProcessorClientAdapter;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.Util.StorageUtil;
import com.welvanex.epireader.dropbox.AccountActivity;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.lanvotor.android.epireader.EpiReader;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.core.filesystem.ZLPhysicalFile;
import com.lanvotor.epilibrary.core.util.MimeType;
import com.lanvotor.epireader.Paths;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookEvent;
import com.lanvotor.epireader.book.IBookCollection;
import com.lanvotor.epireader.book.SerializerUtil;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.formats.FormatPlugin;
import com.lanvotor.epireader.formats.PluginCollection;
import com.lanvotor.epireader.library.EpiShelveTree;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Listens to its own buttons and to book-collection events. Only the browser branch of
 * processIntent attaches the button listeners.
 */
public class EpiImportActivity extends EpiTrackedListActivity implements
        View.OnClickListener, IBookCollection.Listener {

    /***********
     * DECLARATION
     ************/

    private static final String TAG = "FileSelectionActivity";
    /**
     * Request code for the device-activation screen; its result re-enters processIntent with the
     * ACSM path that screen returns.
     */
    public static final int ACCOUNT_REQUEST_CODE = 1;
    /**
     * Request code for the download screen started for http/https links; a failed or empty result
     * finishes this activity.
     */
    public static final int DOWNLOAD_REQUEST_CODE = 2;
    TextView tvPath;
    /**
     * Becomes RESULT_OK inside CopyFilesTask once any file copies; the back key hands it to
     * setResult.
     */
    int resultCode = RESULT_CANCELED;
    Button btnUp, btnImport, btnSelectAll;
    ImageButton btnRefresh;
    /**
     * Entries shown by the list adapter; a listing task replaces the whole list when it finishes.
     */
    ArrayList<EpiImportFile> files;
    /**
     * Checked entries of files; directories are never added, and contains() checks keep out
     * duplicates.
     */
    ArrayList<EpiImportFile> selectedFiles;
    /**
     * Assigned in the listing tasks' background step and read later on the UI thread for the path
     * label and the up button.
     */
    ZLFile currentDir;
    FileListAdapter adapter;
    DirFilesTask mDirFilesTask;
    CopyFilesTask mCopyFilesTask;
    FulfillmentTask mFulfillmentTask;
    BookCollectionShadow myCollection = new BookCollectionShadow();

    /**
     * Remaining ACSM files of the current queue; importACSMFiles replaces it with the set it is
     * given each time.
     */
    volatile HashSet<EpiImportFile> fulfillmentFiles;
    ScanDirFilesTask mScanDirFilesTask;
    AlertDialog mAbortDialog,mFulfillmentDialog,mErrorDialog,mOptionDialog;
    /**
     * Built with the activity, so its posts run on the UI thread; removeCallbacksAndMessages(null)
     * stops the whole ACSM queue and its completion poll.
     */
    final Handler mHandler = new Handler();
    EpiReaderApp epiReader;
    ProgressDialog progressBar;
    /**
     * Set only by the content-stream import after the stream has been written to disk.
     */
    File importedFile = null;
    /**
     * Shelve key from the launching intent. When set, the ACSM queue continues through every file
     * and fulfillment errors show as toasts rather than closing the activity.
     */
    String selectedTreeKey = null;
 
    /**
     * Snapshot of the library's paths taken in initializer; ScanDirFilesTask filters against it,
     * so books added afterwards are not excluded.
     */
    List<String> filesInLibrary;
    /**
     * Waits for a book at a given path to appear in the collection, then shows the read/library
     * prompt; cleared once it has run.
     */
    BookOpenRunnable pendingAction = null;
    /***********
     * ONCREATE EVENT
     ************/

    @Override
    public void onCreate(Bundle icicle) {
        // Window features must be requested before the content view is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(icicle);
        setContentView(R.layout.epi_file_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        tvPath = (TextView) findViewById(com.welvanex.epireader.R.id.tvPath);
        btnUp = (Button) findViewById(com.welvanex.epireader.R.id.btnUp);
        btnImport = (Button) findViewById(com.welvanex.epireader.R.id.btnImport);
        btnSelectAll = (Button) findViewById(com.welvanex.epireader.R.id.btnSelectAll);
        btnRefresh = (ImageButton) findViewById(com.welvanex.epireader.R.id.btnRefresh);
        files = new ArrayList<EpiImportFile>();
        selectedFiles = new ArrayList<EpiImportFile>();

 		// Intent handling is deferred to initializer, which is passed to the bind call, so
 		// epiReader and filesInLibrary stay null until it runs.
 		myCollection.bindToService(this, initializer);
		myCollection.addListener(this);
		
    }

    /**
     * Reuses the shared EpiReaderApp or builds one around this collection, initialises Adobe
     * support, snapshots library paths, and only then processes the launch intent.
     */
    Runnable initializer = new Runnable() {

		@Override
		public void run() {
			epiReader = (EpiReaderApp) EpiReaderApp.Instance();
	        if(epiReader == null){
	        	epiReader = new EpiReaderApp(EpiImportActivity.this,  myCollection);
	        }
	        epiReader.initAdobe(false);
	        filesInLibrary = myCollection.paths();
	        Intent i = getIntent();
        	// Replaces the stored intent with an empty one so that a later getIntent() no longer
        	// returns the action just handled.
        	setIntent(new Intent());
        	processIntent(i);
		}
	};
    
	/***********
     * ONSTART EVENT
     ************/

    @Override
    public void onStart() {
        super.onStart();
    }
    /***********
     * ONSTOP EVENT
     ************/    
    @Override
    public void onStop() {
        super.onStop();
    }
    /***********
     * ONRESUME EVENT
     ************/
    @Override
    public void onResume() {
        super.onResume();
    }

    /***********
     * ONNEWINTENT EVENT
     ************/
    @Override
    protected void onNewIntent(Intent intent) {
    	// Clears the stored intent as initializer does, then handles the new one at once.
    	setIntent(new Intent());
        processIntent(intent);
    }

    /***********
     * ONACTIVITYRESULT EVENT
     ************/
    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData){
        // Both request codes rebuild a file VIEW intent from the path the child screen returned
        // and send it back through processIntent, where the ".acsm" suffix picks the ACSM branch.
        switch(pRequestCode){
        case ACCOUNT_REQUEST_CODE:{
        	if(pResultCode == RESULT_OK && pData!=null){
        		File acsmfile = new File(pData.getStringExtra(AccountActivity.ACSM_FILE_PATH));
        		Intent importIntent = new Intent();
        		importIntent.setAction(Intent.ACTION_VIEW);
        		importIntent.setData(Uri.fromFile(acsmfile));
        		processIntent(importIntent);
        	}else{
        		// Activation failed or returned no data; the error box finishes the activity when
        		// confirmed.
        		showErrorBox(null,getString(R.string.device_activation_failed),true);
        	}
        }break;
        case DOWNLOAD_REQUEST_CODE:{
        	 if(pResultCode == RESULT_OK && pData!=null){
        		 File acsmfile = new File(pData.getStringExtra(EpiDownloadActivity.RESULT_FILE_PATH));
        		 Intent importIntent = new Intent();
        		 importIntent.setAction(Intent.ACTION_VIEW);
        		 importIntent.setData(Uri.fromFile(acsmfile));
        		 processIntent(importIntent);
        	 }else{
        		 finish();
        	 }
        }break;
        default: super.onActivityResult(pRequestCode, pResultCode, pData);
        }
    }
    
    /***********
     * PROCESSINTENT FUNCTION
     ************/ 
    private void processIntent(Intent intent) {
    	// A null intent or one without an action opens the storage browser. Any action hides the
    	// browser widgets first, and only ACTION_VIEW is then acted on.
    	LogUtil.d(TAG, "process intent");
        if(intent != null && intent.getAction() != null ){
        	
        	hideAllUIComponents();
	    	   if(intent.getAction().equals(Intent.ACTION_VIEW)){
	    		   LogUtil.d(TAG, "action view");
	        	   Uri data = intent.getData();
	        	   String scheme = data.getScheme();
	        	   StorageUtil eStorage = new StorageUtil();
	        	   // The resolver's type is tried first and the intent's declared type is the
	        	   // fallback; both may be null.
	        	   String bookMimeType = getContentResolver().getType(data);
	        	   if(bookMimeType == null){
	        		   bookMimeType = intent.getType();
	        	   }
	        	   // Dispatches on the URI scheme; a scheme other than http, https, file or
	        	   // content leaves only the hidden widgets.
	        	   if (scheme.equals("http") || scheme.equals("https")) {
					Intent dl = new Intent(this,EpiDownloadActivity.class);
					dl.putExtra(EpiDownloadActivity.STORE_URL, data.toString());
					dl.putExtra(EpiDownloadActivity.IS_EXTERNAL, true);
					startActivityForResult(dl,DOWNLOAD_REQUEST_CODE);
	                	
	                }else if(scheme.equals("file")){
	                	LogUtil.d(TAG, "scheme is file");
	                	String fileType = Uri.decode(intent.getDataString());       	
	                	LogUtil.d(TAG, "file type is not pdf and epub. it may be acsm");
	        			boolean isACSMFile = false;
	        			if(fileType.toLowerCase().endsWith(".acsm")){
	        				isACSMFile = true;
	        			}else
	        			if(bookMimeType != null){
	        				// Without the ".acsm" suffix, the MIME type can still mark the file as
	        				// ACSM.
	        				isACSMFile = MimeType.TYPES_ACSM.contains(MimeType.get(bookMimeType));
	        			}
	        			if(isACSMFile){
	        				String acsmFilePath = fileType.replace("file://", "");
	        				File reqFile = new File(acsmFilePath);
	            			// An activated device confirms and fulfills at once; otherwise the
	            			// account screen runs first and its result comes back through
	            			// ACCOUNT_REQUEST_CODE.
	            			if (epiReader.isDeviceActivated()) {
	    					    showACSMImportDialog(new EpiImportFile(reqFile));
	            			}else{
	            				Intent account = new Intent(this,AccountActivity.class);
	    		        		account.putExtra(AccountActivity.ACSM_FILE_PATH, reqFile.getAbsolutePath());
	    		        		startActivityForResult(account, ACCOUNT_REQUEST_CODE);
	            			}
	        					
	        					
	                	}else{
	                		LogUtil.e(TAG, "handle file intent  " + intent);
	                		showOptionBox(myCollection.getBookByFile(ZLFile.createFileByPath(fileType.replace("file://", ""))));
	        			}
	               }
	               else if (scheme.equals("content")) {
	            	   LogUtil.d(TAG, "scheme is content ");
	            	   LogUtil.e(TAG, "handle scheme intent  " + intent);
	            	   // The dialog is built only if none exists; onPostExecute dismisses it and
	            	   // clears the field.
	            	   if(progressBar == null){
	                    	    progressBar = new ProgressDialog(this);
	                    	    progressBar.setMessage(getString(R.string.importing));
	                    		progressBar.setCancelable(false);
	                    		progressBar.show();
	                    	}
	            	   // The stream is copied off the UI thread, so the dialog draws and a large book does not
	            	   // stall the screen.
	            	   new AsyncTask<String, Void, Boolean>() {
	            	   @Override
	            	   protected Boolean doInBackground(String... mimeType) {
	            	   // Shadows the outer variable; the value arrives through
	            	   // execute(bookMimeType).
	            	   String bookMimeType = mimeType[0];
	            	   InputStream attachment = null;
	            	   boolean isSuccess = false;
	                   try { 
	                		attachment = getContentResolver().openInputStream(data);
	                		// The target is the attachment folder plus a random UUID. An extension
	                		// is added only for EPUB, PDF or ACSM types, so a PDF type gives
	                		// ".../<uuid>.pdf", and any other type leaves isSuccess false and
	                		// nothing is written.
	                		String attachmentFileName = eStorage.getAttachmentFolder().toString() + "/" + UUID.randomUUID().toString();
						if (bookMimeType != null) {
							
							LogUtil.d("FileSelectionActivity",
									"mimetype is " + MimeType.get(bookMimeType).Name);
							if (MimeType.TYPES_EPUB.contains(MimeType.get(bookMimeType))) {
								attachmentFileName = attachmentFileName + ".epub";
								isSuccess = true;
							} else if (MimeType.TYPES_PDF.contains(MimeType.get(bookMimeType))) {
								attachmentFileName = attachmentFileName + ".pdf";
								isSuccess = true;
							} else if (MimeType.TYPES_ACSM.contains(MimeType.get(bookMimeType))) {
								attachmentFileName = attachmentFileName + ".acsm";
								isSuccess = true;

							}
							
						}
	                		LogUtil.d("file name  is ", attachmentFileName);
	                		if(isSuccess){
	                			// isSuccess only means the type was recognised; importedFile is
	                			// set only when the write also succeeds.
	                			if (EpiUtil.downloadFileFromStream(attachmentFileName, attachment)) {
								    importedFile = new File(attachmentFileName);
										
								}  
	                		}
	                		
	                		         		
			          } catch (FileNotFoundException e) {
				            e.printStackTrace();
			          }catch (SecurityException e) {
				            // can't open the file
				            e.printStackTrace();
			          } finally {
			        	   // Closes the resolver stream whether the copy succeeded, failed or
			        	   // threw.
			        	   if(attachment!=null)
								try {
									attachment.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
			          }
	            	   return isSuccess;
	            	   }

	            	   @Override
	            	   protected void onPostExecute(Boolean isSuccess) {
						  if (progressBar!=null)
						  {
								progressBar.dismiss();
								progressBar = null;
							}
						  // An unrecognised type gives this toast, and since importedFile stays
						  // unset the error box below also appears.
						  if (isSuccess==false){
							  UIUtil.showMessageText(EpiImportActivity.this, getString(R.string.DL_BOOK_COULD_NOT_BE_OPENED));
						  }
						  // importedFile is set only after the stream was written. An ACSM goes on as a file
						  // VIEW; a book opens later, when onBookEvent reports a book at this canonical path.
						  if(importedFile != null && importedFile.getName().endsWith(".acsm")){
							  // A written ACSM re-enters processIntent as a local file VIEW and
							  // follows the fulfillment path.
							  processIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(importedFile)));
						  }else if(importedFile != null){
							  try {
								// Uses the canonical path so the exact string comparison in
								// onBookEvent can match book.File.getPath().
								pendingAction = new BookOpenRunnable(importedFile.getCanonicalPath());
							  } catch (IOException e) {
								throw new RuntimeException(e);
							  }
							  myCollection.reset(false);
							  	LogUtil.d("pendingAction ","created for "+importedFile.getName());
						  }else{
							  showErrorBox(null, getString(R.string.STREAM_ERROR), true);
						  }
						  
	            	   }
	            	   }.execute(bookMimeType);
	                	}
	        	   	}
        }else{
  		   		// import activity
	        	refresh(Paths.cardDirectory());
				// Listeners are attached only in browser mode; VIEW handling leaves the buttons
				// hidden and without listeners.
				btnUp.setOnClickListener(this);
				btnImport.setOnClickListener(this);
		        btnSelectAll.setOnClickListener(this);
				btnRefresh.setOnClickListener(this);
				// shelve to add the imported books to
				selectedTreeKey = intent.getStringExtra(EpiLibrary.SELECTED_SHELVE_TREE_KEY);
				LogUtil.D(selectedTreeKey);
    		}
	}
    /***********
     * ONPAUSE EVENT
     ************/
    @Override
    public void onPause() {
    	super.onPause();
    	// The progress bar is closed on pause; a fulfillment's progress builds it again. The
    	// dialogs wait for the user's choice, so they stay until the activity is destroyed.
        if (progressBar!=null)
		{
			progressBar.dismiss();
			progressBar = null;
		}
    }
  

    /***********
     * ONDESTROY EVENT
     ************/
    @Override
    protected void onDestroy() {
        // Cancels the copy and fulfillment tasks; AsyncTask then calls their onCancelled instead
        // of onPostExecute.
        if(mCopyFilesTask!=null){
        mCopyFilesTask.cancel(true);
        mCopyFilesTask = null;
    	}
        if(mFulfillmentTask!=null){
            mFulfillmentTask.cancel(true);
            mFulfillmentTask = null;
        	}
    	// Removing the listener before unbinding stops collection events from reaching a destroyed
    	// activity.
    	myCollection.removeListener(this);
        myCollection.unbind(this);
        // the ACSM queue's delayed steps would show their dialogs on the destroyed activity
        mHandler.removeCallbacksAndMessages(null);
        dismissAlldialog();
        epiReader = null;
        LogUtil.i(TAG, "destroyed import activity");
        super.onDestroy();
    }

   
    /***********
     * ONKEYDOWN EVENT
     ************/
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back never reaches super: it either asks to abort running work or finishes with
		// resultCode. Note that && binds tighter than ||, so each task is tested on its own.
		boolean result;

		if ( keyCode == KeyEvent.KEYCODE_BACK) { 	
			if (mCopyFilesTask != null && mCopyFilesTask.isCopyTaskRunning || mFulfillmentTask != null && mFulfillmentTask.isFulfillmentRunning) {
				showAbortDialog();
			} else {
				// resultCode stays RESULT_CANCELED unless CopyFilesTask copied at least one file.
				setResult(resultCode);
				finish();
			}
			return true;

		} else {
			
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/***********
     * CREATE OPTION MENU
     ************/
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.epiimport_menu, menu);
		return true;
	}
    /***********
     * ON PREPARE OPTION MENU
     ************/
    boolean getDirByManualBrowser = true;
	/**
	 * getDirByManualBrowser chooses the listing: true lists one folder with DirFilesTask, false
	 * scans the tree with ScanDirFilesTask. The menu shows only the entry for switching to the
	 * other mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		if (getDirByManualBrowser) {
			menu.findItem(R.id.bookimport_manual_browse).setVisible(false);
			menu.findItem(R.id.bookimport_scan).setVisible(true);

		} else {
			menu.findItem(R.id.bookimport_manual_browse).setVisible(true);
			menu.findItem(R.id.bookimport_scan).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
    /***********
     * ON OPTION ITEM SELECTED
     ************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId()) {  
        case android.R.id.home:  
        	// With a shelve key, home behaves like back, including the abort prompt in onKeyDown.
        	// Without one it reports OK and opens the library.
        	if(selectedTreeKey != null){
        		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        	}else{
	        	setResult(RESULT_OK);
				finish();
				Intent i = new Intent(this, EpiLibrary.class);
				startActivity(i);
        	}
        	
            break;  
		case R.id.bookimport_manual_browse:
			getDirByManualBrowser = true;
			// ScanDirFilesTask hides the up button, so manual browsing has to show it again.
			btnUp.setVisibility(View.VISIBLE);
			refresh(Paths.cardDirectory());
			break;
		case R.id.bookimport_scan:
			getDirByManualBrowser = false;
			refresh(Paths.cardDirectory());
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
    
    /***********
     * ON CLICK LISTENER
     ************/

	@Override
	public void onClick(View v) {
         
		// Up clears the selection and goes to the parent by cutting at the last "/". For example
		// "/sdcard/Books" gives "/sdcard", and "/sdcard" gives "", which becomes "/". At "/"
		// nothing is listed.
		if (v == btnUp) {
		   LogUtil.d("curr path", currentDir.getPath());
		   selectedFiles.clear();
		   btnImport.setText(getString(R.string.import_selected)+"("+selectedFiles.size()+")");
		   btnSelectAll.setText((getBooksCount() == selectedFiles.size()) ? getString(R.string.unselect_all) : getString(R.string.select_all));

	       if(!currentDir.getPath().equals("/")){

			  String path = currentDir.getPath().substring(0, currentDir.getPath().lastIndexOf("/"));
		      if (path.length() < 1) {
			     path = "/";
		      }
		      refresh(path);

		   }
			
	    } else if (v == btnImport) {
		    // copy the selected files to the books directory
	    	
	    	if(mCopyFilesTask!= null && mCopyFilesTask.isCopyTaskRunning){
	    		UIUtil.showMessageText(EpiImportActivity.this, getString(R.string.please_wait));
	    		
	    	}else{
	    		if (selectedFiles.size() == 0)
			       UIUtil.showMessageText(EpiImportActivity.this, getString(R.string.no_file));
		        else{
		            mCopyFilesTask = new CopyFilesTask();
			        mCopyFilesTask.execute();
	        
		        }
	    	}
			

	    } else if (v == btnSelectAll) {
	 
		     // Toggles between two states: if every importable book (a file not in the library) is
		     // selected, all are cleared, otherwise all are checked and collected.
		     if(getBooksCount() == selectedFiles.size()){
			     selectedFiles.clear();
			     for (EpiImportFile file : files) {
			          if(!file.isDirectory() &&!file.isInLibrary())
			            file.setChecked(false);
			     }
		     }else{
		    	 selectedFiles.clear();
		    	 for (EpiImportFile file : files) {
		    		 if(!file.isDirectory() &&!file.isInLibrary()){
		    			 file.setChecked(true);
		    			 selectedFiles.add(file);
		    		 }		    				
			     }
		     }
	
		     // The adapter redraws the checkboxes from each entry's checked flag.
		     adapter.notifyDataSetChanged();
		     btnImport.setText(getString(R.string.import_selected)+"("+selectedFiles.size()+")");
		     btnSelectAll.setText((getBooksCount() == selectedFiles.size() && getBooksCount()!=0) ? getString(R.string.unselect_all) : getString(R.string.select_all));

				
	    }else if(v == btnRefresh){
	    	refresh(currentDir.getPath());
	    }

 }

	/***********
     * ONLISTITEMCLICK
     ************/
    @Override
    protected void onListItemClick(ListView l, View v, int position,long id) {

    	 // Clicks are ignored while a task runs. A directory opens, and a file toggles its check
    	 // with selectedFiles kept in step.
    	 EpiImportFile file = files.get(position);
    	 if(isBackgroundTasksRunning()){
    		LogUtil.D("List Item is clicked but something is running background");
    	 }else if (file.isDirectory()) {
		     refresh(file.getPath());
	     } else {
			 file.setChecked(!file.isChecked());
			 if (adapter!= null){
			   adapter.notifyDataSetChanged();
			 }if(file.isChecked()){
			   if (!selectedFiles.contains(file) && !file.isDirectory()) {
				 selectedFiles.add(file);
			   }
		     }else{
			    if (selectedFiles.contains(file)){
				    selectedFiles.remove(file);
			    }
		     }
			 btnImport.setText(getString(R.string.import_selected)+"("+selectedFiles.size()+")");
			 btnSelectAll.setText((getBooksCount() == selectedFiles.size() && getBooksCount()!=0) ? getString(R.string.unselect_all) : getString(R.string.select_all));

			
	   }
		
	}
    
    
    /***********
     * Helper Method
     ************/


	private void refresh(String path){
		// Does nothing while a copy, fulfillment or manual listing runs; otherwise it starts the
		// task for the current browse mode.
		if(isBackgroundTasksRunning()){
			LogUtil.E("refresh is called but sthing is running");
		}else{
			LogUtil.E("refresh dir "+path);
			if(getDirByManualBrowser){
				mDirFilesTask = new DirFilesTask(path,this);
	        	mDirFilesTask.execute();	
			}else{
				mScanDirFilesTask = new ScanDirFilesTask(path,this);
				mScanDirFilesTask.execute();
			}
		}
     }

    	
    /**
     * A zero-size file is never supported. A file with a format plugin is supported, and one
     * without a plugin counts only if its extension is "acsm" in any case, so "notes.ACSM" passes
     * and an empty "a.epub" does not.
     */
    private boolean isSupportedFile(EpiImportFile file) {
		boolean flag = false;
		
		if (file.size() != 0) {
			FormatPlugin plugin = PluginCollection.Instance().getPlugin(
					file);
			// if plugin is null the file maybe acsm.So test the
			// extension.
			if (plugin == null) {
				if (file.getExtension().equalsIgnoreCase("acsm")) {
					flag = true;
				}
			} else {
				flag = true;
			}
		}

		return flag;
	}
    
   

    /**
     * Runs one step of the ACSM queue. A non-empty set shows the confirm dialog for one of its
     * files after a second, and waits a further second each time the abort dialog is open. An
     * empty set polls until no fulfillment or fulfillment dialog remains, then shows the success
     * dialog.
     */
    private void importACSMFiles(final HashSet<EpiImportFile> filesToFulfill){
 	    fulfillmentFiles = filesToFulfill;
 	    if(fulfillmentFiles!=null && fulfillmentFiles.size()>0){
 	    	 final Runnable myRunnable = new Runnable() {
 	 	         public void run() {
 	 	        	 if(mAbortDialog != null && mAbortDialog.isShowing()){
		        		LogUtil.e("Cancel dialog is shown","put this on hold");
		        		mHandler.postDelayed(this, 1000);
		        	}else {
	 	    	         // The done count is selected minus remaining; with 5 selected and 2 ACSM
	 	    	         // left the values are 3 and 5.
	 	    	         String progressMsg = String.format(getString(R.string.progress_message),selectedFiles.size()-filesToFulfill.size(),selectedFiles.size());
	 	    	         setActivityTitle(getString(R.string.importing),progressMsg);
	 	    	         // HashSet iteration has no fixed order, so the queue visits ACSM files in
	 	    	         // no set sequence.
	 	    	         showACSMImportDialog(fulfillmentFiles.iterator().next());
		        	}
	 	         }};
	 		mHandler.postDelayed(myRunnable, 1000);
 	    }else{
 	    	final Runnable myRunnable = new Runnable() {
 	 	         public void run() {
 	 	        	 if((mFulfillmentTask != null && mFulfillmentTask.isFulfillmentRunning)|| (mFulfillmentDialog!=null && mFulfillmentDialog.isShowing())){
 	 	        		LogUtil.e("running fulfillment","mesage posted back");
 	 		    		mHandler.postDelayed(this, 1000);
 	 		    	}else {
 	 	        		// show the import complete dialog
 	        			Runnable read = new Runnable() {
			 	        	    @Override
			 	        	    public void run() {
			 	        	    	setResult(RESULT_OK);
								    finish();
								    startActivity(new Intent(EpiImportActivity.this,EpiLibrary.class));					
			 	        	    }
			 	     	};

			 	     	// Touching outside or pressing back dismisses the dismissable success
			 	     	// dialog, which runs a refresh of the current listing.
			 	     	Runnable refresh = new Runnable() {
			 	        	    @Override
			 	        	    public void run() {
			 	        	    	btnRefresh.performClick();
			 	        	    }
			 	    	};
		 	     		showAlertBox(getString(R.string.success) , getString(R.string.import_success), getString(R.string.go_library), read,
		 	     			null, null, true, refresh);
	 		    	}
 	         }};
 		mHandler.postDelayed(myRunnable, 100);
        }
	}
    
    /**
     * Both buttons start a FulfillmentTask. Cancel passes false, so doInBackground returns 999
     * without fulfilling and onPostExecute skips the error and success branches but still advances
     * the queue in shelf mode.
     */
    private void showACSMImportDialog(final EpiImportFile file){
    	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.drm_protected)
          .setMessage(String.format(getString(R.string.drm_protected_msg), file.getShortName()));
          builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
          		{
         		   @Override
		           public void onClick(DialogInterface dialog,int id) {
        			   dialog.dismiss();
					   mFulfillmentTask = new FulfillmentTask(file,true);
					   mFulfillmentTask.execute();
			   }
          });
          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  mFulfillmentTask = new FulfillmentTask(file,false);
        		  mFulfillmentTask.execute();
              }
          });
  	 
  	   
  	   // Not cancelable, so the queue only moves on through one of the two buttons. Any earlier
  	   // dialog is dismissed first so mFulfillmentDialog holds only the current one.
  	   builder.setCancelable(false); 
  	   if(mFulfillmentDialog!=null){
  		 mFulfillmentDialog.dismiss();
  		 mFulfillmentDialog = null;
  	   }
  	   mFulfillmentDialog = builder.create();
  	   mFulfillmentDialog.show();
    }
    	
    

    /**
     * Yes cancels the copy and fulfillment tasks, drops every pending Handler post (the ACSM queue
     * and the completion poll), and re-enables the controls.
     */
    private void showAbortDialog(){
    	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.in_progress)
          .setMessage(getString(R.string.file_importing_warning));
          builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
          		{
         		   @Override
		           public void onClick(DialogInterface dialog,int id) {
        			   dialog.dismiss();
						if (mCopyFilesTask != null) {
							mCopyFilesTask.cancel(true);
							mCopyFilesTask = null;
						}
						if (mFulfillmentTask != null) {
							mFulfillmentTask.cancel(true);
							mFulfillmentTask = null;
						}
        			   mHandler.removeCallbacksAndMessages(null);
        			   enableAllControls();
			   }
          });
          builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
           	   dialog.dismiss();
              }
          });
  	   builder.setCancelable(false); 
  	   if(mAbortDialog!=null){
  		   mAbortDialog.dismiss();
  		   mAbortDialog = null;
  	   }
  	   mAbortDialog = builder.create();
  	   mAbortDialog.show();
    }
    /***********
     * BACKGROUND TASK
     ************/
     /*******
      * Lists the supported files and the folders of the current folder
      *******/
    private class DirFilesTask extends AsyncTask<Void, Integer, ArrayList<EpiImportFile>> {

        /**
         * isDirTaskRunning is set in the background step and cleared on completion or cancel;
         * isBackgroundTasksRunning reads it to block refreshes and list clicks.
         */
        String path;
        Context mContext;
        boolean isDirTaskRunning;

        DirFilesTask(String path,Context c) {
            this.path = path;
            this.mContext=c;
        }

        protected void onPreExecute() {

        	disableAllControls(); 
            isDirTaskRunning = false;
            setProgressBarIndeterminateVisibility(true);
            // Clears the selection before listing, because the entries it referred to are about to
            // be replaced.
            selectedFiles.clear();

        }

        protected void onPostExecute(ArrayList<EpiImportFile> result) {
            isDirTaskRunning=false;
            setProgressBarIndeterminateVisibility(false);
            // A null result, from a path that gave no ZLFile, empties the list view.
            if (result != null) {
                files.clear();
				selectedFiles.clear();
				btnImport.setText(getString(R.string.import_selected)+"("+selectedFiles.size()+")");
				btnSelectAll.setText((getBooksCount() == selectedFiles.size() && getBooksCount()!=0) ? getString(R.string.unselect_all) : getString(R.string.select_all));
                files = result;
                adapter = new FileListAdapter(mContext, files);
                getListView().setAdapter(adapter);
                tvPath.setText(currentDir.getPath());
                LogUtil.D(currentDir.getPath());
                // The up button is disabled only at the root path "/".
                if(currentDir.getPath().equals("/")){
                    btnUp.setEnabled(false);
                }else{
                	btnUp.setEnabled(true);
                }
           }else{
            	getListView().setAdapter(null);
        	}
            
            enableAllControls();
            
        }
        protected void onCancelled() {
            isDirTaskRunning = false;
            enableAllControls();
        }
        @Override
        protected ArrayList<EpiImportFile> doInBackground(Void... params) {

        	isDirTaskRunning = true;
        	currentDir = ZLFile.createFileByPath(path);
            ArrayList<EpiImportFile> dirFiles = null;
            if (currentDir != null) {
               dirFiles = new ArrayList<EpiImportFile>();
               for (ZLFile file : currentDir.children()) {
            	   try{
		               // The cast assumes physical children; any exception from a child is logged
		               // and that child is skipped.
		               EpiImportFile f = new EpiImportFile(((ZLPhysicalFile) file).javaFile());
		               f.setChecked(false);
		               // Keeps directories and supported files, and drops anything the collection
		               // already holds. The in-library check applies to directories too.
		               if ((file.isDirectory() || isSupportedFile(f))&& !myCollection.isBookInLibrary(file.getPath()))
		               dirFiles.add(f);
            	   }catch (Exception e) {
        			LogUtil.printStackTrace(e);
        		}
			    }
            // Collections.sort is stable, so sorting by name and then by folder gives folders
            // first with each group in name order. For example "b.epub", "docs", "a.pdf" and
            // "Music" become "Music", "docs", "a.pdf", "b.epub", because case-sensitive order puts
            // capitals first.
            Collections.sort(dirFiles, new NameComparator());
            Collections.sort(dirFiles, new SortFolderComparator());  
           }
           return dirFiles;
        }
       

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
    }
    /*******
     * Scans the folder tree for supported files that are not in the library
     *******/
   private class ScanDirFilesTask extends AsyncTask<Void, Integer, ArrayList<EpiImportFile>> {

        String path;
        Context mContext;
        boolean isDirTaskRunning;
        boolean isCancel = false;
        ProgressDialog progressDialog;
        /**
         * The app-data folder on external storage is skipped during the scan.
         */
        String ignorePath = Environment.getExternalStorageDirectory().getPath()+"/Android/data" ;

        
        
        ScanDirFilesTask(String path,Context c) {
            this.path = path;
            this.mContext=c;
            // Runs on the UI thread from refresh; scan results span many folders, so the up button
            // is hidden.
            btnUp.setVisibility(View.GONE);
            progressDialog = new ProgressDialog(mContext);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setMessage(getResources().getString(R.string.scanned_books)+"0");
    		progressDialog.setIndeterminate(false);
    		// Cancelling the dialog only sets isCancel. The walk stops descending, and the files
    		// found so far are still sorted and listed.
    		progressDialog.setCancelable(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					isCancel = true;
				}
			});
        }

        protected void onPreExecute() {

        	disableAllControls(); 
            isDirTaskRunning = false;
            setProgressBarIndeterminateVisibility(true);
            selectedFiles.clear();
            progressDialog.show();

        }
        protected void onPostExecute(ArrayList<EpiImportFile> result) {
        	
        	 try {
                 if (progressDialog != null) {
                	 progressDialog.dismiss();
                	 progressDialog = null;
                 }
             } catch (Exception e) {}
        	 
        	
        	if(isCancelled()){
        		result = null;
        	}
        
            isDirTaskRunning=false;
            setProgressBarIndeterminateVisibility(false);
            if (result != null) {
                files.clear();
                selectedFiles.clear();
                btnImport.setText(getString(R.string.import_selected)+"("+selectedFiles.size()+")");
                btnSelectAll.setText((getBooksCount() == selectedFiles.size() && getBooksCount()!=0) ? getString(R.string.unselect_all) : getString(R.string.select_all));
                files = result;
                adapter = new FileListAdapter(mContext, files);
                getListView().setAdapter(adapter);
                tvPath.setText(currentDir.getPath());
                LogUtil.D(currentDir.getPath());
                if(currentDir.getPath().equals("/")){
                    btnUp.setEnabled(false);
                }else{
                	btnUp.setEnabled(true);
                }
           }else{
            	getListView().setAdapter(null);

        	}
            enableAllControls();
        }
        protected void onCancelled() {
            isDirTaskRunning = false;
            enableAllControls();
        }
		@Override
		protected ArrayList<EpiImportFile> doInBackground(Void... params) {
			isDirTaskRunning = true;
			currentDir = ZLFile.createFileByPath(path);
			ArrayList<EpiImportFile> foundFiles = null;
			if (currentDir != null) {
				foundFiles = new ArrayList<EpiImportFile>();
				try {
					GetSupportFiles(foundFiles, currentDir);
				} catch (Exception e) {
					LogUtil.printStackTrace(e);
				}
				Collections.sort(foundFiles, new NameComparator());
				Collections.sort(foundFiles, new SortFolderComparator());
			}
			return foundFiles;
		}
		
		 /**
		  * Walks the tree depth first. It skips names starting with "." (for example
		  * "/sdcard/.thumbnails") and the ignored path, recurses into directories, and adds
		  * supported files absent from filesInLibrary, publishing the running count.
		  */
		 public void GetSupportFiles(ArrayList<EpiImportFile> files,ZLFile curZLFile){
			 	if(!isCancel){
				    if(curZLFile.getShortName().startsWith(".")){
					     	Log.d(TAG, "start with ."+curZLFile.getPath());
				    }else if(curZLFile.getPath().equals(ignorePath)){
				    	Log.d(TAG,"curZLFile:"+curZLFile.getPath());
				    	Log.d(TAG,"ignorePath:"+ignorePath);
				    }else{
						List<ZLFile> zLFiles = curZLFile.children();
						for(ZLFile f :zLFiles){
							EpiImportFile file = new EpiImportFile(((ZLPhysicalFile) f).javaFile());
							if(f.isDirectory()){
								GetSupportFiles(files,f);
							}else{
								if(isSupportedFile(file)){
									// Compares plain path strings against the snapshot taken in
									// initializer.
									if(!filesInLibrary.contains(f.getPath())){
										files.add(file);
										publishProgress(files.size());
									}
								}
							}
						}
					}
			 	}
			 }
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Shows the number of matches found so far next to the scanned-books label.
			progressDialog.setMessage(getResources().getString(R.string.scanned_books)+values[0]);
		}
		
		
    }
 
    
	/**
	 * Fulfills one ACSM file through the reader app. Result 0 is an error, 1 is success, and 999
	 * means fulfillment was declined; any other value gets no message, though the queue still
	 * advances in shelf mode.
	 */
	private class FulfillmentTask extends AsyncTask<Void, Integer, Integer> {
		 boolean isFulfillmentRunning = false;
		 EpiImportFile file;
		 boolean needfulfillment = false;
		 /**
		  * Set by the listener when fulfillment finishes, so the book can be looked up after
		  * success.
		  */
		 ZLFile fileToQueryCollection ;
		 /**
		  * Filled by onFulfillmentErrors; a blank message becomes null.
		  */
		 public String error;
		 FulfillmentTask(EpiImportFile file,boolean performFulfilment){
			 this.file =  file;
			 this.needfulfillment = performFulfilment;
		 }
		 
	
		 /**
		  * Reuses or creates the shared progressBar and sets it up as a horizontal bar from 0 to
		  * 100 before showing it.
		  */
		 protected void onPreExecute(){
			 if (progressBar == null) {
				 progressBar = new ProgressDialog(EpiImportActivity.this);
			 }
			 progressBar.dismiss();
			 progressBar.setMessage(getString(R.string.importing) + " "+ file.getShortName());
			 progressBar.setIndeterminate(false);
			 progressBar.setMax(100);
			 progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 progressBar.setCancelable(false);
			 progressBar.show();
			 disableAllControls();
			 setProgressBarIndeterminateVisibility(true);
		 }
		 
		 public void onProgressUpdate(Integer... args) {
		 	// Rebuilds the bar with the same settings if a pause cleared it while the download was
		 	// running.
		 	if(progressBar == null){
		 		 progressBar = new ProgressDialog(EpiImportActivity.this);
		 		 progressBar.setMessage(getString(R.string.importing)+" "+file.getShortName());
				 progressBar.setIndeterminate(false);
				 progressBar.setMax(100);
				 progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				 progressBar.setCancelable(false);
				 progressBar.show();
		 	}
		 	
			if (progressBar != null)
			{
					progressBar.setProgress(args[0]);
			}
		}

		@Override
		 protected void onPostExecute(Integer result) {
			LogUtil.e("FulfillmentTask", "onPostExecute "+result);
			 if (progressBar!=null){
			 	progressBar.dismiss();
			 	progressBar = null;
			 }
			 isFulfillmentRunning = false;
				setProgressBarIndeterminateVisibility(false);
				enableAllControls();
			  // In shelf mode an error is only a toast so the queue can continue; otherwise the
			  // error box finishes the activity when confirmed.
			  if(result == 0){
				  if(selectedTreeKey == null){
					  showErrorBox(file.getShortName(),error,true);
				  }else{
					  UIUtil.showMessageText(EpiImportActivity.this, file.getShortName()+"\n"+error);
				  }
				 
			 }else	
			  if(result == 1){
				  // The fulfilled book replaces the ACSM, so the ACSM file is deleted.
				  file.delete();
				  /*
				   * query the fulfilled file from the collection and hand the book to the pending action
				   */
	              try {
	            	  Book book = myCollection.getBookByFile(fileToQueryCollection);
	            	  // Opens at once only if the fulfilled book is already in the collection and
	            	  // uses the Adobe plugin. Otherwise pendingAction stays and onBookEvent
	            	  // completes it when the book is reported.
	            	  if(pendingAction!=null && book!= null && book.getPlugin().isAdobePlugin() ){
	            		  if(pendingAction !=null){
	            		     pendingAction.setBook(book);
	            		     pendingAction.run();
	            		     pendingAction = null;
	            		  }
	            	  }
	              } catch (Exception e) {
	                  LogUtil.printStackTrace(e);
	              }
			  } 
			  // In shelf mode the finished file leaves the queue and a copy of the remaining set
			  // starts the next step, which becomes the new fulfillmentFiles.
			  if(selectedTreeKey != null){
				  fulfillmentFiles.remove(file);
				  importACSMFiles((HashSet<EpiImportFile>) fulfillmentFiles.clone());
			  }
		 	}
		 
		 /**
		  * Each callback unregisters this listener from the JNI interface once the outcome is
		  * known.
		  */
		 DRMProcessorClientAdapter fulfillmentlistener =  new DRMProcessorClientAdapter() {

				@Override
				public void onFulfillmentFinished(final Set<String> errors,final Uri fulfilledFileUri) {
					 LogUtil.e("onFulfillmentFinished", "Uri "+fulfilledFileUri);
					 epiReader.unRegisterListenerFromJNIInterface(this);
			        
					 if(selectedTreeKey == null){
						  if(fulfilledFileUri != null){
				            	   fileToQueryCollection = ZLFile.createFileByPath(fulfilledFileUri.getPath());
				            		// A pending open is set up only outside shelf mode;
				            		// BookOpenRunnable replaces "%20" with spaces in the path.
				            		pendingAction = new BookOpenRunnable(fileToQueryCollection.getPath());
				          }
					}
				 }

				@Override
				public void onFulfillmentErrors(final Set<String> errors) {
					LogUtil.e("Import Activity",errors.toString());
					// Only the most severe error is formatted for display.
					error= AdobeJniUtil.formatErrorMessage(AdobeJniUtil.getMostSevereError(errors), EpiImportActivity.this);
					if(error!=null && error.trim().equalsIgnoreCase("")){
						error = null;
					}
					epiReader.unRegisterListenerFromJNIInterface(this);
				}

				@Override
				public void onDownloadProgress(double progressPercent) {
					 // The value is scaled by 100 to match the bar's maximum; 0.42 gives 42.
					 LogUtil.e("Import Activity fulfilling",  (int)(progressPercent*100)+"% done");
					 if(isFulfillmentRunning){
						 publishProgress((int)(progressPercent*100));
					 }
					
				}
			};
		 @Override
		 protected Integer doInBackground(Void... params) {
			isFulfillmentRunning = true;
			// 999 is returned when the user declined, so no fulfillment call is made.
			int result = 999;
			if(needfulfillment){
				// Blocks this background thread until fulfillAcsm returns, while the listener
				// reports progress and the outcome.
				result = epiReader.fulfillAcsm(file.getPath(),fulfillmentlistener);
			}
		  	return result;
		}
		/**
		 * Unlike onPostExecute, this neither shows a result nor advances the ACSM queue.
		 */
		@Override
	    protected void onCancelled() {
			enableAllControls();
			isFulfillmentRunning = false;
			setProgressBarIndeterminateVisibility(false);
			
	 }
	}
	
	/**
	 * The list part is in a try because the adapter may be missing before the first listing; the
	 * exception is swallowed.
	 */
	private void disableAllControls(){
		btnUp.setEnabled(false);
		btnImport.setEnabled(false);
		btnSelectAll.setEnabled(false);
		try{
		   ((FileListAdapter)getListView().getAdapter()).setItemsEnable(false);
		}catch (Exception e) {}
	}
	
	private void enableAllControls(){
		btnUp.setEnabled(true);
		btnImport.setEnabled(true);
		btnSelectAll.setEnabled(true);
		try{
			  ((FileListAdapter)getListView().getAdapter()).setItemsEnable(true);	
		}catch (Exception e) {}
		
	}

	/**
	 * Checks the copy, fulfillment and manual-listing tasks; the scan task is not included.
	 */
	private boolean isBackgroundTasksRunning(){
		return ((mCopyFilesTask!=null && mCopyFilesTask.isCopyTaskRunning)|| (mFulfillmentTask!=null && mFulfillmentTask.isFulfillmentRunning) || (mDirFilesTask !=null && mDirFilesTask.isDirTaskRunning));
	}
    
	private class CopyFilesTask extends AsyncTask<Void, Integer, Void> {

        boolean isCopyTaskRunning = false;
        /**
         * ACSM files are not copied; they are gathered here for the fulfillment queue once copying
         * ends.
         */
        HashSet<EpiImportFile> selectedAcsmFiles = new HashSet<EpiImportFile>();
        /**
         * Canonical destination paths; onBookEvent matches books against them to shelve them.
         */
        ArrayList<String> copiedCanonicalPaths = new ArrayList<String>(); 
		@Override
		protected void onPreExecute() {
			
			setProgressBarIndeterminateVisibility(true);
			selectedAcsmFiles.clear();
			disableAllControls();

		}

		@Override
		protected void onPostExecute(Void nothing) {
			
			enableAllControls();
			isCopyTaskRunning = false;
			setProgressBarIndeterminateVisibility(false);
			// The collection takes in the copied books; onBookEvent then puts them on the shelf.
			myCollection.reset(false);
			// Always called: an empty set leads to the success dialog and a non-empty set starts
			// the queue.
			importACSMFiles(selectedAcsmFiles);
			if(selectedAcsmFiles.isEmpty()){
				setActivityTitle(getString(R.string.import_to_app), null);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
 			// The count covers only non-ACSM files while the total includes every selection; with
 			// 3 EPUBs and 2 ACSMs it shows 0 to 2 out of 5.
 			String progressMsg = String.format(getString(R.string.progress_message),values[0],selectedFiles.size());
			setActivityTitle(getString(R.string.importing),progressMsg);
		}
		
		@Override
		protected Void doInBackground(Void... args) {
		    isCopyTaskRunning = true;
            int progressCount = 0;
            copiedCanonicalPaths.clear();
            for (EpiImportFile file : selectedFiles) {
            	if(!file.getExtension().equalsIgnoreCase("acsm")){
            		publishProgress(progressCount);	
            		try {
						// The destination is the configured books directory plus the short name,
						// so files with the same name from different folders go to the same
						// target.
						File copyfile = new File(Paths.BooksDirectoryOption().getValue() +"/"+file.getShortName());
						EpiUtil.copyFile(file.javaFile(), copyfile, true);
						// One successful copy is enough for the activity to report OK.
						resultCode = RESULT_OK;
						synchronized (copiedCanonicalPaths) {
							copiedCanonicalPaths.add(copyfile.getCanonicalPath());
						}
					} catch (IOException e) {
						LogUtil.printStackTrace(e);
					}
            		// Counts failed copies too, so progress moves on after an IOException.
            		progressCount++;
            	}else{
            		selectedAcsmFiles.add(file);
            	}
			   }
			return null;
		}
		
		@Override
		protected void onCancelled() {
			isCopyTaskRunning = false;
			enableAllControls();
		}
	}

    /***********
     * IBOOKCOLLECTION METHODS
     ************/
	
	@Override
	public void onBuildEvent(IBookCollection.Status status) {
		
	}
	/***********
	 * BOOK EVENT
	 ****/
	 public void onBookEvent(BookEvent event, Book book) {
		   // Has two jobs: finishing a pending open whose path matches the reported book, and
		   // shelving books this activity copied.
		   try {
			   if (pendingAction != null &&pendingAction.fileToOpen.equals(book.File.getPath())) {
				 LogUtil.e(TAG, "onBookEvent " + event + " : "+book.File.getPath());
				 LogUtil.e(TAG, "pendingAction.fileToOpen " + pendingAction.fileToOpen);


				 // Only Adobe-plugin books complete the open; any other match leaves pendingAction
				 // waiting.
				 if (book.getPlugin().isAdobePlugin() && pendingAction != null) {

					 pendingAction.setBook(book);
					 pendingAction.run();
					 pendingAction = null;
				 }


			 }
		 } catch (Exception e) {
			 LogUtil.printStackTrace(e);
		 }
		 if(mCopyFilesTask!=null && mCopyFilesTask.copiedCanonicalPaths!=null && mCopyFilesTask.copiedCanonicalPaths.size()>0){
			 // Stays 0 when the key is absent or not numeric (the parse exception is caught),
			 // which turns shelving off.
			 int shelveId = 0;
			 try{
				shelveId = Integer.parseInt(EpiShelveTree.getShelveId(selectedTreeKey)); 
			 }catch (Exception e) {
				 LogUtil.printStackTrace(e);
			 }
			 LogUtil.E("copied file size"+mCopyFilesTask.copiedCanonicalPaths.size());
			 // Shelves only books copied here, only when a positive shelf id exists, and only if
			 // the book is not already on that shelf.
			 if(mCopyFilesTask.copiedCanonicalPaths.contains(book.File.getPath()) && shelveId >0 && book.getShelveId()!=shelveId){
				 myCollection.addBooksToShelve(Collections.singletonList(String.valueOf(book.getId())),shelveId);
			 }
		 }
	 }
	 
	 /*******
		 * HELPER METHOD
		 ****** */

	    private void hideAllUIComponents(){
	    	// Used for VIEW intents, which show only dialogs and never the browser.
	    	btnUp.setVisibility(View.GONE);
        	btnRefresh.setVisibility(View.GONE);
        	btnImport.setVisibility(View.GONE);
        	btnSelectAll.setVisibility(View.GONE);
        	getListView().setVisibility(View.GONE);
        	tvPath.setVisibility(View.GONE);
	    }
    
	    /**
	     * Holds the expected path until a book arrives, then shows the read/library prompt.
	     * Without a book, run does nothing.
	     */
	    private class BookOpenRunnable implements Runnable {
			String fileToOpen;
			Book book;

			BookOpenRunnable(String filePath) {
				LogUtil.e("fileToOpen", filePath);
				this.fileToOpen = filePath.replace("%20", " ");
			}
			void setBook(Book book) {
				// A mismatched book throws. onBookEvent checks the path first; in FulfillmentTask
				// the throw lands in the surrounding catch.
				if (!book.File.getPath().equals(fileToOpen)) {
					throw new RuntimeException(
							"book and filetoOpen are not sync");
				}
				this.book = book;
			}
			public void run() {
				if (book != null) {
					showOptionBox(book);
				}

			}

			@Override
			public String toString() {
				return "filePath " + fileToOpen + " book" + book;
			}
		}
	    
	    /**
	     * A null subtitle clears the subtitle line.
	     */
	    private void setActivityTitle(String title,String subTitle){
	    	getActionBar().setTitle(title);
	    	getActionBar().setSubtitle(subTitle);
	    }
	    
	    /**
	     * With endActivity set, the box cannot be cancelled and OK finishes the activity. Every
	     * other tracked dialog is dismissed first.
	     */
	    private void showErrorBox(String title,String message,final boolean endActivity){
	    	QustomDialogBuilder builder = new QustomDialogBuilder(this);
	          builder.setTitle((title == null ) ? getString(R.string.general_error) :title)
	          .setMessage(message);
	          builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
	          		{
	         		   @Override
			           public void onClick(DialogInterface dialog,int id) {
	        			   dialog.dismiss();
	        			   if(endActivity){
	        				   finish();
	        			   }
	        		   }
	          });
	  	   builder.setCancelable(!endActivity); 
	  	   dismissAlldialog();
	  	   mErrorDialog = builder.create();
	  	   mErrorDialog.show();
	    }
	    
	    /**
	     * A null cancelLabel leaves out the negative button. dismissListener is registered only
	     * when dismissable, and the dismiss listener fires on any dismissal, the buttons included.
	     */
	    private void showAlertBox (String title,String message,String okLabel,final Runnable okListener,
	    					String cancelLabel,final Runnable cancelListener,final boolean dismissable,final Runnable dismissListener){
	    	
	    	QustomDialogBuilder builder = new QustomDialogBuilder(this)
	        .setTitle(title)
	        .setMessage(message)
	        .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	 dialog.dismiss();
	            	 if(okListener!=null){
	            		 okListener.run();
	            	 }
	            }
	        });
	    
	    if(cancelLabel!=null){
	    	builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   if(cancelListener!=null){
		            		 cancelListener.run();
		            	 }
		           }
		       });
	    }
	    
	    
	    builder.setCancelable(dismissable);
	    dismissAlldialog();
        mOptionDialog = builder.create();
        mOptionDialog.setCancelable(dismissable);
        if(dismissable){
        	mOptionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(dismissListener!=null){
						dismissListener.run();
					}
				}
        	});
        }
       	mOptionDialog.show();
	}

	
	/**
	 * Not dismissable, so the user must pick: read closes this screen and opens the reader with
	 * the serialized book, or library reports OK and opens the library.
	 */
	private void showOptionBox(final Book book){
		final Runnable read =new Runnable(){
			@Override
			public void run() {
				 finish();
			       Intent intent = new Intent(EpiImportActivity.this,EpiReader.class);
		      		intent.setAction(EpiReader.ACTION_OPEN_BOOK);
					intent.putExtra(EpiReader.BOOK_KEY,SerializerUtil.serialize(book));
					startActivity(intent);
			}
		};
		final Runnable goLibrary =new Runnable(){
			@Override
			public void run() {
			setResult(RESULT_OK);
			finish();
			Intent i = new Intent(EpiImportActivity.this, EpiLibrary.class);
			startActivity(i);	
			}
		};
		showAlertBox(getString(R.string.success) , book.getTitle(), getString(R.string.read_now), read,
    			getString(R.string.go_library), goLibrary, false, null);
	}
	
	/**
	 * Closes and forgets each tracked dialog so that at most one of them is showing at a time.
	 */
	private void dismissAlldialog(){
		if(mAbortDialog!=null){
			mAbortDialog.dismiss();
			mAbortDialog = null;
		}
		if(mFulfillmentDialog!=null){
			mFulfillmentDialog.dismiss();
			mFulfillmentDialog = null;
		}
		if(mErrorDialog!=null){
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}
		if(mOptionDialog!=null){
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}
	}
	  
	/**
	 * Counts files not in the library; the select-all label compares this count with the selection
	 * size.
	 */
	private int getBooksCount(){
		  int books = 0;
		  for (EpiImportFile file : files) {
		       if(!file.isDirectory() && !file.isInLibrary())
			        books++;
		  }
		  return books;
	}
	    
	    
    /***********
     * COMPARATOR SORT FOLDERS
     ***********/
    public class SortFolderComparator implements Comparator<EpiImportFile> {
        /**
         * Orders directories before files and treats two of the same kind as equal; used after the
         * name sort, whose order stable sorting keeps.
         */
        @Override
        public int compare(EpiImportFile f1, EpiImportFile f2) {
            if (( f1.isDirectory() && f2.isDirectory() ) ||  ( !f1.isDirectory() && !f2.isDirectory() ) ) {
                return 0;
            }
            else if ( f1.isDirectory() && !f2.isDirectory() ) {
                return -1;
            }
            else {
                return 1;
            }
        }
    }
    /***********
     * NAME COMPARATOR SORTBY
     ***********/
    public class NameComparator implements Comparator<EpiImportFile> {
        /**
         * Case-sensitive String order, so capital letters sort before lowercase ones.
         */
        @Override
        public int compare(EpiImportFile f1, EpiImportFile f2) {
            return f1.getShortName().compareTo(f2.getShortName());
        }
    }
}
