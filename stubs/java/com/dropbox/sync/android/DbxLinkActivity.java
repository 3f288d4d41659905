// Stand-in for the Dropbox Sync/Datastore SDK: the link screen; the account is already linked by
// DbxAccountManager.startLink, so it reports success to its caller at once.
package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;

public class DbxLinkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
