/*
 * Receives the system search intent and forwards a non-empty query to the library activity under a
 * custom start-search action. It then finishes in every case, so a null or empty query, or any
 * other action, only closes it.
 */
package com.welvanex.epireader;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

public class EpiLibrarySearchActivity extends EpiTrackedActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final Intent intent = getIntent();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String pattern = intent.getStringExtra(SearchManager.QUERY);
            if (pattern != null && pattern.length() > 0) {
                Intent newIntent = new Intent("action.epireader.library.start-search", null, this, EpiLibrary.class);
                newIntent.putExtra(SearchManager.QUERY, pattern);
                startActivity(newIntent);
            }
        }
        finish();
    }
}
