/*
 * Checks a saved track's charts end to end: insertTrack writes a finished bike ride of five
 * waypoints the way a recording is saved, the app opens the statistics history list, the track is
 * tapped, and each chart button of TrackDetailFragment starts ChartSpeedKm, whose dataset series
 * are compared point by point.
 */
package com.elderix.mb.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;

import org.achartengine.XYChartView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.elderix.mb.android.content_providers.TrackProvider;
import com.elderix.mb.android.ui.ChartSpeedKm;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.ui.fragments.TrackDetailFragment;

import unnamed.ActivityType;
import unnamed.ItemStatus;
import unnamed.RecordStatus;
import unnamed.TrackRecord;
import unnamed.XYDatasetModel;
import unnamed.XYSeries;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	// five waypoints one minute and 500 m apart
	static final float[] ELEVATION = { 100, 120, 110, 150, 140 };
	static final float[] SPEED = { 0, 30, 25, 35, 28 };
	/**
	 * kmflag marks the waypoints that complete a kilometre: points 2 and 4 sit at 1000 m and 2000
	 * m and carry 1 and 2, which gives the pace chart its bars at km 1 and 2.
	 */
	static final int[] KM_FLAG = { 0, 0, 1, 0, 2 };

	@Test
	public void chartsOfATrackHoldTheSeriesComputedFromItsWaypoints() {
		// Starting an hour ago puts the four-minute ride wholly in the past.
		int id = insertTrack(System.currentTimeMillis() - 3600000L);
		MainActivity activity = Host.startApp();
		Host.runStartedServices();
		// statistics home, tab "more", history, the track
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(3);
		activity.findViewById(R.id.btn_more_history).performClick();
		Host.idle();
		ListView list = (ListView) activity.findViewById(R.id.tr_list);
		// the list's cursor loads in the background
		Host.await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// the list has the track loaded by the db service, then opens its detail
		Host.await(() -> {
			Host.runStartedServices();
			return activity.app.getCurrentTrack().getTrackBean().getTrackId() == id;
		});
		Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag(TrackDetailFragment.getFTag()) != null);

		// elevation: the mean elevation of each 500 m stretch, and the climb so far
		XYDatasetModel ele = chart(activity, R.id.td_btnShowChartEle);
		assertSeries(ele.getSeriesAt(0), "高度", new double[] { 0.5, 1, 1.5, 2 }, new double[] { 110, 110, 150, 140 });
		// The climb is the running sum of positive eled steps: +20, then -10 skipped, +40, then
		// -10 skipped, which gives 20, 20, 60, 60.
		assertSeries(ele.getSeriesAt(1), "累积升高", new double[] { 0.5, 1, 1.5, 2 }, new double[] { 20, 20, 60, 60 });
		// speed against distance, from the origin
		XYDatasetModel speed = chart(activity, R.id.td_btnShowChartSpeed);
		assertSeries(speed.getSeriesAt(0), "时速(公里/小时)", new double[] { 0, 0, 0.5, 1, 1.5, 2 },
				new double[] { 0, 0, 30, 25, 35, 28 });
		// minutes per kilometre (total and moving), closed by a zero bar
		XYDatasetModel pace = chart(activity, R.id.td_btnShowChartKm);
		// Each kilometre spans two waypoints one minute apart, so each bar is 2 minutes; sportTime
		// grows exactly with time here, so total and moving series agree.
		assertSeries(pace.getSeriesAt(0), "每公里总用时", new double[] { 0, 1, 2, 2.1 }, new double[] { 0, 2, 2, 0 });
		assertSeries(pace.getSeriesAt(1), "每公里运动用时", new double[] { 0, 1, 2, 2.1 }, new double[] { 0, 2, 2, 0 });
	}

	/** Taps the chart button; the chart page it starts shows the chart of the track. */
	private static XYDatasetModel chart(MainActivity activity, int button) {
		activity.findViewById(button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChartSpeedKm.class.getName(), intent.getComponent().getClassName());
		// Robolectric records a started activity without launching it, so the recorded intent is
		// used to build and set up ChartSpeedKm here.
		ChartSpeedKm page = Robolectric.buildActivity(ChartSpeedKm.class, intent).setup().get();
		ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
		// The chart view is the first child of the page's content view, and its dataset holds the
		// series to check.
		return ((XYChartView) content.getChildAt(0)).getDataset();
	}

	private static void assertSeries(XYSeries series, String title, double[] x, double[] y) {
		assertEquals(title, series.getTitle());
		// Copying x and y into arrays lets one assertArrayEquals per axis report the whole series
		// on failure, with a 1e-6 tolerance for double rounding.
		double[] xs = new double[series.getItemCount()];
		double[] ys = new double[series.getItemCount()];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = series.getX(i);
			ys[i] = series.getY(i);
		}
		assertArrayEquals(x, xs, 1e-6);
		assertArrayEquals(y, ys, 1e-6);
	}

	/** Stores a finished ride as TrackDbServiceBackground saves a recording: the row and its content file. */
	private static int insertTrack(long start) {
		TrackRecord tr = new TrackRecord();
		tr.startNewTrack(ActivityType.BIKE);
		tr.getTrackBean().setStartTime(start);
		float top = 0;
		for (int i = 0; i < ELEVATION.length; i++) {
			// Each waypoint lies 0.0045 degrees of latitude (about 500 m) north of and 60 s after
			// the previous one; eled is the elevation change from the previous point and 0 for the
			// first.
			tr.setLastWp(String.format(Locale.US,
					"{\"latitude\":%.4f,\"longitude\":116.3,\"time\":%d,\"sportTime\":%d,\"distance\":%d,\"sumDist\":%d,"
							+ "\"elevation\":%.1f,\"eled\":%.1f,\"speed\":%.1f,\"kmflag\":%d}",
					39.9 + i * 0.0045, start + i * 60000L, i * 60000L, i == 0 ? 0 : 500, i * 500, ELEVATION[i],
					i == 0 ? 0 : ELEVATION[i] - ELEVATION[i - 1], SPEED[i], KM_FLAG[i]));
			// top ends as 35, the highest SPEED, and is stored as TOPSPEED.
			top = Math.max(top, SPEED[i]);
		}
		ContentValues values = new ContentValues();
		values.put("NAME", "hills");
		values.put("TYPE", ActivityType.BIKE.toString());
		values.put("STATUS", RecordStatus.FINISHED.toInt());
		values.put("AV_STATUS", ItemStatus.ACTIVE.toInt());
		values.put("START_TIME", start);
		values.put("CREATE_TIME", start);
		values.put("END_TIME", tr.getTrackBean().getEndTime());
		// 240000 ms is the four one-minute gaps between the five waypoints.
		values.put("SPORT_TIME", 240000L);
		values.put("DISTANCE", tr.getTrackBean().getDistance());
		values.put("EUP", tr.getTrackBean().geteUpDist());
		values.put("EDOWN", tr.getTrackBean().geteDownDist());
		values.put("TOPSPEED", top);
		values.put("STARTWP", tr.getStartJsonWp());
		values.put("LASTWP", tr.getLastJsonWp());
		values.put("LAST_UPDATETIME", System.currentTimeMillis());
		int id = (int) ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(TrackProvider.URI_TRACKS, values));
		tr.getTrackBean().setTrackId(id);
		tr.saveContent();
		tr.saveBearContent();
		return id;
	}
}
