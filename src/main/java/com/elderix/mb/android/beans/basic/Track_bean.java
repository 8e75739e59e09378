/*
 * Holds one recorded track: its identity, owner, timestamps, distance, climb figures, speeds and
 * the waypoint lists that form its route. Many getters work out their value instead of just
 * returning a field, falling back to the start or last Waypoint and writing the result back, so a
 * read can change state. The start, end, top speed and pause setters keep a first or largest
 * value, or reject a value, rather than always overwriting. Speeds divide distance by sport time
 * or total time, and sport time is capped at total time, which is end time minus start time.
 */
package com.elderix.mb.android.beans.basic;

import android.text.TextUtils;

import com.elderix.mb.android.utils.AppUtils;

import java.util.ArrayList;

import unnamed.ActivityType;
import unnamed.ItemStatus;
import unnamed.RecordStatus;

public class Track_bean {

	private long creatTime;
	private String	   name 			=	  "";              
	private int trackId;			  
	private String[]	thumbUrls;
	private String	   cmt              ;
	private String	   desc             ;
	private String	   src              ;
	private ActivityType type 			=	  null;
	private float    distance		 	=	  0 ;
	private long     startTime      ;
	private long	endTime;
	private float    burn             ;
	private long		totalTime ;
	private long     sportTime      ;
	/**
	 * Only set to a positive value, and only when the change does not push the average speed above
	 * topSpeed.
	 */
	private long     pause          =	  0 ;
	private float    eUpDist		    =     0 ;
	private float    eDownDist		=     0 ;
	private float    topSpeed 			= 0 ;
	//--------------------------------------
	private String	creator;
	private RecordStatus status = RecordStatus.PENING;
	private int gpsSpan = 2000;
	private ArrayList<Waypoint_bean> roadWps = new ArrayList<Waypoint_bean>();
	private Waypoint	startWp;
	private Waypoint	lastWp;
	private Waypoint maxDistWp;
	private float maxR;
	/**
	 * Stays null until getTrkseg creates an empty list on first read.
	 */
	private ArrayList<Waypoint_bean> trkseg = null;
	private ArrayList<Waypoint_bean> mdWps = new ArrayList<Waypoint_bean>();
	private long lastdbTime;
	private long offTime;
	private int isCheckedIn;
	private String summary;
	private int  svrNumber;
	private ItemStatus avStatus = ItemStatus.ACTIVE;
	private String    staticMapUrl;//静态路线图
	
