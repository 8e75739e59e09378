/*
 * Forwards a forced track update. When the broadcast carries the force-update extra, its boolean
 * is logged with the current formatted time and passed under the same key to LocationService.
 * Without the extra nothing happens.
 */
package com.elderix.mb.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.service.LocationService;
import com.elderix.mb.android.utils.AppUtils;

import unnamed.LogHolder;

/**
 * 主要用来实现中途强制更新轨迹的广播接收者
 * IF中包含键名为 AppConfig.EXTRA_FORCE_UPDATE的Extras标识时 将该标识转发给{@link LocationService}
 * 
 */
public class ForceUpdateReceiver extends BroadcastReceiver {

	public static String TAG="com.elderix.ForceUpdateReceiver";
	public static final String LOG_TAG="com.elderix";
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean singleUpdate=false;
		if (intent.hasExtra(AppConfig.EXTRA_FORCE_UPDATE)) {
			// getBoolean yields false when the stored value is not a boolean, so the service can
			// receive false even though the key was present.
			singleUpdate=intent.getExtras().getBoolean(AppConfig.EXTRA_FORCE_UPDATE);
			LogHolder.getLogger().dLog(TAG, " AlarmManager time:"+AppUtils.getFormatedTime(System.currentTimeMillis())+" ,"+String.valueOf(singleUpdate));
			Intent serviceIntent=new Intent(context, LocationService.class);
			serviceIntent.putExtra(AppConfig.EXTRA_FORCE_UPDATE, singleUpdate);
			context.startService(serviceIntent);
		}
	}
}
