// Stands in for the Baidu search SDK class com.baidu.mapapi.search.geocode.ReverseGeoCodeResult:
// the address of a point and places near it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

	/** The parts of the address; none is null, an unknown part is empty. */
	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
		public String street;
		public String streetNumber;
	}

	LatLng location;
	String address;
	String businessCircle;
	AddressComponent addressDetail;
	List<PoiInfo> poiList;

	/** The point asked about. */
	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public String getBusinessCircle() {
		return businessCircle;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	/** Places near the point, nearest first. */
	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
