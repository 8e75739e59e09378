// Stand-in for AChartEngine's org.achartengine.GraphicalView showing a line, bar or combined XY
// chart (AChartEngine is not served). It draws the held series plainly: axes, grid, labels,
// titles, a legend, lines with point marks and bars, scaled to the view. No pan or zoom.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.text.NumberFormat;

import unnamed.PointStyle;
import unnamed.SeriesRenderer;
import unnamed.XYDatasetModel;
import unnamed.XYRendererModel;
import unnamed.XYSeries;
import unnamed.XYSeriesRenderer;

public class XYChartView extends View {
	private final XYDatasetModel dataset;
	private final XYRendererModel renderer;
	private final String[] types;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * types holds ChartFactory.LINE or ChartFactory.BAR for each series.
	 */
	public XYChartView(Context context, XYDatasetModel dataset, XYRendererModel renderer,
			String[] types) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.types = types;
	}

	public XYDatasetModel getDataset() {
		return dataset;
	}

	public XYRendererModel getRenderer() {
		return renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int[] margins = renderer.getMargins();
		if (renderer.getMarginsColor() != 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getMarginsColor());
			canvas.drawRect(0, 0, width, height, paint);
		}
		int count = dataset.getSeriesCount();
		// The margins hold the axis labels and titles; the legend runs below the bottom margin.
		float legendHeight = renderer.isShowLegend() && count > 0 ? renderer.getLegendTextSize() * 1.5f : 0;
		String title = renderer.getChartTitle();
		float titleHeight = title != null && title.trim().length() > 0 ? renderer.getChartTitleTextSize() * 1.5f : 0;
		RectF plot = new RectF(margins[1], margins[0] + titleHeight, width - margins[3],
				height - margins[2] - legendHeight);
		if (plot.width() <= 0 || plot.height() <= 0) {
			return;
		}

		// Bounds left unset in the renderer are taken from the data.
		double minX = renderer.getXAxisMin();
		double maxX = renderer.getXAxisMax();
		double minY = renderer.getYAxisMin();
		double maxY = renderer.getYAxisMax();
		for (int i = 0; i < count; i++) {
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				double x = series.getX(k);
				double y = series.getY(k);
				minX = Double.isNaN(renderer.getXAxisMin()) && !(minX <= x) ? x : minX;
				maxX = Double.isNaN(renderer.getXAxisMax()) && !(maxX >= x) ? x : maxX;
				minY = Double.isNaN(renderer.getYAxisMin()) && !(minY <= y) ? y : minY;
				maxY = Double.isNaN(renderer.getYAxisMax()) && !(maxY >= y) ? y : maxY;
			}
		}
		if (Double.isNaN(minX) || Double.isNaN(minY)) {
			minX = 0;
			maxX = 1;
			minY = 0;
			maxY = 1;
		}
		if (maxX <= minX) {
			maxX = minX + 1;
		}
		if (maxY <= minY) {
			maxY = minY + 1;
		}
		double xScale = plot.width() / (maxX - minX);
		double yScale = plot.height() / (maxY - minY);

		drawGridAndLabels(canvas, plot, minX, maxX, minY, maxY, xScale, yScale);
		drawTitles(canvas, plot, width);

		canvas.save();
		canvas.clipRect(plot);
		int barCount = 0;
		int maxBarItems = 1;
		for (int i = 0; i < count; i++) {
			if (ChartFactory.BAR.equals(types[i])) {
				barCount++;
				maxBarItems = Math.max(maxBarItems, dataset.getSeriesAt(i).getItemCount());
			}
		}
		// Bars of several series at one x stand side by side within one group.
		float groupWidth = (float) (plot.width() / maxBarItems / (1 + renderer.getBarSpacing()));
		float barWidth = barCount > 0 ? groupWidth / barCount : 0;
		float baseline = (float) (plot.bottom - (Math.min(Math.max(0, minY), maxY) - minY) * yScale);
		int barIndex = 0;
		for (int i = 0; i < count; i++) {
			XYSeries series = dataset.getSeriesAt(i);
			SeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			int n = series.getItemCount();
			float[] xs = new float[n];
			float[] ys = new float[n];
			for (int k = 0; k < n; k++) {
				xs[k] = (float) (plot.left + (series.getX(k) - minX) * xScale);
				ys[k] = (float) (plot.bottom - (series.getY(k) - minY) * yScale);
			}
			paint.setColor(seriesRenderer.getColor());
			if (ChartFactory.BAR.equals(types[i])) {
				paint.setStyle(Paint.Style.FILL);
				for (int k = 0; k < n; k++) {
					float left = xs[k] - groupWidth / 2 + barIndex * barWidth;
					canvas.drawRect(left, Math.min(ys[k], baseline), left + barWidth,
							Math.max(ys[k], baseline), paint);
				}
				barIndex++;
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				if (n > 1) {
					Path path = new Path();
					path.moveTo(xs[0], ys[0]);
					for (int k = 1; k < n; k++) {
						path.lineTo(xs[k], ys[k]);
					}
					canvas.drawPath(path, paint);
				}
				if (seriesRenderer instanceof XYSeriesRenderer) {
					for (int k = 0; k < n; k++) {
						drawPoint(canvas, (XYSeriesRenderer) seriesRenderer, xs[k], ys[k]);
					}
				}
				paint.setStrokeWidth(0);
			}
			if (seriesRenderer.isDisplayChartValues()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(seriesRenderer.getChartValuesTextSize());
				paint.setTextAlign(Paint.Align.CENTER);
				for (int k = 0; k < n; k++) {
					canvas.drawText(formatLabel(series.getY(k), renderer.getLabelFormat()), xs[k],
							ys[k] - 4, paint);
				}
			}
		}
		canvas.restore();

		if (legendHeight > 0) {
			String[] titles = new String[count];
			int[] colors = new int[count];
			for (int i = 0; i < count; i++) {
				titles[i] = dataset.getSeriesAt(i).getTitle();
				colors[i] = renderer.getSeriesRendererAt(i).getColor();
			}
			drawLegend(canvas, paint, titles, colors, margins[1], height - legendHeight / 4,
					renderer.getLegendTextSize(), renderer.getLabelsColor());
		}
	}

	private void drawGridAndLabels(Canvas canvas, RectF plot, double minX, double maxX,
			double minY, double maxY, double xScale, double yScale) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(renderer.getLabelsTextSize());
		double step = niceStep(maxX - minX, renderer.getXLabels());
		for (double x = Math.ceil(minX / step) * step; x <= maxX; x += step) {
			float px = (float) (plot.left + (x - minX) * xScale);
			if (renderer.isShowGrid()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(px, plot.top, px, plot.bottom, paint);
			}
			paint.setColor(renderer.getXLabelsColor());
			paint.setTextAlign(renderer.getXLabelsAlign());
			canvas.drawText(formatLabel(x, renderer.getLabelFormat()), px,
					plot.bottom + renderer.getLabelsTextSize() + 2 + renderer.getXLabelsPadding(), paint);
		}
		step = niceStep(maxY - minY, renderer.getYLabels());
		for (double y = Math.ceil(minY / step) * step; y <= maxY; y += step) {
			float py = (float) (plot.bottom - (y - minY) * yScale);
			if (renderer.isShowGrid()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(plot.left, py, plot.right, py, paint);
			}
			paint.setColor(renderer.getYLabelsColor(0));
			paint.setTextAlign(renderer.getYLabelsAlign());
			canvas.drawText(formatLabel(y, renderer.getLabelFormat()), plot.left - 4,
					py + renderer.getLabelsTextSize() / 3, paint);
		}
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
	}

	private void drawTitles(Canvas canvas, RectF plot, int width) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(renderer.getLabelsColor());
		if (renderer.getChartTitle() != null) {
			paint.setTextSize(renderer.getChartTitleTextSize());
			canvas.drawText(renderer.getChartTitle(), width / 2f,
					renderer.getMargins()[0] + renderer.getChartTitleTextSize(), paint);
		}
		paint.setTextSize(renderer.getAxisTitleTextSize());
		if (renderer.getXTitle() != null) {
			canvas.drawText(renderer.getXTitle(), plot.centerX(), plot.bottom + renderer.getLabelsTextSize()
					+ renderer.getAxisTitleTextSize() + 4 + renderer.getXLabelsPadding(), paint);
		}
		if (renderer.getYTitle() != null) {
			canvas.save();
			canvas.rotate(-90, renderer.getAxisTitleTextSize(), plot.centerY());
			canvas.drawText(renderer.getYTitle(), renderer.getAxisTitleTextSize(), plot.centerY(), paint);
			canvas.restore();
		}
	}

	private void drawPoint(Canvas canvas, XYSeriesRenderer seriesRenderer, float x, float y) {
		float size = renderer.getPointSize();
		paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
		PointStyle style = seriesRenderer.getPointStyle();
		if (style == PointStyle.CIRCLE) {
			canvas.drawCircle(x, y, size, paint);
		} else if (style == PointStyle.SQUARE) {
			canvas.drawRect(x - size, y - size, x + size, y + size, paint);
		} else if (style == PointStyle.TRIANGLE || style == PointStyle.DIAMOND) {
			Path path = new Path();
			path.moveTo(x, y - size);
			if (style == PointStyle.DIAMOND) {
				path.lineTo(x + size, y);
				path.lineTo(x, y + size);
				path.lineTo(x - size, y);
			} else {
				path.lineTo(x + size, y + size);
				path.lineTo(x - size, y + size);
			}
			path.close();
			canvas.drawPath(path, paint);
		} else {
			canvas.drawPoint(x, y, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * A step of 1, 2 or 5 times a power of ten that splits range into at most about count parts.
	 */
	static double niceStep(double range, int count) {
		double raw = range / Math.max(1, count);
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double fraction = raw / magnitude;
		if (fraction <= 1) {
			return magnitude;
		} else if (fraction <= 2) {
			return 2 * magnitude;
		} else if (fraction <= 5) {
			return 5 * magnitude;
		}
		return 10 * magnitude;
	}

	/**
	 * With no format, whole numbers lose their ".0", as in AChartEngine.
	 */
	static String formatLabel(double value, NumberFormat format) {
		if (format != null) {
			return format.format(value);
		}
		if (value == Math.round(value)) {
			return Math.round(value) + "";
		}
		return value + "";
	}

	/**
	 * One colour square and title per entry, left to right from x along the baseline y.
	 */
	static void drawLegend(Canvas canvas, Paint paint, String[] titles, int[] colors, float x, float y,
			float textSize, int textColor) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		float box = textSize * 0.8f;
		for (int i = 0; i < titles.length; i++) {
			String title = titles[i] == null ? "" : titles[i];
			paint.setColor(colors[i]);
			canvas.drawRect(x, y - box, x + box, y, paint);
			x += box + 4;
			paint.setColor(textColor);
			canvas.drawText(title, x, y, paint);
			x += paint.measureText(title) + textSize;
		}
	}
}
