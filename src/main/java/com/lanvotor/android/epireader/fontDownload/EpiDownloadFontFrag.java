/*
 * Lists downloadable fonts from the bundled fonts/fonts.json asset and lets the user download or
 * delete each one, keeping either the premium or the free entries depending on a fragment
 * argument. On each resume, queueRefreshUI has a runnable rebuild epiFonts and then post a message
 * to myHandler, and the handler rebuilds the list adapter. Each row's button asks EpiFont for its
 * current state, and clicks either enqueue a DownloadManager request or confirm a file deletion.
 * Download-complete broadcasts and deletions trigger a full reload, while the local
 * UPDATE_UI_BROADCAST only rebuilds the adapter from the current list.
 */
package com.lanvotor.android.epireader.fontDownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epireader.Paths;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpiDownloadFontFrag extends ListFragment implements
		View.OnClickListener {

	/**
	 * Argument key read in onCreate; true selects the premium catalog entries and shows the
	 * premium button and message.
	 */
	public static final String FRAGMENT_PREMIUM = "fragPremium";

	/**
	 * Replaced as a new list by every readJSON call; the adapter and click handling index into
	 * whichever list is current.
	 */
	ArrayList<EpiFont> epiFonts;

	/**
	 * Local broadcast action; receiving it rebuilds the adapter without re-reading the asset.
	 */
	public static final String UPDATE_UI_BROADCAST = "updateUI";
	MyAdapter mAdapter;
	private DownloadReceiver mDownloadReceiver;
	AlertDialog deleteDialog;
	private boolean isPremiumFragment;
	OnPremiumClickListener mCallback;
	Button btnPremium;
	TextView tvPremiumMsg;

	private static final int MSG_SHOW_ERROR_AND_QUIT = 1;
	private static final int MSG_UPDATE_UI = 0;
	/**
	 * Receives the outcome of the catalog runnable so that updateUI, or the error path, runs
	 * through this handler instead of inside the runnable.
	 */
	MyInnerHandler myHandler = new MyInnerHandler(this);

	// Container Activity must implement this interface
	public interface OnPremiumClickListener {
		public void onPremiumClick();

		public boolean isUserPremium();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity supplies the premium state and the purchase action, so a host
			// without the interface fails here, at attach time.
			mCallback = (OnPremiumClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPremiumClickListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bnd = this.getArguments();
		// Arguments must be supplied before onCreate; a bundle without the key reads as false,
		// which selects the free list.
		isPremiumFragment = bnd.getBoolean(FRAGMENT_PREMIUM);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.epi_font_download, container, false);

		btnPremium = (Button) v.findViewById(R.id.btnPremium);
		tvPremiumMsg = (TextView) v.findViewById(R.id.tvPremiumMsg);
		// Only the premium list shows the purchase prompt; updateUI hides it again once the host
		// reports the user as premium.
		if (isPremiumFragment) {
			btnPremium.setOnClickListener(this);
			btnPremium.setVisibility(View.VISIBLE);
			tvPremiumMsg.setVisibility(View.VISIBLE);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so both receivers are only active while the
		// fragment is resumed.
		mDownloadReceiver = new DownloadReceiver();
		getActivity().registerReceiver(mDownloadReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Reloads on every resume, so downloads finished or files removed while paused show up in
		// the list.
		queueRefreshUI();

		// register intent to inform UI
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter(UPDATE_UI_BROADCAST));

	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismissed on pause so the confirmation dialog does not outlive the visible fragment;
		// showDeleteDialog sets it again.
		if (deleteDialog != null) {
			deleteDialog.dismiss();
			deleteDialog = null;
		}
		// unregister broadcast receiver for ongoing downloads
		getActivity().unregisterReceiver(mDownloadReceiver);

		// unregister inform UI broadcast
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mMessageReceiver);

	}

	/**
	 * Any system download-complete broadcast, not only one for a font, triggers a full reload of
	 * the catalog.
	 */
	private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			LogUtil.e("receive broadcast", intent.toString());
			queueRefreshUI();

		}
	}

	/**
	 * Returns true only when a request was enqueued; on the premium list a non-premium user gets
	 * the purchase message instead, and the free list is never gated.
	 */
	private boolean downloadFont(Context context, String fileName,
			String downloadLink) {
		boolean downloadStarted = false;
		if (
				mCallback.isUserPremium() == false
				&& isPremiumFragment  
		) {

			UIUtil.showMessageText(getActivity(),
					getString(R.string.purchase_premium_msg));

		} else {

			DownloadManager dm = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLink));
			// Same fonts-directory path that EpiFont.getFontState and the delete dialog check, so
			// a finished download reads as DOWNLOADED.
			File destFile = new File(Paths.FontsDirectoryOption().getValue()
					+ "/" + fileName);
			request.setDestinationUri(Uri.fromFile(destFile));
			request.setTitle(context.getString(R.string.epireader));
			request.setDescription(context.getString(R.string.downloading)
					+ " " + fileName);
			request.setMimeType("application/octet-stream");
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			// The returned download id is not kept; ongoing downloads are later recognised by URL
			// through EpiUtil.isURLCurrentlyDownloading.
			dm.enqueue(request);
			downloadStarted = true;

		}

		return downloadStarted;
	}

	public static class ViewHolder {
		public TextView tvTitle, tvSize;
		public ImageView icon;
		public Button btnAction;
	}

	private final class MyAdapter extends BaseAdapter {

		Context context;
		LayoutInflater mInflater;

		MyAdapter(Context c) {
			context = c;
			mInflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return epiFonts.size();
		}

		@Override
		public Object getItem(int position) {
			return epiFonts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their holder in the view tag, so text, listener and enabled state are
		 * all reset here on every bind.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final EpiFont entry = epiFonts.get(position);

			View v = convertView;

			ViewHolder holder;

			if (convertView == null) {

				v = mInflater.inflate(R.layout.epi_font_download_list_item,
						null);

				holder = new ViewHolder();

				holder.tvTitle = (TextView) v.findViewById(R.id.tvName);
				holder.tvSize = (TextView) v.findViewById(R.id.tvSize);
				holder.btnAction = (Button) v.findViewById(R.id.btnDownload);

				v.setTag(holder);

			} else {

				holder = (ViewHolder) v.getTag();
			}
			holder.tvTitle.setText(entry.displayName);
			holder.tvSize.setText(formatSize(entry.size));
			holder.btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onButtonClick(v, position);
				}
			});
			// A recycled row may still be disabled from a DOWNLOADING font, so enabling is reset
			// before the state check.
			holder.btnAction.setEnabled(true);

			// set button's text according to file state
			State fontState = entry.getFontState(context);
			if (fontState == State.NONE) {
				holder.btnAction.setText(R.string.download);

			} else if (fontState == State.DOWNLOADED) {
				holder.btnAction.setText(R.string.delete);

			} else if (fontState == State.DOWNLOADING) {
				holder.btnAction.setText(R.string.downloading);
				holder.btnAction.setEnabled(false);
			}

			return v;

		}

	}

	enum State {
		DOWNLOADED, DOWNLOADING, NONE
	}

	/**
	 * Re-reads the state instead of trusting the button text: a downloaded font asks for deletion,
	 * a URL not yet downloading starts one, and otherwise a downloading message is shown.
	 */
	private void onButtonClick(View v, int position) {
		EpiFont font = epiFonts.get(position);

		if (font.getFontState(getActivity()) == State.DOWNLOADED) {

			showDeleteDialog(font);

		} else if (EpiUtil.isURLCurrentlyDownloading(getActivity(),
				font.url) == false) {
			if (downloadFont(getActivity(), font.fileName, font.url)) {

				// set state to disable
				v.setEnabled(false);
				((Button) v).setText(R.string.downloading);
			}

		} else {
			UIUtil.showMessageText(getActivity(),
					getString(R.string.downloading));
		}

	}

	/**
	 * The runnable fills epiFonts and then posts MSG_UPDATE_UI; any exception while reading or
	 * parsing posts the error message instead, which closes the host activity.
	 */
	private void queueRefreshUI() {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					readJSON(isPremiumFragment);
					myHandler.sendEmptyMessage(MSG_UPDATE_UI);
				} catch (Exception e) {

					myHandler.sendEmptyMessage(MSG_SHOW_ERROR_AND_QUIT);

				}
			}
		};
		UIUtil.runWithMessage(getActivity(), "loadInfo", runnable, null, false);

	}

	/**
	 * Static and holding a weak reference, so queued messages do not keep the fragment alive. A
	 * message that comes once the fragment is gone or no longer added is dropped; its next resume
	 * reads the catalog again.
	 */
	static class MyInnerHandler extends Handler {
		WeakReference<EpiDownloadFontFrag> mFrag;

		MyInnerHandler(EpiDownloadFontFrag frag) {
			mFrag = new WeakReference<EpiDownloadFontFrag>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			EpiDownloadFontFrag frag = mFrag.get();
			if (frag == null || !frag.isAdded()) return;
			switch (msg.what) {
			case MSG_UPDATE_UI:
				frag.updateUI();
				break;
			case MSG_SHOW_ERROR_AND_QUIT:
				UIUtil.showMessageText(frag.getActivity(), frag.getString(R.string.general_error));
				// A catalog that cannot be loaded ends the whole host activity, not only this
				// fragment.
				frag.getActivity().finish();
				break;

			}
		}
	}

	/**
	 * A new adapter is built on each call instead of notifying the old one, so rows always reflect
	 * the current epiFonts list.
	 */
	private void updateUI() {

		// update Premium msg if user is premium
		if (mCallback.isUserPremium()) {
			btnPremium.setVisibility(View.GONE);
			tvPremiumMsg.setVisibility(View.GONE);
		}

		mAdapter = new MyAdapter(getActivity());
		this.getListView().setAdapter(mAdapter);
	}

	/**
	 * Reads the whole asset into one string and keeps only entries whose premium flag matches the
	 * requested list; missing text fields become empty strings and a missing size becomes 0.
	 */
	private void readJSON(boolean isPremium) throws UnsupportedEncodingException, IOException, JSONException {

		epiFonts = new ArrayList<EpiFont>();

		BufferedReader in = new BufferedReader(new InputStreamReader(
				getActivity().getAssets().open("fonts/fonts.json"), "UTF-8"),
				8);
		String line = null;
		StringBuilder builder = new StringBuilder();
		while ((line = in.readLine()) != null) {
			builder.append(line + "\n");
		}
		in.close();

		String jsonString = builder.toString();

		JSONObject jsonObject = new JSONObject(jsonString);
		JSONArray jArray = jsonObject.getJSONArray("fonts");
		for (int i = 0; i < jArray.length(); i++) {

			JSONObject eachFontObject = jArray.getJSONObject(i);
			// Only the value 1 counts as premium: an entry with isPremium 1 is kept for the
			// premium list, while 0 or a missing key keeps it in the free list.
			boolean currentFontIssPremiumFont = eachFontObject.optInt("isPremium") == 1 ;
			
			if ( currentFontIssPremiumFont == isPremium  ) {

				EpiFont font = new EpiFont(eachFontObject.optString("id"),
						eachFontObject.optString("fontDisplayName"),
						eachFontObject.optString("fontFamilyName"),
						eachFontObject.optString("fontFileName"),
						eachFontObject.optString("download_url"),
						eachFontObject.optLong("size"), eachFontObject.optInt("isPremium") == 1);
				epiFonts.add(font);
			}

		}

	}

	/**
	 * The dialog is stored in deleteDialog so onPause can dismiss it; confirming deletes the font
	 * file and reloads the catalog.
	 */
	private void showDeleteDialog(final EpiFont font) {

		QustomDialogBuilder builder = new QustomDialogBuilder(getActivity())
				.setTitle(font.displayName)
				.setMessage(getString(R.string.delete) + " " + font.fileName + "?")
				.setIcon(0).setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								File file = new File(
										Paths.FontsDirectoryOption().getValue()
												+ "/" + font.fileName);
								if (file.exists()) {
									// The delete result is not checked; the reload that follows
									// reads the real file state either way.
									file.delete();
								}

								dialog.dismiss();
								queueRefreshUI();

							}

						}).setNegativeButton(getString(R.string.no), null);

		deleteDialog = builder.create();
		deleteDialog.show();

	}

	// refresh ui for download status
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			LogUtil.d("receiver", "Got message: ");
			updateUI();

		}
	};

	/**
	 * Values are divided by powers of 1000, and the fraction is cut to two digits, not rounded:
	 * 2345 gives 2 and "345", cut to "2.34KB", and 999 gives "999B".
	 */
	private String formatSize(long number) {
		String suffix = null;
		if (number > 1000 * 1000) {
			// zero-padded so that e.g. 1050000 shows as 1.05MB
			String post_point = String.format("%06d", number % (1000 * 1000));
			if (post_point.length() > 2)
				post_point = post_point.substring(0, 2);
			suffix = number / (1000 * 1000) + "." + post_point + "MB";
		} else if (number > 1000) {
			String post_point = String.format("%03d", number % (1000));
			if (post_point.length() > 2)
				post_point = post_point.substring(0, 2);
			suffix = number / 1000 + "." + post_point + "KB";
		} else
			suffix = number + "" + "B";
		return suffix;
	}

	/**
	 * Only the premium button is registered with this listener; row buttons use their own
	 * listeners.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnPremium:

			mCallback.onPremiumClick();
			break;
		}

	}

}
