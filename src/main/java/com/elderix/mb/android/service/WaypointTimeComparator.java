/*
 * Orders waypoints by ascending time, returning 0 for equal times.
 */
package com.elderix.mb.android.service;

import com.elderix.mb.android.beans.basic.Waypoint_bean;

import java.util.Comparator;

class WaypointTimeComparator implements Comparator<Waypoint_bean> {
	
 		@Override
		public int compare(Waypoint_bean wb1, Waypoint_bean wb2) {
			return wb1.getTime()>wb2.getTime()?1:(wb1.getTime()<wb2.getTime()?-1:0);		
		}
		
}
