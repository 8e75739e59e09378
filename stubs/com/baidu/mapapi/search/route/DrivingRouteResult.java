// Stands in for the Baidu search SDK class com.baidu.mapapi.search.route.DrivingRouteResult.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class DrivingRouteResult extends SearchResult {
	List<DrivingRouteLine> routeLines;

	/** The routes found, best first. */
	public List<DrivingRouteLine> getRouteLines() {
		return routeLines;
	}
}