	private   int     userid 				;
	private   String   userName;
	private   int  userScore;
	
	
	/**
	 * An empty name is replaced once trackId is positive: the type's toCHString text followed by
	 * the id, stored so later calls return the same string.
	 */
	public String getName() {
		if(TextUtils.isEmpty(name))
			if(trackId > 0){
				name = this.getType().toCHString() +trackId;
			}
		
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getComment() {
		return cmt;
	}
	public void setComment(String comment) {
		this.cmt = comment;
	}
	public String getDescription() {
		return desc;
	}
	public void setDescription(String description) {
		this.desc = description;
	}
	public String getSrc() {
		return src;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	/**
	 * A null type is replaced by BIKE on read and then kept.
	 */
	public ActivityType getType() {
		if(type == null){
			type = ActivityType.BIKE;
		}
		return type;
	}
	public void setType(ActivityType type) {
		this.type = type;
	}
	
	public ArrayList<Waypoint_bean> getTrkseg() {
		if(trkseg == null){
			trkseg = new ArrayList<Waypoint_bean>();
		}
		return trkseg;
	}
	public void setTrksegs(ArrayList<Waypoint_bean> trkseg) {
		this.trkseg = trkseg;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float dist) {
		this.distance = dist;
	}
	public long getPauseTime() {
		return pause > 0 ? pause : 0 ;
	}
	/**
	 * Never negative: 0 while pause is positive, otherwise minus pause.
	 */
	public long getDeltaPause() {
		return (getPauseTime() - pause); 
	}
	/**
	 * Tries the new value, then restores the old one if getAvs with it exceeds topSpeed; values of
	 * zero or below are ignored.
	 */
	public void setPauseTime(long pause) {
		
		if(pause > 0){
			long old = this.pause;
			this.pause = pause;
			if(getAvs() > topSpeed){
				this.pause = old;
			}
			
		}
	}
	public int getUserid() {
		return userid;
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
	/**
	 * Falls back to the start waypoint's time when no start time is set, and caches whichever
	 * value it finds.
	 */
	public long getStartTime() {
		long time =0;
		  if(this.startTime > 0){
			  time =(this.startTime);
		  }else if(startWp != null){
			 time =(this.startWp.getWb().getTime());
		  }
		  
		  startTime =time;
		  
		return this.startTime;
	}
	public void setStartTime(long stTime) {
		
	
		
		// The first nonzero time wins: setting 100 and then 200 keeps 100.
		this.startTime =(this.startTime != 0)?this.startTime: stTime;
	}
	
	/**
	 * The later of the stored end time and the last waypoint's time.
	 */
	public long getEndTime() {
		return endTime >= getLastWp().getWb().getTime() ? endTime : getLastWp().getWb().getTime();
	}
	
	public long getTotalTime() {
		
		// Recomputed on every call from getEndTime and getStartTime; the stored field is only a
		// cache.
		this.totalTime = (this.getEndTime() -this.getStartTime());
		return totalTime ;
	}
	public void setEndTime(long endTime) {
		// Keeps the maximum, so an earlier time never moves the end back.
		this.endTime = (endTime <= this.endTime) ? this.endTime : endTime;
	}
	public int getIsCheckedIn() {
		return isCheckedIn;
	}
	public void setIsCheckedIn(int isCheckedIn) {
		this.isCheckedIn = isCheckedIn;
	}
	public int getTrackId() {
		return trackId;
	}
	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}
	
	
	
	
	/**
	 * Creates an empty Waypoint on first use, so callers can read its bean without a null check.
	 */
	public  Waypoint getLastWp() {
		if(lastWp == null){
			this.lastWp = new Waypoint();
		}
		return lastWp;
	}
	
	
	public void setLastWp(Waypoint lastWp) {
		this.lastWp = lastWp;
	}
	public Waypoint getStartWp() {
		
		return startWp;
	}
	public void setStartWp(Waypoint startWp) {
		// A null argument leaves both the waypoint and the start time unchanged.
		if(startWp != null){
		  this.startWp = startWp;
		  this.setStartTime(startWp.getWb().getTime());
		}
	}
	/**
	 * Takes the larger of the stored and last-waypoint sport time, uses the waypoint's value if
	 * that is not positive, then caps it at total time: stored 500, waypoint 800, total 700 gives
	 * 700.
	 */
	public long getSportTime() {
		
		sportTime = (sportTime < getLastWp().getWb().getSportTime()) ? getLastWp().getWb().getSportTime() :sportTime;
		sportTime = (sportTime > 0) ? sportTime : getLastWp().getWb().getSportTime();
		sportTime = (sportTime > getTotalTime()) ? getTotalTime() : sportTime;
		return sportTime;
	}
	
	
	public long getLastdbTime() {
		return lastdbTime;
	}
	public void setLastdbTime(long lastdbTime) {
		this.lastdbTime = lastdbTime;
	}
	public float geteUpDist() {
		return eUpDist;
	}

	public float getEsumUp() {
		return eUpDist;
	}

	public void seteUpDist(float eUpDist) {
		
		this.eUpDist = eUpDist;
	}
	public float geteDownDist() {
		return eDownDist;
	}
	public void seteDownDist(float eDownDist) {
		this.eDownDist = eDownDist;
	}
	public float getTopSpeed() {
		return topSpeed;
	}
	public void setTopSpeed(float topSpeed) {
		// Keeps only the highest speed seen.
		if(topSpeed > this.topSpeed)
		this.topSpeed = topSpeed;
	}
	public RecordStatus getStatus() {
		return status;
	}
	public void setStatus(RecordStatus status) {
		this.status = status;
	}
	public long getOffTime() {
		return offTime;
	}
	public void setOffTime(long offTime) {
		this.offTime = offTime;
	}
	public int getGpsSpan() {
		return gpsSpan;
	}
	public void setGpsSpan(int gpsSpan) {
		this.gpsSpan = gpsSpan;
	}

	/**
	 * Calls getSportTime and getTotalTime, which write back cached start and sport times.
	 */
	public float getAvs() {
		
		float avs ;
		// Tracks whose creator starts with this fixed prefix use the total-time average instead.
		if(this.getCreator() != null && this.getCreator().startsWith("爱骑驴路书")){
			avs = this.getTavs();
		}else{
			// With a sport time of 10000 or less this gives 0; distance 20000 over sport time
			// 3600000 gives 20.
			avs = (this.getSportTime() > 10000 ) ? ( (distance*3600)/this.getSportTime()) : 0 ;
			if(type == ActivityType.GPX && avs > topSpeed){
				topSpeed = avs ;
			}else{
				// For types other than GPX, an average above topSpeed is replaced by distance over
				// total time; for GPX it raises topSpeed instead.
				if(avs > topSpeed)
				  avs = (distance*3600) / this.getTotalTime();
			}
		}
		
		return avs;
	}
	
	/**
	 * The sport-time average alone, without the creator or topSpeed rules of getAvs.
	 */
	public float getCAvs() {
		
		return (getSportTime() > 10000 ) ? ( (3600*distance)/getSportTime()) : 0;
	}
	
	/**
	 *get totalVolectious 
	 * @return
	 */
	public float getTavs() {
		
		// GPX tracks skip the 10000 total-time threshold and always divide by total time.
		float  tavs = (getTotalTime() > 10000 || getType() == ActivityType.GPX)? ( (3600*distance)/this.getTotalTime()) : 0 ;
		if(type == ActivityType.GPX && tavs > topSpeed){
		
	     }
		
		
		return tavs;
	}
	
	
	
	public ArrayList<Waypoint_bean> getRoadWps() {
		// Above 1000 points, the list is replaced by what AppUtils.getCleanWbs returns for it, and
		// that result is stored.
		if(roadWps != null && roadWps.size() > 1000){
		  roadWps = AppUtils.getCleanWbs(roadWps);
		}
		return roadWps;
	}
	public void setRoadWps(ArrayList<Waypoint_bean> roadWps) {
		try{
		this.roadWps = roadWps;
		}catch(Exception e){
			AppUtils.logStackTrace(e, "trackbean");
		}
	}
	public Waypoint getMaxDistWp() {
		if(maxDistWp == null){
			maxDistWp = new Waypoint();
		}
		return maxDistWp;
	}
	public void setMaxDistWp(Waypoint maxDistWp) {
		this.maxDistWp = maxDistWp;
	}
	public float getMaxR() {
		return maxR;
	}
	public void setMaxR(float maxRdist) {
		this.maxR = maxRdist;
	}
	public ArrayList<Waypoint_bean> getMdWps() {
		return mdWps;
	}
	public void setMdWps(ArrayList<Waypoint_bean> mdWps) {
		this.mdWps = mdWps;
	}
	public void setSportTime(long sportTime) {
		this.sportTime = sportTime;
	}
	
	public float getBurn() {
		return burn;
	}
	public void setBurn(float burn) {
		this.burn = burn;
	}
	
	/**
	 * Both values come from the derived getters, so sport time never exceeds total time here.
	 */
	public long getNonSportTime(){
		return (this.getTotalTime() - this.getSportTime());
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		// Empty strings and the text "null" in any case are ignored, keeping the previous creator.
		if(!TextUtils.isEmpty(creator) && !creator.equalsIgnoreCase("null"))
		this.creator = creator;
	}
	
	public ItemStatus getAvStatus() {
		return avStatus;
	}
	public void setAvStatus(ItemStatus avStatus) {
		this.avStatus = avStatus;
	}
	
	
	public long getCreatTime() {
		return creatTime;
	}
	public void setCreatTime(long creatTime) {
		this.creatTime = creatTime;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public int getSvrNumber() {
		return svrNumber;
	}
	public void setSvrNumber(int svrNumber) {
		this.svrNumber = svrNumber;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getUserScore() {
		return userScore;
	}
	public void setUserScore(int userScore) {
		this.userScore = userScore;
	}
	public String getStaticMapUrl() {
		return staticMapUrl;
	}
	public void setStaticMapUrl(String staticMapUrl) {
		this.staticMapUrl = staticMapUrl;
	}
	public String[] getThumbUrls() {
		return thumbUrls;
	}
	public void setThumbUrls(String[] thumbUrls) {
		this.thumbUrls = thumbUrls;
	}
	public float getUpDist(){
		// Climb and elevation figures come from the last waypoint's bean, not from eUpDist or
		// eDownDist.
		return this.getLastWp().getWb().getUpDist() ;
	}
	public float getDownDist(){
		return this.getLastWp().getWb().getDownDist() ;
	}
	
	public float getMaxEle(){
		return this.getLastWp().getWb().getMaxEle();
	}
	public float getMinEle(){
		float minEle = this.getLastWp().getWb().getMinEle();
		float max  = this.getMaxEle();
		// When max is above -8888 and min exceeds it, min is capped: min 50 with max 40 returns
		// 40.
		if(max > -8888 &&  minEle > max){
			minEle = max;
		}
		return minEle;
	}
	
	public long getKmTime() {
		
		// Below 100 distance it returns 0; sport time 600000 over distance 2000 gives 300000.
		return (this.getDistance() < 100) ? 0 : (long)( getSportTime()/this.getDistance() * 1000);
	}
}
