/*
 * Copies the output of a log command into a timestamped file on external storage. An incoming
 * intent with extras replaces the command with the string stored under the app's log-tag key, and
 * onHandleIntent does nothing else. The copy runs only when exportLog is called, and that call
 * blocks until five megabytes have been copied or the stream ends.
 */
package com.elderix.mb.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.elderix.mb.android.AppConfig;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.LogHolder;

public class LogService extends IntentService {

	public static String serviceName="com.elderix.mb.android.service.LOGSERVICE";

	String logCommand = "logcat | grep com.elderix";

	public LogService(){
		super(serviceName);
	}
	public LogService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getExtras() != null) {
			logCommand = intent.getExtras().get(AppConfig.LOG_TAG).toString();
		}
	}

	public void exportLog() {
		try {
			Process process = Runtime.getRuntime().exec(logCommand);
			final InputStream inputStream = process.getInputStream();
			File logfile = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				logfile = new File("/sdcard/logcat-elderix"
						+ System.currentTimeMillis() + ".log");
				if (!logfile.exists()) {
					logfile.createNewFile();
					LogHolder.getLogger().d( serviceName,
							String.format("LOGCAT file %s created", logfile));
				}
			}
			final byte[] buffer = new byte[1024];
			int read = 0;
			// 最多写入5MB日志
			int size = 5 * 1024 * 1024;

			try {
				final FileOutputStream out = new FileOutputStream(logfile);
				try {
					while (size > 0) {
						// Each read asks for no more than the bytes still allowed; for example,
						// with 500 left it requests 500 rather than 1024, so the file never
						// exceeds 5,242,880 bytes.
						read = inputStream.read(buffer, 0,Math.min(size, buffer.length));
						if (read == -1) {
							// An end of stream before the limit is treated as an error and caught
							// below, so "LOGCAT = ok" is logged only after the full five
							// megabytes.
							throw new EOFException("Unexpected end of data");
						}
						out.write(buffer, 0, read);
						size -= read;
					}
				} finally {
					out.close();
				}
			} finally {
				inputStream.close();
			}
			LogHolder.getLogger().d( serviceName, "LOGCAT = ok");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
