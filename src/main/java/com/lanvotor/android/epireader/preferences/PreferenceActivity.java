/*
 * Builds the reading options screen in code, with each entry bound straight to a library option
 * instead of to shared preferences. Checkboxes come from addBoolean and choice lists from addList,
 * with addPercent supplying the six percent steps; every listener writes the new value into its
 * option and accepts the change. The screen also offers an action that clears the InkCase cache.
 */
package com.lanvotor.android.epireader.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.welvanex.epireader.R;
import com.lanvotor.android.epireader.EpiReadingActivity;
import com.lanvotor.epilibrary.core.application.ZLApplication;
import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.core.options.ZLBooleanOption;
import com.lanvotor.epilibrary.core.options.ZLIntegerRangeOption;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidLibrary;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.fbreader.ScrollingPreferences;
import com.lanvotor.epireader.fbreader.ScrollingPreferences.FingerScrolling;

/**
 * The reading options; each is written to its option as soon as it is changed. The result is
 * RESULT_RELOAD_BOOK once reading on InkCase was switched, as the pages then take another size,
 * otherwise RESULT_REPAINT.
 */
public class PreferenceActivity extends SherlockPreferenceActivity {
	/**
	 * Entry values of every percent list; addPercent parses the chosen one back into the option.
	 */
	private static final String[] PERCENTS = { "0", "10", "25", "50", "75", "100" };

	private PreferenceScreen myScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myScreen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(myScreen);
		// Set first, so leaving with no changes, or only with changes that need no reload, asks
		// for a repaint only.
		setResult(EpiReadingActivity.RESULT_REPAINT);

		final ZLAndroidLibrary zlibrary = (ZLAndroidLibrary) ZLibrary.Instance();
		final EpiReaderApp reader = (EpiReaderApp) EpiReaderApp.Instance();
		final ScrollingPreferences scrolling = ScrollingPreferences.Instance();

		addBoolean(R.string.prefs_status_bar, zlibrary.ShowStatusBarOption, false);
		addBoolean(R.string.prefs_action_bar, zlibrary.ShowActionBarOption, false);
		addPercent(R.string.prefs_brightness, zlibrary.ScreenBrightnessLevelOption);
		addBoolean(R.string.prefs_button_lights, zlibrary.DisableButtonLightsOption, false);
		addPercent(R.string.prefs_battery_level, zlibrary.BatteryLevelToTurnScreenOffOption);
		// Entry values are the enum constant names, paired by index with
		// prefs_finger_scrolling_entries, so that array must follow FingerScrolling's declaration
		// order.
		final FingerScrolling[] kinds = FingerScrolling.values();
		String[] names = new String[kinds.length];
		for (int i = 0; i < kinds.length; i++) {
			names[i] = kinds[i].name();
		}
		addList(R.string.prefs_finger_scrolling, getResources().getStringArray(R.array.prefs_finger_scrolling_entries),
				names, scrolling.FingerScrollingOption.getValue().name(), new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				scrolling.FingerScrollingOption.setValue(FingerScrolling.valueOf((String) newValue));
				return true;
			}
		});
		addBoolean(R.string.prefs_horizontal, scrolling.HorizontalOption, false);
		// All other checkboxes pass false, so only this one can raise the result.
		addBoolean(R.string.prefs_inkcase, reader.InkCaseOption, true);

		Preference clearCache = new Preference(this);
		clearCache.setTitle(R.string.prefs_inkcase_clear_cache);
		clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// runAction does nothing when no enabled action is registered under
				// inkCaseClearCache.
				ZLApplication.Instance().runAction("inkCaseClearCache");
				return true;
			}
		});
		myScreen.addPreference(clearCache);
	}

	private void addBoolean(int title, final ZLBooleanOption option, final boolean reload) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		// Not persistent: the option itself stores the value, so nothing goes to shared
		// preferences.
		preference.setPersistent(false);
		preference.setTitle(title);
		preference.setChecked(option.getValue());
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				option.setValue((Boolean) newValue);
				if (reload) {
					// Once set, the result stays RESULT_RELOAD_BOOK even if the checkbox is
					// switched back.
					setResult(EpiReadingActivity.RESULT_RELOAD_BOOK);
				}
				// Returning true lets the checkbox take the new state.
				return true;
			}
		});
		myScreen.addPreference(preference);
	}

	/**
	 * A choice of percents; the brightness takes 0 as automatic.
	 */
	private void addPercent(int title, final ZLIntegerRangeOption option) {
		String[] entries = new String[PERCENTS.length];
		for (int i = 0; i < PERCENTS.length; i++) {
			entries[i] = PERCENTS[i] + "%";
		}
		// Only the brightness list relabels its first entry; the entry's value stays "0".
		if (title == R.string.prefs_brightness) {
			entries[0] = getString(R.string.prefs_brightness_auto);
		}
		addList(title, entries, PERCENTS, String.valueOf(option.getValue()), new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Values always come from PERCENTS, so parseInt gets a plain number; for example
				// "25" sets 25.
				option.setValue(Integer.parseInt((String) newValue));
				return true;
			}
		});
	}

	private void addList(int title, String[] entries, String[] values, String value,
			Preference.OnPreferenceChangeListener listener) {
		ListPreference preference = new ListPreference(this);
		preference.setPersistent(false);
		preference.setTitle(title);
		preference.setDialogTitle(title);
		// "%s" makes the summary show the current entry's label, for example "50%".
		preference.setSummary("%s");
		preference.setEntries(entries);
		preference.setEntryValues(values);
		// Matching is by string, so an option value that is not one of the percents, such as 33,
		// leaves no entry selected.
		preference.setValue(value);
		preference.setOnPreferenceChangeListener(listener);
		myScreen.addPreference(preference);
	}
}
