// Stands in for the Baidu search SDK class com.baidu.mapapi.search.route.WalkingRouteResult.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class WalkingRouteResult extends SearchResult {
	List<WalkingRouteLine> routeLines;

	/** The routes found, best first. */
	public List<WalkingRouteLine> getRouteLines() {
		return routeLines;
	}
}
