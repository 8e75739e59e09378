// Stands in for the Baidu search SDK class com.baidu.mapapi.search.geocode.GeoCoder. A reverse
// geocode is answered once, on the main thread, with the address the stand-in works out for the
// point (com.baidu.mapapi.Places.addressAt) and three places: the point itself, one 30 m north and
// one 60 m south of it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
	private static final int NEARBY_POIS = 3;
	private static final double POI_SPACING = 30;

	private volatile OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** Answers still on their way reach no listener. */
	public void destroy() {
		listener = null;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		LatLng point = option.location;
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		Places.Address address = Places.addressAt(point.latitude, point.longitude);
		result.location = point;
		result.address = address.formatted();
		result.businessCircle = address.district;
		result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
		result.addressDetail.province = address.province;
		result.addressDetail.city = address.city;
		result.addressDetail.district = address.district;
		result.addressDetail.street = address.street;
		result.addressDetail.streetNumber = address.streetNumber;
		List<PoiInfo> pois = new ArrayList<PoiInfo>();
		pois.add(Places.newPoi(address.street + address.streetNumber, result.address, point));
		for (int i = 1; i < NEARBY_POIS; i++) {
			double bearing = (i - 1) * 360.0 / (NEARBY_POIS - 1), metres = i * POI_SPACING;
			LatLng at = Places.offset(point.latitude, point.longitude, bearing, metres);
			Places.Address poiAddress = Places.addressAt(at.latitude, at.longitude);
			pois.add(Places.newPoi(String.format("%s%s(%s%d米)", poiAddress.street, poiAddress.streetNumber,
					Places.direction(bearing), (int) metres), poiAddress.formatted(), at));
		}
		result.poiList = pois;
		Places.post(new Runnable() {
			@Override
			public void run() {
				OnGetGeoCoderResultListener l = listener;
				if (l != null)
					l.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}
}
