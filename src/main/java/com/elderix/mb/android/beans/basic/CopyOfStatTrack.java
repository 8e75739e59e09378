package com.elderix.mb.android.beans.basic;

/**
 * 记录轨迹基本数据
 * 可以根据多轨迹数据加工.
 *
 */
public class CopyOfStatTrack {
	public static String TAG = "com.elderix.beans.StatTrack";
	public static String dTAG = "com.elderix";
	
	/**
	 * Each metric keeps two values: the largest single value passed to its setter, and a running
	 * sum. The getAv methods divide a sum by cnt.
	 */
	private float upDist,downDist,maxEle,minEle;
	private long minKmTime;
	private float sumUpDist,sumDownDist,sumMaxEle,sumMinEle;
	private float dist = 0l;
	private float eUpDist = 0l;
	private float topSpeed = 0f;
	private long pause = 0;
	private long sportTime = 0;
	private long offTime = 0;
	private long totalTime = 0;
	private float maxR = 0;
	private float avSpeed=0f;
	private float tavSpeed=0f;
	private float caloriesBurn = 0f;
	private long kmTime=0L;
	
	private float sumdist=0;
	private float sumBurn=0;
	private float sumeUpDist =0;
	private float sumeDownDist=0;
	private float sumTopSpeed = 0f;
	private long sumPause =0;
	private long sumSportTime = 0l;
	private long sumOffTime = 0l;
	private long sumTotalTime = 0l;
	private float sumMaxR = 0f;
	private float sumAvSpeed=0f;
	private float sumtAvSpeed=0f; 

	private long sumKmTime=0L;
	
	private int type; 
	/**
	 * Defaults to the creation time. setStart only moves it earlier, so the earliest start across
	 * merged tracks wins.
	 */
	private long start = System.currentTimeMillis();
	/**
	 * setEnd only moves it later, so 0 means no end has been set.
	 */
	private long end =0;
	/**
	 * Counts accepted setDist calls, and only while isAVcnt is true. Every getAv average divides
	 * by this count, including sums fed by other setters. Example: dist 10, 20 and 30 give cnt 3
	 * and getAvdist 20.
	 */
	private int cnt=0;
	protected boolean isAVcnt = true;
	/**
	 * (avg) stat base avg dist by cnt!
	 * @return avg dist by cnt
	 */
	public float getAvdist() {
		return (cnt>0)?sumdist/cnt:0f;
	}
	/**
	 * (avg) stat base avg eUp by cnt!
	 * @return avg EUp by cnt
	 */
	public float getAveUpDist() {
		return (cnt>0)?sumeUpDist/cnt:0f;
	}
	/**
	 * Long division truncates: sumKmTime 7001 over cnt 2 gives 3500.
	 */
	public long  getAvKmTime() {
		return (cnt>0)?sumKmTime/cnt:0L;
	}
	
