/*
 * Keeps a foreground service running while a recorded track exists, waking once a minute through
 * the system time-tick broadcast and switching GPS updates on and off. Setup runs in onCreate, and
 * again in handleIntent when the application's static wake lock is absent or not held: it resolves
 * the foreground methods, posts the ongoing notification, registers the tick receiver and takes
 * the wake lock. Later intents carry start-GPS, stop-GPS or tick commands, and a tick runs
 * checkGpsStatus, which decides from timestamps kept on the application object whether to request
 * or remove updates. The location listener filters incoming locations, sends recording ones to
 * LocationService and broadcasts them to the UI. onDestroy undoes the receiver, the foreground
 * state, the updates and the wake lock.
 */
package com.elderix.mb.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.R;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.receivers.TimeTickReceiver;
import com.elderix.mb.android.ui.Welcome;
import com.elderix.mb.android.utils.AppUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import unnamed.RecordStatus;
import unnamed.LogHolder;

public class TimtickService extends Service {

	/**
	 * Used both as the notification channel id and as the id passed to setChannelId.
	 */
	public static final String SERVICE_CLASS_NAME = "com.elderix.TimtickService";
	public static final String PACKAGE_NAME = "com.elderix";

	Handler handler;
	protected EldeRixApplication app;

	LocationManager locationManager;
	Location lastLocation;
	
	/**
	 * The same id is used to post the foreground notification and to cancel it in
	 * stopForegroundCompat.
	 */
	int notificationId=1;
	Notification notification;
	NotificationManager notificationManager;
	TimeTickReceiver timeTickReceiver;
	/**
	 * Counts tick commands and is reset to 0 on every third one, so statistics refresh once per
	 * three ticks.
	 */
	int noticeCount=0;
	final int tickInterval=5;
	/**
	 * Stays 0 until registerTimeTick runs; onDestroy treats a nonzero value as proof that the
	 * receiver is registered.
	 */
	long registerTime=0;
	private NotificationManager mNM;
	/**
	 * Resolved by reflection in getForegroundMethod; the start and stop methods are null where the
	 * platform lacks them, and setForeground is used instead.
	 */
	private Method mSetForegroundMethod;
	private Method mStartForegroundMethod;
	private Method mStopForegroundMethod;
	/**
	 * Argument arrays are reused on every reflective call and filled just before each invoke.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	/**
	 * Set by the foreground wrappers; onDestroy calls stopForegroundCompat only while this is
	 * true.
	 */
	boolean isForeground=false;
	
	/**
	 * Parameter lists matching setForeground(boolean), startForeground(int, Notification) and
	 * stopForeground(boolean) for the getMethod lookups.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] {  boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {  boolean.class};

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound, so binding returns null.
		return null;
	}

	/**
	 * Reached through onStartCommand for a plain start or a sticky restart (null intent), so
	 * location updates start with the service.
	 */
	@Override
	public void onStart(Intent intent,int startId) {
		// A null intent from a sticky restart skips command handling but still starts location
		// updates.
		if(intent!=null)
			handleIntent(intent);
		startLocationUpdates();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent carrying a command (start/stop GPS, tick) is only handled; a plain start or a
		// START_STICKY restart with a null intent goes through onStart.
		if (intent == null || intent.getExtras() == null)
			onStart(intent, startId);
		else
			handleIntent(intent);
		// START_STICKY has the system recreate the service after it is killed and redeliver a null
		// intent, which onStartCommand routes to onStart.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogHolder.getLogger().d(PACKAGE_NAME, "com.elderix.TimtickService... service TimtickService onCreate.....,");
	
		app = (EldeRixApplication) super.getApplication();
		// With no last track or while the app is stopping, nothing is set up and registerTime
		// stays 0, which onDestroy checks.
		if (!app.isLastTrackExist()||app.isStopping)return;
		
		 // Must run before showNotification, because startForegroundCompat uses the methods and
		 // the mNM manager resolved here.
		 getForegroundMethod();
		 try{
			
			 this.showNotification("\u89e6\u6478\u53ef\u663e\u793a\u5c0f\u9a74\u5b50", Welcome.class);
		    }catch (Exception e) {
		    	// A failure to post the notification is only logged; the receiver and wake lock
		    	// are still set up.
		    	AppUtils.logStackTrace(e,"com.elderix.TimtickService");
		    }
		timeTickReceiver=new TimeTickReceiver();
		registerTimeTick();
		acquireWakeLock();
	}

