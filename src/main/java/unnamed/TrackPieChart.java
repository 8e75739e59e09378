/*
 * Draws a pie chart from a list of CItem entries, colouring each slice by its position in the
 * list. The constructor stores the list and builds pieRenderer at once. execute and getChartView
 * then only turn the items into a series and pass it to ChartFactory with that renderer. Errors in
 * either path are logged and give a null result.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.elderix.mb.android.beans.basic.CItem;
import com.elderix.mb.android.utils.AppUtils;

import org.achartengine.ChartFactory;

import java.util.List;

/**
 * Pie chart of track statistics.
 */
public class TrackPieChart extends AbstractChart {
  BigBarRenderer pieRenderer;
  List<CItem> cItems;

  public TrackPieChart(List<CItem> citems) {
    this.cItems = citems;
    // This runs during construction, so the list must already be filled. Colours are picked once
    // here from the list size at that moment.
    buildChartData();
  }

  public String getName() {
    return "Track Statistics";
  }

  /**
   * Returns the chart description.
   * 
   * @return the chart description
   */
  public String getDesc() {
    return "Track Statistics";
  }

  /**
   * Executes the chart.
   * 
   * @param context the context
   * @return the built intent
   */
  @Override
  public Intent execute(Context context) {
    Intent intent = null;
    try {
      intent = ChartFactory.getPieChartIntent(context, createItemSeries(getName(), cItems), pieRenderer, "Budget");
    } catch (Exception e) {
      AppUtils.logStackTrace(e, "com.elderix.AbstractChart");
    }
    return intent;
  }

  @Override
  public double getMaxY() {
    return 0;
  }

  @Override
  public View getChartView(Context context) {
    View v = null;
    try {
      setFontSize(context);
      v = ChartFactory.getPieChartView(context, createItemSeries(getName(), cItems), pieRenderer);
    } catch (Exception e) {
      AppUtils.logStackTrace(e, "com.elderix.AbstractChart");
    }
    return v;

  }

  @Override
  public void buildChartData() {
    // An empty list returns early and leaves pieRenderer unset.
    if (cItems.size() == 0) {
      return;
    }
    int[] allColors = new int[]{Color.parseColor("#56ADDB"), Color.parseColor("#FF8497"),
        Color.parseColor("#95AC5F"), primaryColor, Color.parseColor("#95AC5F"), Color.parseColor("#F59331"), Color.parseColor("#948D8B"), Color.parseColor("#73C83C"), Color
            .parseColor("#FFD34E"), Color.parseColor("#E54273"), Color.parseColor("#2A86D6"), Color.parseColor("#2A86D6"), Color.parseColor("#00BFC0")};
    // Slice i takes allColors[i], which has 13 entries, so a list of 14 or more items throws
    // ArrayIndexOutOfBoundsException here.
    int[] colors = new int[cItems.size()];
    for (int i = 0; i < cItems.size(); i++) {
      colors[i] = allColors[i];
    }
    pieRenderer = createBigBarRenderer(colors);
    pieRenderer.setZoomButtonsVisible(false);
    pieRenderer.setZoomEnabled(false);
    pieRenderer.setDisplayValues(true);
    pieRenderer.setShowLabels(false);
    pieRenderer.setLabelsTextSize(titleTextSize);
    pieRenderer.setLabelsColor(Color.DKGRAY);
    pieRenderer.setPanEnabled(false);
    // Only the first series renderer is tuned; gradient colours are set but gradient drawing stays
    // off.
    SeriesRenderer r = pieRenderer.getSeriesRendererAt(0);
    r.setGradientEnabled(false);
    r.setGradientStart(0, Color.BLUE);
    r.setGradientStop(0, Color.GREEN);
    r.setHighlighted(true);
    r.setDisplayChartValues(true);
    return;
  }
}
