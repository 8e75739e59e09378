/*
 * Replays a stored track on an IntentService worker thread as a timed series of Location objects.
 * onHandleIntent takes the track id from the intent and, if it still matches the application's
 * playback id, preparePlayback waits for that track to become current, indexes its road waypoints
 * by cumulative distance and passes the track segment to playWaypoints. Each waypoint becomes a
 * location broadcast to the UI, and optionally fed to LocationService, with road-book voice
 * prompts, seeking and pausing. Coordination with the rest of the app runs through flags on the
 * application object: playbackTrackId, playing, playbackStopped, playbackPaused and seekDistance.
 */
package com.elderix.mb.android.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ActivityType;
import unnamed.TrackPointType;

public class TrackPlaybackService extends IntentService {

	private Intent locationIntent;

	public static final String	SERVICE_ACTION = "com.elderix.LOCATION_PLAYBACK_SERVICE";
	public static final String	PACKAGE_NAME = "com.elderix";

	
	protected EldeRixApplication app;
	/**
	 * -1 until an intent supplies an id; compared with app.playbackTrackId to detect that a
	 * different playback was requested.
	 */
	private int playbackTrackId=-1;
	public TrackPlaybackService(){
		super(SERVICE_ACTION);
		
		app = (EldeRixApplication)getApplication();
	}

