/*
 * Shows one library tree as a grid or list of books on a ShelvesView. The tree is chosen by the
 * key in the fragment's arguments and is refilled from the activity's root tree in onResume. A
 * single tap opens a book or a subtree. A long press opens an info dialog whose result returns
 * through onActivityResult, and a multi-choice action mode deletes checked books or moves them to
 * a shelf. Collection events arrive only between onResume and onPause. onAttach must run before
 * onCreateView, because the view setup reads mActivity. A page-change broadcast, registered only
 * for fragments with a pager index of 0 or more, lets the activity resize the grid or refresh the
 * visible page.
 */
package com.welvanex.epireader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvanex.epireader.Util.SessionStore;
import com.welvanex.epireader.concurrent.RMSDKBookInfoCallable;
import com.welvanex.epireader.epiReading.ViewPagerActivity;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.libraryService.EpiShelveDatabase;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.welvanex.epireader.view.ShelvesView;
import com.lanvotor.android.epireader.EpiReader;
import com.lanvotor.android.epireader.FBUtil;
import com.lanvotor.android.epireader.RunActivityAction;
import com.lanvotor.android.epireader.preferences.ImageArrayAdapter;
import com.lanvotor.android.epireader.tree.TreeGridAdapter;
import com.lanvotor.android.epireader.tree.TreeGridFragment;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.resources.ZLResource;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookEvent;
import com.lanvotor.epireader.book.IBookCollection;
import com.lanvotor.epireader.book.SerializerUtil;
import com.lanvotor.epireader.bookmodel.BookReadingException;
import com.lanvotor.epireader.library.EpiShelveTree;
import com.lanvotor.epireader.library.FileTree;
import com.lanvotor.epireader.library.LibraryTree;
import com.lanvotor.epireader.library.RootTree;
import com.lanvotor.epireader.tree.FBTree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * The fragment is its own listener for taps, long presses, multi-choice mode, collection events
 * and pull-to-refresh, so every callback below works on the shared fields mShelveAdapter,
 * shelveView and mActionMode.
 */
public class EpiLibraryFragment extends TreeGridFragment implements ShelvesView.OnItemDoubleTapListener, AdapterView.OnItemLongClickListener, AbsListView.MultiChoiceModeListener, IBookCollection.Listener, PullToRefreshAttacher.OnRefreshListener {
	
	private static final String TAG = "EpiLibraryFragment";
	/**
	 * Set only through setAdapter and null until then.
	 */
	private EpiLibraryGridAdapter mShelveAdapter;
	ShelvesView shelveView;
	public static final String INDEX_IN_PAGER = "index";
	public static final String PAGE_CHANGE = "page_change";
	public static final String SET_NUM_GRID_ROW = "set_num_row_grid_change";
	/**
	 * Argument holding the FBTree.Key whose Id picks the subtree of the root tree in onResume, for
	 * example "byTitle".
	 */
	public static final String SELECTED_TREE_KEY = "selected_tree_key";
	public static final int DIALOG_FRAGMENT = 1;
	private Book mySelectedBook;
	private RootTree myRootTree;
	private BookCollectionShadow myCollection;
	private boolean m_isVisible = false;
	IFragmentCommunication mActivity;
	/**
	 * Non-null exactly while the multi-choice mode is active: set in onCreateActionMode and
	 * cleared in onDestroyActionMode. Several methods finish it before they reorder or re-lay the
	 * grid.
	 */
	private ActionMode mActionMode;
	/**
	 * Counts checks minus unchecks and is reset to 0 when the mode ends.
	 */
	private int selectionCount = 0;
	/**
	 * Holds the dialog shown most recently, so onPause can dismiss it; each new dialog replaces
	 * the reference.
	 */
	QustomDialogBuilder dialog;
	/**
	 * Row of the transfer popup that marks the shelf the books are already on; tapping that row
	 * only closes the popup.
	 */
	private int selectedIndex = -1;
	private com.welvanex.epireader.pulltorefresh.PullToRefreshAttacher mPullToRefreshAttacher;
	
