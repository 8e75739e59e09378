// Stands in for the Baidu location SDK class com.baidu.location.BDLocation: one fix, or the reason
// there is none.
package com.baidu.location;

public class BDLocation {
	/** A fix from the location service. */
	static final int TypeNetWorkLocation = 161;
	/** No usable fix. */
	static final int TypeCriteriaException = 62;

	int locType;
	double latitude;
	double longitude;
	float radius;
	String province;
	String city;
	String cityCode;
	String district;
	String street;
	String streetNumber;

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return radius;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	/** The Baidu city id as text; null outside the known cities or without an address. */
	public String getCityCode() {
		return cityCode;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}
}
