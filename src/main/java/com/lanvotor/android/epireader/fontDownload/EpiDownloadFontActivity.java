/*
 * Lets the user download fonts from two swiped pages, free first and premium second, each an
 * EpiDownloadFontFrag that learns from its arguments which list it shows. The activity is the
 * fragments' premium listener. isUserPremium asks Purchases about the premium_fonts purchase, and
 * onPremiumClick starts that purchase, then either sends UPDATE_UI_BROADCAST locally or shows a
 * failure message.
 */
package com.lanvotor.android.epireader.fontDownload;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.welvanex.epireader.EpiTrackedFragmentActivity;
import com.welvanex.epireader.R;
import com.lanvotor.android.util.UIUtil;

import stubs.billing.Purchases;

/**
 * The free fonts on the first page, the premium fonts on the second; premium is a purchase.
 */
public class EpiDownloadFontActivity extends EpiTrackedFragmentActivity implements
		EpiDownloadFontFrag.OnPremiumClickListener {

	/**
	 * The one purchase id, used both to check ownership and to buy.
	 */
	static final String PREMIUM_FONTS = "premium_fonts";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epi_download_font_activity);

		final String[] titles = { getString(R.string.free_fonts), getString(R.string.premium_fonts) };
		ViewPager pager = (ViewPager) findViewById(R.id.font_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				// Only position 1 is the premium list, matching the order of titles.
				args.putBoolean(EpiDownloadFontFrag.FRAGMENT_PREMIUM, position == 1);
				EpiDownloadFontFrag frag = new EpiDownloadFontFrag();
				frag.setArguments(args);
				return frag;
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
	}

	@Override
	public boolean isUserPremium() {
		return Purchases.isPurchased(PREMIUM_FONTS);
	}

	@Override
	public void onPremiumClick() {
		// On true the open lists are told to refresh; on false only a message is shown.
		if (Purchases.purchase(this, PREMIUM_FONTS)) {
			// both lists hide the purchase button and allow the premium downloads
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(EpiDownloadFontFrag.UPDATE_UI_BROADCAST));
		} else {
			UIUtil.showMessageText(this, getString(R.string.purchase_failed));
		}
	}
}
