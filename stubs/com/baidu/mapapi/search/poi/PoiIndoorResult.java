// Stands in for the Baidu search SDK class com.baidu.mapapi.search.poi.PoiIndoorResult (indoor
// search answers, which the app never asks for).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
