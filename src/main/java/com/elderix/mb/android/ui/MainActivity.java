package com.elderix.mb.android.ui;

import java.util.Map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Activity_bean;
import com.elderix.mb.android.beans.basic.GEOaddress;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.beans.basic.Note;
import com.elderix.mb.android.beans.basic.NoteMessage;
import com.elderix.mb.android.beans.basic.User_bean;
import com.elderix.mb.android.service.LocationService;
import com.elderix.mb.android.service.QNaviSvc;
import com.elderix.mb.android.service.TrackDbServiceBackground;
import com.elderix.mb.android.ui.fragments.ActivityDetailFragment;
import com.elderix.mb.android.ui.fragments.ActivityHomeFragment;
import com.elderix.mb.android.ui.fragments.EldeRixBaseTabFragment;
import com.elderix.mb.android.ui.fragments.GpxDetailFragment;
import com.elderix.mb.android.ui.fragments.GroupDetailFragment;
import com.elderix.mb.android.ui.fragments.GroupHomeFragment;
import com.elderix.mb.android.ui.fragments.ImagePagerFragment;
import com.elderix.mb.android.ui.fragments.LocalTrackListFragment;
import com.elderix.mb.android.ui.fragments.LocationPickerFragment;
import com.elderix.mb.android.ui.fragments.LoginFragment;
import com.elderix.mb.android.ui.fragments.NoteDetailFragment;
import com.elderix.mb.android.ui.fragments.NoteEditFragment;
import com.elderix.mb.android.ui.fragments.NoteListFragment;
import com.elderix.mb.android.ui.fragments.OfflineMapsFragment;
import com.elderix.mb.android.ui.fragments.PlaybackFragment;
import com.elderix.mb.android.ui.fragments.QrCodeFragment;
import com.elderix.mb.android.ui.fragments.RecordingFragment;
import com.elderix.mb.android.ui.fragments.RegisterFragment;
import com.elderix.mb.android.ui.fragments.RouteFragment;
import com.elderix.mb.android.ui.fragments.ScanFragment;
import com.elderix.mb.android.ui.fragments.TrackDetailFragment;
import com.elderix.mb.android.ui.fragments.TrackStatisticsFragment;
import com.elderix.mb.android.ui.fragments.UserDetailFragment;
import com.elderix.mb.android.ui.fragments.UserHomeFragment;
import com.elderix.mb.android.ui.fragments.WebListFragment;
import com.tencent.tauth.Tencent;

import unnamed.ActivityType;
import unnamed.LogHolder;
import unnamed.NavigationListener;
import unnamed.RecordStatus;
import unnamed.TrackRecord;

/**
 * The one screen host. Every page is a fragment in the content area; the bottom tabs switch
 * between the main pages (recording, route making, the community lists and the statistics home),
 * and the pages open each other through the show* methods here. Pages stack up, so Back returns to
 * the page before and, from the main pages, to the statistics home.
 * <p>
 * The state pages hand each other lives here: the place picked in LocationPickerFragment
 * (geoAddress, addressText, addressComponent) for the page that opened it (pickerViewId, with the
 * map centre to start from in currentLat/currentLng), refreshRequired (the web lists must query afresh) and
 * registering (the user came through the register button).
 */
public class MainActivity extends FragmentActivity {
	public static final String LOG_TAG = "com.elderix";

	/** The application: state of recording, tracks, user and settings. */
	public EldeRixApplication app;

	// ---------- place picker hand-off ----------
	/** Address picked in LocationPickerFragment; pages reset it to null once used. */
	public GEOaddress geoAddress;
	/** Share URL of the picked address. */
	public String addressText;
	/** Detail of the last reverse geocode in the picker. */
	public ReverseGeoCodeResult.AddressComponent addressComponent;
	/** Map centre the picker starts at. */
	public double currentLat;
	public double currentLng;
	/** Id of the view that opened the picker; 0 when none is waiting. */
	public int pickerViewId;

