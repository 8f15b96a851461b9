package com.welravo.android.tvthai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test helpers: the stand-in server, and waiting for the app's requests to finish.
 */
class Server {

	static void start() throws Exception {
		StandInServer.start();
	}

	/** Runs the main looper until the condition holds, while the requests finish. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(30);
		}
		fail("timed out");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long count(String request) {
		return StandInServer.requests().stream().filter(r -> r.contains(request)).count();
	}
}
