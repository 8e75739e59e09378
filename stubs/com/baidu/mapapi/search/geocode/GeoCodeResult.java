// Stands in for the Baidu search SDK class com.baidu.mapapi.search.geocode.GeoCodeResult (the
// answer to a forward geocode, which the app never asks for).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
