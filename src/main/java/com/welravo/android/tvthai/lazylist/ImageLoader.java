/*
 * Shows a thumbnail in an ImageView straight from a memory cache, or shows the loading image and
 * fetches it on a shared pool of three threads. getBitmap looks in a file cache named by the url's
 * hash, downloading into a temporary file and renaming it when absent, then decodes the file. A
 * decoded bitmap is stored in the memory cache and posted to the UI thread only if the view's tag
 * still equals the url. A failed load returns null and leaves the loading image in place.
 */
package com.welravo.android.tvthai.lazylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.welravo.android.tvthai.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails off the main thread, keeping them in memory and in the file cache that
 * PreferencesActivity clears.
 */
public class ImageLoader {
	/**
	 * Soft references let the collector reclaim bitmaps under memory pressure; a cleared entry
	 * counts as a miss and the image is read again from the file cache.
	 */
	private Map<String, SoftReference<Bitmap>> memoryCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private File cacheDir;
	/** One pool for every loader: each list and detail dialog makes its own loader. */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * Uses the tvthai folder on external storage when it is mounted, else the app's internal cache
	 * folder; the folder is created if missing.
	 */
	public ImageLoader(Context context) {
		// The same folder that PreferencesActivity clears.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "tvthai");
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * The view must be tagged with url first: the image is set only while the tag still holds it,
	 * so a recycled row never shows another row's thumbnail.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		// Must run on the UI thread, since on a hit the bitmap is set on the view at once.
		SoftReference<Bitmap> cached = memoryCache.get(url);
		if (cached != null && cached.get() != null) {
			imageView.setImageBitmap(cached.get());
			return;
		}
		// Shown while loading, and it stays if the load fails.
		imageView.setImageResource(R.drawable.loading);
		executor.submit(new Runnable() {
			public void run() {
				Bitmap bmp = getBitmap(url);
				// On failure nothing is cached and the view is left alone.
				if (bmp == null) {
					return;
				}
				memoryCache.put(url, new SoftReference<Bitmap>(bmp));
				// Checked again after the load because the row may have been recycled for another
				// url meanwhile.
				if (url.equals(imageView.getTag())) {
					activity.runOnUiThread(new ImageDisplayer(imageView, bmp));
				}
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// Two urls with the same hashCode would share one cache file.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				// Written aside and renamed, so that a loader of the same url never reads a
				// half-written file.
				File part = File.createTempFile("img" + file.getName(), ".part", cacheDir);
				try {
					InputStream is = new URL(url).openStream();
					OutputStream os = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[4096];
						int count;
						while ((count = is.read(buffer)) != -1) {
							os.write(buffer, 0, count);
						}
					} finally {
						os.close();
						is.close();
					}
					part.renameTo(file);
				} finally {
					// Already gone after the rename; after a failure nothing half-written stays.
					part.delete();
				}
			}
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (Exception e) {
			Log.e("ImageLoader", "Can't load " + url);
			return null;
		}
	}
}