	/**
	 * Creates a new instance of this type of Fragment. Any parameters
	 * that make sense should be passed in here and used to populate
	 * the "arguments" field of the new instance.
	 */
	public static EpiLibraryFragment newInstance(FBTree.Key key, int indexInPager) {
		// An index below 0 means no page-change receiver is registered or unregistered for this
		// instance.
		EpiLibraryFragment f = new EpiLibraryFragment();
		 Bundle args = new Bundle();
		 args.putSerializable(SELECTED_TREE_KEY, key);
	     args.putInt(INDEX_IN_PAGER, indexInPager);
	     f.setArguments(args);
	     return f;
	}

	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View layout = null;
		// The view is inflated only when the fragment sits in a layout or gets a container;
		// otherwise null is returned and no listener or receiver is set up.
		if (isInLayout() || container != null) {
			layout = inflater.inflate(R.layout.epi_library_fragment, container, false);
			shelveView = (ShelvesView) layout.findViewById(R.id.grid_shelves);
			shelveView.setOnItemDoubleClickListener(this);
			// A stored column count of 1 means list style, and any other count means a grid.
			int numcolumn = SessionStore.getNumColumn(getActivity());
			shelveView.setNumColumns(numcolumn);
	    	shelveView.setOnItemLongClickListener(this);
	    	// mActivity comes from onAttach, which runs before this method.
	    	mPullToRefreshAttacher = mActivity.getPullToRefreshAttacher();
	    	mPullToRefreshAttacher.addRefreshableView(shelveView, this);
	    	// The receiver is registered on the application context, and onDestroyView unregisters
	    	// it under the same condition, so the two checks must stay in step.
	    	if (getArguments().getInt(INDEX_IN_PAGER, -1) >=0 ) {
	    		IntentFilter filter = new IntentFilter(PAGE_CHANGE);
	    		getActivity().getApplicationContext().registerReceiver(myPageChangeBroadCastReceiver, filter);
	    	}
		}
		
