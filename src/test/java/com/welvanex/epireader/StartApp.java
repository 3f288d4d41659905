/*
 * Starts the app's launcher activity under Robolectric, then follows the chain of screens that
 * each one starts, one at a time, until a screen starts none. Every screen gets about three
 * seconds of main-looper time before its visible texts are printed depth-first and its decor view
 * is saved as a PNG. The next screen always comes from the intent the current one started.
 */
package com.welvanex.epireader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test (surefire runs it only by name: mvn test -Dtest=StartApp).
 * It starts the manifest's launcher activity as Android does, brings each screen that one opens to
 * the front in turn, prints the visible texts of each and draws it to target/start/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * Each intent must name its component explicitly, since the class to build is read from
	 * getComponent().
	 */
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's MAIN/LAUNCHER intent, or null if there is none, in which case no screen
		// is started.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		new File("target/start").mkdirs();
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Layout and data arrive through posted and background work, so the texts and the
			// drawing are taken only after settling.
			settle();
			String name = activity.getClass().getSimpleName();
			System.out.println("== screen " + name);
			View decor = activity.getWindow().getDecorView();
			printTexts(decor);
			// createBitmap rejects a zero width or height, so the decor view must already be laid
			// out.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/start/" + name + ".png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("== screenshot " + png.getAbsolutePath());
			// Takes the next intent this screen started; null ends the walk.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	/** Runs what the screens post and what their background work hands back, for a while. */
	static void settle() throws InterruptedException {
		// 30 rounds of 100 ms give 3 s of looper time, while the 20 ms sleeps give background
		// threads about 0.6 s of real time to post their results.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
