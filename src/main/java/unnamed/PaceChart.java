/*
 * Builds, per track, a per-kilometre bar chart of minutes taken: one series of wall-clock minutes
 * and one of sport minutes for each kilometre. buildChartData runs buildLabels and buildSeries,
 * builds the dataset, then configures a two-series renderer that prints each bar's value.
 * buildSeries also sets maxSpeed, the y-axis bound returned by getMaxY, and leaves minY at 0.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import org.achartengine.ChartFactory;

import java.util.ArrayList;

public class PaceChart extends AbstractChart {

    public static final String TAG = "com.elderix.DistSpeedChart";

    String axisTitle = "配速（分钟）";  //分/公里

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
            // Both series are drawn as bars, one type string per series.
            final String[] types = new String[] { "Bar", "Bar" };

            v = ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);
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
        renderer  = getRender(2,  "", "距离（公里）", axisTitle,true);

        final int left = (int) (40 * (com.elderix.mb.android.AppGlobals.SCREEN_WIDTH_PX / 480f));
        final int bottom = (int) (30 * (com.elderix.mb.android.AppGlobals.SCREEN_WIDTH_PX / 480f));
        renderer.setMargins(new int[] { 2, left, bottom, 0 });
        renderer.setYLabels(20);

        // Every series renderer prints its values on the chart at the shared label text size.
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            SeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            seriesRenderer.setDisplayChartValues(true);
            seriesRenderer.setChartValuesTextSize(labelsTextSize);
        }
    }

    void buildLabels() {
        if (tracks.size() != 0) {
            // Two fixed titles per non-null track, total minutes then sport minutes per km, in the
            // order buildSeries adds series.
            seriesTitles = new String[tracks.size() * 2];
            int i = 0;
            String name = "ID";
            for (TrackRecord tr : tracks) {
                if( tr!=null) {
                    name = name + tr.getTrackBean().getTrackId();
                    seriesTitles[i++] = "每公里总用时";
                    seriesTitles[i++] = "每公里运动用时";
                }
            }
        }

    }

    public ArrayList<TrackRecord> getTrs() {
        return this.tracks;
    }

    double maxSpeed=0;
    @Override
    public double getMaxY() {
        return this.maxSpeed;
    }

    void buildSeries() {
        minY = 100;
        getMaxY();

        this.xValues = new ArrayList<>();
        distStep = 1000; //每1公里抽样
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
                // Each series opens with a (0, 0) point ahead of the per-kilometre samples.
                yT.add(0, 0d);
                ArrayList<Double> yS = new ArrayList<>();
                yS.add(0, 0d);
                ArrayList<Double> xD = new ArrayList<>();
                xD.add(0, 0d);
                ArrayList<Double> xS = new ArrayList<>();
                xS.add(0, 0d);

                double ttmS = 0;
                double xvalue = 0;
                double yt = 0;
                long lastSpTime=0; //记录上公里 运动总时间
                // Both markers hold the values at the previous sample: total time starts at the
                // track start time and sport time at 0, so the first bar measures from the start.
                long lastTotalTime=tr.getTrackBean().getStartTime(); //记录上公里为止总用时

                double xStepvalue =1000;

                // sentinel: the first sampled value becomes the minimum
                minY = -201.11;
                for (int i = 0; i < al.size(); i++) {
                    Waypoint_bean wb = al.get(i);
                    // Points with zero cumulative distance or a timestamp earlier than the
                    // previous point are skipped.
                    if (((wb.getSumDist() != 0) )
                            && (!((i > 0) && (al.get(i).getTime() < al.get(i - 1).getTime())))) {
                        // x is the cumulative distance rounded to whole kilometres; ttmS sums
                        // segment lengths and is compared with 1000, one kilometre.
                        xvalue = Math.round(wb.getSumDist() / 1000);
                        ttmS += wb.getDistance();
                        // A sample is taken at a kilometre-flagged point past km 0, after 1000 of
                        // accumulated distance, or at the last point.
                        if ((xvalue > 0  && wb.getKmflag()>0 )|| (ttmS >= xStepvalue || i==(al.size()-1)))//每1公里抽样
                        {
                            // Both bars are minutes since the previous sample: a 330000 ms gap
                            // gives 5.5, stored rounded to one decimal.
                            yt=(wb.getTime()- lastTotalTime)/1000.0/60f;
                            double ys= (wb.getSportTime()-lastSpTime)/1000.0/60f;
                            lastSpTime= wb.getSportTime();
                            lastTotalTime= wb.getTime();

                            LogHolder.getLogger().d(LOG_TAG, "--------------------------------------- wb.getSumDist(): "+wb.getSumDist());
                            LogHolder.getLogger().d(LOG_TAG, "i: "+i+" xvalue: "+xvalue);
                            LogHolder.getLogger().d(LOG_TAG, "wb.getKmflag() "+wb.getKmflag());
                            LogHolder.getLogger().d(LOG_TAG, "yt "+yt);

                            xD.add(Double.valueOf(xvalue));
                            yT.add(AppUtils.round(Double.valueOf(yt),1));

                            xS.add(Double.valueOf(xvalue));
                            yS.add(AppUtils.round(Double.valueOf(ys),1));

                            if (minY==-201.11)
                            {
                                minY=yt;
                            }
                            // maxSpeed keeps the largest sport-minutes value across samples and
                            // tracks; minY the smallest total-minutes value.
                            maxSpeed = maxSpeed > ys? maxSpeed : ys;

                            minY = minY > yt ? yt : minY;
                            ttmS = 0;
                        }

                    }


                }

                // A closing zero bar just past the last distance ends each series.
                xD.add(Double.valueOf(xvalue+0.1));
                yT.add(Double.valueOf(0));

                xS.add(Double.valueOf(xvalue+0.1));
                yS.add(Double.valueOf(0));

                // avkm is sport minutes per km over the whole track, e.g. 1800000 ms over 6000 m
                // gives 30 / 6 = 5.
                float avkm = tr.getTrackBean().getSportTime()/60/1000/(tr.getTrackBean().getDistance()/1000f);
                LogHolder.getLogger().d(LOG_TAG, "total minutes: "+tr.getTrackBean().getSportTime()/60/1000);
                LogHolder.getLogger().d(LOG_TAG, "distance km: "+tr.getTrackBean().getDistance()/1000f);
                LogHolder.getLogger().d(LOG_TAG, "avkm: "+Math.round(avkm));
                LogHolder.getLogger().d(LOG_TAG, "maxY: "+maxSpeed );
                // The bound becomes the largest per-km value plus 10%, but at most three times the
                // average: with avkm 5, 7 becomes 7.7 and 20 becomes 15.
                maxSpeed = maxSpeed<avkm*3?maxSpeed*1.1:avkm*3;
                LogHolder.getLogger().d(LOG_TAG, "maxY: "+maxSpeed);
                // minY is reset to 0 after each track, so the lower bound computed above does not
                // outlive the loop.
                minY = 0;
                // Total-time series is added before sport-time series, each y list paired with its
                // x list, matching the titles.
                yValues.add(toDoubleArray(yT));
                xValues.add(toDoubleArrayTrackMax(xD, true));

                yValues.add(toDoubleArray(yS));
                xValues.add(toDoubleArrayTrackMax(xS, true));
            }
        }
    }

}
