/*
 * Builds a road book (a planned cycling, walking or driving route) on a Baidu map. Start, end and
 * numbered waypoint markers are placed at the map centre, then onActionClick walks consecutive
 * marker pairs on a worker thread. For each pair it sends one route search and waits up to five
 * seconds for the answer; hand-drawn points are joined by straight lines and get no search. The
 * search listeners append step points to routeGeos and turn-annotated entries to roadBook, and
 * buildTrackFromRoute turns these into a timed, thinned TrackRecord using averageSpeed. saveRoute
 * stores that record in place or as a new imported track whose id arrives asynchronously, while
 * the other tabs offer drag reordering of waypoints, GPX import from a folder and a list of saved
 * tracks.
 */
package com.elderix.mb.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.route.BikingRouteLine;
import com.baidu.mapapi.search.route.BikingRoutePlanOption;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.mobeta.android.dslv.DragSortListView;
import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.Waypoint;
import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.CategoryListAdapter;
import com.elderix.mb.android.utils.FileScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ActivityType;
import unnamed.LogHolder;
import unnamed.NavigationListener;
import unnamed.TrackPointType;
import unnamed.TrackRecord;
import unnamed.WorkTrackType;

/**
 * routeGeos, roadBook, totalDistance and routeGot are written by the search callbacks and read by
 * the planning worker thread, so the order of steps in onActionClick and buildTrackFromRoute keeps
 * them consistent.
 */
@SuppressLint("NewApi")
public class RouteFragment extends AbstractMapFragment implements NavigationListener {
    /**
     * Its selected position picks the search in onActionClick (0 biking, 1 walking, 2 driving);
     * buildTrackFromRoute stores it with setIsCheckedIn and loadFromTrack selects it again from
     * the stored track.
     */
    protected Spinner trackTypeSpinner;
    protected RoutePlanSearch routePlanSearch = null;
    PoiSearch poiSearch = null;
    /**
     * Which marker setPointAt places: 0 start, 1 plain waypoint, 2 end, 3 tent, 4 rest, 5 check
     * point, 6 hand-drawn point; at -1 setPointAt does nothing.
     */
    private int pendingAction = -1;

    /**
     * startPoint and endPoint are set only by placeStartMarker and placeEndMarker and cleared by
     * resetRoute; onActionClick refuses to plan while either is null.
     */
    private LatLng startPoint = null;
    private LatLng endPoint = null;
    /**
     * INDEX of the numbered marker that governs the leg now being searched; the search callbacks
     * use it to name road-book entries and look up comments, and it is -1 between legs.
     */
    private int currentWaypointIndex = -1;
    /**
     * Kind of the waypoint governing the current leg, read from the marker's FLAG extra; CUST when
     * the marker carries none.
     */
    private TrackPointType currentFlag;

    /**
     * Highest waypoint number handed out so far; each new marker takes ++waypointCounter, so
     * numbers keep rising after removals, and loadFromTrack restarts it from the stored waypoint
     * names.
     */
    private int waypointCounter = 0;
    private DragSortListView waypointListView;
    private WaypointAdapter waypointAdapter;
    private ListView gpxListView;
    private TextView importNoticeText;
    private Button refreshButton2, importButton;
    /**
     * Holds the marker overlays (start, end and both waypoint lists); every marker placement adds
     * to its options list and redraws it.
     */
    private TrackMapFragment.ListOverlay routeOverlayHelper = null;
    /**
     * Draws the computed route as one polyline, rebuilt from routeGeos whenever its options are
     * requested.
     */
    private RouteOverlayManager routeOverlayManager = null;

    private ImageButton startButton, waypointsButton, endButton, tentButton2, restButton2, checkButton2, handButton2;
    private ImageButton searchButton;
    private Button calculateButton2, resetButton2, saveButton, reverseButton;
    /**
     * Created on the first successful POI search and reused for later ones.
     */
    private PoiResultOverlay poiResultOverlay;
    /**
     * Turn-by-turn entries in route order, filled by the start entry, the search callbacks and
     * hand-drawn points; buildTrackFromRoute gives them times and distances and stores them with
     * setBearWps.
     */
    private ArrayList<Waypoint_bean> roadBook = new ArrayList<Waypoint_bean>();
    /**
     * Metres per millisecond, as the time and speed arithmetic in buildTrackFromRoute and
     * showRouteSummary assumes; the default equals 20 km/h. applyTrackEdits replaces it with the
     * stored value from mainActivity.app.
     */
    private float averageSpeed = 0.0055555557F;

    /**
     * Track being edited or built: initTrack loads it from the cache or makes a new one,
     * buildTrackFromRoute replaces it, and resetTrackView copies it into currentTrack and
     * trackBean.
     */
    private TrackRecord currentTrack2 = null;

    private int startIcon = R.drawable.icon_st, endIcon = R.drawable.icon_en;
    /**
     * These two labels are both the tab ids and the texts shown on the import and history tabs.
     */
    private final String importLabel = "导入";
    private final String historyLabel = "历史";
    protected TrackMapFragment.ListOverlay startHelper, endHelper;
    /**
     * Current start and end markers; onActionClick puts them at both ends of waypointMarkers for
     * planning, and drawRouteResult takes them out again after a route is drawn.
     */
    MarkerOptions startMarker2 = null, endMarker2 = null;
    /**
     * waypointMarkers holds one plain icon marker per waypoint in route order; numberedMarkers
     * holds the matching numbered marker with INDEX and FLAG extras at the same position and backs
     * the waypoint list.
     */
    List<MarkerOptions> waypointMarkers = null, numberedMarkers = null;
    protected ImageView crossImage;
    RadioGroup routeImportGroup;
    Button loadRoadbookButton;
    private int bearingSign = 1; // bearing = bearing*bearingSign

