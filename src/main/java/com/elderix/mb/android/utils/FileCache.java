package com.elderix.mb.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.elderix.mb.android.AppConfig;

import java.io.File;
import java.io.IOException;

public class FileCache {
	public static final String LOG_TAG = FileCache.class.getName();
	public static final String PACKAGE_PREFIX = "com.elderix";
	private File cacheDir;

	public FileCache(Context context) {
		// Find the dir to save cached images
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			cacheDir= new File(AppConfig.SD_ROOT_DIR, "picCache");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String url) {
		// No file for an empty url
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// Images are identified by the hash code of their url
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);
		return f;
	}

	public File getLocalMdFile(String url) {
		// Use the local file if it exists, else the cached one
		File f = new File(url);
		if (!f.exists()) {
			f = getFile(url);
		}
		return f;
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		// listFiles gives null when the directory is missing or unreadable.
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}
	
	public  Uri getCachedUri(String fileUrl)
	{
		File f = getLocalMdFile(fileUrl);
		// Always the same share.png, overwritten per call; the URI is returned even when nothing
		// was copied.
		File ff = new File(cacheDir, "share" + ".png");
		if (f.exists()) {
			try {
				FileUtil.copyFile(f,ff);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return Uri.fromFile(ff);
	}
}