	// ---------- flags pages set for each other ----------
	/** The web lists must query again instead of showing what they hold; cleared by the list. */
	public boolean refreshRequired;
	/** The user is registering (came through the register button of the login page). */
	public boolean registering;
	/** The page shows its map tab, whose swipes move the map instead of changing tabs. */
	public boolean mapTabActive;
	/** The current page has nothing to share (the share menu is hidden). */
	public boolean shareDisabled;
	/** QQ login. */
	public Tencent tencent;

	/** Tag of the page on show (its getCurrentTag()). */
	public String currentTag;

	static final int TAB_RECORD = 0;
	static final int TAB_ROUTE = 1;
	static final int TAB_WEB = 2;
	static final int TAB_HOME = 3;
	static final String[] TAB_TITLES = new String[] { "运动", "路书", "社区", "我的" };
	static final int TAB_COLOR_SELECTED = 0xFF0D47A1;
	static final int TAB_COLOR_NORMAL = Color.DKGRAY;
	/** Id of the content area; fixed for the process so pages come back into it when recreated. */
	static final int CONTAINER_ID = View.generateViewId();
	private static final int MENU_SHARE = 1;
	/** Placeholder of the QQ app id, as in LoginFragment's user-info request. */
	static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	static final String SITE_URL = "https://www.ridetrack.example/";

