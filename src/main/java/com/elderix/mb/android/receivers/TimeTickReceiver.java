/*
 * On each system time-tick broadcast, reads the stored last-track-start preference to decide
 * whether TimtickService should run. A positive value starts the service with the tick-update
 * extra; otherwise the service is stopped.
 */
package com.elderix.mb.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.service.TimtickService;

import unnamed.LogHolder;

/**
 * 用来监听 计时器动作的 Intent广播接受者
 * 一分钟一次 如果设置中记录了轨迹开始 则发送Intent给服务 否则停止该服务
 *
 */
public class TimeTickReceiver extends BroadcastReceiver {

	public static String TAG="com.elderix.TimeTickReceiver";
	public static final String LOG_TAG="com.elderix";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogHolder.getLogger().d(LOG_TAG, TAG+".......TimeTickReceiver....... intent.getAction() "+intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				Intent serviceIntent=new Intent(context, TimtickService.class);
				SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
				// A missing preference reads as -1. Zero or less is treated as no track started,
				// and stopService is sent even if the service is not running.
				long lastTrackId = settings.getLong(AppConfig.PREF_LAST_TRACK_START, -1);
				if (lastTrackId <= 0) {
					context.stopService(serviceIntent);
				}else {
					serviceIntent.putExtra(AppConfig.EXTRA_TICK_UPDATE, true);
					context.startService(serviceIntent);
				}
		}
	}
}
