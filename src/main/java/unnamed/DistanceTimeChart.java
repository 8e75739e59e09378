/*
 * Builds a distance series and a speed series over elapsed minutes for each track and renders them
 * as one AChartEngine line chart. buildChartData fills the titles, walks each track's waypoints in
 * time intervals of distStep minutes, and creates the dataset and renderer that execute and
 * getChartView pass to ChartFactory. Series are stored in pairs per track, distance then speed, in
 * both the title array and the value lists. Speed gets one point per interval plus extra points
 * for peaks, stops and pauses, while distance points are thinned to about every twentieth
 * interval.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import org.achartengine.ChartFactory;

import java.util.ArrayList;

/**
 * distance chart.
 *
 */

public class DistanceTimeChart extends AbstractChart {

    public static final String CHART_TAG = "com.elderix.DistanceChart";
    public static final String LOG_TAG = "com.elderix";

    @Override
    public Intent execute(Context context) {
        Intent intent = null;
        // Building happens outside the try, so errors while sampling reach the caller; only a
        // failure while creating the chart is logged, and it leaves the intent null.
        buildChartData();

        try {
            intent = ChartFactory.getLineChartIntent(context, dataset, renderer, "距离-时间");
        } catch (Exception e) {
            AppUtils.logStackTrace(e, CHART_TAG);
        }

        return intent;
    }

    @Override
    public View getChartView(Context context) {
        View view = null;
        try {
            // Building is inside the try here, so any failure is logged and yields a null view.
            buildChartData();
            view = ChartFactory.getLineChartView(context,
                    dataset,
                    renderer);
        } catch (Exception e) {
            AppUtils.logStackTrace(e, CHART_TAG);
        }
        return view;
    }

    @Override
    public void buildChartData() {
        buildLabels();
        buildSeriesData();
        dataset = createXYDataset(seriesTitles, xValues, yValues);
        renderer = getRender(2, "距离-时速-时间 ", "时间(分钟)", "");
    }

    void buildLabels() {
        if (tracks.size() != 0) {
            // Two titles per track, distance then speed, matching the pair order of the value
            // lists; every track gets the same two titles.
            seriesTitles = new String[tracks.size() * 2];
            int k = 0;
            String name = "ID";
            for (TrackRecord tr : tracks) {
                if (tr != null) {
                    name = name + tr.getTrackBean().getTrackId();
                    name = TextUtils.isEmpty(name) ? String.valueOf(tr.getTrackBean().getStartTime()) : name;
                    seriesTitles[k] = "距离(公里)";
                    seriesTitles[++k] = "时速(公里/小时)";
                    k++;
                }
            }
        }
    }

    @Override
    public double getMaxY() {
        double maxDist = 0;
        for (TrackRecord tr : tracks) {
            if (tr != null) {
                // The same shared-axis rule applies here: the result is the largest distance/1000
                // or top speed over all tracks, or 0 when there are none.
                maxDist = tr.getTrackBean().getDistance() / 1000.0 > maxDist ? tr.getTrackBean().getDistance() / 1000.0 : maxDist;
                maxDist = tr.getTrackBean().getTopSpeed() > maxDist ? tr.getTrackBean().getTopSpeed() : maxDist;
            }
        }
        return maxDist;
    }

    public ArrayList<TrackRecord> getTrs() {
        return tracks;
    }

