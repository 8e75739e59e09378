/*
 * Shows the track the app is currently recording on a map screen, with a dashboard tab of live
 * recording data and buttons for charts, live sharing and navigation. The constructor fixes the
 * track mode to RECORDING, and every view load or reset takes the track from the app's recording
 * track, not from the fragment argument. The superclass drives the lifecycle and calls back into
 * initViews, onSetupExtra, onRefresh2 and restoreCurrentTab. The navigation buttons act on flags
 * held by the shared app object and on the activity's navigation service.
 */
package com.elderix.mb.android.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.R;
import com.elderix.mb.android.ui.MainActivity;

import unnamed.NavigationListener;
import unnamed.RecordStatus;
import unnamed.WorkTrackType;

/**
 * 记录轨迹
 */
public class RecordingFragment extends AbstractMapFragment implements NavigationListener {

    @Override
    public void setFTag() {
        pageName = "com.elderix.track_fragment";
    }

    /**
     * Same tag that setFTag stores in pageName, so the page can be found by this static value
     * before any instance exists.
     */
    public static String getFTag() {
        return "com.elderix.track_fragment";
    }

    public RecordingFragment() {
        trackMode = WorkTrackType.RECORDING;
    }

    @Override
    public String getCurrentTag() {
        // Side effect: each time the tag is asked for, the action bar title is switched to the
        // tracking title.
        mainActivity.updateActionBarTitle(R.string.frg_tracking);
        return getFTag();
    }

