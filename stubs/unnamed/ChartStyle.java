// Stand-in for AChartEngine's org.achartengine.chart.BarChart.Type (AChartEngine is not served);
// the app's RangeStackedBarChart uses it without import, so it lives in package unnamed.
package unnamed;

public class ChartStyle {

	/** How the bars of several series at one x are placed. */
	public enum style {
		STACKED
	}
}
