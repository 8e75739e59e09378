// Stands in for the Baidu search SDK class com.baidu.mapapi.search.route.MassTransitRouteResult (the app
// never plans such routes).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class MassTransitRouteResult extends SearchResult {
}