    public static RecordingFragment newInstance(int trackid) {
        RecordingFragment f = new RecordingFragment();
        Bundle args = new Bundle();
        // The track id goes into the arguments under COLUMN_ID; onCreateView and resetTrackView
        // still read the track from the app's recording track.
        args.putInt(AppConfig.COLUMN_ID, trackid);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabbedLayout = false;
        // Falls back to the hosting activity when the superclass has not already set mainActivity.
        if (mainActivity == null) mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is assigned before super.onCreateView runs, so the superclass works on this
        // fragment's layout.
        rootView = inflater.inflate(R.layout.track_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        // The track shown is always the one the app is currently recording.
        currentTrack = mainActivity.app.getRecordingTrack();
        initNaviButtons();

        // Unless the track is a copy, the list starts in the mode selected by the mode box.
        if (!isCopyTrack) {
            modeCheckBox.setChecked(true);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The three chart buttons are looked up with null checks, so the layout may leave any of
        // them out.
        chartKmButton = (ImageButton) rootView.findViewById(R.id.td_btnShowChartKm1);
        if (chartKmButton != null)
            chartKmButton.setOnClickListener(buttonClickListener);
        chartSpeedButton = (ImageButton) rootView.findViewById(R.id.td_btnShowChartSpeed1);
        if (chartSpeedButton != null)
            chartSpeedButton.setOnClickListener(buttonClickListener);
        chartEleButton = (ImageButton) rootView.findViewById(R.id.td_btnShowChartEle1);
        if (chartEleButton != null)
            chartEleButton.setOnClickListener(buttonClickListener);

        // The footmark list's mode box: footmarks or pictures.
        modeCheckBox = (CheckBox) rootView.findViewById(R.id.fm_chk_pic);
        // Unlike the chart buttons, these three are used without a null check and must exist by
        // this point.
        liveButton.setVisibility(View.VISIBLE);
        liveListButton.setVisibility(View.VISIBLE);
        routeButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        GridLayout grid_top_txt = (GridLayout) rootView.findViewById(R.id.grid_top_txt);
        grid_top_txt.setVisibility(View.VISIBLE);
        // The recording data panel is shown only while the dashboard tab is the current tab;
        // tabHost is null until onSetupExtra runs.
        if (tabHost != null && (tabHost.getCurrentTabTag().equalsIgnoreCase(tabTag))) {
            ((LinearLayout) rootView.findViewById(R.id.ll_recording_data)).setVisibility(View.VISIBLE);
        }
        if (mapToggleButton != null) {
            mapToggleButton.setVisibility(View.VISIBLE);
        }
        TextView vtitle = (TextView) rootView.findViewById(R.id.tm_top_speed_title);
        vtitle.setText("时速");
        rootView.findViewById(R.id.ll_right_btns).setVisibility(View.VISIBLE);
        // The live button icon follows the sharing default: the off icon when DEFAULT_SHARE_OFF is
        // true.
        liveButton.setImageResource(AppConfig.DEFAULT_SHARE_OFF ? R.drawable.icon_radio : R.drawable.icon_radio_in);
        baiduMap.setMyLocationEnabled(true);
    }

    @Override
    protected void onSetupExtra() {
        tabTag = "运动";
        tabHost = (TabHost) rootView.findViewById(R.id.tabhost);
        // TabHost.setup() must run before addTab on a TabHost found with findViewById, or adding
        // the tab fails.
        tabHost.setup();
        TabHost.TabSpec dashboardTab = tabHost.newTabSpec(tabTag);
        dashboardTab.setIndicator(tabTag);
        dashboardTab.setContent(R.id.ll_recording_data);
        tabHost.addTab(dashboardTab);
        // The dashboard tab is added before the superclass setup runs, so it comes before any tab
        // added there.
        super.onSetupExtra();
        styleTabWidgets(tabHost);
    }


    @Override
    protected void resetTrackView() {
        // Reloads both the track and its bean from the current recording, so a recording started
        // or swapped elsewhere is picked up.
        currentTrack = mainActivity.app.getRecordingTrack();
        trackBean = currentTrack.getTrackBean();
    }

    @Override
    protected void onMapTabShown() {
    }

    protected void initNaviButtons() {
        naviSpeechButton = (ImageButton) rootView.findViewById(R.id.navi_btnSpeech);
        naviSpeechButton.setOnClickListener(buttonClickListener);
        naviStopButton = (ImageButton) rootView.findViewById(R.id.navi_btnStop);
        naviStopButton.setOnClickListener(buttonClickListener);
        naviPauseButton = (ImageButton) rootView.findViewById(R.id.navi_btnPause);
        naviPauseButton.setOnClickListener(buttonClickListener);
    }

    @Override
    void stopNavi() {
        // Asks for confirmation first; cancel dismisses the dialog and leaves navigation running.
        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
        alert.setTitle("结束导航？").setIcon(android.R.drawable.ic_dialog_info)
                .setNegativeButton("取消", null);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm the shared flag is cleared before the controls are hidden and the
                // service is stopped.
                mainActivity.app.naviActive = false;
                naviControlLayout.setVisibility(View.GONE);
                mainActivity.stopNaviService();
            }
        });
        alert.show();
    }

    @Override
    void pauseNavi() {
        // Toggles the shared pause flag, then sets the icon and text for the new state; speech is
        // given only when resuming.
        mainActivity.app.naviPaused = !mainActivity.app.naviPaused;
        if (mainActivity.app.naviPaused) {
            navInfoView.setText("导航暂停");
            naviPauseButton.setImageResource(R.drawable.icon_plresume);
        } else {
            naviPauseButton.setImageResource(R.drawable.icon_plpause);
            navInfoView.setText("导航继续");
            mainActivity.app.speech("导航继续", 1);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        setRequestCode(361);
    }

    @Override
    public boolean isShowBottomTabs() {
        return false;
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
    public void setTabOnFiling() {
        // The map tab is index 2 in either layout; the last tab index is 3 with the tabbed layout
        // and 2 without.
        mapViewTabIndex = tabbedLayout ? 2 : 2;
        lastTabIndex = tabbedLayout ? 3 : 2;
    }

    @Override
    protected void restoreCurrentTab() {
        super.restoreCurrentTab();
        // After the superclass restores the tab, recording mode is entered again only if the track
        // is still recording and the map tab is the one shown.
        if (trackBean.getStatus() == RecordStatus.RECORDING && currentTabIndex == mapViewTabIndex) {
            enterRecordingMode();
        }
    }

}
