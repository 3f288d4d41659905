/*
 * Keeps one static component chosen by init and sends every lookup as a web-search intent whose
 * query extra carries the text; init must run before a lookup for the remembered component to be
 * used.
 */
package com.lanvotor.android.epireader;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Looks words up: a word goes to the first installed activity that answers a search for it, found
 * once by init; with none found the system chooser is shown.
 */
public abstract class DictionaryUtil {
	private static ComponentName ourDictionary;

	public static void init(Activity activity) {
		// Once a component is found it is kept for the process; when none was found, each later
		// init queries again.
		if (ourDictionary == null) {
			// An empty query is enough to find which activities accept the action.
			final List<ResolveInfo> found = activity.getPackageManager().queryIntentActivities(lookupIntent(""), 0);
			if (!found.isEmpty()) {
				final ResolveInfo info = found.get(0);
				ourDictionary = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
	}

	static void openTextInDictionary(Activity activity, String text) {
		final Intent intent = lookupIntent(text);
		if (ourDictionary != null) {
			activity.startActivity(intent.setComponent(ourDictionary));
		} else {
			// With no remembered component, an untitled chooser lets the user pick a handler each
			// time.
			activity.startActivity(Intent.createChooser(intent, null));
		}
	}

	private static Intent lookupIntent(String text) {
		return new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text);
	}
}
