/*
 * Supplies a view pager with one library fragment per tree in the list, each built from the tree's
 * unique key and its index. setPrimaryItem records the fragment currently shown so that
 * getActiveFragment can return it. getItemPosition always answers POSITION_NONE, so every
 * notifyDataSetChanged makes the pager recreate all pages and pick up changes to the list.
 */
package com.welvanex.epireader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.lanvotor.epireader.tree.FBTree;

import java.util.List;

public class EpiLibraryPagerAdapter extends FragmentStatePagerAdapter {
    List<FBTree> trees;
    FragmentManager mFragmentManager;
    private EpiLibraryFragment mCurrentFragment;

    public EpiLibraryPagerAdapter(FragmentManager fm, List<FBTree> trees) {
        super(fm);
        mFragmentManager = fm;
        this.trees = trees;
    }

    @Override
    public Fragment getItem(int position) {
        return EpiLibraryFragment.newInstance(trees.get(position).getUniqueKey(), position);
    }

    @Override
    public int getCount() {
        return trees.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Section " + (position + 1);
    }

    public Fragment getActiveFragment() {
        return mCurrentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Stored before the superclass call. It stays null until the pager first sets a primary
        // item.
        mCurrentFragment = (EpiLibraryFragment) object;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return FragmentStatePagerAdapter.POSITION_NONE;
    }
}
