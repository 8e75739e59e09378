/*
 * Background database worker for tracks: onHandleIntent looks at which extra key an intent carries
 * and runs the matching branch. Those branches write recorded locations, imported GPX tracks,
 * status changes, categories, server numbers and geo results through the content resolver and the
 * shared app object. Whole rows go through saveTrack (update, or insert with every column) and
 * saveTrackWithBears, and most writes also put the record back in the app's track cache, where
 * loadTrack reuses it while its db time still equals the row's LAST_UPDATETIME. refreshStatistics
 * rebuilds the app's statistics in a fixed order and then keeps the TRACKS sqlite_sequence counter
 * no lower than the last track id read. The wpsJsons field carries point JSON from onHandleIntent
 * into saveTrack, so it must be filled before saveTrack inserts a new track.
 */
package com.elderix.mb.android.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.beans.basic.CItem;
import com.elderix.mb.android.beans.basic.GPItem;
import com.elderix.mb.android.beans.basic.StatTrack;
import com.elderix.mb.android.beans.basic.Statics_bean;
import com.elderix.mb.android.beans.basic.Track_bean;
import com.elderix.mb.android.beans.basic.TypeStatistics;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.TrackStatistics;
import unnamed.TrackRecord;
import unnamed.ItemStatus;
import unnamed.RecordStatus;
import unnamed.ActivityType;
import unnamed.LogHolder;

/**
 * Inherits app, resolver and the columns array from DBservice; every query method here overwrites
 * columns before it queries, so none depends on what another method left in it.
 */
