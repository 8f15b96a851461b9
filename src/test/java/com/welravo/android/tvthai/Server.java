package com.welravo.android.tvthai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test helpers: the stand-in server, and waiting for the app's requests to finish.
 */
class Server {

	static void start() throws Exception {
		StandInServer.start();
		StandInServer.requests().clear();
		// Sets up the native graphics runtime's file decoding on the main thread: set up first by
		// a thumbnail loader's thread, it aborts the JVM.
		File png = File.createTempFile("loading", ".png");
		Files.copy(RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.loading),
				png.toPath(), StandardCopyOption.REPLACE_EXISTING);
		BitmapFactory.decodeFile(png.getPath());
	}

	/**
	 * Runs the main looper until the condition holds, while the requests finish. Its clock moves
	 * on a frame each turn, so that the lists lay out their new rows.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		runUntil(condition, Duration.ofMillis(20));
	}

	/** Like waitFor, moving the main looper's clock on by a tenth of a second each turn. */
	static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
		runUntil(condition, Duration.ofMillis(100));
	}

	private static void runUntil(BooleanSupplier condition, Duration step) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(30);
		}
		fail("timed out");
	}

	/** Whether the view shows the app's grey loading image rather than a thumbnail. */
	static boolean showsLoading(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF9E9E9E;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The next activity that the activity started, once it has started one. */
	static Intent started(Activity activity) throws InterruptedException {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Holds a finger on the list's row at position, which shows on screen, for a long press. */
	static void longPress(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long count(String request) {
		return StandInServer.requests().stream().filter(r -> r.contains(request)).count();
	}
}
