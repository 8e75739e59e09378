/*
 * Holds an id and a display value with a count; toString returns only the value, so a list of
 * these shows just the values.
 */
package com.elderix.mb.android.beans.basic;

public class CItem {
	private String id="";
	private String value="";
	private int cnt=0;

	public CItem() {
		this.id="";
		this.value="";
	}

	public CItem(String _ID, String _Value) {
		this.id=_ID;
		this.value= _Value;
	}

	@Override
	public String toString() {
		return value;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int cnt) {
		this.cnt = cnt;
	}
}
