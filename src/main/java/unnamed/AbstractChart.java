package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.elderix.mb.android.beans.basic.CItem;
import com.elderix.mb.android.beans.basic.TypeStatistics;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 *
 * This class is an abstract class of template pattern to implement chart.
 *
 */
public abstract class AbstractChart implements NamedChart{
	/**
	 * Tag prefix that the subclasses pass to logging.
	 */
	public static final String PACKAGE_NAME = "com.elderix";
	public static final String CHART_CLASS_NAME = PACKAGE_NAME
			+ ".AbstractChart";

	/**
	 * Subclasses fill these fields in buildChartData. getRender reads minX, maxX and minY as they
	 * stand, so it must run after the series data is built.
	 */
	protected XYDatasetModel dataset;
	protected XYRendererModel renderer;
	protected String[] seriesTitles;
	protected List<double[]> xValues;
	protected List<double[]> yValues;
	/**
	 * The longest track is split into this many distance intervals to get distStep.
	 */
	protected int sampleCount = 100;
	/**
	 * setTrs leaves at most four records here. Entries may be null, and every loop in these
	 * classes skips them.
	 */
	protected ArrayList<TrackRecord> tracks = new ArrayList<TrackRecord>();
	protected double maxX;
	protected double maxY = 0;
	protected double minX;
	protected double minY;
	protected double distStep;
	protected TypeStatistics trackStatistics;
	protected int primaryColor = Color.parseColor("#00FFFF");
	protected int lightColor = Color.parseColor("#E0FFFF");
	protected int backgroundColor = Color.parseColor("#FFFFFF");
	
	protected int darkColor = Color.parseColor("#008B8B");
	
	protected float titleTextSize = 24;
	protected float legendTextSize = 10;
	protected float labelsTextSize = 8;
	protected float smallTextSize = 6;
	
	/**
	 * Builds the renderer for cnt series per track, assuming one track when the list is empty.
	 * Series i takes colorsp[i] and stylesp[i], so num * cnt is bounded by the twelve colors and
	 * the eight styles.
	 */
	public XYRendererModel getRender(int cnt, String title, String xtitle, String ytitle, boolean isBar){
		int[] colorsp = new int[] {Color.parseColor("#FF8497"), darkColor, Color.parseColor("#948D8B"), Color.parseColor("#F59331"),
				Color.parseColor("#00BFC0"), primaryColor, Color.parseColor("#95AC5F"),Color.parseColor("#56ADDB"), Color.parseColor("#73C83C"), Color.parseColor("#E54273"),
				Color.parseColor("#FFD34E"),  Color.parseColor("#2A86D6") };
		
		PointStyle[] stylesp = new PointStyle[] { PointStyle.CIRCLE,
		    	PointStyle.DIAMOND, PointStyle.TRIANGLE, PointStyle.SQUARE, PointStyle.POINT, PointStyle.POINT,PointStyle.POINT, PointStyle.POINT };
		
		int num;
		if(tracks.size()>0){
			num = tracks.size();
		}else{
			num = 1;
		}
		int[] colors = new int[num * cnt];
		PointStyle[] styles = new PointStyle[num * cnt];
		for (int i = 0; i < num*cnt; i++) {
			colors[i]=colorsp[i];
			styles[i]=stylesp[i];
		}

		XYRendererModel m;
		// Bar renderers take no point styles, so only the line path uses the styles array and
		// filled points.
		if(isBar){
		    m = createBarRenderer(colors);
		    m.setBarSpacing(0.5);
		}else{
			m = createRenderer(colors, styles);
			int length = m.getSeriesRendererCount();
			for (int i = 0; i < length; i++) {
				((XYSeriesRenderer) m.getSeriesRendererAt(i)).setFillPoints(true);
			}
		}
		
		// Adds 1% headroom on the right, so 50 km becomes 50.5 km. The field itself is scaled, not
		// a copy.
		maxX *= 1.01;

	    // The Y axis gets 10% extra at both ends: a minY of -440 becomes -484, and a max of 660
	    // becomes 726.
	    applyChartLayout(m, title, xtitle, ytitle, minX, maxX, minY*1.1, getMaxY()* 1.1, Color.LTGRAY,
	    		Color.LTGRAY);
		
		m.setInScroll(true);
		m.setXLabels(20);
		m.setYLabels(10);
		m.setShowGrid(true);
		m.setXLabelsAlign(Paint.Align.RIGHT);
		m.setYLabelsAlign(Paint.Align.RIGHT);
		m.setZoomButtonsVisible(true);
		// Zoom works along X only, so the Y range stays fixed while zooming.
		m.setZoomEnabled(true, false);
		m.setMarginsColor(backgroundColor);
		m.setGridColor(Color.LTGRAY);
	    m.setLabelsColor(Color.DKGRAY);
	    m.setAxesColor(Color.DKGRAY);
	    m.setLabelFormat(NumberFormat.getNumberInstance());
	    m.setXLabelsColor(Color.BLACK);
	    m.setYLabelsColor(0, Color.BLACK);
	    m.setMargins(new int[]{1,50,20,0});
	    m.setAxisTitleTextSize(labelsTextSize);
	    m.setAxisTitleTextSize(labelsTextSize);
	    m.setChartTitleTextSize(labelsTextSize);
	    m.setLabelsTextSize(labelsTextSize);
	    m.setLegendTextSize(labelsTextSize);
	    m.setPointSize((float) 2);
	    m.setShowLegend(true);
	    // Panning and zooming are limited to minX..maxX horizontally and 0..getMaxY() vertically.
	    m.setPanLimits( new double[]{
				minX,
				(maxX),
				0,
				getMaxY()
				});
			m.setZoomLimits( new double[]{
					minX,
					maxX,
					0,getMaxY()
					});
	    
	    
		return m;
	
	
	}
	public XYRendererModel getRender(int cnt, String title, String xtitle, String ytitle)
	{
		return getRender(cnt,title,xtitle,ytitle,false);
		
	}
	
