// Stand-in for AChartEngine's org.achartengine.GraphicalActivity (AChartEngine is not served):
// shows the chart an intent from ChartFactory describes, full screen.
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import unnamed.BigBarRenderer;
import unnamed.CategorySeriesData;
import unnamed.XYDatasetModel;
import unnamed.XYRendererModel;

public class GraphicalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String title = extras.getString(ChartFactory.TITLE);
		// With no title this stub keeps the window's title bar, unlike AChartEngine, which then
		// hides it.
		if (title != null) {
			setTitle(title);
		}
		BigBarRenderer renderer = (BigBarRenderer) extras.getSerializable(ChartFactory.RENDERER);
		View view;
		if (extras.containsKey(ChartFactory.SERIES)) {
			view = ChartFactory.getPieChartView(this,
					(CategorySeriesData) extras.getSerializable(ChartFactory.SERIES), renderer);
		} else {
			view = ChartFactory.getLineChartView(this,
					(XYDatasetModel) extras.getSerializable(ChartFactory.DATASET),
					(XYRendererModel) renderer);
		}
		setContentView(view);
	}
}
