/*
 * Samples each track's waypoints into time-based distance and speed series and hands them to
 * AChartEngine as a line chart intent, a line view or a combined line and bar view. Each entry
 * point first runs buildChartData, which fills per-track labels, samples each track into at most
 * segmentCount points and creates the dataset from the distance series, plus a renderer. The bar
 * view then colors the bars and appends the speed series, so its dataset holds all distance series
 * first and all speed series after. State lives in instance fields, and the series lists are
 * recreated on each build.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import org.achartengine.ChartFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * distance chart.
 *
 */

public class DistanceSpeedChart extends AbstractChart {

    public static final String CHART_TAG = "com.elderix.DistanceChart";
    public static final String LOG_TAG = "com.elderix";
    /**
     * Minutes of track time per sample step, set in buildSeriesData as getMaxTime() divided by
     * segmentCount; for example, a 60-minute maximum gives 2-minute steps.
     */
    private double segmentLength;
    /**
     * Upper bound on points per series, counting the origin at index 0; it also sizes the sampling
     * arrays.
     */
    private int segmentCount = 30;
    /**
     * Per-track x and y arrays, one entry per non-null track in track order; the distance lists
     * feed the base dataset, and the speed lists are added in buildAndAddSeries.
     */
    List<double[]> speedXs;
    List<double[]> speedYs;
    List<double[]> distanceXs;
    List<double[]> distanceYs;
    /**
     * Legend titles parallel to the distance and speed lists; entries for null tracks stay null at
     * the end of the arrays.
     */
    String [] distanceNames;
    String [] speedNames;
    /**
     * Filled by buildRenderer with one palette color per track and later used to color the bars.
     */
    int [] colors;

    @Override
    public Intent execute(Context context) {
        Intent intent = null;
        // The dataset and renderer fields must be built before ChartFactory reads them.
        buildChartData();
        try {
            // A failure in either ChartFactory call is logged, and the method returns whatever
            // intent was assigned, which may be null.
            intent = ChartFactory.getLineChartIntent(context, dataset, renderer, "距离-时间");
            ChartFactory.getLineChartView(context, dataset, renderer);
        } catch (Exception e) {
            AppUtils.logStackTrace(e, CHART_TAG);
        }

        return intent;
    }

    @Override
    public View getChartView(Context context) {
        // Unlike execute, exceptions here are not caught and reach the caller.
        buildChartData();
        return ChartFactory.getLineChartView(context,
                dataset,
                renderer);
    }

