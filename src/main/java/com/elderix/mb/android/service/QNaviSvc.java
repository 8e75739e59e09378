/*
 * Runs a started, unbindable Android service that walks a recorded track's road waypoints in order
 * on a background thread. As the last known location nears each waypoint, it announces the turn
 * and road-book text by speech, vibration and UI messages. A start intent with the
 * proximity-navigation extra resets shared state, builds a grid index of track points on a second
 * thread, and launches the navigation thread. The static navThread names the live thread, so a
 * restart retires the old one at its next status check. Remaining distances, sleep lengths and
 * off-route checks all read app.lastLocation and a cached average speed; the service stops when
 * the status check finds the track, recording or simulation no longer active.
 */
package com.elderix.mb.android.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;

import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.TrackRecord;
import unnamed.RecordStatus;
import unnamed.TrackPointType;

/**
 * 导航助手 剩余路程计算：当前位置与下一个导航点的距离减去该导航点的提示距离，再减去若干检测间隔内行驶的距离。
 */
public class QNaviSvc extends Service {

	public static final String SERVICE_ACTION = "com.elderix.qnaviSvc";

	public static final String PACKAGE_NAME = "com.elderix";

	private Vibrator vibrator;
	/**
	 * Bounds for calcSleepTime, set by each navigation thread: computed sleeps at or below the
	 * minimum (five check intervals) become 0, and longer ones are capped at 60000 ms, or 120000
	 * ms when the track's check-in flag is 0.
	 */
	private int minSleepTime;
	private int maxSleepTime;

