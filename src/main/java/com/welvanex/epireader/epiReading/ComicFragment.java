/*
 * Shows one page of a swipeable comic in a zoomable photo view. newInstance passes the page number
 * as a fragment argument, and it is the key when the fragment registers with its host in onCreate
 * and deregisters in onDestroy. onAttach must run first to cast the host to IPageChanger, or a
 * RuntimeException is thrown. On each resume the host is asked for the page bitmap if the view
 * still shows a color placeholder, and taps on the view toggle the host's bars.
 */
package com.welvanex.epireader.epiReading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.welvanex.epireader.R;
import com.lanvotor.android.util.LogUtil;

import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Holds a photoview to display when swiping through a comic.
 * The fragment registers itself with its IPageChanger activity.
 *
 */
public class ComicFragment extends Fragment implements PhotoViewAttacher.OnViewTapListener {
	ProgressBar progress;
	IPageChanger mPageChanger;
	PhotoView view;
	private static String PAGE_NUM = "num";
	private static String PAGE_POSITION = "position";

	static ComicFragment newInstance(int num) {
		ComicFragment f = new ComicFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt(PAGE_NUM, num);
        f.setArguments(args);
  
        return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.i("ComicFragment ", "onCreateView " + getArguments().getInt(PAGE_NUM));
		View v = inflater.inflate(R.layout.epi_reading_frag, container, false);
		view = (PhotoView) v.findViewById(R.id.main_view);
		progress = (ProgressBar) v.findViewById(R.id.progress);
		view.setOnViewTapListener(this);
		return v;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on onAttach having set mPageChanger, which the fragment lifecycle runs before
		// onCreate.
		mPageChanger.registerFragment(getArguments().getInt(PAGE_NUM), this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mPageChanger.deregisterFragment(getArguments().getInt(PAGE_NUM), this);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.i("ComicFragment ", "onDestroyView " + getArguments().getInt(PAGE_NUM));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mPageChanger = (IPageChanger)activity;
		} catch (ClassCastException e) {
			throw new RuntimeException("must implement IPageChanger");
		}
	}
	@Override
	public void onResume() {
		LogUtil.i("ComicFragment ", "onResume " + getArguments().getInt(PAGE_NUM));
		mPageChanger.createWakeLock();
		
		try {
			// Loads only when the drawable is a ColorDrawable, so a page already showing a bitmap
			// is not fetched again. Any failure, including a null entry, is logged and the page
			// stays as it was.
			if (view.getDrawable() instanceof ColorDrawable){ 
				Map.Entry<Bitmap, String> kvPair = mPageChanger.getBitmapForPage(getArguments().getInt(PAGE_NUM));
				view.setImageBitmap(kvPair.getKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  
		super.onResume();

	}
	@Override
	public void onPause() {
		LogUtil.i("ComicFragment ", "onPause " + getArguments().getInt(PAGE_NUM));
		super.onPause();
	}

	@Override
	public void onViewTap(View v, float x, float y) {
		if (v == view) {
			boolean barShowing = mPageChanger.isBarShowing();
			mPageChanger.toggleBars(!barShowing);
		}
	}

	/**
	 * Returns null when the view holds no BitmapDrawable, since the failed cast is caught.
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap;
		try {
			 bitmap = ((BitmapDrawable)view.getDrawable()).getBitmap();
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		} 
		return bitmap;
	}

	/**
	 * Host contract: a page-keyed fragment registry, a bitmap lookup paired with a string, the
	 * view size, bar visibility and a wake lock.
	 */
	static public interface IPageChanger {
		void registerFragment(int position, ComicFragment comicFragment);
		void deregisterFragment(int position, ComicFragment comicFragment);
		Map.Entry<Bitmap, String> getBitmapForPage(int page);
		int height();
		int width();
		void toggleBars(boolean showBars);
		boolean isBarShowing();
		void createWakeLock();
	}
}