public class TrackDbServiceBackground extends DBservice {
	/**
	 * Serves both as the log prefix and as the service name given by the no-argument constructor.
	 */
	public static String logTag ="com.elderix.TrackDbServiceBackground";
	/**
	 * Excludes soft-deleted rows; this and avStatusSelection hold the same text, this one used by
	 * the statistics queries and the other by loadTrack.
	 */
	private final String avStatusFilter="AV_STATUS != "+ItemStatus.DELETED;
	private final String avStatusSelection="AV_STATUS != "+ItemStatus.DELETED;
	/**
	 * Begins with " and ", so it can only follow another condition; it keeps imported GPX tracks
	 * out of the statistics queries.
	 */
	private final String nonGpxTypeFilter=" and TYPE!="+ActivityType.GPX;    
	/**
	 * Point JSON handed from onHandleIntent to saveTrack: index 0 holds newly accepted points, 1
	 * road bears, 2 MD points; saveTrack puts them in the row only on insert and otherwise passes
	 * the array in the selectionArgs slot of its update.
	 */
	String [] wpsJsons=new String[3];
	public TrackDbServiceBackground() {
		super(logTag);
	}
	/**
	 * Lets a caller pick the name handed to DBservice instead of logTag.
	 */
	public TrackDbServiceBackground(String name) {
		super(name);
	}
	@Override
	public void onCreate() {		
		super.onCreate();
		 LogHolder.getLogger().d("com.elderix",logTag+" db service created");          
	}
	/**
	 * Checks extra keys in a fixed order and runs the first match: new location, new GPX track,
	 * initial GPXs, category update, AV status, force update, track update, finish recording,
	 * recorded-track update, geo results. Only when none match are the last keys tried, and there
	 * current-track-by-id and statistics are each tested on their own, followed by one of
	 * save-waypoints, server numbers or MD waypoints, so one intent can trigger up to three
	 * actions. Id extras are read via toString and Integer.parseInt, so Integer or String both
	 * work and a missing value becomes 0. A null intent does nothing.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		 LogHolder.getLogger().d("com.elderix",logTag+" start to check intent keys....");
		// Logs every extra key before dispatch; empty extras log nothing.
		Bundle bd = intent!=null?intent.getExtras():null;
		if(bd!=null)
    	for (String key : bd.keySet()) {  			
    		 LogHolder.getLogger().d("com.elderix",logTag+" get key of "+key);	      
    	}	
		if(intent!=null){
			long startID=System.currentTimeMillis();
			Bundle extras=intent.getExtras();			
			String key=AppConfig.ACTION_NEW_LOCATION;
			ArrayList<String> locLst=null;
			String strLocs=null;
			if(intent.hasExtra(key)) {				
				// Locations arriving while a new recording still waits for its row id are dropped,
				// as are all locations while the recording track's status is not RECORDING.
				if(app.waitForTrackId && app.getRecordingTrack().getTrackBean().getTrackId()==0) return;				
				 if(app.getRecordingTrack().getTrackBean().getStatus()!= RecordStatus.RECORDING) {
					return;
				 } 
				// The extra holds one string per point; each is offered to the recording track in
				// the loop below.
				locLst=(ArrayList<String>)extras.get(key);				
				if(locLst!=null && locLst.size()>0) {
					 boolean setLastWpSucceed=false;
					 StringBuilder wps= new StringBuilder();			    	 			    	 
					 for(String wp:locLst) {	
						 // Every location is offered to the recording track. One accepted point is
						 // enough to save; accepted points go to TRACK_CONTENT, each followed by a comma.
						 if(app.getRecordingTrack().setLastWp(wp)) {
							 setLastWpSucceed=true;
							 wps.append(wp).append(",");
						 }
					 }
					 // Accepted points reach the database only when app.canRecord() or
					 // ALWAYS_RECORD allows it.
					 if(app.canRecord() || AppConfig.ALWAYS_RECORD){
						 strLocs=app.getRecordingTrack().getRdWpsJson().toString();				    	
				    	 if(setLastWpSucceed) {
				    		 // prepareWps gets an empty road-bears string, so only the MD buffer
				    		 // is reset; new points and MD JSON then wait in wpsJsons, which
				    		 // saveTrack puts in the row only when it has to insert.
				    		 wpsJsons=prepareWps(wps.toString(), "", app.getRecordingTrack().mdJsonBuffer.toString());				    	 	
				    		 saveTrack(app.getRecordingTrack());
				    	 } 	
					 }	
				}			
			 } else {
		    	key=AppConfig.ACTION_NEW_GPX_TRACK;
				if(intent.hasExtra(key)) {
					 // Imported tracks with a positive id are already stored and skipped; only
					 // those with id 0 or less are inserted.
					 if(app.getImportedGpx().size()!=0) {
	    	    			for(TrackRecord tr:app.getImportedGpx()){
	    	    				if(tr!=null && tr.getTrackBean().getTrackId()<=0) {
	    	    					// Road waypoints are copied to the bear waypoints before
	    	    					// getRdWpsJson is read on the next line.
	    	    					if(tr.getTrackBean().getRoadWps().size()>0) tr.setBearWps(tr.getTrackBean().getRoadWps());
	    	    					// Indices 1 and 2 are set per track for saveTrack's insert;
	    	    					// index 0 keeps whatever it held before.
	    	    					wpsJsons[1]=tr.getRdWpsJson().toString();
	    	    					wpsJsons[2]=AppUtils.getGsonString(tr.getTrackBean().getMdWps());	    	    					
	    	    					saveTrack(tr);	    	    					
	    	    				}	
	    	    			}
		    	    	// Replaced by an empty array after the loop so the GPX JSON is not carried
		    	    	// into a later location save.
		    	    	wpsJsons=new String[3];
	    	    	    }
				} else {
					key=AppConfig.ACTION_INITIAL_GPXS;				
					if(intent.hasExtra(key)) {	
						// Each positive id is loaded through setCurrentTrackById, so the last id
						// that loads ends up as the current track; ids of 0 or below are skipped.
						ArrayList<Integer> ids=app.getGpxShowingTracks();
						for(int i:ids) if(i>0) setCurrentTrackById(String.valueOf(i));
					} else {	
						key=AppConfig.ACTION_UPDATE_CATE_TRACK;
						if(intent.hasExtra(key)) {
							// Pending inserts run before pending deletes, and each helper clears
							// its own pending map only when it succeeds.
							HashMap<Integer, ArrayList<String>> ids=app.getNewCategoryList();
							if(ids.size()>0)  insertCategories(ids);
							ids=app.getDelCategoryList();
							if(ids.size()>0) deleteCategories(ids);	    	        						
						} else {
							key=AppConfig.ACTION_UPDATE_TRACK_AV_STATUS;			
							if(intent.hasExtra(key)) {
								Object obj=extras.get(key);
								int id=obj==null?0:Integer.parseInt(obj.toString());
								// Acts only when the id names the current track; the record is
								// re-cached after updateAvStatus has written it and rebuilt
								// statistics.
								if(id==app.getCurrentTrack().getTrackBean().getTrackId()) {
									updateAvStatus(app.getCurrentTrack());
									app.getTrackCache().put(app.getCurrentTrack().getTrackBean().getTrackId(), app.getCurrentTrack());
								}	
							} else {
								key=AppConfig.EXTRA_FORCE_UPDATE;
								if(intent.hasExtra(key)){
	    				   			// Pending off time is added once to the recording track's off
	    				   			// time and then zeroed; it is zeroed whenever recording is
	    				   			// allowed, even when the track has no id yet or is not
	    				   			// recording, in which case that time is dropped.
	    				   			if(app.canRecord()) {
	    				   				if(app.getRecordingTrack().getTrackBean().getTrackId()>0 && app.getRecordingTrack().getTrackBean().getStatus()== RecordStatus.RECORDING){
	    				   					app.getRecordingTrack().getTrackBean().setOffTime(app.getRecordingTrack().getTrackBean().getOffTime()+app.pendingOffTime);
	    				   					app.getRecordingTrack().getCalBurn();
			    				   			saveTrackWithBears(app.getRecordingTrack(),null);  
			    				   			app.getTrackCache().put(app.getRecordingTrack().getTrackBean().getTrackId(), app.getRecordingTrack());
	    				   				} 
	    				   				app.pendingOffTime=0; 
    				   				}	
								} else {
	    							key=AppConfig.ACTION_UPDATE_TRACK;
	    							if(intent.hasExtra(key)){
	    	    			   			Object obj=extras.get(key);    	    			   			
	    	    			   			int id=obj==null?0:Integer.parseInt(obj.toString());
	    	    			   			// The recording track is saved without bears; any other id
	    	    			   			// can only be saved when a record for it is in the cache.
	    	    			   			if(id==app.getRecordingTrack().getTrackBean().getTrackId()) {
	    	    			   				saveTrackWithBears(app.getRecordingTrack(),null);
	    	    			   				app.getTrackCache().put(app.getRecordingTrack().getTrackBean().getTrackId(), app.getRecordingTrack());
	    	    			   			}else {
	    	    			   				TrackRecord tr=app.getTrackCache().get(id);
	    	    			   				if(tr!=null) {
	    	    			   					// GPX tracks pass their road-bear JSON so
	    	    			   					// saveTrackWithBears also writes the bear content;
	    	    			   					// other types pass null.
	    	    			   					saveTrackWithBears( tr,tr.getTrackBean().getType()==ActivityType.GPX?tr.getRdWpsJson().toString():null);
	    	    			   					app.getTrackCache().put(id, tr);
		    	    			   				// Re-reads the current track from the cache by its
		    	    			   				// own id, so the current track follows the saved
		    	    			   				// record when the two share an id.
		    	    			   				app.setCurrentTrack(app.getTrackCache().get(app.getCurrentTrack().getTrackBean().getTrackId()));
		    	    			   				app.statistics.mergeTrack(tr);
	    	    			   				}
	    	    			   			}
	    							}else {
	    	    						key=AppConfig.ACTION_FINISH_RECORDING;
	    	        				 	if(intent.hasExtra(key)){
	            				   			Object obj=extras.get(key);    	    			   			
	            				   			int id=obj==null?0:Integer.parseInt(obj.toString());
	            				   			// Only the current track is finished here; its
	            				   			// road-bear JSON is passed so the bear content is
	            				   			// written along with the final row.
	            				   			if(id==app.getCurrentTrack().getTrackBean().getTrackId()) {
		            				   			saveTrackWithBears(app.getCurrentTrack(),app.getCurrentTrack().getRdWpsJson().toString());	
		        					   			app.getTrackCache().put(app.getCurrentTrack().getTrackBean().getTrackId(),app.getCurrentTrack()) ;
		           				   			}
		    				 			}else {
		    				 				key=AppConfig.ACTION_UPDATE_REC_TRACK;
		    				 				if(intent.hasExtra(key)){		    					
		    				 					if(app.canRecord()) {
		    				 						Object obj=extras.get(key);    	    			   			
		            				   				int id=obj==null?0:Integer.parseInt(obj.toString());
		            				   				// Pending off and pause times are folded into the
		            				   				// recording track and zeroed only when the id
		            				   				// matches; otherwise they stay pending for a later
		            				   				// update.
		            				   				if(id==app.getRecordingTrack().getTrackBean().getTrackId()) {
			            			        			app.getRecordingTrack().getTrackBean().setOffTime(app.getRecordingTrack().getTrackBean().getOffTime()+app.pendingOffTime);
			        		    						app.getRecordingTrack().getTrackBean().setPauseTime(app.getRecordingTrack().getTrackBean().getPauseTime()+app.pendingPauseTime);
			            			        			saveTrackWithBears(app.getRecordingTrack(),null);
			            			        			app.pendingOffTime=0;
			            			        			app.pendingPauseTime=0;
		            				   				}
		    				 					}
		    				 				}else {
		    				 					key=AppConfig.EXTRA_TRACK_GEOS;
		    				 					if(intent.hasExtra(key)){		    					
		    				 		       		// All pending geo updates are written, then the
		    				 		       		// pending map and the global flags are cleared
		    				 		       		// together, so the next TrackGEOService run may start.
		    				 		       		if(app.pendingGeoWps!=null) for(int tracid:app.pendingGeoWps.keySet()) 		    				        
		    				        		   		updateGeoWps(tracid,app.pendingGeoWps.get(tracid));
		    				        		// the saved addresses become footprints, as at the start
		    				        		loadGeoPoints();
	    				        					app.pendingGeoWps=null;
	    				        					AppConfig.GEO_UPDATE_PENDING = false;			    				        			
	    				        					AppConfig.GEOCODING_RUNNING = false;
		    				 					}else {
		    										key=AppConfig.EXTRA_GET_CURRENT_TRACK_BY_ID;
		    										if(intent.hasExtra(key)){
		    											// The id is passed on as text; setCurrentTrackById
		    											// parses it and ignores ids of 0 or below.
		    											String id=(String)extras.get(key).toString();  								
		    											setCurrentTrackById(id);
		    										} 
		    										key=AppConfig.EXTRA_GET_STAT_TRACK;
		    										if(intent.hasExtra(key)){
		    								 			// Whatever start is passed, loadStatistics reads
		    								 			// only tracks started after the statistics' last
		    								 			// time plus 100, up to end, which is now.
		    								 			long start=100;
		    								 			long end=System.currentTimeMillis();
		    								 			int type= Integer.valueOf((String)extras.get(key).toString());
		    				   							// A typed request cannot be served before per-type
		    				   							// statistics exist, so it falls back to -100, a
		    				   							// negative type that loads every type; e.g. type 2
		    				   							// with no statistics tracks becomes -100, which also
		    				   							// adds the row count to cnt.
		    				   							if(app.statistics==null || (app.statistics.getStatisticsTracks()==null && type>=0)){ 				   							
		    				   								type=-100;
		    				   							} 
		    				   							refreshStatistics(start, end,type,false);
		       										}
		       										key=AppConfig.EXTRA_SAVE_TRACK_WPS;
		       										if(intent.hasExtra(key)){
		       											Object obj=extras.get(key);
		       											// EXTRA_IS_MD chooses MD waypoints over road
		       											// waypoints; a missing flag reads as false.
		       											boolean isMd=extras.getBoolean(AppConfig.EXTRA_IS_MD);
		       											int id=obj==null?0:Integer.parseInt(obj.toString());
		       											// Only the recording track, or else the current
		       											// track, can be saved this way; any other id does
		       											// nothing.
		       											if(id==app.getRecordingTrack().getTrackBean().getTrackId())
		       												saveTrackContent(app.getRecordingTrack(),isMd);
		       											else if(id==app.getCurrentTrack().getTrackBean().getTrackId())
		       												saveTrackContent(app.getCurrentTrack(),isMd);
		       										}else {
		       											key=AppConfig.EXTRA_SVR_NUMBERS;
		       											if(intent.hasExtra(key)){
		       												// Maps local track id to server number.
		       												HashMap<Integer,Integer> ids=(HashMap<Integer,Integer>)extras.getSerializable(key);
		       												updateSvrNumbers(ids);
		       											}else {
		       												key=AppConfig.EXTRA_MD_WPS;
		       												if(intent.hasExtra(key)){
		       													// The track id comes from EXTRA_TRACK_ID, and the MD
		       													// JSON string is written straight into the row
		       													// without touching any cached record.
		       													Object obj=extras.get(AppConfig.EXTRA_TRACK_ID);
		       													int id=obj==null?0:Integer.parseInt(obj.toString());
		       													String mdstr=extras.getString(AppConfig.EXTRA_MD_WPS);
		       													ContentValues values=new ContentValues();
		       													values.put("MD_WPS", mdstr);
		       													updateTrack(TrackProvider.URI_TRACKS, values, id, null);
		       												}
		       											}
		       										}
		    									}
		    								}
		    							}
		    						}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Rebuilds the app statistics. loadingStatistics stays raised for the whole load so saveTrack
	 * does not merge an inserted GPX track into statistics mid-load. loadStatistics runs first
	 * because it creates app.statistics when missing, which loadGeoPoints and loadRecentStatistics
	 * then use without a null check.
	 */
	private void refreshStatistics(long start,long end,int type,boolean isForceUpdate) {
		app.loadingStatistics = true;
		loadStatistics(start,end,type,false);
		loadTypeUsedList();
		loadGeoPoints();
		// Reads at most RETRY_LIMIT+1 recent tracks.
		loadRecentStatistics(AppConfig.RETRY_LIMIT+1);
		loadCategories();
		app.loadingStatistics = false;		
		app.writeStatiscs();
		
		// Keeps SQLite's AUTOINCREMENT counter for TRACKS at least at the last track id statistics
		// read: a missing row is inserted, a lower value raised, a higher one left alone; e.g. seq
		// 40 with last id 52 becomes 52.
		String tableName="TRACKS";
		if(getTableSeq(tableName)==-1)
			insertTableSeq(tableName,app.statistics.getLastTrackId() );
		else if (getTableSeq(tableName)<app.statistics.getLastTrackId())
			updateTableSeq(tableName,app.statistics.getLastTrackId() );
	}
	/**
	 * Packs new points, road bears and MD JSON into a fresh array for saveTrack, and empties the
	 * recording track's road or MD buffer whenever the matching string is non-empty; nothing is
	 * cleared for newWps.
	 */
	String[] prepareWps(String newWps,String rdWps,String mdWps){
		String [] wps=new String[3];
		wps[0]=newWps;
		wps[1]=rdWps;
		wps[2]=mdWps;
		if(!TextUtils.isEmpty(rdWps))
			app.getRecordingTrack().setRdWpsJson(new StringBuffer());
		if(!TextUtils.isEmpty(mdWps))
			app.getRecordingTrack().mdJsonBuffer=new StringBuffer();
		return wps;
	}	
	/**
	 * Writes a track row from its bean. A non-zero id gets the running totals by update; a zero
	 * id, or an update that matched no row, leads to an insert with every column, after which the
	 * id the provider assigned is stored in the bean. Content and bear content are saved after
	 * either path unless the insert was refused.
	 */
	protected void saveTrack(TrackRecord tr){
		Track_bean tb=tr.getTrackBean();
		ContentValues values = new ContentValues(); 
		int trackId=tb.getTrackId();
		tb.setLastdbTime(System.currentTimeMillis());
		values.put("_id", (trackId));
		values.put("LASTWP", tr.getLastJsonWp());
		values.put("DISTANCE", tb.getDistance());
		values.put("END_TIME", tb.getEndTime());
		values.put("PAUSE_TIME", tb.getPauseTime());
		values.put("SPORT_TIME", tb.getSportTime());
		values.put("EUP", tb.geteUpDist());
		values.put("EDOWN", tb.geteDownDist());
		values.put("TOPSPEED", tb.getTopSpeed());
		values.put("LAST_UPDATETIME",System.currentTimeMillis());
		values.put("END_TIME", tb.getEndTime());
		values.put("OFF_TIME", tb.getOffTime());
		values.put("MAX_RDWP", tr.getMaxRdistWpJson());
		values.put("MAR_RD", tb.getMaxR());
		values.put("GEO_STATUS", 1);
		// a new track gets all of its columns on insert
		if(trackId==0){
			values.put("TRACK_CONTENT",wpsJsons[0]);		
			values.put("ROADBEARS",wpsJsons[1]);
			values.put("MD_WPS",wpsJsons[2]);
			values.put("GPS_SPAN", tb.getGpsSpan());
			values.put("NAME", tb.getName());
			values.put("COMMENT", tb.getComment());
			values.put("DESC", tb.getDescription());
			values.put("STARTWP", tr.getStartJsonWp());		
			// New rows start with zero off and pause time, overriding the bean values put above.
			values.put("OFF_TIME", 0);
			values.put("PAUSE_TIME", 0);
			values.put("CHECKEDIN",tb.getIsCheckedIn());
			values.put("START_TIME", tb.getStartTime());
			values.put("USERID",tb.getUserid());
			values.put("STATUS", tb.getStatus().toInt());
			values.put("TYPE", tb.getType().toString());
			values.put("CREATOR", tb.getCreator());
			values.put("SRC", tb.getSrc());
			values.put("AV_STATUS", tb.getAvStatus().toInt());
			values.put("CREATE_TIME", tb.getCreatTime());
			values.put("SVRNUMBER", tb.getSvrNumber());
		}			
		Uri uri = Uri.withAppendedPath(TrackProvider.URI_TRACKS,
			 		String.valueOf(trackId));	 
		try{
			// With trackId 0 no update is tried; otherwise an update that matched no row falls
			// through to an insert, which gets a new id.
			if(trackId==0 || resolver.update(uri, values,null,wpsJsons)==0){	
			     // A non-GPX insert needs app.isLastTrackExist(); without it the method returns
			     // before saving any content, unless forceNewTrack and ALLOW_FORCE_INSERT are both
			     // set.
			     if(tb.getType()!=ActivityType.GPX){
					if(!app.isLastTrackExist()){
						LogHolder.getLogger().dLog("com.elderix",logTag+
								" " +
								 " no available recording track......return.....");
						if(app.forceNewTrack && AppConfig.ALLOW_FORCE_INSERT) ;
						else return;
					}		    	 		    			 						
		    	}	
				// The provider assigns the id, so _id is taken out of the insert values.
				if(values.containsKey("_id"))
		      		values.remove("_id");
		    	uri = resolver.insert(TrackProvider.URI_TRACKS, values);
		    	if(uri!=null)
					 try {
		    			 // The new id is parsed from the second path segment of the returned URI;
		    			 // a parse failure is logged and the bean keeps its previous id.
		    			 tb.setTrackId(Integer.valueOf(uri.getPathSegments().get(1)));
		    			 if(tb.getType()==ActivityType.GPX){
		    				// GPX inserts go into the cache and statistics only when statistics
		    				// exist and no refresh is running.
		    				if(app.statistics!=null && !app.loadingStatistics){	    					
		    					app.getTrackCache().put(tb.getTrackId(),tr);
		    					app.statistics.mergeTrack(tr);
		    				}			    		
		    			 }else {
		    				 // For a recording, the start time of the last recording id is stored
		    				 // and, while START_SPEECH_COUNT is below 2, a fixed spoken prompt is
		    				 // played.
		    				 app.setLastRecordingIdStartTime();
		    				 if(AppConfig.START_SPEECH_COUNT<2)
		    					 app.speech("卫星定位成功，记录开始", 0);		    			
		    			 } 		    		
		    		}catch(Exception e){		    			 
		    			 AppUtils.logStackTrace(e,"com.elderix");		    			
		    		}
			}
			// Runs after the insert, so the bean already carries the new id when content is saved.
			tr.saveContent();
			tr.saveBearContent();
			
		}catch(Exception e){
			AppUtils.logStackTrace(e,"com.elderix");
		}
		
	}	
	/**
	 * Updates the editable fields and totals of an existing track by id; GPX tracks also get their
	 * start waypoint, last waypoint and start time. roadBears is only tested for emptiness: when
	 * it is non-empty the record writes its own bear content. Pending MD JSON goes to updateTrack
	 * as the third element, and the buffer is then emptied.
	 */
	protected void saveTrackWithBears(TrackRecord tr,String roadBears){
		Track_bean tb=tr.getTrackBean();
		ContentValues values = new ContentValues();  
		String [] wps=null;
		tb.setLastdbTime(System.currentTimeMillis());		
		values.put("NAME", tb.getName());		
		values.put("COMMENT", tb.getComment());
		values.put("DESC", tb.getDescription());
		values.put("CHECKEDIN",tb.getIsCheckedIn());
		values.put("LAST_UPDATETIME",tb.getLastdbTime());
		values.put("STATUS", tb.getStatus().toInt());
		values.put("PAUSE_TIME", tb.getPauseTime());
		values.put("OFF_TIME", tb.getOffTime());
		values.put("END_TIME", tb.getEndTime());
		values.put("TYPE", tb.getType().toString());
		// Of the writers in this class, only this one stores CALORIES.
		values.put("CALORIES", tb.getBurn());
		values.put("SPORT_TIME", tb.getSportTime());
		values.put("DISTANCE", tb.getDistance());	
		values.put("GEO_STATUS", 1);
		if(tb.getType()==ActivityType.GPX){
			values.put("STARTWP", tr.getStartJsonWp());
			values.put("LASTWP", tr.getLastJsonWp());
			values.put("START_TIME", tb.getStartTime());			
		}
		if(!TextUtils.isEmpty(roadBears)) tr.saveBearContent(false);
		if(!TextUtils.isEmpty(tr.mdJsonBuffer)){
			wps=new String[]{null, null, tr.mdJsonBuffer.toString()};
			tr.mdJsonBuffer=new StringBuffer();
		}
		updateTrack(TrackProvider.URI_TRACKS, values, tb.getTrackId(), wps);	
	} 	
	/**
	 * Saves the bean's AV_STATUS, copies the same status onto the track's category rows, then
	 * rebuilds statistics for the track's type from time 0 to now.
	 */
	protected void updateAvStatus(TrackRecord tr){
		Track_bean tb=tr.getTrackBean();
		ContentValues values = new ContentValues();		
		tb.setLastdbTime(System.currentTimeMillis());		
		values.put("AV_STATUS", tb.getAvStatus().toInt());
		values.put("LAST_UPDATETIME",tb.getLastdbTime());
		updateTrack(TrackProvider.URI_TRACKS, values, tb.getTrackId(),null);		
		updateTrackStatus(tb.getTrackId(), tb.getAvStatus().toInt());		
		 refreshStatistics(0,System.currentTimeMillis(),tb.getType().toInt(),false);
	}
	/**
	 * With isMd the MD waypoints are serialised into MD_WPS; otherwise the road waypoints are
	 * serialised only to check that they are non-empty, the record saves its bear content itself,
	 * and updateTrack receives empty values. The record is re-cached either way.
	 */
	protected void saveTrackContent(TrackRecord tr,boolean isMd){
		Track_bean tb=tr.getTrackBean();
		ContentValues values = new ContentValues();		
		String value=null;
		tb.setLastdbTime(System.currentTimeMillis());		
		if(isMd) {
			value=tr.wps2json(tb.getMdWps());
			if(!TextUtils.isEmpty(value))
				values.put("MD_WPS",value);
		} else {
			value=tr.wps2json(tb.getRoadWps());
			if(!TextUtils.isEmpty(value))
				tr.saveBearContent();
		}
		updateTrack(TrackProvider.URI_TRACKS, values, tb.getTrackId(),null);
		app.getTrackCache().put(tb.getTrackId(), tr);
	}
	/**
	 * geoWps must hold at least five entries: road-bear, start, last and max-distance waypoint
	 * JSON, then a geo status. Strings of 10 characters or fewer count as absent, while the status
	 * only needs to be non-empty; e.g. an 8-character start string is skipped and an 11-character
	 * one is written. Bear content goes through a temporary TrackRecord rather than the row, so
	 * the row is updated only when some other column is present.
	 */
	protected void updateGeoWps(int trackId,String[] geoWps){		
		ContentValues values = new ContentValues();
		TrackRecord tr;
		if(geoWps[0]!=null && geoWps[0].length()>10){
			tr=new TrackRecord(trackId,false, geoWps[0],null);
			tr.saveBearContent(false);
		}
		if(geoWps[1]!=null && geoWps[1].length()>10)
			values.put("STARTWP", geoWps[1]);
		if(geoWps[2]!=null && geoWps[2].length()>10)
			values.put("LASTWP", geoWps[2]);
		if(geoWps[3]!=null && geoWps[3].length()>10)
			values.put("MAX_RDWP", geoWps[3]);
		if(geoWps[4]!=null && geoWps[4].length()>0)
			values.put("GEO_STATUS", geoWps[4]);
		if(values.size()>0) {	
			values.put("LAST_UPDATETIME",System.currentTimeMillis());		    
			updateTrack(TrackProvider.URI_TRACKS,values, trackId,null);	
		}	
	}
	
