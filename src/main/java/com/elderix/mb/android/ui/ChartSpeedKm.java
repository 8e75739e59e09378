package com.elderix.mb.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elderix.mb.android.EldeRixApplication;

import java.util.ArrayList;

import unnamed.AbstractChart;
import unnamed.ElevationChart;
import unnamed.PaceChart;
import unnamed.SpeedChart;
import unnamed.TrackRecord;

/**
 * One chart of a track on a page of its own, opened by TrackingBasicFragment.showChart with the
 * extras "type" (1 speed, 2 speed per kilometre, 3 elevation) and "id" (the track's id; the
 * current track when it is 0 or not in the app's track cache).
 */
public class ChartSpeedKm extends Activity {
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ID = "id";
	public static final int TYPE_SPEED = 1;
	public static final int TYPE_SPEED_KM = 2;
	public static final int TYPE_ELEVATION = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		int type = extras == null ? TYPE_SPEED_KM : extras.getInt(EXTRA_TYPE, TYPE_SPEED_KM);
		int trackId = extras == null ? 0 : extras.getInt(EXTRA_ID, 0);

		EldeRixApplication app = (EldeRixApplication) getApplication();
		TrackRecord track = trackId > 0 ? app.getTrackCache().get(trackId) : null;
		if (track == null) {
			track = app.getCurrentTrack();
		}

		AbstractChart chart;
		String title;
		if (type == TYPE_SPEED) {
			chart = new SpeedChart();
			title = "速度";
		} else if (type == TYPE_ELEVATION) {
			chart = new ElevationChart();
			title = "海拔";
		} else {
			chart = new PaceChart();
			title = "公里配速";
		}
		String name = track.getTrackBean().getName();
		setTitle(name == null || name.length() == 0 ? title : title + "｜" + name);

		ArrayList<TrackRecord> tracks = new ArrayList<TrackRecord>();
		tracks.add(track);
		chart.setTrs(tracks);
		View chartView = chart.getChartView(this);
		if (chartView == null) {
			TextView notice = new TextView(this);
			notice.setGravity(Gravity.CENTER);
			notice.setText("该轨迹没有可显示的图表数据");
			chartView = notice;
		}
		setContentView(chartView);
	}
}
