/*
 * Plots, for each track, average elevation and cumulative climb against distance in kilometres as
 * a line chart. buildChartData runs buildLabels, then buildSeries, then builds the shared dataset
 * from their titles and x/y lists and configures the shared renderer, which execute and
 * getChartView hand to ChartFactory. buildSeries splits each track's waypoints into distance
 * buckets, emits one point per bucket, and widens the inherited maxY and minY fields as it goes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import org.achartengine.ChartFactory;

import java.util.ArrayList;

public class ElevationChart extends AbstractChart {

    public static final String TAG = "com.elderix.DistEleChart";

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
        // Chart data is rebuilt on every call; if ChartFactory throws, the trace is logged and
        // null is returned.
        buildChartData();
        Intent intent = null;
        try {
            intent = ChartFactory.getLineChartIntent(context, dataset, renderer,
                    "高度变化");

        } catch (final Exception e) {
            AppUtils.logStackTrace(e, TAG);
        }
        return intent;
    }

    @Override
    public View getChartView(final Context context) {
        View v = null;
        try {
            setFontSize(context);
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

         renderer = getRender(2, " ", "距离（公里）", "高度(米)");
        // Margins scale with screen width against a 480 px baseline: on a 1080 px screen left is
        // 40 × 2.25 = 90 and bottom is 30 × 2.25 = 67.5, truncated to 67.
        final int left = (int) (40 * (com.elderix.mb.android.AppGlobals.SCREEN_WIDTH_PX / 480f));
        final int bottom = (int) (30 * (com.elderix.mb.android.AppGlobals.SCREEN_WIDTH_PX / 480f));
        renderer.setMargins(new int[] { 1, left, bottom, 0 });
        renderer.isApplyBackgroundColor();
        renderer.setXLabels(20);
        renderer.setYLabels(10);

    }

    void buildLabels() {
        // Two titles per non-null track, elevation then cumulative climb, in the order buildSeries
        // adds y series; slots for null tracks stay null.
        if ((this.tracks.size() != 0)) {
            seriesTitles = new String[tracks.size() * 2];
            int i = 0;
            String name = "";
            for (final TrackRecord tr : this.tracks) {

                if (tr != null) {
                    seriesTitles[i++] = name + "高度";
                    seriesTitles[i++] = name + "累积升高";
                }
            }
        }
    }

    @Override
    public double getMaxY() {
        // Takes the largest eUpDist across tracks (at least 0) and the larger of it and maxY, adds
        // 10%, then 50% more below 500: 300 becomes 330, then 495.
        double tmp = 0;
        for (final TrackRecord tr : this.tracks) {
            if ((tr != null) && (tr.getTrackBean().geteUpDist() > tmp)) {
                tmp = tr.getTrackBean().geteUpDist();
            }
        }
        maxY = tmp > this.maxY ? tmp : this.maxY;
        maxY = maxY * 1.1;
        if (maxY < 500) {
            maxY = maxY * 1.5;
        }
        return maxY;
    }

    /**
     * The lower bound mirrors getMaxY: the most negative eDownDist (at most 0) is compared with
     * minY, scaled by 1.1, and doubled if its magnitude is under 500, so -100 becomes -110, then
     * -220.
     */
    void computeMinY() {
        double tmp = 0;
        for (final TrackRecord tr : this.tracks) {
            if ((tr != null)
                    && (tr.getTrackBean().geteDownDist() < tmp)) {
                tmp = tr.getTrackBean().geteDownDist();
            }
        }
        this.minY = this.minY > tmp ? tmp : this.minY;
        minY = minY * 1.1;
        if (Math.abs(minY) < 500) {
            minY = minY * 2;
        }
    }

    void buildSeries() {
        this.xValues = new ArrayList<>();
        // The longest distance split into sampleCount parts, capped at 0.5; ttmS below is in
        // kilometres, so a bucket never spans more than half a kilometre.
        distStep = getMaxDist() / sampleCount;
        distStep = (distStep > 0.5) ? 0.5 : distStep;
        yValues = new ArrayList<>();
        for (final TrackRecord tr : this.tracks) {
            if (tr != null) {
                final ArrayList<Waypoint_bean> al = new ArrayList<Waypoint_bean>();
                for (final Waypoint_bean wb : tr.getTrackBean()
                        .getTrkseg()) {
                    // Only waypoints with a nonzero elevation or elevation delta are kept, so
                    // points without elevation data do not pull the averages toward zero.
                    if ((wb != null)
                            && ((wb.getEled() != 0) || (wb.getElevation() != 0))) {
                        al.add(wb);
                    }
                }
                ArrayList<Double> yD = new ArrayList<Double>();
                ArrayList<Double> yU = new ArrayList<Double>();
                ArrayList<Double> yE = new ArrayList<Double>();
                ArrayList<Double> xD = new ArrayList<Double>();
                ArrayList<Double> xE = new ArrayList<Double>();

                double ttmS = 0;
                double asp = (double) 0;
                int j = 0;
                double k = 0;
                double eu = 0, ed = 0;
                double d;
                for (int i = 0; i < al.size(); i++) {
                    // A waypoint timestamped earlier than the one before it in the filtered list
                    // is skipped and adds nothing to any bucket.
                    if ((i > 0)
                            && (al.get(i).getTime() < al.get(i - 1)
                            .getTime())) {
                    	LogHolder.getLogger().d(LOG_TAG, "com.elderix.DistEleChart Duplicated WB, dropped.");

                    } else {
                        final Waypoint_bean wb = al.get(i);
                        j++;
                        long trStartTime = tr.getTrackBean().getStartTime();
                        d = (al.get(i)).getDistance();
                        double xvalue = wb.getSumDist() / 1000.0;
                        // Each kept point adds its segment length in km to the bucket and its
                        // elevation to the bucket sum; positive and negative deltas build the
                        // climb eu and descent ed, never reset within a track.
                        ttmS += (double) (wb.getDistance() / 1000.0f);
                        asp = asp + wb.getElevation();
                        k = k + 1;
                        if (wb.getEled() > 0) {
                            eu += wb.getEled();
                        }
                        if (wb.getEled() < 0) {
                            ed += wb.getEled();
                        }
                        // A bucket closes at distStep km or at the last point and emits the mean
                        // elevation, e.g. 100, 110 and 120 m give 110, plus the running climb and
                        // descent.
                        if (ttmS >= distStep || i == (al.size() - 1)) {
                            if (i == (al.size() - 1)) {
                            	LogHolder.getLogger().d(LOG_TAG, " it is here ");
                            }
                            xE.add(xvalue);
                            yE.add(asp / (k + 0.0));
                            maxY = maxY < asp / k ? asp / k : maxY;
                            minY = minY < asp / k ? minY : asp / k;
                            asp = 0;
                            k = 0;
                            ttmS = 0;
                            xD.add(xvalue);
                            yD.add(ed);
                            yU.add(eu);
                        }

                    }
                }
                // Adds 50 m of headroom once per track.
                maxY = maxY + 50.0;

                // Two y and two x series per track, in title order; xE and xD hold the same
                // distances.
                yValues.add(toDoubleArray(yE));
                yValues.add(toDoubleArray(yU));
                this.xValues.add(toDoubleArrayTrackMax(xE, true));
                this.xValues.add(toDoubleArrayTrackMax(xD, true));

            }
        }
    }

}
