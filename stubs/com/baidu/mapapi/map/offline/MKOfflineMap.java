// Stands in for the Baidu map SDK class com.baidu.mapapi.map.offline.MKOfflineMap: offline map
// packages by city. The downloaded cities are kept in memory for the whole process, shared by all
// instances; a download advances a tenth every STEP_MS on the main thread until paused or done,
// and the instance's listener hears of each step. Cities come from the stand-in's city table
// (com.baidu.mapapi.Places).
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.Places;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	/** Downloaded and downloading cities by id, in the order first started; guarded by itself. */
	private static final Map<Integer, MKOLUpdateElement> ELEMENTS = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	/** Its listener hears no more; downloads go on for the process. */
	public void destroy() {
		listener = null;
	}

	/** The city of that name, or every city of a province of that name; empty when none. */
	public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
		ArrayList<MKOLSearchRecord> records = new ArrayList<MKOLSearchRecord>();
		for (Places.City city : Places.citiesNamed(cityName)) {
			MKOLSearchRecord record = new MKOLSearchRecord();
			record.cityID = city.id;
			record.size = city.packageSize();
			records.add(record);
		}
		return records;
	}

	static final long STEP_MS = 100;

	/** Cities whose download is running; guarded by ELEMENTS. */
	private static final java.util.Set<Integer> RUNNING = new java.util.HashSet<Integer>();

	/** Starts or resumes the city's download; false for an unknown city id. */
	public boolean start(final int cityId) {
		Places.City city = Places.cityById(cityId);
		if (city == null)
			return false;
		synchronized (ELEMENTS) {
			MKOLUpdateElement element = ELEMENTS.get(cityId);
			if (element == null) {
				element = new MKOLUpdateElement();
				element.cityID = cityId;
				element.cityName = city.name;
				element.size = city.packageSize();
				ELEMENTS.put(cityId, element);
			}
			element.update = false;
			if (!RUNNING.add(cityId))
				return true;
		}
		step(cityId);
		return true;
	}

	private void step(final int cityId) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (ELEMENTS) {
					MKOLUpdateElement element = ELEMENTS.get(cityId);
					if (element == null || !RUNNING.contains(cityId))
						return;
					element.ratio = Math.min(100, element.ratio + 10);
					if (element.ratio == 100)
						RUNNING.remove(cityId);
					else
						step(cityId);
				}
				if (listener != null)
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
			}
		}, STEP_MS);
	}

	/** Pauses a running download; false when there is none for the city. */
	public boolean pause(int cityId) {
		synchronized (ELEMENTS) {
			return RUNNING.remove(cityId);
		}
	}

	public boolean remove(int cityId) {
		synchronized (ELEMENTS) {
			RUNNING.remove(cityId);
			return ELEMENTS.remove(cityId) != null;
		}
	}

	/** The city's element, or null if it was never started or was removed. */
	public MKOLUpdateElement getUpdateInfo(int cityId) {
		synchronized (ELEMENTS) {
			return ELEMENTS.get(cityId);
		}
	}

	/** All elements, or null when there are none. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		synchronized (ELEMENTS) {
			return ELEMENTS.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(ELEMENTS.values());
		}
	}
}
