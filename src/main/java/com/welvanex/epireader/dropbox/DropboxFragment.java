/*
 * Backs up a local reading folder to the linked Dropbox account from a fragment with no visible
 * UI. onStart gets the account manager, opens a DbxFileSystem when an account is linked, and
 * starts loader 0, whose DbxFolderLoader lists the Dropbox root. When that listing arrives,
 * onLoadFinished takes each top-level local entry not in ignoreList, and startDropboxBackup
 * recurses through it, creating missing Dropbox files and rewriting those whose size differs. The
 * file system handle is shared by these calls and shut down in onDetach.
 */
package com.welvanex.epireader.dropbox;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.Util.StorageUtil;
import com.lanvotor.android.util.LogUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This will archive all the books and some cover as backup
 */
public class DropboxFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<DbxFileInfo>>{

    private static final String  TAG = DropboxFragment.class.getName();


    private DbxFileSystem mDbxFileSystem;
    private DbxAccountManager mAccountManager;
    /// not to be backup
    ArrayList<String> ignoreList =  new ArrayList<String>(Arrays.asList(".EpiReader","Imported ACSM","thumbnails", "thumbs", "attachments"));

    HashMap<String, Long> dropboxFileMetaData ;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getActivity() is null when the fragment is not attached; then neither the file system
        // nor the load is set up.
        if( getActivity()!=null) {

            mAccountManager = EpiUtil.getAccountManager(getActivity());
            if( mAccountManager.hasLinkedAccount()) {
                try {
                    // On Unauthorized the handle stays null, and onLoadFinished tries to open it
                    // again before uploading.
                    mDbxFileSystem = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());
                } catch (DbxException.Unauthorized unauthorized) {
                }

            }
            else{
                LogUtil.i(TAG,"DBXAccount not linked");
            }
            doLoad(false);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // An empty, hidden view: the fragment exists for its lifecycle and loader, not for
        // display.
        View v = new View(getActivity());
        v.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        LogUtil.i(TAG,"attached to "+activity.getLocalClassName());
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the file system opened in onStart or onLoadFinished; it is only null here if
        // opening never succeeded.
        if( mDbxFileSystem !=null)
            mDbxFileSystem.shutDown();
        LogUtil.d(TAG, "deattached from activity ");

    }

    @Override
    public Loader<List<DbxFileInfo>> onCreateLoader(int id, Bundle args) {
        // Every loader id gets the same loader for the Dropbox root; args are ignored.
        return new DbxFolderLoader(getActivity(), mAccountManager, DbxPath.ROOT);
    }

    @Override
    public void onLoadFinished(Loader<List<DbxFileInfo>> loader, List<DbxFileInfo> data) {
        LogUtil.e("onLoadFinished", ""+data.size());
        List<String> fileNames = new ArrayList<String>();
        for(DbxFileInfo info : data){
            LogUtil.e("DBX file "+info.path.getName(),info.size+" long");
            if (!info.isFolder){
                fileNames.add(info.path.getName());

            }
        }


        /*******************
         *
         * Upload the local files to dropbox
         *
         */

        if( mDbxFileSystem == null){
            try {
                mDbxFileSystem = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());
            } catch (DbxException.Unauthorized unauthorized) {
                unauthorized.printStackTrace();
            }
        }

        // Uploading needs an open file system, a manager and a still-linked account; without all
        // three the listing is only logged.
        if ( mDbxFileSystem != null  && mAccountManager != null && mAccountManager.hasLinkedAccount() ){

            /*
             *  Prepare to push data to DBX
             */
            LogUtil.e("File Watcher service","Library loader finish with data size "+data.size());
            File readerFolder = new StorageUtil().getDigitalEditionsFolder();
            File[] folders = readerFolder.listFiles();
            // listFiles() returns null when the folder is missing or unreadable
            if (folders == null)
                return;

            // Top-level entries are filtered here; startDropboxBackup itself applies no ignore
            // rule.
            for (File f: folders){
                if(! ignoreList.contains(f.getName()))
                    startDropboxBackup(readerFolder.getAbsolutePath(),f);
                else
                    LogUtil.i("ignore file ",f.getName());
            }
        }
    }


    /**
     * Depth-first walk that mirrors one local file, or every file under one directory, to Dropbox
     * at its path relative to rootFolderAbsolutePath.
     */
    private void startDropboxBackup(String rootFolderAbsolutePath,File fileOrDirectory){

        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children)
                    startDropboxBackup(rootFolderAbsolutePath,child);
            }
            // Directories make no Dropbox call of their own; only files reach the upload code
            // below, so an empty or unreadable directory adds nothing.
            return;
        }

        try {
            String dbxParentFolder = fileOrDirectory.getParent();
            LogUtil.e(TAG,dbxParentFolder);
            // Strips the local root to get the Dropbox folder: with root "/root" and file
            // "/root/Books/a.epub", the parent "/root/Books" becomes "/Books" and the path
            // "/Books/a.epub"; a file directly in the root gives "" and so "/a.epub".
            dbxParentFolder = dbxParentFolder.replace(rootFolderAbsolutePath, "");
            // URL-encodes the name, so a local "a b.epub" is stored in Dropbox as "a+b.epub"; only
            // the name is encoded, not the folder part.
            String encodedFileName = URLEncoder.encode(fileOrDirectory.getName(),"UTF-8");

            DbxPath dbxPath = new DbxPath(dbxParentFolder+"/"+encodedFileName);
            LogUtil.i("dbxpath to be created or opened",dbxPath.toString());
            DbxFile mFile = null;
                Log.d(TAG, "write start");
                try {
                    // Throws NotFound when no entry exists at this path, which leads to the create
                    // branch.
                    DbxFileInfo info = mDbxFileSystem.getFileInfo(dbxPath);
                    // only create or open if file's not folder and the dropbox file size is different than the local file
                    if( ( !info.isFolder )  && ( info.size != fileOrDirectory.length())) {
                        mFile = mDbxFileSystem.open(dbxPath);
                    }
                } catch (DbxException.NotFound e) {
                    // A newly created file always has mFile set and is therefore always written.
                    mFile = mDbxFileSystem.create(dbxPath);
                    LogUtil.i(TAG, "creating new file");
                }

                if( mFile!=null) {
                    try {
                        mFile.writeFromExistingFile(fileOrDirectory, false);
                    }catch(Exception e){
                        LogUtil.printStackTrace(e);
                    }
                    // Reached whether or not the write threw an Exception, so the Dropbox file
                    // handle is closed either way.
                    mFile.close();

                }else{
                    Log.d(TAG,"No need for creating file "+dbxPath);
                }
                Log.d(TAG, "write done");

        } catch (DbxException e) {
            // A DbxException from getFileInfo, open or create skips only this file; the caller's
            // loop goes on with its siblings.
            Log.e("Library","failed to open or create file.",e);
        } catch (UnsupportedEncodingException e) {
        }


    }

    @Override
    public void onLoaderReset(Loader<List<DbxFileInfo>> loader) {
    }


    /**
     * Either restarts or starts a loader, depending on the reset flag. A loader
     * that is restarted will enter the onLoadFinished() method.
     *
     * @param reset True if the loader should be restarted
     */
    private void doLoad(boolean reset) {
        if (mAccountManager.hasLinkedAccount()) {
            LogUtil.i(TAG, "loading is called with "+reset+" "+mAccountManager.getLinkedAccount().getUserId());

            if (reset) {
                getLoaderManager().restartLoader(0, null, this);
            } else {
                // initLoader reuses an existing loader 0, so onLoadFinished may run with an
                // already loaded listing rather than a fresh one.
                getLoaderManager().initLoader(0, null, this);
            }
        }else{
            LogUtil.i("doLoad ", "not loading .. no linked account ");
        }
    }
}
