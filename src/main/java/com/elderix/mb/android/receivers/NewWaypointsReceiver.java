/*
 * Forwards two kinds of broadcast to TrackDbServiceBackground: a list of new location strings and
 * a force-update flag. Both checks run independently. An intent carrying both extras starts the
 * service twice, once with the list and once with force-update set.
 */
package com.elderix.mb.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.service.TrackDbServiceBackground;

import java.util.ArrayList;

import unnamed.LogHolder;

/**
 * 接收新轨迹点及强制更新广播 转发给{@link TrackDbServiceBackground}更新轨迹数据
 * 
 */
public class NewWaypointsReceiver extends BroadcastReceiver {

	public static String TAG = "com.elderix.NEW_WAYPOINTS_RECEIVER";
	public static final String LOG_TAG="com.elderix";

	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.hasExtra(AppConfig.ACTION_NEW_LOCATION)) {
			// A value that is not an ArrayList throws ClassCastException here; the element types
			// are not checked at this point.
			ArrayList<String> locLst = (ArrayList<String>) intent.getExtras()
					.get(AppConfig.ACTION_NEW_LOCATION);
			Intent serviceIntent = new Intent(context,
					TrackDbServiceBackground.class);
			serviceIntent.putExtra(AppConfig.ACTION_NEW_LOCATION, locLst);
			context.startService(serviceIntent);
		}

		if (intent.hasExtra(AppConfig.EXTRA_FORCE_UPDATE)) {
			LogHolder
					.getLogger()
					.d(LOG_TAG,
							TAG
									+ " Force update Receiver got noticed, and sending to TrackService for db update");
			LogHolder
					.getLogger()
					.d("Force_update",
							"Force update Receiver got noticed, and sending to TrackService for db update");
			
			Intent serviceIntent = new Intent(context,
					TrackDbServiceBackground.class);
			// The flag is always sent as true, whatever value the incoming extra held.
			serviceIntent.putExtra(AppConfig.EXTRA_FORCE_UPDATE, true);
			context.startService(serviceIntent);
			
		}

	}
}
