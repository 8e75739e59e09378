/*
 * Turns each track's waypoints into per-interval averages of elevation gain and loss and shows
 * them as two series per track. buildChartData runs buildLabels, computeSeries and the renderer
 * setup in that order. These fill the inherited seriesTitles, xValues, yValues, dataset and
 * renderer, which execute and getChartView then pass to ChartFactory. Titles and series are paired
 * by position: for each track the gain series comes first and the loss series second. The
 * inherited maxY and minY are only ever widened here, so they span all tracks.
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
 * Bar chart of the average elevation gain and loss per time interval.
 */
public class ElevationBarChart extends AbstractChart {
    public static final String TAG = "com.elderix.EledBarChart";
    public static final String PACKAGE_NAME4 = "com.elderix";

    @Override
    public Intent execute(Context context) {
        Intent intent = null;
        buildChartData();
        try {
            // The intent path draws the series as a line chart, while getChartView draws them as
            // bars; each one calls buildChartData itself before drawing.
            intent = ChartFactory.getLineChartIntent(context, dataset, renderer, "高度变化");
        } catch (Exception e) {
            AppUtils.logStackTrace(e, TAG);
        }
        return intent;
    }


    @Override
    public View getChartView(Context context) {
        View v = null;
        try {
            buildChartData();
            // getCombinedXYChartView needs one chart type per series, so this array holds one
            // "Bar" entry for each of the two series per track.
            String[] tps = new String[tracks.size() * 2];
            for (int i = 0; i < tracks.size() * 2; i++) {
                tps[i] = "Bar";
            }
            v = ChartFactory.getCombinedXYChartView(context, dataset, renderer, tps);

        } catch (Exception e) {
            AppUtils.logStackTrace(e, TAG);
        }
        return v;
    }

    /**
     * Builds the dataset and the renderer for the average elevation gain and loss over time.
     */
    @Override
    public void buildChartData() {
        buildLabels();
        computeSeries();
        LogHolder.getLogger().d(TAG, "minY, getMaxY()*1.1: " + minY + "," + getMaxY() * 1.1);
        prepareRender();
        dataset = createXYDataset(seriesTitles, xValues, yValues);
        renderer = getRender(2, "高度 ", "时间(分钟)", "高度(米)", true);

    }

    void buildLabels() {
        // With no tracks, seriesTitles is left untouched and computeSeries adds no series.
        if (tracks.size() == 0) {
            return;
        }
        // Titles are "ID" plus the track id with a gain or loss suffix, stored at indexes 2t and
        // 2t+1 so they line up with the series computeSeries appends in the same order.
        seriesTitles = new String[tracks.size() * 2];
        int tk = 0;
        String ss = "ID";
        for (TrackRecord tr : tracks) {
            if (tr != null) {
                ss = "ID" + tr.getTrackBean().getTrackId();
                seriesTitles[tk] = ss + "升高";
                tk++;
                seriesTitles[tk] = ss + "下降";
                tk++;

            }
        }
        return;

    }

    @Override
    public double getMaxY() {
        return maxY;
    }

    void prepareRender() {
    }

    ;

    void computeSeries() {
        xValues = new ArrayList<>();
        double ms = getMaxTime();
        // Bucket width in minutes: if getMaxTime gave 60 and sampleCount were 12, each bucket
        // would span 5 minutes.
        distStep = ms / sampleCount;
        yValues = new ArrayList<>();
        for (TrackRecord tr : tracks) {
            if (tr == null) {
                continue;
            }
            // Null waypoints are filtered out first, so the i - 1 lookups below never land on a
            // null entry.
            ArrayList<Waypoint_bean> al = new ArrayList<>();
            for (Waypoint_bean b : tr.getTrackBean().getTrkseg()) {
                if (b != null) {
                    al.add(b);
                }
            }
            ArrayList<Double> yEu = new ArrayList<>();
            ArrayList<Double> yEd = new ArrayList<>();
            ArrayList<Double> xE = new ArrayList<>();
            double ttmS = 0.0;
            int j = 0;
            int k = 0;
            double aeu = 0.0;
            double aed = 0.0;
            long lwb;

            for (int i = 0; i < al.size(); i++) {
                // A waypoint whose time is earlier than the previous list entry's is skipped,
                // adding neither time nor elevation to the current bucket.
                if (i > 0 && al.get(i).getTime() < al.get(i - 1).getTime()) {
                    LogHolder.getLogger().d("com.elderix", TAG + " Duplicated WB, dropped.");
                    continue;
                }
                Waypoint_bean wb = al.get(i);
                long trStartTime = tr.getTrackBean().getStartTime();
                // The first waypoint measures its gap from the track start and later ones from the
                // previous waypoint, so ttmS holds the minutes elapsed since the last emitted
                // point.
                if (i > 0) {
                    lwb = al.get(i - 1).getTime();
                } else {
                    lwb = trStartTime;
                }
                // The x position is minutes since the track start: a waypoint 90,000 ms after
                // start gives 1.5.
                double xvalue = (wb.getTime() - trStartTime) / 1000.0 / 60.0;
                long tm = wb.getTime() - lwb;
                ttmS += tm / 1000.0 / 60.0;
                k++;
                // Positive and negative changes are summed separately, while k counts every
                // waypoint in the bucket, including ones with zero change.
                if (wb.getEled() > 0.0) {
                    aeu += wb.getEled();
                }
                if (wb.getEled() < 0.0) {
                    aed += wb.getEled();
                }
                // A bucket closes once its elapsed minutes reach distStep or at the last waypoint,
                // so a trailing partial bucket is still emitted. The sums are divided by k:
                // changes of +2, +3, -1 and 0 give a gain of 5/4 = 1.25 and a loss of -1/4 =
                // -0.25, plotted at the closing waypoint's time.
                if (ttmS >= distStep || i == al.size() - 1) {
                    j++;
                    xE.add(xvalue);
                    yEu.add(aeu / (k + 0.0));
                    yEd.add(aed / (k + 0.0));

                    // These extremes run over every bucket of every track; getMaxY returns the
                    // largest gain average.
                    maxY = maxY < aeu / (k + 0.0) ? aeu / (k + 0.0) : maxY;
                    minY = minY < aed / (k + 0.0) ? minY : aed / (k + 0.0);
                    k = 0;
                    aed = 0;
                    aeu = 0;
                    ttmS = 0.0;
                }
            }
            yValues.add(toDoubleArray(yEu));
            yValues.add(toDoubleArray(yEd));
            xValues.add(toDoubleArrayTrackMax(xE, true));
            xValues.add(toDoubleArray(xE));
        }
    }


}
