/*
 * Indexes address entries by name at five levels, from province down to street number, and gives
 * each level one map from name to entry and one from name to id.
 */
package com.elderix.mb.android.beans.basic;

import java.util.concurrent.ConcurrentHashMap;

/*
 * 地址库索引
 */
public class GEOs {
	// 按名称建立的地址索引
	public ConcurrentHashMap<String, GEO_bean> GEOprovinces = new ConcurrentHashMap<String, GEO_bean>();
	public ConcurrentHashMap<String, GEO_bean> GEOcities = new ConcurrentHashMap<String, GEO_bean>();
	public ConcurrentHashMap<String, GEO_bean> GEOdistricts = new ConcurrentHashMap<String, GEO_bean>();
	public ConcurrentHashMap<String, GEO_bean> GEOstreets = new ConcurrentHashMap<String, GEO_bean>();
	public ConcurrentHashMap<String, GEO_bean> GEOstreetNos = new ConcurrentHashMap<String, GEO_bean>();
	// 名称到id的索引
	public ConcurrentHashMap<String, Integer> provinces = new ConcurrentHashMap<String, Integer>();
	public ConcurrentHashMap<String, Integer> cities = new ConcurrentHashMap<String, Integer>();
	public ConcurrentHashMap<String, Integer> districts = new ConcurrentHashMap<String, Integer>();
	public ConcurrentHashMap<String, Integer> streets = new ConcurrentHashMap<String, Integer>();
	public ConcurrentHashMap<String, Integer> streetNos = new ConcurrentHashMap<String, Integer>();

	/**
	 * Picks the pair of maps by getGeoType() and stores the entry under its name in both; a level
	 * outside 1 to 5 is ignored. A later entry with the same name at the same level replaces the
	 * earlier one, and a null name throws NullPointerException because ConcurrentHashMap rejects
	 * null keys.
	 */
	public void putValues(GEO_bean gb) {
		int id = gb.getId();
		String name = gb.getName();
		// 地址级别：1省 2市 3区 4街道 5门牌
		switch (gb.getGeoType()) {
		case 1:
			GEOprovinces.put(name, gb);
			provinces.put(name, id);
			break;
		case 2:
			GEOcities.put(name, gb);
			cities.put(name, id);
			break;
		case 3:
			GEOdistricts.put(name, gb);
			districts.put(name, id);
			break;
		case 4:
			GEOstreets.put(name, gb);
			streets.put(name, id);
			break;
		case 5:
			GEOstreetNos.put(name, gb);
			streetNos.put(name, id);
			break;
		}

	}

}
