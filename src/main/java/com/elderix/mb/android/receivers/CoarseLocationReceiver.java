/*
 * Relays an offline-map request to OfflineMapService. When the broadcast carries the off-map
 * extra, its string value is copied into a service intent under the same key. Broadcasts without
 * that extra are ignored. In this program, BDLocationSvc sends such a broadcast with a
 * Gson-serialised GEOaddress.
 */
package com.elderix.mb.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.service.OfflineMapService;

import unnamed.LogHolder;

/**
 * 用来监听当地粗粒度城市信息广播的 广播接口接收者
 * {@link AppConfig#ACTION_COARSE_LOCATION}
 * 并解析从该广播中获取的extras数据
 * 将之传给OfflineMapService 离线地图服务
 *
 */
public class CoarseLocationReceiver extends BroadcastReceiver {

	public static String TAG = "com.elderix.CoarseLocationReceiver";
	public static final String LOG_TAG = "com.elderix";
	@Override
	public void onReceive(Context context, Intent intent) {
		String GEOAdressString=null;
		// 离线地图更新
		if (intent.hasExtra(AppConfig.EXTRA_OFF_MAP)) {
			LogHolder.getLogger().d(LOG_TAG, TAG+" offmap update... Network Coarse locaiton change Receiver got GEOAdressString ");
			LogHolder.getLogger().d(LOG_TAG, TAG+" offmap update... GEOAdressString: "+GEOAdressString);

			// The value is read as a string and forwarded unchanged, so a null value is forwarded
			// as null.
			GEOAdressString=intent.getExtras().getString(AppConfig.EXTRA_OFF_MAP);
			Intent serviceIntent=new Intent(context, OfflineMapService.class);
			serviceIntent.putExtra(AppConfig.EXTRA_OFF_MAP, GEOAdressString);
			context.startService(serviceIntent);
			
		}
	}
}
