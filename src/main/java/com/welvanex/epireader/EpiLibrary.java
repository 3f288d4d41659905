/*
 * Runs the library screen: each shelf of a RootTree is a page of a ViewPager, and search results
 * temporarily replace the pager with a single fragment. onCreate builds the views, works out how
 * many grid columns fit, sets up a custom action bar whose title opens a shelf popup, and binds
 * the book collection to its service. The pager adapter is only created in a delayed task posted
 * from onResume, so many methods must cope with a null adapter or a null current tree. Fragments
 * are told about page, column and layout changes through PAGE_CHANGE broadcasts. They call back
 * through IFragmentCommunication, and shelf edits rebuild the adapter through resetPagerAdapter.
 */
package com.welvanex.epireader;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welvanex.epireader.Util.SessionStore;
import com.welvanex.epireader.dropbox.AccountActivity;
import com.welvanex.epireader.dropbox.DbxActivity;
import com.welvanex.epireader.libraryService.BookCollectionShadow;
import com.welvanex.epireader.pulltorefresh.PullToRefreshAttacher;
import com.welvanex.epireader.view.QustomDialogBuilder;
import com.welvanex.epireader.view.ShelvePopupView;
import com.lanvotor.android.epireader.network.NetworkLibraryPrimaryActivity;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;
import com.lanvotor.epilibrary.core.options.ZLStringOption;
import com.lanvotor.epireader.book.Filter;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.library.RootTree;
import com.lanvotor.epireader.library.SearchResultsTree;
import com.lanvotor.epireader.tree.FBTree;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.ShelvePopupAction;

/**
 * EpiLibrary is the base activity of the Epireader. It holds the shelve pagers, their grids and adapters, and
 * handles the clicks that open the desired books. It calculates the initial number of columns for the grid and
 * offers a toggle to alternate between grid and list views.
 */
public class EpiLibrary extends EpiTrackedFragmentActivity implements View.OnClickListener, IFragmentCommunication {
  
  // string literals
  static final String START_SEARCH_ACTION = "action.epireader.library.start-search";
  public static final String SELECTED_BOOK_PATH_KEY = "SelectedBookPath";
  /**
   * Extra key under which the import screen receives the Id of the current shelf tree's unique
   * key.
   */
  public static final String SELECTED_SHELVE_TREE_KEY = "ShelveTreeKey";
  private static final String TAG = EpiLibrary.class.getName();

  /**
   * Holds the last search pattern. It fills the search field when search is requested and forms
   * the search-results title.
   */
  static final ZLStringOption BookSearchPatternOption = new ZLStringOption("BookSearch", "Pattern", "");

  // request and result codes
  private static final int BOOK_INFO_REQUEST = 1;
  /**
   * An import result is only logged and is never passed on to the superclass.
   */
  public static final int IMPORT_FILE_REQUEST_CODE = 2;
  /**
   * Not handled in onActivityResult, so account results fall through to the superclass.
   */
  public static final int ACCOUNT_REQUEST_CODE = 3;
  // local variables
  long start; // for logging the loading time of the library
  /**
   * Volatile because the search thread from startBookSearch reads it as well as the UI thread.
   */
  private volatile RootTree myRootTree;
  
  EpiReaderApp epiReader;
  /**
   * Set by openSearchResults and removed again in onBackPressed when leaving the results.
   */
  EpiLibraryFragment searchResultFragment;

  public static volatile boolean ourToBeKilled = false;
  
  /**
   * Stays null until the first delayed task posted by onResume runs, so callers check it before
   * use.
   */
  EpiLibraryPagerAdapter mEpiLibraryPagerAdapter;
  /**
   * Kept up to date by the page listener and used to pick the page to restore after a shelf is
   * removed or renamed.
   */
  private int focusedFragmentIndex = 0;
  ViewPager mViewPager;

  /**
   * Column count that fits the current screen width, recomputed on configuration changes.
   */
  private int numColumnsGrid = 0;
  CheckBox cbToggle;
  Button btnSortBy;
  QuickAction sortByPopup;

