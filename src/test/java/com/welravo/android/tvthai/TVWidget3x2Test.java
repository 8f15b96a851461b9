package com.welravo.android.tvthai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TVWidget3x2Test {

	@Before
	public void server() throws Exception {
		Server.start();
	}

	private static ShadowAppWidgetManager home() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** A widget placed on the home screen, once it shows the latest programs. */
	private static View widget() throws InterruptedException {
		View view = home().getViewFor(home().createWidget(TVWidget3x2.class, R.layout.widget3x2));
		Server.waitFor(() -> Server.text(view, R.id.widget_update).length() > 0);
		return view;
	}

	@Test
	public void showsTheLatestProgramsAndATapOpensThem() throws Exception {
		// Notes each thread that opens a connection.
		Set<Thread> readers = ConcurrentHashMap.newKeySet();
		ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				readers.add(Thread.currentThread());
				return List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		View view;
		try {
			view = widget();
		} finally {
			ProxySelector.setDefault(system);
		}
		// The thumbnail is read off the main thread.
		assertFalse(readers.isEmpty() || readers.contains(Looper.getMainLooper().getThread()));
		assertEquals("Morning News\nSunset Love\nสุดแค้นแสนรัก\nบ้านทรายทอง\nDragon Gate\n",
				Server.text(view, R.id.widget_update));
		assertTrue(!Server.showsLoading((ImageView) view.findViewById(R.id.widget_programImg)));

		view.findViewById(R.id.widget).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProgramActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("0", started.getStringExtra(CategoryActivity.CAT_ID));
	}

	@Test
	public void theImageTimerRunsAtTheSavedPeriodAndShowsLoadingWhenTheThumbnailIsUnreachable() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("PROGRAM_PREFS", Context.MODE_PRIVATE)
				.edit().putInt("WIDGET_PERIOD", 1000).commit();
		widget();
		// Each update replaces the timer of the last: one change a second, after a first second.
		View view = widget();
		ImageView image = (ImageView) view.findViewById(R.id.widget_programImg);
		long thumbnails = Server.count("/thumbnail/");
		Thread.sleep(3000);
		long read = Server.count("/thumbnail/") - thumbnails;
		assertTrue(read + " thumbnails", read >= 2 && read <= 4);

		StandInServer.stop();
		try {
			Server.waitFor(() -> Server.showsLoading(image));
		} finally {
			Server.start();
		}
	}
}
