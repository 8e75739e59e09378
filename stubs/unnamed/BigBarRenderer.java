// Stand-in for AChartEngine's org.achartengine.renderer.DefaultRenderer (AChartEngine is not
// served); the app's charts use it without import, so it lives in package unnamed.
package unnamed;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How a chart is drawn as a whole, holding one series renderer per series (for a pie chart, one per
 * slice). The base of XYRendererModel.
 */
public class BigBarRenderer implements Serializable {
	private final List<SeriesRenderer> seriesRenderers = new ArrayList<SeriesRenderer>();
	private boolean displayValues;
	private boolean showLabels = true;
	private boolean showLegend = true;
	private int labelsColor = Color.LTGRAY;
	private float labelsTextSize = 10;
	private float legendTextSize = 12;
	/** top, left, bottom, right */
	private int[] margins = new int[] { 20, 30, 10, 20 };
	private boolean panEnabled = true;
	private boolean zoomButtonsVisible;
	private boolean zoomEnabled = true;

	public synchronized void addSeriesRenderer(SeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public synchronized SeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public synchronized int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public boolean isDisplayValues() {
		return displayValues;
	}

	public void setDisplayValues(boolean display) {
		this.displayValues = display;
	}

	public boolean isShowLabels() {
		return showLabels;
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsColor(int color) {
		this.labelsColor = color;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsTextSize(float textSize) {
		this.labelsTextSize = textSize;
	}

	public float getLegendTextSize() {
		return legendTextSize;
	}

	public void setLegendTextSize(float textSize) {
		this.legendTextSize = textSize;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setPanEnabled(boolean enabled) {
		this.panEnabled = enabled;
	}

	public void setZoomButtonsVisible(boolean visible) {
		this.zoomButtonsVisible = visible;
	}

	public void setZoomEnabled(boolean enabled) {
		this.zoomEnabled = enabled;
	}
}