	/**
	 * (avg) stat base avg eDown by cnt!
	 * @return avg EDown by cnt
	 */
	public float getAveDownDist() {
		return (cnt>0)?sumeDownDist/cnt:0f;
	}
	/**
	 * (avg) stat base avg top speed by cnt!
	 * @return avg topSpeed by cnt
	 */
	public float getAvtopSpeed() {
		return (cnt>0)?sumTopSpeed/cnt:0f;
	}
	/**
	 * (avg)
	 * @return avg pause time by cnt!
	 */
	public long getAvpause() {	
		// Truncates like the other long averages, e.g. sumPause 7 over cnt 2 gives 3.
		return (cnt>0)?sumPause/cnt:0l;
	}
	/**
	 * (avg)
	 * @return avg sport time by cnt!
	 */
	public long getAvsportTime() {
		return (cnt>0)?sumSportTime/cnt:0l;
	}
	/**
	 * @return avg offline time by cnt!
	 */
	public long getAvoffTime() {
		return (cnt>0)?sumOffTime/cnt:0l;
	}
	/**
	 * @return avg total time by cnt!
	 */
	public long getAvtotalTime() {
		return (cnt>0)?sumTotalTime/cnt:0l;
	}
	/**
	 * 最大偏移量
	 * @return max R by cnt!
	 */
	public float getAvmaxR() {
		return (cnt>0)?sumMaxR/cnt:0f;
	}
	/**
	 * avg avg speed by cnt
	 * @return avg speed by cnt!
	 */
	public float getAvavSpeed() {
		return (cnt>0)?sumAvSpeed/cnt:0f;
	}
	/**
	 * avg avg speed by cnt
	 * @return avg speed by cnt!
	 */
	public float getAvTavSpeed() {
		return (cnt>0)?sumtAvSpeed/cnt:0f;
	}
	/**
	 * avg burn calc!
	 * @return burn! by cnt
	 */
	public float getAvBurn() {
		return (cnt>0)?this.sumBurn/cnt:0f;
	}
	public float getAvUpDist() {
		return (cnt>0)?this.sumUpDist/cnt:0f; 
	}
	public float getAvDownDist() { 
		return (cnt>0)?this.sumDownDist/cnt:0f; 
	}
	public float getAvMaxEle() {
		return (cnt>0)?this.sumMaxEle/cnt:0f; 
	}
	public float getAvMinEle() {
		// Returns 0 unless the summed minimum elevation exceeds cnt in magnitude. With cnt 4, a
		// sum of 2 gives 0 and a sum of -20 gives -5.
		return (cnt>0 && Math.abs(sumMinEle)>cnt)?this.sumMinEle/cnt:0f; 
	}
	
		
	public float getMaxUpDist() {
		return this.upDist; 
	}
	public float getMaxDownDist() {
		return this.downDist; 
	}
	public float getMaxMaxEle() {
		return this.maxEle; 
	}
	public float getMaxMinEle() {
		return this.minEle; 
	}
	
	public void setUpDist(float upDist) {
		// Zero and negative climbs are dropped, so they add nothing to the sum or the max.
		if(Float.isInfinite(upDist )  || Float.isNaN(upDist) || upDist<=0) 
			return;		
		this.sumUpDist+=upDist ;
		if(upDist>this.upDist)
			this.upDist = upDist;
	};
	public void setDownDist(float downDist) { 
		if(Float.isInfinite(downDist )  || Float.isNaN(downDist)|| downDist<=0) 
			return;
		this.sumDownDist+=downDist;
		if(downDist>this.downDist)
			this.downDist = downDist;		
	}
	/**
	 * maxEle starts at 0, so if all elevations are negative the max stays 0. The sum still takes
	 * every finite value.
	 */
	public void setMaxEle(float maxEle) {  
		if(Float.isInfinite(maxEle )  || Float.isNaN(maxEle)) 
			return;
		this.sumMaxEle+=maxEle;
		if(maxEle>this.maxEle)
			this.maxEle = maxEle;		
	}
	/**
	 * Only positive times count. minKmTime 0 means no time yet, so the first positive value always
	 * replaces it.
	 */
	public void setMinTimeKm(long minTime) {
		if(minTime>0) { 
			this.sumKmTime+=minTime;
			if(minKmTime==0 || minKmTime>minTime)
				minKmTime = minTime;
		}
	}	
	
	
	/**
	 * minEle starts at 0, so it only changes for readings below 0. The sum still takes every
	 * finite reading.
	 */
	public void setMaxMinEle(float minEle) { 
		if(Float.isInfinite(minEle )  || Float.isNaN(minEle)) 
			return;
		this.sumMinEle+=minEle;
		if(minEle<this.minEle)
			this.minEle = minEle;		
	}
		
	
	
