// Stand-in for the Dropbox Sync/Datastore SDK: a plain sign-in; the link state is kept in
// SharedPreferences and listeners hear each change on the main thread.
package com.dropbox.sync.android;

import java.util.LinkedHashSet;
import java.util.Set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class DbxAccountManager {
	public interface AccountListener {
		void onLinkedAccountChange(DbxAccountManager mgr, DbxAccount acct);
	}

	private static final String PREFS = "dropbox-account";
	private static final String KEY_LINKED = "linked";
	private static DbxAccountManager sInstance;

	final Context mContext;
	private final SharedPreferences mPrefs;
	private final DbxAccount mAccount;
	private final Set<AccountListener> mListeners = new LinkedHashSet<AccountListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private DbxAccountManager(Context appContext) {
		mContext = appContext;
		mPrefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mAccount = new DbxAccount(this);
	}

	/**
	 * appKey and appSecret are ignored here, whereas the SDK needs them to identify the app to
	 * Dropbox.
	 */
	public static synchronized DbxAccountManager getInstance(Context appContext, String appKey, String appSecret) {
		Context context = appContext.getApplicationContext();
		if (sInstance == null || sInstance.mContext != context) {
			sInstance = new DbxAccountManager(context);
		}
		return sInstance;
	}

	public boolean hasLinkedAccount() {
		return mPrefs.getBoolean(KEY_LINKED, false);
	}

	public DbxAccount getLinkedAccount() {
		return hasLinkedAccount() ? mAccount : null;
	}

	/**
	 * Marks the account linked before any sign-in, whereas the SDK links only after the user
	 * approves access in its link flow.
	 */
	public void startLink(Activity activity, int requestCode) {
		setLinked(true);
		activity.startActivityForResult(new Intent(activity, DbxLinkActivity.class), requestCode);
	}

	public void unlink() {
		setLinked(false);
	}

	public synchronized void addListener(AccountListener l) {
		mListeners.add(l);
	}

	public synchronized void removeListener(AccountListener l) {
		mListeners.remove(l);
	}

	private void setLinked(boolean linked) {
		mPrefs.edit().putBoolean(KEY_LINKED, linked).commit();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AccountListener[] listeners;
				synchronized (DbxAccountManager.this) {
					listeners = mListeners.toArray(new AccountListener[mListeners.size()]);
				}
				for (AccountListener l : listeners) {
					l.onLinkedAccountChange(DbxAccountManager.this, mAccount);
				}
			}
		});
	}
}
