/*
 * Accumulates statistics for one type over a time window, keeping per-key Statics_bean entries,
 * track id mappings and a StatTrack. The maps and the StatTrack are created lazily on first read.
 * setStart and setEnd only widen the window.
 */
package com.elderix.mb.android.beans.basic;

import java.util.concurrent.ConcurrentHashMap;

public class TypeStatistics {
  
	 private long start = 0;
	 private long end;
	 private int type;
	 private ConcurrentHashMap<Integer, Statics_bean> sbs;
	 private ConcurrentHashMap<Integer, Integer> trackIds;
	 private StatTrack statTrack;
	 public TypeStatistics(){
	 }
	
	public TypeStatistics(long mStart , long mEnd , int mType){
		start = mStart;
		end = mEnd;
		type = mType;
	}
	
	
	
	public ConcurrentHashMap<Integer, Integer> getTrackIds() {
		if(trackIds == null){
			trackIds = new ConcurrentHashMap<Integer, Integer>();
		}
		return trackIds;
	}
	public void setTrackIds(ConcurrentHashMap<Integer, Integer> trackIds) {
		this.trackIds = trackIds;
	}
	public ConcurrentHashMap<Integer, Statics_bean> getSbs() {
		if(sbs == null){
			sbs = new ConcurrentHashMap<Integer, Statics_bean>();
		}
		return sbs;
	}

	public void setSbs(ConcurrentHashMap<Integer, Statics_bean> sbs) {
		this.sbs = sbs;
	}

	public long getStart() {
		return start;
	}
	public void setStart(long start) {
		
		// A start of 0 counts as unset, so the first value is taken, and after that only earlier
		// values replace it: 500 then 300 gives 300.
		this.start = (this.start == 0 || start < this.start ) ? start : this.start;
		
	}
	public long getEnd() {
		return end;
	}
	public void setEnd(long end) {
		// Keeps the latest end; smaller values are ignored.
		this.end = (end <= this.end) ?this.end : end;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public StatTrack getStatTrack() {
		if(statTrack == null){
			statTrack = new StatTrack();
		}
		return statTrack;
	}

	public void setStatTrack(StatTrack stats) {
		this.statTrack = stats;
	}
	  
  
}