	private LinearLayout tabBar;
	private final Button[] tabButtons = new Button[TAB_TITLES.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (EldeRixApplication) getApplication();
		tencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
		setContentView(buildContentView());
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(CONTAINER_ID, new TrackStatisticsFragment(), TrackStatisticsFragment.getFTag()).commit();
			// Opened while a recording runs (e.g. from its notification): straight to it.
			if (app.isLastTrackExist()) {
				showTab(TAB_RECORD);
			}
		}
	}

	/**
	 * Fixes (ACTION_NEW_LOCATION: GPS, network, playback, or the GPS-loss notice) and navigation
	 * points (EXTRA_NAV_TEXT) that the services broadcast go to the page on show.
	 */
	private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Fragment current = getCurrentFragment();
			if (!(current instanceof NavigationListener)) {
				return;
			}
			if (intent.hasExtra(AppConfig.EXTRA_NAV_TEXT)) {
				((NavigationListener) current).navInfo((Location) intent.getParcelableExtra(AppConfig.EXTRA_NAV_TEXT));
			} else if (intent.hasExtra(AppConfig.ACTION_NEW_LOCATION)) {
				((NavigationListener) current).updateUI((Location) intent.getParcelableExtra(AppConfig.ACTION_NEW_LOCATION), false);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(AppConfig.ACTION_LOCATION_GOT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(locationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(locationReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(locationReceiver);
		super.onPause();
	}

	private View buildContentView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout container = new FrameLayout(this);
		container.setId(CONTAINER_ID);
		root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		tabBar = new LinearLayout(this);
		tabBar.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < TAB_TITLES.length; i++) {
			final int tab = i;
			Button button = new Button(this);
			button.setText(TAB_TITLES[i]);
			button.setTextColor(TAB_COLOR_NORMAL);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
			tabButtons[i] = button;
			tabBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		root.addView(tabBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	/**
	 * Shows a main page. The statistics home is the bottom of the stack; any other main page goes
	 * on top of it, so Back from there returns home.
	 */
	void showTab(int tab) {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		switch (tab) {
		case TAB_RECORD:
			showRecording();
			break;
		case TAB_ROUTE:
			showFragment(RouteFragment.newInstance(0), RouteFragment.getFTag());
			break;
		case TAB_WEB:
			showFragment(new WebListFragment(), WebListFragment.getFTag());
			break;
		default:
			break;
		}
	}

	/**
	 * The recording page. Without an unfinished recording a new one of the last used type starts
	 * first (which also starts the GPS).
	 */
	void showRecording() {
		if (!app.isLastTrackExist()) {
			app.initialNewTrack(ActivityType.valueOf(app.getLastTracktype()));
		}
		showFragment(RecordingFragment.newInstance(app.getRecordingTrack().getTrackBean().getTrackId()),
				RecordingFragment.getFTag());
	}

	/** Puts fragment on show above the current page. Safe to call from any thread. */
	void showFragment(final Fragment fragment, final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment, tag)
						.addToBackStack(tag).commit();
			}
		});
	}

	Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(CONTAINER_ID);
	}

	/**
	 * Called by every page when it shows: remembers its tag, marks its main tab and shows the
	 * bottom tabs only where the page wants them.
	 */
	public void onFragmentResumed(EldeRixBaseTabFragment fragment) {
		currentTag = fragment.getCurrentTag();
		String[] tabTags = new String[] { RecordingFragment.getFTag(), RouteFragment.getFTag(), WebListFragment.getFTag(),
				TrackStatisticsFragment.getFTag() };
		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setTextColor(tabTags[i].equals(currentTag) ? TAB_COLOR_SELECTED : TAB_COLOR_NORMAL);
		}
		if (tabTags[TAB_HOME].equals(currentTag)) {
			setTitle(R.string.app_name); // the home sets no title of its own
		}
		updateTabVisibility(fragment.isShowBottomTabs());
		invalidateOptionsMenu();
	}

	/** Swipes change the current page's tabs, except on a map tab. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Fragment current = getCurrentFragment();
		if (!mapTabActive && current instanceof EldeRixBaseTabFragment) {
			((EldeRixBaseTabFragment) current).dispatchTabFling(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void updateActionBarTitle(int resId) {
		setTitle(resId);
	}

	public void updateActionBarTitle(String title) {
		setTitle(title);
	}

	public void updateTabVisibility(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tabBar.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Whether the statistics home is on show; if not, it goes there (after registering, the user
	 * lands on the home page).
	 */
	public boolean isTabHome() {
		boolean home = TrackStatisticsFragment.getFTag().equals(currentTag);
		if (!home) {
			showTab(TAB_HOME);
		}
		return home;
	}

	// =====================================================================
	// Pages
	// =====================================================================

	/** An activity's detail page; null opens a new activity. */
	public void showActvity(Activity_bean activity) {
		showFragment(activity == null ? ActivityDetailFragment.newInstance() : ActivityDetailFragment.newInstance(activity),
				ActivityDetailFragment.getFTag());
	}

	public void showActvityHome(Activity_bean activity) {
		showFragment(ActivityHomeFragment.newInstance(activity), ActivityHomeFragment.getFTag());
	}

	/** A group's detail page; null opens a new group. */
	public void showGroup(Group_bean group) {
		showFragment(group == null ? GroupDetailFragment.newInstance() : GroupDetailFragment.newInstance(group),
				GroupDetailFragment.getFTag());
	}

	public void showGroupHome(Group_bean group) {
		showFragment(GroupHomeFragment.newInstance(group), GroupHomeFragment.getFTag());
	}

	public void showUserHome(User_bean user) {
		showFragment(UserHomeFragment.newInstance(user), UserHomeFragment.getFTag());
	}

	public void showUserDetails(User_bean user) {
		showFragment(UserDetailFragment.newInstance(user), UserDetailFragment.getFTag());
	}

	public void showTrackDetail(int type, int trackId) {
		showFragment(TrackDetailFragment.newInstance(type, trackId), TrackDetailFragment.getFTag());
	}

	public void showGpxTrackDetail(int type, int trackId, boolean isWebQuery) {
		showFragment(GpxDetailFragment.newInstance(type, trackId, isWebQuery), GpxDetailFragment.getFTag());
	}

	public void showRoute(int trackId) {
		showFragment(RouteFragment.newInstance(trackId), RouteFragment.getFTag());
	}

	public void showTrackStatics() {
		showTab(TAB_HOME);
	}

	public void showLocalTrackList() {
		showFragment(new LocalTrackListFragment(), LocalTrackListFragment.getFTag());
	}

	/** The place picker; it starts at currentLat/currentLng and hands the place back here. */
	public void showLocationFinder() {
		showFragment(new LocationPickerFragment(), LocationPickerFragment.getFTag());
	}

	public void showImagePagerFragment(int position, String[] urls) {
		showFragment(ImagePagerFragment.newInstance(position, urls), ImagePagerFragment.getFTag());
	}

	public void showLogin() {
		showFragment(LoginFragment.newInstance(), LoginFragment.getFTag());
	}

	public void showRegist() {
		showFragment(RegisterFragment.newInstance(), RegisterFragment.getFTag());
	}

	public void showNoteList(int category, int subCategory, String subCategoryName) {
		showFragment(NoteListFragment.newInstance(category, subCategory, subCategoryName), NoteListFragment.getFTag());
	}

	public void showNoteDetail(Note note, NoteMessage msg) {
		showFragment(NoteDetailFragment.newInstance(note, msg), NoteDetailFragment.getFTag());
	}

	public void showNewNote(Note note) {
		showFragment(NoteEditFragment.newInstance(note), NoteEditFragment.getFTag());
	}

	/** Edits note, or replies with msg when note is null. */
	public void showEditNote(Note note, NoteMessage msg) {
		showFragment(NoteEditFragment.newInstance(note, msg), NoteEditFragment.getFTag());
	}

	public void showOffline() {
		showFragment(OfflineMapsFragment.newInstance(), OfflineMapsFragment.getFTag());
	}

	public void showQcode(String json) {
		showFragment(QrCodeFragment.newInstance(json), QrCodeFragment.getFTag());
	}

	public void showScanner() {
		showFragment(ScanFragment.newInstance(), ScanFragment.getFTag());
	}

	/** The app's settings: its page in the system settings (permissions, storage, notices). */
	public void startPrefActivity() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", getPackageName(), null));
		startActivity(intent);
	}

	// =====================================================================
	// Playback and navigation
	// =====================================================================

	/**
	 * Plays track trackId back. Asked from a detail page (also from a worker thread) it opens the
	 * playback page; asked by the playback page itself it starts TrackPlaybackService.
	 */
	public void startTrackPlayBack(final int trackId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getCurrentFragment() instanceof PlaybackFragment) {
					app.playbackTrackId = trackId;
					app.playing = true;
					app.startPlayBackService(trackId);
				} else {
					app.isSimulating = false;
					showFragment(PlaybackFragment.newInstance(trackId), PlaybackFragment.getFTag());
				}
			}
		});
	}

	/**
	 * Starts voice navigation along track trackId (a local id, or the server number of a loaded web
	 * roadbook). A simulation plays the track back on the playback page while navigating; a real
	 * navigation runs with the recording, on the recording page.
	 */
	public void startNaviService(int trackId, boolean isSimulation) {
		TrackRecord current = app.getCurrentTrack();
		if (app.getTrackCache().get(trackId) == null && (current.getTrackBean().getTrackId() == trackId
				|| current.getTrackBean().getSvrNumber() == trackId)) {
			app.getTrackCache().put(trackId, current);
		}
		app.naviTrackId = trackId;
		app.isSimulating = isSimulation;
		Intent intent = new Intent(this, QNaviSvc.class);
		intent.putExtra(AppConfig.ACTION_START_PROXIMITY_NAVI, trackId);
		startService(intent);
		if (isSimulation) {
			app.playbackActive = true;
			showFragment(PlaybackFragment.newInstance(trackId), PlaybackFragment.getFTag());
		} else {
			app.naviActive = true;
			if (!RecordingFragment.getFTag().equals(currentTag)) {
				showRecording();
			}
		}
	}

	public void stopNaviService() {
		app.naviTrackId = -1;
		app.isNavigating = false;
		app.naviActive = false;
		stopService(new Intent(this, QNaviSvc.class));
	}

	// =====================================================================
	// Recording
	// =====================================================================

	/**
	 * Empties the recording's cache of fixes by having LocationService write them as waypoints
	 * (the first tap on "finish"), so none is lost whether or not the finish is confirmed.
	 */
	public void clearRecordingCache() {
		Intent flush = new Intent(this, LocationService.class);
		flush.putExtra(AppConfig.EXTRA_FINISH_RECORDING, true);
		startService(flush);
	}

	/**
	 * Ends the recording: the waypoints LocationService still holds are written, the track gets
	 * its farthest and end road points, is marked finished, merged into the statistics, becomes
	 * the current track and is saved (TrackDbServiceBackground), and GPS stops. Called from a
	 * worker thread.
	 */
	public void finishRecording() {
		TrackRecord track = app.getRecordingTrack();
		int trackId = track.getTrackBean().getTrackId();
		Map<Integer, Location> cached = app.getLocationCached();
		Location last = cached.isEmpty() ? null : cached.get(cached.size() - 1);
		clearRecordingCache();
		// The held fixes are saved while the track still records (at most 2 s).
		for (int waited = 0; last != null && track.getTrackBean().getLastWp().getWb().getTime() < last.getTime() && waited < 2000; waited += 100)
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		track.finishRecording();
		track.getTrackBean().setStatus(RecordStatus.FINISHED);
		track.getTrackBean().setEndTime(System.currentTimeMillis());
		app.updateStatistics();
		app.setCurrentTrack(track);
		app.getTrackCache().put(trackId, track);
		Intent save = new Intent(this, TrackDbServiceBackground.class);
		save.putExtra(AppConfig.ACTION_FINISH_RECORDING, trackId);
		startService(save);
		endRecording();
		LogHolder.getLogger().d(LOG_TAG, "recording finished, track " + trackId);
	}

	/** Drops a recording that has not made a track yet. */
	public void cancelRecording() {
		endRecording();
	}

	/** No unfinished recording is left: its record and markers go, GPS and the forced saves stop. */
	private void endRecording() {
		app.resetRecordingTrack();
		app.prefs.edit().putInt(AppConfig.PREF_LAST_UNFINISHED_TRACK_ID, -1)
				.putLong(AppConfig.PREF_LAST_TRACK_START, -1).commit();
		app.cancelForceDbAlarm();
		app.stopAndroidGPSRequest();
	}

	/**
	 * Records on into the current (finished) track: it is saved as recording again and becomes the
	 * unfinished recording, which the recording page then takes up (restoreLastTracking), and the
	 * GPS starts.
	 */
	public void continueTrack() {
		TrackRecord track = app.getCurrentTrack();
		int trackId = track.getTrackBean().getTrackId();
		track.getTrackBean().setStatus(RecordStatus.RECORDING);
		app.getTrackCache().put(trackId, track);
		Intent save = new Intent(this, TrackDbServiceBackground.class);
		save.putExtra(AppConfig.ACTION_UPDATE_TRACK, trackId);
		startService(save);
		app.prefs.edit().putInt(AppConfig.PREF_LAST_UNFINISHED_TRACK_ID, trackId)
				.putLong(AppConfig.PREF_LAST_TRACK_START, track.getTrackBean().getStartTime()).commit();
		app.startAndroidGPSRequest();
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		showFragment(RecordingFragment.newInstance(trackId), RecordingFragment.getFTag());
	}

	// =====================================================================
	// Sharing
	// =====================================================================

	/**
	 * Shares through the system's chooser: title as subject, content and url as text, and thumb
	 * (may be null) as the picture. imgUrl, the web picture of the object, goes with the text.
	 */
	public void doShare(String title, String content, String imgUrl, Bitmap thumb, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		StringBuilder text = new StringBuilder();
		if (!TextUtils.isEmpty(content)) {
			text.append(content);
		}
		if (!TextUtils.isEmpty(imgUrl)) {
			text.append(text.length() > 0 ? "\n" : "").append(imgUrl);
		}
		if (!TextUtils.isEmpty(url)) {
			text.append(text.length() > 0 ? "\n" : "").append(url);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		String picture = thumb == null ? null
				: MediaStore.Images.Media.insertImage(getContentResolver(), thumb, title, content);
		if (picture != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(picture));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setType("text/plain");
		}
		startActivity(Intent.createChooser(intent, TextUtils.isEmpty(title) ? "分享" : title));
	}

	/** Shares a track: its summary, static map and page. */
	public void doShareTrack(String title, String content, String imgUrl, Bitmap thumb, String url) {
		doShare(title, content, imgUrl, thumb, url);
	}

	/** Shares the app itself: its name, slogan and site. */
	public void defaultShare() {
		doShare(getString(R.string.app_name), AppConfig.SHARE_SLOGAN, null, null, SITE_URL);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "分享");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem share = menu.findItem(MENU_SHARE);
		if (share != null) {
			share.setVisible(!shareDisabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SHARE) {
			defaultShare();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
