// Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer (AChartEngine is not
// served); the app's charts use it without import, so it lives in package unnamed.
package unnamed;

import android.graphics.Color;

import java.io.Serializable;

/**
 * How one series (or one pie slice) is drawn.
 */
public class SeriesRenderer implements Serializable {
	private int color = Color.BLUE;
	private boolean displayChartValues;
	private float chartValuesTextSize = 10;
	private boolean gradientEnabled;
	private double gradientStartValue;
	private int gradientStartColor;
	private double gradientStopValue;
	private int gradientStopColor;
	private boolean highlighted;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		this.displayChartValues = display;
	}

	public float getChartValuesTextSize() {
		return chartValuesTextSize;
	}

	public void setChartValuesTextSize(float textSize) {
		this.chartValuesTextSize = textSize;
	}

	public void setGradientEnabled(boolean enabled) {
		this.gradientEnabled = enabled;
	}

	public void setGradientStart(double value, int color) {
		this.gradientStartValue = value;
		this.gradientStartColor = color;
	}

	public void setGradientStop(double value, int color) {
		this.gradientStopValue = value;
		this.gradientStopColor = color;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