	/**
	 * stat max dist
	 * @return max dist!
	 */
	public float getMaxDist() {
		return this.dist;
	}
	/**
	 * stat max dist and sum
	 * @param dist:
	 */
	public void setDist(float dist) {
		// Non-positive, infinite and NaN distances are ignored entirely, so they neither raise cnt
		// nor enter the sum.
		if(Float.isInfinite(dist )  || Float.isNaN(dist) || dist<=0) 
			return;
		// With isAVcnt false the distance still enters the sum and the max but not cnt. It adds to
		// the numerator of every average without adding to its divisor.
		if(isAVcnt)
		this.cnt++;
		this.sumdist+=dist;		
		if(dist>this.dist) {
			this.dist = dist;
		}
	}
	/**
	 * @return avdist calc flag!
	 */
	public boolean isAVcnt() {
		return isAVcnt;
	}
	/**
	 * @param isAV avdist calc flag!
	 */
	public void setAVcnt(boolean isAV) {
		this.isAVcnt = isAV;
	}
	/**
	 * 根据波动和
	 * @return eUpDist:
	 */
	public float getMaxeUpDist() {
		return eUpDist;
	}
	/**
	 * 根据波动和
	 * @param eUpDist
	 */
	public void seteUpDist(float eUpDist) {
		// Negative values are accepted and lower the sum, but never replace the max, which starts
		// at 0.
		if(Float.isInfinite(eUpDist )  || Float.isNaN(eUpDist)) 
			return;
		this.sumeUpDist+=eUpDist;
		if(eUpDist>this.eUpDist)
			this.eUpDist = eUpDist;
	}
	
	
	/**
	 * stat max speed 
	 * @return topspeed max
	 */
	public float getMaxTopSpeed() {
		return topSpeed;
	}
	/**
	 * stat max and sum
	 * @param topSpeed
	 */
	public void setTopSpeed(float topSpeed) {
		// Zero is accepted here, unlike distance and the average speeds, which reject values of 0
		// or less.
		if(Float.isInfinite(topSpeed)  || Float.isNaN(topSpeed) || topSpeed<0) 
			return ;
		this.sumTopSpeed+=topSpeed;
		if(topSpeed>this.topSpeed)
			this.topSpeed = topSpeed;
	}
	
	
	/**
	 * stat max pause and sum
	 * @return pause max time!
	 */
	public long getMaxPause() {
		return pause;
	}
	
	/***
	 * stat max pause and sum!
	 * @param pause
	 */
	public void setPause(long pause) {
		// The long widens to float, which is never infinite or NaN, so only negative pauses are
		// rejected. Zero is accepted into the sum.
		if(Float.isInfinite(pause)  || Float.isNaN(pause)
				|| pause <0) 
			return;
		this.sumPause+=pause;		
		if(pause>this.pause)
			this.pause = pause;
	}
	/**stat
	 * @return type
	 */
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**ready stat max!
	 * @return sportTime
	 */
	public long getMaxSportTime() {
		return sportTime;
	}
	/**ready stat Max
	 * @param sportTime:
	 */
	public void setSportTime(long sportTime) {
		if(Float.isInfinite(sportTime )  || Float.isNaN(sportTime) || sportTime <0) 
			return;
		this.sumSportTime+=sportTime;
		if(sportTime>this.sportTime)
		this.sportTime = sportTime;
	}
	/**ready stat Max
	 * @return: offlineTime
	 */
	public long getMaxOffTime() {
		return offTime;
	}
	/**ready stat Max
	 * @param offTime
	 */
	public void setOffTime(long offTime) {
		if(Float.isInfinite(offTime)  
				|| Float.isNaN(offTime)
				|| offTime<0) 
			return ;
		this.sumOffTime+=offTime;
		if(offTime>this.offTime)
			this.offTime = offTime;
	}
	/**
	 * @return Maxr(mv avgR)
	 */
	public float getMaxMaxR() {
		return maxR; 
	}
	/**ready stat MAx
	 * @param maxr:maxr
	 */
	public void setMaxR(float maxr) {
		if(Float.isInfinite(maxr) || Float.isNaN(maxr) || maxr<0)
			return; 
		this.sumMaxR+=maxr;
		if(maxr>this.maxR)
			this.maxR=maxr;
	}
	/**ready stat Burn
	 * @param cost:Burn
	 */
	public void setBurn(float cost) {
		if(Float.isInfinite(cost) 
				|| Float.isNaN(cost)
				|| cost<0) 
			return;
		this.sumBurn+=cost;
		if(cost>this.caloriesBurn)
		this.caloriesBurn = cost;
	}
	/**ready stat Max
	 * @return caloriesBurn:Max
	 */
	public float getMaxBurned() {
		return caloriesBurn;
	}
	