		return layout;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host that does not implement IFragmentCommunication fails here with a clearer
        	// message than the bare cast gives.
        	mActivity = (IFragmentCommunication) activity;
        	myRootTree = mActivity.getRootTree();
        	myCollection = mActivity.getCollection();
        	// the adapter is handed to this fragment through setAdapter
        	new EpiLibraryGridAdapter(this, SessionStore.getNumColumn(getActivity()) == 1);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a IFragmentCommunication");
        }
    }
	
	/**
	 * Fetches the root tree again if onAttach got null, and throws rather than returning null so
	 * callers can dereference the result directly.
	 */
	private RootTree getMyRootTree() {
		
		if (myRootTree == null) {
        	myRootTree = mActivity.getRootTree();
		}
		if (myRootTree == null) {
			throw new RuntimeException("root tree is still null");
		}
		return myRootTree;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Added here and removed in onPause, so book and build events reach this fragment only
		// while it is resumed.
		myCollection.addListener(this);
		final FBTree.Key tree_key = (FBTree.Key) getArguments().getSerializable(SELECTED_TREE_KEY);
        FBTree tree = getMyRootTree().getSubTree(tree_key.Id);
        // init gets the activity's intent with TREE_KEY_KEY set to the subtree's unique key; if no
        // subtree has this Id, init is skipped and openTree reopens whatever tree is current.
        if (tree != null) init(getInitTreeIntent(getActivity().getIntent(), tree));
        openTree(getCurrentTree(), true);
        // Re-applies the stored column count, which also detaches the adapter and reattaches it.
        setGridViewColumn(SessionStore.getNumColumn(getActivity()));
        mShelveAdapter.sortBy(SessionStore.getSortPreferenceIndex(getActivity()));
    	
        // Deferred by 100 ms so the list is refilled after the view has settled. Thumbnails are
        // requested only for the "byTitle" tree, and only once the collection has finished
        // building.
        shelveView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				shelveView.setSelection(0);
				mShelveAdapter.replaceAll(getCurrentTree().subTrees());
		        if (tree_key.Id.equalsIgnoreCase("byTitle") && myCollection.status().IsCompleted) {
		        	getRMSDKthumbnails();
		        }
			}
		}, 100);
	}
	
	@Override
	protected FBTree getTreeByKey(FBTree.Key key) {
		// A null key means the root tree itself.
		return key != null ? getMyRootTree().getLibraryTree(key) : getMyRootTree();
	}
	
	@Override
	public void onPause() {
		myCollection.removeListener(this);
		if (dialog != null) {
			// The dismiss listener is cleared first, so closing a transfer popup during pause does
			// not also finish the action mode.
			dialog.setDialogOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		LogUtil.e("fragment", "destroy view");
		super.onDestroyView();
		if(getArguments().getInt(INDEX_IN_PAGER, -1) >=0 ) {
        	getActivity().getApplicationContext().unregisterReceiver(myPageChangeBroadCastReceiver);
        }
	}
	
	@Override
	public boolean isTreeSelected(FBTree tree) {
		LibraryTree lTree = (LibraryTree) tree;
        // True only for a selectable tree that contains mySelectedBook.
        return lTree.isSelectable() && lTree.containsBook(mySelectedBook);
	}
	
	protected void showBookInfo(Book book, int index){
		
		EpiBookInfoFragment dialogFrag = EpiBookInfoFragment.newInstance(book, index);
		// The target fragment makes the dialog's result return to onActivityResult with request
		// code DIALOG_FRAGMENT.
		dialogFrag.setTargetFragment(this, DIALOG_FRAGMENT);
		dialogFrag.show(getFragmentManager(), "dialog");
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode) {
		case DIALOG_FRAGMENT:
			
			// book_index is the adapter position that onItemLongClick passed to newInstance; a
			// missing extra falls back to position 0.
			int bookIndex = data.getIntExtra("book_index", 0);
			Book book = ((LibraryTree)mShelveAdapter.getItem(bookIndex)).getBook();
			// Result -1 shares the book, 0 asks before deleting it, and 1 opens the shelf picker.
			// For example, 1 wraps the book in a one-element set and passes a null mode, so
			// dismissing the popup finishes nothing.
			if (resultCode == -1) {
				if (book != null) {
					FBUtil.shareBook(getActivity(), book);
				}
			} else if (resultCode == 0) {
				if (book != null) {
					tryToDeleteBook(book);
				}
				
			} else if (resultCode == 1) {
				if (book != null) {
					Set<Book> set = new HashSet<Book>();
					set.add(book);
					showTransferPopup(set, null);
				}
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		Book book = ((LibraryTree)mShelveAdapter.getItem(position)).getBook();
		boolean handled = false;
		// A long press on an entry without a book returns false, so the event is not consumed.
		if (book != null) {
			showBookInfo(book, position);
			handled = true;
		}
		return handled;
	}

	private void openBook(Book book) {
    
		if (book != null && getActivity() != null) {
			
			try {
				// "cbr" files open in ViewPagerActivity and every other type opens in EpiReader.
				// If a BookReadingException is thrown, no activity starts; it is logged.
				if ((book.getPlugin().supportedFileType()).equals("cbr")) {
					startActivity(
							new Intent(getActivity(), ViewPagerActivity.class)
								.setAction(EpiReader.ACTION_OPEN_BOOK)
								.putExtra(EpiReader.BOOK_KEY, SerializerUtil.serialize(book))
								.putExtra(RunActivityAction.ORIENTATION_EXTRA, "system")
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					);
				} else {
						startActivity(
							new Intent(getActivity(), EpiReader.class)
								.setAction(EpiReader.ACTION_OPEN_BOOK)
								.putExtra(EpiReader.BOOK_KEY, SerializerUtil.serialize(book))
								.putExtra(RunActivityAction.ORIENTATION_EXTRA, "system")
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						);
				}				
			} catch (BookReadingException e) {
				LogUtil.printStackTrace(e);
			}
        }
    }
	
	private void tryToDeleteBook(Book book) {
         
		ZLResource dialogResource = ZLResource.resource("dialog");
		ZLResource buttonResource = dialogResource.getResource("button");
		ZLResource boxResource = dialogResource.getResource("deleteBookBox");
		// Yes deletes the book together with its file through BookDeleter; No only closes the
		// dialog.
		dialog = new QustomDialogBuilder(getActivity())
			.setTitle(book.getTitle())
			.setMessage(boxResource.getResource("message").getValue())
			.setIcon(0)
			.setPositiveButton(buttonResource.getResource("yes").getValue(), new BookDeleter(book))
			.setNegativeButton(buttonResource.getResource("no").getValue(), null);
		dialog.show();
    }
	
	private void deleteBook(Book book, boolean removeFromDisk) {
		
		myCollection.removeBook(book, removeFromDisk);
        // In a file tree, only the entry built from the book's file is removed; any other tree is
        // rebuilt from its current subtrees.
        if (getCurrentTree() instanceof FileTree) {
            mShelveAdapter.remove(new FileTree((FileTree) getCurrentTree(), book.File));
        } else if (getCurrentTree() != null){
        	
            mShelveAdapter.replaceAll(getCurrentTree().subTrees());
        }
        // Visible cells are redrawn, then the adapter reports the change.
        shelveView.invalidateViews();
        mShelveAdapter.notifyDataSetChanged();
    }
	
	private Intent getInitTreeIntent(Intent intent, FBTree tree) {
		
	    // Changes the passed intent in place and returns that same object.
	    intent.putExtra(TREE_KEY_KEY, tree.getUniqueKey());
	    return intent;
    }
	
	/**
	 * Keeps the book until the confirmation is pressed, then always removes it from disk as well.
	 */
	private class BookDeleter implements DialogInterface.OnClickListener {
        private final Book myBook;

        BookDeleter(Book book) {
            myBook = book;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteBook(myBook, true);
        }
    }

	/**
	 * Runs a book's thumbnail operation and saves the book when the operation read new info (a
	 * non-null result is the serialized book), on the operation's thread, not the main thread.
	 */
	private class BookInfoSaver implements Callable<String> {
		private final RMSDKBookInfoCallable myCallable;

		BookInfoSaver(RMSDKBookInfoCallable callable) {
			myCallable = callable;
		}

		@Override
		public String call() {
			try {
				String result = myCallable.call();
				// The result is deserialized and saved as a Book; any exception, from the
				// operation or from the save, is logged and yields null.
				if (result != null) myCollection.saveBook(SerializerUtil.deserializeBook(result), true);
				return result;
			} catch (Exception e) {
				LogUtil.printStackTrace(e);
				return null;
			}
		}
	}

	@Override
	protected EpiLibraryGridAdapter getAdapter() {
		return mShelveAdapter;
	}

	@Override
	protected void setAdapter(TreeGridAdapter adapter) {
		// Any adapter passed in must be an EpiLibraryGridAdapter, or this cast throws.
		mShelveAdapter = (EpiLibraryGridAdapter) adapter;
		mShelveAdapter.notifyDataSetChanged();
		
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handle = false;
		switch (item.getItemId()) {
		case R.id.library_action_delete:
			final Set<Book> booksTodelete = mShelveAdapter.getCurrentCheckedBooks();
			
			// With nothing checked, the item is not handled and the mode stays open.
			if (!booksTodelete.isEmpty()) {
				int size = booksTodelete.size();
				ZLResource dialogResource = ZLResource.resource("dialog");
				ZLResource boxResource = dialogResource.getResource("deleteBookBox");
				DialogInterface.OnClickListener okListener = null;
				String title;
				String dialogMessage;
				// One book uses its title and the single-book message. For example, 3 books use
				// the generic delete title and delete_warning formatted with 3.
				if (size == 1 && booksTodelete.iterator().hasNext()){
					Book b = booksTodelete.iterator().next();
					title = b.getTitle();
					dialogMessage = boxResource.getResource("message").getValue();
				}else {
					title = getString(R.string.delete);
					dialogMessage = String.format(getString(R.string.delete_warning), size);
				}
				okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Each deletion has its own try, so a failure on one book does not stop
						// the rest.
						for (Book i : booksTodelete) {
							try {
								deleteBook(i, true);
							} catch (Exception e) {
								LogUtil.printStackTrace(e);
							}
						}
					}
				};
				dialog = new QustomDialogBuilder(getActivity())
				.setTitle(title)
				.setMessage(dialogMessage)
				.setIcon(0)
				.setPositiveButton(getString(R.string.ok), okListener)
				.setNegativeButton(getString(R.string.cancel), null);
				dialog.show();
				// The mode ends as soon as the dialog shows; the deletion runs later, on OK, over
				// the final set captured above.
				mode.finish();
				handle = true;
			}
			break;

		case R.id.library_action_transfer:
			
			// The popup finishes the mode when it is dismissed; with nothing checked, the mode
			// ends at once. Both cases count as handled.
			if (mShelveAdapter.getCurrentCheckedBooks().size() > 0) {
				showTransferPopup(mShelveAdapter.getCurrentCheckedBooks(), mode);
			} else {
				mode.finish();
			}
			handle = true;
			break;
		}
		
		return handle;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mActionMode =  mode;
		mShelveAdapter.setChoiceMode(true);
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.epilibrary_context_menu, menu);

		// The close button is recoloured after 200 ms, giving the action bar time to add it to the
		// activity's views.
		shelveView.postDelayed(new Runnable() {			
			@Override
			public void run() {
				customizeActionModeCloseButton();
			}
		}, 200);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		LogUtil.d("on destroy action is called ", mode.toString());
		selectionCount = 0;
		shelveView.clearChoices();
		mActionMode = null;
		mShelveAdapter.setChoiceMode(false);
		mShelveAdapter.clearSelection();
		
		//delay updating data for 500 milliseconds
		shelveView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// After 500 ms, and only if no new mode started in the meantime, the grid returns
				// to single choice and the listing is rebuilt.
				if (mActionMode == null) {
					shelveView.setMultiChoiceModeListener(null);
					shelveView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
					mShelveAdapter.replaceAll(getCurrentTree().subTrees());
					mShelveAdapter.notifyDataSetChanged();
				}
			}
		}, 500);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the framework the menu was not changed.
		return false;
	}


	
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		// A check adds the position to the adapter's selection, and an uncheck removes it.
		if (checked) {
			selectionCount++;
			mShelveAdapter.setNewSelection(position, checked);
		} else {
			selectionCount--;
			mShelveAdapter.removeSelection(position);
		}
	}
	
	private void showTransferPopup(final Set<Book> books, final ActionMode mode) {
		
		// Row 0 is always the whole library, with id 0, followed by the shelves loaded from the
		// database. In a shelf tree, the pager index is taken as the row of the current shelf.
		final List<EpiShelve> myShelves = new ArrayList<EpiShelve>();
		//adding all library card to shelves item
		EpiShelve epiLibraryShelve = new EpiShelve(0L, getActivity().getString(R.string.epi_library));
		myShelves.add(0, epiLibraryShelve);
		EpiShelveDatabase db = new EpiShelveDatabase(getActivity());
		db.open();
		myShelves.addAll(db.loadShelves());
		db.close();
		CharSequence[] items = new CharSequence[myShelves.size()];
		for (int i = 0 ; i < myShelves.size(); i++)
			items[i] = myShelves.get(i).getName();
		if (getCurrentTree() instanceof EpiShelveTree) {
			selectedIndex = getArguments().getInt(INDEX_IN_PAGER);
		} else {
			selectedIndex = 0;
		}
		ListView list = new ListView(getActivity());
		ListAdapter listAdapter = new ImageArrayAdapter(getActivity(), R.layout.epi_pref_listitem, items, null, selectedIndex);
		list.setAdapter(listAdapter);
		list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(selectedIndex, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index,
					long id) {
				// For example, from the library (selectedIndex 0), tapping row 2 adds every book's
				// id, as a string, to the shelf myShelves.get(2).
				if (index != selectedIndex) {
					ArrayList<String> ids = new ArrayList<String>();
					for (Book b : books) {
						ids.add(b.getId()+"");
					}
					myCollection.addBooksToShelve
						(ids, myShelves.get(index)
								.getId());
				}
				dialog.dismiss();
			}
		});
		dialog = new QustomDialogBuilder(getActivity()).setTitle(R.string.choose_shelve).setCustomView(list)
				.setDialogOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The mode is finished on any dismiss, whether a shelf was chosen or the dialog
				// was cancelled.
				if (mode != null) {
					mode.finish();
				}
			}
		});
		dialog.show();
	}
	
