/*
 * Robolectric tests that open a sample EPUB copied from the assets and follow the reader's
 * hand-offs to the book info screen, the preferences screen and a companion app that takes page
 * broadcasts. The screen tests take the intent the reader started for a result, build that
 * activity from it, and feed its result code and intent back through the reader's shadow, since no
 * activity stack delivers results here. Setup polls the main looper until app.Model is set, which
 * every test relies on.
 */
package com.lanvotor.android.epireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotor.android.epireader.preferences.PreferenceActivity;
import com.lanvotor.epilibrary.ui.android.library.ZLAndroidApplication;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.welvanex.epireader.BookInfoActivity;
import com.welvanex.epireader.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The screens and the companion app that the reading screen hands over to, each seen back in the
 * reader with its sample book open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZLAndroidApplication.class)
public class EpiReaderExtrasTest {
	private ActivityController<EpiReader> controller;
	private EpiReader reader;
	private EpiReaderApp app;

	/**
	 * Sleeps so the book-opening thread can post its work, then runs everything queued on the main
	 * looper.
	 */
	private static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void openTheSampleBook() throws Exception {
		final Application context = RuntimeEnvironment.getApplication();
		final File book = new File(context.getFilesDir(), "sample_book.epub");
		// The asset is copied to a real file so the view intent can carry a file URI.
		Files.copy(context.getAssets().open("samples/sample_book.epub"), book.toPath());
		controller = Robolectric.buildActivity(EpiReader.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup();
		reader = controller.get();
		app = reader.getEpiReaderApp();
		// Polls at most 100 times, roughly five seconds; on timeout it returns anyway, and the
		// tests then fail on a null model.
		for (int i = 0; i < 100 && app.Model == null; i++) {
			idle();
		}
	}

	/** Runs the reader's action and returns the request it started for a result. */
	private Intent run(String action) {
		app.runAction(action);
		// Robolectric returns null when nothing was started for a result, so a missing request
		// surfaces here as a NullPointerException.
		return shadowOf(reader).getNextStartedActivityForResult().intent;
	}

	@Test
	public void theBookInfoShowsTheBookAndItsNewTitleComesBackToTheReader() throws Exception {
		final Intent request = run("bookInfo");
		final BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, request).setup().get();
		final EditText title = (EditText) info.findViewById(R.id.book_info_title);
		assertEquals(app.Model.Book.getTitle(), title.getText().toString());
		assertEquals("Language: Other", ((TextView) info.findViewById(R.id.book_info_language)).getText().toString());
		title.setText("A New Title");
		info.onBackPressed();
		// The info screen's result, read after its back press, is delivered to the reader by hand;
		// the reader's action bar title then has to show the edited title.
		shadowOf(reader).receiveResult(request, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		idle();
		assertEquals("A New Title", ((TextView) reader.getSupportActionBar().getCustomView()).getText().toString());
	}

	@Test
	public void aPreferenceChangedOnItsScreenTakesEffectInTheReader() throws Exception {
		// Starts at 0, so the -1 asserted at the end can only come from the toggled preference.
		assertEquals(0f, reader.getWindow().getAttributes().buttonBrightness, 0f);
		final Intent request = run("preferences");
		// The reader is paused before the preferences screen is built and resumed after the result
		// arrives, matching the platform's order of onActivityResult before onResume.
		controller.pause();
		final PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class, request).setup().get();
		final ListView list = preferences.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Clicks every row whose title is the button-lights string; the adapter's items are
			// Preference objects, so the cast holds for this screen.
			if (((Preference) list.getAdapter().getItem(i)).getTitle().equals(preferences.getString(R.string.prefs_button_lights))) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(reader).receiveResult(request, shadowOf(preferences).getResultCode(), shadowOf(preferences).getResultIntent());
		controller.resume();
		assertEquals(-1f, reader.getWindow().getAttributes().buttonBrightness, 0f);
	}

	private List<Intent> pagesSent() {
		final List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals("com.InkCase.ACTION_SEND_TO_INKCASE")) {
				sent.add(intent);
			}
		}
		return sent;
	}

	@Test
	public void anInkCasePageGoesOutWithItsFileAndTheResultRunsTheQueuedPage() throws Exception {
		final ComponentName companion = new ComponentName("com.inkcase.companion", "com.inkcase.companion.PageReceiver");
		// Registering a receiver whose filter matches the send action and a JPEG type makes
		// InkCaseUtils find it, so the page is broadcast rather than refused.
		shadowOf(reader.getPackageManager()).addReceiverIfNotPresent(companion);
		final IntentFilter filter = new IntentFilter("com.InkCase.ACTION_SEND_TO_INKCASE");
		filter.addDataType("image/jpeg");
		shadowOf(reader.getPackageManager()).addIntentFilterForReceiver(companion, filter);
		app.InkCaseOption.setValue(true);
		app.InkCaseReadDeviceOption.setValue(false);

		app.runAction("sharePage");
		final Intent first = pagesSent().get(0);
		final File page = new File(((Uri) first.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(page.length() > 0);
		// The filename extra names the streamed page file; the result broadcast below sends that
		// same name back.
		assertEquals(page.getName(), first.getStringExtra("filename"));

		// the companion asks for the next page while the first one is still on its way
		reader.sendBroadcast(new Intent("com.InkCase.keyevents").putExtra("inkcase.keycode", 1283)
				.putExtra("book_title", app.Model.Book.getTitle()).putExtra("current_page_pos", first.getStringExtra("current_page_pos"))
				.putExtra("request_index", "next"));
		idle();
		// Still one: the requested next page waits while the first is unacknowledged.
		assertEquals(1, pagesSent().size());
		reader.sendBroadcast(new Intent("com.Inkcase.SEND_RESULT").putExtra("send_result", -1)
				.putExtra("filename", page.getName()));
		idle();
		// The result broadcast for the first file releases the waiting page, so two pages have now
		// gone out.
		assertEquals(2, pagesSent().size());
		// the sample book has one page, so the next one is the end-of-book page
		assertEquals("next_finish", pagesSent().get(1).getStringExtra("request_index"));
	}
}
