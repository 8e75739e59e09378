/*
 * Aggregates statistics over a series of track records. Each validated setter call adds its value
 * to a running sum and keeps the largest value seen, and the getAv* methods divide those sums by
 * cnt. cnt grows only in setDist, so every average is taken over the number of accepted distances,
 * not over the calls to that statistic's own setter. Non-finite or out-of-range inputs are dropped
 * silently, leaving sums and maxima untouched. start and end widen to the earliest and latest
 * times passed in.
 */
package com.elderix.mb.android.beans.basic;

public class StatTrack {
	public static  String TAG = "com.elderix.beans.StatTrack";
	public static  String dTAG = "com.elderix";
	
	private float upDist;
	private float downDist;
	private float dist = 0;
	private float upDistE = 0;
	private float  topSpeed = 0;
	private long pause=0;
	private long sportTime=0;
	private long offTime=0;
	private long totalTime = 0 ;
	private float maxR=0;
	private float avSpeed = 0;
	private float tavSpeed = 0;
	private float burn=0;
	private int type;
	private long kmTime =0;
	private float maxEle;
	private float minEle;
	private float sumDist = 0;
	private float sumBurn = 0;
	private float sumEup  = 0;
	private float sumEdown = 0;
	private float sumTopSpeed = 0;
	private long sumPause=0;
	private long sumSportTime=0;
	private long sumKmTime=0;
	private long sumOff=0;
	private long sumTotalTime = 0 ;
	private float sumMaxR=0;
	private float sumMaxEle;
	private float sumMinEle;
	private float sumAvSpeed = 0;
	private float sumtAvSpeed = 0;
	private float sumUpDist;
	private float sumDownDist;
	/**
	 * 0 means no positive kilometre time has been recorded yet; otherwise it holds the smallest
	 * one passed to setMinTimeKm.
	 */
	private long minKmTime;
	
	/**
	 * Starts at construction time, so setStart can only move it earlier; a later value never
	 * replaces it.
	 */
	private long start= System.currentTimeMillis();
	private long end=0;
	/**
	 * Number of accepted setDist calls while isAVcnt is true; it is the divisor for every getAv*
	 * method.
	 */
	private int cnt =0;
	/**
	 * When false, setDist still adds to sumDist and updates dist but leaves cnt unchanged, so
	 * averages spread the sums over fewer records.
	 */
	protected boolean isAVcnt = true;

    public float getSumTopSpeed() {
		return sumTopSpeed;
	}



	public float getSumMaxR() {
		return sumMaxR;
	}



	public float getSumAvSpeed() {
		return sumAvSpeed;
	}



	public float getSumtAvSpeed() {
		return sumtAvSpeed;
	}
	

	public long getSumKmTime() {
		return sumKmTime;
	}

	
	

	public float getSumMaxEle() {
		return sumMaxEle;
	}



	public float getSumMinEle() {
		return sumMinEle;
	}

     public boolean getIsAVcnt(){
    	 return this.isAVcnt;
     }
     public void setIsAVcnt(boolean b){
    	 this.isAVcnt = b;
     }

	public float getAvdist() {
        if(cnt>0){
        	return this.sumDist/this.cnt;
        }else{
        	return 0;
        }
	}

	public float getAveUpDist(){
		if(cnt>0){
			return this.sumEup/this.cnt;
		}else{
			return 0;
		}
	}
	/**
	 * Long division truncates: sumKmTime 700 over cnt 3 gives 233.
	 */
	public long getAvKmTime() {
		if(cnt>0 ){
			return this.sumKmTime/cnt;
		}else{
			return 0;
		}
	}
	public float getAveDownDist(){
		if(cnt>0){
			return this.sumEdown/this.cnt;
		}else{
			return 0;
		}
	}
	
	
	public float getAvtopSpeed() {
		if(cnt>0){
			return this.sumTopSpeed/cnt;
		}else{
			return 0;
		}
	}

	
	public long getAvpause() {
		if(cnt>0 ){
			return this.sumPause/cnt;
		}else{
			return 0;
		}
	}
	public long getAvsportTime() {
		if(cnt>0){
			return this.sumSportTime/this.cnt;
		}else{
			return 0;
		}
	}
	

	public long getAvoffTime() {
		if(cnt>0){
			return this.sumOff/cnt;
		}else{
			return 0;
		}
	}

	public long getAvtotalTime() {
		if(cnt>0){
			return this.sumTotalTime/this.cnt;
		}else{
			return 0;
		}
	}
	public float getAvmaxR() {
		if(cnt>0){
			return this.sumMaxR/this.cnt;
		}else{
			return 0;
		}
	}
	public float getAvavSpeed() {
		if(cnt>0){
			return this.sumAvSpeed/cnt;
		}else{
			return 0;
		}
	}
	