	/**
	 * Parses the id, so non-numeric text throws NumberFormatException; ids of 0 or below change
	 * nothing. A loadable id becomes the current track and currentTrackId, while an id with no
	 * visible row sets currentTrackId to -1 and leaves the current track object in place.
	 */
	protected void setCurrentTrackById(String trackId){
			if(Integer.valueOf(trackId)>0 ){
				TrackRecord track=loadTrack(Integer.valueOf(trackId));
				if(track !=null) {					
					app.setCurrentTrack(track);
					app.currentTrackId=Integer.valueOf(trackId);
				} 
				else {
					app.currentTrackId=-1;
				}
			}
	}
	/**
	 * Returns the non-deleted track with this id, or null when there is none. A cached record is
	 * returned as is while its bean's db time equals the row's LAST_UPDATETIME; otherwise a new
	 * record is built from the row and replaces the cache entry.
	 */
	TrackRecord loadTrack(int trackId){
		columns = new String[] {
	    		"NAME",
	    		"USERID",
	    		"COMMENT",
	    		"DESC",
	    		"STARTWP",
	    		"LASTWP",
	    		"START_TIME",
	    		"END_TIME",
	    		"DISTANCE",
	    		"EDOWN",
	    		"EUP",
	    		"TOPSPEED",
	    		"SPORT_TIME",
	    		"PAUSE_TIME",
	    		"TRACK_CONTENT",
	    		"CHECKEDIN",
	    		"SVRNUMBER",
	    		"LAST_UPDATETIME",
	    		"STATUS",
	    		"OFF_TIME",
	    		"GPS_SPAN",
	    		"ROADBEARS",
	    		"MAX_RDWP",
	    		"MAR_RD",
	    		"MD_WPS",
	    		"TYPE",
	    		"CALORIES",
	    		"CREATOR",
	    		"SRC",
	    		"AV_STATUS",
	    		"CREATE_TIME"	    		
	    };
		Uri uri;
		Cursor cursor=null;	
		TrackRecord tr=null;   
	    	uri = Uri.withAppendedPath(TrackProvider.URI_TRACKS,			 		
	    			String.valueOf(trackId));	    	
	    	// avStatusSelection hides deleted tracks, so they load as null even though the id is
	    	// in the URI.
	    	cursor = resolver.query(uri,columns,avStatusSelection,null,null);	    	
	        if (cursor!= null) {
	        	try {	    	        	
	    	        if (cursor.moveToFirst()) {	    	        	
	    	        	// the cached track is still current when its db timestamp is unchanged
	    	        	if(app.getTrackCache().get(trackId)!=null &&
	    	        			app.getTrackCache().get(Integer.valueOf(trackId)).getTrackBean().getLastdbTime()==cursor.getLong(cursor.getColumnIndex("LAST_UPDATETIME")))
	    	        	{
	    	        		cursor.close();
	    	        		return app.getTrackCache().get(trackId);
	    	        	}	    	        		
	    	        	String wpsJson=null;    
	    	        	int id=Integer.valueOf(trackId);
	    	        	// Point and bear JSON are taken from the row only when no content file
	    	        	// exists for the id; when a file exists the strings stay null.
	    	        	if(!AppUtils.isContentExist(AppUtils.getContentPah(id))){
	    	        		wpsJson=cursor.getString(cursor.getColumnIndex("TRACK_CONTENT"));
	    	        	}
	    	        	String rdBearJson=null;
	    	        	if(!AppUtils.isContentExist(AppUtils.getBearContentPah(id))){
		    	        	rdBearJson=cursor.getString(cursor.getColumnIndex("ROADBEARS"));
	    	        	}
	    	        
	    	        	 String mdBearJson=cursor.getString(cursor.getColumnIndex("MD_WPS"));
	    	        	 // Empty point JSON selects the constructor flagged true, given only the
	    	        	 // bear and MD JSON; otherwise the point JSON is passed as well.
	    	        	 if(TextUtils.isEmpty(wpsJson))
	    	        		  tr=new TrackRecord(id,true,rdBearJson,mdBearJson);
	    	        	 else
	    	        		 tr=new TrackRecord(id,null,wpsJson,rdBearJson,mdBearJson);
	    	        	tr.getTrackBean().setName(cursor.getString(cursor.getColumnIndex("NAME")));			        	
			        	tr.getTrackBean().setUserid(cursor.getInt(cursor.getColumnIndex("USERID")));
			        	tr.getTrackBean().setDescription(cursor.getString(cursor.getColumnIndex("DESC")));
			        	tr.getTrackBean().setComment(cursor.getString(cursor.getColumnIndex("COMMENT")));
			        	tr.getTrackBean().setStartTime(cursor.getLong(cursor.getColumnIndex("START_TIME")));
			        	tr.loadLastWp(cursor.getString(cursor.getColumnIndex("STARTWP")));
			        	tr.loadLastWp(cursor.getString(cursor.getColumnIndex("LASTWP")));			        	
			        	tr.setMaxRdistWpJson(cursor.getString(cursor.getColumnIndex("MAX_RDWP")));
			        	tr.getTrackBean().setMaxR(cursor.getFloat(cursor.getColumnIndex("MAR_RD")));
			        	tr.getTrackBean().setEndTime(cursor.getLong(cursor.getColumnIndex("END_TIME")));
			        	tr.getTrackBean().setCreatTime(cursor.getLong(cursor.getColumnIndex("CREATE_TIME")));
			        	tr.getTrackBean().setDistance(cursor.getFloat(cursor.getColumnIndex("DISTANCE")));	
			        	tr.getTrackBean().seteDownDist(cursor.getFloat(cursor.getColumnIndex("EDOWN")));
			        	tr.getTrackBean().seteUpDist(cursor.getFloat(cursor.getColumnIndex("EUP")));
			        	tr.getTrackBean().setTopSpeed(cursor.getFloat(cursor.getColumnIndex("TOPSPEED")));
			        	tr.getTrackBean().setPauseTime(cursor.getLong(cursor.getColumnIndex("PAUSE_TIME")));
			        	tr.getTrackBean().setSvrNumber(cursor.getInt(cursor.getColumnIndex("SVRNUMBER")));
			    		tr.getTrackBean().setIsCheckedIn(cursor.getInt(cursor.getColumnIndex("CHECKEDIN")));
			    		tr.getTrackBean().setLastdbTime(cursor.getLong(cursor.getColumnIndex("LAST_UPDATETIME")));
			    		tr.getTrackBean().setStatus(RecordStatus.valueOf(cursor.getInt(cursor.getColumnIndex("STATUS"))));
			    		tr.getTrackBean().setOffTime(cursor.getLong(cursor.getColumnIndex("OFF_TIME")));
			    		tr.getTrackBean().setGpsSpan(cursor.getInt(cursor.getColumnIndex("GPS_SPAN")));
			    		tr.getTrackBean().setType(ActivityType.valueOf(cursor.getInt(cursor.getColumnIndex("TYPE"))));
			    		tr.getTrackBean().setSportTime(cursor.getLong(cursor.getColumnIndex("SPORT_TIME")));
			    		tr.getTrackBean().setBurn(cursor.getFloat(cursor.getColumnIndex("CALORIES")));
			    		tr.getTrackBean().setCreator(cursor.getString(cursor.getColumnIndex("CREATOR")));
			    		tr.getTrackBean().setSrc(cursor.getString(cursor.getColumnIndex("SRC")));
			    		tr.getTrackBean().setAvStatus(ItemStatus.valueOf(cursor.getInt(cursor.getColumnIndex("AV_STATUS"))));
			    		// Caching stores the new LAST_UPDATETIME in the bean, which is what the
			    		// freshness check above compares on the next call.
			    		app.getTrackCache().put(trackId, tr);
	    	        } 
	        	}catch (Exception e) {
	        		AppUtils.logStackTrace(e,"com.elderix");
	        	}finally {
					if (cursor != null && !cursor.isClosed()) {
					  	cursor.close(); 
					  }
				}
	       }        
	       return tr;
	    }

