// Stands in for the Baidu map SDK class com.baidu.mapapi.model.LatLng: a point in Baidu
// coordinates.
package com.baidu.mapapi.model;

public class LatLng {
	public final double latitude;
	public final double longitude;
	/** latitude × 10^6 */
	public final double latitudeE6;
	/** longitude × 10^6 */
	public final double longitudeE6;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.latitudeE6 = latitude * 1e6;
		this.longitudeE6 = longitude * 1e6;
	}

	@Override
	public String toString() {
		return "latitude: " + latitude + ", longitude: " + longitude;
	}
}
