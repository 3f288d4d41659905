/*
 * Lets the user activate or deactivate the device for DRM-protected books and link or unlink a
 * Dropbox account. The activation controls stay unusable until onCreate's binding to the library
 * collection service completes; its callback then gets or creates the reader app, initialises the
 * DRM layer and shows the activated or unactivated layout. Activation runs in
 * DRMActivateDeActivateTask, which hands a FutureTask to the reader app and blocks on it, while
 * the DRMProcessorClientAdapter callback records any error in activationError for onPostExecute to
 * read. Dropbox linking starts an external flow with request code 0 that onActivityResult handles.
 * Link-state changes reach the UI through MyInnerHandler, which restarts the backup service and
 * refreshes the Dropbox section.
 */
package com.welvanex.epireader.dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.adobe.readerinterface.AdobeJniUtil;
import com.adobe.readerinterface.DRMActivationRecord;
import com.adobe.readerinterface.DRMProcessorClientAdapter;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountInfo;
import com.dropbox.sync.android.DbxAccountManager;
import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epireader.book.BookmarkQuery;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AccountActivity extends SherlockActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Intent extra key for an ACSM file path; when present, the activity hands the same path back
	 * as its result once the device is activated.
	 */
	public static final String ACSM_FILE_PATH = "acsm_file_path";

	/**
	 * The only message code MyInnerHandler handles; its obj carries a Boolean telling whether a
	 * Dropbox account is linked.
	 */
	private static final int MSG_UPDATE_UI = 1;
	
	/**
	 * Spinner entries. Position 0 sends a null auth provider, while any other position takes the
	 * provider from etAuthIDText and requires it to be filled in.
	 */
	String[] authProviders = { "AdobeID", "Others" };

	BookCollectionShadow myCollection = new BookCollectionShadow();
	EditText etUserName, etPassword, etAuthIDText;
	TextView tvUserName, tvPassword, tvPageTitle, tvSignup, tvDropBoxUserName;
	Button btnActivate, btnClearData, btnLinkDropbox;
	Spinner spAuthProviders;
	ProgressDialog progressDialog;
	AlertDialog mDialog;
	/**
	 * Filled by switchView from the reader app each time the activated layout is shown.
	 */
	DRMActivationRecord[] activations;
	private DbxAccountManager mAccountManager;
	/**
	 * Written by the listener's onActivationError and cleared in onPreExecute, so a non-null value
	 * belongs to the current task run and makes onPostExecute report failure.
	 */
	String activationError;
	/**
	 * Created during field initialisation on the activity's thread, so messages sent from the
	 * Dropbox listener are handled on that thread.
	 */
	MyInnerHandler myHandler = new MyInnerHandler(this);
	EpiReaderApp epiReader;

	/**
	 * True if bookmarks existed when the Dropbox link was started
	 */
	private boolean hasBookmarks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call precedes
		// setContentView; it enables the title-bar spinner toggled by
		// setProgressBarIndeterminateVisibility.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epi_account_activation);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		etUserName = (EditText) findViewById(R.id.etUserName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvPassword = (TextView) findViewById(R.id.tvPassword);
		btnActivate = (Button) findViewById(R.id.btnActivate);
		spAuthProviders = (Spinner) findViewById(R.id.spAuthIDs);
		etAuthIDText = (EditText) findViewById(R.id.etAuthIDText);
		tvPageTitle = (TextView) findViewById(R.id.tvPageTitle);
		tvSignup = (TextView) findViewById(R.id.tvSignUp);
		tvDropBoxUserName = (TextView) findViewById(R.id.tvDropboxAccount);
		btnLinkDropbox = (Button) findViewById(R.id.btnLinkToDropBox);
		btnClearData = (Button) findViewById(R.id.btnClearData);
		btnActivate.setOnClickListener(this);
		btnLinkDropbox.setOnClickListener(this);
		btnClearData.setOnClickListener(this);
		findViewById(R.id.llDropbox).setVisibility(View.VISIBLE);
		mAccountManager = EpiUtil.getAccountManager(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, authProviders);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAuthProviders.setAdapter(adapter);
		spAuthProviders.setOnItemSelectedListener(this);
		spAuthProviders.setSelection(0);
		// epiReader and the activation-dependent layout are only set once the collection service
		// binding completes and this runnable runs.
		myCollection.bindToService(this, new Runnable() {
			@Override
			public void run() {
				// An existing app instance is reused; a new one is built around this activity's
				// collection only when none exists.
				epiReader = (EpiReaderApp) EpiReaderApp.Instance();
				if (epiReader == null)
					epiReader = new EpiReaderApp(AccountActivity.this, myCollection);

				epiReader.initAdobe(false);
				switchView(epiReader.isDeviceActivated());
				// When launched for an ACSM file, an already-activated device returns straight to
				// the caller with the path; otherwise the title asks the user to activate first.
				if (getIntent().getStringExtra(ACSM_FILE_PATH) != null) {
					if(epiReader.isDeviceActivated())
					{
						Intent resultIntent = new Intent();
						resultIntent.putExtra(ACSM_FILE_PATH, getIntent().getStringExtra(ACSM_FILE_PATH));
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					}else {
					tvPageTitle.setText(R.string.activate_message);
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is registered here and removed in onPause, so link changes are only
		// delivered while the activity is resumed.
		if (mAccountManager != null) {
			mAccountManager.addListener(dropboxAccountListener);
			showDropBoxView(mAccountManager.hasLinkedAccount());
		}
		
		if(getIntent().getStringExtra(ACSM_FILE_PATH) != null)
			etUserName.performClick();
		else
			btnLinkDropbox.requestFocus();
		
		setProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the service binding made in onCreate.
		myCollection.unbind(this);
	}

	/**
	 * Switches the UI to "deactivate" if activated is true, else switches to
	 * "activate"
	 * 
	 * 
	 * @param activated
	 */
	private void switchView(boolean activated) {
		if (activated) {
			btnActivate.setText(R.string.deactivate);
			etUserName.setVisibility(View.GONE);
			etPassword.setVisibility(View.GONE);
			tvPageTitle.setVisibility(View.GONE);
			tvSignup.setVisibility(View.GONE);
			tvUserName.setText("Device Activated");
			// Lists each activation record as username then provider, with a blank line between
			// records. Two records give "u1\np1\n\nu2\np2\n\n". If the list is null, tvPassword
			// keeps its previous text.
			String passwordData = "";
			activations = epiReader.getListOfActivations();
			if (activations != null) {
				for (DRMActivationRecord activation : activations) {
					passwordData += activation.getUsername() + "\n";
					passwordData += activation.getAuthProvider() + "\n\n";
				}
				tvPassword.setText(passwordData);
			}
			findViewById(R.id.tvAccountType).setVisibility(View.GONE);
			etAuthIDText.setVisibility(View.GONE);
			spAuthProviders.setVisibility(View.GONE);
		} else {
			btnActivate.setText(R.string.activate);
			etUserName.setVisibility(View.VISIBLE);
			etPassword.setVisibility(View.VISIBLE);
			tvPageTitle.setVisibility(View.VISIBLE);
			tvSignup.setVisibility(View.VISIBLE);
			tvUserName.setText("");
			tvPassword.setText("");
			etUserName.requestFocus();
			findViewById(R.id.tvAccountType).setVisibility(View.VISIBLE);
			etAuthIDText.setVisibility(View.VISIBLE);
			spAuthProviders.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Controls are disabled while an activate or deactivate task runs and re-enabled in
	 * onPostExecute, or in onCancelled when onPause cancels the task.
	 */
	private void toggleControls(boolean enable) {
		btnActivate.setEnabled(enable);
		etUserName.setEnabled(enable);
		etPassword.setEnabled(enable);
	}

	public void onClick(View v) {

		if (v == btnActivate) {

			if (!epiReader.isDeviceActivated()) {
				// A field is missing when username or password is empty, or when a non-default
				// provider is selected and its ID field is empty.
				if (etUserName.getText().length() <= 0
						|| etPassword.getText().length() <= 0
						|| ((spAuthProviders.getSelectedItemPosition() > 0) && (etAuthIDText
								.getText().length() <= 0))) {
					// Builds a message naming each empty field. With only the password empty it
					// becomes "<empty_data> <password> , ", and the trailing " , " is then cut.
					// When the vendor ID is missing the text ends with "." and nothing is cut.
					String data = getString(R.string.empty_data) + " ";
					if (etUserName.getText().length() == 0)
						data += getString(R.string.username) + " , ";
					if (etPassword.getText().length() == 0)
						data += getString(R.string.password) + " , ";
					if ((spAuthProviders.getSelectedItemPosition() > 0)
							&& (etAuthIDText.getText().length() == 0))
						data += getString(R.string.vendor_id) + ".";
					if (data.endsWith(" , "))
						data = data.substring(0, data.length() - 3);
					UIUtil.showMessageText(getApplicationContext(), data);
					return;
				}

				String userName = etUserName.getText().toString();
				String password = etPassword.getText().toString();
				// Stays null for the first spinner entry and is passed to the task as its third
				// parameter.
				String authProvider = null;
				if (spAuthProviders.getSelectedItemPosition() > 0) {
					authProvider = etAuthIDText.getText().toString();
				}
				mDRMActivateDeActivateTask = new DRMActivateDeActivateTask();
				mDRMActivateDeActivateTask.execute(userName, password,
						authProvider);
			} else {

				// Deactivation passes no parameters; doInBackground reads params only on the
				// activation branch.
				mDRMActivateDeActivateTask = new DRMActivateDeActivateTask();
				mDRMActivateDeActivateTask.execute();
			}
		} else if(btnLinkDropbox == v) {
			if (!(mAccountManager.hasLinkedAccount())) {
				// Records whether the bookmark query returned anything before leaving for the link
				// flow, because onActivityResult reads it afterwards to choose between asking and
				// syncing directly.
				hasBookmarks = (myCollection.bookmarks(new BookmarkQuery(null, 20, null)).size() <= 0) ? false
						: true;
				LogUtil.e("hasBookmarks", "" + hasBookmarks);
				// Request code 0 is the value onActivityResult matches to recognise the return
				// from this link flow.
				mAccountManager.startLink(AccountActivity.this, 0);
			} else {
				QustomDialogBuilder builder = new QustomDialogBuilder(this);
				builder.setTitle(getString(R.string.unlink_dropbox))
						.setMessage(getString(R.string.unlink_dropbox_msg))
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// The Dropbox backup is requested on the UI thread before
										// the background unlink starts.
										myCollection.backupDropboxDb();
										new UnlinkTask().execute();
										dialog.dismiss();
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

									}
								});
				mDialog = builder.create();
				mDialog.show();
			}
		}else if(btnClearData == v) {
			QustomDialogBuilder builder = new QustomDialogBuilder(this);
			builder.setTitle(getString(R.string.clear_data))
					.setMessage(getString(R.string.clear_data_msg))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									myCollection.clearCloudData();
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
			mDialog = builder.create();
			mDialog.show();
		}
	}

	/**
	 * Unlinks the Dropbox account in the background
	 */
	private class UnlinkTask extends AsyncTask<String, Integer, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... args) {
			mAccountManager.unlink();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Counts consecutive failed refreshes in showDropBoxView; it is reset to 0 after any
	 * successful refresh.
	 */
	int retryCount = 0;

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		LogUtil.e("Account Activity", "onActivityResult request" + requestCode);
		if (requestCode == 0) {
			LogUtil.e("Account Activity", "onActivityResult resultCode"
					+ resultCode);
			if (resultCode == Activity.RESULT_OK) {
				LogUtil.e("Account Activity",
						"wait for listener to fire. HasBookmarks "
								+ hasBookmarks);
				// With existing bookmarks the user chooses between backing up the local database
				// (yes) and syncing the data store (no); without bookmarks it syncs straight away.
				if (hasBookmarks) {
					QustomDialogBuilder builder = new QustomDialogBuilder(this);
					builder.setTitle(getString(R.string.bookmarks_found))
							.setMessage(
									getString(R.string.backup_current_bookmarks))
							.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											myCollection.backupLocalDb();
											dialog.dismiss();
										}
									})
							.setNegativeButton(getString(R.string.no),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											myCollection.syncDataStore();
											dialog.dismiss();
										}
									});
					mDialog = builder.create();
					mDialog.show();
				} else {
					myCollection.syncDataStore();
				}
			} else {
				LogUtil.e("Account Activity", "something is wrong");
			}
		} else {
			// Request codes other than 0 go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Open dialogs are dismissed and dropped here so none outlives the paused window; the next
		// show builds a new one.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// A running activation task is cancelled, so AsyncTask calls its onCancelled instead of
		// onPostExecute, and that re-enables the controls.
		if ((mDRMActivateDeActivateTask != null)
				&& (mDRMActivateDeActivateTask.getStatus() == AsyncTask.Status.RUNNING)) {
			mDRMActivateDeActivateTask.cancel(true);
			mDRMActivateDeActivateTask = null;
		}
		if (mAccountManager != null) {
			mAccountManager.removeListener(dropboxAccountListener);
		}

	}

	/**
	 * Kept so onPause can cancel the task that is currently running.
	 */
	DRMActivateDeActivateTask mDRMActivateDeActivateTask;

	private class DRMActivateDeActivateTask extends
			AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			setProgressBarIndeterminateVisibility(true);

			// Reuses the progress dialog if one still exists, dismissing it before showing it
			// again. The same activating message is shown for deactivation too.
			if (null == progressDialog)
				progressDialog = new ProgressDialog(AccountActivity.this);
			progressDialog.dismiss();
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.activating_device));
			progressDialog.show();
			toggleControls(false);
			// Clears the error from any earlier run so only this run's listener callback can set
			// it.
			activationError = null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			setProgressBarIndeterminateVisibility(false);
			toggleControls(true);
			// 1 = activation succeeded, 999 = device deactivated
			if((((result == 1)||((result == 999))) && activationError == null)) {
				if (epiReader.isDeviceActivated()) {
					updateBookDatabase();
					switchView(true);
				} else {
					switchView(false);
				}

			} else {
				showErrorDialog(getString(R.string.general_error),
						activationError);
			}
			// An ACSM launch ends here with the path returned as soon as the device is activated.
			if (getIntent().getStringExtra(ACSM_FILE_PATH) != null) {
				if(epiReader.isDeviceActivated())
				{
					Intent resultIntent = new Intent();
					resultIntent.putExtra(ACSM_FILE_PATH, getIntent().getStringExtra(ACSM_FILE_PATH));
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}
		}

		@Override
		protected Integer doInBackground(final String... params) {
			// The branch is chosen by the device state read on the background thread, not by the
			// number of parameters passed.
			if (epiReader.isDeviceActivated()) {
				epiReader.deActivateDevice();
				return 999;
			} else {
				final String userName = params[0];
				final String password = params[1];
				final String authProvider = params[2];
				// The activation call is wrapped in a FutureTask and handed to
				// executeRMSDKOperation; get() then blocks this background thread until that task
				// completes or fails.
				FutureTask<Integer> startActivationFutureTask = new FutureTask<Integer>(
						new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
								return epiReader.activateDevice(userName,
										password, listener, authProvider);
							}
						});
				epiReader.executeRMSDKOperation(startActivationFutureTask);
				// Stays 0 if get() throws, and onPostExecute treats 0 as failure.
				int result = 0;
				try {
					result = startActivationFutureTask.get();
					LogUtil.d("Result of future", result + "");
					return result;
				} catch (InterruptedException e) {
					LogUtil.printStackTrace(e);
				} catch (ExecutionException e) {
					LogUtil.printStackTrace(e);
				}

				return result;
			}
		}

		@Override
		protected void onCancelled() {
			toggleControls(true);
		}
	}

	/**
	 * Passed into activateDevice. onActivationError stores a formatted message, and
	 * onActivationFinished unregisters this same listener from the JNI interface whatever the
	 * outcome.
	 */
	DRMProcessorClientAdapter listener = new DRMProcessorClientAdapter() {

		@Override
		/* Activation of the device and the user authorised using the supplied credentials have failed with the list of errors passed to the callback. */
		public void onActivationError(Set<String> erroLIst) {
			LogUtil.e(this.getClass().toString(), erroLIst.toString());
			// Reduces the error set to the single most severe entry before formatting it for
			// display.
			String error = AdobeJniUtil.getMostSevereError(erroLIst);
			activationError = AdobeJniUtil.formatErrorMessage(error,
					AccountActivity.this);
			LogUtil.e(this.getClass().toString(), activationError);

		}

		@Override
		/*
		 * Agnostic of the success/failure of the operation, with a set of errors is passed.
		 */
		public void onActivationFinished(Set<String> errorLIst) {
			epiReader.unRegisterListenerFromJNIInterface(listener);
		}

	};

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// The action-bar home button closes the activity.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void showErrorDialog(String title, String message) {
		LogUtil.e("Calling show error box", title + message);
		// A null message only logs, with no dialog, so a failure without an error text shows
		// nothing.
		if (message != null) {
			QustomDialogBuilder builder = new QustomDialogBuilder(this);
			builder.setTitle(title)
					.setMessage(message)
					.setPositiveButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			mDialog = builder.create();
			mDialog.show();
		}

	}

	/**
	 * Linked shows the account name and the clear-data button; unlinked resets the text, hides
	 * that button and notifies the collection. Any exception blanks the name and reposts the same
	 * update through the handler.
	 */
	private void showDropBoxView(boolean linked) {
		try {
			if (linked) {
				btnLinkDropbox.setText(R.string.unlink_dropbox);
				DbxAccountInfo accountInfo = mAccountManager.getLinkedAccount()
						.getAccountInfo();
				tvDropBoxUserName.setText(accountInfo.displayName);
				btnClearData.setVisibility(View.VISIBLE);
			} else {
				btnLinkDropbox.setText(R.string.link_to_dropbox);
				tvDropBoxUserName.setText(R.string.link_to_dropbox_msg);
				btnClearData.setVisibility(View.GONE);
				myCollection.onUnlinkDbx();
			}
			retryCount = 0;
		} catch (Exception e) {
			LogUtil.e("account activity", "retrying " + retryCount);
			tvDropBoxUserName.setText("");
			// Retry up to five times, one second apart
			if (retryCount < 5) {
				myHandler.sendMessageDelayed(
						myHandler.obtainMessage(MSG_UPDATE_UI, linked),
						1000);
				retryCount++;
			}
		}
	}

	/**
	 * Posts the manager's current link state, not the changed account's, to the handler.
	 */
	private DbxAccountManager.AccountListener dropboxAccountListener = new DbxAccountManager.AccountListener() {
		@Override
		public void onLinkedAccountChange(DbxAccountManager m, DbxAccount a) {
			LogUtil.e("account activity",
					"dropboxAccountListener @ onLinkedAccountChange "
							+ a.toString());
			myHandler.sendMessage(myHandler.obtainMessage(MSG_UPDATE_UI,
					m.hasLinkedAccount()));
		}
	};

	static class MyInnerHandler extends Handler {
		/**
		 * A weak reference lets delayed retry messages outlive a finished activity without holding
		 * it in memory; handleMessage drops the message once the activity is gone.
		 */
		WeakReference<AccountActivity> mActivity;

		MyInnerHandler(AccountActivity activity) {
			mActivity = new WeakReference<AccountActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AccountActivity activity = mActivity.get();
			if (activity == null)
				return;
			switch (msg.what) {
			case MSG_UPDATE_UI:
				LogUtil.i("acc activity", "starting dropbox syc service");
				// Every update message, including retries and unlinked states, starts
				// DropboxServiceBackup before refreshing the view.
				activity.startService(new Intent(activity, DropboxServiceBackup.class));
				activity.showDropBoxView((Boolean) msg.obj);
				break;
			}
		}
	}

	private void updateBookDatabase() {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Hides the ID field for the first entry, matching onClick, which only requires it for
		// later positions.
		if (parent == spAuthProviders) {
			if (position == 0) {
				etAuthIDText.setVisibility(View.GONE);
			} else {
				etAuthIDText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