	/**
	 * Gathers up to lastNumber of the most recent non-deleted tracks, excluding copies and GPX
	 * imports, into the statistics' last stack. When a stack exists, only tracks started after its
	 * end are read; more than five rows start a fresh TypeStatistics instead of adding to the old
	 * one.
	 */
	protected void loadRecentStatistics(int lastNumber){
		TypeStatistics lastStack=app.statistics.getLastStrack();			
			        
		 columns = new String[]{"_id",				
					"NAME",					
					"USERID",
					"START_TIME",
					"END_TIME",
					"DISTANCE",
					"EDOWN",
					"EUP",
					"TOPSPEED",
					"SPORT_TIME",
					"PAUSE_TIME",
					"STATUS",
					"OFF_TIME",
					"MAR_RD",
					"TYPE",
					"LAST_UPDATETIME",
					"CALORIES",
					"AV_STATUS",
					"SVRNUMBER"
					};		
		 	Uri uri;
			Cursor cursor=null;
			String selection=avStatusFilter+" and TYPE!="+ActivityType.COPY;
			selection+=nonGpxTypeFilter;
			if(lastStack!=null)
				selection+=" and START_TIME > "+lastStack.getEnd();
			// LIMIT is appended to the sort order, so the row cap relies on the sort order being
			// placed last in the provider's SQL.
			String sortOrder="START_TIME DESC ";
			String limit=" LIMIT "+lastNumber;
			
			uri = TrackProvider.URI_TRACKS;
			cursor = resolver.query(uri,columns,selection,null,sortOrder+limit);
			if(cursor!= null){
				
				// No matching rows leaves the last stack untouched.
				if(cursor.getCount()==0){
					if (cursor != null && !cursor.isClosed()) {
						cursor.close(); 
					  }

					return;
				} else {
					if(cursor.getCount()>5) lastStack=new TypeStatistics();
				}
		 	
				try{
					cursor.moveToFirst();
				
					while (!cursor.isAfterLast()) {
						
						float topSpd=cursor.getFloat(cursor.getColumnIndex("TOPSPEED"));
						Statics_bean stb=new Statics_bean();					
										stb.setTrackid(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
										stb.setSvrNo(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("SVRNUMBER"))));
										stb.setName(cursor.getString(cursor.getColumnIndex("NAME")));
										stb.setUserid(cursor.getInt(cursor.getColumnIndex("USERID")));
										stb.setStartTime(cursor.getLong(cursor.getColumnIndex("START_TIME")));
										stb.setMaxR(cursor.getFloat(cursor.getColumnIndex("MAR_RD")));
										stb.setEndTime(cursor.getLong(cursor.getColumnIndex("END_TIME")));
										stb.setDist(cursor.getFloat(cursor.getColumnIndex("DISTANCE")));
										stb.seteDownDist(cursor.getFloat(cursor.getColumnIndex("EDOWN")));
										stb.seteUpDist(cursor.getFloat(cursor.getColumnIndex("EUP")));
										stb.setTopSpeed(topSpd);
										stb.setPause(cursor.getLong(cursor.getColumnIndex("PAUSE_TIME")));
										stb.setStatus(RecordStatus.valueOf(cursor.getInt(cursor.getColumnIndex("STATUS"))));
										stb.setOffTime(cursor.getLong(cursor.getColumnIndex("OFF_TIME")));
										stb.setSportTime(cursor.getLong(cursor.getColumnIndex("SPORT_TIME")));
										stb.setLastdbTime(cursor.getLong(cursor.getColumnIndex("LAST_UPDATETIME")));
										stb.setBurn(cursor.getFloat(cursor.getColumnIndex("CALORIES")));
										stb.setType(cursor.getInt(cursor.getColumnIndex("TYPE")));
										// Average speed is 3600 × distance / sport time, or 0 with
										// no sport time; e.g. distance 5000 over sport time
										// 1,800,000 gives 10.
										stb.setAvs(stb.getSportTime()>0?3600.0F*stb.getDist()/stb.getSportTime():0);
										lastStack.getSbs().put(stb.getTrackid(), stb);
										long totalTime=stb.getTotalTime();
										// Only tracks with a positive total time feed the stat
										// track.
										if(totalTime>0){
					    					lastStack.getStatTrack().setUpDistE(cursor.getFloat(cursor.getColumnIndex("EUP")));
					    					lastStack.getStatTrack().setTopSpeed(cursor.getFloat(cursor.getColumnIndex("TOPSPEED")));
					    					lastStack.getStatTrack().setPause(cursor.getLong(cursor.getColumnIndex("PAUSE_TIME")));
					    					lastStack.getStatTrack().setOffTime(cursor.getLong(cursor.getColumnIndex("OFF_TIME")));
					    					lastStack.getStatTrack().setDist(cursor.getFloat(cursor.getColumnIndex("DISTANCE")));
					    					lastStack.getStatTrack().setMaxR(cursor.getFloat(cursor.getColumnIndex("MAR_RD")));	    					
											lastStack.getStatTrack().setSportTime(cursor.getLong(cursor.getColumnIndex("SPORT_TIME")));										
											lastStack.getStatTrack().setBurn(cursor.getFloat(cursor.getColumnIndex("CALORIES")));
											float f=(cursor.getLong(cursor.getColumnIndex("SPORT_TIME"))>0)?
					    							3600.0F*cursor.getFloat(cursor.getColumnIndex("DISTANCE"))/cursor.getLong(cursor.getColumnIndex("SPORT_TIME"))
										    					:0;
										    // An average above the track's top speed is zeroed;
										    // the whole-time average that follows uses total time
										    // instead of sport time.
										    if(f>topSpd) f=0;
											lastStack.getStatTrack().setAvSpeed(f);
											f=3600.0F*cursor.getFloat(cursor.getColumnIndex("DISTANCE"))/totalTime;
											if(f>topSpd) f=0;
											lastStack.getStatTrack().setTavSpeed(f);
											lastStack.getStatTrack().setTotalTime(totalTime);
											// Rows arrive newest first, so after the loop end
											// holds the end time of the oldest counted track.
											lastStack.setEnd(stb.getEndTime());
										}										
										cursor.moveToNext();
					}		
					// The stack is stored only when the loop completes; an exception leaves the
					// previous stack in place.
					app.statistics.setLastStrack(lastStack);	
				}catch(Exception e){
					AppUtils.logStackTrace(e,"com.elderix");
				}finally {
					if (cursor != null && !cursor.isClosed()) {
					  	cursor.close(); 
					  }
				}
			}
	}
	/**
	 * Folds non-deleted tracks into per-type statistics, optionally for one type, reading rows in
	 * type then start order. A type's block of rows is closed when the type changes and again
	 * after the last row: the block's start and end span its start times, and computeStatTrack
	 * fills its stat track from that stat track's previous end up to now.
	 */
	protected void loadStatistics(long start,long end,int type,boolean isForceUpdate) {		
		if(app.statistics==null) app.initialStatistics();
		// Makes the load incremental: tracks started at or before the last time plus 100 are not
		// read again.
		long minStart=app.statistics.getLastTime()+100;
		TypeStatistics strack=new TypeStatistics();
		int curType=0;int LastType=type;
		columns = new String[]{
			        			"_id",		
			        			"NAME",			 
			        			"USERID",
			        			"START_TIME",
			        			"END_TIME",
			        			"DISTANCE",
			        			"EDOWN",
			        			"EUP",
			        			"TOPSPEED",
			        			"SPORT_TIME",
			        			"PAUSE_TIME",
			        			"STATUS",
			        			"OFF_TIME",
			        			"MAR_RD",
			        			"TYPE",
			        			"LAST_UPDATETIME",
			        			"CALORIES",
			        			"CREATOR",
			        			"SRC",
			        			"AV_STATUS",
			        			"SVRNUMBER",
			        			"LASTWP"
			        			};	
		   
		 	Uri uri;
			Cursor cursor=null;
			
			String selection;
			uri = TrackProvider.URI_TRACKS;
			String strType="";
			// A typed load treats a null TYPE as 1; a negative type reads all types.
			if(type>=0) strType=" and ifnull(TYPE,1) = "+type;
			selection=avStatusFilter+" and START_TIME > "+minStart+" and START_TIME < "+end+strType;			
			String orderBy="TYPE,START_TIME";			
			cursor = resolver.query(uri,columns,selection,null,orderBy);
		if(cursor!= null){
			if(cursor.getCount()==0){				
				if (cursor != null && !cursor.isClosed()) {
					cursor.close(); 
				  }
				return;
			}
			// earlistTime and latestTime span the whole query; statStart and statEnd span only the
			// current type and are reset on each type change.
			long earlistTime=System.currentTimeMillis();
			long latestTime=0;
			long statStart=System.currentTimeMillis();
			long statEnd=0;	        	 		  
			try{
				cursor.moveToFirst();
				int trackId,lastTrackId=0;
				StatTrack maxAvTrack;
				while (!cursor.isAfterLast()) {
					curType=cursor.getInt(cursor.getColumnIndex("TYPE"));
					trackId=Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
					// The first row picks up the existing statistics for its type, or a new one,
					// so rows add to what earlier loads gathered.
					if(cursor.getPosition()==0){
							LastType=curType;
				       		strack=app.statistics.getStatisticsTracks().get(curType);
				       		
				       		if(strack==null)
				  	 		strack=new TypeStatistics();				  	 		
					}		
					else
						// rows are ordered by type, so a type change closes the previous type's statistics
						if(LastType!=curType){
							strack.setStart(statStart);
							strack.setEnd(statEnd);
							strack.setType(LastType);
							maxAvTrack=computeStatTrack(strack.getStatTrack(),strack.getStatTrack().getEnd() ,System.currentTimeMillis(),LastType);
							strack.setStatTrack(maxAvTrack);
							app.statistics.setMaxAvStat(maxAvTrack);
							app.statistics.getStatisticsTracks().put(LastType, strack);
							strack=app.statistics.getStatisticsTracks().get(curType);
				    		if(strack==null)
				    			strack=new TypeStatistics();
				    		LastType=curType;
				    		statEnd=0;
				    		statStart=System.currentTimeMillis();	
						}
					
					Track_bean tb=new Track_bean();
		    		tb.setTrackId(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
		    		tb.setSvrNumber(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("SVRNUMBER"))));
		    		tb.setName(cursor.getString(cursor.getColumnIndex("NAME")));
		    		tb.setUserid(cursor.getInt(cursor.getColumnIndex("USERID")));
		    		tb.setStartTime(cursor.getLong(cursor.getColumnIndex("START_TIME")));
		    		tb.setMaxR(cursor.getFloat(cursor.getColumnIndex("MAR_RD")));
		    		tb.setEndTime(cursor.getLong(cursor.getColumnIndex("END_TIME")));
		    		tb.setDistance(cursor.getFloat(cursor.getColumnIndex("DISTANCE")));
		    		tb.seteDownDist(cursor.getFloat(cursor.getColumnIndex("EDOWN")));
		    		tb.seteUpDist(cursor.getFloat(cursor.getColumnIndex("EUP")));
		    		tb.setTopSpeed(cursor.getFloat(cursor.getColumnIndex("TOPSPEED")));
		    		tb.setPauseTime(cursor.getLong(cursor.getColumnIndex("PAUSE_TIME")));
		    		tb.setStatus(RecordStatus.valueOf(cursor.getInt(cursor.getColumnIndex("STATUS"))));
		    		tb.setOffTime(cursor.getLong(cursor.getColumnIndex("OFF_TIME")));
		    		tb.setSportTime(cursor.getLong(cursor.getColumnIndex("SPORT_TIME")));
		    		tb.setLastdbTime(cursor.getLong(cursor.getColumnIndex("LAST_UPDATETIME")));
		    		tb.setBurn(cursor.getFloat(cursor.getColumnIndex("CALORIES")));
		    		tb.setCreator(cursor.getString(cursor.getColumnIndex("CREATOR")));
		    		tb.setSrc(cursor.getString(cursor.getColumnIndex("SRC")));
		    		tb.setType(ActivityType.valueOf(curType));
		    		Waypoint wpobj=new Waypoint(cursor.getString(cursor.getColumnIndex("LASTWP")));
		    		tb.setLastWp(wpobj);
		    		Statics_bean stb=new Statics_bean(tb);
		    		if(earlistTime>stb.getStartTime()) earlistTime=stb.getStartTime();
		    		if(latestTime<stb.getStartTime()) latestTime=stb.getStartTime();
		    		if(statStart>stb.getStartTime()) statStart=stb.getStartTime();
		    		if(statEnd<stb.getStartTime()) statEnd=stb.getStartTime();
		    		// A track id already present in this type is merged into statistics instead of
		    		// added, so sbs and the id chain do not hold it twice.
		    		if(strack.getSbs().containsKey(stb.getTrackid())){
		    			app.statistics.mergeTrack(new TrackRecord(tb));
		    		}
		    		else{
		    			strack.getSbs().put(stb.getTrackid(), stb);
		    			// trackIds links each id to the one read just before it; lastTrackId is
		    			// not reset between types, so the chain runs across the whole query,
		    			// starting from 0.
		    			strack.getTrackIds().put(trackId,lastTrackId);
		    			lastTrackId=trackId;
		    			// Ends as the id of the last row read; refreshStatistics uses it for the
		    			// TRACKS sequence.
		    			app.statistics.setLastTrackId(trackId);
		    			if(tb.getSvrNumber()>0) app.statistics.getExistedSvrNos().add(tb.getSvrNumber());
		    		}
		    		cursor.moveToNext();
				}
				// Closes the final type block as a type change would, using curType from the last
				// row.
				maxAvTrack=computeStatTrack(strack.getStatTrack(),strack.getStatTrack().getEnd(),System.currentTimeMillis(),curType);
				strack.setStart(statStart);
				strack.setEnd(statEnd);
				strack.setType(curType);
				strack.setStatTrack(maxAvTrack);
				
				// First and last time come from this query's rows only, and the next load starts
				// after the newest start time read here.
				app.statistics.setFirstTime(earlistTime);
				app.statistics.setLastTime(latestTime);	
				// Only unfiltered loads add the row count to cnt.
				if(type<0)app.statistics.setCnt(app.statistics.getCnt()+cursor.getCount());
				  // A normal load publishes the final block's stat track as the max-average stat;
				  // a forced load instead makes sure the requested type is in the used-type list,
				  // with count 1.
				  if(!isForceUpdate) 
					  app.statistics.setMaxAvStat(maxAvTrack);
			      else
					  if(!app.statistics.typeExitsInTypeUsedLst(type)) {
						 CItem citem=new CItem(String.valueOf(type),ActivityType.valueOf(type).toCHString());
						 citem.setCnt(1);
						 app.statistics.getTypeUsedLst().add(citem);			 }
				// The final block is stored only when it holds at least one track.
				if(strack.getSbs().size()>0) 
					app.statistics.getStatisticsTracks().put(curType, strack); 
					
			}catch(Exception er){
				AppUtils.logStackTrace(er,"com.elderix");
			}finally {
				if (cursor != null && !cursor.isClosed()) {
				  	cursor.close(); 
				  }
			}
		}			
	}
	/**
	 * Fills statTrack from non-deleted, non-GPX tracks of one type started between start and end
	 * inclusive; here a null TYPE counts as 0. Each row with a positive total time calls every
	 * setter, so how rows combine is up to StatTrack's setters.
	 */
	protected StatTrack computeStatTrack(StatTrack statTrack,long start,long end,int type){
			columns = new String[]{
					"_id",
					"DISTANCE",
					"EDOWN",
					"EUP",
					"TOPSPEED",
					"SPORT_TIME",
					"PAUSE_TIME",
					"OFF_TIME",
					"MAR_RD",
					"CALORIES",
					"START_TIME",
					"END_TIME",
					"AV_STATUS",
					"LASTWP"
			 };
			
			Uri uri;
			Cursor cursor=null;

			uri = TrackProvider.URI_TRACKS;
			String selection=avStatusFilter+" and START_TIME >= "+start+" and START_TIME <= "+end+" and ifnull(TYPE,0) = "+type;   		
			selection+=nonGpxTypeFilter;
			cursor = resolver.query(uri,columns,selection,null,null);
			statTrack.setType(type);
			if(cursor!= null){
				
				try{
					cursor.moveToFirst();					
					long totalTime,totalTime1;
					while (!cursor.isAfterLast()) {
						// Total time is the smaller of sport+off+pause and end−start; e.g.
						// 3000+200+300 = 3500 against 3400 gives 3400.
						totalTime=cursor.getLong(cursor.getColumnIndex("SPORT_TIME"))+cursor.getLong(cursor.getColumnIndex("OFF_TIME"))+cursor.getLong(cursor.getColumnIndex("PAUSE_TIME"));
						totalTime1=cursor.getLong(cursor.getColumnIndex("END_TIME"))-cursor.getLong(cursor.getColumnIndex("START_TIME"));	
						totalTime=totalTime>totalTime1?totalTime1:totalTime;
						float topSpd=cursor.getFloat(cursor.getColumnIndex("TOPSPEED"));
						
						if(totalTime>0){
							statTrack.setUpDistE(cursor.getFloat(cursor.getColumnIndex("EUP")));
							statTrack.setTopSpeed(cursor.getFloat(cursor.getColumnIndex("TOPSPEED")));
							statTrack.setPause(cursor.getLong(cursor.getColumnIndex("PAUSE_TIME")));
							statTrack.setOffTime(cursor.getLong(cursor.getColumnIndex("OFF_TIME")));
							statTrack.setDist(cursor.getFloat(cursor.getColumnIndex("DISTANCE")));
							statTrack.setMaxR(cursor.getFloat(cursor.getColumnIndex("MAR_RD")));	    					
							statTrack.setSportTime(cursor.getLong(cursor.getColumnIndex("SPORT_TIME")));										
							statTrack.setBurn(cursor.getFloat(cursor.getColumnIndex("CALORIES")));
							statTrack.setStart(cursor.getLong(cursor.getColumnIndex("START_TIME")));	
							statTrack.setEnd(cursor.getLong(cursor.getColumnIndex("END_TIME")));
							Waypoint wpobj=new Waypoint(cursor.getString(cursor.getColumnIndex("LASTWP")));
							// Elevation range and climb and descent distances come from the
							// waypoint stored as LASTWP.
							statTrack.setMaxEle(wpobj.getWb().getMaxEle());
							statTrack.setMinEle(wpobj.getWb().getMinEle());
							statTrack.setUpDist(wpobj.getWb().getUpDist());
							statTrack.setDownDist(wpobj.getWb().getDownDist());
							
							long sptime=cursor.getLong(cursor.getColumnIndex("SPORT_TIME"));
							float distance=cursor.getFloat(cursor.getColumnIndex("DISTANCE"));
							float f=(sptime>0)?3600.0F*distance/sptime:0;
							if(f>topSpd) f=0;
							statTrack.setAvSpeed(f);							
							f=3600.0F*distance/totalTime;
							if(f>topSpd) f=0;
							statTrack.setTavSpeed(f);
							
							statTrack.setTotalTime(totalTime);
							// Time per km is 1000 × sport time / distance, set only for distances
							// above 100; e.g. 1,800,000 over 5000 gives 360,000.
							if(sptime>0 && distance>100) statTrack.setMinTimeKm((long)(1000*sptime/distance));							
						}					
						cursor.moveToNext();			
					}				
				}catch(Exception e){
					AppUtils.logStackTrace(e,"com.elderix");
				}finally {
					if (cursor != null && !cursor.isClosed()) {
					  	cursor.close(); 
					  }
				}
			}	
			return statTrack;
	}

	/**
	 * Counts non-deleted tracks per type, highest count first, and appends each type not yet in
	 * the used-type list together with its count. Types already listed keep their earlier count,
	 * and GPX is never added.
	 */
	void loadTypeUsedList(){
		String TYPES_COUNT="tpes_cnt";
		columns = new String[] {"TYPE","COUNT(*) AS "+TYPES_COUNT};		   
		// closes the provider's WHERE parentheses to append a GROUP BY
		String cnttypeSelection="0==0) GROUP BY (TYPE";
		String selection=avStatusFilter+" and "+cnttypeSelection;
		// Sorts on the COUNT alias defined in columns.
		String sortOrder=TYPES_COUNT+" DESC ";
		Cursor cursor=null;
		Uri uri=TrackProvider.URI_TRACKS;
		boolean exist=false;
		cursor = resolver.query(uri,columns,selection,null,sortOrder);
		if(cursor!=null){	        	 		  
	    	try{
	    		
			    if(app.statistics==null) app.initialStatistics(); 
			    cursor.moveToFirst();
			    while (!cursor.isAfterLast()) {
			    	// Column 0 is TYPE and column 1 the count, following their order in columns.
			    	if(cursor.getInt(0)!=ActivityType.GPX.toInt()){
				    	CItem citem=new CItem(cursor.getString(0),ActivityType.valueOf(cursor.getInt(0)).toCHString());
				 		exist=false;
				 		for(CItem i:app.statistics.getTypeUsedLst()){
				 			if(Integer.valueOf(i.getId())==Integer.valueOf(citem.getId())) {
				 				exist=true;
				 				break;
				 			}
				 		}
				 		if(!exist) {
				 			citem.setCnt(cursor.getInt(1));
				 			app.statistics.getTypeUsedLst().add(citem);	
				 		}
				 	}
			 		cursor.moveToNext();
			    }			
	    	}catch(Exception e){
	    		AppUtils.logStackTrace(e,"com.elderix");
	    	}finally {
	    		if (cursor != null && !cursor.isClosed()) {
	    		  	cursor.close(); 
	    		  }
	    	}
	    }
	}

	/**
	 * Appends footprints to the statistics' point list from two sources: geo rows of TYPE 5
	 * updated since lastGeo, each with the number of track_geos rows linking to it, and points
	 * saved in BEARS_FILE. New entries take keys starting at the list's current size, so earlier
	 * entries stay. Requires app.statistics to be set.
	 */
	void loadGeoPoints(){
		String GEO_COUNT="geo_cnt";
		columns = new String[]  { "LAT", "LON","LAST_UPDATETIME"," (select count(*) from track_geos where GEO_ID =geos._id) "+GEO_COUNT };
		String selection="TYPE = 5";
		selection+=" and LAST_UPDATETIME > "+app.statistics.getLastGeo();
		int i=app.statistics.getGpList().size();
		Cursor cursor=null;
		long lastUpdate=app.statistics.getLastGeo();		
		
	    cursor = resolver.query(TrackProvider.URI_GEOS,
	    		columns, 
	    		selection, 
	    		null,
	    		null);

	    try{
				 if(cursor!= null){
					 cursor.moveToFirst();
					 while (!cursor.isAfterLast()) {
						 // Rows with a latitude or longitude of 0 or below are skipped and do not
						 // move lastGeo.
						 if(cursor.getDouble(0)>0 && cursor.getDouble(1)>0){
							 if(cursor.getLong(2)>lastUpdate)
								 lastUpdate=cursor.getLong(2);
							 app.statistics.getGpList().put(i, new GPItem(cursor.getInt(3),cursor.getDouble(0),cursor.getDouble(1),-1));
							 i++;
						 }
						 cursor.moveToNext();
					 }
					 // lastGeo becomes the newest timestamp among the accepted rows (or stays when
					 // none is), so the next query starts after it.
					 app.statistics.setLastGeo(lastUpdate);	
				 }
				 // points stored as "lat,lon;lat,lon;..."
				 String strWps=AppUtils.readSDFile(AppConfig.BEARS_FILE);
				 // An empty read ends the method without rewriting the file.
				 if(TextUtils.isEmpty(strWps)) return;
				 String [] strGP=strWps.split(";");
				 String [] strwp;
				 for(String str:strGP){
					  strwp=str.split(",");
					  // An entry whose first part is empty is skipped, and so is one whose second
					  // part is empty.
					  if(strwp.length==0 || TextUtils.isEmpty(strwp[0])) continue;
					  if(TextUtils.isEmpty(strwp[1])) continue;
					  GPItem gp=null;
					  // A number that fails to parse is logged and only that point is lost.
					  try{
						  gp=new GPItem(1,Double.valueOf(strwp[0]),Double.valueOf(strwp[1]),5);
						  if(gp!=null){
							  app.statistics.getGpList().put(i,gp);
							  i++;
						  }
								
					  }catch( NumberFormatException e ) {
						  AppUtils.logStackTrace(e,logTag);
					  }
				 }
				 // The file is emptied after reading so the same points are not added again on the
				 // next call.
				 AppUtils.writeSDFile(AppConfig.BEARS_FILE, "");
	    }catch(Exception e){
	    	AppUtils.logStackTrace(e,"com.elderix");
	    }finally {
	    	if (cursor != null && !cursor.isClosed()) { 
	    		cursor.close(); 
	    	}
	    }	
	}
	/**
	 * Rebuilds the category map, name to track ids, from active category rows (T2COL3 null or
	 * ACTIVE) sorted by name. Consecutive rows with the same name, compared ignoring case, are
	 * grouped, and a list is stored when the name changes or at the last row; e.g.
	 * (a,1),(a,2),(b,3) gives a→[1,2] and b→[3]. An empty result stores an empty map, and an
	 * exception keeps the old one.
	 */
	void loadCategories(){
		columns=new String[]{"T2COL1","T2COL2"};
		String selection="( ifnull(T2COL3,"+ItemStatus.ACTIVE+")=="+ItemStatus.ACTIVE+" OR T2COL3 = "+ItemStatus.ACTIVE+")";
		String sortOrder="T2COL1";
		Cursor cursor=null;
		Uri uri=TrackProvider.URI_CATEGORY;		
		cursor = resolver.query(uri,columns,selection,null,sortOrder);
		if(cursor!=null){	        	 		  
	    	try{			    
			    // Constructs TrackStatistics directly instead of calling initialStatistics as the
			    // other loaders do.
			    if(app.statistics==null) app.statistics=new TrackStatistics();
			    String lastCate="";
			    ArrayList<Integer> trackIds=new ArrayList<Integer>();
			    String cate;
			    HashMap<String,ArrayList<Integer>> mCategoryList=new HashMap<String,ArrayList<Integer>>();
			    cursor.moveToFirst();
			    while (!cursor.isAfterLast()) {
			    	cate=cursor.getString(0);		    	
			    	if(!TextUtils.isEmpty(lastCate) && !lastCate.equalsIgnoreCase(cate)){
			    		mCategoryList.put(lastCate, trackIds);			    		
			    		trackIds=new ArrayList<Integer>();
			    		
			    	}
				 	trackIds.add(cursor.getInt(1));
				 	lastCate=cate;
				 	if(cursor.isLast())
			    		mCategoryList.put(lastCate, trackIds);
			 		cursor.moveToNext();
			    }
			    app.statistics.setCategoryList(mCategoryList);
			    app.initialCates();
	    	}catch(Exception e){
	    		AppUtils.logStackTrace(e,"com.elderix");
	    	}finally {
	    		if (cursor != null && !cursor.isClosed()) {
	    		  	cursor.close(); 
	    		  }
	    	}
	    }
	}	
	/**
	 * Each track id maps to category names; one row (name, track id) is built per pair, and all
	 * rows go in one bulkInsert. The pending new-category list is cleared only when bulkInsert
	 * does not throw, so a failed batch stays for the next update intent.
	 */
	void insertCategories(HashMap<Integer, ArrayList<String>> mCategoryList){
		if(mCategoryList!=null){			
			ContentValues [] values=new ContentValues[mCategoryList.size()];
			List<ContentValues> valueList=new ArrayList<ContentValues>();
			ContentValues value;
			ArrayList<String> itemList;
			for(int id:mCategoryList.keySet()){
				itemList=mCategoryList.get(id);
				if(itemList!=null)
				for(String key:itemList){
					value=new ContentValues();
					value.put("T2COL1", key);
					value.put("T2COL2", id);
					valueList.add(value);
				}	
			}
			try{
				resolver.bulkInsert(TrackProvider.URI_CATEGORY, valueList.toArray(values));
				app.getNewCategoryList().clear();
			}catch(Exception e){
				AppUtils.logStackTrace(e,"com.elderix");
			}
		}		
	}
	/**
	 * Deletes each (name, track id) pair with bound arguments, one call per pair; failures are
	 * logged and counted, and the pending delete list is cleared only when every delete succeeded,
	 * so after a failure the whole list is tried again next time.
	 */
	void deleteCategories(HashMap<Integer, ArrayList<String>> mCategoryList){
		if(mCategoryList!=null){
			String selection;
			String [] selectionArgs=new String[2];	
			int errCnt=0;
			for(int id:mCategoryList.keySet()){
				if(mCategoryList.get(id)!=null)
				for(String key:mCategoryList.get(id)){
					selection="T2COL1=? and T2COL2=?";
					selectionArgs[0]=key;
					selectionArgs[1]=String.valueOf(id);
					try{
						resolver.delete(TrackProvider.URI_CATEGORY,selection,selectionArgs);
					}catch(Exception e){
						AppUtils.logStackTrace(e,"com.elderix");
						errCnt++;
					}
				}
			}
			if(errCnt==0) app.getDelCategoryList().clear();
		}	
	}

	/**
	 * Copies a track's availability status to every category row of that track; a track with no
	 * category rows updates nothing and is logged as an error.
	 */
	protected void updateTrackStatus(int trackId,int status){  
		ContentValues values = new ContentValues();		
		values.put("T2COL3", status);
		int ct=0;
		String selection="T2COL2=="+trackId;
		ct=resolver.update(TrackProvider.URI_CATEGORY, values, selection, null);		
		if(ct==0) Log.e("com.elderix", logTag+" 没有可匹配更新。"); 
	}
	
	/**
	 * Writes each positive server number to its track row with a fresh LAST_UPDATETIME and mirrors
	 * it into the cached record, skipping zero or negative numbers. The cached bean keeps its old
	 * db time, so the next loadTrack rebuilds that record from the row.
	 */
	protected void updateSvrNumbers(Map<Integer,Integer> ids){
		if(ids!=null){			
			ContentValues values = new ContentValues();
			int svrNo;
			for(int id:ids.keySet()){
				svrNo=ids.get(id);
				svrNo=ids.get(id);
				if(svrNo>0){					
					values.put("SVRNUMBER", svrNo);					
					values.put("LAST_UPDATETIME",System.currentTimeMillis());
					updateTrack(TrackProvider.URI_TRACKS,values,id, null);
					TrackRecord tr=app.getTrackCache().get(id);
					if(tr!=null)
						tr.getTrackBean().setSvrNumber(svrNo);
				}
			}
		}		
	}



	/**
	 * Reads the counter SQLite keeps in sqlite_sequence for an AUTOINCREMENT table, straight from
	 * the database rather than through the provider; -1 means that table has no row.
	 */
	int getTableSeq(String tableName){
		int seq=-1;
		Cursor cursor=null;
		String sql="select seq from sqlite_sequence where name=?";
		SQLiteDatabase sqlitedb=TrackProvider.getTracksDB();
		cursor=sqlitedb.rawQuery(sql, new String []{tableName});		
		if(cursor!=null)
		try{
			if (!cursor.moveToFirst()) return -1;		
			seq=cursor.getInt(cursor.getColumnIndex("seq"));	
		}catch (Exception e) {
			AppUtils.logStackTrace(e,"com.elderix");
		}finally {
			if (cursor != null && !cursor.isClosed()) {
			  	cursor.close(); 
			  }
		}
		return seq;
	}
	void updateTableSeq(String tableName,int seq){
		String s="update sqlite_sequence set seq="+seq+" where name='"+tableName+"'";
		String sql="update sqlite_sequence set seq=? where name=?";
		SQLiteDatabase sqlitedb=TrackProvider.getTracksDB();
		sqlitedb.execSQL(sql,new Object []{seq,tableName});		
	}
	/**
	 * Adds the counter row for a table that has none yet; refreshStatistics calls it only after
	 * getTableSeq returned -1.
	 */
	void insertTableSeq(String tableName,int seq){
		String sql="insert into sqlite_sequence(name,seq) values(?,?)";
		SQLiteDatabase sqlitedb=TrackProvider.getTracksDB();
		sqlitedb.execSQL(sql,new Object []{tableName,seq});		
	}
	@Override
	public void onDestroy() {	
		super.onDestroy();
	}
}
