/*
 * Shows the locally stored tracks in a list under a three-tab header built in onSetupExtra. Tabs
 * are added as track, route, tag, so their indexes 0, 1 and 2 line up with the statisticsMode,
 * gpxMode and idListMode flags that updateQueryTypeFlags derives from currentTabIndex. A tab
 * change runs onTabChanged2 and then refreshQueryView, which picks the query for that tab. A tap
 * on a list item ends in onTrackDetailReady, which reads the same flags to choose between the
 * normal detail screen and the GPX detail screen. The checkboxes and doQuery all rerun
 * doTrackQuery.
 */
package com.elderix.mb.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TabHost;

import com.elderix.mb.android.R;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.utils.NoScrollGridView;

import unnamed.ActivityType;

/**
 * This fragment lists tracks, routes and tagged tracks in tabs.
 * 
 */
public class LocalTrackListFragment extends BaseQueryFragment {

	private NoScrollGridView gridView;

	/**
	 * Both checkbox ids lead to the same doTrackQuery call; a button with any other id is ignored.
	 */
	CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.fm_chk_show_map:
				doTrackQuery();
				break;
			case R.id.fm_chk_show_pic:
				doTrackQuery();
				break;
			}
		}
	};

	/**
	 * Each name is used as both the tab tag and the indicator text, so onTabChanged2 receives one
	 * of these strings.
	 */
	final String trackTabName = "轨迹";
	final String tagTabName = "标签";
	final String routeTabName = "路书";

	/**
	 * setFTag and getFTag must return the same string, because getCurrentTag reports the static
	 * value.
	 */
	@Override
	public void setFTag() {
		pageName = "com.elderix.TrackList_fragment";
	}

	public static String getFTag() {
		return "com.elderix.TrackList_fragment";
	}

	@Override
	public String getCurrentTag() {
		return getFTag();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mainActivity == null)
			mainActivity = (MainActivity) getActivity();
		// The flag is set before any views exist, and the last track type saved by the app is
		// restored only when the activity and its app are both present.
		dateRangeInitializing = true;
		if (mainActivity != null && mainActivity.app != null)
			lastTrackTypeId = mainActivity.app.getLastTracktype();

		imageLoader = new com.elderix.mb.android.utils.ImageLoader2(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.track_list, container, false);

		// Assign track list view
		trackListView = (ListView) rootView.findViewById(R.id.tr_list);
		trackListView.setOnItemClickListener(listItemClickListener);

		// Assign two checkboxes
		gridCheck = (CheckBox) rootView.findViewById(R.id.fm_chk_show_pic);
		// The checkboxes get their listener before initQueryViews runs, so any change of their
		// state after this point starts a track query.
		gridCheck.setOnCheckedChangeListener(checkChangeListener);
		staticMapCheck = (CheckBox) rootView.findViewById(R.id.fm_chk_show_map);
		staticMapCheck.setOnCheckedChangeListener(checkChangeListener);

		initQueryViews();
		bindCategoryList(categoryGrid, null);
		mainActivity.updateActionBarTitle(R.string.frg_list);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The loader starts with id 0 and no arguments, and this fragment receives its callbacks,
		// only once the activity has been created.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Setup tabHost on the list view head
	 */
	@Override
	protected void onSetupExtra() {
		tabHost = (TabHost) rootView.findViewById(R.id.queryTabhost);
		if (tabHost != null) {
			tabHost.setup();

			// Setup tab for data type selection
			TabHost.TabSpec statTab = tabHost
					.newTabSpec(trackTabName);

			statTab.setIndicator(trackTabName);
			statTab.setContent(R.id.tab_data_type_picker);
			tabHost.addTab(statTab);

			// Setup tab for routes Listing
			statTab = tabHost.newTabSpec(routeTabName);
			statTab.setIndicator(routeTabName);
			statTab.setContent(R.id.tab_route);
			tabHost.addTab(statTab);
			// Setup tab for labels
			TabHost.TabSpec cateTab = tabHost.newTabSpec(tagTabName);
			cateTab.setIndicator(tagTabName);
			cateTab.setContent(R.id.tab_categories);
			tabHost.addTab(cateTab);

			styleTabWidgets(tabHost);

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					onTabChanged2(tabId);
				}
			});
		}
	}

	/**
	 * The flags are refreshed first, so the branch always follows the current tab. On the tag tab,
	 * if the id belongs to the app's current track, that track's own type replaces trackTypeIndex.
	 * For example, when that type is GPX the GPX detail screen opens. The route tab always opens
	 * the GPX detail screen, and an index outside 0-2 opens nothing.
	 */
	@Override
	void onTrackDetailReady(int id) {
		updateQueryTypeFlags(currentTabIndex);
		int trackType = -1;
		if (statisticsMode) {
			trackType = trackTypeIndex;
			mainActivity.showTrackDetail(trackType, id);
		} else {
			if (gpxMode || idListMode) {
				trackType = trackTypeIndex;
				// The current track supplies its own type
				if (mainActivity.app.getCurrentTrack().getTrackBean().getTrackId() == id) {
					trackType = mainActivity.app.getCurrentTrack().getTrackBean().getType().toInt();
				}
				// Routes, GPX tracks and lushu are shown as GPX
				if (!gpxMode && trackType != ActivityType.GPX.toInt()
						&& !mainActivity.app.getCurrentTrack().isLushu()) {
					mainActivity.showTrackDetail(trackType, id);
				} else
					mainActivity.showGpxTrackDetail(ActivityType.GPX.toInt(), id, false);

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mainActivity.updateActionBarTitle(getResources().getString(R.string.frg_list));
	}

	@Override
	public void onPause() {
		super.onPause();
		if (progressDialog2 != null)
			progressDialog2.dismiss();
	}

	@Override
	public boolean isShowBottomTabs() {// No bottom tabs to be displayed
		return false;
	}

	@Override
	public void setTabOnFiling() {
		// The value 3 lies outside the indexes 0-2 of the tabs added here.
		lastTabIndex = 3;
	}

	/**
	 * Switch to current tab
	 */
	@Override
	protected void restoreCurrentTab() {
		// The tab is switched only when it differs from currentTabIndex, which is kept as the
		// source of truth.
		if (tabHost != null && tabHost.getCurrentTab() != currentTabIndex)
			tabHost.setCurrentTab(currentTabIndex);
	}

	@Override
	protected void onTabChanged2(String tabId) {
		super.onTabChanged2(tabId);
		refreshQueryView();
	}

	/**
	 * Update current list view via current tab index.
	 */
	void refreshQueryView() {
		if (progressDialog2 != null)
			progressDialog2.dismiss();
		// The list is hidden first and shown again only for a known tab. Tab 0 runs the track
		// query, the tag tab resets the query and the route tab loads GPX tracks, so any other
		// index leaves the list hidden.
		updateQueryTypeFlags(currentTabIndex);
		trackListView.setVisibility(View.GONE);
		clickEnabled = true;
		if (currentTabIndex == 0) {
			trackListView.setVisibility(View.VISIBLE);
			doTrackQuery();
		} else {
			if (idListMode) {
				trackListView.setVisibility(View.VISIBLE);
				resetQuery();
			} else if (gpxMode) {
				trackListView.setVisibility(View.VISIBLE);
				queryGpxTracks();
			}
		}
	}

	void updateQueryTypeFlags(int queryType) {
		// At most one flag is true at a time; for an index outside 0-2 all three are false.
		statisticsMode = queryType == 0;
		gpxMode = queryType == 1;
		idListMode = queryType == 2;
	}

	@Override
	public void doQuery() {
		doTrackQuery();
		
	}
}
