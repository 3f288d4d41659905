/*
 * ViewPager that turns each page selection into a direction for an optional listener. It also
 * swallows IllegalArgumentException from touch interception and keeps its latest size in public
 * fields.
 */
package com.welvanex.epireader.epiReading;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.view.ZLView.PageIndex;

/**
 * ViewPager that ignores IllegalArgumentException thrown from
 * onInterceptTouchEvent and reports the direction of page turns.
 */
public class HackyViewPager extends ViewPager {

    /**
     * Last selected position, compared with each new one to pick the direction; starts at 0.
     */
    public int oldPos = 0;
	
	public int viewWidth = 0, viewHeight = 0;
	
	OnTurnPageListener mOnTurnPageListener;
    public HackyViewPager(Context context) {
    	super(context);
        init();
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init();
    }
    
    private void init() {
    	setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
    		PageIndex indexScrolled = PageIndex.current;

    		@Override
    		public void onPageSelected(int position) {
    			LogUtil.i("View", "onPageSelected " + position);
    			// A higher position means next, a lower one previous, an equal one current; e.g.
    			// going from 3 to 4 reports next. oldPos is updated before the listener runs.
    			if (position > oldPos)
    				indexScrolled = PageIndex.next;
    			else if (position < oldPos)
    				indexScrolled = PageIndex.previous;
    			else  
    				indexScrolled = PageIndex.current;
    				
    			oldPos = position;
    			
    			if (mOnTurnPageListener != null)
    				mOnTurnPageListener.onTurnPage(indexScrolled);
    		}
    		
    		
    	});
    }

    public interface OnTurnPageListener {
    	 void onTurnPage(PageIndex pageIndex);
    }
    
	public void setOnTurnPageListener(OnTurnPageListener listener) {
		mOnTurnPageListener = listener;
	} 

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		// Updated after each size change; both stay 0 until the first layout.
		viewWidth = xNew;
		viewHeight = yNew;
	}

}
