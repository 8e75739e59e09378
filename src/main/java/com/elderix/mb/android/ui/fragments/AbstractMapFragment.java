/*
 * Shows one track on a tabbed screen: a footmark tab that lists waypoints and pictures (or charts
 * in their place), a map tab, and a discussion tab when the track has a server number.
 * onCreateView copies the application's current track into currentTrack and trackBean, builds the
 * tabs, then binds the footmark widgets unless playback is running. onActivityCreated reads the
 * track id argument and wires the list, so bindViews must already have run. Tab switches, checkbox
 * changes and long-press menu actions all end in refreshFootmarkList, loadAllCharts or the map
 * drawing helpers. Edits made from the context menu change trackBean's waypoints in place and then
 * start TrackDbServiceBackground with the track id.
 */
package com.elderix.mb.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Media;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.service.TrackDbServiceBackground;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.CategoryListAdapter;
import com.elderix.mb.android.utils.ImageLoader2;
import com.elderix.mb.android.utils.image.QimageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.loopj.android.http.RequestParams;
import unnamed.TrackRecord;
import unnamed.AbstractChart;
import unnamed.ElevationChart;
import unnamed.PaceChart;
import unnamed.SpeedChart;
import unnamed.ContentCategory;
import unnamed.RecordStatus;
import unnamed.ActivityType;
import unnamed.ShareStatus;
import unnamed.MediaType;
import unnamed.LogHolder;

@TargetApi(Build.VERSION_CODES.FROYO)
public class AbstractMapFragment extends WebListFragment {
    @Override
    public void setFTag() {
        // pageName takes the same fixed tag that getCurrentTag returns, so log lines and the tag
        // lookup use one string.
        pageName = getFTag();
    }

    public static String getFTag() {
        return "com.elderix.TrackTabs_fragment";
    }

    @Override
    public String getCurrentTag() {
        return "com.elderix.TrackTabs_fragment";
    }

    /**
     * Rebuilt on every refreshFootmarkList call, so any code that keeps a reference must read it
     * again after a refresh.
     */
    CategoryListAdapter footmarkAdapter;
    ProgressDialog progressDialog4;
    /**
     * True while the charts checkbox is ticked. It sets which chart containers startNaviByType
     * fills, and whether tab switches and attachMedia touch the charts.
     */
    boolean showCharts;
    /**
     * Mirrors the picture checkbox. loadFootmarks turns it into footmark level 2 (pictures) or 0,
     * and a row click opens the image pager only while it is set.
     */
    boolean showPic2;
    protected boolean footmarkTabEnabled = false;

    Button actionButton;
    EditText commentEdit;
    private List<Map<String, String>> footmarkData;
    private ListView footmarkList = null;
    private TextView noticeText2;
    protected CheckBox chartsCheckBox;
    protected LinearLayout chartContainer;

    private CheckBox picCheckBox;

    protected CheckBox gpxCheckBox;

    /**
     * Item ids for the footmark context menu. onContextItemSelected switches on them, so each must
     * stay unique.
     */
    private static final int MENU_LOCATE = 1;
    private static final int MENU_SCREENSHOT = 2;
    private static final int MENU_ADD_PICTURE = 5;
    private static final int MENU_DELETE_PICTURE = 3;
    private static final int MENU_ADD_COMMENT = 4;
    /**
     * These strings serve as both the tab tag and its label. onTabSelected matches them ignoring
     * case, so renaming one changes which branch a tab triggers.
     */
    protected String tabDataId = "数据";
    protected String tabMapId = "地图";
    protected String tabFootmarkId = "足迹";
    protected final String labelEdit = "编辑";
    protected final String labelWaypoint = "途经点";

    public AbstractMapFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // resetTrackView has to run before onSetupExtra, because the tab setup reads trackBean to
        // decide whether to add the discussion tab.
        setFTag();
        resetTrackView();
        initViews();
        onSetupExtra();

        // During playback the footmark tab is never added, so its widgets are left unbound.
        // initTrackViews checks the same flag before it touches footmarkList.
        if (!mainActivity.app.inPlayback) {
            bindViews();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadTrackIdArgument();
        initTrackViews();

    }

    void loadTrackIdArgument() {
        if (getArguments() != null) {
            // A missing arguments bundle leaves categoryId unchanged. Later checks such as
            // updateSummary's categoryId > 0 then decide whether the buttons stay enabled.
            categoryId = getArguments().getInt(AppConfig.COLUMN_ID);
        }
    }

    protected void initTrackViews() {
        if (!mainActivity.app.inPlayback) {
            imageLoader = new ImageLoader2(mainActivity);
            // footmarkList is set in bindViews during onCreateView, which Android runs before
            // onActivityCreated, so the list exists here.
            footmarkList.setOnItemClickListener(itemClickListener2);
            this.registerForContextMenu(footmarkList);
            if (trackBean != null) {
                // Share mode is requested only when the loaded track is saved (id > 0) and matches
                // the id passed in the arguments. In this class setShareMode ignores the request.
                setShareMode(trackBean.getTrackId() > 0
                        && trackBean.getTrackId() == categoryId);
                onTrackLoaded();
            }
        }
    }

