// Stands in for the Baidu search SDK class com.baidu.mapapi.search.poi.PoiResult: the places
// found by a search in a city.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
	int totalPoiNum;
	List<PoiInfo> allPoi;

	/** How many places the search found, on all pages. */
	public int getTotalPoiNum() {
		return totalPoiNum;
	}

	/** The places on the page asked for; null when nothing was found. */
	public List<PoiInfo> getAllPoi() {
		return allPoi;
	}
}
