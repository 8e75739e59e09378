/*
 * Wraps a Waypoint_bean and converts it to and from JSON with Gson, caching the last JSON string.
 * Equality uses latitude and longitude only, and isNewer compares bean times.
 */
package com.elderix.mb.android.beans.basic;

import android.util.Log;

import com.google.gson.Gson;
import com.elderix.mb.android.utils.AppUtils;

public class Waypoint {
	
	public static String TAG = "com.elderix.beans.Waypoint";
	public static String dTAG = "com.elderix";
	private  Waypoint_bean wb;
	/**
	 * Marked transient, so Gson leaves it out when serialising.
	 */
	private transient String  jsonWp ;

	
	
	public Waypoint_bean getWb() {
		if(wb == null){
			wb = new Waypoint_bean();
		}
		return wb;
	}
	public void setWb(Waypoint_bean wb) {
		this.wb = wb;
	}
	/**
	 * The bean starts non-null here, but getWb still recreates it if setWb stored null.
	 */
	public Waypoint(){
		
		this.wb = new Waypoint_bean();
	}
	
	public Waypoint(String jsonWp){
		Gson gson = new Gson();
		
		this.wb = gson.fromJson(jsonWp, Waypoint_bean.class);
		this.jsonWp = jsonWp;
	}

	
	
	
	public String toJsonWp() {
		
		Gson gson = new Gson();
		try{
		// On failure the error is logged and the previously cached string, possibly null, is
		// returned.
		this.jsonWp =  gson.toJson(this.wb);
		}catch(Exception e){
			Log.e(TAG, jsonWp);
			AppUtils.logStackTrace(e, dTAG);
		}
		
		return jsonWp;
	}
	

	
	public String toString() {
		
		return this.toJsonWp();
	}
	
	
	public String toGpxString(){
		
		
		return null;
	}
	
	
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}else if (obj == null){
			return false;
		}else if (getClass() != obj.getClass()){
			return false;}
		else{
		Waypoint other = (Waypoint) obj;
		// Only coordinates count: waypoints with different times or other fields are equal when
		// latitude and longitude match.
		if ((this.wb.getLatitude() == 0 ? other.getWb().getLatitude() == 0 : this.wb.getLatitude() == other.getWb().getLatitude())
				&&(this.wb.getLongitude() == 0 ? other.getWb().getLongitude() == 0 :this.wb.getLongitude() == other.getWb().getLongitude()))
			return true;
		else
			return false;
		}
	}
	
	public boolean isNewer(Object obj) {
		if (this == obj)
			return true;
		else if (obj == null)
			return false;
		else if (getClass() != obj.getClass())
			return false;
		else {
			Waypoint other = (Waypoint) obj;
		  // True only when the other waypoint's time is strictly later than this one's; equal
		  // times give false.
		  if((other.getWb().getTime()<= this.getWb().getTime())){
			  return false;
		  }
		}
	   return true;
	}

	public String getJsonWp() {
		return jsonWp;
	}

	public void setJsonWp(String jsonWp) {
		this.jsonWp = jsonWp;
	}
	
	
}
