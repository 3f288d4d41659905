/*
 * An empty list activity from ActionBarSherlock with no behaviour.
 */
package com.lanvotor.android.epireader;

import com.actionbarsherlock.app.SherlockListActivity;

public class TOCActivity extends SherlockListActivity
{
}
