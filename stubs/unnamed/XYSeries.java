// Stand-in for AChartEngine's org.achartengine.model.XYSeries (AChartEngine is not served); the
// app's charts use it without import, so it lives in package unnamed.
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of (x, y) points, in the order they were added. scaleNumber picks the Y scale the
 * series is drawn against.
 */
public class XYSeries implements Serializable {
	private final String title;
	private final int scaleNumber;
	private final List<Double> xs = new ArrayList<Double>();
	private final List<Double> ys = new ArrayList<Double>();

	public XYSeries(String title) {
		this(title, 0);
	}

	public XYSeries(String title, int scaleNumber) {
		this.title = title;
		this.scaleNumber = scaleNumber;
	}

	public String getTitle() {
		return title;
	}

	public synchronized void add(double x, double y) {
		xs.add(x);
		ys.add(y);
	}

	public synchronized void remove(int index) {
		xs.remove(index);
		ys.remove(index);
	}

	public synchronized void clear() {
		xs.clear();
		ys.clear();
	}

	public synchronized double getX(int index) {
		return xs.get(index);
	}

	public synchronized double getY(int index) {
		return ys.get(index);
	}

	public synchronized int getItemCount() {
		return xs.size();
	}
}