  /**
   * Stays false below API 14, where hasPermanentMenuKey is not available.
   */
  private boolean hasHardwareMenu = false;
  private PullToRefreshAttacher mPullToRefreshAttacher;
  ShelvePopupView shelvePopup;

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle icicle) {
    // Start time for the onCreate-to-onResume duration logged in onResume.
    start = Calendar.getInstance().getTimeInMillis();
    super.onCreate(icicle);

    getWindow().setBackgroundDrawable(null);
    // The window feature must be requested before setContentView, or the platform throws.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    setContentView(R.layout.epi_library);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      final ViewConfiguration config = ViewConfiguration.get(this);
      hasHardwareMenu = config.hasPermanentMenuKey();
    }
    mPullToRefreshAttacher = PullToRefreshAttacher.get(this);

    mViewPager = (ViewPager) findViewById(R.id.pager);
    cbToggle = (CheckBox) findViewById(R.id.cbToggle);
    btnSortBy = (Button) findViewById(R.id.btnSortBy);
    // Records the focused page and broadcasts PAGE_CHANGE with INDEX_IN_PAGER, so fragments learn
    // which page is showing.
    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        LogUtil.e("mViewPager", "onPageSelected" + position);
        focusedFragmentIndex = position;

        Intent intent = new Intent();
        intent.setAction(EpiLibraryFragment.PAGE_CHANGE);
        intent.putExtra(EpiLibraryFragment.INDEX_IN_PAGER, position);
        sendBroadcast(intent);
      }
    });

    cbToggle.setOnClickListener(this);
    btnSortBy.setOnClickListener(this);

    DisplayMetrics dm = getResources().getDisplayMetrics();

    // The number of grid columns that fit across the screen: usable width over one book's
    // width, cut down by the int cast. For example, 720 px wide, 16 px padding on each side, 8 px
    // spacing and 100 px books gives (720 - 32 - 8) / 100 = 6.8, so 6.
    numColumnsGrid = (int) ((dm.widthPixels - mViewPager.getPaddingLeft() - mViewPager.getPaddingRight() - getResources().getDimension(R.dimen.grid_view_spacing)) / getResources().getDimension(R.dimen.book_width));

    //
    // save num column when in grid mode
    //
    if (SessionStore.getNumColumn(EpiLibrary.this) > 1) {
        // Only a stored count above 1, meaning grid mode, is replaced. A stored 1 means list mode
        // and is kept, so a width change never switches modes.
        SessionStore.saveNumColumn(numColumnsGrid, EpiLibrary.this);
    }

    // A checked toggle means list mode, that is a single column.
    cbToggle.setChecked(SessionStore.getNumColumn(this) == 1);

    if (shelvePopup == null) shelvePopup = new ShelvePopupView(this);


    ActionBar actionBar = getSupportActionBar();
    // The mask limits the change to DISPLAY_SHOW_CUSTOM, so only that flag is turned on and other
    // display options keep their values.
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setCustomView(R.layout.epi_action_bar_custom_view);

    View tvTitle = actionBar.getCustomView().findViewById(R.id.tvTitle);


    if (!hasHardwareMenu) {
      // Without a hardware menu key, the title is shifted right by one action button's minimum
      // width.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.leftMargin = (int) getResources().getDimension(R.dimen.abs__action_button_min_width);
      tvTitle.setLayoutParams(params);
    }

    tvTitle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // While search results are shown, tapping the title does nothing. The shelf popup is only
        // for shelves.
        if (getCurrentTree() == myRootTree.getSearchResultsTree()) return;


        if (!shelvePopup.isShowing()) {
          v.requestFocus();
          shelvePopup.show(v, getCurrentTree());
        }

      }
    });

    actionBar.getCustomView().findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
       onBackPressed();
      }
    });
    // Choosing a shelf in the popup scrolls the pager to that shelf's position with animation. Any
    // failure is only logged.
    shelvePopup.setOnActionItemClickListener(new ShelvePopupAction.OnActionItemClickListener() {
      @Override
      public void onItemClick(ShelvePopupAction source, int pos, int actionId) {
        try {
          mViewPager.setCurrentItem(pos, true);
        } catch (Exception e) {
          LogUtil.printStackTrace(e);
        }
      }
    });


    // getRootTree may already have built the tree if a fragment asked first. The guard keeps that
    // same tree instead of replacing it.
    if (myRootTree == null) {
      myRootTree = new RootTree(new BookCollectionShadow(), shelvePopup.getEpiShelves());
    }
    ((BookCollectionShadow) myRootTree.Collection).bindToService(this, new Runnable() {
      public void run() {
        ((BookCollectionShadow) myRootTree.Collection).reset(false);
      }
    });

    // Reuses the existing app singleton and only creates one, bound to this collection, when none
    // exists.
    epiReader = (EpiReaderApp) EpiReaderApp.Instance();
    if (epiReader == null) {
      epiReader = new EpiReaderApp(this, myRootTree.Collection);
    }
    epiReader.initAdobe(false);

    // A stored version of 0 shows the tutorial. The current versionCode is saved right after, so
    // later launches skip the tutorial unless 0 is stored again.
    if (SessionStore.getLastVersion(this) == 0) startActivity(new Intent(this, EpiTutorialActivity.class));
    try { // save the new version number to the share preference
      int current_version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
      SessionStore.saveLastVersion(current_version, this);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the intent so the delayed task in onResume sees the new action, such as
    // START_SEARCH_ACTION.
    setIntent(intent);
  }

  @Override
  public void onStart() {
    LogUtil.e(TAG, "onStart");
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    LogUtil.e(TAG, "onstop");

  }

  @Override
  public void onResume() {
    super.onResume();


    // The work runs 100 ms after resume. The adapter is built from the root's subtrees only once,
    // so later resumes keep the existing pages.
    mViewPager.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mEpiLibraryPagerAdapter == null) {

          mEpiLibraryPagerAdapter = new EpiLibraryPagerAdapter(getSupportFragmentManager(), myRootTree.subTrees());
          mViewPager.setAdapter(mEpiLibraryPagerAdapter); 
        }
        if (START_SEARCH_ACTION.equals(getIntent().getAction())) {
          startBookSearch(getIntent().getStringExtra(SearchManager.QUERY));
          // Clearing the action stops the same search from running again on the next resume.
          getIntent().setAction(null);
        }

        epiReader.resumeNonVitalExecutors();
        // Makes onPrepareOptionsMenu run again, now that a current tree may exist.
        invalidateOptionsMenu();

        LogUtil.E("Resume @ EpiLibrary");

      }
    }, 100);
    // Measured against the onCreate start, so it excludes the delayed task. On later resumes it
    // also includes all the time since onCreate.
    long end = Calendar.getInstance().getTimeInMillis();
    LogUtil.e(TAG, (end - start) + " ms OnCreate to onResume");
  }

  @Override
  public void onPause() {
    super.onPause();

    // The popup is dismissed and dropped so a new one is built on the next sort click.
    epiReader.pauseNonVitalExecutors();
    if (sortByPopup != null) {
      sortByPopup.dismiss();
      sortByPopup = null;
    }
  }



  /**
   * Unbinds the collection shadow that onCreate bound to the service, then lets the activity
   * finish its teardown.
   */
  @Override
  protected void onDestroy() {
    ((BookCollectionShadow) myRootTree.Collection).unbind(EpiLibrary.this);
    super.onDestroy();
  }

  /**
   * Repeats onCreate's column calculation for the new width. It then broadcasts SET_NUM_GRID_ROW
   * so fragments relayout, and closes the shelf popup.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    DisplayMetrics dm = getResources().getDisplayMetrics();
    numColumnsGrid = (int) ((dm.widthPixels - mViewPager.getPaddingLeft() - mViewPager.getPaddingRight() - getResources().getDimension(R.dimen.grid_view_spacing)) / getResources().getDimension(R.dimen.book_width));

    //
    // save num column when in grid mode
    //
    if (SessionStore.getNumColumn(this) > 1) {
      SessionStore.saveNumColumn(numColumnsGrid, this);
    }

    Intent intent = new Intent();
    intent.setAction(EpiLibraryFragment.PAGE_CHANGE);
    // Sends the stored count, which is 1 in list mode and the new grid count in grid mode.
    intent.putExtra(EpiLibraryFragment.SET_NUM_GRID_ROW, SessionStore.getNumColumn(this));

    this.sendBroadcast(intent);

    shelvePopup.dismiss();
     
  }
  
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) { 
    boolean result = true ;
    // The back key always goes to onBackPressed and is reported as handled, so the default back
    // action never runs from here.
    if(keyCode == KeyEvent.KEYCODE_BACK){
        onBackPressed();  
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result ;
  }

  @Override
  public void onBackPressed() {
    // override current behavior to perform app close.
    // open close dialog        
    FBTree searchTree =  myRootTree.getSearchResultsTree();

    // With search results showing, back leaves the results. Otherwise it asks whether to close the
    // app.
    if (getCurrentTree() != null && getCurrentTree().equals(searchTree)) {
      // remove results 
      LogUtil.D("onbackpressed with search tree opened");

      // Removes the results fragment, pops the back stack entry added in openSearchResults, and
      // detaches the results tree from the root.
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.remove(searchResultFragment);
      getSupportFragmentManager().popBackStack();
      ft.commit();
      searchTree.removeSelf();

      // After 100 ms the container is hidden and the pager shown again. getCurrentTree then reads
      // from the pager, so the title becomes the shelf's name.
      mViewPager.postDelayed(new Runnable() {
        @Override
        public void run() {
          LogUtil.e("Back to viewpager ","EpiLibrary");

          findViewById(R.id.fragment_container).setVisibility(View.GONE);
          mViewPager.setVisibility(View.VISIBLE);

          setTitle(getCurrentTree().getName());

        }
      }, 100);



    } else {
      // The dialog cannot be cancelled by touching outside it. Confirm finishes the activity, and
      // cancel only closes the dialog.
      new QustomDialogBuilder(this)
      .setTitle(R.string.exit)
      .setMessage(R.string.close_msg)
      .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          EpiLibrary.this.finish();
        }
      })
      .setNegativeButton(getString(R.string.cancel), null)
      .setCancelable(false)
      .show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int returnCode, Intent intent) {
    // A book-info result is swallowed only when it carries data. Without data it reaches the
    // superclass.
    if (requestCode == BOOK_INFO_REQUEST && intent != null) {
      return;
    }

    if (requestCode == IMPORT_FILE_REQUEST_CODE) {
      LogUtil.d("Result posted back is ", returnCode + "");
      return;
    }

    super.onActivityResult(requestCode, returnCode, intent);
  }

  @Override
  public void onClick(View v) {

    // Broadcasts 1 column when the toggle is checked (list) or numColumnsGrid when unchecked
    // (grid), so the fragments switch layout.
    if (v == cbToggle) {
    // switch list/grid view
      Intent intent = new Intent();
      intent.setAction(EpiLibraryFragment.PAGE_CHANGE);
      intent.putExtra(EpiLibraryFragment.SET_NUM_GRID_ROW, cbToggle.isChecked() ? 1 : numColumnsGrid);
      this.sendBroadcast(intent);
    } else if (v == btnSortBy) {

      // The fragment is taken when the popup opens, so the chosen sort applies to that shelf even
      // if the page changes meanwhile. Before the pages exist there is none, and the stored choice
      // sorts each page as it resumes.
      final Fragment f = mEpiLibraryPagerAdapter == null ? null : mEpiLibraryPagerAdapter.getActiveFragment();

      // A new popup is built on every click and replaces the reference to any earlier one.
      sortByPopup = new QuickAction(EpiLibrary.this, QuickAction.VERTICAL);
      ArrayList<ActionItem> items = new ArrayList<ActionItem>();

      // Each action id equals its position, so the stored sort index works both as an action id
      // and as a list index.
      items.add(new ActionItem(0, getString(R.string.by_title)));
      items.add(new ActionItem(1, getString(R.string.by_author)));
      items.add(new ActionItem(2, getString(R.string.by_recent)));

      // mark the stored sort preference as selected
      int selectedActionIndex = SessionStore.getSortPreferenceIndex(this);

      // A stored index past the last item, for example 3, leaves no item marked.
      if (selectedActionIndex < items.size()) {
        items.get(selectedActionIndex).setSelected(true);
      }

      for (ActionItem item : items) {
        sortByPopup.addActionItem(item);
      }

      sortByPopup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
          EpiLibraryFragment castedFragment = (EpiLibraryFragment) f;
          if (castedFragment != null) castedFragment.sortBy(actionId);
          // Saved even when there is no fragment, so pages sorted later use the new choice.
          SessionStore.saveSortPreferenceIndex(actionId, EpiLibrary.this);
        }
      });
      sortByPopup.show(v);
    }
  }



  /**
   * Swaps the pager for a fragment showing the search results tree, placed in fragment_container
   * with a back stack entry, and titles it with the pattern.
   */
  private void openSearchResults() {
    LogUtil.d("EpiLibrary", "openSearchResults");
    // If the title takes focus, the search field loses it. Its focus listener then collapses the
    // search action view.
    getSupportActionBar().getCustomView().findViewById(R.id.tvTitle).requestFocus(); 


    FBTree tree = myRootTree.getSearchResultsTree();
    if (tree != null) {
      mViewPager.setVisibility(View.GONE);
      findViewById(R.id.fragment_container).setVisibility(View.VISIBLE); 

      // Create a new Fragment to be placed in the activity layout
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

      searchResultFragment = EpiLibraryFragment.newInstance(tree.getUniqueKey(), -999); 

      // Add the fragment to the 'fragment_container' FrameLayout
      fragmentTransaction.replace(R.id.fragment_container, searchResultFragment);
      fragmentTransaction.addToBackStack(null);
      fragmentTransaction.commit();

      // Produces a title such as "Search result :pattern". setTitle then shows the back image,
      // since the current tree is now the results tree.
      setTitle(getString(R.string.search_result) + " :" + BookSearchPatternOption.getValue());
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      invalidateOptionsMenu();
    }
  }


  /**
   * Opens the search action view prefilled with the last pattern, but only while the menu item is
   * enabled. Otherwise it returns false.
   */
  @Override
  public boolean onSearchRequested() {
    boolean pressed = false;
    LogUtil.d("EpiLibrary", "onSearchRequested");
     
    if (searchMenuItem.isEnabled()) {
      SearchView mSearchView = (SearchView) searchMenuItem.getActionView();
      mSearchView.setQuery(BookSearchPatternOption.getValue(), false);

      searchMenuItem.expandActionView();
      pressed = true;
    }
    return pressed;
  }

  /**
   * Assigned in onCreateOptionsMenu and read by onSearchRequested.
   */
  MenuItem searchMenuItem;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.epilibrary, menu);

    searchMenuItem = menu.findItem(R.id.library_search);

    final SearchView mSearchView = (SearchView) searchMenuItem.getActionView();
    SearchManager mSearchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

    // Searchable info is attached only when the search service is available.
    if (mSearchManager != null) {
      mSearchView.setSearchableInfo(mSearchManager.getSearchableInfo(getComponentName()));
    }
    mSearchView.setQueryHint(getString(R.string.search_books_in_lib));
    mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean queryTextFocused) {

        // Losing focus collapses the search field back to its menu icon.
        if (!queryTextFocused) {
          boolean collapsed = searchMenuItem.collapseActionView();
          LogUtil.e("optionmenu search menu item", "" + collapsed);
        }

      }
    });
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {

        // Empty or null queries are ignored, yet true is still returned, so the SearchView treats
        // the submit as handled.
        if (query != null && query.length() > 0) {
          BookSearchPatternOption.setValue(query);
          startBookSearch(query);
        }
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
          // Returning false leaves text changes to the SearchView's default handling.
          return false;
      }
    });

    // customizing
    try {
      // Reads private SearchView fields by reflection. If any lookup, access or cast fails, the
      // exception is logged and only the changes made before it remain.
      Field field = SearchView.class.getDeclaredField("mSearchButton");
      field.setAccessible(true);
      //  customize searchview
      Field searchField = SearchView.class.getDeclaredField("mSearchPlate");
      searchField.setAccessible(true);
      LinearLayout searchPlate = (LinearLayout) searchField.get(mSearchView);
      // Assumes the plate's first child is the query field. If it is not, the ClassCastException
      // is caught below.
      AutoCompleteTextView searchEditText = (AutoCompleteTextView) searchPlate.getChildAt(0);

      LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      searchParams.weight = 1.0f;
      searchEditText.setLayoutParams(searchParams);
      searchPlate.setBackgroundResource(R.drawable.rect_white_rounded);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;
      mSearchView.setLayoutParams(params);

      // Padding is given in raw pixels, not density-independent units.
      mSearchView.setPadding(20, 3, 20, 3);

    } catch (NoSuchFieldException e) {
      LogUtil.printStackTrace(e);
    } catch (IllegalAccessException e) {
      LogUtil.printStackTrace(e);
    } catch (ClassCastException e) {
      LogUtil.printStackTrace(e);
    }

    return true;
  }

  /**
   * Stores the pattern, then checks the collection on a background thread. The same pattern as the
   * existing results reuses them. A pattern with matches replaces the old results tree with a new
   * one. No match reports not found.
   */
  private void startBookSearch(final String pattern) {
    BookSearchPatternOption.setValue(pattern);

    final Thread searcher = new Thread("Library.searchBooks") {
      public void run() {
        final SearchResultsTree oldSearchResults = myRootTree.getSearchResultsTree();
        if ((oldSearchResults != null) &&
        pattern.equals(oldSearchResults.Pattern)) {
          onSearchEvent(true);
        } else if (myRootTree.Collection.hasBooks(new Filter.ByPattern(pattern))) {

          if (oldSearchResults != null) {
            oldSearchResults.removeSelf();
          }
          myRootTree.createSearchResultsTree(pattern);
          onSearchEvent(true);
        } else {
          onSearchEvent(false);
        }
      }
    };
    // Priority 3 is below Thread.NORM_PRIORITY (5), so the search yields to the UI thread.
    searcher.setPriority(3);
    searcher.start();
  }

  /**
   * Called from the search thread, so the view changes are posted to the UI thread.
   */
  private void onSearchEvent(final boolean found) {
    runOnUiThread(new Runnable() {
      public void run() {
        if (found) { 
          openSearchResults();
        } else {
          UIUtil.showErrorMessage(EpiLibrary.this, "bookNotFound");
        }
      }
    });
  }

  /**
   * Hides the import and manage items while search results are shown. With no current tree yet,
   * the items keep their inflated visibility.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    FBTree currentTree = getCurrentTree();
    if (currentTree != null) {
      if (currentTree.equals(myRootTree.getSearchResultsTree())) {
        // hide shelve actions while search results are shown
        menu.findItem(R.id.import_books).setVisible(false);
        menu.findItem(R.id.library_manage).setVisible(false);
      } else {
        menu.findItem(R.id.import_books).setVisible(true);
        menu.findItem(R.id.library_manage).setVisible(true);
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {

    case android.R.id.home:
      LogUtil.D("home pressed");
      onBackPressed();
      break;
    case R.id.library_manage:

      // Does nothing before the adapter exists or when no fragment is active.
      Fragment f = mEpiLibraryPagerAdapter == null ? null : mEpiLibraryPagerAdapter.getActiveFragment();
      if (f != null) ((EpiLibraryFragment) f).startManageMode();

      break;
    case R.id.book_store: {
      Intent newIntent = new Intent(EpiLibrary.this, NetworkLibraryPrimaryActivity.class);
      EpiLibrary.this.startActivity(newIntent);
      break;
    }
    case R.id.import_books: {
      // remember from which shelve popup is launched
      Intent newIntent = new Intent(EpiLibrary.this, EpiImportActivity.class);
      // Passes the current shelf's id so the import screen knows which shelf it was opened from.
      newIntent.putExtra(SELECTED_SHELVE_TREE_KEY, getCurrentTree().getUniqueKey().Id);
      EpiLibrary.this.startActivityForResult(newIntent, IMPORT_FILE_REQUEST_CODE);
      break;
    }
    case R.id.menu_cloud:
      Intent cloudIntent = new Intent(EpiLibrary.this, DbxActivity.class);
      EpiLibrary.this.startActivity(cloudIntent);
      break;
    case R.id.go_account: {
      Intent newIntent = new Intent(EpiLibrary.this, AccountActivity.class);
      EpiLibrary.this.startActivityForResult(newIntent, ACCOUNT_REQUEST_CODE);
      break;
    }
    case R.id.go_about:
      Intent newIntent = new Intent(EpiLibrary.this, EpiAboutActivity.class);
      startActivity(newIntent);
      break;
    default:
      // Unknown items go to the superclass. Every handled item returns true below.
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @Override
  public void setTitle(CharSequence chars){
    LogUtil.e("settitle is called with ",""+chars);
    
    // The "byTitle" subtree is always titled with the library name, whatever text was passed in.
    if(getCurrentTree() != null && getCurrentTree().equals(myRootTree.getSubTree("byTitle"))){
        LogUtil.d("currentree is",getCurrentTree().getName());
        chars= getString(R.string.epi_library);
    }
      // Stored through the superclass so getTitle returns it, then copied into the custom title
      // view.
      super.setTitle(chars);   
      
      TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
      tv.setText(getTitle());
      if (getCurrentTree() != null 
          && getCurrentTree().equals(myRootTree.getSearchResultsTree())) {
          // The back image shows only for search results. INVISIBLE keeps its space so the title
          // does not shift.
          getSupportActionBar().getCustomView().findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
      } 
      else 
      {
        getSupportActionBar().getCustomView().findViewById(R.id.imgBack).setVisibility(View.INVISIBLE);
    }
    
  }
  
  @Override
  public void setTitle(int resId){
      // Resolves the string so the int form follows the same title rules.
      setTitle(getString(resId));
  }

  /**
   * Returns null before the adapter exists. With the pager visible, it returns the active
   * fragment's tree, or null if there is none. With the pager hidden, it returns the search
   * results tree.
   */
  protected FBTree getCurrentTree() { 
    FBTree tree = null;

    if (mEpiLibraryPagerAdapter != null) {

      if (mViewPager.getVisibility() == View.VISIBLE) {
        Fragment f = mEpiLibraryPagerAdapter.getActiveFragment();

        if (f != null) {
          tree = ((EpiLibraryFragment) f).getCurrentFragmentTree();
        }
      } else {
        LogUtil.D("current Tree returned is rootfound");
        tree = myRootTree.getSearchResultsTree();
      }
    }

    return tree;
  }

  /**
   * Rebuilds the shelf tree and a fresh adapter, which starts on page 0. After 100 ms it jumps
   * without animation to selection; a selection below 0 stays on page 0.
   */
  private void resetPagerAdapter(final int selection) {
    // rebuild the shelves tree after a shelve was added, removed or renamed
    myRootTree.refreshRootTree(shelvePopup.getEpiShelves());
    // Matches the new adapter's first page. The page listener updates it again if setCurrentItem
    // moves to another page.
    focusedFragmentIndex = 0;
    mEpiLibraryPagerAdapter = new EpiLibraryPagerAdapter(getSupportFragmentManager(), myRootTree.subTrees());
    mViewPager.setAdapter(mEpiLibraryPagerAdapter); 

    
    if (mViewPager.getCurrentItem() == 0) {
      // Page 0 gets the library title straight away. The delayed task below retitles once the
      // selected page is shown.
      setTitle(R.string.epi_library);
    } else {
      setTitle(getCurrentTree().getName());
    }
    mViewPager.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (selection > -1) {
          LogUtil.e("EpiLibrary resetAdapter", "calling set currentItem " + selection);
          mViewPager.setCurrentItem(selection, false);

          setTitle(getCurrentTree().getName());
        }


      }
    }, 100);

  }

  /**
   * Called by fragments to show their tree's name as the title. It always reports success.
   */
  @Override
  public boolean setEpiTitle(FBTree tree) {
    LogUtil.e("EpiLibrary", "setEpiTitle");
    setTitle(tree.getName());
    return true;
  }


  @Override
  public EpiReaderApp getEpiReaderApp() {
    return epiReader;
  }
  @Override
  public RootTree getRootTree() {
    // Builds the popup and tree on demand, so a caller gets a tree even before onCreate has made
    // one, and onCreate then keeps it.
    if (shelvePopup == null ) shelvePopup = new ShelvePopupView(this);
    if (myRootTree == null) myRootTree = new RootTree(new BookCollectionShadow(), shelvePopup.getEpiShelves());
    return myRootTree;
  }

  @Override
  public BookCollectionShadow getCollection() {
    return (BookCollectionShadow) getRootTree().Collection;
  }
  
  @Override
  public void addShelveTree(int shelveIndex) {
    // Rebuilds the pages and moves to the given shelf index.
    resetPagerAdapter(shelveIndex);
  }
  
  @Override
  public void removeShelveTree(long shelveId, int index) {
    // Clears the removed shelf in the collection before the pages are rebuilt.
    getCollection().resetShelveId(shelveId);
    // If the removed shelf was the focused one, the pager goes back to the first page; otherwise
    // it stays on the focused shelf, one page earlier when the removed shelf came before it.
    if (index == focusedFragmentIndex) {
      resetPagerAdapter(0);
    } else {
      // For example, removing shelf 1 while shelf 3 is focused selects page 2. Removing shelf 4
      // while shelf 2 is focused keeps page 2.
      resetPagerAdapter(index < focusedFragmentIndex ? focusedFragmentIndex - 1 : focusedFragmentIndex);
    }
  }
  
  @Override
  public void renameShelveTree(int shelveIndex) {
    // Rebuilds the pages and returns to the focused page. The index passed in is not used.
    resetPagerAdapter(focusedFragmentIndex);
  }

  @Override
  public PullToRefreshAttacher getPullToRefreshAttacher() {
    // Created once in onCreate and handed to fragments that support pull-to-refresh.
    return mPullToRefreshAttacher;
  }

}
