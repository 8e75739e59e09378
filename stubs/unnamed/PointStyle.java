// Stand-in for AChartEngine's org.achartengine.chart.PointStyle (AChartEngine is not served); the
// app's charts use it without import, so it lives in package unnamed.
package unnamed;

/**
 * The mark drawn at each point of a line series.
 */
public enum PointStyle {
	CIRCLE, DIAMOND, TRIANGLE, SQUARE, POINT
}
