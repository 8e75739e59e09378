/*
 * Shows the detail screen for one stored track: a four-column statistics table, a map with track
 * image and charts, and buttons to play back, continue, navigate, share, upload or delete the
 * track. onCreateView inflates the layout, binds views and reads the track id (categoryId),
 * statistics type and web flag from the arguments. onActivityCreated fills the table from the
 * app-wide statistics, then starts a thread that waits until the app's current track is this
 * track. That thread posts message 0 (ready) or 1 (timeout) to mHandler1 on the main thread, which
 * redraws everything. Most methods read shared state from the application object, especially
 * getCurrentTrack() and getRecordingTrack().
 */
package com.elderix.mb.android.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayout;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.EldeRixApplication;
import com.elderix.mb.android.R;
import com.elderix.mb.android.beans.basic.StatTrack;
import com.elderix.mb.android.beans.basic.Statics_bean;
import com.elderix.mb.android.beans.basic.TypeStatistics;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.utils.AppUtils;
import com.elderix.mb.android.utils.image.QimageView;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityType;
import unnamed.ItemStatus;
import unnamed.LogHolder;
import unnamed.RecordStatus;
import unnamed.TrackRecord;
import unnamed.UpdateManager;
import unnamed.WorkTrackType;

public class TrackDetailFragment extends AbstractMapFragment {

    /**
     * Set in onCreate; onCreateView inflates it and onResume compares it against the lushu layout
     * to pick the action bar title.
     */
    int layoutId;
    /**
     * Key into the type's Sbs map for the comparison entry shown in column 2; 0 means no
     * comparison entry was found.
     */
    int staticsKey = 0;
    /**
     * Index of the statistics type taken from the arguments; used for every statistics lookup and
     * as the spinner position in refreshTrackType. Stays -1 if the fragment has no arguments.
     */
    int statisticsType = -1;

    // A. The Data Viewer's parts
    protected Spinner trackTypeSpinner3;
    /**
     * Built in initTrackTypeSpinner from the array resource that AppUtils.getTrackType() returns.
     */
    private ArrayAdapter<?> trackTypeAdapter2;
    /**
     * Each metric has four TextViews. Suffix 1 is filled from trackStatics in refreshTrackInfo, 2
     * from lastStatics in fillLastStatics, 3 from ts's StatTrack in applyTrackEdits, and 4 from
     * the StatTrack's Av getters in fillAvgStats. kmtime_cur takes the place of suffix 1 for the
     * km time.
     */
    private TextView eUp1;
    private TextView eUp2;
    private TextView eUp3;
    private TextView eUp4;
    private TextView avSpeed1;
    private TextView avSpeed2;
    private TextView avSpeed3;
    private TextView avSpeed4;
    private TextView tavs1;
    private TextView tavs2;
    private TextView tavs3;
    private TextView tavs4;
    private TextView burn1;
    private TextView burn2;
    private TextView burn3;
    private TextView burn4;
    /**
     * Shows the session user's name only when the track's user id matches that user; otherwise it
     * is cleared.
     */
    private TextView accountText;
    private TextView totalTime1;
    private TextView totalTime2;
    private TextView totalTime3;
    private TextView totalTime4;
    private TextView time1;
    private TextView time2;
    private TextView time3;
    private TextView time4;
    private TextView Distance1;
    private TextView Distance2;
    private TextView Distance3;
    private TextView Distance4;
    private TextView maxRd1;
    private TextView maxRd2;
    private TextView maxRd3;
    private TextView maxRd4;
    private TextView top_speed1;
    private TextView top_speed2;
    private TextView top_speed3;
    private TextView top_speed4;
    private TextView Up1;
    private TextView Up2;
    private TextView Up3;
    private TextView Up4;
    private TextView Down1;
    private TextView Down2;
    private TextView Down3;
    private TextView Down4;
    private TextView Maxe1;
    private TextView Maxe2;
    private TextView Maxe3;
    private TextView Maxe4;
    private TextView Mine1;
    private TextView Mine2;
    private TextView Mine3;
    private TextView Mine4;
    private TextView kmtime_cur;
    private TextView kmtime2;
    private TextView kmtime3;
    private TextView kmtime4;

    /**
     * Reassigned by the polling thread each time it asks the application to switch the current
     * track.
     */
    TrackRecord currentTrackInfo;
    /**
     * Statistics of this track: the type's Sbs entry for categoryId, or a new Statics_bean built
     * from the current track bean in refreshTrackInfo.
     */
    Statics_bean trackStatics;
    EldeRixApplication app;
    ProgressDialog progressDialog5;

    /**
     * Set by loadTracksStat (or buildStatTrack); applyTrackEdits skips columns 3 and 4 while it is
     * null.
     */
    TypeStatistics ts;
    /**
     * Entry of the Sbs map under staticsKey, shown in column 2; null when loadTrackStatics finds
     * no earlier entry.
     */
    Statics_bean lastStatics;
    private TextView trackTypeText;
    private TextView noticeText3;
    /**
     * Created in onActivityCreated on the main thread, so the polling thread's messages run there:
     * 0 means the track is ready, 1 means the wait timed out.
     */
    private Handler mHandler1;
    boolean timeFormatFlag = false;

    /**
     * Milliseconds the polling thread has waited, in steps of 100; set back to 0 when mHandler1
     * handles either message.
     */
    int topWaitingTime = 0;

    /**
     * pageName is the prefix of every log line in this class.
     */
    @Override
    public void setFTag() {
        pageName = getFTag();
    }

    public static String getFTag() {
        return "com.elderix.TrackDetail_fragment";
    }

    @Override
    public String getCurrentTag() {
        return getFTag();
    }

    /**
     * DETAIL mode is one of the two modes for which updateDeleteButton shows the delete button.
     */
    public TrackDetailFragment() {
        trackMode = WorkTrackType.DETAIL;
    }

    /**
     * The track id is stored under COLUMN_ID and read back into categoryId; inType becomes
     * statisticsType. EXTRA_WEB_REQUEST is not put here, so Bundle.getBoolean returns its default
     * false and uploadBlocked stays false.
     */
    public static TrackDetailFragment newInstance(int inType, int trackId) {
        TrackDetailFragment f = new TrackDetailFragment();
        Bundle args = new Bundle();
        args.putInt(AppConfig.COLUMN_ID, trackId);
        args.putInt(AppConfig.COLUMN_TYPE, inType);
        f.setArguments(args);
        return f;
    }