private void setGridViewColumn(int numcolumn) {
		
		// The mode is ended first because the adapter is about to be detached and laid out again.
		if (mActionMode != null) {
			mActionMode.finish();
		}
		SessionStore.saveNumColumn(numcolumn, getActivity());
		
		// Detaching the adapter and toggling visibility forces the cells to be rebuilt with the
		// new column count.
		shelveView.setAdapter(null);
		shelveView.destroyDrawingCache();
		shelveView.setVisibility(View.INVISIBLE);
		shelveView.setVisibility(View.VISIBLE);
		
    	// For example, at density 2.0 a list pads 20 px on each side and a grid pads 40 px.
    	float density =  getResources().getDisplayMetrics().density;
    	int padding;
    	if (numcolumn == 1)
    		padding = (int) (10 * density);
    	else
    		padding = (int) (20 * density);
    	
    	shelveView.setPadding(padding, 0, padding, 0);
		mShelveAdapter.setIsListStyle(numcolumn == 1);
		shelveView.setNumColumns(numcolumn);
		// A grid gets the shelf background and a transparent selector; a list gets the list
		// selector.
		shelveView.toggleBackground(numcolumn != 1);
		shelveView.setSelector(numcolumn != 1 ? R.color.transaparent : R.drawable.list_selector_holo_light);
		shelveView.invalidateViews();
		shelveView.setAdapter(mShelveAdapter);
	}

	public void sortBy(int sortorder) {
		// The mode is ended first because sorting moves the checked positions.
		if (mActionMode != null) {
			mActionMode.finish();
		}
		if (mShelveAdapter != null)
			mShelveAdapter.sortBy(sortorder);
	}
	
	private void updateListing() {
		
		FBTree currentTree = getCurrentTree();
		if (mShelveAdapter != null) {
			// The listing is replaced only when the count differs; with the same count, the
			// adapter is only notified.
			if (mShelveAdapter.getCount() != currentTree.subTrees().size()) {
				mShelveAdapter.replaceAll(currentTree.subTrees());
			}
		}
		mShelveAdapter.notifyDataSetChanged();
	}
	
	private BroadcastReceiver myPageChangeBroadCastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context c, Intent i) {
			// An extra of -1 or more changes the column count. Otherwise this is a page change:
			// the fragment whose pager index equals the extra refreshes its listing and title, and
			// every receiver ends its action mode. The default -2 never matches a registered
			// fragment, since those have an index of 0 or more.
			int numColumn = i.getIntExtra(SET_NUM_GRID_ROW, -1);
			if (numColumn > -1) {
				setGridViewColumn(numColumn);
			} else {
				 int index = i.getIntExtra(INDEX_IN_PAGER, -2);
		         if (getArguments().getInt(INDEX_IN_PAGER, -1) == index) {
		         	if (getCurrentTree() != null) {
		         		updateListing();
		         		mActivity.setEpiTitle(getCurrentTree());
		         	}
		         	
		         }
		         endActionMode();
			}
		}
	};
	
	public FBTree getCurrentFragmentTree() {
		return getCurrentTree();
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible updates the activity's title and re-applies the stored sort order.
        if ( isVisibleToUser ) {
            m_isVisible = true;
            if (getCurrentTree() != null) {
        		mActivity.setEpiTitle(getCurrentTree());   
        		mShelveAdapter.sortBy(SessionStore.getSortPreferenceIndex(getActivity()));
        	}
        }
        else
            m_isVisible = false;
    }
    
    public boolean isVisibleToUser() {
    	return m_isVisible;
    }

	public void startManageMode() {
		
		// Switches to modal multi-choice with this fragment as listener, refills the adapter with
		// the flag set, then starts the action mode.
		shelveView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		shelveView.setMultiChoiceModeListener(this);
		mShelveAdapter.replaceAll(getCurrentTree().subTrees(), true);
		shelveView.startActionMode(this);
		mShelveAdapter.notifyDataSetChanged();
	} 
	
	private void customizeActionModeCloseButton() {
		// Looks up the platform's close button id and falls back to the library's id when the
		// activity has no such view; the second child's text turns white when there are at least
		// two children.
		int closeButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		
		View v = getActivity().findViewById(closeButtonId);
		if (v == null) {
			closeButtonId = R.id.abs__action_mode_close_button;
			v = getActivity().findViewById(closeButtonId);
		}
			
		if (v != null && closeButtonId != 0) {
			LinearLayout ll = (LinearLayout) v;
			if (ll.getChildCount() > 1) {
				if (ll.getChildAt(1) != null) {
					TextView tv = (TextView) ll.getChildAt(1);
					tv.setTextColor(getResources().getColor(R.color.white));
				}
			}
		}
		
		
	}
	
	@Override
	public void OnDoubleTap(AdapterView<?> parent, View view, int position,
			long id) {
		LibraryTree tree = (LibraryTree)mShelveAdapter.getItem(position);
		if (mActionMode == null) {
			tree.getBook();
		}
		
	}

	@Override
	public void OnSingleTap(AdapterView<?> parent, View view, int position,
			long id) {
		LibraryTree tree = (LibraryTree)mShelveAdapter.getItem(position);
		// In action mode a tap toggles the check, which calls onItemCheckedStateChanged. Otherwise
		// a book opens, and an entry without a book opens as a subtree.
		if (mActionMode != null) {
			shelveView.setItemChecked(position, !mShelveAdapter.isPositionChecked(position));
		} else {
			Book book = tree.getBook();
			if (book != null) {
				openBook(book);
			} else {
				openTree(tree);
			}
		}
	}
	
	public void endActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	@Override
	public void onBookEvent(BookEvent event, Book book) {
		LogUtil.e("EpiLibraryFragment", "onBookEvent " + book.getTitle());
		((LibraryTree) getCurrentTree()).onBookEvent(event, book);
		updateListing();
		if (event.equals(BookEvent.Added)) {
			try {
				if (book.getPlugin().isAdobePlugin()) {
					// The thumbnail operation saves what it reads itself, so this callback on the
					// main thread does not wait for it.
					mActivity
							.getEpiReaderApp()
							.submitThumbnailOperation(
									new BookInfoSaver(new RMSDKBookInfoCallable(book)));
				}
			} catch (Exception e) {
				LogUtil.printStackTrace(e);
			}
		}
	}

	@Override
	public void onBuildEvent(IBookCollection.Status status) {
		LogUtil.i("EpiLibraryFragment", "onBuildEvent " + status);
		// The refresh spinner stays on until the collection reports that its build is complete.
		mPullToRefreshAttacher.setRefreshing(status.IsCompleted ? false : true);
	}
	
	private void getRMSDKthumbnails() {
		for (FBTree tree : getCurrentTree().subTrees()) {
			Book b = ((LibraryTree)tree).getBook();
			try {
				RMSDKBookInfoCallable callable = (new RMSDKBookInfoCallable(b));
				// Only books from the Adobe plugin that have no cover file yet are submitted; any
				// exception for one book is ignored so the loop continues.
				if (b.getPlugin().isAdobePlugin() && !callable.hasBookCoverFile()) {
					mActivity.getEpiReaderApp().submitThumbnailOperation(new BookInfoSaver(callable));
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		LogUtil.e("EpiLibraryFragment", "onRefreshStarted " + view);
		// A pull resets the collection; onBuildEvent then drives the spinner until the build
		// completes.
		myCollection.reset(true);
	}
}
