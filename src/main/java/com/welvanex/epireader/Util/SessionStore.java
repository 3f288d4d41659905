/*
 * Keeps the app's small persistent settings in one private SharedPreferences file, with a save and
 * a get for each value. Every save commits synchronously and returns whether the commit succeeded,
 * and every get returns a fixed default when nothing is stored. The update flow shares several
 * entries: getUpdate saves the check time, link and version, needUpdate compares that time with
 * now, and downloadUpdate stores the download id. The InkCase size pair is read and written
 * through the application context in multi-process mode.
 */
package com.welvanex.epireader.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Date;

public class SessionStore {
	/**
	 * Public, unlike the other keys, so code outside this class can address the same entries.
	 */
	public static final String InkCaseW = "InkCaseWidth";
	public static final String InkCaseH = "InkCaseHeight";
	/**
	 * Name of the preferences file that every method here reads and writes.
	 */
	private static final String KEY = "epireader-pref";
	/**
	 * Key strings are what is stored on disk; changing one leaves values saved under the old text
	 * unreachable.
	 */
	private static final String LATEST_CHECK = "latest_time";
	private static final String APK_LINK = "apk_link";
	private static final String APK_VERSION = "apk_version";
	private static final String SKIP_APK_VERSION = "skip_apk_version";
	private static final String LAST_VERSION = "version";
	private static final String NUM_COLUMNS = "num_columns";
	private static final String SORT_KEY = "sort";
	private static final String CONN_RECEIVER_ENABLED = "conn_receiver_enabled";
	private static final String DROPBOX_FILTER = "dropbox_filter";
	private static final String REFLOW_WARNING = "reflow_waring";
	private static final String SAMPLE_BOOK_COPIED = "sample_copied";
	private static final String DOWNLOAD_REFERENCE = "download_reference";

	/**
	 * commit writes before returning, so the boolean reports whether the time was actually stored.
	 */
	public static boolean saveLatestCheckTime(long time, Context context){
	    SharedPreferences preferences = context.getSharedPreferences(
			    KEY, Context.MODE_PRIVATE);
		
	    SharedPreferences.Editor edit = preferences.edit();
	    edit.putLong(LATEST_CHECK, time);
	    if (edit.commit()) 
	    	return true;
	    
		return false;
	}
	
	public static long getLatestCheckTime(Context context){
		SharedPreferences preferences = context.getSharedPreferences(
				KEY, Context.MODE_PRIVATE);
		
		// 0 when no check has ever been saved, which makes needUpdate true on first run.
		long time = preferences.getLong(LATEST_CHECK, 0);
		
		return time;
	}
	
	/**
	 * Link and version go in one commit, so both are stored or neither is.
	 */
	public static boolean saveUpdateDownloadLink(String link, int version, Context context){
	    SharedPreferences preferences = context.getSharedPreferences(
			    KEY, Context.MODE_PRIVATE);
		
	    SharedPreferences.Editor edit = preferences.edit();
	    edit.putString(APK_LINK, link);
	    edit.putInt(APK_VERSION, version);
	    if (edit.commit()) 
	    	return true;
	    
		return false;
	}
	
	public static String getUpdateDownloadLink(Context context){
		SharedPreferences preferences = context.getSharedPreferences(
				KEY, Context.MODE_PRIVATE);
		
		// null until getUpdate has saved a link.
		String link = preferences.getString(APK_LINK, null);
		
		return link;
	}
	
	public static int getUpdateVersion(Context context){
		SharedPreferences preferences = context.getSharedPreferences(
				KEY, Context.MODE_PRIVATE);
		
		// 0 when no update version has been saved.
		int versionCode = preferences.getInt(APK_VERSION, 0);
		
		return versionCode;
	}

    public static boolean saveSkipVersion(int versionCode, Context context){
        SharedPreferences preferences = context.getSharedPreferences(
                KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(SKIP_APK_VERSION, versionCode);

        // Saving overwrites any earlier value, so only one skipped version is kept.
        if (edit.commit())
            return true;

        return false;
    }

    public static int getSkipVersion(Context context){
        SharedPreferences preferences = context.getSharedPreferences(KEY,
                Context.MODE_PRIVATE);

        int versionCode = preferences.getInt(SKIP_APK_VERSION, 0);

        return versionCode;
    }
	
	/**
	 * True when more than a day has passed since the last saved check. Example: a check 25 hours
	 * ago gives a difference above DateUtils.DAY_IN_MILLIS and returns true, while exactly 24
	 * hours returns false. A stored time later than now gives a negative difference and false.
	 */
	public static boolean needUpdate(Context context){
		Long lastTime =  getLatestCheckTime(context);
		Long current_time = (new Date()).getTime();
		
		// more than one day since the last check
		if(current_time - lastTime > DateUtils.DAY_IN_MILLIS)
			return true;
		
		return false;
	}
	
	public static boolean saveLastVersion(int version, Context context){
		SharedPreferences preferences = context.getSharedPreferences(
				KEY, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(LAST_VERSION, version);
		
		if (edit.commit()) 
			return true;
		
		return false;
	}
	
	public static int getLastVersion(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		
		// 0 when no version has been saved.
		int version = preferences.getInt(LAST_VERSION, 0);
		
		return version;
	}

	public static boolean saveDownloadReference(long ref, Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = preferences.edit();
		// A new id replaces the earlier one, so only the most recently queued download is tracked.
		edit.putLong(DOWNLOAD_REFERENCE, ref);
		
		if (edit.commit())
			return true;
		return false;
	}
	
	public static long getDownloadReference(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		
		// -2 when no download id has been saved.
		return preferences.getLong(DOWNLOAD_REFERENCE, -2);
		
	}

	public static boolean saveNumColumn(int numColumn, Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(NUM_COLUMNS, numColumn);
		
		if (edit.commit())
			return true;
		return false;
	}
	
	public static int getNumColumn(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				KEY, Context.MODE_PRIVATE);
		
		// One column unless another count was saved.
		int numCol = preferences.getInt(NUM_COLUMNS, 1);
		
		return numCol;
	}
	
	public static boolean saveSortPreferenceIndex(int sortIndex, Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(SORT_KEY, sortIndex);
		
		if (edit.commit())
			return true;
		return false;
	}
	
	public static int getSortPreferenceIndex(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);

		// Sort index 2 unless the user saved another.
		int sortIndex = preferences.getInt(SORT_KEY, 2);

		return sortIndex;
	}