    /**
     * The log line dereferences getCurrentTrack().getTrackBean(), so the application must already
     * hold a current track when the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the footmark tab for this screen.
        footmarkTabEnabled = true;

        app = (EldeRixApplication) getActivity().getApplication();

        if (mainActivity == null)
            mainActivity = (MainActivity) getActivity();

        LogHolder.getLogger().d("com.elderix", pageName + " onCreate, app Current trackid is: "
                + app.getCurrentTrack().getTrackBean().getTrackId());
        layoutId = R.layout.track_chart_detailfragment;

    }

    /**
     * Inflates the layout, binds views and reads arguments; bindViews runs only if nothing during
     * this call has set viewsBound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cleared first so the check below reflects only binding done during this call.
        mainActivity.app.viewsBound = false;
        isCopyTrack = false;

        // rootView must exist before bindViews2, which finds every view through it.
        rootView = inflater.inflate(layoutId, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        bindViews2();
        // categoryId holds the track id; in web mode refreshTrackView also accepts it as a server
        // number.
        if (getArguments() != null) {
            categoryId = getArguments().getInt(AppConfig.COLUMN_ID);
            statisticsType = getArguments().getInt(AppConfig.COLUMN_TYPE);
            uploadBlocked = getArguments().getBoolean(
                    AppConfig.EXTRA_WEB_REQUEST);
        }
        if (!mainActivity.app.viewsBound) {
            bindViews();
        }
        // tabContent is the tab_bbs view found in bindViews2.
        tabContent.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Fills the table from cached statistics at once, then waits in the background for the full
     * track to be loaded before drawing map, charts and buttons.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHolder.getLogger().d("com.elderix",
                pageName + " onActivityCreated, get id from bundle is: " + categoryId);
        LogHolder.getLogger().d("com.elderix",
                pageName + " onActivityCreated, app Current trackid is: "
                        + app.getCurrentTrack().getTrackBean().getTrackId());

        // Order matters: loadTrackStatics sets trackStatics and lastStatics, fillStatics fills
        // column 2 from lastStatics, and loadTracksStat must set ts before applyTrackEdits fills
        // columns 3 and 4. applyTopStyles returns early here if trackStatics is still null.
        loadTrackStatics();
        updateSummary();
        fillStatics();// side statics info.
        loadTracksStat();
        applyTrackEdits();

        mHandler1 = new Handler() {
            public void handleMessage(Message msg) {
                // The track is ready: reload the map image, summary, footmarks and charts, set the
                // button states and show all tabs.
                if (msg.what == 0) {
                    resetTrackView();
                    onTrackLoaded();
                    updateSummary();
                    // The map is redrawn only while the fragment is attached to its activity.
                    if (isAdded()) {
                        refreshTrackView();
                    }
                    refreshFootmarkList(true);
                    loadAllCharts();
                    onTrackStateChanged();

                    setShareMode(true);
                    topWaitingTime = 0;
                } else if (msg.what == 1) {
                    showQueryTimeout();
                    topWaitingTime = 0;
                }
                // Runs for both messages; it returns early if no statistics exist and the current
                // track is still a different track.
                refreshTrackInfo();
            }
        };

        new Thread() {

            @Override
            public void run() {

                // In web mode the wait is skipped and message 0 is posted on the first pass.
                boolean done = uploadBlocked;

                while (true) {
                    try {// waiting for relative tracks loaded.
                        if (done) {
                            mHandler1.sendEmptyMessage(0);
                            return;
                        }
                        // Ready means the current track has this id and at least one track
                        // segment; done is set and the next pass posts message 0.
                        if (app.getCurrentTrack().getTrackBean().getTrackId() == categoryId
                                && !app.getCurrentTrack().getTrackBean()
                                .getTrkseg().isEmpty()) {
                            done = true;
                        } else {
                            // Asks the application again on every 100 ms pass to make the cached
                            // track for this id current.
                            app.setCurrentTrack(
                                    app.getTrackCache().get(categoryId),
                                    uploadBlocked);
                            currentTrackInfo = app.getCurrentTrack();
                            Thread.sleep(100);
                            topWaitingTime += 100;
                            LogHolder.getLogger().d(
                                    "com.elderix",
                                    pageName + " topWaiting:" + topWaitingTime);

                            // The check runs after each 100 ms step, so with a limit of 1000 the
                            // thread gives up at 1100 ms.
                            if (topWaitingTime > AppConfig.TIMEOUT_SHORT) {
                                LogHolder.getLogger().d(
                                        "com.elderix",
                                        pageName + " topWaiting:" + topWaitingTime
                                                + ",limit is:"
                                                + AppConfig.TIMEOUT_SHORT);
                                // On timeout, a different current track gives message 1; the right
                                // id with still-empty segments is treated as ready and gives
                                // message 0.
                                if (app.getCurrentTrack().getTrackBean()
                                        .getTrackId() != categoryId) {
                                    mHandler1.sendEmptyMessage(1);
                                } else {
                                    mHandler1.sendEmptyMessage(0);
                                }
                                return;
                            }
                        }

                    } catch (InterruptedException e) {
                        // An interrupted sleep is logged and the loop keeps waiting.
                        AppUtils.logStackTrace(e, pageName);
                        done = false;
                    }
                }

            }
        }.start();
    }

    // +++++++1.a Event handlings++++++++++++++
    @Override
    protected void initViews() {
        super.initViews();

        initCategoryViews();
    }

    /**
     * Sets up the category grid and the button that adds a new label through a dialog.
     */
    void initCategoryViews() {

        // 1. Cate List&Editor
        categoryGrid = (InnerGridView) rootView
                .findViewById(R.id.cate_list);
        categoryGrid.setOnTouchListener(new View.OnTouchListener() {

            // Returns false so the touch still reaches the grid after the keyboard is hidden.
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideSoftKeyboard(mainActivity);
                return false;
            }
        });
        // Hidden; it only carries the text typed in the dialog to submitCategory.
        newCateEdit = (EditText) rootView
                .findViewById(R.id.edit_newCate);
        newCateEdit.setVisibility(View.GONE);

        saveCateButton = (Button) rootView.findViewById(R.id.btnSaveCate);
        saveCateButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                AppUtils.hideSoftKeyboard(mainActivity);

