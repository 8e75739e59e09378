// Stands in for the Baidu search SDK class com.baidu.mapapi.search.poi.PoiSearch. Each request is
// answered once, on the main thread. A search in a city the stand-in knows (com.baidu.mapapi.Places)
// finds one page of places named after the city and keyword, spread around the city centre in a
// pattern that depends on the keyword; details are known for every place handed out before.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private static final int PAGE_SIZE = 10;
	/** Distance in metres of the first place from the city centre; the n-th lies √n times as far. */
	private static final double SPREAD = 600;
	/** Golden angle, which keeps the places apart. */
	private static final double TURN = 137.508;

	private volatile OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/** Finds RESULT_NOT_FOUND for an unknown city or a page past the first. */
	public boolean searchInCity(PoiCitySearchOption option) {
		final PoiResult result = new PoiResult();
		List<Places.City> cities = Places.citiesNamed(option.city);
		if (cities.isEmpty() || option.keyword == null || option.keyword.trim().isEmpty() || option.pageNum != 0) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			Places.City city = cities.get(0);
			String keyword = option.keyword.trim();
			double start = Math.floorMod(keyword.hashCode(), 360);
			List<PoiInfo> pois = new ArrayList<PoiInfo>();
			for (int n = 1; n <= PAGE_SIZE; n++) {
				LatLng at = Places.offset(city.lat, city.lng, (start + n * TURN) % 360, SPREAD * Math.sqrt(n));
				pois.add(Places.newPoi(String.format("%s%s(%d)", city.shortName(), keyword, n),
						Places.addressAt(at.latitude, at.longitude).formatted(), at));
			}
			result.allPoi = pois;
			result.totalPoiNum = pois.size();
		}
		Places.post(new Runnable() {
			@Override
			public void run() {
				OnGetPoiSearchResultListener l = listener;
				if (l != null)
					l.onGetPoiResult(result);
			}
		});
		return true;
	}

	/** The name and address of a place handed out before; RESULT_NOT_FOUND for another uid. */
	public boolean searchPoiDetail(PoiDetailSearchOption option) {
		final PoiDetailResult result = new PoiDetailResult();
		PoiInfo poi = Places.poiByUid(option.poiUid);
		if (poi == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.name = poi.name;
			result.address = poi.address;
		}
		Places.post(new Runnable() {
			@Override
			public void run() {
				OnGetPoiSearchResultListener l = listener;
				if (l != null)
					l.onGetPoiDetailResult(result);
			}
		});
		return true;
	}
}
