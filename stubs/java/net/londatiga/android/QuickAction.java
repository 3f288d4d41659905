// Stand-in for the QuickAction library's QuickAction (net.londatiga.android): a popup list of actions shown under an anchor.
package net.londatiga.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class QuickAction extends ActionPopup {

	public static final int VERTICAL = LinearLayout.VERTICAL;

	private OnActionItemClickListener mItemClickListener;

	public QuickAction(Context context, int orientation) {
		super(context, orientation);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void show(View anchor) {
		showRows(anchor);
	}

	@Override
	protected View createRow(final int pos, final ActionItem item) {
		View row = createTitle(item, mTrack);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
				// Every click closes the popup here; the library's QuickAction keeps it open when
				// the clicked item is marked sticky.
				dismiss();
			}
		});
		return row;
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}
}
