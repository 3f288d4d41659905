/*
 * Shows a dialog whose list switches between the book's table of contents, its bookmarks and its
 * highlights, picked by a radio group. The host activity supplies the reader app through
 * TOCCallBacks in onAttach, and the views read its model. When the contents tree is still empty, a
 * background task loads it behind a progress dialog before the list is built. Choosing an entry
 * dismisses the dialog and moves the reader there, either directly for contents or through the
 * host for bookmarks.
 */
package com.lanvotor.android.epireader;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvanex.epireader.R;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.resources.ZLResource;
import com.lanvotor.epilibrary.core.tree.ZLTree;
import com.lanvotor.epilibrary.text.view.ZLTextWordCursor;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.bookmodel.BookReadingException;
import com.lanvotor.epireader.bookmodel.TOCTree;
import com.lanvotor.epireader.fbreader.EpiReaderApp;

import java.util.List;

public class ShowTOCFragment extends DialogFragment  implements RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Holds the menu and row labels for the bookmark and highlight lists.
	 */
	private final ZLResource myResource = ZLResource.resource("bookmarksView");
	/**
	 * Both the contents menu and the bookmark menu use this id for their first item, so each menu
	 * handler tells them apart by its own switch.
	 */
	private final static int OPEN_ITEM_ID = 0;
	private final static int READ_BOOK_ITEM_ID = 1;
	private final static int DELETE_ITEM_ID = 2;
	private final static int PROCESS_TREE_ITEM_ID = 0;
	int mNum;
	TOCCallBacks mTOCCallBacks;
	RadioGroup rGToggle;
	ProgressDialog mProgress;
	ListView listView;
	/**
	 * The contents entry that gets the selector icon; rows compare against it by reference, not by
	 * equality.
	 */
	private ZLTree<?> mySelectedItem;
	private EpiReaderApp myEpiReaderApp;
	private TOCAdapter myAdapter;
	private BookmarksAdapter myBookmarksAdapter;

    /**
     * Create a new instance of ShowTOCFragment, providing "num"
     * as an argument.
     */
    public static ShowTOCFragment newInstance(int num) {
    	ShowTOCFragment f = new ShowTOCFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        // Stored in the fragment arguments so the value is kept when the system recreates the
        // fragment.
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host activity must implement TOCCallBacks; the cast failure is rethrown with a
        	// message naming the activity.
        	mTOCCallBacks = (TOCCallBacks) activity;
        	myEpiReaderApp = mTOCCallBacks.getEpiReaderApp();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a TOCCallBacks");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// A window feature must be requested before the dialog's content is set, which is why this
    	// runs here, before the view is returned.
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	View v = inflater.inflate(R.layout.epi_toc_bookmarks, container, false);
    	listView = (ListView) v.findViewById(android.R.id.list);
    	rGToggle = (RadioGroup)v.findViewById(R.id.rbTocBookmarkToggle);
    	// Clearing first makes the check below a real change, so onCheckedChanged fires even when
    	// the layout already marks the contents button; RadioGroup ignores a check of the id that
    	// is already checked.
    	rGToggle.clearCheck();
    	rGToggle.setOnCheckedChangeListener(this);
    	rGToggle.check(R.id.radioContent);
    	// An empty root means the contents were never loaded, so they are loaded off the main
    	// thread and showTOC runs once loading finishes.
    	if (!myEpiReaderApp.Model.TOCTree.hasChildren()) 
        	new TOCTask().execute();
    	else
    		showTOC();
        return v;
    }

	private void showTOC() {
		final TOCTree root = myEpiReaderApp.Model.TOCTree;
		myAdapter = new TOCAdapter(root);

		if (root.getReference() != null && root.getReference().Model != null) {
			ZLTextWordCursor cursor = myEpiReaderApp.BookTextView.getStartCursor();
			int index = cursor.getParagraphIndex();
			if (cursor.isEndOfParagraph()) {
				++index;
			}
		}
		// The entry for the reader's current position becomes both the adapter's selection and the
		// row that shows the selector icon.
		final TOCTree treeToSelect = myEpiReaderApp.getCurrentTOCElement();
		myAdapter.selectItem(treeToSelect);
		mySelectedItem = treeToSelect;
	}

    @Override
    public void onResume() {
        super.onResume();

    }
   
    @Override
    public void onPause() {
        super.onPause();
        // Dismissed here so the progress dialog does not stay on screen while the fragment is
        // paused.
        if (mProgress != null && mProgress.isShowing()) {
        	mProgress.dismiss();
        }
           
    }
    
    /**
     * Switches the list between contents, bookmarks and highlights.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	
       if (group == rGToggle) {
       	if (checkedId == R.id.radioContent) {
       		listView.setAdapter(myAdapter);
       		listView.setOnItemClickListener(myAdapter);
       		listView.setOnCreateContextMenuListener(myAdapter);
       		
       	} else if (checkedId == R.id.radioBookmarks) {
       		// A new adapter is built on each switch, so the list reflects the model's bookmarks at
       		// the moment the tab is picked.
       		myBookmarksAdapter = new BookmarksAdapter(myEpiReaderApp.Model.getBookmarks());
       		listView.setAdapter(myBookmarksAdapter);
       		listView.setOnItemClickListener(myBookmarksAdapter);
       		listView.setOnCreateContextMenuListener(myBookmarksAdapter);
       		
       	} else if (checkedId == R.id.radioHighlights) {
       		
       		myBookmarksAdapter = new BookmarksAdapter(myEpiReaderApp.Model.getHighlights());
       		listView.setAdapter(myBookmarksAdapter);
       		listView.setOnItemClickListener(myBookmarksAdapter);
       		listView.setOnCreateContextMenuListener(myBookmarksAdapter);
       	}
       }
    }
    
    /**
     * One holder type serves both row layouts; the TOC rows fill the first three views and the
     * bookmark rows fill the last three.
     */
    static public class ViewHolder {
    	public TextView tvTitle;
    	public ImageView icon;
    	public ImageView selectorIcon;
    	public TextView bookTitleView;
        public TextView textView;
        public ImageView imageView;
    }
	private final class TOCAdapter extends ZLTreeAdapter implements MenuItem.OnMenuItemClickListener {
		TOCAdapter(TOCTree root) {
			super(listView, root);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
									ContextMenu.ContextMenuInfo menuInfo) {
			final int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			final TOCTree tree = (TOCTree)getItem(position);
			// Only entries with children get a context menu; its first item expands or collapses
			// the entry and its second opens the text.
			if (tree.hasChildren()) {
				menu.setHeaderTitle(tree.getText());
				final ZLResource resource = ZLResource.resource("tocView");
				menu.add(0, OPEN_ITEM_ID, 0, resource.getResource(isOpen(tree) ? "collapseTree" : "expandTree").getValue()).setOnMenuItemClickListener(TOCAdapter.this);
				menu.add(0, READ_BOOK_ITEM_ID, 0, resource.getResource("readText").getValue()).setOnMenuItemClickListener(TOCAdapter.this);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A recycled row reuses the views found when it was first inflated, so lookups run
			// once per row view.
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(parent.getContext());
				v = vi.inflate(R.layout.toc_tree_item, parent, false);
				holder = new ViewHolder();
				holder.tvTitle = (TextView)v.findViewById(R.id.toc_tree_item_text);
				holder.icon = (ImageView)v.findViewById(R.id.toc_tree_item_icon);
				holder.selectorIcon = (ImageView)v.findViewById(R.id.imgSelector);
				holder.selectorIcon.setImageResource(R.drawable.selected_shelve);
				v.setTag(holder);
			
			} else {
				holder = ((ViewHolder)v.getTag());
			}
			
			TOCTree tree = (TOCTree) getItem(position);

 			// The visibility is set in both branches because a recycled row may still show the
 			// icon from the entry it held before.
 			if (tree == mySelectedItem) {
 				holder.selectorIcon.setVisibility(View.VISIBLE);
 			} else {
 				holder.selectorIcon.setVisibility(View.GONE);
 			}

			setIcon(holder.icon, tree);
			holder.tvTitle.setText(tree.getText());
			return v;
		}

		void openBookText(TOCTree tree) throws BookReadingException {
			final TOCTree.Reference reference = tree.getReference();
			LogUtil.d("reference", String.valueOf(reference));

			// An entry with no reference does nothing and leaves the dialog open.
			if (reference != null) {
				dismiss();
				// Books read through the Adobe plugin jump by their stored location, and all other
				// books jump to the entry's paragraph index at its start.
				if (!myEpiReaderApp.Model.Book.getPlugin().isAdobePlugin()) {
					myEpiReaderApp.BookTextView.gotoPosition(reference.ParagraphIndex, 0, 0);
					myEpiReaderApp.showBookTextView();
				} else {
					myEpiReaderApp.adobeView.gotoPageLocation(reference.RMSDK_Location);
					myEpiReaderApp.showAdobeTextView();
				}
			}
		}

		@Override
		protected boolean runTreeItem(ZLTree<?> tree) {
			// When the base class reports that it handled the item, nothing more happens;
			// otherwise the entry's text is opened and the click still counts as handled even if
			// opening throws.
			if (super.runTreeItem(tree)) {
				return true;
			}

			try {
				openBookText((TOCTree) tree);
			} catch (Exception e) {
			}
			return true;

		}

		public boolean onMenuItemClick(MenuItem item) {
			final int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			final TOCTree tree = (TOCTree)getItem(position);
			switch (item.getItemId()) {
				case OPEN_ITEM_ID:
					myAdapter.runTreeItem(tree);
					return true;
				case READ_BOOK_ITEM_ID:
					try {
						myAdapter.openBookText(tree);
					} catch (Exception e) {
					}
					return true;
				default:
					return false;
			}
		}
	}

	private final class BookmarksAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
		private final List<Bookmark> myBookmarks;

		BookmarksAdapter(List<Bookmark> bookmarks) {
			myBookmarks = bookmarks;
		}

		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			final int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			// A null item, which getItem returns for a negative position, gets no menu.
			if (getItem(position) != null) {
				menu.setHeaderTitle(getItem(position).getText());
				menu.add(0, OPEN_ITEM_ID, 0, myResource.getResource("open").getValue()).setOnMenuItemClickListener(this);
				menu.add(0, DELETE_ITEM_ID, 0, myResource.getResource("delete").getValue()).setOnMenuItemClickListener(this);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			
			if (convertView == null) {
		        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		        v = inflater.inflate(R.layout.bookmark_item, parent, false);
		        holder = new ViewHolder();
		        holder.bookTitleView = (TextView) v.findViewById(R.id.bookmark_item_booktitle);
		        holder.textView = (TextView) v.findViewById(R.id.bookmark_item_text);
		        holder.imageView = (ImageView) v.findViewById(R.id.bookmark_item_icon);
		        v.setTag(holder);
		      } else {
		        holder = (ViewHolder) v.getTag();
		      }

			Bookmark bookmark = getItem(position);
			// A null bookmark is drawn as a "new" row with a plus icon and no date line.
			if (bookmark == null) {
				holder.imageView.setVisibility(View.VISIBLE);
				holder.imageView.setImageResource(R.drawable.ic_list_plus);
				holder.textView.setText(myResource.getResource("new").getValue());
				holder.bookTitleView.setVisibility(View.GONE);
			} else {
				holder.imageView.setVisibility(View.GONE);
				holder.bookTitleView.setVisibility(View.VISIBLE);
				holder.textView.setText(bookmark.getText());
				// The date line shows the result of getTime(0), formatted with the device's date
				// format.
				holder.bookTitleView.setText(DateFormat.getDateFormat(getActivity()).format(bookmark.getTime(0)));
			}
			return v;
		}

		public final boolean areAllItemsEnabled() {
			return true;
		}

		public final boolean isEnabled(int position) {
			return true;
		}

		public final long getItemId(int position) {
			return position;
		}

		public final Bookmark getItem(int position) {
			// A negative position yields null instead of reaching the list; any other position
			// goes straight to the list.
			return position >= 0 ? myBookmarks.get(position) : null;
		}

		public final int getCount() {
			return myBookmarks.size();
		}

		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Bookmark bookmark = getItem(position);
			if (bookmark != null) {
				gotoBookmark(bookmark);
			}
		}

		public boolean onMenuItemClick(MenuItem item) {
			final int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			final Bookmark bookmark = getItem(position);
			switch (item.getItemId()) {
				case OPEN_ITEM_ID:
					gotoBookmark(bookmark);
					return true;
				// The entry is removed from both the bookmark and the highlight lists of the model
				// and from the collection's store; the text caches are then cleared and the view
				// repainted so the mark stops being drawn, and errors from that last step are
				// dropped.
				case DELETE_ITEM_ID:
					LogUtil.e("TOCFrag", "deleting "+bookmark.getText());
					myEpiReaderApp.Model.removeBookmark(bookmark);
					myEpiReaderApp.Model.removeHighlight(bookmark);
					myBookmarksAdapter.notifyDataSetChanged();
					myEpiReaderApp.Collection.deleteBookmark(bookmark);
					try {
	                	myEpiReaderApp.clearTextCaches();
	                    myEpiReaderApp.getViewWidget().repaint();
	                } catch (Exception e) {
	                }
					
					return true;
				default:
					return false;
			}
		}
	}
	/**
	 * Calls onOpen on the bookmark, closes the dialog, and then lets the host activity move the
	 * reader to the bookmark.
	 */
	private void gotoBookmark(Bookmark bookmark) {
		bookmark.onOpen();
		dismiss();
		mTOCCallBacks.goToBookmark(bookmark);
	}
	
	  private class TOCTask extends AsyncTask<Void, Void, Void> {
		
		  @Override
		  protected void onPreExecute() {
		  
			  // The progress dialog is created once and reused if the task runs again.
			  if (mProgress == null) {
				  mProgress = new ProgressDialog(getActivity());
				  mProgress.setMessage(getString(R.string.loading_contents));
			  }
			  mProgress.show();
		  }

			
		  protected Void doInBackground(Void...params) {
			  // Fills the model's own tree in place, so showTOC afterwards reads the loaded
			  // entries from the same root.
			  myEpiReaderApp.loadTOC(myEpiReaderApp.Model.TOCTree);
			  return null;
		  }

		  /**
		   * Runs on the main thread after loading, so the adapter is built only when the tree has
		   * its entries.
		   */
		  protected void onPostExecute(Void result) {
			  mProgress.dismiss();
			  showTOC();
		  }
	  }
	

	/**
	 * Must be implemented by any activity that hosts this fragment; it supplies the reader app and
	 * handles jumps to bookmarks.
	 */
	public interface TOCCallBacks {
		public void goToBookmark(Bookmark bookmark);
		public EpiReaderApp getEpiReaderApp();
		
	}
}
