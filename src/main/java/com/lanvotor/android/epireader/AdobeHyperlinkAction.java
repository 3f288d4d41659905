/*
 * Opens the link highlighted in the Adobe text view in an external viewer, and is enabled only
 * while a highlighted link exists.
 */
package com.lanvotor.android.epireader;

import android.content.Intent;
import android.net.Uri;

import com.lanvotor.epireader.fbreader.EpiReaderApp;

class AdobeHyperlinkAction extends FBAndroidAction
{
    AdobeHyperlinkAction(EpiReader baseActivity, EpiReaderApp epiReader)
    {
        super(baseActivity, epiReader);
    }

    @Override
    public boolean isEnabled()
    {
        return Reader.getAdobeTextView().getHighlightLink() != null;
    }

    @Override
    protected void run(Object... params)
    {	
		// The link text becomes an ACTION_VIEW intent, so the system picks the app that handles
		// it.
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(Reader.getAdobeTextView().getHighlightLink()));
		BaseActivity.startActivity(intent);
    }
}
