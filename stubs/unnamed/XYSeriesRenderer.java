// Stand-in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer (AChartEngine is not
// served); the app's charts use it without import, so it lives in package unnamed.
package unnamed;

/**
 * A series renderer for line series: adds the mark drawn at each point.
 */
public class XYSeriesRenderer extends SeriesRenderer {
	private PointStyle pointStyle = PointStyle.POINT;
	private boolean fillPoints;

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle style) {
		this.pointStyle = style;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fill) {
		this.fillPoints = fill;
	}
}
