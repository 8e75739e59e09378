// Stands in for the Baidu location SDK class com.baidu.location.LocationClient. A fix is the
// newest last-known location of any of Android's location providers, in the coordinate system the
// option asks for, with the stand-in's address for the point (com.baidu.mapapi.Places) when the
// option's address type is "all". start() gives a fix at once and then one every scan span while
// started; requestLocation() gives one more. Fixes reach the registered listeners on the main
// thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.Places;
import com.elderix.mb.android.utils.AppUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	/** requestLocation: the request was taken. */
	private static final int REQUEST_TAKEN = 0;
	/** requestLocation: the client is not started. */
	private static final int NOT_STARTED = 1;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private volatile LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			deliver();
			int span = option.getScanSpan();
			if (started && span >= 1000)
				mainHandler.postDelayed(this, span);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public LocationClientOption getLocOption() {
		return option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (started)
			return;
		started = true;
		mainHandler.post(scan);
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(scan);
	}

	public int requestLocation() {
		if (!started)
			return NOT_STARTED;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver();
			}
		});
		return REQUEST_TAKEN;
	}

	private void deliver() {
		if (!started)
			return;
		BDLocation location = locate();
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}

	private BDLocation locate() {
		BDLocation result = new BDLocation();
		Location last = null;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : manager.getAllProviders()) {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			}
		} catch (SecurityException e) {
			// without the location permission there is no fix
			last = null;
		}
		if (last == null) {
			result.locType = BDLocation.TypeCriteriaException;
			return result;
		}
		LocationClientOption o = option;
		double[] point = { last.getLatitude(), last.getLongitude() };
		if ("bd09ll".equalsIgnoreCase(o.coorType))
			point = new double[] { AppUtils.getbdLat(point[0], point[1]), AppUtils.getbdLon(point[0], point[1]) };
		result.locType = BDLocation.TypeNetWorkLocation;
		result.latitude = point[0];
		result.longitude = point[1];
		result.radius = last.getAccuracy();
		if ("all".equalsIgnoreCase(o.addrType)) {
			Places.Address address = Places.addressAt(point[0], point[1]);
			result.province = address.province;
			result.city = address.city;
			result.cityCode = address.cityId < 0 ? null : String.valueOf(address.cityId);
			result.district = address.district;
			result.street = address.street;
			result.streetNumber = address.streetNumber;
		}
		return result;
	}
}