    /**
     * Picks the hint under the footmark list. Empty data gives a per-level "nothing found" text.
     * Otherwise level 1 can still report missing detail, and level 2 adds a picture-browsing hint
     * for saved tracks. loadFootmarks only ever passes level 0 or 2.
     */
    void updateNotice(List<Map<String, String>> mData, int level) {
        if (noticeText2 != null) {
            String notice;
            if ((mData == null || mData.size() == 0)) {
                notice = "还没有发现小脚印...";
                if (level == 1) {
                    notice = "没找到详细数据,连接WIFI后会自动生成详细地址数据...";
                } else if (level == 2) {
                    notice = "没找到照片...快去拍些亮丽的片片吧";
                }
            } else {
                notice = "提示: 长按可显示编辑项";
                // Level 1 treats a list as sparse when a finished track has fewer than 4 entries
                // or an unfinished one has fewer than 2. For example, 3 entries on a finished
                // track still show the missing-detail notice.
                if (level == 1
                        && ((trackBean.getStatus() == RecordStatus.FINISHED && mData
                        .size() < 4) || (trackBean.getStatus() != RecordStatus.FINISHED && mData
                        .size() < 2))) {

                    notice = "没找到详细数据,连接WIFI后会自动生成详细地址数据...";
                } else if (level == 2) {
                    if (trackBean.getTrackId() > 0) {
                        notice = "提示: 点击图片可进入浏览模式,长按可显示编辑项";
                    } else {
                        notice = "提示: 长按可显示编辑项";
                    }
                }
            }
            setNoticeText(notice);
        }
    }

    void setNoticeText(String notice) {
        noticeText2.setText(notice);
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
    }

    /**
     * Switches the footmark tab between list mode and chart mode. With charts on, the picture
     * checkbox, list and notice are hidden and the chart scroll view is shown; with charts off it
     * is the reverse.
     */
    void saveChanges(boolean isShowCharts) {
        int visible = View.VISIBLE;
        // The charts box is disabled while it is unchecked here, so checkChangeListener2 ignores
        // the change (it requires isEnabled) instead of calling saveChanges again.
        if (chartsCheckBox.isChecked() && !isShowCharts) {
            chartsCheckBox.setEnabled(false);
            chartsCheckBox.setChecked(isShowCharts);
            chartsCheckBox.setEnabled(true);
        }

        picCheckBox.setVisibility(isShowCharts ? View.GONE : View.VISIBLE);
        footmarkList.setVisibility(isShowCharts ? View.GONE : View.VISIBLE);
        noticeText2.setVisibility(isShowCharts ? View.GONE : View.VISIBLE);
        ScrollView scrollViewCharts = (ScrollView) rootView
                .findViewById(R.id.td_scrollViewCharts);
        if (!isShowCharts) {
            visible = View.GONE;
        }
        scrollViewCharts.setVisibility(visible);
    }