    void buildSeriesData() {
        xValues = new ArrayList<>();
        double maxMinutes = getMaxTime();
        // distStep is the interval length in minutes, and every track uses the same value.
        this.distStep = maxMinutes / sampleCount;
        yValues = new ArrayList<>();

        for (TrackRecord tr : tracks) {
            if (tr != null) {
                ArrayList<Waypoint_bean> trp = new ArrayList<>();
                for (Waypoint_bean wpNext : tr.getTrackBean().getTrkseg()) {
                    if (wpNext != null) {
                        trp.add(wpNext);
                    }
                }
                // Each list starts with an origin point at x 0 so both lines begin at zero.
                ArrayList<Double> distances = new ArrayList<>();
                distances.add(0, 0.0);
                ArrayList<Double> points = new ArrayList<>();
                points.add(0, 0.0);
                ArrayList<Double> xDistances = new ArrayList<>();
                xDistances.add(0, 0.0);
                ArrayList<Double> xPoints = new ArrayList<>();
                xPoints.add(0, 0.0);


                double xValue;
                int counter = 1;
                double sumMinutes = 0;
                int i = 0;
                double sumSpeed = 0.0;
                int sumCount = 0;
                for (; i < trp.size(); i++) {
                    if (i > 0) {
                        // Out-of-order points are dropped but still serve as the previous point
                        // for the next comparison.
                        if (trp.get(i).getTime() < trp.get(i - 1).getTime()) {
                            LogHolder.getLogger().d(LOG_TAG, CHART_TAG +
                                    " Duplicated WB, dropped.");
                            continue;
                        }
                    }
                    Waypoint_bean wb = trp.get(i);
                    long sTime = tr.getTrackBean().getStartTime();
                    long startTime = sTime;

                    if (i > 0) {
                        startTime = trp.get(i - 1).getTime();
                    }
                    // Elapsed minutes since track start; this is the x for every point added in
                    // this iteration.
                    xValue = (wb.getTime() - sTime) / 1000.0 / 60.0;
                    long timespan = wb.getTime() - startTime;
                    sumMinutes += timespan / 1000.0 / 60.0;
                    sumSpeed += wb.getSpeed();
                    sumCount++;
                    // Top-speed and zero-speed points are plotted at once, before interval
                    // averaging, so peaks and stops are kept. The contains check compares boxed
                    // Doubles for exact equality and keeps x values unique.
                    if (xPoints.contains(xValue) == false) {
                        if (tr.getTrackBean().getTopSpeed() == wb.getSpeed() || 0.0f == wb.getSpeed()) {
                            xPoints.add(xValue);
                            points.add((double) wb.getSpeed());
                        }
                    }
                    // close the current interval once it spans a full x step, or at the last point
                    if ((sumMinutes < distStep && i != trp.size() - 1)) {
                        continue;
                    } else {
                        // counter counts closed intervals since the last distance point. It starts
                        // at 1, so the first distance point comes after 19 closures and later ones
                        // come every 20.
                        counter++;

                        // For a point that carries off or pause time, two zero-speed points are
                        // added at the previous x and the current x, drawing the speed line down
                        // to zero across the gap.
                        if (xPoints.size() > 0 && (wb.getOfftime() + wb.getPauseTime()) > 0) {
                            xPoints.add(xPoints.get(xPoints.size() - 1));
                            points.add(0.0);
                            // Distance is marked at the ends of the gap only when that time
                            // exceeds the minutes gathered in this interval, and the second mark
                            // is added only if x moves forward.
                            if ((wb.getOfftime() + wb.getPauseTime()) > sumMinutes) {
                                xDistances.add(xPoints.get(xPoints.size() - 1));
                                distances.add((double) wb.getSumDist() / 1000);
                            }

                            xPoints.add(xValue);
                            points.add(0.0);
                            if ((wb.getOfftime() + wb.getPauseTime()) > sumMinutes) {
                                if (xValue > xDistances.get(xDistances.size() - 1)) {
                                    xDistances.add(xValue);
                                    distances.add((double) wb.getSumDist() / 1000);
                                }
                            }
                        }

                        if (xDistances.contains(xValue) == false) {
                            // Distance points are thinned to every twentieth interval, and the
                            // final point is added so each line ends at the track's total.
                            if (counter >= 20 || i == trp.size() - 1) {
                                xDistances.add(xValue);
                                distances.add((double) wb.getSumDist() / 1000);
                                counter = 0;
                            }
                        }

                        if (xPoints.contains(xValue) == false) {
                            xPoints.add(xValue);
                            // The interval speed is the plain mean of its points' speeds, not
                            // weighted by time; speeds of 10, 20 and 30 give 20.
                            points.add((sumSpeed / (sumCount + 0.0)));
                        }
                        // The accumulators reset for the next interval, while counter keeps its
                        // value.
                        sumSpeed = 0.0;
                        sumCount = 0;
                        sumMinutes = 0;

                    }
                }


                // Y arrays are added in title order, distance then speed, and the x arrays follow
                // the same order.
                yValues.add(toDoubleArray(distances));
                yValues.add(toDoubleArray(points));
                xValues.add(toDoubleArrayTrackMax(xDistances, true));
                xValues.add(toDoubleArrayTrackMax(xPoints, true));
            }
        }
    }
}
