/*
 * Shows the Dropbox-stored books of the linked account in a grid, or a link button when no account
 * is linked. onAttach requires the host activity to implement DbxCallBackInterface, and all
 * account and book data is read through it. Every redraw goes through a MSG_UPDATE_UI message to
 * MyInnerHandler. One is posted from onCreateView, and another for each REFRESH_UI local broadcast
 * received between onResume and onPause. The handler dismisses the loading indicator and calls
 * showDropBoxView. Tapping a book opens it in the reader if the library has its SHA-256 uid and
 * otherwise offers a download. Each item's menu deletes the Dropbox copy.
 */
package com.welvanex.epireader.dropbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountInfo;
import com.welvanex.epireader.R;
import com.welvanex.epireader.Util.SessionStore;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.lanvotor.android.epireader.EpiReader;
import com.lanvotor.android.epireader.RunActivityAction;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.SerializerUtil;
import com.lanvotor.epireader.book.UID;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DbxBooksFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {
	/**
	 * Broadcast action for a redraw. IS_LINKED carries the link state and DELAY_MILLIS the delay
	 * before redrawing.
	 */
	public static final String REFRESH_UI = "com.welvanex.epireader.dbxBooksFragment.RefreshPage";
	/**
	 * When IS_LINKED is absent, the callback's current link state is used. When DELAY_MILLIS is
	 * absent, the delay is 100 ms.
	 */
	public static final String IS_LINKED = "isLinked";
	public static final String DELAY_MILLIS = "delay";

	/**
	 * Compared with SessionStore.getDropboxFilter in refreshUI. Any other stored value makes
	 * refreshUI throw.
	 */
	private static final int SHOW_NEW = 1;
	private static final int SHOW_ALL = 0;
	Button btnLink;
	ScrollView unlinkedLayout;
	LinearLayout linkedLayout;
	private GridView lvDBRecords;
	TextView tvDropBoxUserName;
	TextView tvTitle;
	TextView tvAvailableSpace;
	TextView tvEmptyMsg;
	QustomDialogBuilder dialog;
	DbxCallBackInterface mCallback;
	MyAdapter mAdapter;
	private final static int MSG_UPDATE_UI = 1;
	MyInnerHandler myHandler = new MyInnerHandler(this);
	/**
	 * Counts consecutive failed redraws. A successful showDropBoxView resets it to 0.
	 */
	int retryCount = 0;
	/**
	 * Replaced on every refreshUI; the adapter gets the same list.
	 */
	List<DbxSerializableBook> data;
	PopupMenu mPopupMenu;

	public static interface DbxCallBackInterface {
		public void startDbxLink();
		
		public boolean isDropboxLinked();
		
		public DbxAccountInfo getLinkAccInfo();

		public BookCollectionShadow getCollection();

		public void dismissLoading();

		public void downloadFile(String title, String dbxPath, String localPath);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here with a message naming the
			// activity, not later at first use.
			mCallback = (DbxCallBackInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DbxCallBackInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.epi_cloud_books_fragment, container, false);
		unlinkedLayout = (ScrollView)rootView.findViewById(R.id.unlinked_view);
		linkedLayout = (LinearLayout)rootView.findViewById(R.id.linked_view);
		// Both layouts stay hidden until the first MSG_UPDATE_UI picks one, which avoids flashing
		// the wrong state.
		linkedLayout.setVisibility(View.INVISIBLE);
		unlinkedLayout.setVisibility(View.INVISIBLE);
		btnLink = (Button) rootView.findViewById(R.id.btnLink);
		tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
		tvDropBoxUserName = (TextView) rootView.findViewById(R.id.tvDropboxUser);
		lvDBRecords = (GridView) rootView.findViewById(R.id.listDbRecords);
		tvAvailableSpace = (TextView) rootView.findViewById(R.id.tvAvailableSpace);
		tvEmptyMsg = (TextView)rootView.findViewById(R.id.empty_grid_view);
		tvAvailableSpace.setVisibility(View.GONE);
		lvDBRecords.setEmptyView(tvEmptyMsg);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int deviceWidth = metrics.widthPixels;
		int minItemWidth = (int)getResources().getDimension(R.dimen.cloud_item_width);
		// Example: a width of 1080 px with a 300 px item width gives 3 columns. A 250 px-wide
		// screen gives 0, which is raised to 1.
		int numCols = deviceWidth / minItemWidth;
		lvDBRecords.setNumColumns(numCols > 1 ? numCols : 1);
		lvDBRecords.setOnItemClickListener(this);
		
		btnLink.setOnClickListener(this);
		

		// The link state is read now, but the redraw runs 100 ms later. mCallback is already set
		// because onAttach runs before onCreateView.
		myHandler.sendMessageDelayed(myHandler.obtainMessage(MSG_UPDATE_UI,
				mCallback.isDropboxLinked()), 100);
		return rootView;
	}


	private final BroadcastReceiver refreshBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.e("BroadcastReceiver","refreshBroadCastReceiver "+intent);
			// Broadcasts that arrive while the fragment is detached are ignored.
			if (getActivity() != null) {
				myHandler.sendMessageDelayed(myHandler.obtainMessage(MSG_UPDATE_UI,
						intent.getBooleanExtra(IS_LINKED,mCallback.isDropboxLinked())), 
						intent.getLongExtra(DELAY_MILLIS, 100));
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so refreshes are only
		// received while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshBroadCastReceiver, new IntentFilter(REFRESH_UI));
	}
	
	private void refreshUI()
	{
		// The filter is read on every refresh, so a changed setting takes effect on the next
		// redraw.
		int selectedIndex = SessionStore.getDropboxFilter(getActivity());
		DbxAccountInfo accountInfo = mCallback.getLinkAccInfo();
		if (selectedIndex == SHOW_ALL) {
			data = mCallback.getCollection().getDbxBooks();
			// If getDbxBooks returns null, the old adapter stays in place while the title and
			// empty message below still change.
			if (data != null) {
				// isInLib is parallel to data by index. Each entry is true when the library has a
				// book with that SHA-256 uid, which shows the local-copy marker.
				boolean[] isInLib = new boolean[data.size()];
				int i=0;
				for (DbxSerializableBook rec : data) {
					isInLib[i++] = (mCallback.getCollection().getBookByUid(new UID("SHA-256", rec.sha256UID)) != null);
				}
				mAdapter = new MyAdapter(getActivity(), data, isInLib);
				lvDBRecords.setAdapter(mAdapter);
			}
			// If getLinkAccInfo returns null, the exception thrown here reaches the retry logic in
			// showDropBoxView.
			tvTitle.setText(String.format(getString(R.string.books_in_dropbox),getString(R.string.all),accountInfo.displayName+"'s"));
			tvEmptyMsg.setText(R.string.empty_cloud_backup);
		} else if (selectedIndex == SHOW_NEW) {
			data = new ArrayList<DbxSerializableBook>();
			List<DbxSerializableBook> allBooks = mCallback.getCollection().getDbxBooks();
			if (allBooks != null) {
				for (DbxSerializableBook rec : allBooks) {
					if (mCallback.getCollection().getBookByUid(new UID("SHA-256", rec.sha256UID)) == null) {
						data.add(rec);
					}
				}
				// This list holds only books missing from the library, so every flag in the
				// all-false array is correct.
				mAdapter = new MyAdapter(getActivity(), data, new boolean[data.size()]);
				lvDBRecords.setAdapter(mAdapter);
			}
			tvTitle.setText(String.format(getString(R.string.books_in_dropbox),getString(R.string.new_books),accountInfo.displayName+"'s"));
			tvEmptyMsg.setText(R.string.empty_new_cloud_backup);
		} else {
			throw new RuntimeException("Unexcepted index for filter ");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnLink) {
			mCallback.startDbxLink();			
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The popup and the download dialog are dismissed so they do not outlive the paused
		// fragment.
		if (mPopupMenu!=null) {
			mPopupMenu.dismiss();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshBroadCastReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * If refreshUI throws, the same isLink is reposted after 1000 ms, up to 5 times. After the
	 * fifth failure retryCount stays at 5, so later failures get no retry until a success resets
	 * it.
	 */
	private void showDropBoxView(boolean isLink) {
		try {
			if (isLink) {
	    		// Lets the host rebuild its options menu for the linked state before the list is
	    		// filled.
	    		getActivity().invalidateOptionsMenu();
				refreshUI();
				unlinkedLayout.setVisibility(View.GONE);
				linkedLayout.setVisibility(View.VISIBLE);								
			} else {
				unlinkedLayout.setVisibility(View.VISIBLE);
				linkedLayout.setVisibility(View.GONE);
			}
			retryCount = 0;

		} catch (Exception e) {
			LogUtil.e("account activity", "retrying " + retryCount);
			tvDropBoxUserName.setText("");
			if (retryCount < 5) {
				myHandler.sendMessageDelayed(myHandler.obtainMessage(
						MSG_UPDATE_UI, isLink), 1000);
				retryCount++;
			}
		}
	}

	/**
	 * Holds the fragment weakly so pending delayed messages do not keep it alive. Messages
	 * arriving after the fragment is collected are dropped.
	 */
	static class MyInnerHandler extends Handler {
		WeakReference<DbxBooksFragment> mFragment;

		MyInnerHandler(DbxBooksFragment fragment) {
			mFragment = new WeakReference<DbxBooksFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// The fragment may already be collected while a delayed message was still queued. In
			// that case the message is dropped.
			DbxBooksFragment frag = mFragment.get();
			if (frag == null)
				return;
			switch (msg.what) {
			case MSG_UPDATE_UI:
				if (frag.mCallback != null)
					frag.mCallback.dismissLoading();
				// msg.obj is always the Boolean supplied when the message was obtained.
				frag.showDropBoxView((Boolean) msg.obj);
				break;
			}
		}
	}

	private final class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		List<DbxSerializableBook> data;
		boolean[] isInLibrary;

		MyAdapter(Context c, List<DbxSerializableBook> data, boolean[] isInLibrary) {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.data = data;
			this.isInLibrary = isInLibrary;
		}

		@Override
		public int getCount() {
			// The count comes from the flag array. Both refreshUI branches build it with
			// data.size() entries, so it matches the list.
			return isInLibrary.length;
		}

		@Override
		public DbxSerializableBook getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DbxSerializableBook entry = data.get(position);
			ViewHolder holder;
			View v = convertView;
			// Recycled views keep their ViewHolder in the tag, so findViewById runs only for newly
			// inflated views.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.epi_cloud_item, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) v.findViewById(R.id.library_tree_item_name);
				holder.tvAuthor = (TextView) v.findViewById(R.id.library_tree_item_childrenlist);
				holder.icon = (ImageView) v.findViewById(R.id.library_tree_item_icon);
				holder.btnMenu = (ImageButton) v.findViewById(R.id.btnMenu);
				holder.localAvailable = (ImageView)v.findViewById(R.id.imgLocalAvailable);
				holder.tvFormatTag = (TextView) v.findViewById(R.id.tvFormatTag);
				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}
			// The listener is set on every bind. A recycled button would otherwise open the menu
			// for the entry it showed before.
			holder.btnMenu.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showPopupMenu(entry,v);
				}});
			holder.tvTitle.setText(entry.title);
			holder.tvAuthor.setText(String.format(getString(R.string.author),entry.author));
			holder.tvFormatTag.setText(entry.extension);
			// Both states are set explicitly because a recycled view may still carry the previous
			// entry's visibility.
			if (isInLibrary[position]) {
				holder.localAvailable.setVisibility(View.VISIBLE);
			} else {
				holder.localAvailable.setVisibility(View.GONE);
			}
			return v;
		}
	}

	public static class ViewHolder {
		public TextView tvTitle, tvAuthor, tvLanguage;
		public ImageButton btnMenu;
		public ImageView icon;
		public TextView tvFormatTag;
		public ImageView localAvailable;
	}

	public void showPopupMenu(final DbxSerializableBook record, View parent){
		// Only one popup is open at a time; the previous one is closed first.
		if (mPopupMenu != null) {
			mPopupMenu.dismiss();
		}
		mPopupMenu = new PopupMenu(getActivity(),parent);
		mPopupMenu.getMenu().add(getString(R.string.delete));
		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {
					// The book is deleted by its Dropbox path. A failure is printed, and the list
					// is redrawn either way.
					mCallback.getCollection().deleteDbxBook(record.dbxPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				refreshUI();
				return true;
			}});
		
		mPopupMenu.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// pos indexes the adapter's list, which is the same list as data after the last refresh.
		DbxSerializableBook record = mAdapter.getItem(pos);
		Book book = mCallback.getCollection().getBookByUid(new UID("SHA-256",record.sha256UID));
		if (book != null) {
			// The book is serialized into the intent. CLEAR_TOP brings an existing reader activity
			// forward instead of stacking another.
			startActivity(new android.content.Intent(getActivity(),EpiReader.class)
			.setAction(EpiReader.ACTION_OPEN_BOOK)
			.putExtra(EpiReader.BOOK_KEY, SerializerUtil.serialize(book))
			.putExtra(RunActivityAction.ORIENTATION_EXTRA, "system").addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP));
			
		} else {
			showDownloadPopup(record);
		}
	}

	private void showDownloadPopup(final DbxSerializableBook record) {
			
	    	// The dialog is kept in a field so onPause can dismiss it. The size is shown with SI
	    	// units.
	    	dialog = new QustomDialogBuilder(getActivity()).setTitle(record.title)
	    			.setMessage(String.format(getString(R.string.download_cloud_book),humanReadableByteCount(record.size, true)))
	    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface diag, int id) {
							diag.dismiss();
							mCallback.downloadFile(record.title, record.dbxPath, record.localPath);
						}
					}).setNegativeButton(R.string.cancel,null);
	    		dialog.show();
	}
	
	@SuppressLint("DefaultLocale")
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    String s;
	    if (bytes < unit)
	        s = bytes + " B";
	    else {
	        int exp = (int) (Math.log(bytes) / Math.log(unit));
	        // exp is at least 1 here because bytes is at least the unit. exp 1 selects k (or K),
	        // exp 2 selects M, and so on.
	        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	        s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	    }
	    return s;
	}
}