    public View getChartBarView(Context context) {
        // Rebuilds everything and then appends the speed series, so the dataset holds the distance
        // series first and the speed series after.
        buildAndAddSeries();
        String[] types;
        // Gives one chart type per series, in dataset order: the first distanceNames.length
        // entries draw as lines and the rest as bars, so two tracks give Line, Line, Bar, Bar.
        if (distanceNames.length>1){
            types = new String[distanceNames.length * 2];
            for (int t = 0; t < types.length; t++) {
                types[t] = t < distanceNames.length ? "Line" : "Bar";
            }
        }else{
            // A single track yields one line and one bar, the same result the loop would give.
            types= new String[]{"Line", "Bar"};
        }
        return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);
    }

    @Override
    public void buildChartData() {
        // Labels come first so their arrays exist when the dataset is created; the dataset holds
        // only the distance series.
        buildLabels();
        buildSeriesData();
        dataset = createXYDataset(distanceNames, distanceXs, distanceYs);
        renderer = getRender(2, "距离-速度-时间 ", "时间(分钟)", "距离(公里)/速度(公里/小时)");
    }

    void buildAndAddSeries() {
        buildChartData();
        // Bar colors come from the colors field, which buildRenderer fills.
        applySeriesColors();
        addXYSeries(dataset, speedNames, speedXs, speedYs, 0);
    }

    void applySeriesColors() {
        configureBars(renderer, colors);
    }

    XYRendererModel buildRenderer() {

        // Four-entry palettes; the loop below copies the first tracks.size() entries so that each
        // track gets its own color and point style.
        int[] colors = new int[]{Color.BLUE, Color.GREEN, Color.CYAN,
                Color.YELLOW};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE,
                PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE};

        this.colors = new int[tracks.size()];
        PointStyle[] tstyles = new PointStyle[tracks.size()];
        int i = 0;
        for (; i < tracks.size(); i++) {
            this.colors[i] = colors[i];
            tstyles[i] = styles[i];
        }

        XYRendererModel renderer = createRenderer(this.colors, tstyles);
        i = 0;
        // Turns on filled markers for every series renderer that createRenderer made.
        int length = renderer.getSeriesRendererCount();
        for (; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }

        // The visible y range gets 10% headroom above getMaxY(), while the pan and zoom limits
        // below stop at getMaxY() itself.
        applyChartLayout(renderer, "距离-速度-时间 ", "时间(分钟)", "距离(公里)/速度(公里/小时)",
                0, getMaxTime(), 0, getMaxY() * 1.1, Color.LTGRAY, Color.LTGRAY);

        renderer.setInScroll(true);
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setShowGrid(true);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setZoomButtonsVisible(true);
        renderer.setShowLegend(true);
        renderer.setPanLimits(new double[]{0, getMaxTime(), 0, getMaxY()});
        renderer.setZoomLimits(new double[]{0, getMaxTime(), 0, getMaxY()});
        return renderer;
    }

    void buildLabels() {
        // With no tracks, the name arrays keep their previous contents.
        if (tracks.size() != 0) {
            distanceNames = new String[tracks.size()];
            speedNames = new String[tracks.size()];
            int k = 0;
            String name = "ID";
            for (TrackRecord tr : tracks) {
                if (tr != null) {
                    // k advances only for non-null tracks, so the names stay packed in the same
                    // order as the series lists built in buildSeriesData.
                    name = "ID" + tr.getTrackBean().getTrackId();
                    distanceNames[k]=name+"距离";
                    speedNames[k]=name+"速度";
                    k++;
                }
            }
        }
    }


    @Override
    public double getMaxY() {
        // Distance divided by 1000 and top speed share one axis, so the larger of the two over all
        // tracks wins; a distance of 12500 and a top speed of 18 give 18. The result is 0 when
        // there are no tracks.
        double maxDist = 0;
        for (TrackRecord tr : tracks) {
            if (tr != null) {
                maxDist = tr.getTrackBean().getDistance() / 1000.0 > maxDist ? tr.getTrackBean().getDistance() / 1000.0 : maxDist;
                maxDist = tr.getTrackBean().getTopSpeed() > maxDist ? tr.getTrackBean().getTopSpeed() : maxDist;
            }
        }
        return maxDist;
    }

    public ArrayList<TrackRecord> getTrs() {
        // Returns the tracks field itself, not a copy.
        return tracks;
    }

    void buildSeriesData() {
        distanceXs = new ArrayList<>();
        speedXs = new ArrayList<>();
        // Every track uses the same step, taken from the longest time axis, so their sample x
        // positions line up.
        double maxMinutes = getMaxTime();
        segmentLength = maxMinutes / segmentCount;

        distanceYs = new ArrayList<>();
        speedYs = new ArrayList<>();
        for (TrackRecord tr : tracks) {
            if (tr != null) {
                ArrayList<Waypoint_bean> trp = new ArrayList<>();
                int i = 0;
                // Null waypoints are removed first so that index i - 1 refers to a real point.
                for (Waypoint_bean wpNext : tr.getTrackBean().getTrkseg()) {
                    if (wpNext != null) {
                        trp.add(wpNext);
                    }
                }
                double[] distArr = new double[segmentCount];
                distArr[0] = 0;
                double[] speedArrY = new double[segmentCount];
                speedArrY[0] = 0;
                double[] speedArrX = new double[segmentCount + 1];
                speedArrX[0] = 0;
                double[] distArrX = new double[segmentCount + 1];
                distArrX[0] = 0;

                float sumMilSec = 0;
                int counter = 1;
                boolean lastWritten = false;
                for (i = 0; i < trp.size(); i++) {
                    if (i > 0) {
                        // A point timestamped earlier than the one before it in the list is
                        // skipped. The next point is still compared with the skipped one, because
                        // trp is not modified.
                        if (trp.get(i).getTime() < trp.get(i - 1).getTime()) {
                            LogHolder.getLogger().d(LOG_TAG, CHART_TAG + " Duplicated WB, dropped.");
                            continue;
                        }
                    }
                    Waypoint_bean wb = trp.get(i);
                    long sTime = tr.getTrackBean().getStartTime();
                    long startTime = sTime;

                    if (i > 0) {
                        startTime = trp.get(i - 1).getTime();
                    }
                    // Minutes since track start; only the final point uses this value, because
                    // sampled points use the grid position segmentLength * counter instead.
                    double xValue = (wb.getTime() - sTime) / 1000.0 / 60.0;
                    // Gap from the previous listed point, or from the track start for the first
                    // point; it is summed in milliseconds as a float.
                    long timespan = wb.getTime() - startTime;
                    sumMilSec += (float) timespan;
                    // A sample is taken when a full step has passed, or whenever a point hits top
                    // speed, while counter is below segmentCount.
                    if (((sumMilSec >= segmentLength * 1000 * 60)
                            || tr.getTrackBean().getTopSpeed() == wb.getSpeed())
                            && counter < segmentCount) {
                        // The sampled x is the grid step, not the point's real time; with 2-minute
                        // steps, the third sample sits at 6 minutes.
                        distArrX[counter] = (segmentLength * counter);
                        distArr[counter] = (double) wb.getSumDist() / 1000;
                        speedArrX[counter] = (segmentLength * counter);
                        speedArrY[counter] = wb.getSpeed();
                        sumMilSec = 0;
                        counter++;
                    } else {
                        // The last point is written at its real time into slot counter without
                        // advancing it, so the check after the loop decides whether it is counted.
                        if (i == trp.size() - 1 && counter < segmentCount) {
                            distArrX[counter] = xValue;
                            distArr[counter] = (int) trp.get(i).getSumDist() / 1000.0;
                            speedArrX[counter] = xValue;
                            speedArrY[counter] = wb.getSpeed();
                            lastWritten = true;
                        }
                    }
                }
                // Counts the final point only when it was written and there is room; for example,
                // the origin plus 12 samples give counter 13, and the last point makes it 14.
                if (lastWritten && counter < segmentCount) {
                    counter++;
                }
                // Output length is counter. In the distance arrays, odd positions other than the
                // last repeat the point before them.
                double[] xf = new double[counter];
                double[] yf = new double[counter];
                double[] qf = new double[counter];
                // With counter 5, distance entries 0, 2 and 4 keep their own values, while entries
                // 1 and 3 copy entries 0 and 2.
                for (i = 0; i < counter; i++) {
                    qf[i] = speedArrX[i];

                    // distance values only at even positions and the last one
                    if (i % 2 == 0 || i == counter - 1) {
                        xf[i] = distArrX[i];
                        yf[i] = distArr[i];
                    } else {
                        xf[i] = distArrX[i - 1];
                        yf[i] = distArr[i - 1];
                    }
                    // maxX keeps the largest speed x seen across all tracks.
                    maxX = maxX < qf[i] ? qf[i] : maxX;
                }
                // Each list receives one array per non-null track, in track order, matching the
                // name arrays.
                distanceYs.add(yf);
                speedYs.add(speedArrY);
                distanceXs.add(xf);
                speedXs.add(qf);
            }
        }
    }
}
