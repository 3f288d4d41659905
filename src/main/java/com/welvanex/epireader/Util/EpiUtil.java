/*
 * Holds helpers for copying and hashing files and for the app's self-update flow. getUpdate
 * fetches a JSON list for the installed version code and stores the first entry's link and version
 * in SessionStore. downloadUpdate then queues that link with the system DownloadManager and saves
 * the returned id. CheckDownloadStatus looks up a download in the same DownloadManager queue by
 * id, and isURLCurrentlyDownloading looks one up by URL.
 */
package com.welvanex.epireader.Util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.welvanex.epireader.R;
import com.welvanex.epireader.UpdateDownloadReceiver;
import com.lanvotor.android.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Formatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EpiUtil {
	
	public final static String db_appKey = "YOUR_DROPBOX_APP_KEY";
	public final static String db_appSecret = "YOUR_DROPBOX_APP_SECRET";
	
	public final static boolean isDropboxEnabled = true;
	
	/**
	 * Applied only as the connect timeout in getUpdate.
	 */
	public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;
	
	/**
	 * Base of the update check address; getUpdate appends API_APP_NAME, "/", the installed version
	 * code and ".json".
	 */
	public static String UPDATE_URL = "http://updates.example/checkUpdate/";
	
	public static String API_APP_NAME = "EpiReader";
	
	
	
	/**
	 * Passes the application context rather than the caller's context.
	 */
	public static DbxAccountManager getAccountManager(Context context){
		return DbxAccountManager.getInstance(context.getApplicationContext(), db_appKey, db_appSecret);	
	}

	/**
	 * Removes one trailing "." plus extension, matching case exactly; the extension is given
	 * without the dot. Example: "pdf" with "book.pdf" gives ending ".pdf", cut index 8 - 4 = 4,
	 * result "book", while "book.PDF" is returned unchanged.
	 */
	public static String stripExtension(String extension, String filename) {
		String ending = "." + extension;
		if (filename.endsWith(ending)) {
			int i = filename.length() - ending.length();
			filename = filename.substring(0, i);
		}
		return filename;
	}
	
	/**
	 * Returns the file that now holds the data: destFile after a copy, or sourceFile unchanged
	 * when the two are equal. The destination is created first if it is missing, and any
	 * IOException reaches the caller after both channels are closed.
	 */
	public static File copyFile(File sourceFile,
            File destFile, boolean deleteSourceFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        if(!sourceFile.equals(destFile)) {
            FileChannel source = null;
            FileChannel destination = null;
            try {
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(destFile).getChannel();
                // Copies from position 0 up to the source's current size into the destination,
                // which the FileOutputStream has just truncated.
                destination.transferFrom(source, 0, source.size());
                sourceFile = destFile;
            } finally {
                if(source != null) {
                    source.close();
                }
                if(destination != null) {
                    destination.close();
                }
            }
           
        }
        return sourceFile;
    }
	
	
	/**
	 * Throws on a missing package, a network or read failure, malformed JSON or a body that is not
	 * an array, and then no check time is saved, so needUpdate stays true. An empty array or a
	 * first entry without "download" returns null. If "version" is missing, the link is still
	 * returned but nothing is stored.
	 */
	public static String getUpdate(Context context)throws Exception {
		PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		int versionNumber = pinfo.versionCode;
		String url = UPDATE_URL + API_APP_NAME + "/" + versionNumber + ".json";
		LogUtil.d("checking update", "checking update with : " + url);
		URLConnection conn = new URL(url).openConnection();

		conn.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
		InputStream in = conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder total = new StringBuilder();
		String line;
		// readLine drops the line breaks, so the lines are joined with nothing between them before
		// parsing.
		while ((line = reader.readLine()) != null) {
			total.append(line);
		}
		reader.close();
		String json = total.toString();
		LogUtil.D("___RESPONSE FROM  checking update info  ______"+json);
		
		JSONArray responseObj = (JSONArray) new JSONTokener(json).nextValue();
		String download_link = null;
			
		JSONObject responseInfo;
		// Any failure while reading the first entry is logged and swallowed, keeping whatever link
		// was read before the failure.
		try {
			responseInfo = responseObj.getJSONObject(0);
			download_link = responseInfo.getString("download");
            int update_version = responseInfo.getInt("version");

			SessionStore.saveUpdateDownloadLink(download_link, update_version, context);
		} 
		catch (Exception ex) {
			LogUtil.printStackTrace(ex);
		}
		
		// Saved after every successful fetch, parsed or not, which keeps needUpdate false for the
		// next day.
		SessionStore.saveLatestCheckTime((new Date()).getTime(), context);
		
		return download_link;

	}

    /**
     * Queues download_link into the APK folder as "<update_version>.apk", so version 42 becomes
     * "42.apk". It then stores the enqueue id in SessionStore and enables UpdateDownloadReceiver.
     */
    public static void downloadUpdate(Context context, String download_link, int update_version){

        DownloadManager dm= (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(download_link));

        StorageUtil storageUtil= new StorageUtil();
		File outputFile = new File(storageUtil.getAPKFolder() + "/" +update_version+ ".apk");
        // A leftover file for the same version is removed first, so the new download takes its
        // place.
        if (outputFile.exists()) {
            outputFile.delete();
        }


        request.setDestinationUri(Uri.fromFile(outputFile));
        request.setTitle(context.getString(R.string.epireader));
        request.setDescription(String.format(context.getString(R.string.downloading_update), update_version));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // The id is kept so this download can be found again, as CheckDownloadStatus does by id.
        long ref = dm.enqueue(request);
        SessionStore.saveDownloadReference(ref, context);

        UpdateDownloadReceiver.enableReceiver(context);
    }

    /**
     * Copies the stream into the named file in 1 KB chunks and returns true only if every read and
     * write succeeded. The input stream is left open for the caller to close.
     */
    public static boolean downloadFileFromStream(String filename, InputStream is) {
        boolean downloadedFile = false;
        FileOutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(filename);

            int count = 0;
            byte data[] = new byte[1024];
            // The write comes before the read, so the first pass writes zero bytes and the -1
            // returned at end of stream is never written.
            while (count != -1) {
                fileOut.write(data, 0, count);
                count = is.read(data, 0, data.length);
            }

            downloadedFile = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try {
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return downloadedFile;
    }

    /**
     * Looks up one download by id and shows its status as a long toast, and an unknown id yields
     * no row and no toast. A reason that is not in the inner switches leaves the text empty, for
     * example "PAUSED: ".
     */
    public static void CheckDownloadStatus(Context context, long ref){

        DownloadManager dm= (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(ref);

        Cursor c=dm.query(query);
        if(c.moveToFirst()){
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(columnIndex);
            int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = c.getInt(columnReason);

            switch(status){
                case DownloadManager.STATUS_PAUSED:
                    String pause_sReason = "";
                    switch(reason){
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            pause_sReason = "PAUSED_QUEUED_FOR_WIFI";
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            pause_sReason = "PAUSED_UNKNOWN";
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            pause_sReason = "PAUSED_WAITING_FOR_NETWORK";
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            pause_sReason = "PAUSED_WAITING_TO_RETRY";
                            break;
                    }
                    Toast.makeText(context, "PAUSED: "+pause_sReason,
                            Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_PENDING:
                    Toast.makeText(context, "PENDING", Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Toast.makeText(context, "RUNNING", Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Toast.makeText(context, "SUCCESSFUL", Toast.LENGTH_LONG).show();
                    break;
                case DownloadManager.STATUS_FAILED:
                    String failedReason = "";
                    switch(reason){
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            failedReason = "ERROR_CANNOT_RESUME";
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            failedReason = "ERROR_DEVICE_NOT_FOUND";
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            failedReason = "ERROR_FILE_ALREADY_EXISTS";
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            failedReason = "ERROR_FILE_ERROR";
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            failedReason = "ERROR_HTTP_DATA_ERROR";
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            failedReason = "ERROR_INSUFFICIENT_SPACE";
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            failedReason = "ERROR_TOO_MANY_REDIRECTS";
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            failedReason = "ERROR_UNHANDLED_HTTP_CODE";
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            failedReason = "ERROR_UNKNOWN";
                            break;
                    }
                    Toast.makeText(context, "FAILED: "+failedReason,
                            Toast.LENGTH_LONG).show();
                    break;
            }



        }
        c.close();

    }

	
	/**
	 * Returns true if any paused, pending or running download has this URL, compared without
	 * regard to case. The status constants are bit flags, so OR-ing them filters for all three
	 * states at once.
	 */
	public static boolean isURLCurrentlyDownloading(Context context, String url){
		DownloadManager dm= (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus((DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING));

		Cursor c=dm.query(query);
		while(c.moveToNext()){
		    int columnURL = c.getColumnIndex(DownloadManager.COLUMN_URI);
		    
		    String urlDownload = c.getString(columnURL);
		    
		    if(urlDownload.equalsIgnoreCase(url)){
		    	// Closed here because the return skips the close after the loop.
		    	c.close();
		    	return true;
		    }
		   
		}
		
		c.close();
		return false;
		
	}

	/**
	 * Feeds the file to SHA-256 in 2 KB blocks and returns the digest as 64 uppercase hex
	 * characters. An I/O error or a missing algorithm gives null.
	 */
	public static String createSHA256Hash(File file) {
		MessageDigest digest;
		InputStream input = null;
		try {
			int len;
			digest = MessageDigest.getInstance("SHA-256");
			input = new FileInputStream(file);
			byte[] buffer = new byte[2048];
			while ((len = input.read(buffer)) != -1)
				digest.update(buffer, 0, len);
			Formatter formatter = new Formatter();
			for (byte b : digest.digest())
				formatter.format("%02X", b & 0xFF);
			String result = formatter.toString();
			formatter.close();
			return result;
		} catch (IOException ex) {
			return null;
		} catch (NoSuchAlgorithmException ex) {
			return null;
		} finally {
			// A failure on close is ignored, so it cannot replace the hash or the null already
			// being returned.
			if (input != null)
				try {
					input.close();
				} catch (IOException ex) {
				}
		}
	}
	
	

}