    /**
     * Sends the click to onActionClick, which does not use the view it is given.
     */
    View.OnClickListener calculateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionClick(v);
        }
    };

    @Override
    public void setFTag() {
        pageName = "com.elderix.Route_fragment";
    }

    /**
     * The id travels in the arguments under AppConfig.COLUMN_ID; onCreateView reads it only while
     * currentTrackId is not yet positive.
     */
    public static RouteFragment newInstance(int trackId) {
        RouteFragment f = new RouteFragment();
        Bundle args = new Bundle();
        args.putInt(AppConfig.COLUMN_ID, trackId);
        f.setArguments(args);
        return f;
    }

    public static String getFTag() {
        return "com.elderix.Route_fragment";
    }

    @Override
    public String getCurrentTag() {
        return "com.elderix.Route_fragment";
    }

    public RouteFragment() {
        trackMode = WorkTrackType.ROUTE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clearing initialLoadDone makes the first applyTrackEdits on this screen list the import
        // folder again.
        super.onCreate(savedInstanceState);
        if (mainActivity != null && mainActivity.app != null) {
            mainActivity.app.initialLoadDone = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.route_fragment, container,
                false);
        mainActivity.updateActionBarTitle(R.string.frg_route);
        // The id comes from the arguments first and from a pending track in app second; initTrack
        // then runs before the base view setup, so currentTrack and trackBean are already set by
        // then.
        if (currentTrackId <= 0 && getArguments() != null) {
            currentTrackId = getArguments().getInt(AppConfig.COLUMN_ID);
        }
        if (currentTrackId <= 0 && mainActivity.app.hasPendingTrack
                && mainActivity.app.pendingTrackId > 0) {
            currentTrackId = mainActivity.app.pendingTrackId;
        }
        initTrack();
        super.onCreateView(inflater, container, savedInstanceState);
        // The inherited options panel and toolbar are hidden on this screen.
        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
        }
        if (toolbarView != null) {
            toolbarView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyTrackEdits();
    }

    @Override
    void loadTrackIdArgument() {
    }

    protected void applyTrackEdits() {
        // The speed is loaded first because loadFromTrack draws a stored route and its summary
        // divides by averageSpeed. loadFromTrack fills the marker lists before initWaypointList
        // binds them; resetRoute then clears everything and calls loadFromTrack again, so a stored
        // track is drawn once on empty overlays.
        averageSpeed = mainActivity.app.getRAVS();
        loadFromTrack();
        initWaypointList();
        routeCancelled = false;
        resetRoute();
        if(!mainActivity.app.initialLoadDone)    loadInitialData();
    }

    // Once per screen: lists the GPX files waiting in the import folder.
    void loadInitialData() {
        mainActivity.app.initialLoadDone = true;
        refreshGpxList();
    }

    @Override
    protected void initViews() {
        // Every planning button shares buttonClickListener; the nav and search buttons get their
        // own listeners afterwards, and the later setOnClickListener call replaces the earlier
        // one.
        super.initViews();
        bindCityViews();
        rootView.findViewById(R.id.grid_top_txt).setVisibility(View.GONE);

        trackListView = (ListView) rootView.findViewById(R.id.tr_list);
        trackListView.setOnItemClickListener(listItemClickListener);

        LinearLayout topBtns = (LinearLayout) rootView
                .findViewById(R.id.rt_ll_topButttons);
        topBtns.setVisibility(View.VISIBLE);
        startButton = (ImageButton) rootView.findViewById(R.id.rt_btnStart);
        waypointsButton = (ImageButton) rootView.findViewById(R.id.rt_btnWps);
        endButton = (ImageButton) rootView.findViewById(R.id.rt_btnEnd);
        tentButton2 = (ImageButton) rootView.findViewById(R.id.rt_btnTent);
        restButton2 = (ImageButton) rootView.findViewById(R.id.rt_btnRest);
        checkButton2 = (ImageButton) rootView.findViewById(R.id.rt_btnCheck);
        handButton2 = (ImageButton) rootView.findViewById(R.id.rt_btnHand);

        calculateButton2 = (Button) rootView.findViewById(R.id.rt_btnCalculate);
        resetButton2 = (Button) rootView.findViewById(R.id.rt_btnReset);
        saveButton = (Button) rootView.findViewById(R.id.rt_btnSave);

        navButton = (Button) rootView.findViewById(R.id.rt_btnNav);
        reverseButton = (Button) rootView.findViewById(R.id.rt_btnReverse);
        reverseButton.setOnClickListener(buttonClickListener);
        navButton.setOnClickListener(buttonClickListener);
        // Navigation needs a saved track id and no pending track; canNavigate applies the same
        // test later.
        navButton.setEnabled(currentTrackId>0 && !mainActivity.app.hasPendingTrack);
        simNavButton = (Button) rootView.findViewById(R.id.rt_btnSNav);
        simNavButton.setOnClickListener(buttonClickListener);
        simNavButton.setEnabled(currentTrackId>0 && !mainActivity.app.hasPendingTrack);

        saveScreenButton = (ImageButton) rootView.findViewById(R.id.tm_btnSaveScreen);
        searchButton = (ImageButton) rootView.findViewById(R.id.rt_search);
        mapToggleButton  = (ImageButton) rootView.findViewById(R.id.tm_btnLocaiton);
        if(mapToggleButton!=null) {
            mapToggleButton.setOnClickListener(buttonClickListener);
            mapToggleButton.setVisibility(View.VISIBLE);
        }
        checkButton2.setVisibility(View.VISIBLE);
        handButton2.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        waypointsButton.setVisibility(View.VISIBLE);
        endButton.setVisibility(View.VISIBLE);
        tentButton2.setVisibility(View.VISIBLE);
        restButton2.setVisibility(View.VISIBLE);

        startButton.getBackground().setAlpha(buttonAlpha);
        waypointsButton.getBackground().setAlpha(buttonAlpha);
        endButton.getBackground().setAlpha(buttonAlpha);
        tentButton2.getBackground().setAlpha(buttonAlpha);
        restButton2.getBackground().setAlpha(buttonAlpha);
        handButton2.getBackground().setAlpha(buttonAlpha);
        checkButton2.getBackground().setAlpha(buttonAlpha);

        checkButton2.setOnClickListener(buttonClickListener);
        restButton2.setOnClickListener(buttonClickListener);
        tentButton2.setOnClickListener(buttonClickListener);
        startButton.setOnClickListener(buttonClickListener);
        waypointsButton.setOnClickListener(buttonClickListener);
        endButton.setOnClickListener(buttonClickListener);
        calculateButton2.setOnClickListener(buttonClickListener);
        resetButton2.setOnClickListener(buttonClickListener);
        saveButton.setOnClickListener(buttonClickListener);

        saveScreenButton.setOnClickListener(buttonClickListener);
        handButton2.setOnClickListener(buttonClickListener);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                noticeText4.setText(null);
                searchPoi();
            }
        });
        // This listener replaces buttonClickListener on the nav button, so a tap calls
        // startNavi(false), which does nothing until the route has a saved id.
        navButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RouteFragment.this.startNavi(false);
            }
        });
        // Saving stays off until a plan finishes; the planning handler turns it on.
        saveButton.setEnabled(false);
        crossImage = (ImageView) rootView.findViewById(R.id.rt_cross);
        crossImage.setVisibility(View.VISIBLE);
        noticeText4.setVisibility(View.VISIBLE);
        // Route searches need the network, so the user is warned on entry when it is down;
        // onActionClick checks again before planning.
        if (!AppUtils.isNetworkConnected(mainActivity)) {
            noticeText4.setText(null);
            showMessage("制作路书需要链接互联网，请检查网络链接。");
        }
        initImportViews();
        // The marker lists and the route overlay manager must exist before applyTrackEdits,
        // resetRoute or onActionClick touch them.
        waypointMarkers = new ArrayList<MarkerOptions>();
        numberedMarkers = new ArrayList<MarkerOptions>();
        routeOverlayManager = new RouteOverlayManager(baiduMap);
    }

    void bindCityViews() {
        // The city field starts at AppConfig.DEFAULT_CITY; searchPoi needs both the city and the
        // target field to be non-empty.
        cityEditText = (EditText) rootView.findViewById(R.id.rt_txt_city);
        cityEditText.setText(AppConfig.DEFAULT_CITY);
        targetEditText = (EditText) rootView.findViewById(R.id.rt_txt_target);
        targetEditText.setSelectAllOnFocus(true);
        noticeText4 = (TextView) rootView.findViewById(R.id.rt_notice);
        searchButton = (ImageButton) rootView.findViewById(R.id.rt_search);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                noticeText4.setText(null);
                searchPoi();
            }
        });
        mapToggleButton  = (ImageButton) rootView.findViewById(R.id.tm_btnLocaiton);
        if(mapToggleButton!=null) {
            mapToggleButton.setOnClickListener(buttonClickListener);
        }
    }

    @Override
    protected void findViews() {
        // routeOverlayHelper is built from baiduMap here, so the map must already be bound; each
        // search client gets its listener once.
        bindLayouts();
        routeOverlayHelper = new TrackMapFragment.ListOverlay(baiduMap);
        initRoutePlanSearch();
        initPoiSearch();
    }

    /**
     * City search results go to showPoiResult; detail results, requested from
     * PoiResultOverlay.onPoiClick, show the place name and address in a toast.
     */
    void initPoiSearch() {
        poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {

            @Override
            public void onGetPoiResult(PoiResult result) {        // 获取POI检索结果
                showPoiResult(result);
            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult result) {        // 获取Place详情页检索结果
                if (result.error != SearchResult.ERRORNO.NO_ERROR) {
                    showMessage("抱歉，未找到结果");
                } else {
                    Toast.makeText(mainActivity, result.getName() + ": " + result.getAddress(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void showPoiResult(PoiResult result) {
        // A null result or RESULT_NOT_FOUND shows a message; any other error code shows nothing.
        // On success the POI overlay also takes over marker clicks on the map.
        if ((result == null) || (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND)) {
            showMessage("未找到结果");
        } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            if (poiResultOverlay == null)    {
                poiResultOverlay = new PoiResultOverlay(baiduMap);
            }
            baiduMap.setOnMarkerClickListener(poiResultOverlay);
            poiResultOverlay.setData(result);
            poiResultOverlay.addToMap();
            poiResultOverlay.zoomToSpan();
            showMessage( "找到 " +result.getTotalPoiNum() + "个 相关地点");
        }
    }

    /**
     * The anonymous listener keeps its parsing state in fields shared by the biking, walking and
     * driving handlers; previousTurn carries the turn found at the end of one step onto the next
     * entry and is not cleared between legs or between plans.
     */
    void initRoutePlanSearch() {
        routePlanSearch = RoutePlanSearch.newInstance();
        routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {

            String instructionText = "", exitText = "", entranceText, stepTitle = "",
                    segmentText = "";
            int separatorIndex = -1;
            TrackPointType previousTurn = null, stepTurn;
            String roadBookText = "";

            void handleError(SearchResult result) {
            }

            // True for the entry that begins at a waypoint: the road book must already hold more
            // than the start entry, and the step must be the first of its leg or its text must
            // contain one of the two departure phrases after position 0. On the first leg roadBook
            // holds only the start entry, so step 0 is not marked; on the second leg step 0 is.
            Boolean isWaypointStep(int stepIndex) {
                return (roadBook.size() > 1 && !TextUtils.isEmpty(instructionText)
                        && (stepIndex == 0 || instructionText.indexOf("从起点") > 0 || instructionText.indexOf("方向出发") > 0));
            }

            // Removes bold tags from all three texts; entranceText must not be null here.
            void stripHtmlTags() {
                instructionText = instructionText.replaceAll("<b>", "").replaceAll("</b>", "");
                exitText = exitText.replaceAll("<b>", "").replaceAll("</b>", "");
                entranceText = entranceText.replaceAll("<b>", "").replaceAll("</b>", "");
            }

            // Cuts the text at the first "<font" when it does not start the string, then removes
            // bold and line-break tags; "<font" at position 0 is kept.
            String trimFontTag(String in) {
                int fontPos = in.indexOf("<font");
                String out = fontPos > 0 ? in.substring(0, fontPos) : in;
                return out.replaceAll("<b>", "").replaceAll("</b>", "").replaceAll("<br/>", "");
            }

            @Override
            public void onGetBikingRouteResult(BikingRouteResult result) {
                // setRouteGot(true) comes before any check, so the waiting planning thread moves
                // on even when the search fails.
                setRouteGot(true);
                if (result == null    || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    showMessage("抱歉，路径规划有点问题");
                    return;
                }
                if (result.error != SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                    if (result.error != SearchResult.ERRORNO.NO_ERROR) {
                        showMessage("很抱歉，路径规划有点问题");
                    } else {
                        if (!routeCancelled) {
                            // Only the first route line is used; its distance adds to
                            // totalDistance, which sums all legs of the plan.
                            RouteLine<BikingRouteLine.BikingStep> singleRroute = result.getRouteLines().get(0);
                            totalDistance += singleRroute.getDistance();
                            for (int i = 0; i < singleRroute.getAllStep().size(); i++) {
                                BikingRouteLine.BikingStep step = result.getRouteLines().get(0).getAllStep().get(i);
                                // Each step becomes one road-book entry placed at the first point
                                // of the step.
                                Waypoint_bean wb = toWaypoint(step.getWayPoints().get(0));

                                instructionText = step.getInstructions();
                                exitText = step.getExitInstructions();
                                entranceText = step.getEntranceInstructions();
                                stripHtmlTags();
                                wb.setBearing(step.getDirection() * bearingSign);

                                // Only the text after the last Chinese or ASCII comma of the exit
                                // instruction is tested for the left and right turn words; any
                                // other text counts as NORMAL.
                                separatorIndex = exitText.lastIndexOf("，");
                                if (separatorIndex == -1)    separatorIndex = exitText.lastIndexOf(",");
                                exitText = separatorIndex > 0 ? exitText.substring(separatorIndex + 1) : exitText;
                                stepTurn = exitText.startsWith(TrackPointType.TURNLEFT.toCHString()) ? TrackPointType.TURNLEFT :
                                        exitText.startsWith(TrackPointType.TURNRIGHT.toCHString()) ? TrackPointType.TURNRIGHT :
                                                TrackPointType.NORMAL;

                                // The turn found at the end of the previous step happens at this
                                // step's start point, so it flags this entry.
                                if (previousTurn != null)    wb.setTurnFlag(previousTurn);
                                // A waypoint entry is named with the waypoint number, takes the
                                // stored comment when a saved track is being edited, and takes the
                                // waypoint's own flag in place of the turn; its point is added to
                                // routeGeos on its own ahead of the step points.
                                if (isWaypointStep(i)) {
                                    String tentTxt = (currentFlag == TrackPointType.TENT) ? " 到达预设扎营住宿点"
                                            : currentFlag == TrackPointType.REST ? " 到达预设休息用餐点"
                                            : currentFlag == TrackPointType.CHECK ? " 到达打卡点" : "";
                                    // currentWaypointIndex + tentTxt is string concatenation:
                                    // index 3 at a tent gives "到达【途经点3 到达预设扎营住宿点】 \n" in place of
                                    // the departure phrase.
                                    instructionText = instructionText.replace("从起点",
                                            String.format("到达【途经点%s】 \n", currentWaypointIndex + tentTxt));
                                    wb.setName(String.valueOf(currentWaypointIndex));
                                    if (currentTrackId > 0 && waypointComments != null) {
                                        wb.setComment(waypointComments.get(currentWaypointIndex));
                                    }
                                    wb.setTurnFlag(currentFlag);
                                    routeGeos.add(step.getWayPoints().get(0));
                                }
                                // 剥离出发和到达信息
                                if (instructionText.indexOf(",到达终点") > 0)
                                    instructionText = instructionText.substring(0, instructionText.indexOf(",到达终点"));
                                separatorIndex = instructionText.lastIndexOf("，");
                                if (separatorIndex == -1)    separatorIndex = instructionText.lastIndexOf(",");
                                segmentText = separatorIndex > 1 ? instructionText.substring(0, separatorIndex) : "";
                                segmentText = segmentText.length() == 2 && segmentText.startsWith("走") ? "" : segmentText;
                                segmentText = segmentText.replace("出发", "");
                                segmentText = segmentText.replace("行驶", "");
                                separatorIndex = exitText.lastIndexOf("-");
                                if (i > 0 && separatorIndex > 0 && separatorIndex + 1 < exitText.length()) {
                                    stepTitle = exitText.substring(separatorIndex + 1);
                                    stepTitle = String.format("前行%s", stepTitle);
                                } else {
                                    stepTitle = (roadBook.size() > 0) ? "继续前行" : "出发";
                                }
                                // Each comma gets "然后" appended; the entry text stays empty only
                                // while totalDistance is still 0, i.e. when the route so far has
                                // zero length.
                                instructionText = instructionText.replaceAll(",", ",然后");
                                roadBookText = totalDistance == 0 ? "" : instructionText;
                                wb.setRoadBook(roadBookText);
                                roadBook.add(wb);
                                // All step points follow in order; only a left or right turn is
                                // carried on to the next entry.
                                routeGeos.addAll(step.getWayPoints());
                                previousTurn = stepTurn == TrackPointType.NORMAL ? null : stepTurn;
                            }
                        }
                    }
                }
            }

            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult result) {
                // Same flow as the biking handler, but the entry text is built from the entrance
                // instruction rather than the instruction itself.
                setRouteGot(true);
                if (result == null    || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    showMessage("抱歉，路径规划有点问题");
                    return;
                }
                if (result.error != SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                    if (result.error != SearchResult.ERRORNO.NO_ERROR) {
                        showMessage("很抱歉，路径规划有点问题");
                    } else {
                        if (!routeCancelled) {
                            RouteLine<DrivingRouteLine.DrivingStep> singleRroute = result.getRouteLines().get(0);
                            totalDistance += singleRroute.getDistance();
                            for (int i = 0; i < singleRroute.getAllStep().size(); i++) {
                                DrivingRouteLine.DrivingStep step = result.getRouteLines().get(0).getAllStep().get(i);
                                Waypoint_bean wb = toWaypoint(step.getWayPoints().get(0));

                                instructionText = step.getInstructions();
                                exitText = step.getExitInstructions();
                                entranceText = step.getEntranceInstructions();
                                stripHtmlTags();
                                wb.setBearing(step.getDirection() * bearingSign);

                                // Unlike the biking and walking handlers, the whole exit
                                // instruction is tested for the turn words, not just the part
                                // after its last comma.
                                TrackPointType cornerFlag = exitText.startsWith(TrackPointType.TURNLEFT.toCHString())
                                        ? TrackPointType.TURNLEFT : exitText.startsWith(TrackPointType.TURNRIGHT.toCHString())
                                        ? TrackPointType.TURNRIGHT : TrackPointType.NORMAL;

                                if (previousTurn != null)    wb.setTurnFlag(previousTurn);
                                if (isWaypointStep(i)) {
                                    String tentTxt = (currentFlag == TrackPointType.TENT) ? " 到达预设扎营住宿点"
                                            : currentFlag == TrackPointType.REST ? " 到达预设休息用餐点"
                                            : currentFlag == TrackPointType.CHECK ? " 到达打卡点" : "";
                                    // For a waypoint step the arrival label is put ahead of the
                                    // whole instruction and stored in entranceText, which the next
                                    // lines turn into the entry text.
                                    entranceText = String.format("到达【途经点%s】 \n", currentWaypointIndex + tentTxt) + instructionText;
                                    wb.setName(String.valueOf(currentWaypointIndex));
                                    if (currentTrackId > 0 && waypointComments != null) {
                                        wb.setComment(waypointComments.get(currentWaypointIndex));
                                    }
                                    wb.setTurnFlag(currentFlag);
                                    routeGeos.add(step.getWayPoints().get(0));
                                }
                                // The part before the first '-' gets ",然后前行" and the formatted
                                // step distance appended; with no '-' the entrance text is used
                                // whole, and an empty result falls back to the instruction.
                                separatorIndex = entranceText.indexOf("-");
                                if (separatorIndex > 0) {
                                    entranceText = entranceText.substring(0, separatorIndex);
                                    segmentText = entranceText + ",然后前行" + AppUtils.getFormatedDistance(step.getDistance());
                                } else {
                                    segmentText = entranceText;
                                }
                                segmentText = TextUtils.isEmpty(segmentText) ? instructionText : segmentText;
                                if (segmentText.indexOf(",到达终点") > 0) {
                                    segmentText = segmentText.substring(0, segmentText.indexOf(",到达终点"));
                                }
                                wb.setRoadBook(segmentText);
                                roadBook.add(wb);
                                routeGeos.addAll(step.getWayPoints());
                                cornerFlag = cornerFlag == TrackPointType.NORMAL ? null : cornerFlag;
                                previousTurn = cornerFlag;
                            }
                        }
                    }
                }
            }

			// No indoor, transit or mass-transit search is sent by this screen.
			@Override
			public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

			}

			@Override
            public void onGetTransitRouteResult(TransitRouteResult result) {

            }

            @Override
            public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

            }

            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult result) {
                // Walking results are parsed exactly as biking results.
                setRouteGot(true);
                if (result == null    || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    showMessage("抱歉，路径规划有点问题");
                    return;
                }
                if (result.error != SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                    if (result.error != SearchResult.ERRORNO.NO_ERROR) {
                        showMessage("很抱歉，路径规划有点问题");
                    } else {
                        if (!routeCancelled) {
                            RouteLine<WalkingRouteLine.WalkingStep> singleRroute = result.getRouteLines().get(0);
                            totalDistance += singleRroute.getDistance();
                            for (int i = 0; i < singleRroute.getAllStep().size(); i++) {
                                WalkingRouteLine.WalkingStep step = result.getRouteLines().get(0).getAllStep().get(i);
                                Waypoint_bean wb = toWaypoint(step.getWayPoints().get(0));

                                instructionText = step.getInstructions();
                                exitText = step.getExitInstructions();
                                entranceText = step.getEntranceInstructions();
                                stripHtmlTags();
                                wb.setBearing(step.getDirection() * bearingSign);
                                separatorIndex = exitText.lastIndexOf("，");
                                if (separatorIndex == -1)    separatorIndex = exitText.lastIndexOf(",");
                                exitText = separatorIndex > 0 ? exitText.substring(separatorIndex + 1) : exitText;
                                stepTurn = exitText.startsWith(TrackPointType.TURNLEFT.toCHString()) ? TrackPointType.TURNLEFT :
                                        exitText.startsWith(TrackPointType.TURNRIGHT.toCHString()) ? TrackPointType.TURNRIGHT :
                                                TrackPointType.NORMAL;

                                if (previousTurn != null)    wb.setTurnFlag(previousTurn);
                                if (isWaypointStep(i)) {
                                    String tentTxt = (currentFlag == TrackPointType.TENT) ? " 到达预设扎营住宿点"
                                            : currentFlag == TrackPointType.REST ? " 到达预设休息用餐点"
                                            : currentFlag == TrackPointType.CHECK ? " 到达打卡点" : "";
                                    instructionText = instructionText.replace("从起点",
                                            String.format("到达【途经点%s】 \n", currentWaypointIndex + tentTxt));
                                    wb.setName(String.valueOf(currentWaypointIndex));
                                    if (currentTrackId > 0 && waypointComments != null) {
                                        wb.setComment(waypointComments.get(currentWaypointIndex));
                                    }
                                    wb.setTurnFlag(currentFlag);
                                    routeGeos.add(step.getWayPoints().get(0));
                                }
                                // 剥离出发和到达信息
                                if (instructionText.indexOf(",到达终点") > 0)
                                    instructionText = instructionText.substring(0, instructionText.indexOf(",到达终点"));
                                separatorIndex = instructionText.lastIndexOf("，");
                                if (separatorIndex == -1)    separatorIndex = instructionText.lastIndexOf(",");
                                segmentText = separatorIndex > 1 ? instructionText.substring(0, separatorIndex) : "";
                                segmentText = segmentText.length() == 2 && segmentText.startsWith("走") ? "" : segmentText;
                                segmentText = segmentText.replace("出发", "");
                                segmentText = segmentText.replace("行驶", "");
                                separatorIndex = exitText.lastIndexOf("-");
                                if (i > 0 && separatorIndex > 0 && separatorIndex + 1 < exitText.length()) {
                                    stepTitle = exitText.substring(separatorIndex + 1);
                                    stepTitle = String.format("前行%s", stepTitle);
                                } else {
                                    stepTitle = (roadBook.size() > 0) ? "继续前行" : "出发";
                                }
                                instructionText = instructionText.replaceAll(",", ",然后");
                                roadBookText = totalDistance == 0 ? "" : instructionText;
                                wb.setRoadBook(roadBookText);
                                roadBook.add(wb);
                                routeGeos.addAll(step.getWayPoints());
                                previousTurn = stepTurn == TrackPointType.NORMAL ? null : stepTurn;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads a distance in metres from text ending in "米" or "公里": "850米" gives 850 and "1.5公里"
     * gives 1500; empty, null or other text gives 0.
     */
    int findWaypointsByTime(String distStr) {
        int dist = 0;
        if (!TextUtils.isEmpty(distStr)) {
            int mIndex = distStr.indexOf("米");
            int kmIndex = distStr.indexOf("公里");
            if (mIndex > 0)
                dist = Integer.parseInt(distStr.substring(0, mIndex));
            else if (kmIndex > 0)
                dist = (int) (Float.parseFloat(distStr.substring(0, kmIndex)) * 1000);
        }
        return dist;
    }

    void showMessage(String s) {
        // Silent while routeCancelled is set; otherwise shows a toast and appends a line to the
        // notice text, so messages pile up until a caller clears noticeText4.
        if (!routeCancelled) {
            Toast.makeText(mainActivity, s, Toast.LENGTH_LONG).show();
            noticeText4.setText(!TextUtils.isEmpty(noticeText4.getText()) ? noticeText4.getText() + "\n" + s : s);
        }
    }

    boolean canNavigate() {
        return this.currentTrackId > 0 && !mainActivity.app.hasPendingTrack;
    }

    void onActionClick(View v) {
        // Waypoint state is reset for the new plan; currentFlag CUST means no waypoint flag
        // applies.
        currentWaypointIndex = -1;
        currentFlag = TrackPointType.CUST;

        routeCancelled = false;
        noticeText4.setText(null);
        navButton.setEnabled(canNavigate());
        simNavButton.setEnabled(canNavigate());
        if (!AppUtils.isNetworkConnected(mainActivity)) {
            showMessage("制作路书需要链接互联网，请检查网络链接。");
        } else if (startPoint == null || endPoint == null) {
            showMessage("请设置路线的始起点和终点。");
        } else {
            // Controls stay disabled while the worker runs; messageHandler turns them back on.
            resetButton2.setEnabled(false);
            saveButton.setEnabled(false);
            calculateButton2.setEnabled(false);
            navButton.setEnabled(false);
            simNavButton.setEnabled(false);
            reverseButton.setEnabled(false);
            routeMode = trackTypeSpinner.getSelectedItemPosition();
            trackTypeSpinner.setEnabled(false);
            if (routeMode == 0)    showMessage("正努力进行骑行路线规划，请稍等。。。");
            else if (routeMode == 1)    showMessage("正努力进行步行路线规划，请稍等。。。");
            else if (routeMode == 2)    showMessage("正努力进行机动路线规划，请稍等。。。");

            // The accumulators are emptied because every callback appends to them and
            // totalDistance sums over legs.
            routeGeos.clear();
            totalDistance = 0;
            pendingAction = -1;
            roadBook.clear();

            // 确保已在途经点中添加了起点和终点
            if (!waypointMarkers.contains(startMarker2)) {
                // Putting start and end around the waypoints makes each consecutive pair one leg.
                // The contains checks stop a second plan from adding them twice when an empty
                // result left them in place.
                waypointMarkers.add(0, startMarker2);
            }
            if (!waypointMarkers.contains(endMarker2)) {
                waypointMarkers.add(endMarker2);
            }
            // Created on the calling UI thread, so its messages run there. The worker sends 0 then
            // 1: 0 draws the result and sets routeCancelled, then drawRouteResult's summary clears
            // it again; 1 refreshes the road-book list and enables save and reset.
            messageHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        drawRouteResult(false);
                        routeCancelled = true;
                        saveButton.setEnabled(false);
                    } else if (msg.what == 1) {
                        refreshFootmarkList(true);
                        saveButton.setEnabled(true);
                        resetButton2.setEnabled(true);
                    }
                    trackTypeSpinner.setEnabled(true);
                    calculateButton2.setEnabled(true);
                    reverseButton.setEnabled(true);
                }
            };
            // With start S, waypoints W1 and W2 and end E the legs are S→W1, W1→W2 and W2→E. Leg
            // i>0 reads numberedMarkers[i-1], the marker at its own start; the first leg reads
            // numberedMarkers[0] as well and also adds the START entry.
            new Thread() {
                @Override
                public void run() {
                    routeOverlayManager.removeFromMap();
                    for (int i = 0; i < waypointMarkers.size() - 1; i++) {
                        PlanNode stNode = PlanNode.withLocation(waypointMarkers.get(i).getPosition());
                        PlanNode enNode = PlanNode.withLocation(waypointMarkers.get(i + 1).getPosition());
                        int j = -1;

                        if (i > 0 && i - 1 < numberedMarkers.size()) {
                            j = i - 1;
                        } else if (i == 0 && numberedMarkers.size() > 0) {
                            j = i;
                            Waypoint_bean wb = toWaypoint(stNode.getLocation());
                            wb.setTurnFlag(TrackPointType.START);
                            roadBook.add(wb);
                            routeGeos.add(stNode.getLocation());
                        } else if (i == waypointMarkers.size() - 2 && numberedMarkers.size() > 0) {
                            j = i;
                        }
                        if (j > -1) {
                            MarkerOptions mo = numberedMarkers.get(j);
                            Bundle bd = mo.getExtraInfo();
                            currentWaypointIndex = Integer.valueOf(bd.getInt("INDEX"));
                            // -10 stands for an absent FLAG extra, leaving currentFlag at CUST.
                            if (bd.getInt("FLAG", -10) != -10) {
                                currentFlag = TrackPointType.valueOf(bd.getInt("FLAG"));

                                // 手绘点直接连线，不做路线检索
                                if (currentFlag == TrackPointType.HAND) {
                                    // A hand-drawn first waypoint also makes the leg from the
                                    // start a straight line; the start entry is added here only if
                                    // the earlier branch has not done so.
                                    if (i == 0 && roadBook.isEmpty()) {
                                        Waypoint_bean wb = toWaypoint(stNode.getLocation());
                                        wb.setTurnFlag(TrackPointType.START);
                                        roadBook.add(wb);
                                        routeGeos.add(stNode.getLocation());
                                    }
                                    // A hand-drawn point joins the route as a straight line. Its
                                    // position goes into routeGeos directly and no search is sent
                                    // for this segment; the line's length counts in totalDistance.
                                    Waypoint_bean from = toWaypoint(stNode.getLocation()), to = toWaypoint(enNode.getLocation());
                                    totalDistance += (int) AppUtils.getDistanceFromXtoY(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
                                    Waypoint_bean wb = toWaypoint(mo.getPosition());
                                    wb.setTurnFlag(currentFlag);
                                    wb.setName(String.valueOf(currentWaypointIndex));
                                    wb.setRoadBook("手绘点 " + currentWaypointIndex);
                                    // The first point also takes the leg from the start (i 0); it
                                    // joins the road book once, with the leg that leaves it.
                                    if (i > 0) {
                                        roadBook.add(wb);
                                        routeGeos.add(mo.getPosition());
                                    }
                                    currentWaypointIndex = -1;
                                    currentFlag = TrackPointType.CUST;

                                    // On the last leg a hand-drawn point leaves no search callback
                                    // to reach the end, so the END entry is added here.
                                    if (i == waypointMarkers.size() - 2 && numberedMarkers.size() > 0) {
                                        Waypoint_bean wb1 = toWaypoint(enNode.getLocation());
                                        wb1.setTurnFlag(TrackPointType.END);
                                        roadBook.add(wb1);
                                        routeGeos.add(enNode.getLocation());
                                    }
                                    continue;
                                }
                            }
                        }

                        // routeGot is reset before the search is sent so the loop below waits for
                        // this leg's answer.
                        routeGot = false;
                        if (routeMode == 0) {
                            routePlanSearch.bikingSearch((new BikingRoutePlanOption()).from(stNode).to(enNode));
                        } else if (routeMode == 1) {
                            routePlanSearch.walkingSearch((new WalkingRoutePlanOption()).from(stNode).to(enNode));
                        } else if (routeMode == 2) {
                            routePlanSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(enNode));
                        }
                        // 等待检索结果，最多5秒
                        int topWaiting = 0;
                        // Polls every 100 ms; after just over 5000 ms the loop gives up and the
                        // next leg is sent.
                        while (!routeGot) {
                            try {
                                Thread.sleep(100);
                                topWaiting += 100;
                                if (topWaiting > 5 * 1000)    break;
                            } catch (InterruptedException e) {
                                AppUtils.logStackTrace(e, pageName);
                            }
                        }
                    }
                    try {
                        // A fixed two-second pause follows the last leg before the collected
                        // points are read.
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        AppUtils.logStackTrace(e, pageName);
                    }
                    buildTrackFromRoute();
                    messageHandler.sendEmptyMessage(0);
                    messageHandler.sendEmptyMessage(1);
                }
            }.start();
        }
    }

    private void drawRouteResult(boolean isLoadFromTrack) {
        // With no points an estimate is checked: totalDistance / 1000 is integer division (1500 m
        // gives 1.0), otherwise the straight start-to-end distance is used. 250 km with two
        // waypoints gives 125 km each, over 100, so the user is told to add more; with three it is
        // 83.3 and no advice is shown.
        if (routeGeos.isEmpty() && !isLoadFromTrack) {
            showMessage("无法从网络获得路线数据，请检查网络链接。");
            double distKm = totalDistance > 0 ? totalDistance / 1000 :    // 米数
                    AppUtils.getDistanceFromXtoY(toWaypoint(startMarker2.getPosition()).getLatitude(),
                            toWaypoint(startMarker2.getPosition()).getLongitude()
                            , toWaypoint(endMarker2.getPosition()).getLatitude(),
                            toWaypoint(endMarker2.getPosition()).getLongitude()
                    ) / 1000;
            if (distKm > 200.0 && (numberedMarkers.size() == 0 || distKm / numberedMarkers.size() > 100.0)) {
                showMessage("长途路书规划请适当增加加途经点数量");
            }
        } else {
            // Taking start and end out lines waypointMarkers up with numberedMarkers again for the
            // list listeners.
            waypointMarkers.remove(startMarker2);
            waypointMarkers.remove(endMarker2);
            routeOverlayManager.removeFromMap();
            Handler handler2 = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 2) {
                        showRouteSummary();
                    }
                }
            };
            // The overlay is drawn off the UI thread; handler2, created on the calling thread,
            // then shows the summary.
            new Thread() {
                @Override
                public void run() {
                    routeOverlayManager.addToMap();
                    routeOverlayHelper.zoomToSpan();
                    handler2.sendEmptyMessage(2);
                }
            }.start();
        }
    }

    void showRouteSummary() {
        routeCancelled = false;
        noticeText4.setText(null);
        // With 36000 m at the default speed this shows 36.00 km and a time of 36000 / 0.0055555557
        // ≈ 6,480,000 ms, i.e. 1.8 h; "计算" appears for a new route and "加载" for a saved one.
        showMessage(String.format("路线%s完成，里程%.2f公里，预计骑行用时%s",
                currentTrackId == 0 ? "计算" : "加载"
                , (double) totalDistance / 1000,
                AppUtils.getTimeCnt4Read((long) (totalDistance / averageSpeed), false)));
    }

    @Override
    protected void refreshTrackView() {
    }

    @Override
    protected void onMapTabShown() {
        // On the map tab the top text, screenshot, satellite and locate buttons are hidden.
        rootView.findViewById(R.id.grid_top_txt).setVisibility(View.GONE);
        if (saveScreenButton != null)    saveScreenButton.setVisibility(View.GONE);
        if (satelliteButton!=null) satelliteButton.setVisibility(View.GONE);
        if (locateButton!=null) locateButton.setVisibility(View.GONE);
    }

    @Override
    protected void onSetupExtra() {
        // Tabs are added in a fixed order: map 0, waypoints 1, road-book points 2, import 3,
        // history 4; onTabSelected and refreshTabViews depend on these indexes.
        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        tabHost.setup();

        tabFootmarkId = "路点";
        tabMapId = "编辑";

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabMapId);
        tabSpec.setIndicator(tabMapId);

        tabSpec.setContent(R.id.tab_map);
        tabHost.addTab(tabSpec);

        LinearLayout waypointsList = (LinearLayout) rootView.findViewById(R.id.tab_waypoints);
        waypointsList.setVisibility(View.VISIBLE);
        TabHost.TabSpec wpsTabSpec = tabHost.newTabSpec("途经点");
        wpsTabSpec.setContent(R.id.tab_waypoints);
        wpsTabSpec.setIndicator("途经点");
        tabHost.addTab(wpsTabSpec);

        TabHost.TabSpec dbListTabSpec = tabHost.newTabSpec(tabFootmarkId);
        dbListTabSpec.setContent(R.id.tab_footmark);
        dbListTabSpec.setIndicator(tabFootmarkId);
        tabHost.addTab(dbListTabSpec);

        TabHost.TabSpec readmeTabSpec = tabHost.newTabSpec(importLabel);
        readmeTabSpec.setIndicator(importLabel);
        readmeTabSpec.setContent(R.id.ll_exchange);
        tabHost.addTab(readmeTabSpec);

        TabHost.TabSpec historyTabSpec = tabHost.newTabSpec(historyLabel);
        historyTabSpec.setIndicator(historyLabel);
        historyTabSpec.setContent(R.id.ll_trackList);
        tabHost.addTab(historyTabSpec);

        styleTabWidgets(tabHost);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                RouteFragment.this.onTabSelected(tabId);
            }
        });
    }

    @Override
    protected void onTabSelected(String tabId) {
        setSelectedTabhostStyle(tabHost);
        currentTabIndex = this.tabHost.getCurrentTab();
        refreshTabViews();

        // Only the history tab at index 4 starts the loader and shows the saved track list.
        trackTabActive = (currentTabIndex == 4);
        if (trackTabActive) {
            getLoaderManager().initLoader(0, null, this);
            trackListView.setVisibility(View.VISIBLE);
            showTrackList();
        }
    }

    // Refreshes the tab just shown: 0 the map, 2 the road-book points.
    void refreshTabViews() {
        if (currentTabIndex == 0)    onMapTabShown();
        else if (currentTabIndex == 2)    refreshFootmarkList(true);
    }

    // The 历史 tab lists the saved road books (GPX tracks).
    void showTrackList() {
        gpxMode = true;
        queryGpxTracks();
    }

    @Override
    protected void resetTrackView() {
        // Makes currentTrack2, typed as GPX, the base class's currentTrack and trackBean; nothing
        // changes while currentTrack2 is null.
        if (currentTrack2 != null) {
            currentTrack2.getTrackBean().setType(ActivityType.GPX);
            currentTrack = currentTrack2;
            trackBean = currentTrack.getTrackBean();
        }
    }

    // 在地图中心添加一个标识点
    private void setPointAt(LatLng gp, String msg) {
        // The gp argument is not used: the marker always goes at the map centre, which the cross
        // image marks. Only a plain waypoint rebuilds the list adapter.
        if (pendingAction != -1) {
            Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
            LatLng point = baiduMap.getMapStatus().target;
            if (pendingAction == 0) {
                placeStartMarker(point, startIcon);
            } else if (pendingAction == 1) {
                addWaypointMarker(point, ++waypointCounter, TrackPointType.CUST, R.drawable.icon_pass, false);
                initWaypointList();
            } else if (pendingAction == 2) {
                placeEndMarker(point, endIcon);
            } else if (pendingAction == 3) {
                addWaypointMarker(point, ++waypointCounter, TrackPointType.TENT, R.drawable.icon_tent, false);
            } else if (pendingAction == 4) {
                addWaypointMarker(point, ++waypointCounter, TrackPointType.REST, R.drawable.icon_rest, false);
            } else if (pendingAction == 5) {       // 打卡点
                addWaypointMarker(point, ++waypointCounter, TrackPointType.CHECK, R.drawable.icon_check, false);
            } else if (pendingAction == 6) {
                addWaypointMarker(point, ++waypointCounter, TrackPointType.HAND, R.drawable.icon_edit, false);
            }
            onMapTabShown2();
        }
    }

    // 起点与终点重合时，把起点稍微挪开
    @Override
    protected void onMapTabShown2() {
        if (startMarker2 != null && endMarker2 != null) {
            if (startMarker2.getPosition().latitude == endMarker2.getPosition().latitude
                    && startMarker2.getPosition().longitude == endMarker2.getPosition().longitude) {
                // The shift is 100 micro-degrees in each axis: latitudeE6 30000000 becomes
                // (30000000 + 100) / 1e6 = 30.0001.
                startMarker2.position(new LatLng((startMarker2.getPosition().latitudeE6 + 100.0) / 1e6, (startMarker2.getPosition().longitudeE6 + 100.0) / 1e6));
            }
        }
    }

    @Override
    protected void startPoint() {
        // Each of the seven placement entry points sets pendingAction and then places the marker
        // straight away.
        pendingAction = 0;
        setPointAt(null, "设置起点");
    }

    @Override
    protected void addWaypoint() {
        pendingAction = 1;
        setPointAt(null, "设置途经点");
    }

    @Override
    protected void endPoint() {
        pendingAction = 2;
        setPointAt(null, "设置终点");
    }

    @Override
    protected void addTent() {
        pendingAction = 3;
        setPointAt(null, "设置住宿点");
    }

    @Override
    protected void addRest() {
        pendingAction = 4;
        setPointAt(null, "设置休息点");
    }

    @Override
    protected void addCheck() {
        pendingAction = 5;
        setPointAt(null, "设置打卡点");
    }

    @Override
    protected void addHand() {
        pendingAction = 6;
        setPointAt(null, "设置手绘点");
    }

    @Override
    protected void calculateRoute() {
        // onActionClick does not use its view, so null is passed.
        onActionClick(null);
    }

    @Override
    protected void resetRoute() {
        // Clears the plan and then reloads: for a saved track initTrack and loadFromTrack redraw
        // its stored version, while a new route is just emptied. routeName and routeDescription
        // are cleared last so a new plan does not inherit a reversed name.
        saveButton.setEnabled(false);
        reverseButton.setEnabled(false);
        currentWaypointIndex = -1;
        waypointCounter = 0;
        startPoint = null;
        endPoint = null;
        routeGeos.clear();
        startMarker2 = null;
        endMarker2 = null;

        routeOverlayHelper.removeFromMap();
        routeOverlayHelper.getOverlayOptions().clear();
        routeOverlayManager.removeFromMap();
        routeOverlayManager.getOverlayOptions().clear();
        waypointMarkers.clear();
        numberedMarkers.clear();
        noticeText4.setText(R.string.note_start);
        initTrack();
        resetTrackView();
        loadFromTrack();
        navButton.setEnabled(canNavigate());
        simNavButton.setEnabled(canNavigate());
        routeDescription = "";
        routeName = "";
    }

    private void initTrack() {
        // A positive id loads the track from the app cache and puts the id in the title; otherwise
        // a fresh TrackRecord is used.
        if (currentTrackId > 0) {
            currentTrack2 = mainActivity.app.getTrackCache().get(currentTrackId);
            mainActivity.updateActionBarTitle(
                    getResources().getString(R.string.frg_route) + "    编号"
                            + currentTrackId);
        } else {
            currentTrack2 = new TrackRecord();
        }
        resetTrackView();
    }

    @Override
    protected void saveRoute() {
        routeCancelled = false;
        // routeGeos is emptied at the end of each save, so a second save before the next plan only
        // shows a message.
        if (routeGeos.isEmpty()) {
            showMessage("没有路书需要保存");
            return;
        }
        saveButton.setEnabled(false);
        // A saved track owned by the logged-in user is overwritten in place; any other case,
        // including someone else's track, is saved as a new imported track.
        if (currentTrackId > 0 && currentTrack2.getTrackBean().getUserid() == mainActivity.app.userSession.getUserbean().getId()) {// 编辑已有轨迹
            currentTrack2.getTrackBean().setTrackId(currentTrackId);
            currentTrack2.saveContent(false);
            mainActivity.app.getTrackCache().put(currentTrackId, currentTrack2);
            // app.lastTrack is replaced only if it is unset or refers to this same track.
            if (mainActivity.app.lastTrack == null
                    || mainActivity.app.lastTrack.getTrackBean().getTrackId() == currentTrackId)
                mainActivity.app.lastTrack = currentTrack2;
            notifyTrackSaved();
            // In this branch currentTrackId is positive, so only the short saved text is shown.
            showMessage("已保存" + (currentTrackId > 0 ? "" : "，你可以从我的-->更多-->我的记录-->路书分类中找到该路书"));
            navButton.setEnabled(true);
            simNavButton.setEnabled(true);
        }
        else {// 建立新轨迹
            // The new track is added to the imported list and handed to impGpx; its id is assigned
            // asynchronously and watched by the thread below.
            currentTrack2.getTrackBean().setUserid(mainActivity.app.userSession.getUserbean().getId());
            mainActivity.app.initialImportedGpx();
            mainActivity.app.getImportedGpx().add(currentTrack2);
            mainActivity.app.impGpx();
            // Message 0 means the id has arrived: it updates the title and cache and makes the
            // track current; message 1 means five seconds passed without an id.
            messageHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        showMessage("已保存，新增路书编号：" + currentTrackId + "，可以从我的-->更多-->我的记录-->路书分类中找到该路书。");
                        RouteFragment.this.mainActivity.updateActionBarTitle(
                                getResources().getString(R.string.frg_route) + "    编号" + currentTrackId);
                        RouteFragment.this.mainActivity.app.getTrackCache().put(currentTrackId, currentTrack2);
                        resetTrackView();
                        navButton.setEnabled(RouteFragment.this.canNavigate());
                        simNavButton.setEnabled(RouteFragment.this.canNavigate());
                        reverseButton.setEnabled(true);
                        mainActivity.app.setCurrentTrack(currentTrack2);
                        mainActivity.app.worksOnLine(currentTrackId);
                    } else if (msg.what == 1) {
                        showMessage("保存过程遇到错误");
                    }
                }
            };
            new Thread() {
                @Override
                public void run() {
                    int topWaiting = 0;
                    // 等待异步保存分配轨迹编号，最多5秒
                    while (currentTrack2.getTrackBean().getTrackId() == 0) {
                        try {
                            Thread.sleep(100);
                            topWaiting += 100;
                            if (topWaiting > 5 * 1000)    {
                                messageHandler.sendEmptyMessage(1);
                                return;
                            }
                        } catch (InterruptedException e) {
                            AppUtils.logStackTrace(e, pageName);
                        }
                    }
                    // The new id becomes this screen's id, so later saves take the in-place branch
                    // when the user matches.
                    currentTrackId = currentTrack2.getTrackBean().getTrackId();
                    messageHandler.sendEmptyMessage(0);
                    routeCancelled = false;
                }
            }.start();
        }
        // routeCancelled is set here, muting showMessage until the next action clears it.
        routeGeos.clear();
        routeCancelled = true;
    }

    // As after saving a new route: the saved route becomes the current track and the pending route.
    void notifyTrackSaved() {
        mainActivity.app.setCurrentTrack(currentTrack2);
        mainActivity.app.worksOnLine(currentTrackId);
    }

    /**
     * Set by reverseRoute and applied in buildTrackFromRoute only when non-empty.
     */
    String routeDescription;
    String routeName;

    void buildTrackFromRoute() {
        // Without points the current track is left as it is.
        if (routeGeos.isEmpty()) {
            return;
        }
        if (AppConfig.TEST_MODE) {
            for (Waypoint_bean wp : roadBook) {
            }
        }
        if (currentTrack2 == null) {
            currentTrack2 = new TrackRecord();
            String creator = mainActivity.app.userSession.getUserbean().getUserName();
            creator = TextUtils.isEmpty(creator) ? "爱骑驴路书" : creator;
            currentTrack2.getTrackBean().setCreatTime(System.currentTimeMillis());
            currentTrack2.getTrackBean().setType(ActivityType.GPX);
            currentTrack2.getTrackBean().setCreator(creator);
        } else {
            // A fresh record drops the old points but keeps id, name, comment, description, user,
            // mdWps and server number; a reversed route's name and description then replace the
            // copied ones.
            TrackRecord tmp = new TrackRecord();
            tmp.getTrackBean().setTrackId(currentTrack2.getTrackBean().getTrackId());
            tmp.getTrackBean().setName(currentTrack2.getTrackBean().getName());
            tmp.getTrackBean().setComment(currentTrack2.getTrackBean().getComment());
            tmp.getTrackBean().setDescription(currentTrack2.getTrackBean().getDescription());
            tmp.getTrackBean().setCreatTime(System.currentTimeMillis());
            tmp.getTrackBean().setType(ActivityType.GPX);
            tmp.getTrackBean().setCreator("爱骑驴路书");
            tmp.getTrackBean().setUserid(currentTrack2.getTrackBean().getUserid());
            tmp.getTrackBean().setMdWps(currentTrack2.getTrackBean().getMdWps());
            tmp.getTrackBean().setSvrNumber(currentTrack2.getTrackBean().getSvrNumber());
            currentTrack2 = tmp;
            if (!TextUtils.isEmpty(routeDescription))    currentTrack2.getTrackBean()
                    .setDescription(routeDescription);
            if (!TextUtils.isEmpty(routeName))    currentTrack2.getTrackBean().setName(routeName);
        }

        Waypoint lastwp = null;
        long startTime = System.currentTimeMillis();
        long sptime = 0;
        int sumDist = 0;
        // averageSpeed is metres per millisecond, so times 3600 gives km/h: 20 for the default
        // speed.
        float speed = averageSpeed * 3600;
        int num = 0;
        // Total sport time is totalDistance divided by averageSpeed in milliseconds.
        currentTrack2.getTrackBean().setSportTime((long) (totalDistance / averageSpeed));
        ArrayList<LatLng> tmpGeos = new ArrayList<LatLng>();
        synchronized (routeGeos) {
            for (LatLng gp : routeGeos) {
                Waypoint wp = new Waypoint();
                wp.setWb(toWaypoint(gp));
                wp.getWb().setSpeed(speed);
                // Each point's time advances by the travel time from the last point: 300 m at the
                // default speed adds 54,000 ms.
                float dist = lastwp == null ? 0 : (float) AppUtils
                        .getDistanceFromXtoY(lastwp.getWb().getLatitude(),
                                lastwp.getWb().getLongitude(), wp.getWb().getLatitude(),
                                wp.getWb().getLongitude());
                sumDist = (int) (sumDist + dist);
                long esp = (long) (dist / averageSpeed);
                sptime += esp;
                startTime += esp;
                wp.getWb().setTime(startTime);

                wp.getWb().setDistance(dist);
                wp.getWb().setSumDist(sumDist);
                wp.getWb().setSportTime(sptime);

                // The midpoint is added even when thinning drops the point itself. For an 800 m
                // gap it gets the averaged coordinates, a time 72,000 ms earlier, a sumDist 400 m
                // lower, and the point's distance becomes 400.
                if (dist > 500) {// 超过500米的路段，插入一个中间点
                    Waypoint mwp = new Waypoint();
                    float sdist = dist / 2;
                    Waypoint_bean wb = new Waypoint_bean();
                    wb.setLatitude((lastwp.getWb().getLatitude() + wp.getWb().getLatitude()) / 2f);
                    wb.setLongitude((lastwp.getWb().getLongitude() + wp.getWb().getLongitude()) / 2f);
                    mwp.setWb(wb);
                    mwp.getWb().setSpeed(speed);
                    mwp.getWb().setTime(startTime - (long) (sdist / averageSpeed));

                    mwp.getWb().setSumDist(sumDist - sdist);
                    mwp.getWb().setSportTime(sptime - 100);
                    wp.getWb().setDistance(sdist);
                    LogHolder.getLogger().d("com.elderix", String.format(" to add new wp, current time %s - last time %s = %s "
                            , mwp.getWb().getTime(), currentTrack2.getTrackBean().getLastWp().getWb().getTime()
                            , mwp.getWb().getTime() - currentTrack2.getTrackBean().getLastWp().getWb().getTime()));
                    currentTrack2.setLastWp(mwp);
                }

                boolean isRoadBear = false;
                for (Waypoint_bean wb : roadBook) {
                    // Each road-book entry is timed once: it needs time 0 and exactly the same
                    // coordinates, so a repeated coordinate matches the next untimed entry; the
                    // track point takes that entry's turn flag.
                    if (wb.getTime() == 0 && wp.getWb().getLatitude() == wb.getLatitude() && wp.getWb().getLongitude() == wb.getLongitude()) {
                        wb.setTime(startTime);
                        wb.setSpeed(speed);
                        wb.setSumDist(sumDist);
                        wb.setSportTime(sptime);

                        wp.getWb().setTurnFlag(wb.getTurnFlag());
                        isRoadBear = true;
                        break;
                    }
                }

                // 路程越长，抽稀越多；路书点总保留
                if (isRoadBear
                        || sumDist < 50 * 1000
                        || (sumDist < 100 * 1000 && num % 2 == 0)
                        || (sumDist > 100 * 1000 && sumDist < 300 * 1000 && num % 5 == 0)
                        || (num % 10 == 0)
                ) {
                    currentTrack2.setLastWp(wp);
                    tmpGeos.add(gp);
                }
                // Adding 1 ms per point keeps timestamps strictly increasing even for
                // zero-distance points.
                startTime++;
                num++;
                lastwp = wp;
            }
        }

        // routeGeos is replaced by the kept points so the drawn line matches the stored track.
        routeGeos = tmpGeos;
        // 倒推修正roadBook中的distance值
        for (int i = roadBook.size() - 1; i > 0; i--) {
            Waypoint_bean wb = roadBook.get(i);
            Waypoint_bean lastWb = roadBook.get(i - 1);
            if (wb == null || lastWb == null)    continue;
            // Each entry's distance becomes the sumDist gap to the entry before it: entries at
            // 1200 and 3500 m give 2300 m.
            wb.setBearDist(wb.getSumDist() - lastWb.getSumDist());
            wb.setDistance(wb.getBearDist());
            if (wb.getSumDist() == 0 && lastWb.getSumDist() > 0)
                wb.setSumDist(lastWb.getSumDist() + wb.getDistance());
        }
        // Above 5000 track points only the first 5000 are kept, followed by the road-book entries
        // that lie beyond the last kept point's sumDist.
        if (currentTrack2.getTrackBean().getTrkseg().size() > 5000) {
            float dist = 0;
            ArrayList<Waypoint_bean> wbs = new ArrayList<Waypoint_bean>();
            wbs.addAll(currentTrack2.getTrackBean().getTrkseg().subList(0, 5000));
            for (int i = wbs.size() - 1; i > 0; i--) {
                if (wbs.get(i) != null) {
                    dist = wbs.get(i).getSumDist();
                    break;
                }
            }
            for (Waypoint_bean wb : roadBook) {
                if (wb != null && wb.getSumDist() > dist)    wbs.add(wb);
            }
            currentTrack2.getJsonWps().append(currentTrack2.wps2json(wbs));

            currentTrack2.getTrackBean().setTrksegs(wbs);
        } else {
            currentTrack2.getJsonWps().append(currentTrack2.wps2json(currentTrack2.getTrackBean().getTrkseg()));
        }

        currentTrack2.getTrackBean().setDistance(sumDist);
        long lasttime = 0;
        // Road-book times are forced to rise: 1000, 1000, 900 become 1000, 1001, 1002.
        for (int i = 0; i < roadBook.size(); i++) {
            if (roadBook.get(i) == null)    continue;
            if (lasttime == 0)    lasttime = roadBook.get(i).getTime();
            else {
                if (roadBook.get(i).getTime() <= lasttime) {
                    roadBook.get(i).setTime(lasttime + 1);
                }
                lasttime = roadBook.get(i).getTime();
            }
        }
        currentTrack2.setBearWps(roadBook);
        currentTrack2.getTrackBean().setIsCheckedIn(routeMode);
        resetTrackView();
    }

    protected void searchPoi() {
        // Only the first page of city results is requested.
        routeCancelled = false;
        String target = targetEditText.getText().toString();
        String cityNm = cityEditText.getText().toString();
        if (TextUtils.isEmpty(cityNm)) {
            showMessage("请输入查询城市");
            cityEditText.requestFocus();
        } else if (TextUtils.isEmpty(target)) {
            showMessage("请输入查询地址");
            targetEditText.requestFocus();
        } else {
            AppUtils.hideSoftKeyboard(mainActivity);
            poiSearch.searchInCity((new PoiCitySearchOption())
                    .city(cityNm).keyword(target).pageNum(0));
        }
    }

    private void initWaypointList() {
        waypointListView = (DragSortListView) rootView.findViewById(android.R.id.list);
        waypointListView.setDropListener(dropListener);
        waypointListView.setRemoveListener(removeListener);
        waypointListView.setDragScrollProfile(scrollProfile);
        // ArrayAdapter keeps the given list as its data, so the adapter's remove and insert edit
        // numberedMarkers itself.
        waypointAdapter = new WaypointAdapter(mainActivity, R.layout.list_item_click_remove,
                R.id.text_waypoint, numberedMarkers);
        waypointListView.setAdapter(waypointAdapter);
    }


    private class WaypointAdapter extends ArrayAdapter<MarkerOptions> {
        public WaypointAdapter(Context context, int resource,
                               int textViewResourceId, List<MarkerOptions> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row shows the marker's INDEX extra, not its position, so numbers stay fixed when
            // rows are reordered.
            MarkerOptions item = getItem(position);
            View v = super.getView(position, convertView, parent);
            TextView tv = (TextView) v.findViewById(R.id.text_waypoint);
            tv.setText(String.format("途经点%s",
                    item.getExtraInfo().getInt("INDEX")));
            return v;
        }
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The adapter reorders numberedMarkers; the same move is then applied to
            // waypointMarkers, shifted by one if the start marker is still at its head. Moving row
            // 0 to 2 with no start marker moves waypointMarkers[0] to index 2.
            MarkerOptions item = waypointAdapter.getItem(from);
            waypointAdapter.notifyDataSetChanged();
            waypointAdapter.remove(item);   /* 首先删除拖动的view对应绑定的dataItem */
            waypointAdapter.insert(item, to);
            int shift = waypointMarkers.contains(startMarker2) ? 1 : 0;
            MarkerOptions i = waypointMarkers.get(from + shift);
            waypointMarkers.remove(from + shift);   /* 把原始位置dataItem删除 */
            waypointMarkers.add(to + shift, i);
            refreshOverlays();
        }
    };

    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // Removes the row from both lists, to keep the pairing. A start marker left in
            // waypointMarkers by an empty result puts its rows one place further on.
            MarkerOptions item = waypointAdapter.getItem(which);
            waypointAdapter.remove(item);
            waypointMarkers.remove(waypointMarkers.contains(startMarker2) ? which + 1 : which);
            refreshOverlays();
        }
    };

    private DragSortListView.DragScrollProfile scrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // Near the edge (w above 0.8) the speed is the row count divided by 0.001, so 5 rows
            // give 5000; elsewhere it is 10 × w.
            return w > 0.8f ? (waypointAdapter.getCount()) / 0.001f : 10.0f * w;
        }
    };

    private void refreshOverlays() {
        // The marker overlay is rebuilt from scratch in the new order and the route line is
        // cleared, since the old line no longer matches the waypoints.
        routeOverlayHelper.removeFromMap();
        routeOverlayHelper.getOverlayOptions().clear();
        routeOverlayHelper.getOverlayOptions().add(endMarker2);
        routeOverlayHelper.getOverlayOptions().add(startMarker2);
        routeOverlayHelper.getOverlayOptions().addAll(waypointMarkers);
        routeOverlayHelper.getOverlayOptions().addAll(numberedMarkers);
        routeOverlayHelper.addToMap();
        if (routeOverlayManager != null) {
            routeOverlayManager.removeFromMap();
            routeOverlayManager.getOverlayOptions().clear();
        }
    }

    class RouteOverlayManager extends OverlayManager {
        public RouteOverlayManager(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onMarkerClick(Marker arg0) {
            // Both click handlers return false, leaving marker and line clicks unconsumed.
            return false;
        }

        @Override
        public boolean onPolylineClick(Polyline arg0) {
            return false;
        }

        @Override
        public List<OverlayOptions> getOverlayOptions() {
            // Null points are dropped and routeGeos is replaced by the filtered list under its
            // lock; a polyline 10 px wide in translucent blue is drawn only when more than two
            // points remain.
            List<OverlayOptions> overlayList = new ArrayList<OverlayOptions>();
            ArrayList<LatLng> tmpGeos = new ArrayList<LatLng>();
            synchronized (routeGeos) {
                for (LatLng ll : routeGeos) {
                    if (ll != null)    tmpGeos.add(ll);
                }
                routeGeos = tmpGeos;
                if (tmpGeos.size() > 2) {
                    overlayList.add(new PolylineOptions().points(routeGeos).width(10).color(
                            Color.argb(178, 0, 78, 255)).zIndex(0));
                }
                return overlayList;
            }
        }
    }

    public void loadFromTrack() {// 从currentTrack取下roadWps，显示到规划界面
        // A new route returns at once unless app holds a pending track id, which then becomes this
        // screen's id.
        if (this.currentTrackId <= 0) {
            if (!this.mainActivity.app.hasPendingTrack || this.mainActivity.app.pendingTrackId <= 0)    return;
            this.currentTrackId = this.mainActivity.app.pendingTrackId;
        }
        noticeText4.setText(null);
        waypointComments = new HashMap<Integer, String>();
        // All stored track points go into routeGeos, so the saved line is drawn without a new
        // search.
        for (Waypoint_bean wb : currentTrack.getTrackBean().getTrkseg()) {
            if (wb != null)    routeGeos.add(toLatLng(wb));
        }
        int i = 0;
        waypointCounter = 0;
        for (Waypoint_bean wb : currentTrack.getTrackBean().getRoadWps()) {
            if (isCustomTurn(wb)) {
                LatLng gp = toLatLng(wb);
                try {
                    // A waypoint number comes from the entry's name, or from the previous number
                    // plus one when the name is not numeric. The marker gets the running maximum:
                    // names "3" and "7" give markers 3 and 7. Only CUST, TENT, REST and CHECK
                    // entries get markers here.
                    i = Integer.parseInt(wb.getName());
                } catch (NumberFormatException e) {
                    i++;
                }
                waypointCounter = waypointCounter < i ? i : waypointCounter;
                if (!TextUtils.isEmpty(wb.getComment())) {
                    waypointComments.put(i, wb.getComment());
                }
                if (wb.getTurnFlag() == TrackPointType.CUST) {
                    addWaypointMarker(gp, waypointCounter, TrackPointType.CUST, R.drawable.icon_pass, true);
                } else if (wb.getTurnFlag() == TrackPointType.TENT) {
                    addWaypointMarker(gp, waypointCounter, TrackPointType.TENT, R.drawable.icon_tent, true);
                } else if (wb.getTurnFlag() == TrackPointType.REST) {
                    addWaypointMarker(gp, waypointCounter, TrackPointType.REST, R.drawable.icon_rest, true);
                } else if (wb.getTurnFlag() == TrackPointType.CHECK) {
                    addWaypointMarker(gp, waypointCounter, TrackPointType.CHECK, R.drawable.icon_check, true);
                }
            }
        }
        initWaypointList();

        if (currentTrack.getStartWp() != null) {
            placeStartMarker(toLatLng(currentTrack.getStartWp().getWb()), startIcon);
        }
        if (currentTrack.getStartWp() != null) {
            placeEndMarker(toLatLng(currentTrack.getLastWp().getWb()), endIcon);
        }
        // The distance comes from the stored track; drawRouteResult(true) then draws and
        // summarises it even when there are no points.
        totalDistance = (int) currentTrack.getTrackBean().getDistance();
        drawRouteResult(true);
        reverseButton.setEnabled(true);
        trackTypeSpinner.setSelection(currentTrack.getTrackBean().getIsCheckedIn());
    }

    private void placeStartMarker(LatLng gp, int icon) {
        startPoint = gp;
        // The previous start marker leaves the overlay list before the new one, centred on its
        // point, goes in.
        if (startMarker2 != null && routeOverlayHelper.getOverlayOptions().contains(startMarker2)) {
            routeOverlayHelper.getOverlayOptions().remove(startMarker2);
        }
        startMarker2 = new MarkerOptions().position(gp).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(icon));
        routeOverlayHelper.getOverlayOptions().add(startMarker2);
        routeOverlayHelper.addToMap();
    }

    private void addWaypointMarker(LatLng gp, int number, TrackPointType flag,
                                   int icon, boolean isLoadFromTrack) {
        // Each waypoint gets two markers at once, a plain icon and a numbered one, added at the
        // same position of their lists so they stay paired.
        MarkerOptions o = new MarkerOptions().position(gp)
                .icon(BitmapDescriptorFactory.fromResource(icon));
        waypointMarkers.add(o);
        routeOverlayHelper.getOverlayOptions().add(o);
        MarkerOptions oa = createWaypointMarker(gp, number, flag);
        numberedMarkers.add(oa);
        routeOverlayHelper.getOverlayOptions().add(oa);
        routeOverlayHelper.addToMap();
    }

    private void placeEndMarker(LatLng gp, int icon) {
        if (endMarker2 != null && routeOverlayHelper.getOverlayOptions().contains(endMarker2)) {
            routeOverlayHelper.getOverlayOptions().remove(endMarker2);
        }
        endPoint = gp;
        endMarker2 = new MarkerOptions().position(gp).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(icon));
        routeOverlayHelper.getOverlayOptions().add(endMarker2);
        routeOverlayHelper.addToMap();
    }

    // 监听位置变化
    @Override
    public void updateUI(Location location, Boolean isManual) {
        // Location updates are ignored until startRouteLoad enables them and a location has been
        // drawn.
        if (!locationEnabled || locationData == null)    return;
        onUpdateAfter(location);
    }

    /**
     * One map per file in the import folder with a "fileName" key; refreshGpxList adds an
     * "imported" status key.
     */
    private List<Map<String, String>> gpxFileList;
    /**
     * Stored comments keyed by waypoint number, filled by loadFromTrack and read by the search
     * callbacks.
     */
    private HashMap<Integer, String> waypointComments;
    private TextView noticeText4;
    private EditText cityEditText;
    private EditText targetEditText;

    private void initImportViews() {
        gpxListView = (ListView) rootView.findViewById(R.id.gpxfile_list);
        importNoticeText = (TextView) rootView.findViewById(R.id.imp_notice);
        refreshButton2 = (Button) rootView.findViewById(R.id.btn_refresh);
        refreshButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshGpxList();
            }
        });
        importButton = (Button) rootView.findViewById(R.id.btn_import);
        importButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                importGpxFiles();
            }
        });
        loadRoadbookButton = (Button) rootView.findViewById(R.id.map_btnLoadRoadbook);
        loadRoadbookButton.setOnClickListener(buttonClickListener);

        routeImportGroup    = (RadioGroup) rootView.findViewById(R.id.rg_route_import);
        if(routeImportGroup!=null)    routeImportGroup.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void importGpxFiles() {
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any open dialog is dismissed first, so each file's progress message replaces the
                // previous dialog.
                if (progressDialog != null)    progressDialog.dismiss();
                if (msg.what == 1) {// 正在导入，显示进度对话框
                    Bundle bundle = msg.getData();
                    progressDialog = ProgressDialog.show(mainActivity, "请稍等...",
                            "正在导入 \n" + bundle.getString("file"), true);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    importButton.setEnabled(false);
                } else if (msg.what == 0) {// 导入结束
                    importButton.setEnabled(true);
                    if (progressDialog != null)    progressDialog.dismiss();
                    refreshGpxList();
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                ArrayList<String> srcs = RouteFragment.this.mainActivity.app
                        .getImportedGpxFileList();// 当前已导入的Gpx名称列表
                RouteFragment.this.mainActivity.app.initialImportedGpx();
                // Uses the list built by the last refreshGpxList; only files ending in .gpx (any
                // case) that are not yet imported are processed.
                for (Map<String, String> map : gpxFileList) {
                    String gpxFullfileName = map.get("fileName");
                    if (gpxFullfileName.toUpperCase().endsWith(".GPX")
                            && !srcs.contains(gpxFullfileName)) {
                        // 传递进度条正在操作的文件名
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("file", gpxFullfileName);
                        msg.setData(bundle);
                        msg.what = 1;
                        messageHandler.sendMessage(msg);
                        boolean succeed = false;
                        try {
                            TrackRecord tr = TrackRecord.newInstance(gpxFullfileName);
                            succeed = tr != null ? true : false;
                            if (succeed)
                                RouteFragment.this.mainActivity.app.getImportedGpx().add(tr);
                        } catch (Exception er) {
                            AppUtils.logStackTrace(er, pageName);
                        }
                        // A file is dropped from failedFiles before each try, so one that now
                        // succeeds leaves the list.
                        failedFiles.remove(gpxFullfileName);
                        if (!succeed)    failedFiles.add(gpxFullfileName);
                    }
                }
                // After the loop the import is handed to impGpx, followed by a fixed five-second
                // pause before the list is refreshed.
                RouteFragment.this.mainActivity.app.impGpx();
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    AppUtils.logStackTrace(e, pageName);
                }
                messageHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    // 刷新导入的Gpx文件列表内容
    private void refreshGpxList() {
        gpxFileList = FileScanner.getFiles(new File(AppConfig.IMPORT_DIR));
        ArrayList<String> srcs = mainActivity.app.getImportedGpxFileList();// 当前已导入的Gpx名称列表
        if (failedFiles.size() == 0)    importNoticeText.setText("请将待导入的GPX文件（夹）放入下面目录： \n/elderix/imp/\n导入的GPX轨迹可以在 我的-->更多-->我的记录-->路书页面中找到。");
        else importNoticeText.setText("GPX导入过程出现错误，请检查下列文件格式是否正确：");
        // The import button is on only when some file is pending or failed; failed file names are
        // also appended to the notice.
        importButton.setEnabled(false);
        for (Map<String, String> map : gpxFileList) {
            String fileName = map.get("fileName");
            String imported = "已导入";
            if (!srcs.contains(fileName)) {
                imported = "待导入";
                if (!importButton.isEnabled())    importButton.setEnabled(true);
            }
            if (failedFiles.contains(fileName)) {
                if (!importButton.isEnabled())    importButton.setEnabled(true);
                importNoticeText.setText(importNoticeText.getText() + "\n" + fileName);
                imported = "导入失败";
            }
            map.put("imported", imported);
        }
        CategoryListAdapter adapter = new CategoryListAdapter(mainActivity, gpxFileList,
                R.layout.import_gpx_detail, new String[]{"fileName", "imported"}, new int[]{
                R.id.txt_gpxfile, R.id.txt_gpxfileImported});

        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean isSet = false;
                // The status shows grey, or red for pending or failed files; file names are shown
                // relative to AppConfig.IMPORT_DIR.
                if (view.getId() == R.id.txt_gpxfileImported) {
                    TextView tv = (TextView) view;
                    tv.setTextColor(Color.GRAY);
                    if (TextUtils.equals((String) data, "待导入")
                            || TextUtils.equals((String) data, "导入失败")) {
                        tv.setTextColor(Color.RED);
                    }
                    tv.setText((String) data);
                    isSet = true;
                } else if (view.getId() == R.id.txt_gpxfile) {
                    TextView tv = (TextView) view;
                    String fileName = (String) data;
                    fileName = fileName.replace(AppConfig.IMPORT_DIR, "");
                    tv.setText(fileName);
                    isSet = true;
                }
                return isSet;
            }
        });
        gpxListView.setAdapter(adapter);
    }

    /**
     * Kept for the life of the fragment, so failures stay marked across refreshes.
     */
    List<String> failedFiles = new ArrayList<String>();

    @Override
    void reverseRoute() {
        routeDescription = "";
        routeName = "";
        if (currentTrackId > 0 && currentTrack2 != null) {
            // The marker is moved to the end once: "X" and "X【返程】" both become "X【返程】", so
            // reversing twice does not stack it.
            routeName = "【返程】";
            routeName = currentTrack2.getTrackBean().getName().replaceAll(routeName, "") + routeName;
            routeDescription = "\n" + currentTrack2.getTrackBean().getName() + " 的返程路书.";
        }
        // Id 0 makes initTrack start a new record, so the reversed route is saved as a new track.
        currentTrackId = 0;
        initTrack();
        LatLng tmpSt = startMarker2.getPosition();
        LatLng tmpEd = endMarker2.getPosition();
        // 起终点互换
        placeEndMarker(tmpSt, endIcon);
        placeStartMarker(tmpEd, startIcon);
        // 在途经点列表中反转关系
        List<MarkerOptions> tmpWpItems = new ArrayList<MarkerOptions>();
        // Both marker lists are reversed in step so they stay paired; a new adapter is needed
        // because numberedMarkers is now a different list.
        int i = waypointMarkers.size();
        while (i > 0)    tmpWpItems.add(waypointMarkers.get(--i));
        waypointMarkers = tmpWpItems;

        List<MarkerOptions> tmpWpNumItems = new ArrayList<MarkerOptions>();
        i = numberedMarkers.size();
        while (i > 0)    tmpWpNumItems.add(numberedMarkers.get(--i));
        numberedMarkers = tmpWpNumItems;

        waypointAdapter = new WaypointAdapter(mainActivity, R.layout.list_item_click_remove,
                R.id.text_waypoint, numberedMarkers);
        waypointListView.setAdapter(waypointAdapter);

        routeOverlayManager.removeFromMap();
        routeOverlayManager.getOverlayOptions().clear();
        refreshOverlays();
        // The reversed route is planned at once; reverseButton stays off until that plan finishes.
        calculateRoute();
        reverseButton.setEnabled(false);
    }

    void startRouteLoad() {
        // On resume location updates are turned on, the map is centred on the last position and
        // the import list is refreshed.
        mainActivity.app.needsRefresh = true;
        locationEnabled = true;
        updateUI(mainActivity.app.lastLocation, false);
        centerOnLocation((Location) null);
        refreshGpxList();
    }

    // Centres the map on loc or, when loc is null, on the last position drawn (locationData).
    void centerOnLocation(Location loc) {
        if (loc != null)    onUpdateAfter(loc);
        if (locationData != null)    centerOnBdCoordinate(locationData.latitude, locationData.longitude);
    }

    /**
     * Shared by onActionClick, saveRoute and importGpxFiles; each worker reads this field when it
     * sends, so the handler assigned last receives the message.
     */
    Handler messageHandler;

    public boolean isRouteGot() {
        return routeGot;
    }

    public void setRouteGot(boolean isRouteGot) {
        this.routeGot = isRouteGot;
    }

    /**
     * Set by every route callback and polled by the planning worker while it waits.
     */
    private boolean routeGot = false;

    @Override
    void initTrackTypeSpinner() {
        trackTypeSpinner = (Spinner) rootView.findViewById(R.id.SpinnerRouteType);
        if (trackTypeSpinner != null) {
            final int spinner = R.layout.myspinner;
            ArrayAdapter<?> spAdapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.routeType, spinner);
            spAdapter.setDropDownViewResource(R.layout.spinner_item);

            trackTypeSpinner.setAdapter(spAdapter);
            trackTypeSpinner.setOnItemSelectedListener(new TrackTypeSelectedListener());
        }
    }

    /**
     * Route points in order, appended by the callbacks and replaced by buildTrackFromRoute and
     * RouteOverlayManager.
     */
    private ArrayList<LatLng> routeGeos = new ArrayList<LatLng>();
    /**
     * Metres summed over all legs of the current plan, or loaded from a stored track.
     */
    private int totalDistance = 0;
    /**
     * When set, showMessage is silent and the route callbacks skip parsing.
     */
    private boolean routeCancelled = false;
    private int routeMode = 0;

    @Override
    public void onResume() {
    	super.onResume();
        startRouteLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates are stopped only while app.isLastTrackExist() is false; GPS is stopped
        // only if it was started and is not paused.
        if (!mainActivity.app.isLastTrackExist()) {
            if (mainActivity.app.gpsStartTime > 0 && !mainActivity.app.gpsPaused)
                mainActivity.app.stopAndroidGPSRequest();
            mainActivity.app.unregTimeTick();
            mainActivity.app.stopNetworkLocationRequest();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The radio group switches between the web import panel and the GPX file panel.
            int seleId = group.getCheckedRadioButtonId();
            if (seleId == R.id.rd_import_web) {
                rootView.findViewById(R.id.ll_import_gpxfile).setVisibility(View.GONE);
                rootView.findViewById(R.id.ll_import_web).setVisibility(View.VISIBLE);
            } else if (seleId == R.id.rd_import_gpx) {
                rootView.findViewById(R.id.ll_import_gpxfile).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ll_import_web).setVisibility(View.GONE);
            }
        }
    };

    // 在地图上显示搜索到的点
    private class PoiResultOverlay extends PoiOverlay {

        public PoiResultOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClick(int index) {
            super.onPoiClick(index);

            // A tap requests the POI's details, which onGetPoiDetailResult shows; returning true
            // consumes the tap.
            PoiInfo poi = getPoiResult().getAllPoi().get(index);
            poiSearch.searchPoiDetail((new PoiDetailSearchOption()).poiUid(poi.uid));
            return true;
        }
    }

    @Override
    protected void startNavi(boolean isSimulation) {
        // Navigation runs only for a route that has a saved id.
        if (currentTrackId > 0) {
            super.startNavi(isSimulation);
        }
    }

    @Override
    public boolean isShowBottomTabs() {
        return false;
    }

    @Override
    public void doQuery() {
        doTrackQuery();
    }

    @Override
    void onTrackLoaded(TrackRecord tr) {
        // A track chosen from history becomes the current track and the screen reloads it under
        // its server number.
        if (tr != null) {
            this.mainActivity.app.setCurrentTrack(tr, true);
            this.onTrackDetailReady(tr.getTrackBean().getSvrNumber());
        }
    }

    @Override
    void onTrackDetailReady(int trackId) {
        // Reloads the screen for the given id and returns to the map tab at index 0.
        currentTrackId = trackId;
        initTrack();
        applyTrackEdits();
        tabHost.setCurrentTab(0);
    }

    @Override
    public void setTabOnFiling() {
        mapViewTabIndex = 0;
    }
}