	public TrackPlaybackService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (EldeRixApplication) super.getApplication();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without the extra, the id from an earlier intent handled by this instance is kept.
		if(intent.hasExtra(AppConfig.EXTRA_GET_CURRENT_TRACK_BY_ID))
			playbackTrackId= intent.getExtras().getInt(AppConfig.EXTRA_GET_CURRENT_TRACK_BY_ID);
		// A request whose id no longer matches the application's playback id does nothing.
		if(app.playbackTrackId==playbackTrackId){
			if(AppConfig.PLAYBACK_FEED_LOCATION_SERVICE){
				// One intent is reused for every fed location; only its "location" extra is
				// replaced.
				locationIntent=new Intent(this,LocationService.class);
			}
			preparePlayback();
		}
		
       
	}
	
	/**
	 * Keyed by cumulative distance, so road waypoints with equal distance overwrite one another
	 * and the later one wins; turn points look up their road-book entry here.
	 */
	private HashMap<Float, Waypoint_bean> waypointsByDistance;
	/**
	 * Blocks the worker thread, polling every 100 ms with no timeout, until the current track
	 * matches by local id or server number, or playback is stopped or moves to another id.
	 */
	void preparePlayback(){
		
		// wait until the track to play back is the current track
		while (!app.playbackStopped&&app.playbackTrackId==playbackTrackId&&
				app.getCurrentTrack().getTrackBean().getTrackId()!=
				app.playbackTrackId&&				
				app.getCurrentTrack().getTrackBean().getSvrNumber()!=
							app.playbackTrackId
				)
			try {
				Thread.sleep(100);
				// Refreshed from the cache on each poll; playWaypoints reads its track type.
				app.playbackTrack=app.getTrackCache().get(app.playbackTrackId);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		// Playback was stopped or replaced while waiting.
		if(app.playbackStopped||app.playbackTrackId!=playbackTrackId)return;
		waypointsByDistance = new HashMap<Float, Waypoint_bean>();
		ArrayList<Waypoint_bean> al2=app.getCurrentTrack().getTrackBean().getRoadWps();
		for(Waypoint_bean wb:al2){
			// A null road waypoint ends preparation, so nothing is played.
			if(wb==null)return;
		    
		    waypointsByDistance.put(wb.getSumDist(), wb);
		    
		}
		
	
		playWaypoints(app.getCurrentTrack().getTrackBean().getTrkseg());
		
	}

	/**
	 * Waypoints with a cumulative distance below this are skipped after a seek.
	 */
	int skipDistance=-1;
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	void playWaypoints(final ArrayList<Waypoint_bean> al){
		int i=0;
		Long lasttime=(long)0;
		float lastDist=0;
		float maxR=0;
		float lastspdDist=0;
		for(Waypoint_bean wb:al){
			if(!app.playing||app.playbackStopped)break;
			// If the playback id or the current track changed, the service is restarted for the
			// application's id and this pass ends.
			if((app.playbackTrackId!=this.playbackTrackId||
					app.getCurrentTrack().getTrackBean().getTrackId()!=
					app.playbackTrackId&&				
					app.getCurrentTrack().getTrackBean().getSvrNumber()!=
								app.playbackTrackId
					)){
				app.startPlayBackService(app.playbackTrackId);
				return;
			}

	    	if(wb!=null)
	    	 {
	    		//give preference to sequential action
	    		if(app.seekDistance>-1){
	    			// Example: seeking to 5000 while at a waypoint at 5200 stores 5000 as
	    			// skipDistance, clears the seek and replays the list from the start, so every
	    			// point before 5000 is skipped.
	    			if(wb.getSumDist()>app.seekDistance){
	    				skipDistance=app.seekDistance;
	    				app.seekDistance=-1;
	    		    	playWaypoints(al);
	    		    	return;
	    		    	
	    			}
	    		
	    		}
	    			
	    		if((wb.getSumDist()<skipDistance
	    			)
	    			){
	    			continue;
	    		}else if(wb.getSumDist()<app.seekDistance){
	    			skipDistance=app.seekDistance;
	    			app.seekDistance=-1;
	    			continue;
	    		}
	    		
	    		// The first played point seeds both baselines; later points earlier in time or
	    		// distance are dropped.
	    		lasttime=lasttime==0?wb.getTime():lasttime;
	    		lastDist=lastDist==0?wb.getSumDist():lastDist;
	    		if(wb.getTime()<lasttime||wb.getSumDist()<lastDist)continue;
	    		
	    		
	    		Location loc= new Location("gps");
	    		loc.setAltitude(wb.getElevation());
	    		loc.setLatitude(wb.getLatitude());
	    		loc.setLongitude(wb.getLongitude());
	    		// Waypoint speed is in km/h; Location speed is in m/s.
	    		loc.setSpeed(wb.getSpeed()/3.6f);
	    		Bundle bd=new Bundle();
	    		bd.putLong("wptime", wb.getTime());
	    		bd.putLong("sptime", wb.getSportTime());
                bd.putLong("pausetime",  wb.getPauseTime());
                bd.putLong("offtime",  wb.getOfftime());
                bd.putFloat("dist", wb.getSumDist());
                // Distance from the track's start waypoint; maxR keeps the largest so far and goes
                // into the extras divided by 1000.
                double r=AppUtils.getDistanceFromXtoY(wb.getLatitude(),
    		    		wb.getLongitude(), 
    		    		app.getCurrentTrack().getStartWp().getWb().getLatitude(),app.getCurrentTrack().getStartWp().getWb().getLongitude());
                maxR=maxR<r?(float)r:maxR;
                bd.putFloat("maxR", maxR/1000.0f);
	    		
	    			//tts
	    			if(AppConfig.NAVI_VOICE_LEVEL<2&&wb.getTurnFlag()!=TrackPointType.NORMAL&&!app.navigationMuted){
	    				Waypoint_bean bear= waypointsByDistance.get(wb.getSumDist());
	    		        if(bear!=null){
	    				String geo=bear.getGeo()==null?"":
	    					"\u5230\u8fbe "+bear.getGeo().toString(",")+"\n\uff0c ";
	    				    String msg=geo+bear.getRoadBook().replace("\"", "")+(bear.getComment()==null?"":bear.getComment());
		    		        bd.putString(AppConfig.EXTRA_ROADBOOK_MSG,msg);
		    		        loc.setExtras(bd);
		    		        app.naviUI(loc,msg);
		    		        // At a nonzero voice level only the location part is spoken; the full
		    		        // message still goes to naviUI.
		    		        msg=(AppConfig.NAVI_VOICE_LEVEL!=0)?geo:msg;
			    			//will cut msgs (geo) in common case
		    		        if(lastspdDist!=lastDist)
		    		        	app.speech(msg,1);

		    		        // Speech is skipped while lastDist hasn't changed since the last
		    		        // spoken prompt.
		    		        lastspdDist=lastDist;
	    		        }
	
		    			
	    			}
	    	
				 // Set again here so points without a prompt also carry the extras.
				 loc.setExtras(bd);
				 // The waypoint time is overwritten with the current time below; the original
				 // stays in the "wptime" extra.
				 loc.setTime(wb.getTime());
				 // GPX tracks don't get the stored accuracy, and get the bearing only when it is
				 // positive.
				 if(app.playbackTrack.getTrackBean().getType()!=ActivityType.GPX){
					 loc.setAccuracy(wb.getAccuracy());
				 }
				 if(app.playbackTrack.getTrackBean().getType()!=ActivityType.GPX||
						 wb.getBearing()>0){
					 loc.setBearing(wb.getBearing());
				 }
				 loc.setTime(System.currentTimeMillis());
				 if(AppConfig.PLAYBACK_FEED_LOCATION_SERVICE){
					 locationIntent.putExtra("location",loc);
		             startService(locationIntent);
				 }
		        lasttime=wb.getTime();
		        lastDist=wb.getSumDist();
		        
		        i++;
		        try {
		        	if(!app.playing||app.playbackStopped)break;
		        	
	                	int cc=0;
                	  // hold while paused or while speech is still playing
                	  while (i>1&&
                		(app.playbackPaused
                		||AppConfig.ENABLE_DEFAULT&&
                    app.isSpeaking())
                        ){
                    	 // After the first point, playback holds in 500 ms steps while paused or
                    	 // while speech plays with ENABLE_DEFAULT; a stop breaks out.
                    	 Thread.sleep(500);
                    	 cc+=500;
                     	if(app.playbackStopped)break;
                      }
                // A fixed delay per point sets the pace; e.g. at 1000 ms, 60 points play per
                // minute whatever their recorded times.
                Thread.sleep((AppConfig.REFRESH_INTERVAL_MS));
	            
		        } catch (InterruptedException ignored) {
		        	ignored.printStackTrace();
	            }

			          // Broadcast after the delay, so each point reaches the UI once its wait is
			          // over.
			          Intent _Intent = new Intent();  
				        _Intent.setAction(AppConfig.ACTION_LOCATION_GOT); 
				        
				        _Intent.addCategory(Intent.CATEGORY_DEFAULT);
				        _Intent.putExtra(AppConfig.ACTION_NEW_LOCATION, loc);  
				        sendBroadcast(_Intent);  
	            
				if(AppConfig.PLAYBACK_SET_LAST_LOCATION){
					
					app.lastLocation=loc;
				}
	
	    	 }
	    	    
		}
		//playback finished-------------------
		if(app.playbackTrackId==this.playbackTrackId&&
				(app.getCurrentTrack().getTrackBean().getTrackId()==
				app.playbackTrackId||				
				app.getCurrentTrack().getTrackBean().getSvrNumber()==
							app.playbackTrackId)
				){
		
			// Marks playback finished, then sends a location with speed -1 as the end marker.
			app.playbackStopped=true;
			Location loc= new Location("playback");
			loc.setSpeed(-1);

			Intent _Intent = new Intent();  
			
	        _Intent.setAction(AppConfig.ACTION_LOCATION_GOT); 
	        _Intent.addCategory(Intent.CATEGORY_DEFAULT);
	        _Intent.putExtra(AppConfig.ACTION_NEW_LOCATION, loc);  
	        // one more location with negative speed marks the end of playback
	        sendBroadcast(_Intent); 
			
		}else {
			// The current track or the id changed, so playback restarts for the application's id.
			app.startPlayBackService(
					app.playbackTrackId);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

	}
	
	
}