                final EditText inputServer = new EditText(mainActivity);
                inputServer.setHint("请输入新标签（10字内）");
                InputFilter[] filters;
                // LengthFilter caps the dialog input at 10 characters.
                filters = new InputFilter[]{new InputFilter.LengthFilter(10)};
                inputServer.setFilters(filters);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mainActivity);
                builder.setTitle("输入新标签").setIcon(android.R.drawable.ic_dialog_info)
                        .setView(inputServer)
                        .setNegativeButton("取消", null);
                // The negative button has a null listener, so it only closes the dialog; the
                // positive one copies the text and submits it.
                builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        newCateEdit.setText(inputServer.getText());
                        submitCategory();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Saves the label held in newCateEdit through app.updateCates and rebinds the grid when that
     * returns true.
     */
    @Override
    protected void submitCategory() {
        // Events while inputting the new label.
        String newCate = newCateEdit.getText().toString();
        // Empty input resets the field to the default new_category text and submits nothing.
        if (TextUtils.isEmpty(newCate)) {
            newCateEdit.setText(R.string.new_category);
        } else {
            // Text equal to the default label, ignoring case, is submitted as null.
            if (newCateEdit.getText().toString().equalsIgnoreCase(
                    mainActivity.getResources().getString(
                            R.string.new_category)))
                newCate = null;
            editDirty = mainActivity.app.updateCates(newCate);

            if (editDirty) {
                String msg = "更改已提交保存。";
                Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                bindCategoryList(categoryGrid, scrollView);
            }
        }

    }

    // ---------1.a----------

    @Override
    void bindViews() {
        // I. A group of common views.
        super.bindViews();

        if (scrollView != null) {
            // Returns false so scrolling still works after the keyboard is hidden.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.hideSoftKeyboard(mainActivity);
                    return false;
                }
            });
        }
    }

    /**
     * Looks up this track's statistics and an earlier entry to compare with, for the current
     * statistics type. In web mode, or when no statistics exist for the type, nothing is loaded
     * and both fields keep their values.
     */
    void loadTrackStatics() {
        if (!uploadBlocked && mainActivity.app.statistics != null && mainActivity.app.statistics.getStatisticsTracks().get(this.statisticsType) != null) {
            ConcurrentHashMap<Integer, Statics_bean> sbs = mainActivity.app.statistics.getStatisticsTracks().get(this.statisticsType).getSbs();

            // The Sbs map is keyed by track id.
            trackStatics = sbs.get(categoryId);
            LogHolder.getLogger().d("com.elderix", pageName + " activity.app.mStatistics.getStatisticsTracks().get(inType).getTrackIds().get(trackId)" + (mainActivity.app.statistics.getStatisticsTracks().get(this.statisticsType).getTrackIds().get(categoryId) == null));
            // getTrackIds maps this track id to the key of its comparison entry; a missing mapping
            // gives 0.
            staticsKey = mainActivity.app.statistics.getStatisticsTracks().get(this.statisticsType).getTrackIds().get(categoryId) != null ? mainActivity.app.statistics.getStatisticsTracks().get(this.statisticsType).getTrackIds().get(categoryId) : 0;
            lastStatics = staticsKey > 0 ? mainActivity.app.statistics.getStatisticsTracks().get(this.statisticsType).getSbs().get(staticsKey) : null;

            // Fallback: scan down from categoryId - 1 to 1 for the nearest key present in Sbs.
            // With categoryId 10 and entries only at 3 and 7, staticsKey becomes 7. If none is
            // found, staticsKey keeps its value and lastStatics is recomputed below as null or the
            // same entry.
            if (lastStatics == null || (staticsKey == 0 && categoryId > 1)) {
                for (int i = categoryId - 1; i > 0; i--) {
                    if (mainActivity.app.statistics.getStatisticsTracks().get(this.statisticsType).getSbs().get(i) != null) {
                        staticsKey = i;
                        break;
                    }
                }
            }
            lastStatics = staticsKey > 0 ? mainActivity.app.statistics.getStatisticsTracks().get(this.statisticsType).getSbs().get(staticsKey)
                    : null;
        }
    }

    /**
     * Adds 1, not 100, and returns the new value.
     */
    public int topWaitingCount() {
        return ++topWaitingTime;
    }

    /**
     * Allows drawing only when the current track is this track, or in web mode when its server
     * number equals categoryId.
     */
    @Override
    protected void refreshTrackView() {
        canDrawTrack = app.getCurrentTrack().getTrackBean().getTrackId() == categoryId;

        // && binds tighter than ||, so uploadBlocked applies only to the server number test.
        canDrawTrack = canDrawTrack || uploadBlocked
                && app.getCurrentTrack().getTrackBean().getSvrNumber() == categoryId;

        super.refreshTrackView();
    }

    /**
     * The data tab is added first, so it is tab 0; setShareMode relies on that when it renames tab
     * 0 and hides the rest.
     */
    @Override
    protected void onSetupExtra() {
        // 1. Setup tabs except for the Map View's.
        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        tabHost.setup();

        TabHost.TabSpec dataSpec = tabHost.newTabSpec(tabDataId);
        dataSpec.setIndicator(tabDataId);
        dataSpec.setContent(R.id.tab_statistic);
        tabHost.addTab(dataSpec);

        // Call super for configuring the Map tabs.
        super.onSetupExtra();

    }

    /**
     * A stored track shows no live recording panel or map rotate, toggle or zoom controls; saving
     * a screenshot stays available.
     */
    @Override
    protected void onRefresh2() {
        super.onRefresh2();

        // TrackDetail.
        LinearLayout trackDetail = (LinearLayout) rootView
                .findViewById(R.id.ll_recording_data);
        if (trackDetail != null) {
            trackDetail.setVisibility(View.GONE);
        }

        if (mapToggleButton != null)
            mapToggleButton.setVisibility(View.GONE);

        if (rotateButton != null)
            rotateButton.setVisibility(View.GONE);

        if (autoZoomButton != null)
            autoZoomButton.setVisibility(View.GONE);
        if (saveScreenButton != null)
            saveScreenButton.setVisibility(View.VISIBLE);

        GridLayout gridTopTxt = (GridLayout) rootView
                .findViewById(R.id.grid_top_txt);
        if (gridTopTxt != null)
            gridTopTxt.setVisibility(View.VISIBLE);

        // Current Average Speed Label.
        TextView titleAverageSpd = (TextView) rootView
                .findViewById(R.id.tm_top_speed_title);
        // titleAverageSpd is not null-checked, so the layout must contain tm_top_speed_title.
        titleAverageSpd.setText("均速");

    }

    /**
     * Finds the table cells and buttons in rootView and wires the buttons. Most buttons are
     * null-checked, but naviButton, snavButton and playbackButton are used directly, so the layout
     * must contain them.
     */
    void bindViews2() {

        // 2.Event Handling for controls
        trackTypeSpinner3 = (Spinner) rootView
                .findViewById(R.id.SpinnerTrackType);
        trackIdView = (TextView) rootView
                .findViewById(R.id.td_textView_TrackID);
        noticeText3 = (TextView) rootView
                .findViewById(R.id.td_textView_Notice);
        startTimeEditView = (TextView) rootView
                .findViewById(R.id.td_textView_Startime);
        endTimeView = (TextView) rootView
                .findViewById(R.id.td_textView_EndTime);
        trackTypeText = (TextView) rootView
                .findViewById(R.id.td_textView_trackType);
        avSpeed1 = (TextView) rootView
                .findViewById(R.id.td_textView_av_speed1);
        avSpeed2 = (TextView) rootView
                .findViewById(R.id.td_textView_av_speed2);
        avSpeed3 = (TextView) rootView
                .findViewById(R.id.td_textView_av_speed3);
        avSpeed4 = (TextView) rootView
                .findViewById(R.id.td_textView_av_speed4);

        tavs1 = (TextView) rootView.findViewById(R.id.td_textView_tavs1);
        tavs2 = (TextView) rootView.findViewById(R.id.td_textView_tavs2);
        tavs3 = (TextView) rootView.findViewById(R.id.td_textView_tavs3);
        tavs4 = (TextView) rootView.findViewById(R.id.td_textView_tavs4);

        burn1 = (TextView) rootView.findViewById(R.id.td_textView_burn1);
        burn2 = (TextView) rootView.findViewById(R.id.td_textView_burn2);
        burn3 = (TextView) rootView.findViewById(R.id.td_textView_burn3);
        burn4 = (TextView) rootView.findViewById(R.id.td_textView_burn4);
        accountText = (TextView) rootView
                .findViewById(R.id.td_textView_account);

        totalTime1 = (TextView) rootView
                .findViewById(R.id.td_textView_totalTime1);
        totalTime3 = (TextView) rootView
                .findViewById(R.id.td_textView_totalTime3);
        totalTime4 = (TextView) rootView
                .findViewById(R.id.td_textView_totalTime4);
        totalTime2 = (TextView) rootView
                .findViewById(R.id.td_textView_totalTime2);
        time1 = (TextView) rootView
                .findViewById(R.id.td_textView_sport_time1);
        time2 = (TextView) rootView
                .findViewById(R.id.td_textView_sport_time2);
        time3 = (TextView) rootView
                .findViewById(R.id.td_textView_sport_time3);
        time4 = (TextView) rootView
                .findViewById(R.id.td_textView_sport_time4);
        Distance1 = (TextView) rootView
                .findViewById(R.id.td_textView_Distance1);
        Distance2 = (TextView) rootView
                .findViewById(R.id.td_textView_Distance2);
        Distance3 = (TextView) rootView
                .findViewById(R.id.td_textView_Distance3);
        Distance4 = (TextView) rootView
                .findViewById(R.id.td_textView_Distance4);

        maxRd1 = (TextView) rootView.findViewById(R.id.td_textView_maxRd1);
        maxRd2 = (TextView) rootView.findViewById(R.id.td_textView_maxRd2);
        maxRd3 = (TextView) rootView.findViewById(R.id.td_textView_maxRd3);
        maxRd4 = (TextView) rootView.findViewById(R.id.td_textView_maxRd4);

        top_speed1 = (TextView) rootView
                .findViewById(R.id.td_textView_top_speed1);
        top_speed2 = (TextView) rootView
                .findViewById(R.id.td_textView_top_speed2);
        top_speed3 = (TextView) rootView
                .findViewById(R.id.td_textView_top_speed3);
        top_speed4 = (TextView) rootView
                .findViewById(R.id.td_textView_top_speed4);

        eUp1 = (TextView) rootView.findViewById(R.id.td_textView_eUp1);
        eUp2 = (TextView) rootView.findViewById(R.id.td_textView_eUp2);
        eUp3 = (TextView) rootView.findViewById(R.id.td_textView_eUp3);
        eUp4 = (TextView) rootView.findViewById(R.id.td_textView_eUp4);

        Up1 = (TextView) rootView.findViewById(R.id.td_textView_Up1);
        Up2 = (TextView) rootView.findViewById(R.id.td_textView_Up2);
        Up3 = (TextView) rootView.findViewById(R.id.td_textView_Up3);
        Up4 = (TextView) rootView.findViewById(R.id.td_textView_Up4);

        Down1 = (TextView) rootView.findViewById(R.id.td_textView_Down1);
        Down2 = (TextView) rootView.findViewById(R.id.td_textView_Down2);
        Down3 = (TextView) rootView.findViewById(R.id.td_textView_Down3);
        Down4 = (TextView) rootView.findViewById(R.id.td_textView_Down4);

        Maxe1 = (TextView) rootView.findViewById(R.id.td_textView_Maxe1);
        Maxe2 = (TextView) rootView.findViewById(R.id.td_textView_Maxe2);
        Maxe3 = (TextView) rootView.findViewById(R.id.td_textView_Maxe3);
        Maxe4 = (TextView) rootView.findViewById(R.id.td_textView_Maxe4);

        Mine1 = (TextView) rootView.findViewById(R.id.td_textView_Mine1);
        Mine2 = (TextView) rootView.findViewById(R.id.td_textView_Mine2);
        Mine3 = (TextView) rootView.findViewById(R.id.td_textView_Mine3);
        Mine4 = (TextView) rootView.findViewById(R.id.td_textView_Mine4);

        kmtime_cur = (TextView) rootView
                .findViewById(R.id.td_textView_kmtime);
        kmtime2 = (TextView) rootView
                .findViewById(R.id.td_textView_kmtime2);
        kmtime3 = (TextView) rootView
                .findViewById(R.id.td_textView_kmtime3);
        kmtime4 = (TextView) rootView
                .findViewById(R.id.td_textView_kmtime4);

        tabContent = rootView.findViewById(R.id.tab_bbs);
        shareView = (View) rootView.findViewById(R.id.td_shareview);
        trackPicView = (QimageView) rootView
                .findViewById(R.id.td_staticMap);

        saveTrackButton = (Button) rootView.findViewById(R.id.td_btnSaveTtrack);
        deleteButton = (Button) rootView.findViewById(R.id.td_btnDelTtrack);
        uploadButton = (Button) rootView
                .findViewById(R.id.td_btnUploadTtrack);
        shareButton = (Button) rootView.findViewById(R.id.td_btnShareTtrack);

        if (shareButton != null)
            shareButton.setOnClickListener(buttonClickListener);

        playbackButton = (Button) rootView.findViewById(R.id.td_btnPlayback);
        continueButton = (Button) rootView.findViewById(R.id.td_btnContinue);
        naviButton = (Button) rootView.findViewById(R.id.td_btnNavi);

        if (saveTrackButton != null)
            saveTrackButton.setOnClickListener(buttonClickListener);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(buttonClickListener);
        }
        if (uploadButton != null) {
            uploadButton.setOnClickListener(buttonClickListener);
        }
        naviButton.setOnClickListener(buttonClickListener);
        snavButton = (Button) rootView.findViewById(R.id.td_btnSNav);
        // This button calls startNavi(true) directly; the other buttons share buttonClickListener.
        snavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startNavi(true);
            }

        });
        playbackButton.setOnClickListener(buttonClickListener);

        if (continueButton != null)
            continueButton.setOnClickListener(buttonClickListener);

        noticeText3.setVisibility(View.GONE);
        showChartKmButton = (Button) rootView
                .findViewById(R.id.td_btnShowChartKm);
        if (showChartKmButton != null)
            showChartKmButton.setOnClickListener(buttonClickListener);
        showChartSpeedButton = (Button) rootView
                .findViewById(R.id.td_btnShowChartSpeed);
        if (showChartSpeedButton != null)
            showChartSpeedButton.setOnClickListener(buttonClickListener);
        showChartEleButton = (Button) rootView
                .findViewById(R.id.td_btnShowChartEle);
        if (showChartEleButton != null)
            showChartEleButton.setOnClickListener(buttonClickListener);

    }

    /**
     * Toggles deletion: an active track asks for confirmation, a deleted one is restored to ACTIVE
     * and saved at once. Does nothing while trackBean is null.
     */
    @Override
    protected void removeTrack() {
        if (trackBean != null) {
            if (trackBean.getAvStatus() != ItemStatus.DELETED) {
                showDeleteConfirmDialog();
            } else {
                trackBean.setAvStatus(ItemStatus.ACTIVE);
                deleteButton.setText(R.string.delete);
                app.updateTrackAvStatus(trackBean.getTrackId());
            }
        }
    }

    /**
     * On confirm, marks the track DELETED, updates statistics for non-GPX tracks, saves the
     * status, drops the track from the GPX overlay and opens the local track list.
     */
    protected void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        builder.setMessage("您确认要删除记录吗？");
        builder.setTitle("删除记录");
        builder.setCancelable(true);
        builder.setNeutralButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton("确认删除",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        trackBean.setAvStatus(ItemStatus.DELETED);

                        // Only non-GPX tracks are subtracted from the statistics, and the
                        // subtraction uses the application's current track, not trackBean.
                        if (trackBean.getType() != ActivityType.GPX) {
                            app.statistics.trackMinus(app.getCurrentTrack());
                            app.writeStatiscs();
                        }

                        app.updateTrackAvStatus(trackBean.getTrackId());

                        app.setGpxShowingTracks(
                                String.valueOf(trackBean.getTrackId()),
                                false); // remove deleted gpx from the overlay.
                        dialog.dismiss();
                        mainActivity.showLocalTrackList();
                    }
                });
        AlertDialog alert1 = builder.create();
        alert1.show();
    }

    /**
     * Sets each button's enabled state from the current, recording and displayed tracks, then
     * updates delete and upload and calls super.
     */
    @Override
    protected void onTrackStateChanged() {
        if (playbackButton != null) {
            // A null getCurrentTrack() makes the first operand false, and && then skips the later
            // getCurrentTrack() dereference.
            playbackButton
                    .setEnabled(!(mainActivity.app.getCurrentTrack() == null || (mainActivity.app.getCurrentTrack() != null && mainActivity.app.getCurrentTrack().getTrackBean().getDistance() == 0F))
                            && (mainActivity.app.getRecordingTrack() == null
                            || mainActivity.app.getRecordingTrack().getTrackBean().getTrackId() != mainActivity.app.getCurrentTrack()
                            .getTrackBean().getTrackId()
                            || mainActivity.app.getRecordingTrack().getTrackBean()
                            .getStatus() == RecordStatus.FINISHED));
        }

        if (continueButton != null) {

            // getRecordingTrack() is dereferenced here without a null check, so a recording track
            // object must exist. Continuing is allowed only for a different, saved track (id above
            // 0) that is neither deleted nor inactive.
            boolean contBtnEnabled = (mainActivity.app
                    .getRecordingTrack().getTrackBean().getTrackId() != trackBean
                    .getTrackId());
            continueButton
                    .setEnabled(contBtnEnabled
                            && trackBean.getAvStatus() != ItemStatus.DELETED
                            && trackBean.getAvStatus() != ItemStatus.INACTIVE
                            && trackBean.getTrackId() > 0);
        }

        if (exportButton != null) {
            exportButton
                    .setEnabled(trackBean != null && trackBean.getTrackId() > 0);
        }

        // Navigation needs an enabled or absent export button, a current track with distance, and
        // a displayed track that is not being recorded.
        final boolean validTarckforNavi = (exportButton == null
                || exportButton.isEnabled())
                && mainActivity.app.getCurrentTrack().getTrackBean()
                .getDistance() > 0F
                && trackBean != null
                && trackBean.getTrackId() != mainActivity.app
                .getRecordingTrack().getTrackBean().getTrackId();
        if (naviButton != null) {
            naviButton.setEnabled(validTarckforNavi);
        }

        if (shareButton != null) {
            shareButton.setEnabled(mainActivity.app.getCurrentTrack()
                    .getTrackBean().getDistance() > 0F);
        }

        updateDeleteButton();
        updateUploadButton();

        super.onTrackStateChanged();
    }

    /**
     * The button is disabled before the hand-off so it cannot be pressed again while the activity
     * continues the track.
     */
    @Override
    protected void continueTrack() {
        continueButton.setEnabled(false);

        mainActivity.continueTrack();
    }

    /**
     * Shows the button only in DETAIL or GPX mode, disables it while this track is recording, and
     * labels it delete or restore to match removeTrack's toggle.
     */
    private void updateDeleteButton() {
        // control delete button.
        boolean deleteEnabled = trackMode == WorkTrackType.DETAIL
                || trackMode == WorkTrackType.GPX;
        if (deleteEnabled) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(mainActivity.app
                    .getRecordingTrack().getTrackBean().getTrackId() != categoryId);
            if (trackBean.getAvStatus() != ItemStatus.DELETED) {
                deleteButton.setText(R.string.delete);
            } else
                deleteButton.setText(R.string.track_edit_restore);
        } else
            deleteButton.setVisibility(View.GONE);
    }

    /**
     * Uploading needs a distance above 0; a track that already has a server number gets the update
     * label instead of the upload label, as handleSuccess also sets.
     */
    void updateUploadButton() {
        if (uploadButton != null) {

            uploadButton.setEnabled(trackBean.getDistance() > 0F);

            uploadButton
                    .setText(trackBean.getSvrNumber() > 0 ? "更新云端"
                            : "上传云端");
        }
    }

    private void fillStatics() {
        if (lastStatics != null) {

            fillLastStatics();
        }
    }

    /**
     * Fills column 2 from lastStatics. Distances are divided by 1000, so 12340 becomes "12.34".
     */
    protected void fillLastStatics() {
        top_speed2.setText(String.format("%.2f", (lastStatics
                .getTopSpeed())));
        Distance2.setText(String.format("%.2f", lastStatics.getDist() / 1000.0));
        eUp2.setText(String.format("%.0f", (lastStatics.geteUpDist())));
        // The climb, descent and elevation cells are written only when the up distance is above 0;
        // otherwise they keep their old text.
        if (lastStatics.getUpDist() > 0f) {
            Up2.setText(String.format("%.2f", lastStatics.getUpDist() / 1000F));
            Down2.setText(String
                    .format("%.2f", lastStatics.getDownDist() / 1000F));
            Maxe2.setText(String.format("%.0f",
                    (lastStatics.getMaxEle())));
            Mine2.setText(String.format("%.0f",
                    (lastStatics.getMinEle())));
        }
        time2.setText(AppUtils.getTimeCnt(lastStatics.getSportTime(),
                timeFormatFlag));
        avSpeed2.setText(String.format("%.2f", (lastStatics.getAvs())));

        tavs2.setText(String.format("%.2f", (lastStatics.getTavs())));
        burn2.setText(String.format("%.0f", lastStatics.getBurn()));
        // Total time is sport time plus pause.
        totalTime2.setText(AppUtils.getTimeCnt(lastStatics.getSportTime()
                        + lastStatics.getPause(),
                timeFormatFlag));
        maxRd2.setText(String.format("%.2f", lastStatics.getMaxR() / 1000.0));
        if (lastStatics.getKmTime() > 0)
            kmtime2.setText(AppUtils.getTimeMS(lastStatics.getKmTime()));
    }

    /**
     * Appends the version to the label's current text, so each call adds another suffix.
     */
    void updateVersionLabel() {
        TextView tvWords = (TextView) rootView
                .findViewById(R.id.i7lv_words);
        tvWords.setText(tvWords.getText() + " V"
                + UpdateManager.getVersionName(app)
                + (AppConfig.SHOW_VERSION_SMILEY ? ":-D" : ""));
    }

    /**
     * Fills column 1 from trackStatics. When the loaded current track is this track, it first
     * resyncs the app-wide statistics. Returns without changes while no statistics exist and the
     * current track is another one.
     */
    protected void refreshTrackInfo() {
        updateVersionLabel();

        LogHolder.getLogger().d("com.elderix", pageName
                + " ..................end of get ids............. "
                + System.currentTimeMillis());

        // No cached statistics: wait for this track to be current, then build them from its bean.
        if (trackStatics == null) {
            if (app.getCurrentTrack().getTrackBean().getTrackId() != categoryId) {
                return;
            }
            trackStatics = new Statics_bean(app.getCurrentTrack()
                    .getTrackBean());
        }

        if (app.getCurrentTrack().getTrackBean().getTrackId() == categoryId) {
            try {
                // A different average speed means the stored statistics are stale. This track is
                // subtracted, merged again and written, then reloaded. Any exception here is
                // ignored.
                if (trackStatics.getAvs() != app.getCurrentTrack().getTrackBean()
                        .getAvs()) {
                    app.statistics.trackMinus(app.getCurrentTrack());
                    app.statistics.mergeTrack(app.getCurrentTrack());
                    app.writeStatiscs();

                    loadTrackStatics();
                }
            } catch (Exception e) {
            }
        }

        // Checked again because loadTrackStatics can set trackStatics back to null from the Sbs
        // map.
        if (trackStatics == null) {
            if (app.getCurrentTrack().getTrackBean().getTrackId() != categoryId) {
                return;
            }
            trackStatics = new Statics_bean(app.getCurrentTrack()
                    .getTrackBean());
        }

        String trackEndTime = AppUtils.getFormatedTime(trackStatics
                .getEndTime());
        // A track that is still recording shows a fixed in-progress text instead of an end time.
        if (mainActivity.app.getRecordingTrack().getTrackBean()
                .getTrackId() == categoryId) {
            trackEndTime = "运动进行中";
        }

        Distance1.setText(String.format("%.2f",
                Double.valueOf(trackStatics.getDist() / 1000.0)));
        totalTime1.setText(AppUtils.getTimeCnt(
                trackStatics.getTotalTime(), timeFormatFlag));
        maxRd1.setText(String.format("%.2f",
                Double.valueOf(trackStatics.getMaxR() / 1000.0)));

        if (trackStatics.getSvrNo() > 0)
            trackIdView.setText(String.valueOf(trackStatics.getSvrNo()));

        if (mainActivity.app.userSession != null) {
            if (trackBean.getUserid() == mainActivity.app.userSession.getUserbean().getId())
                accountText.setText(mainActivity.app.userSession.getUserbean().getUserName());
            else
                accountText.setText("");
        }

        // The per-sport cells are filled only for tracks that are not lushu and when the start
        // time view exists; onTrackStateChanged runs only on this path.
        if (!currentTrack.isLushu() && startTimeEditView != null) {
            startTimeEditView.setText(AppUtils
                    .getFormatedTime(trackStatics.getStartTime()));
            endTimeView.setText(trackEndTime);
            // Top speed is shown only when it is not below the average speed.
            if (trackStatics.getTopSpeed() >= trackStatics.getAvs()) {
                top_speed1.setText(String.format("%.2f",
                        Float.valueOf(trackStatics.getTopSpeed())));
            }
            if (avSpeed1 != null) {
                avSpeed1.setText(String.format("%.2f",
                        Float.valueOf(trackStatics.getAvs())));
            }
            tavs1.setText(String.format("%.2f",
                    Float.valueOf(trackStatics.getTavs())));

            if (burn1 != null)
                burn1.setText(String.format("%.0f",
                        Float.valueOf(trackStatics.getBurn())));
            eUp1.setText(String.format("%.0f",
                    Float.valueOf(trackStatics.geteUpDist())));
            if (time1 != null)
                time1.setText(AppUtils.getTimeCnt(
                        trackStatics.getSportTime(), timeFormatFlag));

            // The elevation cells are filled only when the up distance is above 0.
            if (trackStatics.getUpDist() > 0) {
                Up1.setText(String.format("%.2f",
                        Float.valueOf(trackStatics.getUpDist() / 1000F)));
                Down1.setText(String.format("%.2f",
                        Float.valueOf(trackStatics.getDownDist() / 1000F)));
                Maxe1.setText(String.format("%.0f",
                        Float.valueOf(trackStatics.getMaxEle())));
                Mine1.setText(String.format("%.0f",
                        Float.valueOf(trackStatics.getMinEle())));
            }
            if (trackStatics.getKmTime() > 0) {
                kmtime_cur.setText(AppUtils.getTimeMS(trackStatics.getKmTime()));

            }

            onTrackStateChanged();
        }
    }

    @Override
    protected void onTrackLoaded() {
        super.onTrackLoaded();

        // Loads the track's static map image into trackPicView.
        if (trackPicView != null) {
            imageLoader.DisplayImage(
                    currentTrack.getStaticMap(),
                    trackPicView);
        }
    }

    /**
     * Fills column 3 from ts's StatTrack, then column 4 with styling, then syncs the type spinner.
     * Skipped entirely while ts is null.
     */
    protected void applyTrackEdits() {
        // Fill the type totals column.
        if (ts != null) {
            top_speed3.setText(String.format("%.2f", ts.getStatTrack()
                    .getTopSpeed()));

            avSpeed3.setText(String.format("%.2f", ts.getStatTrack()
                    .getAvSpeed()));
            tavs3.setText(String.format("%.2f", ts.getStatTrack()
                    .getTavSpeed()));
            burn3.setText(String.format("%.0f", ts.getStatTrack()
                    .getBurn()));
            Distance3
                    .setText(String.format("%.2f", ts.getStatTrack().getDist() / 1000.0F));
            eUp3.setText(String.format("%.0f", ts.getStatTrack()
                    .getUpDistE()));

            // Unlike column 4, these cells are gated on getUpDistE, the value also shown in eUp3.
            if (ts.getStatTrack().getUpDistE() > 0) {
                Up3.setText(String.format("%.2f",
                        ts.getStatTrack().getUpDist() / 1000.0F));
                Down3.setText(String.format("%.2f",
                        ts.getStatTrack().getDownDist() / 1000.0f));
                Maxe3.setText(String.format("%.0f", ts.getStatTrack()
                        .getMaxEle()));
                Mine3.setText(String.format("%.0f", ts.getStatTrack()
                        .getMinEle()));
            }

            time3.setText(AppUtils.getTimeCnt(ts.getStatTrack().getSportTime(),
                    timeFormatFlag));
            totalTime3.setText(AppUtils.getTimeCnt(ts.getStatTrack()
                    .getTotalTime(), timeFormatFlag));
            maxRd3.setText(String.format("%.2f", ts.getStatTrack()
                    .getMaxR() / 1000f));

            if (ts.getStatTrack().getMinKmTime() > 0)
                kmtime3.setText(AppUtils.getTimeMS(ts.getStatTrack()
                        .getMinKmTime()));

            fillAvgStats();

            refreshTrackType();
        }
    }

    /**
     * Fills column 4 from the StatTrack's Av getters; ts must be non-null. It is called only from
     * applyTrackEdits, which checks that.
     */
    protected void fillAvgStats() {
        top_speed4.setText(String.format("%.2f", ts.getStatTrack()
                .getAvtopSpeed()));

        avSpeed4.setText(String.format("%.2f", ts.getStatTrack()
                .getAvavSpeed()));
        tavs4.setText(String.format("%.2f", ts.getStatTrack()
                .getAvTavSpeed()));
        burn4.setText(String.format("%.0f", ts.getStatTrack()
                .getAvBurn()));
        Distance4.setText(String.format("%.2f",
                ts.getStatTrack().getAvdist() / 1000.0F));
        eUp4.setText(String.format("%.0f", ts.getStatTrack()
                .getAveUpDist()));

        if (ts.getStatTrack().getAvUpDist() > 0) {
            Up4.setText(String.format("%.2f",
                    ts.getStatTrack().getAvUpDist() / 1000.0F));
            Down4.setText(String.format("%.2f",
                    ts.getStatTrack().getAvDownDist() / 1000.0f));
            Maxe4.setText(String.format("%.0f", ts.getStatTrack()
                    .getAvMaxEle()));
            Mine4.setText(String.format("%.0f", ts.getStatTrack()
                    .getAvMinEle()));
        }

        time4.setText(AppUtils.getTimeCnt(ts.getStatTrack().getAvsportTime(),
                timeFormatFlag));
        totalTime4.setText(AppUtils.getTimeCnt(ts.getStatTrack()
                .getAvtotalTime(), timeFormatFlag));
        maxRd4.setText(String.format("%.2f",
                ts.getStatTrack().getAvmaxR() / 1000f));

        if (ts.getStatTrack().getAvKmTime() > 0)
            kmtime4.setText(AppUtils.getTimeMS(ts.getStatTrack()
                    .getAvKmTime()));

        // Play with the font style
        applyTopStyles();
    }

    /**
     * Styles column 1 against the type values. A value equal to the column 3 value gets topText_b,
     * a value below the Av value gets lowText, and anything else (style 0) keeps its current
     * appearance. For example, with a type distance of 8000 and an Av distance of 6000, 8000 is
     * top, 5000 is low and 7000 is unchanged. Comparisons use exact ==, and a style applied
     * earlier is never removed.
     */
    void applyTopStyles() {

        // Distance1 is also rewritten here, so this method can run on its own after trackStatics
        // changes.
        if (Distance1 == null || trackStatics == null)
            return;

        Distance1.setText(String.format("%.2f",
                Double.valueOf(trackStatics.getDist() / 1000.0)));

        // styling
        int txtStyle = 0;
        if (trackStatics.getDist() == ts.getStatTrack().getDist()) {
            txtStyle = R.style.topText_b; // KING
        } else if (trackStatics.getDist() < ts.getStatTrack().getAvdist()) {
            txtStyle = R.style.lowText;
        }

        if (txtStyle > 0)
            Distance1.setTextAppearance(mainActivity, txtStyle);

        if (trackStatics.getMaxR() == ts.getStatTrack().getMaxR())
            txtStyle = R.style.topText_b; // KING
        else if (trackStatics.getMaxR() < ts.getStatTrack().getAvmaxR()) {
            txtStyle = R.style.lowText;
        } else
            txtStyle = 0;

        if (txtStyle > 0)
            maxRd1.setTextAppearance(mainActivity, txtStyle);

        if (!currentTrack.isLushu() && startTimeEditView != null) {

            if (trackStatics.getTopSpeed() == ts.getStatTrack()
                    .getTopSpeed()) {
                txtStyle = R.style.topText_b; // KING
            } else if (trackStatics.getTopSpeed() < ts.getStatTrack()
                    .getAvtopSpeed()) {
                txtStyle = R.style.lowText;
            } else
                txtStyle = 0;

            if (txtStyle > 0)
                top_speed1.setTextAppearance(mainActivity, txtStyle);

            if (avSpeed1 != null) {
                if (trackStatics.getAvs() == ts.getStatTrack()
                        .getAvSpeed()) {
                    txtStyle = R.style.topText_b; // KING
                } else if (trackStatics.getAvs() < ts.getStatTrack()
                        .getAvavSpeed()) {
                    txtStyle = R.style.lowText;
                } else
                    txtStyle = 0;

                if (txtStyle > 0)
                    avSpeed1.setTextAppearance(mainActivity, txtStyle);
            }

            if (trackStatics.getTavs() == ts.getStatTrack()
                    .getTavSpeed()) {
                txtStyle = R.style.topText_b; // KING
            } else if (trackStatics.getTavs() < ts.getStatTrack()
                    .getAvTavSpeed()) {
                txtStyle = R.style.lowText;
            } else
                txtStyle = 0;

            if (txtStyle > 0)
                tavs1.setTextAppearance(mainActivity, txtStyle);

            if (burn1 != null) {
                if (trackStatics.getBurn() == ts.getStatTrack()
                        .getBurn()) {
                    txtStyle = R.style.topText_b; // KING
                } else if (trackStatics.getBurn() < ts.getStatTrack()
                        .getAvBurn()) {
                    txtStyle = R.style.lowText;
                } else
                    txtStyle = 0;

                if (txtStyle > 0)
                    burn1.setTextAppearance(mainActivity, txtStyle);
            }

            if (trackStatics.geteUpDist() == ts.getStatTrack()
                    .getUpDistE()) {
                txtStyle = R.style.topText_b; // KING
            } else if (trackStatics.geteUpDist() < ts.getStatTrack()
                    .getAveUpDist()) {
                txtStyle = R.style.lowText;
            } else
                txtStyle = 0;

            if (txtStyle > 0)
                eUp1.setTextAppearance(mainActivity, txtStyle);

            if (time1 != null) {
                if (trackStatics.getSportTime() == ts.getStatTrack()
                        .getSportTime()) {
                    txtStyle = R.style.topText_b; // KING
                } else if (trackStatics.getSportTime() < ts.getStatTrack()
                        .getAvsportTime()) {
                    txtStyle = R.style.lowText;
                } else
                    txtStyle = 0;

                if (txtStyle > 0)
                    time1.setTextAppearance(mainActivity, txtStyle);
            }

            if (trackStatics.getUpDist() > 0) {

                if (trackStatics.getUpDist() == ts.getStatTrack()
                        .getUpDist()) {
                    txtStyle = R.style.topText_b; // KING
                } else if (trackStatics.getUpDist() < ts.getStatTrack()
                        .getAvUpDist()) {
                    txtStyle = R.style.lowText;
                } else
                    txtStyle = 0;

                if (txtStyle > 0)
                    Up1.setTextAppearance(mainActivity, txtStyle);

                if (trackStatics.getDownDist() == ts.getStatTrack()
                        .getDownDist()) {
                    txtStyle = R.style.topText_b; // KING
                } else if (trackStatics.getDownDist() < ts.getStatTrack()
                        .getAvDownDist()) {
                    txtStyle = R.style.lowText;
                } else
                    txtStyle = 0;

                if (txtStyle > 0)
                    Down1.setTextAppearance(mainActivity, txtStyle);

                if (trackStatics.getMaxEle() == ts.getStatTrack()
                        .getMaxEle()) {
                    txtStyle = R.style.topText_b; // KING
                } else if (trackStatics.getMaxEle() < ts.getStatTrack()
                        .getAvMaxEle()) {
                    txtStyle = R.style.lowText;
                } else
                    txtStyle = 0;

                if (txtStyle > 0)
                    Maxe1.setTextAppearance(mainActivity, txtStyle);

            }
            // The km time is reversed: lower is better. Equal to the type minimum gets topText_b,
            // above the Av km time gets lowText. Mine1 gets no styling.
            if (trackStatics.getKmTime() == ts.getStatTrack()
                    .getMinKmTime()) {
                txtStyle = R.style.topText_b; // KING
            } else if (trackStatics.getKmTime() > ts.getStatTrack()
                    .getAvKmTime()) {
                txtStyle = R.style.lowText;
            } else
                txtStyle = 0;
            if (txtStyle > 0)
                kmtime_cur.setTextAppearance(mainActivity, txtStyle);
        }
    }

    /**
     * The spinner's positions become ActivityType values through valueOf(position) in
     * TrackTypeSelectedListener, so the array order must follow that numbering.
     */
    @Override
    void initTrackTypeSpinner() {
        // 1.a1 Track type
        final int tt = AppUtils.getTrackType();

        trackTypeSpinner3 = (Spinner) rootView
                .findViewById(R.id.SpinnerTrackType);
        if (trackTypeSpinner3 != null) {
            trackTypeSpinner3.setVisibility(View.VISIBLE);

            trackTypeAdapter2 = ArrayAdapter
                    .createFromResource(
                            getActivity(),
                            tt,
                            android.R.layout.simple_spinner_item);
            trackTypeAdapter2
                    .setDropDownViewResource(R.layout.spinner_item);
            trackTypeSpinner3.setAdapter(trackTypeAdapter2);
            trackTypeSpinner3
                    .setOnItemSelectedListener(new TrackTypeSelectedListener());
        }
    }

    /**
     * Selects statisticsType, clamped to the last item when it is out of range: with 5 items, a
     * value of 7 selects position 4. A change in selection reaches TrackTypeSelectedListener,
     * which writes the type into the current track bean.
     */
    @Override
    void refreshTrackType() {
        if (statisticsType < trackTypeSpinner3.getCount()) {
            trackTypeSpinner3.setSelection(statisticsType);
        } else {
            trackTypeSpinner3.setSelection(trackTypeSpinner3.getCount() - 1);
        }
        // trackTypeSpinner3 is not null-checked here, unlike in initTrackTypeSpinner.
        trackTypeText.setText(trackTypeSpinner3.getSelectedItem().toString());
    }

    /**
     * Builds ts locally from the app's statistics for this type. Non-null entries are re-keyed by
     * their own track id, then each entry's values are passed to the StatTrack setters in map
     * iteration order.
     */
    void buildStatTrack() {
        ts = new TypeStatistics();
        if (mainActivity.app.getStatisticsTrack(this.statisticsType) != null) {
            ConcurrentHashMap<Integer, Statics_bean> sbs = mainActivity.app
                    .getStatisticsTrack(this.statisticsType).getSbs();
            for (Integer key : sbs.keySet()) {
                Statics_bean sb = sbs.get(key);
                if (sb != null) {
                    ts.getSbs().put(sb.getTrackid(), sb);
                }
            }
            // statTrack
            StatTrack st = new StatTrack();
            for (Integer key : ts.getSbs().keySet()) {
                Statics_bean sb = ts.getSbs().get(key);
                st.setUpDistE(sb.geteUpDist());
                st.setTopSpeed(sb.getTopSpeed());
                st.setPause(sb.getPause());
                st.setOffTime(sb.getOffTime());
                st.setDist(sb.getDist());
                st.setMaxR(sb.getMaxR());
                st.setSportTime(sb.getSportTime());
                st.setAvSpeed(sb.getAvs());
                st.setTavSpeed(sb.getTavs());
                st.setBurn(sb.getBurn());
                st.setTotalTime(sb.getTotalTime());

            }
            ts.setStatTrack(st);

            LogHolder.getLogger()
                    .d("com.elderix",
                            pageName + " dddddddddddddddddddddd-------------------Get StatTrack. -------------");
        }

    }

    /**
     * Replaces ts with the application's statistics for the current type.
     */
    void loadTracksStat() {
        ts = mainActivity.app.getTracksStat(this.statisticsType, 0L, 0L);
        LogHolder.getLogger().d("com.elderix", pageName
                + " -------------------Get StatTrack. -------------");
    }

    /**
     * true names tab 0 after the data tab and shows the other tabs; false hides them and shows a
     * loading title when categoryId is above 0. Does nothing without a track id or before the tabs
     * exist.
     */
    @Override
    void setShareMode(boolean val) {
        if (categoryId == 0 || tabHost == null)
            return;
        final String dataHeader = val ? tabDataId : categoryId > 0 ? "数据加载中。。。"
                : tabDataId;

        TextView textview = (TextView) tabHost.getTabWidget().getChildAt(0)
                .findViewById(android.R.id.title);
        textview.setText(dataHeader);

        int mw = val == true ? View.VISIBLE : View.GONE;
        for (int i = 1; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setVisibility(mw);
        }
    }

    void setSvrNumber2(int svrNumber) {
        trackIdView.setText(String.valueOf(svrNumber));
    }

    /**
     * getInt throws JSONException if the response lacks svrNumber; only positive numbers update
     * the id and relabel the upload button.
     */
    @Override
    void handleSuccess(String api, JSONObject obj, String iid)
            throws JSONException {
        super.handleSuccess(api, obj, iid);

        int number = obj.getInt("svrNumber");
        if (number > 0) {
            trackIdView.setText(String.valueOf(number));
            uploadButton.setText("更新云端");
        }
    }

    /**
     * A deleted local track sends the user to the statistics screen. The title depends on web mode
     * and the layout. userSession is dereferenced without a check here, so a user must exist. A pending
     * upload after save runs only for a saved track and a user id above 0.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Clear out focus.
        if (newCateEdit != null) {
            newCateEdit.clearFocus();
        }

        // In web mode the track is shown even if marked deleted.
        if (!uploadBlocked) {

            if (trackBean.getAvStatus() == ItemStatus.DELETED)
                mainActivity.showTrackStatics();
        }

        // The title prefix is the web title in web mode, the lushu title for the lushu layout, and
        // the detail title otherwise, followed by the track name.
        int titleId = (uploadBlocked ? R.string.frg_trackWeb
                : layoutId == R.layout.gpx_lushu_fragment ? R.string.frg_trackLushu
                : R.string.frg_trackdetail);
        mainActivity.updateActionBarTitle(getResources().getString(titleId)
                + "｜" + trackBean.getName());

        onTrackStateChanged();
        mainActivity.app.updateUIstatus(false);

        // Called after onTrackStateChanged, so the buttons reflect the current track before the
        // view is reset.
        resetTrackView();

        // Hide soft keyboard.
        AppUtils.hideSoftKeyboard(mainActivity);

        LogHolder.getLogger().d("com.elderix",
                " 当前用户id " + mainActivity.app.userSession.getUserbean().getId());

        if (uploadAfterSave && currentTrack.getTrackBean().getTrackId() > 0
                && mainActivity.app.userSession.getUserbean().getId() > 0)
            uploadTrack(currentTrack);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Both the map tab index and the last tab index are set to 2.
     */
    @Override
    public void setTabOnFiling() {
        mapViewTabIndex = 2;
        lastTabIndex = 2;
    }

    // bottom tabs
    @Override
    public boolean isShowBottomTabs() {
        return false;
    }

    // ---------------------------1.a2----
    class TrackTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Stores the current type's int value in trackTypeValue before replacing the current
         * track's type with the one at the chosen position, then shows the new label. Only the
         * SpinnerTrackType id is handled.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {

            switch (parent.getId()) {

                case R.id.SpinnerTrackType:
                    trackTypeValue = mainActivity.app.getCurrentTrack()
                            .getTrackBean().getType().toInt();
                    mainActivity.app.getCurrentTrack().getTrackBean()
                            .setType(ActivityType.valueOf(position));
                    trackTypeText.setText(trackTypeSpinner3
                            .getSelectedItem().toString());

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

}