	public static boolean saveSampleBooksCopied(boolean copied, Context context) {
		 SharedPreferences preferences = context.getSharedPreferences(KEY,
		 Context.MODE_PRIVATE);
		
		 SharedPreferences.Editor edit = preferences.edit();
		 edit.putBoolean(SAMPLE_BOOK_COPIED, copied);
		
		 if (edit.commit())
			 return true;
		 return false;
	}
	
	public static boolean getSampleBooksCopied(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);

		// false until the sample books are recorded as copied.
		boolean copied = preferences.getBoolean(SAMPLE_BOOK_COPIED, false);

		return copied;
	}
	
	public static boolean saveConnReceiverEnabled(boolean enabled, Context context){
		 SharedPreferences preferences = context.getSharedPreferences(KEY,
		 Context.MODE_PRIVATE);
		
		 SharedPreferences.Editor edit = preferences.edit();
		 edit.putBoolean(CONN_RECEIVER_ENABLED, enabled);
		
		 if (edit.commit())
			 return true;
		 return false;
	}
	
	public static boolean isConnReceiverEnabled(Context context) {
		 SharedPreferences preferences = context.getSharedPreferences(KEY,
		 Context.MODE_PRIVATE);
		
		 // Off unless it was saved as enabled.
		 boolean enabled = preferences.getBoolean(CONN_RECEIVER_ENABLED, false);
		
		 return enabled;
	}
	
	public static boolean saveDropboxFilter(int filterIndex, Context context){
		 SharedPreferences preferences = context.getSharedPreferences(KEY,
		 Context.MODE_PRIVATE);
		
		 SharedPreferences.Editor edit = preferences.edit();
		 edit.putInt(DROPBOX_FILTER, filterIndex);
		
		 if (edit.commit())
			 return true;
		 return false;
	}
	
	public static int getDropboxFilter(Context context) {
		 SharedPreferences preferences = context.getSharedPreferences(KEY,
		 Context.MODE_PRIVATE);
		
		 // Filter index 0 unless another was saved.
		 int filterIndex = preferences.getInt(DROPBOX_FILTER, 0);
		
		 return filterIndex;
	}
	
	public static boolean saveShowReflowWarning(boolean show, Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,
		 Context.MODE_PRIVATE);
		
		 SharedPreferences.Editor edit = preferences.edit();
		 edit.putBoolean(REFLOW_WARNING, show);
		
		 if (edit.commit())
			 return true;
		 return false;
	}
	
	public static boolean showReflowWarning(Context context){
		SharedPreferences preferences = context.getSharedPreferences(KEY,
		 Context.MODE_PRIVATE);
		
		 // The warning is shown by default until it is saved as false.
		 boolean show = preferences.getBoolean(REFLOW_WARNING, true);
		
		 return show;
	}


	


	/**
	 * Reads through the application context with MODE_MULTI_PROCESS so that writes from another
	 * process of the app are picked up; 600 when unset.
	 */
	public static int getInkCaseWidth(Context context){
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
				KEY, Context.MODE_MULTI_PROCESS);

        return prefs.getInt(InkCaseW, 600);
	}

	public static boolean putInkCaseWidth(Context context, int width){
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
				KEY, Context.MODE_MULTI_PROCESS);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(InkCaseW, width);

		// Returns the commit result directly, with the same meaning as the other saves.
		return edit.commit();
	}

	public static int getInkCaseHeight(Context context){
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
				KEY, Context.MODE_MULTI_PROCESS);

        // 800 when unset, pairing with the 600 width default.
        return prefs.getInt(InkCaseH, 800);
	}
	
	public static boolean putInkCaseHeight(Context context, int height){
		SharedPreferences prefs =context.getApplicationContext() .getSharedPreferences(
				KEY, Context.MODE_MULTI_PROCESS);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(InkCaseH, height);

		return edit.commit();
	}
}
