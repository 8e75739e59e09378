/*
 * Plots two line series per track record, distance and average speed, on one shared y axis with
 * record ids along x. Both series come from the inherited trackStatistics, whose getSbs map
 * supplies a Statics_bean per key. buildChartData does nothing while trackStatistics is null;
 * otherwise it fills titles, series, dataset and renderer in that order. execute and getChartView
 * each call it before handing the result to ChartFactory.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.beans.basic.Statics_bean;
import com.elderix.mb.android.utils.AppUtils;

import org.achartengine.ChartFactory;

import java.util.ArrayList;

/**
 * Line chart of distance and average speed per track record.
 */
public class TrackStatisticsChart extends AbstractChart {
    public static final String TAG = "com.elderix.TrackStaticsChart";
    public static final String PACKAGE_NAME5 = "com.elderix";

    /**
     * Executes the chart.
     *
     * @param context the context
     * @return the built intent
     */
    @Override
    public Intent execute(Context context) {
        Intent intent = null;
        buildChartData();
        try {
            intent = ChartFactory.getLineChartIntent(context, dataset, renderer, "距离-avs");
        } catch (Exception e) {
            AppUtils.logStackTrace(e, TAG);
        }

        return intent;
    }


    @Override
    public View getChartView(Context context) {
        View v = null;
        try {
            setFontSize(context);
            buildChartData();
            v = ChartFactory.getLineChartView(context, dataset, renderer);

        } catch (Exception e) {
            AppUtils.logStackTrace(e, TAG);
        }
        return v;
    }

    @Override
    public void buildChartData() {
        if (trackStatistics == null) {
            return;
        }
        buildLabels();
        this.computeSeries();
        this.dataset = createXYDataset(seriesTitles, xValues,
                yValues);
        this.renderer = this.getRender(2,
                "", "记录编号", "   公里,     公里/小时");
        renderer.setZoomButtonsVisible(false);
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setPointSize(5f);
        // Margins (top, left, bottom, right) scale from a 480 x 800 px reference. A 720 px wide
        // screen gives a left margin of 30 * 1.5 = 45. A 1280 px tall screen gives a bottom margin
        // of (int) 38.4 = 38. A height of exactly 800 px gives no bottom margin.
        int dl = (int) (AppConfig.SCREEN_WIDTH_PX / 480f * 30f);
        int db = (int) (AppConfig.SCREEN_HEIGHT_PX / 800f * 24f);
        db = AppConfig.SCREEN_HEIGHT_PX == 800 ? 0 : db;
        db = db > 0 ? db : 0;
        renderer.setMargins(new int[]{1, dl, db, 0});

        renderer.setXLabelsPadding(2f);
        renderer.setPanEnabled(false);
        renderer.setZoomEnabled(false);
    }

    void buildLabels() {
        if (trackStatistics == null) {
            return;
        }
        seriesTitles = new String[2];
        seriesTitles[0] = "运动距离";
        seriesTitles[1] = "运动均速";
        return;

    }

    @Override
    public double getMaxY() {
        return maxY;
    }

    public ArrayList<TrackRecord> getTrs() {
        return tracks;
    }

    /**
     * Span between the statistics' start and end in minutes: 5,400,000 ms gives 90.0. It is 0.0
     * when there are no statistics or no entries.
     */
    public double getTimePeriod() {
        double timePeriod = 0.0;
        if (trackStatistics != null && trackStatistics.getSbs().size() > 0) {
            timePeriod = (trackStatistics.getEnd() - trackStatistics.getStart()) / 1000.0 / 60.0;
        }
        return timePeriod;
    }

    void computeSeries() {
        xValues = new ArrayList<>();
        double maxTime = this.getTimePeriod();
        // distStep is the average number of minutes per map entry.
        this.distStep = maxTime / trackStatistics.getSbs().size();
        yValues = new ArrayList<>();
        ArrayList<Double> yD = new ArrayList<>();
        ArrayList<Double> yS = new ArrayList<>();
        ArrayList<Double> xD = new ArrayList<>();
        ArrayList<Double> xS = new ArrayList<>();
        int i = 0;
        Statics_bean tr;
        // Entries that are null or have a zero start time are skipped and do not count toward i.
        for (Integer key : trackStatistics.getSbs().keySet()) {
            tr = trackStatistics.getSbs().get(key);
            if (tr == null) {
                continue;
            }
            if (tr.getStartTime() == 0l) {
                continue;
            }

            // minX starts at the first kept record's id and then follows the smallest id seen.
            if (i == 0) {//begin
                minX = tr.getTrackid();
            }

            // Distance is divided by 1000 and speed is used as stored, both on one axis, so maxY
            // ends as the larger of every distance and speed value.
            yD.add(tr.getDist() / 1000.0);
            xD.add(tr.getTrackid() / 1.0);
            maxY = maxY > tr.getDist() / 1000.0 ? maxY : tr.getDist() / 1000.0;
            yS.add((double) tr.getAvs());
            xS.add(tr.getTrackid() / 1.0);
            maxY = maxY > tr.getAvs() ? maxY : tr.getAvs();
            i++;
            minX = minX > tr.getTrackid() ? tr.getTrackid() : minX;
        }
        yValues.add(toDoubleArray(yD));
        yValues.add(toDoubleArray(yS));
        xValues.add(toDoubleArrayTrackMax(xD, true));
        xValues.add(toDoubleArrayTrackMax(xS, true));
        // maxX grows by RETRY_LIMIT - i when fewer than RETRY_LIMIT records were plotted, and by 2
        // otherwise, leaving space to the right of the last point.
        maxX = i < AppConfig.RETRY_LIMIT ? maxX + AppConfig.RETRY_LIMIT - i : maxX + 2.0;

    }

}