    CompoundButton.OnCheckedChangeListener checkChangeListener2 = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Ticking pictures always leaves chart mode and reloads the list at the new footmark
            // level. Ticking charts draws all three charts, but only when they become visible.
            if (buttonView.getId() == R.id.fm_chk_pic) {
                showPic2 = picCheckBox.isChecked();
                saveChanges(false);
                refreshFootmarkList(true);
            } else if (buttonView.getId() == R.id.fm_chk_charts
                    && chartsCheckBox.isEnabled()) {
                showCharts = chartsCheckBox.isChecked();
                saveChanges(showCharts);
                if (showCharts) {
                    loadAllCharts();
                }
            }

        }
    };

    AdapterView.OnItemClickListener itemClickListener2 = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Moves the highlight to the clicked row. notifyDataSetInvalidated makes the list
            // redraw so the adapter can show the new selection.
            footmarkAdapter.setSelectItem(position);
            footmarkAdapter.notifyDataSetInvalidated();
            // Picture browsing needs a saved track. The pic lists are reloaded on each click so
            // the pager matches the current media, and the pager opens at the clicked row's
            // position using pendingLabels.
            if (showPic2 && trackBean.getTrackId() > 0) {
                loadPicLists();
                if (pendingNames.length > 0) {
                    showImagePager(position, pendingLabels);
                }
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener gpxCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            LogHolder.getLogger().d("com.elderix",
                    "gpx_checkbox checked?" + gpxCheckBox.isChecked());
            // The show-on-map preference is stored per track id, so unsaved tracks (id 0 or less)
            // are skipped. When the box is ticked, the loaded TrackRecord is cached under that id.
            if (trackBean != null && trackBean.getTrackId() > 0) {
                mainActivity.app.setGpxShowingTracks(
                        String.valueOf(trackBean.getTrackId()),
                        gpxCheckBox.isChecked());
                if (gpxCheckBox.isChecked() && currentTrack != null) {
                    mainActivity.app.getTrackCache().put(
                            trackBean.getTrackId(), currentTrack);
                }
            }
        }
    };

    void bindViews() {
        picCheckBox = (CheckBox) rootView.findViewById(R.id.fm_chk_pic);

        boolean showPics = true;
        // GPX tracks start with pictures off; every other track starts with them on. showPic2 is
        // read back from the box so the two always agree.
        if (currentTrack != null && currentTrack.isGpx()) {
            showPics = false;
        }

        picCheckBox.setChecked(showPics);
        picCheckBox.setOnCheckedChangeListener(checkChangeListener2);
        showPic2 = picCheckBox.isChecked();

        chartsCheckBox = (CheckBox) rootView.findViewById(R.id.fm_chk_charts);
        chartsCheckBox.setOnCheckedChangeListener(checkChangeListener2);

        footmarkList = (ListView) rootView.findViewById(R.id.fm_list);

        this.noticeText2 = (TextView) rootView.findViewById(R.id.fm_notice);
    }

    protected void onTabSelected(String tabId) {
        // Cleared first, so only the map branch below leaves mapTabActive true.
        mainActivity.mapTabActive = false;
        onTabChanged2(tabId);
        AppUtils.hideSoftKeyboard(mainActivity);
        // Footmark tab: reloads the list and redraws charts if shown. Data tab: refreshes and
        // shows recording controls unless this is a copied track. Map tab: enters recording mode
        // for a track being recorded. Edit label: refreshes state and summary.
        if (tabId.equalsIgnoreCase(tabFootmarkId)) {
            refreshFootmarkList(true);
            if (showCharts) {
                loadAllCharts();
            }
        } else if (tabId.equalsIgnoreCase(tabDataId)) {

            if (!isCopyTrack) {
                onRefresh2();
                showRecordingControls();
            }
        } else if (tabId.equalsIgnoreCase(tabMapId)) {
            mainActivity.mapTabActive = true;

            if (trackBean.getStatus() == RecordStatus.RECORDING) {
                enterRecordingMode();
            }
            onMapTabShown();
        } else if (tabId.equalsIgnoreCase(labelEdit)) {
            onTrackStateChanged();
            updateSummary();
        }
    }

    protected void loadAllCharts() {
        // Charts are skipped only for a GPX track with no server number. Types 0, 1 and 2 map to
        // the pace, elevation and speed charts in startNaviByType.
        if (currentTrack.getTrackBean().getType() != ActivityType.GPX || currentTrack
                .getTrackBean().getSvrNumber() != 0) {
            startNaviByType(0);
            startNaviByType(1);
            startNaviByType(2);
        }
    }

    protected void onMapTabShown() {
    }

    protected void enterRecordingMode() {
        // Sets the map-active flag and turns off isDrawingTrack before refreshTrackView redraws
        // everything from the current track.
        mapTabActive = true;
        isDrawingTrack = false;
        refreshTrackView();

    }

    @Override
    protected void onSetupExtra() {
        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        tabHost.setup();
        // Outside playback the footmark tab is added first, which makes it the first tab. In
        // playback its content layout is hidden, so only the map tab and possibly the discussion
        // tab remain.
        if (!mainActivity.app.inPlayback) {
            TabHost.TabSpec footmarkTab = tabHost.newTabSpec(tabFootmarkId);

            footmarkTab.setContent(R.id.tab_footmark);
            footmarkTab.setIndicator(tabFootmarkId);

            tabHost.addTab(footmarkTab);
        } else {
            LinearLayout tabFootmark = (LinearLayout) rootView
                    .findViewById(R.id.tab_footmark);
            if (tabFootmark != null) {
                tabFootmark.setVisibility(View.GONE);
            }
        }

        if (footmarkTabEnabled) {
        }
        TabHost.TabSpec mapTab = tabHost.newTabSpec(tabMapId);

        mapTab.setIndicator(tabMapId);
        mapTab.setContent(R.id.tab_map);
        tabHost.addTab(mapTab);

        if (!isCopyTrack) {
            // track bbs
            if (trackBean != null && trackBean.getSvrNumber() > 0) {
                bbsTabName = getResources().getString(R.string.tab_bbs);
                bbsTab = tabHost.newTabSpec(bbsTabName);
                bbsTab.setIndicator(bbsTabName);
                bbsTab.setContent(R.id.tab_bbs);
                tabHost.addTab(bbsTab);

                category = ContentCategory.TRACK.toInt();
                subCate = trackBean.getSvrNumber();
                cateOwnerId = trackBean.getUserid();
                subCateName = trackBean.getName();
            }
        }

        styleTabWidgets(tabHost);

        // The listener is attached after all tabs are added, so adding them does not fire
        // onTabSelected.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                onTabSelected(tabId);
            }
        });
    }


    @Override
    void updateQueryTypeFlags(int queryType) {
        // noteMode is updated only when trackList exists. Otherwise it keeps its previous value,
        // which refreshCurrentTab then reads.
        if (trackList != null) {

            trackList.setVisibility(View.GONE);
            tabHost.getTabWidget().getTabCount();

            // Query type 3 turns on note mode; any other value turns it off.
            noteMode = (queryType == 3);
        }
    }

    @Override
    public void updateUI(Location location, Boolean isOnPause) {
        super.updateUI(location, isOnPause);
    }

    protected void refreshTrackView() {
        // Reloads the current track, redraws the inherited overlays, adds GPX tracks outside
        // playback, and finally places the end marker, which also zooms and fills the share
        // summary.
        resetTrackView();
        onUpdateExtra(null, false);
        if (!mainActivity.app.inPlayback) {
            drawGpxTracks();
        }
        drawTrackEndMarker();

    }

    protected void drawTrackEndMarker() {
        LogHolder.getLogger().d("com.elderix",
                pageName + "................drawTrack............ :locationToTrackEnd()");

        // Unsaved tracks (id 0 or less) get no end marker and no share summary.
        if (trackBean.getTrackId() > 0) {
            Waypoint_bean wb = trackBean.getLastWp().getWb();

            // prefer the newest cached fix when this track is the one being recorded
            if (trackBean.getStatus() == RecordStatus.RECORDING
                    && mainActivity.app.getRecordingTrack()
                    .getTrackBean().getTrackId() == trackBean.getTrackId()
                    && mainActivity.app.getRecordingTrack()
                    .getTrackBean().getStartTime() == trackBean
                    .getStartTime()
                    && mainActivity.app.getLocationCached().size() > 0) {
                Location loc = mainActivity.app.getLocationCached()
                        .get(
                                mainActivity.app.getLocationCached()
                                        .size() - 1);
                if (loc != null && loc.getLatitude() > 0
                        && wb.getTime() < loc.getTime()) {

                    wb = new Waypoint_bean();
                    wb.setLatitude((float) loc.getLatitude());
                    wb.setLongitude((float) loc.getLongitude());
                    // Location speed is in metres per second; multiplying by 3.6 gives km/h, so 5
                    // m/s is stored as 18.
                    wb.setSpeed(loc.getSpeed() * 3.6f);
                    wb.setTime(loc.getTime());
                }
            }
            // Waypoints are converted with AppUtils.getbdLat/getbdLon before they reach the Baidu
            // map, the same conversion the other drawing code here uses.
            locationData = new MyLocationData.Builder()
                    .latitude(
                            AppUtils.getbdLat(wb.getLatitude(),
                                    wb.getLongitude()))
                    .longitude(
                            AppUtils.getbdLon(wb.getLatitude(),
                                    wb.getLongitude()))
                    .accuracy(wb.getAccuracy()).direction(wb.getBearing())
                    .build();
            baiduMap.setMyLocationData(locationData);
            LogHolder.getLogger()
                    .dLog("com.elderix",
                            pageName + " " + "locationToTrackEnd"
                                    + " --> draw  track end icon");
            showEndIcon(this.toLatLng(wb));
            zoomToSpan(null);

            // Distance is divided by 1000 and shown with two decimals, so 12345 becomes "12.35".
            shareDistanceView.setText(String.format("%.2f", (trackBean
                    .getDistance() / 1000.0)));
            shareTimeView.setText(AppUtils.getTimeCnt(
                    trackBean.getSportTime(), false));
            // The live speed text is copied when that view exists. Otherwise the average speed is
            // used, taken from the app's current track when this is a copy, and "--" is shown when
            // it is 0 or below.
            if (speedView != null) {
                shareSpeedView.setText(speedView.getText());
            } else {
                float avs = isCopyTrack ? mainActivity.app
                        .getCurrentTrack().getTrackBean().getAvs() : trackBean
                        .getAvs();
                shareSpeedView.setText(avs > 0 ? String.format("%.2f", avs)
                        : "--");

            }
        }
    }

    void loadFootmarks() {
        // Level 2 asks for footmarks with pictures and level 0 for plain waypoints; the same level
        // picks the notice text.
        int fmLevel = showPic2 ? 2 : 0;

        try {
            footmarkData = currentTrack.getFootmark(fmLevel, true);
        } catch (Exception e) {
            AppUtils.logStackTrace(e, pageName);
        }
        if (footmarkData == null) {
            footmarkData = new ArrayList<Map<String, String>>();
        }

        updateNotice(footmarkData, fmLevel);
    }

    void loadPicLists() {
        // Fills the inherited pendingNames and pendingLabels from the current track; the true and
        // false flags pick which list each one gets.
        pendingNames = currentTrack.getValidPicList(true);
        pendingLabels = currentTrack.getValidPicList(false);
    }

    protected void refreshFootmarkList(boolean reLoad) {
        // The list is rebuilt only for GPX tracks or tracks with a start waypoint or picture
        // waypoints. Otherwise the old adapter and rows stay on screen.
        if (trackBean.getType() == ActivityType.GPX
                || currentTrack.getTrackBean().getStartWp() != null
                || currentTrack.getTrackBean().getMdWps().size() != 0) {
            if (reLoad) {
                loadFootmarks();
            }

            // Each row maps the keys title, uri, cmnt and time onto the waypoint label, image,
            // comment and time views, in that order.
            footmarkAdapter = new CategoryListAdapter(mainActivity,
                    footmarkData, R.layout.footmark_list_detail, new String[] {
                    "title", "uri", "cmnt", "time", }, new int[] {
                    R.id.fm_wp, R.id.fm_img, R.id.fm_imgCmnt, R.id.fm_time });

            footmarkAdapter
                    .setViewBinder(new SimpleAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View view, Object data,
                                                    String textRepresentation) {
                            boolean result = true;

                            view.setVisibility(View.VISIBLE);
                            // An empty value hides its view and returns true, so SimpleAdapter
                            // does not bind it. Views are set visible first because list rows are
                            // recycled.
                            if (data == null || TextUtils.isEmpty(data.toString())) {
                                view.setVisibility(View.GONE);
                            } else {
                                // Image views load their URI through imageLoader, which is created
                                // in initTrackViews.
                                if ((view instanceof QimageView)
                                        && (data instanceof String)) {
                                    QimageView iv = (QimageView) view;
                                    LogHolder.getLogger().dLog("com.elderix",
                                            " binding footmark pic: " + data.toString());
                                    imageLoader.DisplayImage((String) data, iv);
                                } else if (view.getId() == R.id.fm_time) {
                                    view.setVisibility(View.GONE);
                                    result = false;
                                } else {
                                    result = false;
                                }
                            }

                            return result;
                        }
                    });

            footmarkList.setAdapter(footmarkAdapter);
            // Restores the last context-menu or newly added row. Before any choice it is -1.
            footmarkAdapter.setSelectItem(selectedPosition2);
            footmarkList.setSelection(selectedPosition2);
        }
    }

    private void showImagePager(int position, String[] urls) {
        mainActivity.showImagePagerFragment(position, urls);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("请选择操作");
        menu.add(0, MENU_LOCATE, 0, "地图定位");
        // Only the locate item is offered while uploadBlocked is set; the screenshot and
        // picture/comment edits are withheld.
        if (!uploadBlocked) {
            menu.add(0, MENU_SCREENSHOT, 1, "地图截屏");
            menu.add(0, MENU_ADD_PICTURE, 2, "添加图片");
            menu.add(0, MENU_DELETE_PICTURE, 3, "删除图片");
            menu.add(0, MENU_ADD_COMMENT, 4, "添加说明");
        }

    }

    /**
     * Row remembered between list rebuilds: set by long-press actions and by attachMedia, then
     * applied by refreshFootmarkList.
     */
    private int selectedPosition2 = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // A visible image view marks a media row; otherwise the row is a road waypoint. This flag
        // decides which waypoint list the edits search.
        boolean isMd = info.targetView.findViewById(R.id.fm_img)
                .getVisibility() == View.VISIBLE;
        String time = ((TextView) info.targetView.findViewById(R.id.fm_time))
                .getText().toString();
        LogHolder.getLogger().d("com.elderix", pageName + " time: " + time);
        String comment = ((TextView) info.targetView
                .findViewById(R.id.fm_imgCmnt)).getText().toString();

        selectedPosition2 = info.position;
        if (TextUtils.isEmpty(time)) {
            return false;
        }
        // The hidden time text holds one time or "start,end". For "1000,2000", targetTime is 2000
        // and targetCmntTime is 1000. For "1500" both are 1500.
        String[] times = time.split(",");
        if (times == null || times.length == 0) {
            return false;
        }

        // Long.valueOf throws NumberFormatException if the text is not a number.
        final long targetTime = Long.valueOf(times[times.length - 1]);
        final long targetCmntTime = Long.valueOf(times[0]);

        switch (item.getItemId()) {

            // Every branch returns false, so the menu event is not marked as handled here.
            case MENU_LOCATE:
                if (!TextUtils.isEmpty(time)) {
                    showTimeSpanOnMap(time, isMd, false);
                }
                return false;
            case MENU_SCREENSHOT:
                // The save-screen button is made visible before the map jumps to the span, so the
                // user can frame the map and then press it.
                saveScreenButton.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(time)) {
                    showTimeSpanOnMap(time, isMd, true);
                }
                return false;
            case MENU_DELETE_PICTURE:
                if (!isMd) {
                    return false;
                }
                ArrayList<Waypoint_bean> wbs = trackBean.getMdWps();
                LogHolder.getLogger().d(
                        "com.elderix",
                        pageName + " udpate wps comment, is MD? " + isMd);
                // In each media waypoint, the first media whose time equals targetTime is marked
                // DELETED rather than removed. The list is then reloaded and the change sent to
                // the database service.
                for (Waypoint_bean wb : wbs) {
                    if (wb == null) {
                        continue;
                    }

                    if (isMd && wb != null) {
                        for (Media md : wb.getMedias()) {
                            if (md.getTime() == targetTime) {
                                md.setStatus(ShareStatus.DELETED);
                                break;
                            }
                        }
                    }
                }
                refreshFootmarkList(true);
                startTrackDbService(isMd);
                return false;
            case MENU_ADD_PICTURE:
                // Called for its side effect: it sets currentWaypoint to the last matching
                // trajectory point. With no match, currentWaypoint keeps its previous value.
                findWaypointsByTime(time);

                if (currentWaypoint != null) {
                    // copy so later track selection does not change it
                    Waypoint wp = new Waypoint();
                    wp.getWb().setLatitude(currentWaypoint.getWb().getLatitude());
                    wp.getWb().setLongitude(
                            currentWaypoint.getWb().getLongitude());
                    wp.getWb().setTime(currentWaypoint.getWb().getTime());
                    wp.getWb().setSumDist(currentWaypoint.getWb().getSumDist());
                    wp.getWb().setSpeed(currentWaypoint.getWb().getSpeed());
                    wp.getWb().setElevation(
                            currentWaypoint.getWb().getElevation());
                    currentWaypoint = wp;
                }
                pickImage();
                return false;
            case MENU_ADD_COMMENT:
                final EditText inputServer = new EditText(mainActivity);
                inputServer.setText(comment);

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("输入说明")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(inputServer)
                        .setNegativeButton("取消", null);
                // A final copy so the dialog callback can read the row type after this method
                // returns.
                final boolean isMedia = isMd;
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Media rows match a media by its end time (targetTime). Road rows
                                // match a road waypoint by its start time (targetCmntTime). Only
                                // the first match is updated.
                                ArrayList<Waypoint_bean> wbs = isMedia ? trackBean
                                        .getMdWps() : trackBean.getRoadWps();

                                for (Waypoint_bean wb : wbs) {
                                    if (wb == null) {
                                        continue;
                                    }

                                    if (isMedia) {
                                        for (Media md : wb.getMedias()) {
                                            if (md.getTime() == targetTime) {
                                                md.setComment(inputServer
                                                        .getText().toString());
                                                break;
                                            }
                                        }
                                    } else {
                                        if (wb.getTime() == targetCmntTime) {
                                            wb.setComment(inputServer.getText()
                                                    .toString());
                                            LogHolder.getLogger()
                                                    .d("com.elderix",
                                                            pageName
                                                                    + " udpate wps comment, wb comment:? "
                                                                    + wb.getComment());
                                            break;
                                        }
                                    }
                                }

                                refreshFootmarkList(true);

                                startTrackDbService(isMedia);
                            }
                        });
                // This case has no return, so after the dialog is shown, control continues into
                // default and returns false. The edit happens later, in the positive button's
                // callback.
                builder.show();

            default:
                return false;

        }

    }

    /**
     * The track id goes under EXTRA_SAVE_TRACK_WPS and the media flag under EXTRA_IS_MD.
     */
    void startTrackDbService(boolean isMd) {
        Intent serviceIntent = new Intent(
                mainActivity,
                TrackDbServiceBackground.class);
        serviceIntent.putExtra(AppConfig.EXTRA_SAVE_TRACK_WPS,
                trackBean.getTrackId());
        serviceIntent.putExtra(AppConfig.EXTRA_IS_MD, isMd);
        mainActivity.startService(serviceIntent);
    }

    @Override
    protected void resetTrackView() {
        // Both fields come from the application's current track, so every later use of trackBean
        // reflects whichever track the app currently marks as current.
        currentTrack = mainActivity.app.getCurrentTrack();
        trackBean = currentTrack.getTrackBean();
    }

    private List<Waypoint_bean> findWaypointsByTime(String time) {
        // A single time T selects the first trajectory point at or after T and stops. A range
        // "S,E" with E > S collects every point with S <= time <= E. For "3000,8000", points at
        // 2500, 4000 and 7000 give the 4000 and 7000 points.
        String[] times = time.split(",");

        long startTime = Long.valueOf(times[0]);
        long endTime = startTime;
        if (times.length > 1) {
            endTime = Long.valueOf(times[1]);
        }

        List<Waypoint_bean> bwbs = new ArrayList<Waypoint_bean>();
        for (Waypoint_bean wb : trackBean.getTrkseg()) {
            if (wb == null) {
                continue;
            }

            // If the range's end is earlier than its start, neither condition holds and nothing is
            // collected.
            if (startTime == endTime && wb.getTime() >= endTime) {
                bwbs.add(wb);
                break;

            } else if (endTime > startTime && wb.getTime() <= endTime
                    && wb.getTime() >= startTime) {
                bwbs.add(wb);
            }
        }

        if (bwbs.size() > 0) {
            // A new Waypoint wraps the last match, so it shares that trajectory object.
            // MENU_ADD_PICTURE copies the fields to detach them.
            currentWaypoint = new Waypoint();
            currentWaypoint.setWb(bwbs.get(bwbs.size() - 1));
        }

        return bwbs;
    }

    protected void showTimeSpanOnMap(String time, boolean isMd, boolean isSaveScreen) {
        // Nothing happens without a map view. With no matching waypoints the method returns before
        // switching tabs.
        if (mapView != null && !TextUtils.isEmpty(time)) {
            List<Waypoint_bean> bwbs = findWaypointsByTime(time);
            Location endLoc = null;
            // With two or more points, a line is drawn and the end marker goes at the last point.
            // With exactly one point, only the start marker is placed.
            if (bwbs.size() >= 2) {
                drawTrackLines(bwbs);

                endLoc = new Location("ROADB_LOC");
                endLoc.setLatitude(AppUtils.getbdLat(
                        bwbs.get(bwbs.size() - 1).getLatitude(),
                        bwbs.get(bwbs.size() - 1).getLongitude()));
                endLoc.setLongitude(AppUtils.getbdLon(
                        bwbs.get(bwbs.size() - 1).getLatitude(),
                        bwbs.get(bwbs.size() - 1).getLongitude()));
                endLoc.setBearing(bwbs.get(bwbs.size() - 1).getBearing());
                endLoc.setAccuracy(bwbs.get(bwbs.size() - 1).getAccuracy());
                endLoc.setSpeed(1f);
            } else if (bwbs.size() == 0) {
                return;
            }

            Location loc = new Location("ROADB_LOC");
            loc.setLatitude(AppUtils.getbdLat(bwbs.get(0).getLatitude(), bwbs
                    .get(0).getLongitude()));
            loc.setLongitude(AppUtils.getbdLon(bwbs.get(0).getLatitude(), bwbs
                    .get(0).getLongitude()));
            loc.setAccuracy(bwbs.get(0).getAccuracy());
            loc.setSpeed(1f);

            TabHost host = (TabHost) this.rootView.findViewById(R.id.tabhost);
            // Switches to the map tab by tag, which also runs onTabSelected for the map branch.
            host.setCurrentTabByTag(tabMapId);

            liveEnabled = true;
            LatLng sgp = new LatLng(loc.getLatitude(), loc.getLongitude());
            this.replaceMarker(sgp, startMarker, R.drawable.icon_bstart);

            String[] times = time.split(",");
            long startTime = Long.valueOf(times[0]);
            long endTime = startTime;
            if (times.length > 1) {
                endTime = Long.valueOf(times[1]);
            }
            // A single time centres on the start point. When an end location exists it is moved to
            // afterwards, so a range ends centred on its last point.
            if (startTime == endTime) {
                moveToLocation(loc);
            }

            if (endLoc != null) {
                LatLng egp = new LatLng(endLoc.getLatitude(),
                        endLoc.getLongitude());
                this.replaceMarker(egp, this.endMarker, R.drawable.icon_bend);

                moveToLocation(endLoc);
            }

            if (isSaveScreen) {
                // The screenshot path only prompts the user; the actual capture is left to the
                // save-screen button made visible in onContextItemSelected.
                Toast.makeText(mainActivity,
                        "提示：截图前，请先调整地图到所需比例、角度，点击'截屏'按钮。", Toast.LENGTH_LONG)
                        .show();
            }

        }
    }

    /**
     * Guards listOverlay so that overlapping drawTrackLines threads rebuild it one at a time
     * instead of clearing each other's options halfway.
     */
    private final Object overlayLock = new Object();

    private void drawTrackLines(final List<Waypoint_bean> al) {

        new Thread() {
            @Override
            public void run() {

                // Assist styling is turned off for copied tracks and GPX tracks and on for
                // everything else; it is passed to every drawLine call.
                boolean isAsist = isCopyTrack || trackBean.getType() == ActivityType.GPX ? false
                        : true;

                synchronized (overlayLock) {
                // Only lists of more than two points are drawn, so a two-point span from
                // showTimeSpanOnMap places markers but draws no line.
                if (al.size() > 2) {
                    ArrayList<LatLng> gpal = new ArrayList<LatLng>();
                    long lastTime = 0;
                    if (listOverlay == null) {
                        listOverlay = new ListOverlay(baiduMap);
                    }

                    // The old overlay is taken off the map and its options cleared before new
                    // lines are added, so repeated calls replace the span instead of stacking
                    // lines.
                    listOverlay.removeFromMap();

                    listOverlay.getOverlayOptions().clear();
                    for (Waypoint_bean wb : al) {
                        if (wb == null) {
                            continue;
                        }

                        // A point earlier than the one before it is dropped, so each segment stays
                        // in time order.
                        if (wb.getTime() < lastTime) {
                            Log.e("com.elderix", pageName
                                    + " duplicated wp dropped in drawring track.");
                            continue;
                        }
                        double mLat = AppUtils.getbdLat(wb.getLatitude(),
                                wb.getLongitude());
                        double mLon = AppUtils.getbdLon(wb.getLatitude(),
                                wb.getLongitude());
                        LatLng gp = new LatLng(mLat, mLon);
                        // a long time gap starts a new line segment
                        if (lastTime > 0
                                && wb.getTime() - lastTime > AppConfig.INTERVAL_SHORT * 60)
                        {

                            listOverlay.getOverlayOptions().add(
                                    drawLine(gpal, isAsist));
                            gpal = new ArrayList<LatLng>();
                            gpal.add(gp);
                        } else {
                            gpal.add(gp);
                        }
                        lastTime = wb.getTime();
                    }
                    listOverlay.getOverlayOptions()
                            .add(drawLine(gpal, isAsist)); // 绘制最后一段线

                    listOverlay.addToMap();
                }
                }

            }
        }.start();

    }

    @Override
    protected void startNaviByType(int chartType) {
        // Chart mode draws into the td_charts_* containers inside the chart scroll view; otherwise
        // td_charts_1 to 3 are used. chartContainer is shared state that renderChart then fills.
        if (currentTrack != null) {
            ArrayList<TrackRecord> trs = new ArrayList<TrackRecord>();
            trs.add(currentTrack);
            if (chartType == 0) {
                int llid = showCharts ? R.id.td_charts_speedkm
                        : R.id.td_charts_1;
                chartContainer = (LinearLayout) rootView.findViewById(llid);
                showSpeedKmChart(trs);
            } else if (chartType == 1) {
                int llid = showCharts ? R.id.td_charts_ele : R.id.td_charts_2;
                chartContainer = (LinearLayout) rootView.findViewById(llid);
                showElevationChart(trs);
            } else if (chartType == 2) {
                int llid = showCharts ? R.id.td_charts_speed
                        : R.id.td_charts_3;
                chartContainer = (LinearLayout) rootView.findViewById(llid);
                showSpeedChart(trs);
            }
        }
    }

    void showSpeedChart(ArrayList<TrackRecord> trs) {
        if (currentTrack != null) {
            SpeedChart speedchart = new SpeedChart();
            renderChart(trs, speedchart);

        }
    }

    void showSpeedKmChart(ArrayList<TrackRecord> trs) {
        if (currentTrack != null) {
            PaceChart paChart = new PaceChart();
            renderChart(trs, paChart);

        }
    }

    void showElevationChart(ArrayList<TrackRecord> trs) {
        if (currentTrack != null) {
            ElevationChart elChart = new ElevationChart();
            renderChart(trs, elChart);
        }
    }

    void renderChart(ArrayList<TrackRecord> trs, AbstractChart chart) {
        if (currentTrack != null) {
            // Each chart receives a one-element list holding only the current track, and its view
            // goes into whichever container startNaviByType last picked.
            chart.setTrs(trs);
            addChartView(chart.getChartView(mainActivity));
        }
    }

    void addChartView(View v) {
        try {
            if (chartContainer != null) {
                // Old chart views are removed first, so each container holds exactly one chart.
                if (chartContainer.getChildCount() > 0) {
                    chartContainer.removeAllViews();
                }
                // Charts are half the screen width tall, so on a 1080-pixel-wide screen each is
                // 540 pixels high at full width.
                int height = AppConfig.SCREEN_WIDTH_PX / 2;
                v.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height));
                chartContainer.addView(v);
            }
        } catch (Exception e) {
            AppUtils.logStackTrace(e, pageName);
        }
    }

    @Override
    void setShareMode(boolean isVisible) {
    }

    @Override
    protected void startPlayback() {
        // inPlayback is set before the live check. Playback starts on its own thread only when the
        // playing track is not the unfinished recording (same id as the recording track).
        mainActivity.app.inPlayback = true;
        try {
            boolean isLive = (mainActivity.app.getRecordingTrack() != null
                    && mainActivity.app.playbackTrack != null
                    && (mainActivity.app.playbackTrack.getTrackBean()
                    .getTrackId() == mainActivity.app.getRecordingTrack()
                    .getTrackBean().getTrackId()) && mainActivity.app.playbackTrack
                    .getTrackBean().getStatus() != RecordStatus.FINISHED);
            // Playback of a finished or different track starts on a new thread with categoryId. A
            // live recording gets inPlayback set but no playback thread.
            if (!isLive) {
                new Thread() {
                    @Override
                    public void run() {
                        mainActivity.startTrackPlayBack(categoryId);
                    }
                }.start();
            }
        } catch (NumberFormatException e) {
            Log.e(pageName,
                    categoryId + " is not a playback able track."
                            + "Pls make sure it is a valid track.");
        }
    }

    @Override
    protected void attachMedia(String picName, long time, Waypoint wp,
                               MediaType mdType) {
        super.attachMedia(picName, time, wp, mdType);
        // When charts are shown, the checkbox is set to onTrackLoadedFlag. If that is false, the
        // listener leaves chart mode so the new picture can appear in the list.
        if (showCharts) {
            chartsCheckBox.setChecked(onTrackLoadedFlag);
        }

        // For non-GPX tracks, ticking pictures fires checkChangeListener2, which also reloads the
        // list; the explicit refresh below covers GPX tracks and the case where the box was
        // already ticked.
        if (trackBean.getType() != ActivityType.GPX) {
            picCheckBox.setChecked(true);
        }

        refreshFootmarkList(true);

        // When the waypoint has media (or none was given), the track view is redrawn for tracks
        // that are not recording, and for non-GPX tracks the newest row, assumed last, is selected
        // and scrolled to.
        if (wp == null || wp.getWb().getMedias().size() != 0) {

            if (trackBean.getStatus() != RecordStatus.RECORDING) {
                enterRecordingMode();
            }

            if (trackBean.getType() != ActivityType.GPX) {
                selectedPosition2 = footmarkAdapter.getCount() - 1;
                footmarkAdapter.setSelectItem(selectedPosition2);
                footmarkList.setSelection(selectedPosition2);
            }

        }

    }

    protected void onTrackLoaded() {
    }

    @Override
    protected void updateSummary() {
        super.updateSummary();
        bindCategoryList(categoryGrid, scrollView);

        if (actionButton != null) {
            // Actions that need a saved track are enabled only when categoryId is positive, i.e.
            // when a track id came in the arguments.
            actionButton.setEnabled(categoryId > 0);
        }
        if (this.saveTrackButton != null) {
            saveTrackButton.setEnabled(categoryId > 0);
        }

        exportButton.setEnabled(categoryId > 0);
    }

    @Override
    public void onResume() {
        // The pending-resume flag is cleared before the superclass resume runs.
        mainActivity.app.resumePending = false;
        super.onResume();
        refreshOnResume();
    }

    void refreshOnResume() {
        // Charts are drawn from the currentTrack held before resume; resetTrackView runs last and
        // reloads it from the application for later calls.
        loadAllCharts();

        onRefresh2();
        resetTrackView();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void fetchElevation() {
        int minDist = 200;
        // One sample per 200 distance units, capped at 50. A distance of 5000 gives 25 points, and
        // 20000 would give 100, so it is cut to 50.
        int size = (int) (trackBean.getDistance() / minDist);
        if (size > 50) {
            size = 50;
        }
        String gpoints = AppUtils.buildPathPoints(trackBean.getTrkseg(),
                currentTrack, false, size);
        // No path string means no request is sent.
        if (TextUtils.isEmpty(gpoints)) {
            return;
        }

        // The sampled points go to the Google Maps elevation web service as a locations query. The
        // response is handled by the inherited requestWithParams path, with no extra parameters.
        String eleUrl = "https://maps.googleapis.com/maps/api/elevation/json?locations=";
        eleUrl = eleUrl
                + gpoints
                + "&key=YOUR_API_KEY&sensor=true";
        RequestParams params = null;
        requestWithParams(params, eleUrl, true);

    }

    public void createPDF() {

    }

    @Override
    void refreshCurrentTab() {
        // currentTabIndex is passed as the query type, so only index 3 turns on note mode. The
        // inherited refresh runs only in note mode, and noteMode keeps its old value when
        // trackList is null.
        updateQueryTypeFlags(currentTabIndex);
        if (noteMode) {
            super.refreshCurrentTab();
        }
    }
}
