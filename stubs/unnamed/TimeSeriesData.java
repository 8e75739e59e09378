// Stand-in for AChartEngine's org.achartengine.model.TimeSeries (AChartEngine is not served); the
// app's charts use it without import, so it lives in package unnamed.
package unnamed;

import java.util.Date;

/**
 * An XYSeries whose x values are dates, kept as milliseconds since the epoch.
 */
public class TimeSeriesData extends XYSeries {

	public TimeSeriesData(String title) {
		super(title);
	}

	public synchronized void add(Date x, double y) {
		super.add(x.getTime(), y);
	}
}