	/**
	 * get the max time of all the tracks
	 * <br>
	 * each one is transformed from ms to min
	 * @return the max sport time in minutes
	 */
	public double getMaxTime() {
		// Gives 0 when there are no non-null tracks. For example, 5,400,000 ms gives 90 min.
		double maxms = 0;
		for (TrackRecord trs : tracks) {
            if(trs!=null && trs.getTrackBean().getSportTime()>maxms){
            	maxms= trs.getTrackBean().getSportTime();
            }
        }
		//ms to min
		return maxms/1000/60;
	}
	
	/**
	 * get max distance of a single track in all tracks (km)
	 * @return double
	 */
	public double getMaxDist(){
		// Track distance is in meters, so 42,195 m gives 42.195 km. Gives 0 for an empty list.
		double maxdist = 0.0f;
		for (TrackRecord trs : tracks) {
            if(trs!=null && trs.getTrackBean().getDistance()>maxdist) {
            	maxdist = trs.getTrackBean().getDistance();
            }
        }
		return (maxdist/1000);
	}
	
	 /**
     * get max sport time in all tracks, transformed from ms to min
     * 
     * @return double
     */
	public double getMaxSpTime(){
		// Gives the same result as getMaxTime.
		double maxsptime = 0.0;
		for (TrackRecord trs : tracks) {
            if(trs!=null && trs.getTrackBean().getSportTime()>maxsptime){
            	maxsptime=trs.getTrackBean().getSportTime();
            }
        }
		return maxsptime/1000/60;
	}
	
	/**
	 * get the key (Y) values (e.g. max spped)
	 * <br>
	 * This method should be implemented in sub class
	 * @return the max Y value
	 */
	public abstract double getMaxY();
	

	/**
	 * Builds an XY multiple time dataset using the provided values.
	 * 
	 * @param titles
	 *            the series titles
	 * @param xValues
	 *            the x values
	 * @param yValues
	 *            the y values
	 * @return the XY multiple time dataset
	 */
	protected XYDatasetModel createXYDataset(String[] titles,
			List<double[]> xValues, List<double[]> yValues) {
		XYDatasetModel dataset = new XYDatasetModel();
		addXYSeries(dataset, titles, xValues, yValues, 0);
		return dataset;
	}

