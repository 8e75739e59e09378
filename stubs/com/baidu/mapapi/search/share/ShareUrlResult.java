// Stands in for the Baidu search SDK class com.baidu.mapapi.search.share.ShareUrlResult.
package com.baidu.mapapi.search.share;

import com.baidu.mapapi.search.core.SearchResult;

public class ShareUrlResult extends SearchResult {
	String url;

	/** The link to share; null when the request failed. */
	public String getUrl() {
		return url;
	}
}
