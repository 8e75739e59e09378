/*
 * Builds three elevation series per track over elapsed minutes, namely cumulative climb,
 * cumulative descent and interval-averaged height, and renders them as one AChartEngine line
 * chart. buildChartData fills the titles, samples each track in intervals of distStep minutes, and
 * then lowers minY before creating the dataset and a renderer. While sampling, the averaged
 * heights push the shared maxY and minY fields outward. getMaxY and updateMinY then fold in the
 * tracks' own climb and descent totals and add a 10% margin. Climb and descent points are thinned
 * to every tenth interval, while height gets one point per interval.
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

public class ElevationChart2 extends AbstractChart {

    public static final String CHART_TAG = "com.elderix.EleChart";
    public static final String LOG_TAG = "com.elderix";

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
            AppUtils.logStackTrace(e, CHART_TAG);
        }
        return view;
    }

    @Override
    public void buildChartData() {
        buildLabels();
        buildSeriesData();
        // Runs after sampling so that minY already holds the lowest averaged height before the
        // descent totals and the margin are applied.
        updateMinY();
        dataset = createXYDataset(seriesTitles, xValues, yValues);
        renderer = getRender(3, "高度 ", "时间(分钟)", "高度(米)");
    }

    void buildLabels() {
        if (tracks.size() != 0) {
            // Three titles per track, in gain, loss, height order, matching the order in which the
            // value lists are filled.
            seriesTitles = new String[tracks.size() * 3];
            int k = 0;
            String name = "ID";
            for (TrackRecord tr : tracks) {
                if (tr != null) {
                    name = "ID" + tr.getTrackBean().getTrackId();
                    seriesTitles[k] = name + "累积升高";
                    seriesTitles[++k] = name + "累积下降";
                    seriesTitles[++k] = name + "高度";
                    k++;
                }
            }
        }
    }

    @Override
    public double getMaxY() {
        double maxHeight = 0;
        for (TrackRecord tr : tracks) {
            if (tr != null) {
                // The axis top is the larger of the sampled maxY and the biggest per-track climb
                // total. That value is stored back into maxY and returned with 10% added; maxY 120
                // and a climb total of 300 give 330.
                maxHeight = tr.getTrackBean().geteUpDist() > maxHeight ? tr.getTrackBean().geteUpDist() : maxHeight;
            }
        }
        maxY = maxY < maxHeight ? maxHeight : maxY;
        return maxY * 1.1;
    }

    void updateMinY() {
        double minValue = 0;
        for (TrackRecord tr : tracks) {
            if (tr != null) {
                // minValue starts at 0 and can only fall, so after the next step minY is at most
                // 0.
                minValue = tr.getTrackBean().geteDownDist() < minValue ? tr.getTrackBean().geteDownDist() : minValue;
            }
        }
        minY = minY > minValue ? minValue : minY;
        // Scaling a negative floor pushes it further down; -50 becomes -55.
        minY *= 1.1;
    }

    void buildSeriesData() {
        xValues = new ArrayList<>();
        double maxMinutes = getMaxTime();
        // All tracks share this interval length in minutes.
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
                ArrayList<Double> heightValues = new ArrayList<>();
                ArrayList<Double> dh = new ArrayList<>();
                // Climb, descent and their shared x list start with an origin at 0; height has no
                // origin and starts at the first closed interval.
                dh.add(0, 0.0);
                ArrayList<Double> hu = new ArrayList<>();
                hu.add(0, 0.0);
                ArrayList<Double> xAxes = new ArrayList<>();
                xAxes.add(0, 0.0);
                ArrayList<Double> xTpArray = new ArrayList<>();
                double xValue;
                int counter = 0;
                double sumMinutes = 0;
                double segData = 0;
                int segCount = 0;
                // cumulative gain and loss over the whole track
                double segDh = 0, segHu = 0;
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
                    // Minutes since track start; this is the x for every point added below.
                    xValue = (wb.getTime() - sTime) / 1000.0 / 60.0;
                    long timespan = wb.getTime() - startTime;
                    sumMinutes += timespan / 1000.0 / 60.0;
                    // Height is averaged per interval by summing elevations and counting points.
                    segData += wb.getElevation();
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
                        // counter counts intervals since the last climb and descent point; it
                        // starts at 0, so every tenth closed interval adds one.
                        counter++;

                        // Across off or pause time, the previous averaged height is repeated at
                        // the current x so the height line stays flat up to it. heightValues is
                        // non-empty here because it grows together with xTpArray.
                        if (xTpArray.size() > 0 && (wb.getOfftime() + wb.getPauseTime()) > 0) {
                            xTpArray.add(xValue);
                            heightValues.add(heightValues.get(heightValues.size() - 1));
                            // When the gap exceeds the minutes gathered in this interval, two
                            // points at the same x record the old totals and then the new ones,
                            // giving a vertical step.
                            if ((wb.getOfftime() + wb.getPauseTime()) > sumMinutes) {
                                xAxes.add(xValue);
                                dh.add(dh.get(dh.size() - 1));
                                hu.add(hu.get(hu.size() - 1));

                                xAxes.add(xValue);
                                dh.add(segDh);
                                hu.add(segHu);
                            }
                        }

                        if (xAxes.contains(xValue) == false) {
                            if (counter >= 10 || i == trp.size() - 1) {
                                xAxes.add(xValue);
                                dh.add(segDh);
                                hu.add(segHu);
                                counter = 0;
                            }
                        }

                        if (xTpArray.contains(xValue) == false) {
                            xTpArray.add(xValue);
                            heightValues.add((segData / (segCount + 0.0)));
                        }

                        // These extremes follow the interval averages across all tracks and feed
                        // getMaxY and updateMinY.
                        this.maxY = this.maxY < (segData / (segCount + 0.0)) ? (segData / (segCount + 0.0)) : this.maxY;
                        this.minY = this.minY < (segData / (segCount + 0.0)) ? this.minY : (segData / (segCount + 0.0));
                        // segDh and segHu are not reset here, which is what keeps climb and
                        // descent as running totals.
                        segData = 0.0;
                        segCount = 0;
                        sumMinutes = 0;
                    }
                }

                // Y arrays go in title order. Climb and descent both take xAxes through different
                // conversions, and height uses xTpArray.
                yValues.add(toDoubleArray(hu));
                yValues.add(toDoubleArray(dh));
                yValues.add(toDoubleArray(heightValues));
                xValues.add(toDoubleArrayTrackMax(xAxes, true));
                xValues.add(toDoubleArray(xAxes));
                xValues.add(toDoubleArrayTrackMax(xTpArray, true));

            }
        }
    }
}