	void registerTimeTick(){
		IntentFilter timeTickfilter;
		timeTickfilter = new IntentFilter();
		timeTickfilter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(timeTickReceiver, timeTickfilter);
		registerTime=System.currentTimeMillis();
		String debugstring=" TimtickService Time Tick regist at: "+AppUtils.getFormatedTime(registerTime)+
				",  Application instance start time is:"+AppUtils.getFormatedTime(app.appStartTime)+
				",Time past:"+AppUtils.getTimeCnt(app.appStartTime-registerTime, true);
		LogHolder.getLogger().dLog(  "com.elderix.TimtickService",debugstring);
	}

	void unregisterTimeTick(){
		// Android throws IllegalArgumentException for a receiver that isn't registered, so callers
		// guard this with a null check or registerTime.
		unregisterReceiver(timeTickReceiver);
	}

	
	private void showNotification(String text,Class targetclass) {
	  Intent intent = new Intent(getApplicationContext(), targetclass);
	  // NEW_TASK is needed because the activity is started from a service context, not from an
	  // activity.
	  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  intent.putExtra("noani", "1");
	  // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
	  // replace its extras.
	  PendingIntent pIntent = PendingIntent.getActivity( getApplicationContext(),0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
	  Notification.Builder builder = new Notification.Builder(getApplicationContext());
	  // Channels exist from Android O; creating a channel whose id already exists makes no new
	  // channel, so repeated calls are harmless.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		  ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				  new NotificationChannel(SERVICE_CLASS_NAME, "\u8fd0\u52a8\u4e2d", NotificationManager.IMPORTANCE_LOW));
		  builder.setChannelId(SERVICE_CLASS_NAME);
	  }
	  notification = builder.setTicker(text).setSmallIcon(R.drawable.ic_launcher).setOngoing(true)
			  .setContentTitle("\u8fd0\u52a8\u4e2d").setContentText(text).setContentIntent(pIntent).build();
	  // Goes through the compat wrapper so the notification is tied to notificationId for the
	  // later cancel.
	  startForegroundCompat(notificationId, notification);
	 }
	
	void handleIntent(Intent intent){
		 if(intent!=null){
			 // Repeats onCreate's setup when a track exists and the application's static wake lock
			 // is null or not held.
			 if (app.isLastTrackExist()&&(EldeRixApplication.wakeLock==null||!EldeRixApplication.wakeLock.isHeld())
					 ){
			 getForegroundMethod();
			 try{
			 this.showNotification(
						 "\u89e6\u6478\u53ef\u663e\u793a\u5c0f\u9a74\u5b50",
						 Welcome.class);
			 }catch (Exception e) {
			    	AppUtils.logStackTrace(e,"com.elderix.TimtickService");
			    }
			 
			 
				// An existing receiver is unregistered before registering again, so the same
				// receiver is never registered twice.
				if (timeTickReceiver==null)
					timeTickReceiver=new TimeTickReceiver();
				else
					unregisterTimeTick();

				registerTimeTick();
				acquireWakeLock();
		 }
			 
	      // The extras are tested in this order, so only the first command present in an intent
	      // runs.
	      if(intent.hasExtra(AppConfig.EXTRA_START_GPS)){
	        	startLocationUpdates();
	        }else if(intent.hasExtra(AppConfig.EXTRA_STOP_GPS)){   
	        	stopLocationUpdates();
	        }else if(intent.hasExtra(AppConfig.EXTRA_TICK_UPDATE)){

	        	LogHolder.getLogger().dLog( 
	    	    		  PACKAGE_NAME,"com.elderix.TimtickService get notice to check gps.................., allower to update? EldeRixConstant.PV_BL_SAVE_POWER: "+AppConfig.DEFAULT_SAVE_POWER);

	        	// The power-saving constant gates the GPS on/off check; the tick counter below
	        	// runs either way.
	        	if(AppConfig.DEFAULT_SAVE_POWER){
	        		checkGpsStatus();
	        	}

        	    // Example: ticks one and two only increment; on tick three, 3 % 3 == 0, so the
        	    // counter resets and updateStatistics runs.
        	    noticeCount++;
        	    // refresh statistics on every third tick notice
        	    if(noticeCount%3==0){
        	    	noticeCount=0;
        	    	app.updateStatistics();
        	    }

	        }
		 }
     }
    
