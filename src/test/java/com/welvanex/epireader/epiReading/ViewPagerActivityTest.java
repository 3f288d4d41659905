package com.welvanex.epireader.epiReading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvotor.epireader.book.Bookmark;
import com.welvanex.epireader.BookInfoActivity;
import com.welvanex.epireader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private ActivityController<ViewPagerActivity> controller;

	private File comic(String name, int... colours) throws Exception {
		final File file = dir.newFile(name);
		final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < colours.length; i++) {
			final Bitmap page = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
			page.eraseColor(colours[i]);
			out.putNextEntry(new ZipEntry("page" + i + ".png"));
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.closeEntry();
		}
		out.close();
		return file;
	}

	private File comic() throws Exception {
		return comic("comic.cbz", Color.RED, Color.GREEN, Color.BLUE);
	}

	private Intent view(File file) {
		return new Intent("android.epiReader.action.VIEW", Uri.fromFile(file));
	}

	private String indicator(ViewPagerActivity activity) {
		return ((TextView) activity.findViewById(R.id.indicator)).getText().toString();
	}

	private ViewPagerActivity open(File file) throws Exception {
		controller = Robolectric.buildActivity(ViewPagerActivity.class, view(file)).setup();
		return controller.get();
	}

	private void idle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// the colour of the page the pager shows, once its fragment has it
	private int shownColour(ViewPagerActivity activity) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final HackyViewPager pager = (HackyViewPager) activity.findViewById(R.id.pager);
			if (pager.getAdapter() != null) {
				for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
					if (f instanceof ComicFragment && f.getArguments().getInt("num") == pager.getCurrentItem()
							&& ((ComicFragment) f).getBitmap() != null) {
						return ((ComicFragment) f).getBitmap().getPixel(1, 1);
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no page shown");
	}

	private void showBars(ViewPagerActivity activity) {
		activity.toggleBars(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Robolectric draws no frames: run out the pager's scroll as the frames would
	private void settle(HackyViewPager pager) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void slideTo(ViewPagerActivity activity, int progress) {
		final SeekBar slider = (SeekBar) activity.findViewById(R.id.navigation_slider);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, progress, true);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
	}

	// the InkCase companion asks for a page; the page the reader sends back
	private Intent inkCaseRequest(ViewPagerActivity activity, String position, String index) throws Exception {
		activity.getEpiReaderApp().InkCaseOption.setValue(true);
		final ComponentName companion = new ComponentName("com.inkcase.companion", "Receiver");
		shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(companion);
		shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(companion,
				new IntentFilter("com.InkCase.ACTION_SEND_TO_INKCASE", "image/jpeg"));

		activity.sendBroadcast(new Intent("com.InkCase.keyevents").putExtra("inkcase.keycode", 1283)
				.putExtra("book_title", "comic").putExtra("current_page_pos", position).putExtra("request_index", index));
		idle();
		Intent sent = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.InkCase.ACTION_SEND_TO_INKCASE".equals(intent.getAction())) {
				sent = intent;
			}
		}
		return sent;
	}

	@Test
	public void pagesShowTheArchiveImagesAndTurnBySliderAndSwipe() throws Exception {
		final ViewPagerActivity activity = open(comic());
		final HackyViewPager pager = (HackyViewPager) activity.findViewById(R.id.pager);
		assertEquals(Color.RED, shownColour(activity));

		showBars(activity);
		slideTo(activity, 2);
		settle(pager);
		assertEquals(Color.BLUE, shownColour(activity));
		assertEquals("3/3", indicator(activity));

		pager.beginFakeDrag();
		pager.fakeDragBy(pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		settle(pager);
		assertEquals(Color.GREEN, shownColour(activity));
		assertEquals("2/3", indicator(activity));
	}

	@Test
	public void sliderTouchedWithoutMovingStaysOnThePage() throws Exception {
		final ViewPagerActivity activity = open(comic());
		shownColour(activity);
		showBars(activity);
		activity.findViewById(R.id.btnNavigationNext).performClick();
		final SeekBar slider = (SeekBar) activity.findViewById(R.id.navigation_slider);
		shadowOf(slider).getOnSeekBarChangeListener().onStartTrackingTouch(slider);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		settle((HackyViewPager) activity.findViewById(R.id.pager));
		assertEquals(Color.GREEN, shownColour(activity));
		assertEquals("2/3", indicator(activity));
	}

	@Test
	public void positionIsKeptThroughATurnAndWhenOpenedAgain() throws Exception {
		final File comic = comic();
		ViewPagerActivity activity = open(comic);
		shownColour(activity);
		showBars(activity);
		slideTo(activity, 2);
		assertEquals(Color.BLUE, shownColour(activity));
		// the device turned to landscape
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(Color.BLUE, shownColour(activity));
		activity.finish();
		controller.pause().stop().destroy();

		activity = open(comic);
		assertEquals(Color.BLUE, shownColour(activity));
		assertEquals("3/3", indicator(activity));
	}

	@Test
	public void bookmarkIsAddedAndListed() throws Exception {
		final ViewPagerActivity activity = open(comic());
		shownColour(activity);
		activity.getEpiReaderApp().runAction("nextPage");
		assertEquals(Color.GREEN, shownColour(activity));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.reading_bookmark));
		assertEquals(activity.getString(R.string.bookmarks_added), ShadowToast.getTextOfLatestToast());

		showBars(activity);
		activity.findViewById(R.id.tvTOC).performClick();
		idle();
		final Dialog toc = ShadowDialog.getLatestDialog();
		((RadioGroup) toc.findViewById(R.id.rbTocBookmarkToggle)).check(R.id.radioBookmarks);
		final ListView list = (ListView) toc.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Page 2", ((Bookmark) list.getAdapter().getItem(0)).getText());
	}

	@Test
	public void brightnessAndOrientationChange() throws Exception {
		final ViewPagerActivity activity = open(comic());
		shownColour(activity);
		showBars(activity);
		activity.findViewById(R.id.tvTextStyle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final SeekBar slider = (SeekBar) activity.findViewById(R.id.brightness_slider);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
		assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

		showBars(activity);
		activity.findViewById(R.id.tvOrientation).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void unreadableCbrShowsTheError() throws Exception {
		final File file = dir.newFile("comic.cbr");
		final FileOutputStream out = new FileOutputStream(file);
		out.write("Rar!\u001a\u0007\u0000".getBytes("ISO-8859-1"));
		out.close();
		final ViewPagerActivity activity = open(file);
		idle();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.DL_BOOK_COULD_NOT_BE_OPENED),
				((TextView) dialog.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void unresolvableBookShowsTheErrorAndIsLeft() throws Exception {
		final ViewPagerActivity activity = open(new File(dir.getRoot(), "missing.cbz"));
		idle();
		assertEquals(activity.getString(R.string.DL_BOOK_COULD_NOT_BE_OPENED), ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		controller.pause().stop().destroy();
	}

	@Test
	public void secondComicOpensInTheShownReader() throws Exception {
		final ViewPagerActivity activity = open(comic());
		assertEquals(Color.RED, shownColour(activity));
		controller.newIntent(view(comic("other.cbz", Color.YELLOW, Color.CYAN)));
		idle();
		assertEquals(Color.YELLOW, shownColour(activity));
		assertEquals("1/2", indicator(activity));
	}

	@Test
	public void inkCasePageRequestIsAnsweredByBroadcast() throws Exception {
		final ViewPagerActivity activity = open(comic());
		shownColour(activity);
		final Intent sent = inkCaseRequest(activity, "1", "next");
		assertEquals("2", sent.getStringExtra("current_page_pos"));
		assertEquals("next", sent.getStringExtra("request_index"));
		assertTrue(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void inkCaseRequestForAnotherPageSendsItsPosition() throws Exception {
		final ViewPagerActivity activity = open(comic());
		shownColour(activity);
		assertEquals("2", inkCaseRequest(activity, "2", "current").getStringExtra("current_page_pos"));
	}

	@Test
	public void titleTapOpensTheBookInfo() throws Exception {
		final ViewPagerActivity activity = open(comic());
		shownColour(activity);
		activity.getSupportActionBar().getCustomView().performClick();
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("comic", BookInfoActivity.bookByIntent(started).getTitle());
	}
}
