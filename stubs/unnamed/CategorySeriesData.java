// Stand-in for AChartEngine's org.achartengine.model.CategorySeries (AChartEngine is not served);
// the app's charts use it without import, so it lives in package unnamed.
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Named values, one per category, in the order they were added (the slices of a pie chart).
 */
public class CategorySeriesData implements Serializable {
	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeriesData(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public synchronized void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	/**
	 * A value without a category is named by its position, as AChartEngine does.
	 */
	public synchronized void add(double value) {
		add(categories.size() + "", value);
	}

	public synchronized String getCategory(int index) {
		return categories.get(index);
	}

	public synchronized double getValue(int index) {
		return values.get(index);
	}

	public synchronized int getItemCount() {
		return values.size();
	}

	/**
	 * The values as points 1, 2, 3, ... on the X axis.
	 */
	public synchronized XYSeries toXYSeries() {
		XYSeries series = new XYSeries(title);
		for (int k = 0; k < values.size(); k++) {
			series.add(k + 1, values.get(k));
		}
		return series;
	}
}
