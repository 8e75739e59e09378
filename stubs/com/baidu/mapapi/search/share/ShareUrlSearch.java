// Stands in for the Baidu search SDK class com.baidu.mapapi.search.share.ShareUrlSearch. Each
// request is answered once, on the main thread. A place handed out before by a search gets a link
// to Baidu's map marker page for its point, name and address; another uid gets RESULT_NOT_FOUND.
package com.baidu.mapapi.search.share;

import android.net.Uri;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

public class ShareUrlSearch {
	private static final String MARKER_PAGE = "http://api.map.baidu.com/marker";

	private volatile OnGetShareUrlResultListener listener;

	public static ShareUrlSearch newInstance() {
		return new ShareUrlSearch();
	}

	public void setOnGetShareUrlResultListener(OnGetShareUrlResultListener listener) {
		this.listener = listener;
	}

	/** Answers still on their way reach no listener. */
	public void destroy() {
		listener = null;
	}

	public boolean requestPoiDetailShareUrl(PoiDetailShareURLOption option) {
		final ShareUrlResult result = new ShareUrlResult();
		PoiInfo poi = Places.poiByUid(option.poiUid);
		if (poi == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.url = Uri.parse(MARKER_PAGE).buildUpon()
					.appendQueryParameter("location", poi.location.latitude + "," + poi.location.longitude)
					.appendQueryParameter("title", poi.name)
					.appendQueryParameter("content", poi.address)
					.appendQueryParameter("output", "html")
					.build().toString();
		}
		Places.post(new Runnable() {
			@Override
			public void run() {
				OnGetShareUrlResultListener l = listener;
				if (l != null)
					l.onGetPoiDetailShareUrlResult(result);
			}
		});
		return true;
	}
}
