/*
 * Reacts to the boot-completed broadcast by starting LocationService with a "True" extra, so the
 * service can check the state of the last track after a restart. Any other action is only logged.
 */
package com.elderix.mb.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.service.LocationService;

import unnamed.LogHolder;

/**
 * 主要用来监听系统开机重启的Intent广播接收者
 * 开机后发送Intent给{@link LocationService} 检查上次轨迹状态
 *
 */
public class BootReceiver extends BroadcastReceiver {
	public static String TAG="com.elderix.BroadcastReceiver";
	public static final String LOG_TAG="com.elderix";
	@Override
	public void onReceive(Context context, Intent intent) {

		LogHolder.getLogger().d(LOG_TAG, TAG+" intent.getAction() "+intent.getAction());
		if (intent.getAction().equals(AppConfig.ACTION_BOOT_COMPLETED)) {
			LogHolder.getLogger().d(LOG_TAG, TAG+" Android started, to check last track status ");
			Intent serviceIntent=new Intent(context, LocationService.class);
			// The extra's key is the action string itself, and its value is the text "True", not a
			// boolean.
			serviceIntent.putExtra(AppConfig.ACTION_BOOT_COMPLETED, "True");
			context.startService(serviceIntent);
		}
	}
}
