// Stands in for the Baidu map SDK class com.baidu.mapapi.map.offline.MKOfflineMap: offline map
// packages by city. The downloaded cities are kept in memory for the whole process, shared by all
// instances; a download completes at once, and the instance's listener hears of it on the main
// thread. Cities come from the stand-in's city table (com.baidu.mapapi.Places).
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.Places;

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

	/** Downloads the city's package, completely; false for an unknown city id. */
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
			element.ratio = 100;
			element.update = false;
		}
		final MKOfflineMapListener l = listener;
		if (l != null) {
			Places.post(new Runnable() {
				@Override
				public void run() {
					l.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
				}
			});
		}
		return true;
	}

	/** Only an unfinished download can be paused; they all finish at once here. */
	public boolean pause(int cityId) {
		synchronized (ELEMENTS) {
			MKOLUpdateElement element = ELEMENTS.get(cityId);
			return element != null && element.ratio < 100;
		}
	}

	public boolean remove(int cityId) {
		synchronized (ELEMENTS) {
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
