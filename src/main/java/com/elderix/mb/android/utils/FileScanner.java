/*
 * Walks a directory tree depth-first and collects every file whose absolute path ends in .gpx, in
 * any letter case. Each match becomes a one-entry map under the key "fileName". A directory whose
 * listFiles returns null is skipped, and a plain file passed at the top is tested itself.
 */
package com.elderix.mb.android.utils;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileScanner {
	private static final String logTag = "FileScan";

	public static List<Map<String, String>> getFiles(File file) {
		Log.i(logTag, file.getPath());
		List<Map<String, String>> fileList = new ArrayList<Map<String, String>>();
		collectGpxFiles(file, fileList);
		return fileList;
	}

	private static void collectGpxFiles(File path, List<Map<String, String>> fileList) {

		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files != null){
				for (int i = 0; i < files.length; i++) {					
					collectGpxFiles(files[i], fileList);
				}
			}
		} else {
			Log.i(logTag, path.getAbsolutePath());
			String filePath = path.getAbsolutePath();
			// Upper-casing the path makes .gpx, .Gpx and .GPX all match.
			if (filePath.toUpperCase().endsWith(".GPX")) {
				Map<String, String> file = new HashMap<String, String>();
				file.put("fileName", filePath);
				fileList.add(file);
			}
		}
	}

}
