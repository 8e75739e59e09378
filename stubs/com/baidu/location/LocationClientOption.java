// Stands in for the Baidu location SDK class com.baidu.location.LocationClientOption.
package com.baidu.location;

public class LocationClientOption {
	/** "all" asks for the address too. */
	String addrType = "";
	/** "bd09ll" gives Baidu coordinates; anything else, the default too, leaves GPS (WGS-84) ones. */
	String coorType = "gcj02";
	int scanSpan;
	int priority;

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between fixes; below 1000 a start gives a single fix. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
