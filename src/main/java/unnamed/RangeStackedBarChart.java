/*
 * Chart type named by the TYPE string, built with the STACKED style through BaseChart; its
 * package-private constructor limits creation to this package.
 */
package unnamed;

public class RangeStackedBarChart extends BaseChart {
    public static final String TYPE = "RangeStackedBar";

    RangeStackedBarChart() {
        super(ChartStyle.style.STACKED);
    }

    @Override
    public String getChartType() {
        return TYPE;
    }
}