	public float getAvTavSpeed(){
		if(cnt>0){
			return this.sumtAvSpeed/cnt;
		}else{
			return 0;
		}
	}
	public float getAvBurn() {
		if(cnt>0){
			return this.sumBurn/this.cnt;
		}else{
			return 0;
		}
	}

	
	public float getAvUpDist() {
		if(cnt>0){
			return this.sumUpDist/this.cnt;
		}else{
			return 0;
		}
	}
	
	public float getAvDownDist() {
		if(cnt>0){
			return this.sumDownDist/this.cnt;
		}else{
			return 0;
		}
	}
	public float getAvMaxEle() {
		if(cnt>0){
			return this.sumMaxEle/this.cnt;
		}else{
			return 0;
		}
	}
	/**
	 * Returns 0 unless the sum's magnitude exceeds cnt, that is, unless the mean magnitude is
	 * above 1. With cnt 4, a sum of -3 gives 0 while -8 gives -2.
	 */
	public float getAvMinEle() {
		if(cnt>0 && Math.abs(this.sumMinEle)>this.cnt){
			return this.sumMinEle/this.cnt;
		}else{
			return 0;
		}
	}
	
	
	public float getUpDist() {
		return upDist;
	}
	public float getDownDist() {
		return downDist;
	}
	
	public float getMaxEle() {
		return maxEle;
	}
	public float getMinEle() {
		return minEle;
	}
	
	/**
	 * Only positive finite values count; the maximum starts at 0, so the first accepted value
	 * becomes it.
	 */
	public void setUpDist(float upDist) {
		if(Float.isInfinite(upDist) || Float.isNaN(upDist)||upDist<=0){
			
		}else{
			sumUpDist = sumUpDist + upDist;
			if(upDist>this.upDist){
				this.upDist = upDist;
			}
		}
	}
	public void setDownDist(float downDist) {
		if(Float.isInfinite(downDist) || Float.isNaN(downDist) ||downDist <= 0){
			
		}else{
			sumDownDist = sumDownDist + downDist;
			if(downDist>this.downDist){
				this.downDist = downDist;
			}
		}
	}
	