    void invokeMethod(Method method,Object[] methodArgs) {
	  try {
		  // Invokes the method on this service; invocation and access failures are logged, not
		  // rethrown.
		  method.invoke(this, methodArgs);
	  } catch (InvocationTargetException e) {
	    // Should not happen.
		  Log.w(PACKAGE_NAME, "Unable to invoke method", e);
	  } catch (IllegalAccessException e) {
	    // Should not happen.
		  Log.w(PACKAGE_NAME, "Unable to invoke method", e);
	  }
	}
    
    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
	void startForegroundCompat(int id, Notification notification) {
		// Set before the call, so it stays true even when the reflective call fails.
		isForeground=true;
		if (true) {
		    // If we have the new startForeground API, then use it.
			if (mStartForegroundMethod != null) {
				mStartForegroundArgs[0] = Integer.valueOf(id);
				mStartForegroundArgs[1] = notification;
				invokeMethod(mStartForegroundMethod, mStartForegroundArgs);
				return;
			}
		}

		// Fall back on the old API.
		mSetForegroundArgs[0] = Boolean.TRUE;
		// Older platforms: setForeground(true), then the notification is posted directly through
		// the manager.
		invokeMethod(mSetForegroundMethod, mSetForegroundArgs);
		mNM.notify(id, notification);
	}
	
