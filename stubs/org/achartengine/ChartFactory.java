// Stand-in for AChartEngine's org.achartengine.ChartFactory (AChartEngine is not served).
// Builds the chart views and the intents that open a chart full screen in GraphicalActivity.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import unnamed.BigBarRenderer;
import unnamed.CategorySeriesData;
import unnamed.XYDatasetModel;
import unnamed.XYRendererModel;

public class ChartFactory {
	/** Intent extras read by GraphicalActivity. */
	public static final String TITLE = "title";
	public static final String DATASET = "dataset";
	public static final String SERIES = "series";
	public static final String RENDERER = "renderer";

	public static final String LINE = "Line";
	public static final String BAR = "Bar";

	private ChartFactory() {
	}

	public static XYChartView getLineChartView(Context context, XYDatasetModel dataset,
			XYRendererModel renderer) {
		checkParameters(dataset, renderer);
		String[] types = new String[dataset.getSeriesCount()];
		for (int i = 0; i < types.length; i++) {
			types[i] = LINE;
		}
		return new XYChartView(context, dataset, renderer, types);
	}

	/**
	 * types holds "Line" or "Bar" for each series of the dataset, in order.
	 */
	public static XYChartView getCombinedXYChartView(Context context, XYDatasetModel dataset,
			XYRendererModel renderer, String[] types) {
		checkParameters(dataset, renderer);
		if (types == null || types.length != dataset.getSeriesCount()) {
			throw new IllegalArgumentException(
					"Dataset, renderer and types should be not null and the datasets series count should be equal to the types length");
		}
		return new XYChartView(context, dataset, renderer, types);
	}

	public static PieChartView getPieChartView(Context context, CategorySeriesData series,
			BigBarRenderer renderer) {
		checkParameters(series, renderer);
		return new PieChartView(context, series, renderer);
	}

	public static Intent getLineChartIntent(Context context, XYDatasetModel dataset,
			XYRendererModel renderer, String activityTitle) {
		checkParameters(dataset, renderer);
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(DATASET, dataset);
		intent.putExtra(RENDERER, renderer);
		intent.putExtra(TITLE, activityTitle);
		return intent;
	}

	public static Intent getPieChartIntent(Context context, CategorySeriesData series,
			BigBarRenderer renderer, String activityTitle) {
		checkParameters(series, renderer);
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(SERIES, series);
		intent.putExtra(RENDERER, renderer);
		intent.putExtra(TITLE, activityTitle);
		return intent;
	}

	/**
	 * Series k is drawn with series renderer k, so the counts must agree.
	 */
	private static void checkParameters(XYDatasetModel dataset, XYRendererModel renderer) {
		if (dataset == null || renderer == null
				|| dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
			throw new IllegalArgumentException(
					"Dataset and renderer should be not null and should have the same number of series");
		}
	}

	/**
	 * Slice k is drawn with series renderer k, so the counts must agree.
	 */
	private static void checkParameters(CategorySeriesData series, BigBarRenderer renderer) {
		if (series == null || renderer == null
				|| series.getItemCount() != renderer.getSeriesRendererCount()) {
			throw new IllegalArgumentException(
					"Dataset and renderer should be not null and the dataset number of items should be equal to the number of series renderers");
		}
	}
}