	/**
	 * Values below -1000 are ignored. Because maxEle starts at 0, it only changes once a positive
	 * elevation arrives, while every accepted value still goes into sumMaxEle.
	 */
	public void setMaxEle(float maxEle) {
		if(Float.isInfinite(maxEle) || Float.isNaN(maxEle)||maxEle <-1000){
			
		}else{
			sumMaxEle = sumMaxEle+ maxEle;
			if(maxEle>this.maxEle){
				this.maxEle = maxEle;
			}
		}
	}
	/**
	 * Positive times are summed for getAvKmTime and the smallest is kept; zero or negative input
	 * is ignored. For example, 300, then 250, then 320 leaves minKmTime at 250 and sumKmTime at
	 * 870.
	 */
	public void setMinTimeKm(long minKnTime) {
		
		if(minKnTime>0){
			 this.sumKmTime  = this.sumKmTime+minKnTime; 
			if(this.minKmTime == 0||this.minKmTime>minKnTime){
				this.minKmTime = minKnTime;
			}
		}
	}
	/**
	 * Any finite value is summed, zero included; minEle starts at 0, so it only drops for negative
	 * inputs.
	 */
	public void setMinEle(float minEle) {
		if(Float.isInfinite(minEle) || Float.isNaN(minEle)){
			
		}else{
			sumMinEle = sumMinEle+ minEle;
			if(minEle<this.minEle){
				this.minEle = minEle;
			}
		}
	}
	public float getDist() {
		return dist;
	}
	/**
	 * This is the only place cnt advances, so a record whose distance is zero, negative or
	 * non-finite is left out of the divisor even if its other values were added to their sums.
	 */
	public void setDist(float dist) {
		if(Float.isInfinite(dist) || Float.isNaN(dist) || dist <= 0){
			
		}else{
			if(isAVcnt){
			cnt++;
			}
			sumDist = sumDist+dist;
			if(dist>this.dist){
				this.dist = dist;
			}
		}
	}
	public float getUpDistE() {
		return upDistE;
	}
	/**
	 * Unlike most setters, this accepts zero and negative values, and adds them to sumEup.
	 */
	public void setUpDistE(float upDistE) {
		if(Float.isInfinite(upDistE) || Float.isNaN(upDistE)){
			
		}else{
			sumEup = sumEup+upDistE;
			if(upDistE>this.upDistE){
				this.upDistE = upDistE;
			}
		}
	}
	public float getTopSpeed() {
		return topSpeed;
	}
	/**
	 * Zero is accepted here and counts toward sumTopSpeed.
	 */
	public void setTopSpeed(float topSpeed) {
		if(Float.isInfinite(topSpeed) || Float.isNaN(topSpeed)||topSpeed <0){
			
		}else{
			sumTopSpeed = sumTopSpeed + topSpeed;
			if(topSpeed>this.topSpeed){
				this.topSpeed = topSpeed;
			}
		}
	}
	public long getPause() {
		return pause;
	}
	/**
	 * Negative durations are skipped; zero is summed.
	 */
	public void setPause(long pause) {
		if(Float.isInfinite(pause) || Float.isNaN(pause)||pause <0){
			
		}else{
			sumPause = sumPause + pause;
			if(pause>this.pause){
				this.pause = pause;
			}
		}
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public long getSportTime() {
		return sportTime;
	}
	public void setSportTime(long sportTime) {
		if(Float.isInfinite(sportTime) || Float.isNaN(sportTime)||sportTime <0){
			
		}else{
			sumSportTime = sumSportTime + sportTime;
			if(sportTime>this.sportTime){
				this.sportTime = sportTime;
			}
		}
	}
	
	public long getOffTime() {
		return offTime;
	}
	public void setOffTime(long offTime) {
		if(Float.isInfinite(offTime) || Float.isNaN(offTime)||offTime <0){
			
		}else{
			sumOff = sumOff + offTime;
			if(offTime>this.offTime){
				this.offTime = offTime;
			}
		}
	}
	public float getMaxR() {
		return maxR;
	}
	public void setMaxR(float maxR) {
		if(Float.isInfinite(maxR) || Float.isNaN(maxR)||maxR <0){
			
		}else{
			sumMaxR = sumMaxR + maxR;
			if(maxR>this.maxR){
				this.maxR = maxR;
			}
		}
	}
	
	public void setBurn(float burn) {
		if(Float.isInfinite(burn) || Float.isNaN(burn)||burn <0){
			
		}else{
			sumBurn = sumBurn + burn;
			if(burn>this.burn){
				this.burn = burn;
			}
		}
	}
	
	public float getBurn() {
		return burn;
	}
	
	
	
	
	public float getAvSpeed() {
		return avSpeed;
	}
	
	

	public long getMinKmTime() {
		return minKmTime;
	}



	public float getTavSpeed() {
		return tavSpeed;
	}

	/**
	 * Zero is rejected here, unlike in setTopSpeed.
	 */
	public void setAvSpeed(float avSpeed) {
		if(Float.isInfinite(avSpeed) || Float.isNaN(avSpeed)||avSpeed <=0){
			
		}else{
			sumAvSpeed = sumAvSpeed + avSpeed;
			if(avSpeed>this.avSpeed){
				this.avSpeed = avSpeed;
			}
		}
	}
	
	/**
	 * The guard tests the stored avSpeed, not the argument, so nothing is added until setAvSpeed
	 * has stored a positive value; call setAvSpeed first for each record.
	 */
	public void setTavSpeed(float tavSpeed){
		if(Float.isInfinite(this.avSpeed) || Float.isNaN(this.avSpeed)||this.avSpeed <=0){
			
		}else{
			this.sumtAvSpeed = this.sumtAvSpeed+tavSpeed;
			if(tavSpeed>this.tavSpeed){
				this.tavSpeed = tavSpeed;
			}
		}
	}
	
	public long getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(long totalTime) {
		if(Float.isInfinite(totalTime) || Float.isNaN(totalTime)||totalTime <0){
			
		}else{
			sumTotalTime = sumTotalTime + totalTime;
			if(totalTime>this.totalTime){
				this.totalTime = totalTime;
			}
		}
	}
	
	public int getCnt() {
		return cnt;
	}

	

    public float getSumDist() {
		return sumDist;
	}



	public long getSumTotalTime() {
		return sumTotalTime;
	}



	public long getSumSportTime() {
		return sumSportTime;
	}



	public float getSumEup() {
		return sumEup;
	}


	public float getSumEdown() {
		return sumEdown;
	}


	public float getSumBurn() {
		return sumBurn;
	}


	public long getSumPause() {
		return sumPause;
	}


	public long getSumOff() {
		return sumOff;
	}


	public float getSumUpDist() {
		return sumUpDist;
	}


	public float getSumDownDist() {
		return sumDownDist;
	}


	public long getStart() {
		return start;
	}
	


	/**
	 * Keeps the earliest start seen.
	 */
	public void setStart(long start) {
		if(start<this.start){
			this.start = start;
		}
	}





	public long getEnd() {
		return end;
	}

	



	/**
	 * end starts at 0, so the first positive value is taken and later ones can only push it
	 * forward.
	 */
	public void setEnd(long end) {
		if(end>this.end){
			this.end = end;
		}
	}
	
	



	public long getKmTime() {
		return kmTime;
	}


	/**
	 * Plain assignment, independent of setMinTimeKm and the kilometre-time sums.
	 */
	public void setKmTime(long kmTime) {
		this.kmTime = kmTime;
	}
}