	/**
	 * ready state maxSpeed
	 * @return avSpeed:max
	 */
	public float getMaxAvSpeed() {
		return avSpeed;
	}
	
	/**
	 * ready
	 * @return minKm:set by caller
	 */
	public long getMinKmTime() {
		return minKmTime;
	}
 
	/**
	 * ready state maxSpeed
	 * @return avSpeed:max
	 */
	public float getMaxTAvSpeed() {
		return tavSpeed;
	}
	
	/**ready stat Avg
	 * @param avSpeed:avg
	 */
	public void setAvSpeed(float avSpeed) {
		if(Float.isInfinite(avSpeed)  
				|| Float.isNaN(avSpeed)
				|| avSpeed<=0) 
			return;
		this.sumAvSpeed+=avSpeed;
		if(avSpeed>this.avSpeed)
			this.avSpeed = avSpeed;
	}
	/**ready stat Avg
	 * @param tavSpeed:avg
	 */
	public void setTAvSpeed(float tavSpeed) {
		if(Float.isInfinite(tavSpeed)  
				|| Float.isNaN(tavSpeed)
				|| tavSpeed<=0) 
			return;
		this.sumtAvSpeed+=tavSpeed;
		if(tavSpeed>this.tavSpeed)
			this.tavSpeed = tavSpeed;
	}
	
	/**ready stat Max
	 * @return totalTime:Max
	 */
	public long getMaxTotalTime() {
		return totalTime;
	}
	/**ready stat Max
	 * @param totalTime:
	 */
	public void setTotalTime(long totalTime) {
		if(Float.isInfinite(totalTime)  
				|| Float.isNaN(totalTime)
				|| totalTime<0)
			return;
		this.sumTotalTime+=totalTime;
		if(totalTime>this.totalTime)
		this.totalTime = totalTime;
	}
	/**
	 * @return cnt of set
	 */
	public int getCnt() {
		return cnt;
	}
	
	/** 
	 * @return Sum Dist
	 */
	public float getSumDist() {
		return this.sumdist;
	}
	/**
	 * @return Sum totalTime
	 */
	public long getSumTotalTime() {
		return this.sumTotalTime;
	}
	/**
	 * @return Sum SportTime
	 */
	public long getSumSportTime() {
		return this.sumSportTime;
	} 
	/**
	 * @return Sum EUp
	 */
	public float getSumEup() { 
		return this.sumeUpDist;
	}
	/**
	 * @return Sum EDown
	 */
	public float getSumEdown() { 
		return this.sumeDownDist;
	}
	/**
	 * @return Sum all burn
	 */
	public float getSumBurn() { 
		return this.sumBurn;
	}
	
	/**
	 * @return Sum all pause time!
	 */
	public long getSumPause() { 
		return this.sumPause;
	}
	
	
	/**
	 * @return Sum offTime
	 */
	public long getSumOff() {
		return this.sumOffTime;
	}
	/**
	 * @return Sum All Climb
	 */
	public float getSumUpDist() {
		return this.sumUpDist;
	}
	
	/**
	 * @return Sum All Descent
	 */
	public float getSumDownDist() {
		return this.sumDownDist;
	}
	/**
	 * @return start:
	 */
	public long getStart() {
		return start;
	}
	/**
	 * @param start:
	 */
	public void setStart(long start) {
		// Keeps the earliest value seen; equal or later values are ignored.
		if(start<this.start)
			this.start = start;
	}
	/**
	 * @return end:
	 */
	public long getEnd() {
		return end;
	}
	/**
	 * stat max end
	 * @param end:last
	 */
	public void setEnd(long end) {
		if(end>this.end)
			this.end = end;
	}

	public CopyOfStatTrack() {
		super();
	}
	
}
