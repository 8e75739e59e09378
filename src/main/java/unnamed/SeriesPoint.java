/*
 * Holds one chart point, located by series index and point index, with its x value and value. The
 * constructor sets all four fields and getters only read them.
 */
package unnamed;

public class SeriesPoint {
    private int seriesIndex;
    private int pointIndex;
    private double xValue;
    private double value;

    public SeriesPoint(int seriesIndex, int pointIndex, double xValue, double value) {
        this.seriesIndex = seriesIndex;
        this.pointIndex = pointIndex;
        this.xValue = xValue;
        this.value = value;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
