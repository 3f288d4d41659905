/*
 * Binds library tree entries to list rows or grid cells for a fragment, and reuses each inflated
 * view through a ViewHolder stored as its tag. getView starts an asynchronous cover load whose
 * listener fills in the title, author and language text: at load start in list style, or after a
 * failed load in grid style. A failed load also paints one of two alternating placeholder
 * backgrounds. A position-keyed map records checked items while choice mode is on. The selection
 * methods change that map and call notifyDataSetChanged so the indicators redraw, and replaceAll
 * swaps the data, sets choice mode and clears the selection.
 */
package com.welvanex.epireader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.epireader.Util.SessionStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.lanvotor.android.epireader.tree.TreeGridAdapter;
import com.lanvotor.android.epireader.tree.TreeGridFragment;
import com.lanvotor.epilibrary.core.language.Language;
import com.lanvotor.epilibrary.core.language.ZLLanguageUtil;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.library.LibraryTree;
import com.lanvotor.epireader.tree.FBTree;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EpiLibraryGridAdapter extends TreeGridAdapter {
    /**
     * When true, getView shows a checked or unchecked indicator on each item. It is set by
     * setChoiceMode and by replaceAll.
     */
    private boolean isChoiceMode = false;
    /**
     * Read by getView and by the cover-loading callbacks. It is volatile so that a write from
     * setIsListStyle is seen by later reads on any thread.
     */
    private volatile boolean isListStyle = false;
    /**
     * Maps a position to its checked flag. A key can be stored with false, so the presence of a
     * key alone does not mean the item is checked.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

    private ImageLoader imgLoader;
    /**
     * Two placeholder backgrounds, alternated by even and odd position when a cover fails to load.
     */
    private Drawable mBackground1;
    private Drawable mBackground2;
    private DisplayMetrics dm;
    private Context ctx;

    EpiLibraryGridAdapter(TreeGridFragment fragment, boolean isListStyle) {
        super(fragment);
        dm = fragment.getActivity().getResources().getDisplayMetrics();
        ctx = fragment.getActivity();
        // List style comes from the stored column count: one column gives list style, and any
        // other count gives grid style.
        boolean mode = SessionStore.getNumColumn(fragment.getActivity()) == 1;
        mBackground1 = fragment.getActivity().getResources().
                getDrawable(R.drawable.default_book_cover_1_background);
        mBackground2 = fragment.getActivity().getResources().
                getDrawable(R.drawable.default_book_cover_2_background);
        this.isListStyle = mode;
        setCoverDimension(mode);
        imgLoader = ImageLoader.getInstance();
    }

    /**
     * Affects the layout choice only for views inflated afterwards, because getView inflates only
     * when convertView is null. It also changes how cover callbacks that have not yet fired fill
     * the text.
     */
    public void setIsListStyle(boolean isList) {
        isListStyle = isList;
        setCoverDimension(isList);
    }

    private void setCoverDimension(boolean isList) {
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every item is cast to LibraryTree. Its book may be null, and both setInfo and the
        // extension check allow for that.
        final LibraryTree tree = (LibraryTree) getItem(position);
        final ViewHolder holder;
        final Book book = tree.getBook();
        View v = convertView;

        // Inflation and the findViewById lookups run only for a new view. A recycled view brings
        // its ViewHolder back from the tag.
        if (convertView == null) {
            if (isListStyle) {
                v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.epi_library_tree_item, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.epi_library_grid_item, parent, false);
            }
            holder = new ViewHolder();
            holder.tvTitle = (TextView) v.findViewById(R.id.library_tree_item_name);
            holder.tvAuthor = (TextView) v.findViewById(R.id.library_tree_item_childrenlist);
            holder.imgCover = (ImageView) v.findViewById(R.id.library_tree_item_icon);
            holder.imgIndicator = (ImageView) v.findViewById(R.id.imgIndicator);
            holder.tvLanguage = (TextView) v.findViewById(R.id.library_tree_item_language);
            holder.tvFormatTag = (TextView) v.findViewById(R.id.tvFormatTag);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The cover URI loads asynchronously into imgCover. The listener captures this call's
        // position, book and holder.
        imgLoader.displayImage(tree.getCover().getURI(), holder.imgCover, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (isListStyle) setInfo(book, holder);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.imgCover.setImageBitmap(null);
                if(isListStyle) {
                    // Even positions get mBackground1 and odd positions get mBackground2; for
                    // example, position 3 gives 3 % 2 = 1 and so mBackground2. In list style the
                    // placeholder goes behind the cover, and in grid style it goes behind the
                    // title, which setInfo then fills.
                    setBg(holder.imgCover, position % 2 == 0 ? mBackground1 : mBackground2);
                } else {
                    setBg(holder.tvTitle, position % 2 == 0 ? mBackground1 : mBackground2);
                    setInfo(book, holder);
                }
            }

        });
        // Both branches set the indicator on every bind, because a recycled view still carries the
        // previous item's indicator state.
        if (isChoiceMode) {
            holder.imgIndicator.setVisibility(View.VISIBLE);
            if (isPositionChecked(position))
                holder.imgIndicator.setBackgroundResource(R.drawable.manage_book_selected);
            else
                holder.imgIndicator.setBackgroundResource(R.drawable.manage_book_unselected);
        } else {
            holder.imgIndicator.setVisibility(View.GONE);
            holder.imgIndicator.setImageDrawable(null);
        }

        // The format tag shows only when the book's showExtension is true. If reading the
        // extension throws, the tag is hidden and the bind continues.
        if (book != null && book.showExtension()) {
            try {
                holder.tvFormatTag.setVisibility(View.VISIBLE);
                holder.tvFormatTag.setText(book.File.getExtension());
            } catch (Exception ex) {
                holder.tvFormatTag.setVisibility(View.GONE);
            }
        } else {
            holder.tvFormatTag.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Does nothing for a null book. An empty author string becomes the unknown string, and a
     * language code outside ZLLanguageUtil.languageCodes() falls back to "other" before the
     * Language name is looked up. The author and language resources are format patterns that take
     * one argument each.
     */
    private void setInfo(Book b, ViewHolder holder) {
        String info;
        if (b != null) {
            String author = b.getFormattedAuthors();
            if (author.length() == 0) {
                author = ctx.getString(R.string.unknown);
            }

            String languageCode = b.getLanguage();
            String language = ZLLanguageUtil.languageCodes().contains(languageCode) ? languageCode : "other";
            info = String.format(ctx.getString(R.string.author), author);
            holder.tvAuthor.setText(info);

            info = String.format(ctx.getString(R.string.language), new Language(language).Name);
            holder.tvLanguage.setText(info);

            holder.tvTitle.setText(b.getTitle());
        }
    }

    /**
     * Stores an explicit true or false for the position and redraws. removeSelection drops the key
     * entirely instead.
     */
    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        // A missing key counts as unchecked.
        return result == null ? false : result;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // Returns the key view of the current map, which includes positions stored with false.
        // Callers that need only checked positions must also test isPositionChecked.
        return mSelection.keySet();
    }

    /**
     * Only checked books that have a physical file are collected. The result is a set, so a book
     * is added at most once.
     */
    public Set<Book> getCurrentCheckedBooks() {
        Set<Book> checkedBooks = new HashSet<Book>();
        // Each stored position is resolved through getItem against the current data, and
        // replaceAll clears the selection whenever that data is swapped.
        for (int index : getCurrentCheckedPosition()) {
            LibraryTree tree = (LibraryTree) getItem(index);
            Book book = tree.getBook();
            if (book != null && isPositionChecked(index)) {
                if (book.File.getPhysicalFile() != null)
                    checkedBooks.add(book);
            }
        }
        return checkedBooks;
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Empties the selection and redraws, so every indicator shows unchecked while choice mode
     * stays on.
     */
    public void clearSelection() {
        mSelection.clear();
        mSelection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    /**
     * The reset flag becomes the new choice mode. In both cases the selection is cleared after the
     * data swap, so old positions are never applied to the new items.
     */
    public void replaceAll(Collection<FBTree> items, boolean reset) {
        super.replaceAll(items);
        this.isChoiceMode = reset;
        clearSelection();
    }

    /**
     * Unlike replaceAll and the selection methods, this does not call notifyDataSetChanged, so the
     * indicators change only at the next bind.
     */
    public void setChoiceMode(boolean mode) {
        this.isChoiceMode = mode;
    }

    /**
     * setBackground exists from Jelly Bean onward, and earlier releases use setBackgroundDrawable.
     * TargetApi lets the newer call pass the API-level lint check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBg(View view, Drawable d) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(d);
        } else {
            view.setBackground(d);
        }
    }

    /**
     * Child views cached for each inflated view and stored as that view's tag.
     */
    static class ViewHolder {
        TextView tvTitle;
        TextView tvAuthor;
        TextView tvLanguage;
        TextView tvFormatTag;
        ImageView imgCover;
        ImageView imgIndicator;
    }

}
