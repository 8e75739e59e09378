// Stand-in for AChartEngine's org.achartengine.GraphicalView showing a pie chart (AChartEngine is
// not served). It draws one slice per category value, sized by its share of the total, with
// optional labels and values and a legend.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import unnamed.BigBarRenderer;
import unnamed.CategorySeriesData;

/**
 * Unlike AChartEngine's GraphicalView, this view handles no touch, so a pie cannot be zoomed,
 * panned or clicked.
 */
public class PieChartView extends View {
	private final CategorySeriesData series;
	private final BigBarRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieChartView(Context context, CategorySeriesData series, BigBarRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	public CategorySeriesData getSeries() {
		return series;
	}

	public BigBarRenderer getRenderer() {
		return renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int[] margins = renderer.getMargins();
		int count = series.getItemCount();
		float legendHeight = renderer.isShowLegend() && count > 0 ? renderer.getLegendTextSize() * 1.5f : 0;
		RectF area = new RectF(margins[1], margins[0], width - margins[3],
				height - margins[2] - legendHeight);
		double total = 0;
		for (int i = 0; i < count; i++) {
			total += series.getValue(i);
		}
		if (area.width() > 0 && area.height() > 0 && total > 0) {
			// The radius is 0.4 of the area's shorter side, with no scale applied; AChartEngine
			// uses 0.35 times the renderer's scale.
			float radius = Math.min(area.width(), area.height()) / 2 * 0.8f;
			float cx = area.centerX();
			float cy = area.centerY();
			RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
			float start = 0;
			paint.setTextSize(renderer.getLabelsTextSize());
			for (int i = 0; i < count; i++) {
				float sweep = (float) (series.getValue(i) / total * 360);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(renderer.getSeriesRendererAt(i).getColor());
				canvas.drawArc(oval, start, sweep, true, paint);
				double middle = Math.toRadians(start + sweep / 2);
				float cos = (float) Math.cos(middle);
				float sin = (float) Math.sin(middle);
				paint.setColor(renderer.getLabelsColor());
				if (renderer.isShowLabels()) {
					paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
					// Labels below the centre hang from their anchor, so they clear the slice.
					canvas.drawText(series.getCategory(i), cx + cos * radius * 1.05f,
							cy + sin * radius * 1.05f + Math.max(0, sin) * renderer.getLabelsTextSize(), paint);
				}
				if (renderer.isDisplayValues()) {
					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(XYChartView.formatLabel(series.getValue(i), null),
							cx + cos * radius * 0.6f, cy + sin * radius * 0.6f, paint);
				}
				start += sweep;
			}
		}
		if (legendHeight > 0) {
			String[] titles = new String[count];
			int[] colors = new int[count];
			for (int i = 0; i < count; i++) {
				titles[i] = series.getCategory(i);
				colors[i] = renderer.getSeriesRendererAt(i).getColor();
			}
			XYChartView.drawLegend(canvas, paint, titles, colors, margins[1],
					height - legendHeight / 4, renderer.getLegendTextSize(),
					renderer.getLabelsColor());
		}
	}
}
