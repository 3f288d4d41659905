package com.welvanex.epireader;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.Util.SessionStore;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;

public class EpiAboutActivity extends EpiTrackedActivity {
	private static final String GooglePlayStorePackageNameNew = "com.android.vending";
	Button btnCheckUpdate, btnFeedback;
	UpdateCheckingAsyncTask mUpdateCheckingAsyncTask;
	ImageView logo;
	TextView tvTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate and setContentView. It also enables the title-bar spinner that onResume
		// and the update task toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The window background is transparent, so it does not draw behind the layout.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epi_about);

		TextView tvAbout = (TextView) findViewById(R.id.about_name);
		btnCheckUpdate = (Button) findViewById(R.id.btnCheckUpdate);
		tvTitle = (TextView) findViewById(R.id.tvAboutTitle);

		logo = (ImageView) findViewById(R.id.logo_image);
		

		btnFeedback = (Button)findViewById(R.id.btnFeedback);
		btnFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
						"support@reader-app.example"
				});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback");

				startActivity(Intent.createChooser(emailIntent, ""));

			}
		});

		
		// add about name and build and version number
		btnCheckUpdate.setEnabled(true);
		try {
			int current_version;
			String current_version_name;

			PackageInfo pckInfo;
			pckInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			current_version = pckInfo.versionCode;
			current_version_name = pckInfo.versionName;

			// set the version name and build number
			String buildInfo = getString(R.string.build_number) + " "
					+ current_version + "\n" + getString(R.string.version)
					+ " " + current_version_name;
			tvAbout.setText(buildInfo);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.printStackTrace(e);
		}

		// add our check update OnclickListener
		btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in this order: an update our app is already downloading wins, then
				// the Play Store page, and only without Play Store does the app query for updates
				// itself.
				if (isUpdateDownloading(EpiAboutActivity.this)) {
					UIUtil.showMessageText(
							EpiAboutActivity.this,
							getString(R.string.update_is_downloading_apk));
				}
				else if (isGooglePlayInstalled()) {

					Intent intent = new Intent(Intent.ACTION_VIEW);
					LogUtil.D(getApplicationContext().getPackageName());
					intent.setData(Uri.parse("market://details?id="
							+ getApplicationContext().getPackageName()));
					startActivity(intent);
				}
				else {
					mUpdateCheckingAsyncTask = new UpdateCheckingAsyncTask();
					mUpdateCheckingAsyncTask.execute();
					

				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The spinner is refreshed on every resume, since a download may have started or finished
		// while the activity was away.
		setProgressBarIndeterminateVisibility(isUpdateDownloading(this));
		
		// Delay the entrance animations by the system's "long" animation time.
        int mLongAnimationDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime);
        
        // Logo and title stay hidden until the delayed slide-in starts. Otherwise they would show
        // in place and then jump when animated.
        logo.setVisibility(View.INVISIBLE);
        tvTitle.setVisibility(View.INVISIBLE);

        final Animation slide_in_left = AnimationUtils.loadAnimation(EpiAboutActivity.this, R.anim.slide_in_left);
        final Animation slide_in_right = AnimationUtils.loadAnimation(EpiAboutActivity.this, R.anim.slide_in_right);
        
        // The delay is the system long animation time, read from config_longAnimTime.
        logo.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		logo.setVisibility(View.VISIBLE);
        		tvTitle.setVisibility(View.VISIBLE);
        		logo.startAnimation(slide_in_left);
        		tvTitle.startAnimation(slide_in_right);
        	}
        }, mLongAnimationDuration);
		
	}

	@Override
	public void onPause() {
		super.onPause();

		// Try to cancel the AsyncTask for update checker
		if (mUpdateCheckingAsyncTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so no result dialog or toast appears
			// after the activity has left the foreground.
			mUpdateCheckingAsyncTask.cancel(true);
			mUpdateCheckingAsyncTask = null;
			// the cancelled check no longer holds the button back
			btnCheckUpdate.setEnabled(true);
		}

	}

	/**
	 * Helper method to display a update now or later popup dialog. Also handle
	 * the user selection.
	 * 
	 * @param updateLink
	 *            The download link of the update.
	 */
	private void showUpdatePopup(String updateLink) {
		// If download manager is already downloading update, don't bother
		if (!isUpdateDownloading(EpiAboutActivity.this)) {
			// The listeners below need final copies of these values.
			final String updateLinkFinal = updateLink;
			final int update_version = SessionStore
					.getUpdateVersion(EpiAboutActivity.this);

			String msg = String.format(
					getString(R.string.update_available_msg), update_version);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					EpiAboutActivity.this);
			builder.setTitle(R.string.update_available).setMessage(msg);

			// download update now button
			builder.setPositiveButton(R.string.download_now,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							EpiUtil.downloadUpdate(EpiAboutActivity.this,
									updateLinkFinal, update_version);
						}
					});

			// download update later button
			builder.setNegativeButton(R.string.later,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			AlertDialog myDialog = builder.create();
			myDialog.show();
		}
	}

	/**
	 * Helper class to check the current installed app version against online
	 * version.
	 */
	public class UpdateCheckingAsyncTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			// Show an indefinite progress bar at the title bar to show
			// that the application is doing some work
			setProgressBarIndeterminateVisibility(true);
			// Disabling the button keeps a second check from starting while this one runs.
			// onPostExecute enables it again.
			btnCheckUpdate.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Failures are only logged. onPostExecute still runs and compares whatever version
				// SessionStore holds.
				EpiUtil.getUpdate(EpiAboutActivity.this);
			} catch (Exception e) {
				LogUtil.printStackTrace(e);
				
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setProgressBarIndeterminateVisibility(false);
			btnCheckUpdate.setEnabled(true);

			// check for update
			int version = SessionStore.getUpdateVersion(EpiAboutActivity.this);
			try {
				int current_version = getPackageManager()
						.getPackageInfo(getPackageName(), 0).versionCode;
				// Only a strictly higher version code prompts. An equal code, or the stored value
				// left unchanged after a failed fetch, reports no update.
				if (version > current_version) {
					// if there is new version exist in the web
					showUpdatePopup(SessionStore
							.getUpdateDownloadLink(EpiAboutActivity.this));
				} else {
					// there's no update currently
					UIUtil.showMessageText(EpiAboutActivity.this,
							getString(R.string.no_update));
				}
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.printStackTrace(e);
			}
		}
	}

	/**
	 * Helper method to check whether the download manager is downloading an
	 * update. This method is only valid for an update download managed by our
	 * app, not other apps.
	 */
	private static boolean isUpdateDownloading(Context context) {
		boolean isDownloading = false;
		// check if new update is download using Download Manager
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		long savedDownloadReference = SessionStore
				.getDownloadReference(context);
		// Only the download whose id was saved in SessionStore is matched, so downloads from other
		// apps are never seen.
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(savedDownloadReference);

		Cursor cursor = downloadManager.query(query);

		// A null cursor leaves the result false.
		if (cursor != null) {
			cursor.moveToFirst();
			try {
				int status = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				// Running, pending and paused count as in progress. Successful or failed downloads
				// allow a new check.
				if (status == DownloadManager.STATUS_RUNNING
						|| status == DownloadManager.STATUS_PENDING
						|| status == DownloadManager.STATUS_PAUSED) {
					isDownloading = true;
				}
			} catch (Exception e) {

			}
			cursor.close();
		}

		return isDownloading;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes this screen; other items go to the superclass.
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private boolean isGooglePlayInstalled() {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which is the
			// only way this returns false.
			pm.getPackageInfo(GooglePlayStorePackageNameNew,
					PackageManager.GET_META_DATA);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

}
