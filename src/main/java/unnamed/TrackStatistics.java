/*
 * Keeps running per-activity-type totals for recorded tracks. trackPlus files a track under its
 * type and moves it out of any other type it was filed under. It also counts type usage in
 * typeUsedLst, links the track into a chain of track ids and, for non-GPX tracks, lets
 * mergeTrackValues add only what changed since the stored snapshot. trackMinus undoes this: it
 * unfiles the track, relinks the chain around it and subtracts its snapshot from the sums. Both
 * depend on the snapshot in getSbs() being written after mergeTrackValues runs, so it matches what
 * the sums hold for that track.
 */
package unnamed;

import com.elderix.mb.android.beans.basic.BStatistics;
import com.elderix.mb.android.beans.basic.CItem;
import com.elderix.mb.android.beans.basic.StatTrack;
import com.elderix.mb.android.beans.basic.Statics_bean;
import com.elderix.mb.android.beans.basic.Track_bean;
import com.elderix.mb.android.beans.basic.TypeStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TrackStatistics extends BStatistics{
	public TrackStatistics() {
		super();
	}
	public static String logPrefix = "com.elderix.beans.Statistics";
	public static String logTag = "com.elderix";
	
	/**
	 * Only tracks whose availability status is ACTIVE are merged; any other track leaves the
	 * statistics untouched.
	 */
	public void mergeTrack(TrackRecord tr){
		if(tr.getTrackBean().getAvStatus() == ItemStatus.ACTIVE){
			trackPlus(tr);
		}
	}
	
	/**
	 * Unfiles a track from its previous type. It drops the track's snapshot and lowers cnt. When
	 * the type has no tracks left, both its usage entry and its statistics are removed; otherwise
	 * the usage count goes down by one, but only while it is above 1. A negative origin means
	 * there is nothing to unfile.
	 */
	private void removeTrackFromType(Integer origin, int trackId)
	{
		if(origin > -1)
		{
			if(statisticsTracks.get(origin) != null){
				statisticsTracks.get(origin).getSbs().remove(trackId);
				this.cnt--;
				
				//origin type is got from sb, therefore, whenever we get it, we need to decrease
				//the count of it, when the count goes to 0, remove it from statistics too.
				Integer position = positionInTypeUsedLst(origin);
				if(statisticsTracks.get(origin).getSbs().size() == 0){
					if(position > -1)
						super.getTypeUsedLst().remove(super.getTypeUsedLst().get(position));
					statisticsTracks.remove(origin);
				}else if(position > -1 && this.getTypeUsedLst().get(position).getCnt() > 1){// removing a track from a type and if it is still included by same type, just decrease the type counter.
					this.getTypeUsedLst().get(position).setCnt (this.getTypeUsedLst().get(position).getCnt() - 1);
				}
			}
		}
		
	}
	
	/**
	 * Reverses trackPlus for one track. Ids of 0 or below, and types with no statistics entry, are
	 * ignored.
	 */
	public void trackMinus(TrackRecord track)
	{
		Integer origin = track.getTrackBean().getType().toInt();
		int trackId = track.getTrackBean().getTrackId();
		if(trackId > 0)
		{
			TypeStatistics stat = this.getStatisticsTracks().get(origin);
			if(stat != null){
				// The snapshot is read before removeTrackFromType deletes it, because the
				// subtraction below needs its values.
				Statics_bean sb = stat.getSbs().get(trackId);
				removeTrackFromType(origin, trackId);
				if(stat.getTrackIds().size() > 0 && stat.getTrackIds().contains(trackId) ){
					if(stat.getTrackIds().get(trackId) != null){
						// trackIds maps a track to the one before it, so the later track that
						// pointed at the removed one is relinked to the removed track's
						// predecessor; for example, with 3→1 and 5→3, removing 3 leaves 5→1.
						int miner = stat.getTrackIds().get(trackId);
						for(int i : stat.getTrackIds().keySet()){
							if(i>trackId && trackId == stat.getTrackIds().get(i)){
								stat.getTrackIds().put(i, miner);
								// If the removed track had set lastTime, the end time of the
								// relinked successor takes its place.
								if(track.getTrackBean().getEndTime() == lastTime){
									lastTime = stat.getSbs().get(i).getEndTime();
								}
								break;
							}
						}
					}
				}
				// The snapshot holds what mergeTrackValues summed for the track, so it comes off the totals.
				if(track.getTrackBean().getType() != ActivityType.GPX && sb != null){
					sumDist -= sb.getDist();
					sumTotalTime -= sb.getTotalTime();
					sumSportTime -= sb.getSportTime();
					sumPause -= sb.getPause();
					sumOffTime -= sb.getOffTime();
					sumBurn -= sb.getBurn();
					sumeUpDist -= sb.geteUpDist();
					sumeDownDist -= sb.geteDownDist();
					sumUpDist -= sb.getUpDist();
					sumDownDist -= sb.getDownDist();
				}
				stat.getSbs().remove(trackId);
			}
		}
		
	}
	/**
	 * Files or refreshes a track; null records and id 0 are skipped. A missing type entry is
	 * created here but only stored at the end, together with the new snapshot and lastTime.
	 */
	public void trackPlus(TrackRecord tr){
		if(tr != null && tr.getTrackBean().getTrackId() != 0){
			int trackid = tr.getTrackBean().getTrackId();
			int type = tr.getTrackBean().getType().toInt();
			TypeStatistics stat = this.getStatisticsTracks().get(type);
			LogHolder.getLogger().dLog(logTag, logPrefix+" mergeTrack type " + tr.getTrackBean().getType().toCHString());
			LogHolder.getLogger().dLog(logTag, logPrefix+" mergeTrack Dist:trackId "+ trackid);
			LogHolder.getLogger().dLog(logTag, logPrefix+" mergeTrack Dist: stat==null "+(stat == null));
			if(stat == null)
				stat = new TypeStatistics(100L, tr.getTrackBean().getStartTime(), type);
			boolean isExist = (stat.getSbs().get(trackid)) != null;
			// A track new to this type is counted. If another type holds it, its snapshot is
			// copied here so mergeTrackValues only adds the change. removeTrackFromType then
			// lowers cnt again, so a type switch leaves the count unchanged.
			if(!isExist){
				cnt++;
				Integer origin = (int) -1;
				for(Integer id : statisticsTracks.keySet()){
					if(statisticsTracks.get(id).getSbs().keySet().contains(trackid)){
						stat.getSbs().put(trackid, statisticsTracks.get(id).getSbs().get(trackid));
						origin = id;
						break;
					}
				}
				if(origin > -1 && statisticsTracks.get(origin) != null){
					removeTrackFromType(origin, trackid);
				}
				// GPX tracks get no place in the type usage list. Other types either get a new
				// entry with count 1 or have their count raised. firstTime keeps the earliest
				// start among newly listed types.
				if(type != ActivityType.GPX.toInt())
				{
					if(!typeExitsInTypeUsedLst(type))
					{
						CItem c = new CItem(String.valueOf(tr.getTrackBean().getType().toInt()), tr.getTrackBean().getType().toCHString());
						c.setCnt(1);
						super.getTypeUsedLst().add(c);	
						if(firstTime == 0 || (firstTime > 0 && firstTime > tr.getTrackBean().getStartTime()))
							firstTime = tr.getTrackBean().getStartTime();					
						LogHolder.getLogger().dLog(logTag,
								logPrefix + "   MergeTrack:  after add,getTypeUsedLst().size() ?:"
										+ super.getTypeUsedLst().size());						
					}
					else
					{
						Integer position = positionInTypeUsedLst(type);
						LogHolder.getLogger().dLog(logTag,
								logPrefix + "   before MergeTrack type cnt:"
										+ this.getTypeUsedLst().get(position).getCnt());						
						this.getTypeUsedLst().get(position).setCnt (this.getTypeUsedLst().get(position).getCnt() + 1);
						LogHolder.getLogger().dLog(logTag,
								logPrefix + "   after MergeTrack type cnt:"
										+ this.getTypeUsedLst().get(position).getCnt());						
					}
				}				
				// Links the track after the highest id known, which is the largest of this type's
				// trackIds keys and getLastTrackId(), but only when the new id is above it; for
				// example, keys 4 and 7 with a last id of 9 give 12→9 for trackid 12, while
				// trackid 8 is not linked here.
				if(stat.getTrackIds().size() > 0 && !stat.getTrackIds().contains(trackid)){
					int max = 0;
					for(int i : stat.getTrackIds().keySet()){
						if(max < i)
							max = i;
					}
					if(max < getLastTrackId())
						max = getLastTrackId();
					LogHolder.getLogger().dLog(logTag, logPrefix+" 1 current track id:"+trackid);
					LogHolder.getLogger().dLog(logTag, logPrefix+" 1 last track id:"+max);
					if(trackid > max) {
						stat.getTrackIds().put(trackid, max);
						LogHolder.getLogger().dLog(logTag, logPrefix+" 1 set last id: "+"  trackId>max:"+(trackid > max));
					}
				}
				
			}
			
			if(tr.getTrackBean().getType() != ActivityType.GPX)
				mergeTrackValues(stat, tr);

			// A track still unlinked is pointed at the last id seen overall, and the last id then
			// moves to this track.
			if(!stat.getTrackIds().containsKey(trackid)){
				LogHolder.getLogger().dLog(logTag, logPrefix+"2 current track id:"+trackid);

				LogHolder.getLogger().dLog(logTag, logPrefix+"2 last track id:"+getLastTrackId());
				stat.getTrackIds().put(trackid, getLastTrackId());
			}
			setLastTrackId(trackid);
			// The snapshot is replaced only after mergeTrackValues, so the next merge of the same
			// track uses these values as its base.
			stat.getSbs().put(trackid, new Statics_bean(tr.getTrackBean()));
			// lastTime only grows, ending up as the latest end time merged.
			if(lastTime == 0L || (lastTime > 0L && lastTime <  tr.getTrackBean().getEndTime()))
				lastTime = tr.getTrackBean().getEndTime();
			stat.setEnd(lastTime);
			this.getStatisticsTracks().put(type, stat);
		}		
	}
	//false : doesn't exist in list
	public boolean typeExitsInTypeUsedLst(int type)
	{
		// The id string of each usage entry is parsed and compared numerically with type. Null
		// entries are skipped, and a null list gives false.
		boolean exist = false;
		if(typeUsedLst != null)
		{
			Iterator<CItem> it = typeUsedLst.iterator();
			CItem c;
			while(it.hasNext())
			{
				c = it.next();
				if(c != null)
				{
					if(Integer.valueOf(c.getId()) == type)
					{
						exist = true;
						break;
					}
				}
			}			
		}
		return exist;
		
	}
	//-1 : doesn't exist in list
	public Integer positionInTypeUsedLst(int type)
	{
		// Uses the same match as typeExitsInTypeUsedLst and returns the index of the first
		// matching entry, or -1.
		Integer position = -1;
		if(typeUsedLst != null)
		{
			for(int i = 0; i < typeUsedLst.size(); i++)
			{
				CItem c = typeUsedLst.get(i);
				if(c != null)
				{
					if(Integer.valueOf(c.getId()) == type)
					{
						position = i;
						break;
					}
				}
			}			
		}
		return position;
		
	}
	
	
	/**
	 * 
	 * Merge the values of track into the statistics category.
	 * 
	 * @param stt the type statistics to merge into
	 * @param tr the track
	 */
	void mergeTrackValues(TypeStatistics stt, TrackRecord tr)
	{
		StatTrack stat = stt.getStatTrack();
		LogHolder.getLogger().dLog(logTag,
				logPrefix + "   MergeTrack: begin to merge track values........，track id is "+tr.getTrackBean().getTrackId());
		if(tr != null && tr.getTrackBean() != null){
			stat.setIsAVcnt(false);
			Track_bean tb = tr.getTrackBean();
			// tb0 is the snapshot from the previous merge of this track, and each summed value is
			// the new total minus it, so a track merged twice is counted once; for example, a
			// distance of 5.0 against a snapshot of 3.0 adds 2.0 to sumDist.
			Statics_bean tb0 = stt.getSbs().get(tb.getTrackId());
			stat.setIsAVcnt(tb0 == null);		
			long ttime = tb.getTotalTime() - (tb0 == null? 0: tb0.getTotalTime());
			LogHolder.getLogger().dLog(logTag, logPrefix+" mergeTrack total time:"+ttime);
			float dist = tb.getDistance() - (tb0 == null? 0: tb0.getDist());
			LogHolder.getLogger().dLog(logTag, logPrefix+" mergeTrack Dist: tb.getDistance(): "+ tb.getDistance() + "--------------------------------------");
			LogHolder.getLogger().dLog(logTag, logPrefix+" mergeTrack Dist: delta dist=? "+ dist);
			// Nothing is added when neither time nor distance grew, as with a repeat merge of an
			// unchanged track.
			if(ttime <= 0 && dist <= 0){
				return;
			}
			float spd = tb.getAvs() - (tb0 == null? 0 : tb0.getAvs()),
					tspd = (tb.getTavs() -(tb0 == null? 0 : tb0.getTavs())),
					edownDist = (tb.geteDownDist() - (tb0 == null? 0 : tb0.geteDownDist())),
							eupDist = (tb.geteUpDist() - (tb0 == null? 0 : tb0.geteUpDist())),
					maxr = (tb.getMaxR() - (tb0 == null? 0 : tb0.getMaxR()));
			long off = (tb.getOffTime() - (tb0 == null? 0 : tb0.getOffTime())),
					pause = (tb.getPauseTime() - (tb0 == null? 0 : tb0.getPause())),
					sport = (tb.getSportTime() - (tb0 == null? 0 : tb0.getSportTime()));
			// Top speed and the elevation extremes are taken as they are, not as differences from
			// the snapshot.
			float topspd = tb.getTopSpeed(),
					burn = (tr.getCalBurn() - (tb0 == null? 0 : tb0.getBurn())),
					upDist = (tb.getUpDist() - (tb0 == null? 0 : tb0.getUpDist())),
					downDist = (tb.getDownDist() - (tb0 == null? 0 : tb0.getDownDist())),
					maxEle = tb.getMaxEle(),
					minExe = tb.getMinEle();
			stat.setAvSpeed(spd);
			stat.setAvSpeed(tspd);
			stat.setDist(dist);
			stat.setUpDistE(eupDist);
			stat.setMaxR(maxr);
			stat.setOffTime(off);
			stat.setPause(pause);
			stat.setSportTime(sport);
			stat.setTopSpeed(topspd);
			stat.setTotalTime(ttime);
			stat.setBurn(burn);
			stat.setDownDist(downDist);
			stat.setUpDist(upDist);
			stat.setMaxEle(maxEle);
			stat.setMinEle(minExe);
			stat.setIsAVcnt(true);	
			this.sumBurn += burn;
			this.sumeUpDist += eupDist;
			this.sumeDownDist += edownDist;
			this.sumPause += pause;
			this.sumSportTime += sport;
			this.sumOffTime += off;
			this.sumTotalTime += ttime;
			this.sumUpDist += upDist;
			this.sumDownDist += downDist;
			sumDist += dist;
			LogHolder.getLogger().dLog(logTag, logPrefix+" mergeTrack Dist: sumDist after merge:  "+ sumDist);
			LogHolder.getLogger().dLog(logTag,  logPrefix+" recording track dist:"+tr.getTrackBean().getDistance());
			// A copy of the track is also kept under lastStrack.
			lastStrack.getSbs().put(tb.getTrackId(), new Statics_bean(tb));
		}
	}
	
	/**
	 * For each track id, every known category whose name appears in that id's list either loses
	 * the id (isPlus false) or gains it if it is missing (isPlus true). The result is true when
	 * any listed category matched, except an add of an id already present; id 0 on an add still
	 * counts as a change.
	 */
	public boolean mergeCates(HashMap<Integer, ArrayList<String>> chgCates, Boolean isPlus){
		categoryList = this.getCategoryList();
		boolean isChg = false;
		for(Integer tid : chgCates.keySet()){
			ArrayList<String> cates = chgCates.get(tid);
			if(cates != null){
				if(tid == 0 && isPlus){
				}
				for(String cate : categoryList.keySet()){
					if(!isPlus && cates.contains(cate)){
						categoryList.get(cate).remove(tid);
						isChg = true;
					}else if(isPlus && cates.contains(cate) && (!categoryList.get(cate).contains(tid) || tid == 0)){
						if(!categoryList.get(cate).contains(tid))
							categoryList.get(cate).add(tid);
						isChg = true;
					}
				}
			}
		}
		return isChg;

	}
}