	/**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
	void stopForegroundCompat(int id) {
		isForeground=false;
		// If we have the new stopForeground API, then use it.
		if (true) {
			if (mStopForegroundMethod != null) {
				// TRUE also removes the foreground notification.
				mStopForegroundArgs[0] = Boolean.TRUE;
				invokeMethod(mStopForegroundMethod, mStopForegroundArgs);
				return;
			}
		}

		// Fall back on the old API.  Note to cancel BEFORE changing the
		// foreground state, since we could be killed at that point.
		if (mNM != null) {
			mNM.cancel(id);
		    mSetForegroundArgs[0] = Boolean.FALSE;
		    invokeMethod(mSetForegroundMethod, mSetForegroundArgs);
		}
	}
    
    public void getForegroundMethod(){
    	
    	 // Fetched here so the fallback paths in both wrappers have a manager.
    	 mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	try {
    		// getMethod finds public methods, including those inherited from Service.
    		mStartForegroundMethod = getClass().getMethod("startForeground",
    		        mStartForegroundSignature);
    		mStopForegroundMethod = getClass().getMethod("stopForeground",
    		        mStopForegroundSignature);
    		} catch (NoSuchMethodException e) {
    		    // Running on an older platform.
    			mStartForegroundMethod = mStopForegroundMethod = null;
    			try {
    	        mSetForegroundMethod = getClass().getMethod("setForeground",
    	                mSetForegroundSignature);
    			} catch (NoSuchMethodException ee) {
    				// With neither API present this throws; onCreate and handleIntent call it
    				// outside their try blocks, so the exception propagates.
    				throw new IllegalStateException(
    	                "OS doesn't have Service.startForeground OR Service.setForeground!");
    			}
    	}
    }
    void checkGpsStatus() {
    	LogHolder.getLogger().dLog( 
  	    		  PACKAGE_NAME, 
  	    	"com.elderix.TimtickService app.isLastTrackExist():"+app.isLastTrackExist());

    	// Nothing is checked when no track exists or recording is paused.
    	if (!app.isLastTrackExist()||app.getRecordingTrack().getTrackBean().getStatus()==RecordStatus.PAUSED){	
    		return;
    	}
    	//restart service to get rid of bad location  
    	if(app.locationMonitorEnabled&&(
   			 (System.currentTimeMillis()-app.lastLocationTime)>(2*app.getGPS_REQUEST_SPAN()))){
   			// Example: with a request span of 5000 ms, more than 10000 ms since the last location
   			// starts LocationMornitorService while the monitor is enabled.
   			startService(new Intent(this, LocationMornitorService.class));
    	}
   		//restore in memory data of last tracking
   		if(app.isLastTrackExist()&&app.getExistTrackingID()>app.getRecordingTrack().getTrackBean().getTrackId()
   		){
   			// When the stored tracking id is greater than the recording track's id, the in-memory
   			// data of that tracking is reloaded.
   			app.restoreLastTracking();
   		}
    	
		// Location lost: the interval factor returns to 1, so any request below uses the base
		// INTERVAL_SHORT.
		if(app.isLostGps()){
			app.gpsIntervalFactor=1;
			// Taken once the app has run at least UPDATE_INTERVAL_MS and GPS was never stopped
			// (stop time ≤ 0) or was stopped no earlier than UPDATE_INTERVAL_MS before app start.
			if (((System.currentTimeMillis()-app.appStartTime)>=AppConfig.UPDATE_INTERVAL_MS)&&
				(( app.gpsStopTime<=0)||
				(app.appStartTime-app.gpsStopTime)<=AppConfig.UPDATE_INTERVAL_MS)){
				if(
						app.gpsStopped
						){
					
					// GPS was stopped while the location is lost, so updates are requested again.
					startLocationUpdates();
				}else{
						// Updates are re-requested when there is no track id and GPS has run
						// longer than five intervals, when GPS was stopped more than one interval
						// ago, or when neither timestamp is set.
						if((app.getRecordingTrack().getTrackBean().getTrackId()==0&&
							(System.currentTimeMillis()-app.gpsStartTime)>(AppConfig.UPDATE_INTERVAL_MS*5))||
							(app.gpsStopTime>0&&(System.currentTimeMillis()-app.gpsStopTime)>AppConfig.UPDATE_INTERVAL_MS)||
							(app.gpsStopTime==0&&app.gpsStartTime==0)	){
							
							startLocationUpdates();
						}else{
							// Otherwise, for a saved track with the monitor off, GPS that has run
							// longer than five intervals while the location is still lost is
							// switched off.
							long time2stop=(AppConfig.UPDATE_INTERVAL_MS*5);
							if(app.getRecordingTrack().getTrackBean().getTrackId()>0&&!app.locationMonitorEnabled&&app.gpsStartTime>0
									&&(System.currentTimeMillis()-app.gpsStartTime)>time2stop){
								stopLocationUpdates();
							}
						}
				}
			}else{
				// Too early in the app's run for the timed logic: an announcement is spoken when
				// the voice level is below 2, and updates are requested.
				if(AppConfig.GPS_VOICE_LEVEL<2)app.speech("\u6b63\u5728\u8fdb\u884c\u536b\u661f\u5b9a\u4f4d",0);
				startLocationUpdates();
			}
			
		}else {
			// With a location held, updates are requested only if the app reports no movement;
			// both timestamps are cleared, so a later loss hits the "neither timestamp set"
			// branch.
			if(app.isNotMoving()){
				startLocationUpdates();
			}
			app.gpsStartTime=0;
			app.gpsStopTime=0;
		}
		
    }
    
    private void acquireWakeLock() {
		// The isHeld check keeps this path to a single acquire, so the one release in
		// releaseWakeLock balances a reference-counted lock.
		PowerManager.WakeLock lock = EldeRixApplication.getLock(getApplicationContext());
		if (!lock.isHeld()) {
			lock.acquire();
		}

	}
	
	private void releaseWakeLock() {
		PowerManager.WakeLock lock = EldeRixApplication.getLock(getApplicationContext());
		// Releasing a counted lock that isn't held throws, hence the check.
		if (lock.isHeld())
			lock.release();
	}

    private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
        	
        	if(location!=null){
        		//record fix time
        		app.lastLocationTime=System.currentTimeMillis();
        		//bad accuracy or crawling speed
        		if((location.getAccuracy()>30||
        				location.getSpeed()<0.25)&&location.getSpeed()>0)location.setSpeed(0);
        		// The first location seeds lastLocation with itself, so the jump check below
        		// compares it against itself.
        		lastLocation=lastLocation==null?location:lastLocation;

        		// drop fixes whose speed jumps implausibly against the previous fix
        		if(
        				(!(location.getSpeed()>0)&&!AppConfig.FILTER_ZERO_SPEED)||
        				lastLocation==null||
        				!(
        					((lastLocation.getSpeed()>0&&location.getSpeed()>lastLocation.getSpeed()*2)||
        						(
        							lastLocation.getSpeed()==0&&
        							((app.getRecordingTrack().getTrackBean().getTopSpeed()>0&&
        								(location.getSpeed()>app.getRecordingTrack().getTrackBean().getTopSpeed()/3.6))||
        							(app.getRecordingTrack().getTrackBean().getTopSpeed()==0&&
        								(location.getSpeed()*3.6>30))
        							) ))
        					&&(location.getTime()-lastLocation.getTime())<AppConfig.INTERVAL_SHORT*4
        					&&location.getSpeed()>2*app.getRecordingTrack().getTrackBean().getAvs()/3.6
        				)
        				){
        					
        				// Reached when speed is not positive and zero-speed filtering is off, or
        				// when the location is not a jump; a jump needs all three of: a speed
        				// above double the previous one (or above the top speed, or 30 km/h when
        				// there is none, coming from rest), a gap under four short intervals, and
        				// a speed above twice the average. Example: previous 5 m/s, new 11 m/s,
        				// average 20 km/h (limit 11.11 m/s), so it is accepted.
        				if(app.firstLocation==null)app.firstLocation=location;
		                
			        // Only while recording is the location sent to LocationService and made the
			        // new comparison baseline; otherwise lastLocation keeps the older location.
			        if (app.getRecordingTrack().getTrackBean().getStatus()==RecordStatus.RECORDING){
		                Intent locationIntent=new Intent(app,LocationService.class);
		                locationIntent.putExtra("location", location);
		                startService(locationIntent);
		                lastLocation=location;
	                }
	                
				        	// The UI broadcast is sent only when AppUtils.canUpdateUI allows it.
				        	if(AppUtils.canUpdateUI(app)){
						        Intent _Intent = new Intent();  
						        _Intent.setAction(AppConfig.ACTION_LOCATION_GOT); 
						        _Intent.addCategory(Intent.CATEGORY_DEFAULT);
						        _Intent.putExtra(AppConfig.ACTION_NEW_LOCATION, location);  
						        sendBroadcast(_Intent);  
				        	}
						        
						        // Updated for every accepted location, whatever the recording
						        // status.
						        app.latestLocation=location;
        		}
	        	}
        }

		@Override
        public void onProviderDisabled(String provider) {
        	
        }

		@Override
        public void onProviderEnabled(String provider) {
          
        }

		@Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

		};
      
      void startLocationUpdates(){
    	  // A paused recording requests neither network nor GPS updates.
    	  if(app.getRecordingTrack().getTrackBean().getStatus()==RecordStatus.PAUSED)return;
    	   // The network request is made before the GPS check, so it is issued even when GPS is
    	   // off.
    	   app.startNetworkLocationRequest(false);
        	if(!AppUtils.isGpsEnabled(this)){
        		if(AppConfig.GPS_VOICE_LEVEL<2){ 
        			app.speech("\u8bf7\u5f00\u542f\u624b\u673a\u536b\u661f\u5b9a\u4f4d",1);
        		}
        	}
        	else {
        		// Takes the application's manager on first use; until then stopLocationUpdates
        		// skips removeUpdates.
        		if(locationManager==null)locationManager=app.locationManager;
        		
        		if (!AppConfig.DEFAULT_SAVE_POWER){
        			app.gpsIntervalFactor=1;
        		}
        		// Interval is INTERVAL_SHORT × gpsIntervalFactor, with the factor forced to 1 when
        		// power saving is off; distance 0; callbacks on the main looper. Requesting again
        		// with the same listener replaces the earlier request.
        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppConfig.INTERVAL_SHORT*app.gpsIntervalFactor
    		    		, 0, locationListener,Looper.getMainLooper());
        		// checkGpsStatus reads these timestamps to time the next start or stop.
        		app.gpsStopped=false;
		        app.gpsStopTime=0;
		       app.gpsStartTime=System.currentTimeMillis();
        	}
     }
      
      void stopLocationUpdates(){
  		if(locationManager!=null)locationManager.removeUpdates(locationListener);
  		// Mirrors startLocationUpdates: the stop time is set and the start time cleared.
  		app.gpsStopped=true;
  		app.gpsStartTime=0;
  		app.gpsStopTime=System.currentTimeMillis();
  		// The alarm is cancelled only when the app reports it cannot record.
  		if(!app.canRecord()){
  			app.cancelForceDbAlarm();
  		}
	}

	@Override
	public void onDestroy() {
		// onCreate skipped setup and the app is stopping, so only GPS is stopped; the receiver,
		// foreground state and wake lock were never taken.
		if(registerTime==0&& app.isStopping){
			stopLocationUpdates();
			return;
		}
		if(registerTime!=0){
			unregisterTimeTick();
		}
		// Leaves foreground only if a wrapper put the service there.
		if(isForeground) stopForegroundCompat(notificationId);
        stopLocationUpdates();
        releaseWakeLock();
	}
}