	/**
	 * Track id captured when navigation starts; checkNavStatus stops the service once
	 * app.naviTrackId no longer equals it.
	 */
	private int trackId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is driven only through start
		// intents.
		return null;
	}

	@Override
	public void onCreate() {

		// app must be set here because handleStartIntent and every helper read shared navigation
		// state from it.
		app = (EldeRixApplication) getApplication();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStartIntent(intent);
		// With START_STICKY the system may recreate the service with a null intent, which
		// handleStartIntent ignores.
		return START_STICKY;
	}

	private void handleStartIntent(Intent intent) {
		if (intent != null && intent.hasExtra(AppConfig.ACTION_START_PROXIMITY_NAVI)) {
			// A new run starts only when none is active, or when naviRestart asks for one; a
			// restart skips the spoken route summary.
			if (!app.isNavigating || app.naviRestart) {
				trackId = app.naviTrackId;
				if (!app.naviRestart)
					announceStart();
				app.naviRestart = false;
				// resetState must run before the index and thread start so stale matches from an
				// earlier track do not steer the first waypoint search.
				resetState();
				buildWaypointIndex();
				startNavThread();
			}
		}
	}

	protected EldeRixApplication app;
	/**
	 * Newest navigation thread; checkNavStatus returns true on any other thread, so assigning a
	 * new one makes the previous loop exit at its next check.
	 */
	private static volatile Thread navThread;
	/**
	 * Grid key from makeLocationKey mapped to {cumulative track distance at that point, distance
	 * to the following point}; filled asynchronously by buildWaypointIndex.
	 */
	private HashMap<String, Float[]> waypointKeys;
	/**
	 * Waypoints already handled; its size is also the index of the current target within
	 * navWaypoints.
	 */
	private ArrayList<Waypoint_bean> passedWaypoints;

	private void startNavThread() {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		Thread testThread = new Thread() {
			Waypoint_bean currentWp;
			int sleepTime;
			int sleepStep;
			private ArrayList<Waypoint_bean> navWaypoints;
			// Distance before the waypoint at which the turn is announced; recomputed for every
			// waypoint.
			int alertDistance = 0; // 到下个转向点一定距离时播报语音
			// Smallest remaining distance seen so far in the approach loop.
			int lastWaitDist = 0;
			boolean closing = false;
			int stepDist = 0;
			// Net count of approach steps (positive) and retreat steps (negative); the approach
			// loop ends once it drops below maxDeviateSteps.
			int deviateSteps = 0;
			int maxDeviateSteps = -5;
			// Distance covered in eight check intervals at average speed, later capped by
			// alertDistance; used as the "close enough to speak now" margin.
			int lastSpeedDist = 0;
			int repeatCount = 0;
			final String nextTurnText = "然后";
			@Override
			public void run() {
				app.isNavigating = true;
				
				sleepTime = getCheckInterval();
				minSleepTime = sleepTime * 5;
				maxSleepTime = 60000;
				sleepStep = 1000;
				navWaypoints = new ArrayList<Waypoint_bean>();
				passedWaypoints = new ArrayList<Waypoint_bean>();				
				if (app.naviTrackId > 0) {
					app.setLastNavId();
					TrackRecord gpxTrack = app.getTrackCache().get(app.naviTrackId);				
					if (gpxTrack != null) {
						
						navWaypoints.addAll(gpxTrack.getTrackBean().getRoadWps());
						// Check distance is 100 when points are on average more than 100 m apart,
						// else 1000; for example 20000 m over 100 points gives 200, so 100.
						app.naviCheckDist = gpxTrack.getTrackBean().getDistance() / gpxTrack.getTrackBean().getTrkseg().size() > 100 ?  100f : 1000f;
						if(gpxTrack.getTrackBean().getIsCheckedIn() == 0){
							maxSleepTime = maxSleepTime * 2;
						}
					}
				} 
				if (!navWaypoints.isEmpty()) {
					try {
						// Blocks until a moving fix arrives; a true result means navigation was
						// stopped meanwhile.
						if(waitForLocationChange(currentWp)){
							return;
						}
						int tmpInt = Integer.MAX_VALUE;
						int targetIndex = 0;
						int idx = 0;
						// targetDistance stays 0 until checkDeviation matches a location to the
						// index. Without a match the nearest waypoint by remaining distance is
						// chosen; with one, the first waypoint whose cumulative distance exceeds
						// it. For a match at 3200 m and waypoints at 1000, 3000 and 4500 m, index
						// 2 is chosen.
						if (targetDistance == 0 ) {
							// 找剩余距离最近的导航点
							for (int scan = 0; scan < navWaypoints.size(); scan++) {
								currentWp = navWaypoints.get(scan);
								if (currentWp != null) {
									int dist = calcRemainDistance(currentWp, alertDistance);

									if (tmpInt > dist) {
										tmpInt = dist;
										targetIndex = scan;
									}
								}
							}
						} else {
							for (idx = 0; idx < navWaypoints.size(); idx++) {
									currentWp = navWaypoints.get(idx);
									if (currentWp != null) {
									int dist = (int) currentWp.getSumDist();
									if (dist>targetDistance) {
										targetIndex = idx;
										break;
									}
								}
							}
						}
						// Waypoints before the chosen target are treated as already passed.
						if (targetIndex > 0) {
							passedWaypoints.addAll(navWaypoints.subList(0, targetIndex));
						}
						String streetStr = "";
						atStart = (targetIndex == 0);
						// The loop continues one step past the last waypoint: with 3 waypoints,
						// adding the third makes the size 3 and triggers the arrival message; the
						// next pass re-adds the last one, the size becomes 4, and the check near
						// the bottom restarts the thread.
						while (passedWaypoints.size() <= navWaypoints.size()) {
							if(checkNavStatus()){return;};
							repeatCount = 0;
							lastWaitDist = 0;
							deviateSteps = 0;
							nextSegmentDist = 0;							
							// When fromLast is set and no deviation is pending, the target is
							// re-anchored from the matched track distance instead of simply taking
							// the next waypoint.
							if (deviateCount == 0 && isFromLast() && targetDistance>0) { // 按已行驶距离重新定位目标点
								for (idx = 0; idx < navWaypoints.size(); idx++) {
									currentWp = navWaypoints.get(idx);
									if (currentWp != null && currentWp.getSumDist() > targetDistance) {
										targetIndex = idx;
										break;
									}
								}
								if (targetIndex > 0) {
									passedWaypoints.clear();
									passedWaypoints.addAll(navWaypoints.subList(0, targetIndex));
								}
								setFromLast(false);
							} else
								currentWp = navWaypoints.size() > passedWaypoints.size() ? navWaypoints.get(passedWaypoints.size())
										: navWaypoints.get(navWaypoints.size() - 1);

							if (currentWp != null) {
								sleepTime = getCheckInterval();								
								// Speed is in km/h, so /3.6 gives m/s; for example 36 km/h with a
								// 2000 ms interval gives 10 * 2 * 8 = 160 m.
								int minDist = (int) (getAverageSpeed() / 3.6 * sleepTime / 1000 * 8);								
								if (app.isSimulating) {
									minDist = (int) (getAverageSpeed() / 3.6 * 500 / 1000 * 8);
								}
								lastSpeedDist = minDist;								
								String targetRoadbook = currentWp.getRoadBook();

								if (AppConfig.NAVI_VOICE_MODE == 0) {
									// In voice mode 0, text from the last "前方到达" onward is
									// dropped; idx > 0 keeps the text when the phrase is at the
									// start.
									idx = targetRoadbook.lastIndexOf("前方到达");
									if (idx > 0) // 去掉多余路书描述
										targetRoadbook = targetRoadbook.substring(0, idx);
								}
								String targetTurn = currentWp.getTurnFlag().toCHString();
								if (targetTurn.equalsIgnoreCase(TrackPointType.NORMAL.toCHString()))
									targetTurn = "";
								else if (targetTurn.equalsIgnoreCase(TrackPointType.CUST.toCHString()))
									targetTurn = ""; //先去掉自定义
								// The "then" prefix is added only when there is a real turn, so
								// normal and custom points give an empty string.
								String laterThenTurn = TextUtils.isEmpty(targetTurn) ? targetTurn : nextTurnText + targetTurn;
								alertDistance = (int) (currentWp.getBearDist() > 0 ? currentWp.getBearDist() : currentWp.getDistance());
								// For a MAXR point, the street text kept from the previous
								// waypoint and this point's comment are appended.
								if (currentWp.getTurnFlag() == TrackPointType.MAXR) {
									targetRoadbook += streetStr + "，\n" + currentWp.getComment();
								} else if (passedWaypoints.size() + 1 < navWaypoints.size() && navWaypoints.get(passedWaypoints.size() + 1) != null) {
									// The street name comes from the following waypoint, skipping
									// ahead one more when that one is MAXR; names shorter than two
									// characters are dropped, and the comment is added only in
									// voice mode 1.
									Waypoint_bean nextWb = navWaypoints.get(passedWaypoints.size() + 1);
									if (nextWb.getTurnFlag() == TrackPointType.MAXR
											&& passedWaypoints.size() + 2 < navWaypoints.size()) {
										nextWb = navWaypoints.get(passedWaypoints.size() + 2);
									}
									streetStr = null;
									if (nextWb.getGeo() != null && !TextUtils.isEmpty(nextWb.getGeo().toString(","))) {
										streetStr = nextWb.getGeo().toString(",");
										streetStr = (nextWb.getGeo().getStreet() + nextWb.getGeo().getStreetNo()).replace("null", "");
									} 
									streetStr = TextUtils.isEmpty(streetStr) || streetStr.length() < 2 ? "" : "，\n到达"
											+ streetStr.replace("null", "");
									String cmt = currentWp.getComment();
									cmt = TextUtils.isEmpty(cmt) ? "" : "，\n到达" + cmt;
									cmt = AppConfig.NAVI_VOICE_MODE == 1 ? cmt : "";
									targetRoadbook += streetStr + cmt;
								}
								// Strips "null" left by concatenating missing fields, and the
								// quote that recorded road texts begin with.
								targetRoadbook = targetRoadbook.replace("null", "").replace("\"", "");
								// Adding the target now means the arrival check below compares the
								// count that includes it with the total.
								passedWaypoints.add(currentWp);
								sleepTime = getCheckInterval();
								// A large alert distance is quartered, capped at sleepStep (1000)
								// and floored at minDist: 2400 becomes 600, and 8000 becomes 2000
								// and then 1000.
								if (alertDistance > 0 && alertDistance > minDist) {
									alertDistance = alertDistance / 4;
									alertDistance = alertDistance > sleepStep ? sleepStep : alertDistance;
									alertDistance = alertDistance < minDist ? minDist : alertDistance;
								} else if (alertDistance <= minDist) {
									speakRoadbook(currentWp, targetRoadbook);									
									stepDist = calcRemainDistance(currentWp, alertDistance);
									lastSpeedDist = lastSpeedDist > alertDistance ? alertDistance : lastSpeedDist;
									if (stepDist + alertDistance > 0) {
										showAndSpeakTurn(currentWp, buildTurnPrompt(stepDist + alertDistance, targetTurn));
										checkDeviation(currentWp);
										// The sleep aims to wake lastSpeedDist before the prompt
										// point rather than at it.
										sleepTime = calcSleepTime(alertDistance + stepDist - lastSpeedDist);
										if (sleepTime > 0 && isOnRoute())
											Thread.sleep(sleepTime);
									}
									showAndSpeakTurn(currentWp, targetTurn);
									stepDist = calcRemainDistance(currentWp, alertDistance);
									if (stepDist + alertDistance > 0) {
										speakRoadbook(currentWp, String.format("前行%s ， %s, %s", AppUtils.getFormatedDistance(stepDist + alertDistance), laterThenTurn,
												targetRoadbook));
									} else {
										speakRoadbook(currentWp, targetRoadbook);
									}										
									checkDeviation(currentWp);
									sleepTime = calcSleepTime(alertDistance + stepDist);
									if (sleepTime > 0 && isOnRoute())
										Thread.sleep(sleepTime);
									if (!waitForLocationChange(currentWp)) {									
										if (passedWaypoints.size() == navWaypoints.size())
											speakRoadbook(currentWp, "到达终点位置附近");
										
										if (passedWaypoints.size() > navWaypoints.size()) {
											Thread.sleep(getCheckInterval());
											startNavThread();
											return;
										}
									} else {
										return;
									}
									// Skips the approach and close-range phases below for this
									// short-alert waypoint.
									continue;
								}
								lastSpeedDist = lastSpeedDist > alertDistance ? alertDistance : lastSpeedDist;
								checkDeviation(currentWp);
								if (!waitForLocationChange(currentWp)) {
									notifyNaviUI(currentWp, "导航中...");
								} else {
									return;
								}
								periodicAnnounce();
								stepDist = calcRemainDistance(currentWp, alertDistance);
								lastWaitDist = stepDist;
								// 逐步接近导航点，统计接近(正)与远离(负)的次数
								while (getAverageSpeed() > 0 && stepDist > 0 && deviateSteps >= maxDeviateSteps) {
									sleepTime = getCheckInterval();
									if(closing && waitForLocationChange(currentWp)){
										return;
									}									
									stepDist = calcRemainDistance(currentWp, alertDistance);									
									if (stepDist > 0 || deviateSteps < 0) {
										if (waitForLocationChange(currentWp)) {
											return;
										} else {
											stepDist = calcRemainDistance(currentWp, alertDistance);
											// Distance did not grow, so this counts as an
											// approach; a negative remaining distance means the
											// alert zone was entered.
											if ((lastWaitDist - stepDist) >= 0) {
												deviateSteps++;
												if (stepDist < 0) {		
				    								closing = true;
													break;
												}
											} else {
												closing = false;
												// Moving away but already inside the alert zone yet
												// farther than lastSpeedDist: the road book is
												// spoken once and the loop exits.
												if (stepDist < 0 && (stepDist + alertDistance) > lastSpeedDist) {
													if(repeatCount==0) speakRoadbook(currentWp, targetRoadbook);
													break;
												}
												// Still outside the zone after more than two net
												// retreats, so the loop exits and the restart check
												// below decides.
												if (stepDist > 0 && deviateSteps < -2) {
													break;
												}
												if(deviateSteps>0) deviateSteps = 0;
												deviateSteps--;
											}
										}
									} else {
										closing = true;
										break;
									}									
									closing = deviateSteps > 0;
									lastWaitDist = lastWaitDist > stepDist ? stepDist : lastWaitDist;
									if (stepDist > 0 && closing && getAverageSpeed() > 0) {
										checkDeviation(currentWp);
										// Estimated travel time to the nearest seen distance,
										// scaled up in simulation; above 30 s the remaining time
										// is spoken.
										sleepTime = (int) (lastWaitDist / (getAverageSpeed() / 3.6) * 1000 * (app.isSimulating ? AppConfig.REFRESH_INTERVAL_MS / AppConfig.INTERVAL_SHORT : 1));
										if (sleepTime > 30000 && isOnRoute()) {
											speakEstimatedTime(sleepTime, lastWaitDist + alertDistance);
										}
										// The actual sleep is halved and bounded by calcSleepTime,
										// so the position is re-checked before the estimated
										// arrival.
										sleepTime = calcSleepTime(lastWaitDist);
										if (AppConfig.DEBUG) notifyNaviUI(currentWp, "  接近目标点,等待(s):" + (sleepTime) / 1000);
										if (sleepTime > 0 && isOnRoute())
											Thread.sleep(sleepTime);
										periodicAnnounce();
									}
									stepDist = calcRemainDistance(currentWp, alertDistance);
									if (deviateSteps  < maxDeviateSteps) {
										notifyNaviUI(currentWp, "   远离目标点，重新计算导航目标。。。 ");
										speak("正在查找下一个导航点", 1);
										startNavThread();
										return;
									}
								}
								// 远离导航点时重新开始导航
								if (!closing && (deviateSteps < maxDeviateSteps || (stepDist > 0 && deviateSteps < -2))) {
									if (firstFix) {
										setFromLast(false);
										startNavThread();
										return;
									} else {
										setFromLast(false);
										startNavThread();
										return;
									}
								}
								sleepTime = getCheckInterval();
								// 已进入提示距离，播报转向
								if (closing) {
									int closeDist = stepDist;
									int lastCloseDist = closeDist;
									while (closing && closeDist <= 0) {
										// Within lastSpeedDist of the waypoint, the final turn is
										// spoken; if distance remains, it waits the estimated
										// travel time, e.g. 100 m at 36 km/h gives 10000 ms.
										if (alertDistance + closeDist <= lastSpeedDist) {
											if (alertDistance + closeDist > 0) {											
												targetTurn = String.format("前行%s米 ,%s", (alertDistance + closeDist), targetTurn);
												showAndSpeakTurn(currentWp, targetTurn);
												int turnSpeakTime = (int) ((alertDistance + closeDist) / (getAverageSpeed() / 3.6) * 1000);
												Thread.sleep(turnSpeakTime);
												speakRoadbook(currentWp, targetRoadbook);
												break;
											}
											showAndSpeakTurn(currentWp, targetTurn);
											speakRoadbook(currentWp, targetRoadbook);
											break;
										}
										if (!TextUtils.isEmpty(targetTurn) && (alertDistance + closeDist < lastSpeedDist * 2)) {
											showAndSpeakTurn(currentWp, String.format("前行%s，%s", AppUtils.getFormatedDistance(alertDistance + closeDist), laterThenTurn));
										}

										checkDeviation(currentWp);
									
										sleepTime = calcSleepTime(alertDistance + closeDist - lastSpeedDist);									
										if (sleepTime > 0) {
											// Off route, it gives a distance prompt and leaves
											// instead of sleeping toward the waypoint.
											if (!isOnRoute()) {
												showAndSpeakTurn(currentWp, String.format("前行%s,%s", AppUtils.getFormatedDistance(alertDistance + closeDist), laterThenTurn));
												break;
											}
											Thread.sleep(sleepTime);  
										}
										
										sleepTime = 0;
										if(waitForLocationChange(currentWp)){									
											return;
										}
									
										closeDist = calcRemainDistance(currentWp, alertDistance);
										// Still closing only while the distance has not grown and
										// the waypoint is not yet reached.
										closing = (alertDistance + closeDist <= alertDistance + lastCloseDist) && (alertDistance + closeDist > 0);

										if (AppConfig.DEBUG)
											notifyNaviUI(currentWp, String.format("？？isclosing?%s，leftDist %s，alertDist %s", closing, closeDist, alertDistance));
										// The close-range prompt repeats at most three times per
										// waypoint.
										if (!closing || repeatCount >= 3) {
											break;
										}
										// In simulation only the first repeat is spoken, to avoid
										// a burst of prompts at fast playback.
										if (!app.isSimulating || repeatCount == 0)
											speakRoadbook(currentWp, String.format("前行%s，    %s,  %s", AppUtils.getFormatedDistance(alertDistance + closeDist), laterThenTurn, targetRoadbook));
										repeatCount++;
										if (!closing)
											break;
										checkDeviation(currentWp);
									
									    sleepTime = calcSleepTime(alertDistance + closeDist);
										if (sleepTime > 0 && isOnRoute())
											Thread.sleep(sleepTime);

										closeDist = calcRemainDistance(currentWp, alertDistance);
										lastCloseDist = closeDist;
									}
								}
								// If nothing was spoken in the close-range phase, the road book is
								// spoken now so each waypoint gets one announcement while on
								// route.
								if (repeatCount == 0 && isOnRoute()) {
									speakRoadbook(currentWp, targetRoadbook);
								}
								Thread.sleep(getCheckInterval());
								notifyNaviUI(currentWp, " 开始下个导航点。。。。 ");
								
								if (isOnRoute()) {
									if (passedWaypoints.size() == navWaypoints.size())
										speakRoadbook(currentWp, "到达终点位置附近");
								}
								if (passedWaypoints.size() > navWaypoints.size()) {
									Thread.sleep(getCheckInterval());
									startNavThread();
									return;
								}
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Normal end of the waypoint list clears the flag and stops the service.
				app.isNavigating = false;
				stopNavigation();
			}
		};
		navThread = testThread;
		testThread.start();
	}

	private void stopNavigation() {
		app.clearLastNavId();
		stopSelf();
	}

	private int getCheckInterval() {
		// In simulation the interval is a tenth of the refresh period, so checks keep pace with
		// faster playback.
		return app.isSimulating ? AppConfig.REFRESH_INTERVAL_MS / 10 : AppConfig.INTERVAL_SHORT;
	}

	private int calcSleepTime(float dist) {
		// Milliseconds to cover dist at average speed, halved, then zeroed at or below
		// minSleepTime and capped at maxSleepTime. For example, 300 m at 36 km/h is 30000 ms,
		// halved to 15000; with a 5000 ms minimum, 15000 is returned.
		int sleeptime = (int) (dist / (getAverageSpeed() / 3.6) * 1000 * (app.isSimulating ? AppConfig.REFRESH_INTERVAL_MS / AppConfig.INTERVAL_SHORT : 1));	
		sleeptime = sleeptime/2;
		if (sleeptime <= minSleepTime)
			sleeptime = 0;
		if (sleeptime > maxSleepTime)
			sleeptime = maxSleepTime;
		return sleeptime;
	}
	
	// 等待位置更新，静止时继续等待；返回true表示导航已结束
	private boolean waitForLocationChange(Waypoint_bean targetWb) throws InterruptedException{
		int sleeptime = getCheckInterval();
		// In simulation the fix's wptime extra stands for its timestamp.
		long lastLocationTime = app.lastLocation == null ? 0 : (app.isSimulating ? app.lastLocation.getExtras().getLong("wptime") : app.lastLocation.getTime());
		do{
			// A fix counts as new when its time differs from the one recorded and, in simulation,
			// its wptime extra also differs.
			if( app.lastLocation !=null && (lastLocationTime != app.lastLocation.getTime()) &&(!app.isSimulating || lastLocationTime != app.lastLocation.getExtras().getLong("wptime"))){
				do{
					// A moving fix, or a missing one, ends the wait; a stationary fix keeps
					// polling until speed is non-zero.
					if(app.lastLocation==null || 0.0f != app.lastLocation.getSpeed()){
						return false;
					} 

					Thread.sleep(sleeptime);
					
					periodicAnnounce();
					
					if(!app.isSimulating) notifyNaviUI(targetWb, " 静止中");
					if(checkNavStatus()){return true;}
				}while(true);
			}
			Thread.sleep(sleeptime);
			
			periodicAnnounce();
			
			if(!app.isSimulating) notifyNaviUI(targetWb, " 导航进行中...");
			if(checkNavStatus()){return true;}
		}while(true);
	}
	

	private static final String deviateMessage = "   偏离设定路线。。。 ";
	private static final long MAX_REPLAN_INTERVAL = 300000; // 5分钟最大间隔，再规划
	private static final long MIN_REPLAN_INTERVAL = 60000; // 1分钟最小间隔，再规划

	/**
	 * Upper limit on polls per checkDeviation call, which does not apply while offRoute is set.
	 */
	private static final int MAX_CHECK_COUNT = 10;
	/**
	 * Time of the last index match or deviation step; 0 until the first match, which blocks
	 * deviation steps.
	 */
	private long lastOffRouteTime = 0;       //跑偏检测点
	/**
	 * app.totalDistance at the last deviation step; lastMarkDistance holds it at the last index
	 * match.
	 */
	private double lastDistance = 0;
	private double lastMarkDistance = 0;

	private int deviateCount;
	/**
	 * Deviation checks are skipped until the current location first matches an indexed key.
	 */
	private boolean firstFix = true;
	private boolean offRoute;
	/**
	 * Average spacing of indexed keys in meters, replaced by buildWaypointIndex; 50 until then.
	 */
	private float offsetDistance = 50f;
	/**
	 * Cumulative track distance of the last matched key; 0 means no match yet.
	 */
	private float targetDistance = 0;
	private float nextSegmentDist = 0;
	private float prevTargetDistance = 0;
	/**
	 * Consecutive matches whose cumulative distance went down, meaning travel backward along the
	 * track.
	 */
	private int sameDirCount = 0;
	/**
	 * offRoute is set at LEVEL_A deviations, LEVEL_B selects the shortest replan interval, and
	 * strong warnings start above LEVEL_C.
	 */
	private static final int LEVEL_A = 2;
	private static final int LEVEL_B = 2;
	private static final int LEVEL_C = 3;

	private float extraDistance = 0;
	final float CHECK_DISTANCE = 0.5f;
	private long lastCheckTime = 0; // 上次检测速度时间
	private float cachedSpeed = 0; // 上次检测的速度
	private boolean atStart = false;

	final int SPEED_FACTOR = 8;
	final int TIME_FACTOR = 6;
	/**
	 * Android vibration patterns alternate wait and vibrate durations in ms, starting with a wait.
	 */
	private long[] shortVibratePattern = new long[] { 100, 500, 100, 500 };// 震动时长数组
	private long[] alertVibratePattern = new long[] { 100, 1000, 100, 1000 };// 震动时长数组

	/**
	 * Matches the current fix to the index; while unmatched it polls up to MAX_CHECK_COUNT times,
	 * or without limit while offRoute, counting a deviation each time enough distance and time
	 * pass without a match.
	 */
	void checkDeviation(Waypoint_bean targetWb) throws InterruptedException {
		if (app.lastLocation != null && app.lastLocation.getSpeed() > 0 && waypointKeys != null && waypointKeys.keySet() != null && waypointKeys.keySet().size() > 0) {
			String keyToCheck = makeLocationKey((float) app.lastLocation.getLatitude(), (float) app.lastLocation.getLongitude());
			boolean isExist = waypointKeys.keySet().contains(keyToCheck);
			if (isExist && firstFix)
				firstFix = false;
			if (!firstFix) {
				if (deviateCount == 0) {
					lastDistance = app.totalDistance;
				}
				int chkCnt = 0;
				while (app.lastLocation.getSpeed() > 0 && !isExist && chkCnt < MAX_CHECK_COUNT || offRoute) {
					if (checkNavStatus()) {return;};
					chkCnt++;
					keyToCheck = makeLocationKey((float) app.lastLocation.getLatitude(), (float) app.lastLocation.getLongitude());
					isExist = waypointKeys.keySet().contains(keyToCheck);
					if (isExist)
						break;
					Thread.sleep(getCheckInterval());
					// Replan interval is the time to travel offsetDistance, capped at 300000 ms.
					// With one or two deviations it is 30000 ms; with more, 15000 ms is subtracted
					// per deviation, floor 30000. With none the floor is 60000. For example, 50 m
					// at 36 km/h is 5000 ms, raised to 60000.
					long interVal = (long) (offsetDistance / (getAverageSpeed() / 3.6) * 1000);
					if (interVal > MAX_REPLAN_INTERVAL)
						interVal = MAX_REPLAN_INTERVAL;
					if (deviateCount > 0) {   
						if (deviateCount <= LEVEL_B)
							interVal = MIN_REPLAN_INTERVAL/2;
						else
							interVal = interVal - deviateCount * MIN_REPLAN_INTERVAL / 4;
						if (interVal < MIN_REPLAN_INTERVAL /2)
							interVal = MIN_REPLAN_INTERVAL/2;
					} else if (interVal < MIN_REPLAN_INTERVAL)
						interVal = MIN_REPLAN_INTERVAL;
					// A deviation needs both distance traveled past the threshold and the interval
					// elapsed since the last match or step.
					if (isLocationStale() &&  (lastOffRouteTime > 0 && ((System.currentTimeMillis() - lastOffRouteTime) > interVal))) {
						deviateCount++;						
						offRoute = deviateCount >= LEVEL_A ;
						if(offRoute)
							notifyNaviUI(targetWb, deviateMessage);
						handleDeviation();						
						lastOffRouteTime = System.currentTimeMillis();
						lastDistance = app.totalDistance;
					}
				}
				if (isExist) {
					lastOffRouteTime = System.currentTimeMillis();
		            lastMarkDistance = app.totalDistance;
					lastDistance = app.totalDistance;
					firstFix = false;
				    // In simulation a match only clears deviation state, leaving targetDistance
				    // unchanged.
				    if(app.isSimulating) {
				    	deviateCount = 0;
				    	offRoute = false;
				    	return;
				    }
					prevTargetDistance = targetDistance;
					targetDistance = waypointKeys.get(keyToCheck)[0];
					nextSegmentDist = waypointKeys.get(keyToCheck)[1];
					// Equal distances leave both sameDirCount and offRoute unchanged.
					if (targetDistance < prevTargetDistance)
						sameDirCount++;
					else if (targetDistance > prevTargetDistance) {
						sameDirCount = 0;
						offRoute = false;
					}					
					// Recovery is announced only after a deviation and when not moving backward.
					if (deviateCount > 0 && sameDirCount == 0) {						
						speak("导航路线正常。。。", 1);
						notifyNaviUI(targetWb, "导航进行中...");
					}
					deviateCount = 0;
				}
				// More than four backward matches in a row set offRoute and give the
				// wrong-direction warning.
				if (sameDirCount > 4) {
					offRoute = true;
					speak("警告：方向错误", 1);
					vibrate(alertVibratePattern , -1);
					sameDirCount = 0;
				}
			}
		}
	}
	/**
	 * Clears speed cache and deviation and match state; the index, its spacing and fromLast are
	 * kept.
	 */
	void resetState() {
		lastCheckTime = 0;
	    cachedSpeed = 0;
		deviateCount = 0;
		firstFix = true;
		offRoute = false;
		lastOffRouteTime = 0;
		prevTargetDistance = 0;
		sameDirCount = 0;
		targetDistance = 0;
		nextSegmentDist = 0;
		lastDistance = 0;
		lastMarkDistance =0;
	}

	/**
	 * Returns km/h, defaulting to 8. Outside simulation the value is reused for 5 s, then taken as
	 * the larger of the track average and the current GPS speed (m/s * 3.6). In simulation it is
	 * always 20.
	 */
	private float getAverageSpeed() {
		float speed = 8f;
		if (!app.isSimulating && System.currentTimeMillis() - lastCheckTime < 5000) {
			if (cachedSpeed > 0f) speed = cachedSpeed;
		} else {
			cachedSpeed = app.getAVS();
			if(app.isSimulating) speed = 20;
			else {
			float lastSpeed = (float) (app.lastLocation==null? 0: app.lastLocation.getSpeed() * 3.6);
			cachedSpeed = app.getRecordingTrack().getTrackBean().getAvs();
			cachedSpeed = (cachedSpeed > lastSpeed) ? cachedSpeed : lastSpeed; // 取较大值
			cachedSpeed =cachedSpeed > 0f ? cachedSpeed : 8f;	
			lastCheckTime = System.currentTimeMillis();
			speed = cachedSpeed;
			}
		}
		return speed;
	}
	private int calcRemainDistance(Waypoint_bean targetWb, int alertDist){		
		Location targetLoc = new Location("fire");
		targetLoc.setLatitude(targetWb.getLatitude());
		targetLoc.setLongitude(targetWb.getLongitude());
		// Straight-line meters to the waypoint minus the alert distance and six check intervals of
		// travel. For example, 500 m, alert 100, 36 km/h and 1000 ms gives 500 - 100 - 60 = 340;
		// negative means inside the alert zone. app.lastLocation is read without a null check.
		int sumDist = (int) ((int) app.lastLocation.distanceTo(targetLoc) - alertDist - TIME_FACTOR * getAverageSpeed() / 3.6 * getCheckInterval() / 1000.0);
		return sumDist;
	}
	
	private boolean isOnRoute() {
		// On route means at most one deviation, offRoute clear and no backward matches; speech
		// helpers stay silent otherwise.
		return (deviateCount <= 1 && !offRoute && sameDirCount == 0);

	}
	private void speakEarlyWarning() {
		if (deviateCount > 1)
			speak("请检查导航路线是否正常...", 1);
		else
			speak("正在检查导航路线...", 1);
	}
	private void handleDeviation() {
		// More than LEVEL_C deviations give the strong warning with vibration; fewer give the
		// milder check prompts.
		if (deviateCount > (LEVEL_C * 1)) {
			speak("警告：偏离原设定路线", 1);
			vibrate(alertVibratePattern, -1);
		} else {
			speakEarlyWarning();
		}
	}
	private float getDeviateThreshold() {
		// The larger of point spacing and next segment length, doubled for zero or one deviation,
		// plus extraDistance. For example, spacing 50 and segment 120 give 240 + 50 = 290, and 170
		// from the second deviation on.
		float th = offsetDistance > nextSegmentDist ? offsetDistance : nextSegmentDist;
		
		switch (deviateCount) {
		case 0:
			th = (th ) * 2 + extraDistance; 
			break;
		case 1:
			th = (th ) * 2 + extraDistance; 
			break;
		default:
			th = (th ) + extraDistance;
			break;
		}
		return th;
	}
	private boolean isLocationStale() {
		// Measures from the last deviation step once one has occurred, else from the last match.
		return app.totalDistance - (deviateCount > 0 ? lastDistance : lastMarkDistance) > getDeviateThreshold();
	}
	private void speakEstimatedTime(long waitTime, int distance) {
		String distTime;
			if (!offRoute) {
			String time;
			String format = "继续前行%s，预计需要时间%s";
			time = AppUtils.getTimeCnt4Read(waitTime, true);
			if (TextUtils.isEmpty(time))
				time = "少于一分钟";
			distTime = String.format(format, AppUtils.getFormatedDistance(distance), time);
			speak(distTime, 1);
		}
	}
	private String buildTurnPrompt(float leftDist, String targetTurn){
		// Remaining distances of 10 m or less give just the turn text.
		String turnNext = leftDist >10 ? String.format("前行%s ,%s", AppUtils.getFormatedDistance(leftDist), targetTurn) : targetTurn;
		return turnNext;
	}
	private long lastSpeakTime = 0;
	private void speakRoadbook(Waypoint_bean targetWb, String nextRoodbook) {
		// Points with zero cumulative distance, the track start, are never announced;
		// lastSpeakTime feeds periodicAnnounce.
		if (!isOnRoute() || targetWb.getSumDist()==0)
			return;
		speak(nextRoodbook, 1);
		notifyNaviUI(targetWb, targetWb.getRoadBook().replace("\"", ""));
		lastSpeakTime = System.currentTimeMillis();
	}

	private void showAndSpeakTurn(Waypoint_bean targetWb, String targetTurn) {
		if (!isOnRoute() || targetWb.getSumDist()==0)
			return;
		notifyNaviUI(targetWb, targetTurn);
		speak(targetTurn, 2);
		// Only real turn types vibrate; normal and custom points are silent apart from speech.
		if(targetWb.getTurnFlag() != TrackPointType.CUST && targetWb.getTurnFlag() != TrackPointType.NORMAL) vibrate(getVibratePattern(targetWb.getTurnFlag()), -1);
		lastSpeakTime = System.currentTimeMillis();
	}
	
	long[] getVibratePattern(TrackPointType flag) {
		switch (flag) {
		case TURNRIGHT:
			return new long[] { 100, 500, 100, 500};
		case TURNLEFT:
			return new long[] { 200, 500, 200, 500, 200, 500};
		default:
			break;
		}
		return new long[] { 50, 300};
	}
	
	/**
	 * Starts at 1/1000 and announceStart adds the track length, so progress is roughly sumDist as
	 * a percentage: 5000 on a 10000 m track gives just under 50 before truncation.
	 */
	private float distScale = 1f/1000f;
	private void notifyNaviUI(Waypoint_bean wb, String msg) {
		if (app.naviActive && wb != null) {
			// From the second deviation on, every UI message is replaced by the deviation notice.
			if (deviateCount > 1)
				msg = deviateMessage;
			Location loc = new Location("nav");
			Bundle bd = new Bundle();
			bd.putString(AppConfig.KEY_NAVI_MSG, msg);
			bd.putInt(AppConfig.ACTION_DIST_PROGRESS, (int) ((wb.getSumDist() / distScale) * (100)));
			loc.setExtras(bd);
			loc.setLatitude(wb.getLatitude());
			loc.setLongitude(wb.getLongitude());

				app.naviUI(loc, msg);
		}
	}

	private void speakNavEnd() {
		if(app.isSimulating) return;
		speak("导航结束", 1);
	}
	
	private void announceStart() {
		String summary = "";
		if (app.naviTrackId > 0) {
			TrackRecord gpxTrack = app.getTrackCache().get(app.naviTrackId);
			if (gpxTrack == null) return;
			
			float spd = app.getAVS();
			spd = spd > 0 ? spd : 16f;
			// Estimated duration uses the average speed, or 16 km/h when none; 8000 m at 16 km/h
			// is 1800000 ms.
			String time = AppUtils.getTimeCnt4Read((long)(gpxTrack.getTrackBean().getDistance() / (spd / 3.6) * 1000), false);
			if(TextUtils.isEmpty(time)) time = "少于一分钟";
			summary = String.format("路线%s,%s。", gpxTrack.getTrackBean().getName(), gpxTrack.getGpxDistTime() + String.format("预计历时%s。", time));
			distScale += gpxTrack.getTrackBean().getDistance();
		}else{
			speak("导航轨迹加载错误", 1);
			speakNavEnd();
			stopNavigation();
			return;
		}
		speak((app.isSimulating ? "" : "导航开始") + summary, 0);
		lastSpeakTime = System.currentTimeMillis();
	}

	@Override
	public void onDestroy() {
		if(vibrator != null) vibrator.cancel();
		// Clearing these lets the next start intent launch a fresh run.
		app.naviTrackId = -1;
		app.isNavigating = false;
		
		speakNavEnd();
	}

	public boolean isFromLast() {
		return fromLast;
	}

	public void setFromLast(boolean mIsFromLast) {
		this.fromLast = mIsFromLast;
	}

	private boolean fromLast = false;

	private String navRunningText = "导航进行中";

	// 超过5分钟未播报时提示导航进行中
	private void periodicAnnounce() {
		if (System.currentTimeMillis() - lastSpeakTime > 300000L) {
			// Only the live navigation thread stops the service; retired threads just return.
			if(checkNavStatus()){if (Thread.currentThread() == navThread) stopNavigation(); return;}
			speak(navRunningText, 0);
			lastSpeakTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Blocks, polling every 3 s, while paused. Returns true, and stops the service, when another
	 * track replaced trackId, when isNavigating was cleared, or when nothing is recording, paused
	 * or mid-simulation. Returns true at once, stopping nothing, on a thread that a newer
	 * navigation thread replaced.
	 */
	private boolean checkNavStatus() {	
		if (Thread.currentThread() != navThread) return true;
		if( app.naviPaused ){speak("导航暂停",1);}
		while(app.naviPaused){
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {			
				e.printStackTrace();
			}
		}
		if (app.naviTrackId != trackId){
			stopSelf();
			return true;
		}
		boolean isRecording = app.getRecordingTrack().getTrackBean().getStatus() == RecordStatus.RECORDING ;
		// A paused recording still counts as recording, so navigation survives a recording pause.
		isRecording = isRecording ? isRecording : app.getRecordingTrack().getTrackBean().getStatus() == RecordStatus.PAUSED;
		boolean isPlayback = app.isSimulating && !app.playbackStopped;
		boolean needStop = (!(isRecording || isPlayback) || !app.isNavigating) ;
	    if(needStop){
	    	stopNavigation();
	    	return (!(isRecording || isPlayback) || !app.isNavigating);
	    }
    	return false;
	}
	private void speak(String words, int priority) {
		// Voice mode 2 mutes all navigation speech.
		if (AppConfig.NAVI_VOICE_MODE == 2) return;
		
		app.speech(words, priority);
	}	

	private void vibrate(long[] pattern, int repeatCnt) {
		if(vibrator != null && AppConfig.DEFAULT_VIBRATOR_ON) {
			// Any running pattern is cancelled first; repeat -1 plays the pattern once.
			vibrator.cancel();
			vibrator.vibrate(pattern, repeatCnt);
		}
	}	

	private void buildWaypointIndex() {
		// Runs on its own thread, so waypointKeys may be null or partly filled while
		// checkDeviation runs; it checks for null and emptiness first.
		new Thread() {
			
			public void run() {
				long sysStartT = System.currentTimeMillis();
				waypointKeys = new HashMap<String, Float[]>();
				if (app.naviTrackId > 0) {
						app.setLastNavId();
						TrackRecord gpxTrack = app.getTrackCache().get(app.naviTrackId);
						
						if (gpxTrack != null) {
							Waypoint_bean nextWb = null;
							for (int i = 0; i < gpxTrack.getTrackBean().getTrkseg().size(); i++) {
								Waypoint_bean wb = gpxTrack.getTrackBean().getTrkseg().get(i);
								if (wb == null)
									continue;
								String key = makeLocationKey(wb.getLatitude(), wb.getLongitude());
								float nextd = 0;
								if (i < gpxTrack.getTrackBean().getTrkseg().size() - 1) {
									nextWb = gpxTrack.getTrackBean().getTrkseg().get(i + 1);
									if (nextWb != null) {
										nextd = (float) AppUtils.getDistanceFromXtoY(
												wb.getLatitude(), wb.getLongitude(), 
												nextWb.getLatitude(), nextWb.getLongitude());
									} else {
										nextd = 0;
									}
								}
								
								
								
								// A point more than 500 m from the next is not stored itself;
								// midpoints for the gap are indexed instead.
								if (nextd > 500) {   //超过500的就插中点
									indexMidpoints(wb, nextWb);
								} else if (!waypointKeys.containsKey(key) || (waypointKeys.get(key))[0] < wb.getSumDist()) {							
									Float[] waypointValue = new Float[2];
									waypointValue[0] = wb.getSumDist();
									waypointValue[1] = nextd;
									waypointKeys.put(key, waypointValue);
								}
							}
							// 平均点间距
							if (waypointKeys.keySet() != null && waypointKeys.keySet().size()>0) {
								// Average spacing is track length over key count, e.g. 10000 m
								// over 200 keys gives 50 m; it also becomes extraDistance.
								offsetDistance = gpxTrack.getTrackBean().getDistance() / waypointKeys.keySet().size();
							}
							extraDistance = offsetDistance;
						}
				}
			}
		}.start();
	}
	
	// 两点相距较远时递归插入中点
	void indexMidpoints(Waypoint_bean wb, Waypoint_bean nextWb) {
		Waypoint_bean midWb = new Waypoint_bean();
		midWb.setLatitude((wb.getLatitude() + nextWb.getLatitude()) / 2);
		midWb.setLongitude((wb.getLongitude() + nextWb.getLongitude()) / 2);
		midWb.setSumDist(wb.getSumDist() + (nextWb.getSumDist() - wb.getSumDist()) / 2);
		String key = makeLocationKey(midWb.getLatitude(), midWb.getLongitude());
		float nextd = (float) AppUtils.getDistanceFromXtoY(
				wb.getLatitude(), wb.getLongitude(), 
				midWb.getLatitude(), midWb.getLongitude());   //前半段
		if (nextd < 500 && nextd > 200  ) {
			if (!waypointKeys.containsKey(key) || (waypointKeys.get(key))[0] < midWb.getSumDist()) {
				Float[] waypointValue = new Float[2];
				waypointValue[0] = midWb.getSumDist();
				waypointValue[1] = nextd;
				waypointKeys.put(key, waypointValue);
			}
		}
		if (nextd < 5000 && nextd >= 500 ) {
			indexMidpoints(wb, midWb);
		}
		key = makeLocationKey(midWb.getLatitude(), midWb.getLongitude());
		nextd = (float) AppUtils.getDistanceFromXtoY(
				midWb.getLatitude(), midWb.getLongitude(),
				nextWb.getLatitude(), nextWb.getLongitude()); //后半段
		if (nextd < 500 && nextd > 200) {  
			if (!waypointKeys.containsKey(key) || (waypointKeys.get(key))[0] < midWb.getSumDist()) {
				Float[] waypointValue = new Float[2];
				waypointValue[0] = midWb.getSumDist();
				waypointValue[1] = nextd;
				waypointKeys.put(key, waypointValue);
			}
		}
		if (nextd < 5000 && nextd >= 500) {
			indexMidpoints(midWb, nextWb);
		}
	}
	// 经纬度按千分之一度取整生成位置键
	private String makeLocationKey(float lat, float lng) {
		float rd = 1000f;
		// For example, 31.23456 and 121.47449 give "31.235-121.474"; latitude cells are about 111
		// m tall.
		String rt =((float) (Math.round(lat * rd)) / rd)+ "-" +( ((float)(Math.round(lng * rd)) / rd));
		return rt;
	}
}
