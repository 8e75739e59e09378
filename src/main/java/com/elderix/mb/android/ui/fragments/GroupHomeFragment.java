/*
 * Shows the home page of a saved group: header values for name, level, duration, distance and
 * distance from the user, plus tabs and a map centred on the group's location. fillFields copies
 * the group into the header and into the inherited category fields that scope requests. Each
 * build*Params method adds the group id to the inherited queries. updateForActivity turns a filter
 * index into exclusive flags, which refresh reads to pick a query.
 */
package com.elderix.mb.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Group_bean;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.server.RestMethods;

import unnamed.ContentCategory;
import unnamed.LogHolder;
import com.loopj.android.http.RequestParams;
import unnamed.TrackRecord;

/**
 * 队伍详情
 */
public class GroupHomeFragment extends ActivityHomeFragment {

	EditText speedInput;
	private TextView levelView, timeView2, distanceView2, nameView, serverNoView;
	/**
	 * Group shown on this page; onCreateView replaces null with an empty bean before any view
	 * reads it.
	 */
	private Group_bean group;

	public void setFTag() {
		this.pageName = "com.elderix.GroupHome";
	}

	public static String getFTag() {
		return "com.elderix.GroupHome";
	}

	public static GroupHomeFragment newInstance(Group_bean newGroup) {
		GroupHomeFragment fragment = new GroupHomeFragment();
		fragment.group = newGroup;
		return fragment;
	}

	public static GroupHomeFragment newInstance() {
		GroupHomeFragment fragment = new GroupHomeFragment();
		return fragment;
	}

	public void setCurrentGroup(Group_bean newGroup) {
		this.group = newGroup;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (group == null) {
			group = new Group_bean();
		}
		title = getResources().getString(R.string.frg_groupdetail) + "｜" + group.getName();
		layoutResId = R.layout.group_home;
		rootView = inflater.inflate(layoutResId, container, false);
		initLayout();
		return rootView;
	}

