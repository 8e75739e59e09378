/*
 * Builds per-interval climb and descent rates over elapsed minutes, two series per track, and
 * renders them as one AChartEngine line chart. buildChartData fills the titles, samples each
 * track's waypoints that carry elevation data in intervals of distStep minutes, logs the y range,
 * and then creates the dataset and renderer. Each interval's value is its climb or descent sum
 * divided by its point count. The largest average climb sets maxY2 and the lowest average descent
 * sets minY. getMaxY reports maxY2, which each build recomputes from zero and may then enlarge.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import org.achartengine.ChartFactory;

import java.util.ArrayList;

/**
 * altitude chart.
 *
 */

public class ElevationGainLossChart extends AbstractChart {

    public static final String CHART_TAG = "com.elderix.EleDChart";
    public static final String LOG_TAG = "com.elderix";
    /**
     * Y-axis top for this chart, kept apart from the inherited maxY; buildSeriesData resets it to
     * 0 and recomputes it.
     */
    private double maxY2=0;

    @Override
    public Intent execute(Context context) {
        Intent intent = null;
        buildChartData();
        try {
            intent = ChartFactory.getLineChartIntent(context, dataset, renderer, "高度变化");
        } catch (Exception e) {
            AppUtils.logStackTrace(e, CHART_TAG);
        }

        return intent;
    }

    @Override
    public View getChartView(Context context) {
        View view = null;
        try {
            buildChartData();
            view = ChartFactory.getLineChartView(context, dataset, renderer);
        } catch (Exception e) {
            AppUtils.logStackTrace(e, CHART_TAG );
        }
        return view;
    }

    @Override
    public void buildChartData() {
        buildLabels();
        buildSeriesData();
        // getMaxY() reads the maxY2 that buildSeriesData just computed, so the logged range
        // reflects this build.
        LogHolder.getLogger().d(CHART_TAG, "minY, getMaxY()*1.1: " + minY + "," + getMaxY() * 1.1);
        prepareData();
        dataset = createXYDataset(seriesTitles, xValues, yValues);
        renderer = getRender(2, "高度 ", "时间(分钟)", "高度(米)");
    }

    void prepareData(){
    }

    void buildLabels() {
        if (tracks.size() != 0) {
            // Two titles per track, climb then descent; name stays empty, so every track gets the
            // same pair.
            seriesTitles = new String[tracks.size() * 2];
            int k = 0;
            String name = "";
            for (TrackRecord tr : tracks) {
                if (tr != null) {
                    seriesTitles[k] = name+"升高";
                    seriesTitles[++k] = name+"下降";
                    k++;
                }
            }
        }
    }

    @Override
    public double getMaxY() {
        // Returns 0 until buildSeriesData has run.
        return maxY2;
    }

    void buildSeriesData() {
        xValues = new ArrayList<>();
        double maxMinutes = getMaxTime();
        this.distStep = maxMinutes / sampleCount;
        // Resetting here keeps a larger value from an earlier build from carrying over; minY is
        // not reset here.
        this.maxY2 = 0;
        yValues = new ArrayList<>();

        for (TrackRecord tr : tracks) {
            if (tr != null) {
                ArrayList<Waypoint_bean> trp = new ArrayList<>();
                for (Waypoint_bean wpNext : tr.getTrackBean().getTrkseg()) {
                    // skip points without any elevation data
                    if (wpNext != null && (wpNext.getEled()!=0f || wpNext.getElevation()!=0f)) {
                        trp.add(wpNext);
                    }
                }
                // There are no origin points; each list starts at the first closed interval.
                ArrayList<Double> heightValues = new ArrayList<>();
                ArrayList<Double> dh = new ArrayList<>();
                ArrayList<Double> xTpArray = new ArrayList<>();
                double xValue;
                double sumMinutes = 0;
                double segDh = 0, segHu = 0;
                int counter = 0;
                int segCount = 0;
                for (int i = 0; i < trp.size(); i++) {
                    if (i > 0) {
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
                    // x in minutes since track start.
                    xValue = (wb.getTime() - sTime) / 1000.0 / 60.0;
                    long timespan = wb.getTime() - startTime;
                    sumMinutes += timespan / 1000.0 / 60.0;
                    segCount++;
                    if (wb.getEled() > 0) {
                        segHu += wb.getEled();
                    }
                    if (wb.getEled() < 0) {
                        segDh += wb.getEled();
                    }
                    // close the current interval once it spans a full x step, or at the last point
                    if ((sumMinutes < distStep && i != trp.size() - 1)) {
                        continue;
                    } else {
                        counter++;

                        // Across off or pause time, the previous rates are repeated at the current
                        // x, so the line steps to the new value there instead of sloping. Both
                        // lookups have data because the lists grow together with xTpArray.
                        if (xTpArray.size() > 0 && (wb.getOfftime() + wb.getPauseTime()) > 0) {
                            xTpArray.add(xValue);
                            dh.add(dh.get(dh.size() - 1));
                            heightValues.add(heightValues.get(heightValues.size() - 1));
                        }

                        xTpArray.add(xValue);
                        // Rates are per point, not per minute: an interval of 4 points gaining 2,
                        // 0, 3 and 1 plots 1.5.
                        heightValues.add(segHu/(segCount + 0.0));
                        dh.add(segDh/(segCount + 0.0));

                        // maxY2 keeps the largest average climb and minY keeps the lowest average
                        // descent over all tracks.
                        this.maxY2 = this.maxY2 < (segHu / (segCount + 0.0)) ? (segHu / (segCount + 0.0)) : this.maxY2;
                        this.minY = this.minY < (segDh / (segCount + 0.0)) ? this.minY :(segDh / (segCount + 0.0));
                        // Gain and loss reset with the interval, so each point covers only its own
                        // interval.
                        segDh = 0.0;
                        segCount = 0;
                        sumMinutes = 0;
                        segHu=0;
                    }
                }
                // Climb and descent share xTpArray, which is converted in two different ways.
                yValues.add(toDoubleArray(heightValues));
                yValues.add(toDoubleArray(dh));
                xValues.add(toDoubleArrayTrackMax(xTpArray, true));
                xValues.add(toDoubleArray(xTpArray));
            }
        }
        // This is checked once after all intervals, so the factor applies a single time
        // while the span stays under 1000. For example, 2 becomes 10.
        if (maxY2-minY<1000){
            maxY2*=5;
        }
    }

}
