package com.elderix.mb.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.LogHolder;

/**
 * Loads images from web addresses or local paths into image views, off the UI thread. Decoded
 * bitmaps are kept in memory, downloaded files on disk through FileCache (local files are read
 * where they are). Only the last address asked for a view is shown in it, so a recycled list row
 * never shows the picture of the row it held before.
 */
public class ImageLoader2 {
	public static final String LOG_TAG = "com.elderix";
	private static final String FILE_PREFIX = "file://";
	private static final int TIMEOUT_MS = 30000;

	private final FileCache fileCache;
	private final LruCache<String, Bitmap> memoryCache;
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executorService = Executors.newFixedThreadPool(5);
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/** Views get bitmaps decoded to about the screen width, which is as large as any view here. */
	private final int displaySize;

	public ImageLoader2(Context context) {
		fileCache = new FileCache(context);
		displaySize = context.getResources().getDisplayMetrics().widthPixels;
		// An eighth of the heap, counted in bytes.
		int cacheBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		memoryCache = new LruCache<String, Bitmap>(cacheBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * Shows the image at url in imageView: at once when it is in memory, otherwise once it has been
	 * read or downloaded. An image that cannot be had leaves the view empty.
	 */
	public void DisplayImage(String url, ImageView imageView) {
		if (TextUtils.isEmpty(url) || imageView == null) {
			return;
		}
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(cacheKey(url, displaySize));
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageDrawable(null);
			executorService.submit(new PhotoLoader(url, imageView));
		}
	}

	/**
	 * Returns the image at url decoded so that neither side is much smaller than size pixels, or
	 * null when it cannot be read or downloaded. It blocks while downloading, so call it off the UI
	 * thread for web addresses.
	 */
	public Bitmap getBitmap(String url, int size) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String key = cacheKey(url, size);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		String path = url.startsWith(FILE_PREFIX) ? url.substring(FILE_PREFIX.length()) : url;
		File f = fileCache.getLocalMdFile(path);
		if (f == null) {
			return null;
		}
		bitmap = decodeFile(f, size);
		if (bitmap == null && isWebAddress(path)) {
			if (download(path, f)) {
				bitmap = decodeFile(f, size);
			}
		}
		if (bitmap != null) {
			memoryCache.put(key, bitmap);
		}
		return bitmap;
	}

	private static String cacheKey(String url, int size) {
		return url + "#" + size;
	}

	private static boolean isWebAddress(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	private boolean download(String url, File target) {
		HttpURLConnection conn = null;
		File tmp = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream is = conn.getInputStream();
			tmp = File.createTempFile("img", ".tmp", target.getParentFile());
			OutputStream os = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
			} finally {
				os.close();
				is.close();
			}
			if (!tmp.renameTo(target)) {
				tmp.delete();
				return false;
			}
			return true;
		} catch (IOException e) {
			LogHolder.getLogger().d(LOG_TAG, "ImageLoader2 cannot download " + url + ": " + e.getMessage());
			if (tmp != null) {
				tmp.delete();
			}
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Decodes f, halving the sample size while both sides stay at least size pixels, so a 4000 px
	 * photo asked at 1000 px is read at a quarter of its width.
	 */
	private static Bitmap decodeFile(File f, int size) {
		if (!f.exists() || f.length() == 0) {
			return null;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			int width = bounds.outWidth;
			int height = bounds.outHeight;
			int scale = 1;
			while (size > 0 && width / 2 >= size && height / 2 >= size) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			in = new FileInputStream(f);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LogHolder.getLogger().d(LOG_TAG, "ImageLoader2 cannot read " + f + ": " + e.getMessage());
		} catch (OutOfMemoryError e) {
			LogHolder.getLogger().d(LOG_TAG, "ImageLoader2 out of memory decoding " + f);
		}
		return null;
	}

	private boolean isReused(ImageView imageView, String url) {
		String current = imageViews.get(imageView);
		return current == null || !current.equals(url);
	}

	private class PhotoLoader implements Runnable {
		private final String url;
		private final ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (isReused(imageView, url)) {
				return;
			}
			final Bitmap bitmap = getBitmap(url, displaySize);
			if (bitmap == null) {
				return;
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isReused(imageView, url)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
