// Stand-in for AChartEngine's org.achartengine.chart.BarChart (AChartEngine is not served); the
// app's RangeStackedBarChart extends it without import, so it lives in package unnamed.
package unnamed;

/**
 * A bar chart of a given bar style; subclasses name their chart type.
 */
public abstract class BaseChart {
	protected final ChartStyle.style style;

	protected BaseChart(ChartStyle.style style) {
		this.style = style;
	}

	public abstract String getChartType();
}
