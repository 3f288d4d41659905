/*
 * Turns the page forward or back, as set in the constructor, with an animation. The direction
 * comes from the horizontal scrolling preference, and the speed from the animation speed
 * preference. The action is enabled only when finger scrolling allows taps. run picks one of three
 * paths from the shape of its parameters.
 */
package com.lanvotor.android.epireader;

import com.lanvotor.epilibrary.core.view.ZLView.Direction;
import com.lanvotor.epilibrary.core.view.ZLView.PageIndex;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.ScrollingPreferences;
import com.lanvotor.epireader.fbreader.ScrollingPreferences.FingerScrolling;

class TurnPageAction extends FBAndroidAction {
	/**
	 * True turns to the next page, false to the previous one.
	 */
	private final boolean myForward;

	TurnPageAction(EpiReader baseActivity, EpiReaderApp fbreader, boolean forward) {
		super(baseActivity, fbreader);
		myForward = forward;
	}

	@Override
	public boolean isEnabled() {
		final ScrollingPreferences preferences = ScrollingPreferences.Instance();
		final FingerScrolling fingerScrolling = preferences.FingerScrollingOption.getValue();
		return
			fingerScrolling == FingerScrolling.byTap ||
			fingerScrolling == FingerScrolling.byTapAndFlick;
	}

	@Override
	protected void run(Object ... params) {
		final ScrollingPreferences preferences = ScrollingPreferences.Instance();
		
		// A single Boolean parameter selects the ink case turn, which first resets the ink case
		// position to the current page.
		if(params.length == 1 && params[0] instanceof Boolean) {
			// Ink case page turn
			Reader.getCurrentView().setInkcasePosition(null,PageIndex.current);
			Reader.getViewWidget().inkCasePageTurn(
					myForward ? PageIndex.next : PageIndex.previous,
					preferences.HorizontalOption.getValue() ? Direction.rightToLeft : Direction.up, 
					preferences.AnimationSpeedOption.getValue());
		} else if( params.length == 2 && params[0] instanceof Integer && params[1] instanceof Integer )
		{
			if(BaseActivity.barsAreShown()) {
				BaseActivity.hideBars();
			} else {

				int x = (Integer) params[0];
				int y = (Integer) params[1];

				Reader.getViewWidget().startAnimatedScrolling(
						myForward ? PageIndex.next : PageIndex.previous, x, y,
						preferences.HorizontalOption.getValue() ? Direction.rightToLeft : Direction.up, 
						preferences.AnimationSpeedOption.getValue());
			}
		}  else {
			// Any other parameters start a plain animated turn with no starting point.
			Reader.getViewWidget().startAnimatedScrolling(
					myForward ? PageIndex.next : PageIndex.previous,
					preferences.HorizontalOption.getValue() ? Direction.rightToLeft : Direction.up, 
					preferences.AnimationSpeedOption.getValue());
		}
	}
}
