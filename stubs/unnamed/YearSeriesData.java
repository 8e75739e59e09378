// Stand-in for AChartEngine's org.achartengine.model.MultipleCategorySeries (AChartEngine is not
// served); the app's charts use it without import, so it lives in package unnamed.
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Categories that each hold several titled values (for example one year split by sport type).
 */
public class YearSeriesData implements Serializable {
	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<String[]> titles = new ArrayList<String[]>();
	private final List<double[]> values = new ArrayList<double[]>();

	public YearSeriesData(String title) {
		this.title = title;
	}

	public synchronized void add(String category, String[] titles, double[] values) {
		this.categories.add(category);
		this.titles.add(titles);
		this.values.add(values);
	}
}
