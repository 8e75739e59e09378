/*
 * exportLog has an empty body; only the action string carries data.
 */
package com.elderix.mb.android.utils;

public class LogExporter {
  public static String exportLogAction = "com.elderix.mb.android.utils.EXPORT_LOG";
	public void exportLog(){
	}
}