	@Override
	void findExtraViews() {
		speedInput = (EditText) rootView.findViewById(R.id.act_edit_speed);
		levelView = (TextView) rootView.findViewById(R.id.grp_level);
		timeView2 = (TextView) rootView.findViewById(R.id.grp_time);
		distanceView2 = (TextView) rootView.findViewById(R.id.grp_dist);
		nameView = (TextView) rootView.findViewById(R.id.grp_name);
		serverNoView = (TextView) rootView.findViewById(R.id.grp_svrno);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	Group_bean getCurrentGroup() {
		return this.group;
	}

	@Override
	void initData() {
		fillFields();
	}

	@Override
	void loadActivityState() { // 队伍数据已由 initLayout -> initData 加载，此页没有活动
	}

	@Override
	void updateNoteVisibility() {

		// Centres on the group when its latitude is positive; otherwise it uses the configured
		// default only if that latitude is positive, so a non-positive latitude is treated as
		// unset.
		if (group != null && group.getLat() > 0) {
			centerOnGpsCoordinate(group.getLat(), group.getLon());
		} else {

			if (AppConfig.DEFAULT_LATITUDE > 0) {
				centerOnGpsCoordinate(AppConfig.DEFAULT_LATITUDE, AppConfig.DEFAULT_LONGITUDE);
			}

		}
	}

	@Override
	protected void initLayout() {
		// Tab titles are set before super.initLayout so they are in place when the inherited
		// layout is built.
		this.webTabTitle = "队伍";
		this.roadbookTabTitle = "活动";

		super.initLayout();
	}

	void addTabsToHost() {
		tabHost.addTab(bbsTab);
		tabHost.addTab(usersTab);
		tabHost.addTab(activityTab);
		tabHost.addTab(shareTab);
		tabHost.addTab(spareTabSpecF);

	}

	@Override
	void fillFields() {
		// Category, id, name and owner scope the inherited list and post requests to this group.
		this.category = ContentCategory.GROUP.toInt();
		this.subCate=group.getId();
		this.subCateName=group.getName();
		this.cateOwnerId=group.getUserId();

		nameView.setText(group.getName());
		levelView.setText(group.getLevel() + "");// 评级
		// Milliseconds are divided by 1000 in long arithmetic, dropping partial seconds, then by
		// 3600.0 for hours, e.g. 5400000 gives 5400 s, shown as "1.5".
		timeView2.setText(String.format("%.1f", group.getSportTime() / 1000L / 3600.0)); // 时长
		serverNoView.setText(String.format("距你 %s", AppUtils.getDistanceRange(0, group.getLat(), group.getLon())));
		distanceView2.setText(String.format("%.1f", (float) (group.getDistance() / 1000.0f))); // 距离

	}

	@Override
	void cacheTrack(TrackRecord gpxTrack) {

		// do nothing,groupHome 无此需求

	}

	@Override
	void setShareTitleVisible(int userId) {

		sendMemberRequest(group.getId(), group.getName(), group.getUserId(), userId, mainActivity.app.userSession.getUserbean().getUserName(),
				RestMethods.GRP_P_DEL_MEMBER);

	}

	@Override
	void updateForActivity(int filterIndex) {

		// Indexes 0–4 each set exactly one of the five flags; any other index clears all of them.
		this.noteMode = filterIndex == 0;

		this.groupFlag = filterIndex == 1;

		this.activityMode = filterIndex == 2;

		this.clickBusy = filterIndex == 3;

		this.myTracksOnly = filterIndex == 4;

	}

	@Override
	void ensureRoadbookList() {
		bindTrackListView(R.id.tr_listWeb);
		// 在本地完成显示
		if (webData == null) { // 第一次显示，网络优先加载
			queryTrackList(); // 触发网络查询
		} else {
			prepareListData(webData); // 本地显示网络数据
		}
		if (webData != null) { // 存在有效网络数据
			onNoRecords(webData.size() == 0);
		}

	}

	@Override
	RequestParams buildActivityParams() { // 活动查询条件
		RequestParams params = buildParams(pageNo, -1);
		params.add("groupId", String.valueOf(group.getId()));
		return params;
	}

	@Override
	RequestParams buildListParams() {
		RequestParams params = super.buildListParams(); // 使用普通的路线查询条件
		if (group != null && group.getId() > 0) {
			params.add("groupId", String.valueOf(group.getId()));
		}

		LogHolder.getLogger().d("com.elderix", pageName + " web query params: " + params);
		return params;
	}

	@Override
	RequestParams buildUserParams() {
		RequestParams params = null;
		// Returns null for a missing or unsaved group, so callers get no user query in that case.
		int grpId = group == null ? -1 : group.getId();
		if (grpId > 0) {

			params = new RequestParams();

			params.add("groupId", String.valueOf(grpId));
			params.add("page", String.valueOf(pageNo));
			params.add("pagesize", String.valueOf(pageSize));
		}
		return params;
	}

	@Override
	void hookEmpty() {
		this.startLiveShareQuery();
	}

	@Override
	RequestParams buildShareParams() {
		RequestParams params = new RequestParams();

		// Null when there is no group; otherwise shares are requested from lastSharedTime onward,
		// keeping each query incremental.
		if (group == null) {
			params = null;
		} else {
			params.add("groupId", String.valueOf(group.getId()));
			params.add("from", String.valueOf(lastSharedTime));
		}

		return params;
	}

	@Override
	void showHeadDetail() { // 浮层中点击

		mainActivity.showGroup(group);
	}

	@Override
	boolean validateDates() {

		return true;
	}

	void refresh() {
		// With clickBusy, nothing happens unless the group is saved; myTracksOnly runs the
		// live-share query instead; all other cases fall through to the initial web query.
		if (clickBusy) {

			if (group == null || group.getId() == 0) {
				return;
			}
		} else if (myTracksOnly) {
			hookEmpty();
			return;
		}
		initialWebQuery();
	}

	public boolean isShowBottomTabs() {
		return false;
	}

	@Override
	public void setTabOnFiling() {
		// Both the last tab and the map tab index point at position 5.
		this.lastTabIndex = 5;
		this.mapViewTabIndex = 5;
	}

	public void onResume() {
		super.onResume();

	}

}
