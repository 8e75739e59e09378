/*
 * Draws one line per track of recorded speed against distance in kilometres. buildChartData runs
 * buildLabels and buildSeries, builds the dataset, and configures a single-series renderer;
 * execute returns a chart intent and getChartView a line view, both logging exceptions and
 * returning null. buildSeries thins each track's waypoints by distance, keeps zero and top-speed
 * points unthinned, and records the highest plotted speed in maxSpeed, which getMaxY returns.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import org.achartengine.ChartFactory;

import java.util.ArrayList;

public class SpeedChart extends AbstractChart {

    public static final String TAG = "com.elderix.DistSpeedChart";

    String axisTitle = "时速(公里/小时)";

    double timeScale = 1.0d;
    double speedScale = 1.0d;

    public static final String LOG_TAG = "com.elderix";


    /**
     * Returns the intent to execute the chart.
     *
     * @param context the context
     * @return the intent
     */
    @Override
    public Intent execute(final Context context) {
        buildChartData();
        Intent intent = null;
        try {
            intent = ChartFactory.getLineChartIntent(context, dataset, renderer, "速度-距离");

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
            final String[] ss = new String[] { "Bar", "Line" };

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

        // One series, with distance in km on x and speed on y.
        renderer = getRender(1, "", "距离（公里）", axisTitle);
        // Margins use a 480 px width baseline: a 720 px screen gives 60 and 45.
        final int left = (int) (40 * (com.elderix.mb.android.AppGlobals.SCREEN_WIDTH_PX / 480f));
        final int bottom = (int) (30 * (com.elderix.mb.android.AppGlobals.SCREEN_WIDTH_PX / 480f));
        renderer.setMargins(new int[] { 1, left, bottom, 0 });
    }

    void buildLabels() {
        if (tracks.size() != 0) {
            // One title per non-null track, all the same speed label; null tracks leave trailing
            // null slots.
            seriesTitles = new String[tracks.size()];
            int i = 0;
            String name = "ID";
            for (TrackRecord tr : tracks) {
                if( tr!=null) {
                    name = name + tr.getTrackBean().getTrackId();
                    seriesTitles[i++] = "时速(公里/小时)";
                }
            }
        }

    }

    public ArrayList<TrackRecord> getTrs() {
        return this.tracks;
    }

    /**
     * Returns maxSpeed, the largest waypoint speed added by buildSeries; it is 0 before the first
     * build.
     */
    @Override
    public double getMaxY() {
        double maxYs = 1f;
        for (TrackRecord tr : tracks) {
            if (tr != null) {
                if (tr.getTrackBean().getTopSpeed() > maxYs) {
                    maxYs = tr.getTrackBean().getTopSpeed();
                }
            }
        }
        return this.maxSpeed;
    }

    double maxSpeed=0;
    void buildSeries() {
        getMaxY();

        this.xValues = new ArrayList<>();
        distStep = getMaxDist() / sampleCount;
        yValues = new ArrayList<>();
        for (TrackRecord tr : this.tracks) {
            if (tr != null) {
                ArrayList<Waypoint_bean> al = new ArrayList<>();
                for (Waypoint_bean wb : tr.getTrackBean().getTrkseg()) {
                    if (wb != null) {
                        al.add(wb);
                    }
                }
                ArrayList<Double> yT = new ArrayList<>();
                // The speed series opens with a (0, 0) point.
                yT.add(0, 0d);
                ArrayList<Double> yS = new ArrayList<>();
                yS.add(0, 0d);
                ArrayList<Double> xD = new ArrayList<>();
                xD.add(0, 0d);
                ArrayList<Double> xS = new ArrayList<>();
                xS.add(0, 0d);

                double asp = 0;
                double k = 0;
                double ttmS = 0;
                double ttmt = 0;

                int j = 0;

                // a tenth of the track length in km, at most 2 km
                double xStepvalue = (tr.getTrackBean().getDistance()/1000f) / 10f;
                // A 12 km track gives 1.2; a 30 km track gives 3, clamped to 2.
                if (xStepvalue > 2) {
                    xStepvalue = 2;
                }
                for (int i = 0; i < al.size(); i++) {
                    // Waypoints timestamped before the previous one are skipped without counting
                    // toward the step.
                    if ((i > 0)
                            && (al.get(i).getTime() < al.get(i - 1).getTime())) {

                    } else {
                        Waypoint_bean wb = al.get(i);
                        long trStartTime = tr.getTrackBean().getStartTime();
                        double d = al.get(i).getDistance();
                        double xvalue = wb.getSumDist() / 1000.0;
                        ttmS += (double) (wb.getDistance() / 1000.0f);
                        // ttmt is the distance in km since the last thinned sample.
                        ttmt += (double) (wb.getDistance() / 1000.0f);
                        asp = asp+(double)(wb.getSpeed() / speedScale);
                        k = k + 1;
                        // Points at zero speed or exactly the track's top speed are always
                        // plotted, so stops and the peak survive thinning.
                        if (tr.getTrackBean().getTopSpeed() != wb.getSpeed()
                                && 0 != wb.getSpeed()) {
                            // Other points are plotted once a fifth of the step has been covered
                            // or at the last point: a 12 km track plots about every 0.24 km.
                            if (ttmt >= xStepvalue / 5f  || i == (al.size() - 1)) {
                                j = j + 1;

                                xS.add(Double.valueOf(xvalue));
                                // The plotted value is the point's own speed, not the mean held in
                                // asp.
                                yS.add(Double.valueOf(wb.getSpeed()/1.0));
                                maxSpeed = maxSpeed > wb.getSpeed() ? maxSpeed : wb.getSpeed();
                                asp = 0;
                                k = 0;
                                ttmt = 0;
                            }
                        } else {
                            xS.add(Double.valueOf(xvalue));
                            yS.add(Double.valueOf(wb.getSpeed() / speedScale));
                            maxSpeed = maxSpeed > wb.getSpeed() ? maxSpeed : wb.getSpeed();
                        }

                    }

                }

                // One y and one x series per track, matching the one title per track.
                yValues.add(toDoubleArray(yS));
                xValues.add(toDoubleArrayTrackMax(xS, true));
            }
        }
    }

}