	/**
	 * Adds an XY series to the XY multiple series dataset.
	 * 
	 * @param dataset
	 *            the XY multiple series dataset
	 * @param titles
	 *            the series titles
	 * @param xValues
	 *            the x values
	 * @param yValues
	 *            the y values
	 * @param scaleNumber
	 *            the scale number of the new series
	 */
	public void addXYSeries(XYDatasetModel dataset, String[] titles,
			List<double[]> xValues, List<double[]> yValues, int scaleNumber) {
		// titles.length decides how many series are made. xValues and yValues need at least that
		// many arrays, and each y array needs at least as many values as its x array.
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			XYSeries series = new XYSeries(titles[i], scaleNumber);
			double[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
				// All series made in one call share the same scaleNumber.
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
	}

	/**
	 * Creates an XY multiple series renderer.
	 * 
	 * @param colors
	 *            the series rendering colors
	 * @param styles
	 *            the series point styles
	 * @return the XY multiple series renderers
	 */
	protected XYRendererModel createRenderer(int[] colors,
			PointStyle[] styles) {
		XYRendererModel renderer = new XYRendererModel();
		configureRenderer(renderer, colors, styles);
		return renderer;
	}

	/**
	 * Sets a few of the series renderer settings.
	 * 
	 * @param renderer
	 *            the renderer to set the properties to
	 * @param colors
	 *            the colors
	 * @param styles
	 *            the styles
	 */
	protected void configureRenderer(XYRendererModel renderer,
			 int[] colors, PointStyle[] styles) {
		renderer.setAxisTitleTextSize(16);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		renderer.setPointSize(3f);
		renderer.setMargins(new int[] { 40, 40, 35, 20 });
		// One series renderer is made per color, so styles must be at least as long as colors.
		// Renderers match dataset series by position.
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
	}

    /**
     * Sets a few of the series renderer settings.
     * 
     * @param renderer
     *            the renderer to set the properties to
     * @param title
     *            the chart title
     * @param xTitle
     *            the title for the X axis
     * @param yTitle
     *            the title for the Y axis
     * @param xMin
     *            the minimum value on the X axis
     * @param xMax
     *            the maximum value on the X axis
     * @param yMin
     *            the minimum value on the Y axis
     * @param yMax
     *            the maximum value on the Y axis
     * @param axesColor
     *            the axes color
     * @param labelsColor
     *            the labels color
     */
    protected void applyChartLayout(XYRendererModel renderer,
        String title, String xTitle,
        String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
        int labelsColor) {
      renderer.setChartTitle(title);
      renderer.setXTitle(xTitle);
      renderer.setYTitle(yTitle);
      renderer.setXAxisMin(xMin);
      renderer.setXAxisMax(xMax);
      renderer.setYAxisMin(yMin);
      renderer.setYAxisMax(yMax);
      renderer.setAxesColor(axesColor);
      renderer.setLabelsColor(labelsColor);
    }


	/**
	 * Builds a time multiple dataset using the provided values.
	 * 
	 * @param titles
	 *            the series titles
	 * @param xValues
	 *            the x values
	 * @param yValues
	 *            the y values
	 * @return the XY multiple time dataset
	 */
	protected XYDatasetModel createTimeDataset(String[] titles,
			List<Date[]> xValues, List<double[]> yValues) {
		XYDatasetModel dataset = new XYDatasetModel();
		// The same length rules as addXYSeries apply here, with Date x values.
		final int length = titles.length;
		for (int i = 0; i < length; i++) {
			TimeSeriesData series = new TimeSeriesData(titles[i]);
			Date[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			final int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
		return dataset;
	}
	
	/**
	 * Creates a category series for the provided values.
	 * 
	 * @param title
	 *            the series title
	 * @param values
	 *            the values
	 * @return the category series
	 */
	protected CategorySeriesData createMapSeries(String title, HashMap<String, Double> values) {
		CategorySeriesData series = new CategorySeriesData(title);
		// HashMap iteration order is unspecified, so the order of categories on the chart can
		// differ between maps.
		for (String category : values.keySet()) {
			series.add(category, values.get(category));
		}
		return series;
	}
	
	protected CategorySeriesData createItemSeries(String title, List<CItem> items){
		CategorySeriesData series = new CategorySeriesData(title);
		// Each item's value is the category label and its count is the amount.
		for (CItem itm : items) {
			series.add(itm.getValue(),itm.getCnt());
		}

		return series;
		
	}
	
	protected YearSeriesData createYearSeries(String title, List<String[]> categories, List<double[]> values) {
		// The k-th values array is labelled with year 2007 + k and paired with categories.get(k),
		// so categories needs at least as many entries as values.
		YearSeriesData series = new YearSeriesData(title);
		int k = 0;
		for (double[] value : values) {
			series.add("" + (2007+k), categories.get(k),value);
			k++;
		}
		return series;
	}
	
	
	/**
	 * Creates a bar renderer.
	 * 
	 * @param colors
	 *            the series renderers colors
	 * @return the bar renderer
	 */
	protected BigBarRenderer createBigBarRenderer(int[] colors) {
		BigBarRenderer renderer = new BigBarRenderer();
		renderer.setLabelsTextSize(25);
		renderer.setLegendTextSize(18);
		
		renderer.setMargins(new int[] { 20, 30, 15, 0 });
		// One series renderer per color, matched to dataset series by position.
		for (int color : colors) {
			SeriesRenderer r = new SeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
	

	/**
	 * Builds an XY multiple series dataset using the provided values.
	 * 
	 * @param titles
	 *            the series titles
	 * @param values
	 *            the values
	 * @return the XY multiple series dataset
	 */
	protected XYDatasetModel createCategoryDataset(String[] titles, List<double[]> values) {
		XYDatasetModel dataset = new XYDatasetModel();
		final int length = titles.length;
		for (int i = 0; i < length; i++) {
			CategorySeriesData series = new CategorySeriesData(titles[i]);
			double[] v = values.get(i);
			final int seriesLength = v.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(v[k]);
			}
			dataset.addSeries(series.toXYSeries());
		}
		return dataset;
	}

		/**
	 * Creates a bar renderer.
	 * 
	 * @param colors
	 *            the series renderers colors
	 * @return the bar renderer
	 */
	protected XYRendererModel createBarRenderer(int[] colors) {
		// Bar renderers get no margins or point size here. Callers such as getRender set those
		// afterwards.
		XYRendererModel renderer = new XYRendererModel();
		renderer.setAxisTitleTextSize(16);
		renderer.setChartTitleTextSize(20);
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			SeriesRenderer r = new SeriesRenderer();
			r.setColor(colors[i]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Sets a few of the series renderer settings.
	 * 
	 * @param renderer
	 *            the renderer to set the properties to
	 * @param colors
	 *            the colors
	 */
	protected void configureBars(XYRendererModel renderer, int[] colors) {
		// Renderers are appended to any the renderer already holds.
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			SeriesRenderer r = new SeriesRenderer();
			r.setColor(colors[i]);
			renderer.addSeriesRenderer(r);
		}
		renderer.setBarSpacing(1);
	}
	

	/**
	 * Get a view of the chart to be embedded in another activitiy
	 * 
	 * @param context
	 * @return the chart view
	 */
	public abstract View getChartView(Context context);
	
	/**
	 * data search
	 */
	public abstract void buildChartData();
	

	/**
	 * Keeps at most the first four tracks.
	 */
	public void setTrs(ArrayList<TrackRecord> trs) {
		// A list of more than four is cut to its first four, copied into the current list. A
		// shorter list becomes the field itself, so later changes made by the caller show up here.
		if (trs.size() > 4) {
            tracks.clear();
            for (int i = 0; i <= 3; i++) {
                tracks.add(trs.get(i));
            }
        } else {
            tracks = trs;
        }
	}
	
	protected double[] toDoubleArray(ArrayList<Double> list){
		return toDoubleArrayTrackMax(list, false);
	}
	
	
	/**
	 * When track is true, maxX is raised to the largest value seen and never lowered. A null
	 * element throws NullPointerException on unboxing.
	 */
	protected double[] toDoubleArrayTrackMax(ArrayList<Double> list, boolean track){
		double[] doublelist = new double[list.size()];
		int i=0;
		for(double val : list){
			doublelist[i]=val;
			if(track){
				maxX=maxX<doublelist[i]?doublelist[i]:maxX;
			}
			i++;
		}
		return doublelist;
	}

	public TypeStatistics getStrack() {
		return trackStatistics;
	}

	public void setStrack(TypeStatistics strack) {
		this.trackStatistics = strack;
	}

	/**
	 * Converts the text sizes from sp to pixels.
	 * @param activity 
	 */
	public void setFontSize(Context activity)
	{
		// applyDimension multiplies by the display's scaled density, so a second call would
		// convert values that are already converted. Call it once per instance, and before
		// getRender copies labelsTextSize.
		titleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, titleTextSize, activity.getResources().getDisplayMetrics());
		legendTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, legendTextSize, activity.getResources().getDisplayMetrics()); 
		labelsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, labelsTextSize, activity.getResources().getDisplayMetrics()); 
		smallTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, smallTextSize, activity.getResources().getDisplayMetrics()); 
				
		
	}
	
}
