/*
 * On a connectivity-change broadcast, refreshes the shared AppConfig.NETWORK_CONNECTED flag. On
 * Wi-Fi, and only when AppUtils allows Wi-Fi processing, it may start TrackGEOService to update
 * GEO information and BDLocationSvc to look up the current city for the offline map. The two
 * starts are checked independently, so one broadcast can launch both services or neither.
 */
package com.elderix.mb.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.service.BDLocationSvc;
import com.elderix.mb.android.service.TrackGEOService;
import com.elderix.mb.android.utils.AppUtils;

import unnamed.LogHolder;

/**
 *  <p>类名： NetworkChangesReceiver.java </p>
 *  <p>功能描述：
 *  注册网络状态变化广播监听类 当WIFI可用时 则开启{@link TrackGEOService}更新GEO信息
 *  或是开启{@link BDLocationSvc}地理定位服务 更新离线地图
 *  </p>
 */
public class NetworkChangesReceiver extends BroadcastReceiver {

	public static String TAG="com.elderix.NetworkChangesReceiver";
	public static final String LOG_TAG="com.elderix";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();
		 LogHolder.getLogger().d(LOG_TAG, TAG+" NetworkChangesReceiver  get action "+action);
		 if (TextUtils.equals(action, AppConfig.ACTION_CONNECTIVITY_CHANGE)) {
			 // The flag is written before any other check, so code that reads it sees the new
			 // state even when no service is started here. BDLocationSvc.onCreate is one such
			 // reader.
			 AppConfig.NETWORK_CONNECTED=AppUtils.isNetworkConnected(context);
			 LogHolder.getLogger().d(LOG_TAG, TAG+" 网络变化了....");
			 int currNetType=AppUtils.getNetworkType(context);			 
			 // A network type of -1 means there is no connection, and that value picks the
			 // disconnected message; BDLocationSvc treats -1 the same way.
			 LogHolder.getLogger().d(LOG_TAG, TAG+(currNetType>-1?(currNetType==ConnectivityManager.TYPE_WIFI ? " WIFII 可用 ":" Mobile Network 可用"):" 网络断掉了"));
			 if ((currNetType==ConnectivityManager.TYPE_WIFI)&&(AppUtils.canProcessWifiConn(context))) {
				if (AppUtils.canUpdateGEOfootmark(context)) {
						LogHolder.getLogger().d(LOG_TAG,TAG+ " 开始联网 更新  GEO 信息... ");		
						Intent serviceIntent=new Intent(context, TrackGEOService.class);
					   	serviceIntent.putExtra(AppConfig.ACTION_CONNECTIVITY_CHANGE, "True");
					   	context.startService(serviceIntent);	
				}
				if (AppUtils.canUpdateOffmap(context)) {					
				          Intent serviceIntent=new Intent(context, BDLocationSvc.class);
						  serviceIntent.putExtra(AppConfig.EXTRA_NETWORK_LOCATION, AppConfig.EXTRA_GET_CURRENT_CITY);
						  context.startService(serviceIntent);				      
				}
			}
		}
	}
}
