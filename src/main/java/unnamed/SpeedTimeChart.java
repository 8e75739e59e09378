/*
 * Plots, per track, two series against distance in kilometres: elapsed minutes since the track
 * start and average speed. getMaxY compares the largest top speed with getMaxTime() and, when one
 * is more than twice the other, sets speedScale or timeScale and the axis title so both fit one y
 * axis. buildSeries calls getMaxY first, so the scales apply to every value it adds, and
 * buildChartData calls getRender only after buildSeries so the renderer receives the updated
 * axisTitle.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import org.achartengine.ChartFactory;

import java.util.ArrayList;

public class SpeedTimeChart extends AbstractChart {

    public static final String TAG = "com.elderix.DistSpeedChart";

    String axisTitle = "时速--时间(分)";

    double timeScale = 1.0d;
    double speedScale = 1.0d;

    public static final String LOG_TAG = "com.elderix";



    /**
     * Returns the intent to execute the chart.
     *
     * @param context
     *            the context
     * @return the intent
     */
    @Override
    public Intent execute(final Context context) {
        buildChartData();
        Intent intent = null;
        try {
            intent = ChartFactory.getLineChartIntent(context, dataset, renderer,
                    "速度-距离");
        } catch (final Exception e) {
            AppUtils.logStackTrace(e, TAG);
        }
        return intent;
    }

    @Override
    public View getChartView(final Context context) {
        View v = null;
        try {
            // No setFontSize call precedes the build here; exceptions are logged and null is
            // returned.
            buildChartData();
            v = ChartFactory.getLineChartView(context, dataset, renderer);
        } catch (final Exception e) {
            AppUtils.logStackTrace(e, TAG);
        }
        return v;
    }

    @Override
    public void buildChartData() {
        buildLabels();
        buildSeries();
        dataset = createXYDataset(seriesTitles, xValues, yValues);
        renderer = getRender(2, "速度-时间 -距离", "距离（公里）", axisTitle);
    }

    void buildLabels() {
        if (tracks.size() != 0) {
            // Two titles per non-null track, "ID" plus its track id, then time and then speed,
            // matching the series order in buildSeries.
            seriesTitles = new String[tracks.size() * 2];
            int i = 0;
            String name = "ID";
            for (TrackRecord tr : tracks) {
                if( tr!=null) {
                    name = "ID" + tr.getTrackBean().getTrackId();
                    seriesTitles[i++] = name + "时间";
                    seriesTitles[i++] = name + "速度";
                }
            }
        }

    }

    @Override
    public double getMaxY() {
        // Both maxima start at 1, so neither is below 1 and the ratios below never divide by zero.
        double maxYs = 1f;
        double maxYt = 1f;
        for (TrackRecord tr : tracks) {
            if (tr != null) {
                if (tr.getTrackBean().getTopSpeed() > maxYs) {
                    maxYs = tr.getTrackBean().getTopSpeed();
                }
                if (getMaxTime() > maxYt) {
                    maxYt = getMaxTime();
                }
            }
        }
        // Example: top speed 40 and time 120 gives 120 > 80, so timeScale is 3 and maxY 40; speed
        // 90 and time 30 gives speedScale 3 and maxY 30; otherwise maxY is the larger.
        if (maxYs > maxYt * 2) {
            speedScale = maxYs / maxYt;
            maxY = maxYs / speedScale;
            axisTitle = "时速（x"+AppUtils.round(speedScale,1)+"公里。小时）--时间（分）";
        } else if (maxYt > maxYs * 2) {
            timeScale = maxYt / maxYs;
            maxY = maxYt / timeScale;
            axisTitle = "时速--时间（x"+AppUtils.round(timeScale,1)+"分）";
        } else {
            maxY = maxYs > maxYt ? maxYs : maxYt;
        }
        LogHolder.getLogger().d(LOG_TAG,"com.elderix.DistSpeedChart maxYs " + maxYs + " maxYt: " + maxYt + " maxY: " + maxY);
        LogHolder.getLogger().d(LOG_TAG,"com.elderix.DistSpeedChart YsScale " + speedScale + " yTscale: "+ timeScale);

        return maxY;
    }

    public ArrayList<TrackRecord> getTrs() {
        return this.tracks;
    }

    void buildSeries() {
        maxY =getMaxY();
        this.xValues = new ArrayList<>();
        // distStep is the longest distance split into sampleCount parts; ttmS below accumulates
        // kilometres against it.
        distStep = getMaxDist() / sampleCount;
        yValues = new ArrayList<>();
        for (final TrackRecord tr : this.tracks) {
            if (tr != null) {
                final ArrayList<Waypoint_bean> al = new ArrayList<Waypoint_bean>();
                for (final Waypoint_bean wb : tr.getTrackBean()
                        .getTrkseg()) {
                    if (wb != null) {
                        al.add(wb);
                    }
                }
                ArrayList<Double> yT = new ArrayList<Double>();
                // Both series open with a (0, 0) point.
                yT.add(0, 0d);
                ArrayList<Double> yS = new ArrayList<Double>();
                yS.add(0, 0d);
                ArrayList<Double> xD = new ArrayList<Double>();
                xD.add(0, 0d);
                ArrayList<Double> xS = new ArrayList<Double>();
                xS.add(0, 0d);

                double asp = (double) 0;
                int j = 1;
                int k = 0;
                double d, ttmS = (double) 0;
                for (int i = 0; i < al.size(); i++) {
                    // Waypoints timestamped before the previous one are logged and skipped.
                    if ((i > 0)
                            && (al.get(i).getTime() < al.get(i - 1)
                            .getTime())) {
                        LogHolder.getLogger().d(LOG_TAG, "com.elderix.DistSpeedChart Duplicated WB, dropped.");

                    } else {
                        final Waypoint_bean wb = al.get(i);
                        final long trStartTime = tr.getTrackBean().getStartTime();
                        d = (al.get(i)).getDistance();
                        double xvalue = wb.getSumDist() / 1000.0;
                        ttmS += (double) (wb.getDistance() / 1000.0f);
                        // Minutes since the track start divided by timeScale: 1800000 ms with
                        // timeScale 3 gives 10.
                        double yt = ((wb.getTime() - trStartTime) / 1000.0) / 60 / timeScale;
                        // Every kept point adds its scaled speed to the running sum, including
                        // zero and top-speed points.
                        asp = asp +  (wb.getSpeed() / speedScale);
                        k = k + 1;
                        // Zero and top-speed points are plotted directly at their scaled speed;
                        // other points close a speed bucket at distStep or the last point,
                        // plotting the mean of all points since the previous bucket.
                        if (tr.getTrackBean().getTopSpeed() != wb.getSpeed()
                                && 0 != wb.getSpeed()) {
                            if ((ttmS >= distStep || i == (al.size() - 1))) {
                                j = j + 1;
                                if (i == (al.size() - 1)) {
                                    LogHolder.getLogger().d(LOG_TAG,"com.elderix.DistSpeedChartal.size() " + al.size() + ",current wb " + i);
                                    LogHolder.getLogger().d(LOG_TAG,"com.elderix.DistSpeedChart yt " + yt + ", wb.getSpeed()/ySscale " + wb.getSpeed() / speedScale + "; YsScale " + speedScale + " yTscale: "+ timeScale);
                                }

                                // j starts at 1 and is reset to 0, so the time series gets a point
                                // after the 9th bucket, then every 10th, plus the last point when
                                // it reaches this branch.
                                if (j == 10 || i == (al.size() - 1)) {
                                    xD.add(Double.valueOf(xvalue));
                                    yT.add(Double.valueOf(yt));
                                    j = 0;
                                }
                                xS.add(Double.valueOf(xvalue));
                                yS.add(Double.valueOf(asp / (k + 0.0)));
                                asp = 0;
                                k = 0;
                                ttmS = 0;
                            }
                        } else {
                            xS.add(Double.valueOf(xvalue));
                            yS.add(Double.valueOf(wb.getSpeed() / speedScale));
                        }

                    }
                }
                // Per track the time series is added before the speed series, matching the titles;
                // xD and xS differ in length because time is sampled less often.
                yValues.add(toDoubleArray(yT));
                yValues.add(toDoubleArray(yS));
                xValues.add(toDoubleArrayTrackMax(xD, true));
                xValues.add(toDoubleArrayTrackMax(xS, true));

            }
        }
    }

}
