/*
 * Plots, for each of up to four tracks, the average elevation over fixed distance buckets against
 * cumulative distance, together with running totals of ascent and descent. buildChartData fixes
 * the order: series titles, a lower Y bound from the tracks' descent totals, waypoint sampling,
 * dataset assembly, and finally the shared renderer from AbstractChart. Sampling and getMaxY write
 * the inherited maxX, minY and maxY fields, which getRender then reads for the axis, pan and zoom
 * limits. execute and getChartView both rebuild the data before passing dataset and renderer to
 * the achartengine ChartFactory.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elderix.mb.android.beans.basic.Waypoint_bean;
import com.elderix.mb.android.utils.AppUtils;

import java.util.ArrayList;

/**
 *
 * This chart shows the elevation vs distance of a track with cumulative ascent and descent
 *
 */
public class DistEleChart extends AbstractChart{
	
	public static final String PACKAGE_NAME2 = AbstractChart.PACKAGE_NAME;
	public static final String CHART_CLASS_NAME2 = PACKAGE_NAME2
			+ ".DistEleChart";
	
	/**
	 * Data is rebuilt on each call; if the factory throws, the error is logged and null is
	 * returned.
	 */
	@Override
	public Intent execute(Context context) {
		buildChartData();
		Intent intent=null;
		try {			
			intent = org.achartengine.ChartFactory.getLineChartIntent(context,	dataset, renderer, "高度变化");
			
		} catch (Exception e) {
			AppUtils.logStackTrace(e, CHART_CLASS_NAME2);
		}
		return intent;
	}
	
	
	@Override
	public View getChartView(Context context) {
		View v=null;
		try {
			setFontSize(context);
			buildChartData();
			 v=org.achartengine.ChartFactory.getLineChartView(context, dataset, renderer);
			
		
		} catch (Exception e) {
			AppUtils.logStackTrace(e, CHART_CLASS_NAME2);
		}
		return v;
	}
	
	
	@Override
	public void buildChartData() {

		// computeMinElevation must come before sampling, which can only lower minY further, and
		// getRender must come last because it reads the bounds that sampling sets.
		fillSeriesTitles();
		this.computeMinElevation();
		buildSeriesData();
		dataset = createXYDataset(seriesTitles, xValues, yValues);

		renderer = getRender(3, " ","距离(公里)","高度(米)");
		
	}
	
	/**
	 * Writes three titles per non-null track, in the same order as the three y arrays per track
	 * from buildSeriesData; with no tracks, seriesTitles is left unchanged.
	 */
	void fillSeriesTitles(){
		if(tracks.size()!=0)
		{
		    this.seriesTitles = new String[tracks.size()*3];
			int i =0;
		    String xvar,ylabel;
		    xvar = ""; 
		    ylabel ="";

		    for(TrackRecord trs : tracks)
		    {
                if(trs!=null)
                {
                    seriesTitles[i]= xvar+ylabel+"高度";
                    i++;
                    seriesTitles[i]=  xvar+ylabel+"累积升高";
                    i++;
                    seriesTitles[i]= xvar+ylabel+"累积下降";
                    i++;
                }
		    }
		}
	}
			

	/**
	 * Lifts maxY to the largest ascent total, adds 10% and doubles the result when it is below
	 * 500; e.g. maxY 300 with eUpDist 200 gives 330, then 660. The result is stored back in maxY,
	 * so each call scales the previous value.
	 */
	@Override
	public double getMaxY(){
		double tmp = 0.0;


		for(TrackRecord trs : tracks)
		{
		   if(trs!=null && trs.getTrackBean().geteUpDist() > tmp ){
			   tmp = trs.getTrackBean().geteUpDist();
		   }
	    }
		
		
		maxY = maxY<tmp?tmp:maxY;
		maxY *= 1.1;
		if(maxY<500){
			maxY *=2;
		}
		return maxY;

	}
	
	/**
	 * Same scaling for the lower bound, starting from the most negative eDownDist (0 if none is
	 * negative): -120 becomes -132, then -264.
	 */
	void computeMinElevation(){

		double tmp = 0.0;
		


		for(TrackRecord trs : tracks)
		{
		   if(trs!=null && trs.getTrackBean().geteDownDist()<tmp ){
			   tmp = trs.getTrackBean().geteDownDist();
		   }
	    }
		
		minY = minY>tmp?tmp:minY;
		minY *=1.1;
		if(Math.abs((minY))<500){
			minY *=2;
		}
		
	}
	
	void buildSeriesData() {
	
		xValues = new ArrayList<double[]>();
		// Twice maxDist/sampleCount km, so the longest track gives about 50 buckets; a 10 km track
		// gives a 0.2 km step.
		distStep = getMaxDist()/sampleCount *2.0;
		yValues = new ArrayList<double[]>();

        double xvalue;
        int index = 0;
        for (TrackRecord trs : tracks) {
            if(trs!=null){
                ArrayList<Waypoint_bean> wblist = new ArrayList<Waypoint_bean>();
                for (Waypoint_bean wb : trs.getTrackBean().getTrkseg()) {
                	
                	if(wb!=null && (wb.getEled()!=0 || wb.getElevation()!=0)){
                		wblist.add(wb);
                	}
				}

				ArrayList<Double> downtemp = new ArrayList<Double>();
				ArrayList<Double> uptemp = new ArrayList<Double>();
				ArrayList<Double> eletemp = new ArrayList<Double>();
				ArrayList<Double> xdowntemp = new ArrayList<Double>();
                ArrayList<Double> xeletemp = new ArrayList<Double>();
                
                double dist = 0.0;
                double starttime = 0.0;
                double startdist = 0.0;
                
                double ele = 0.0;
				double up = 0.0;
				double down = 0.0;
				double elecount = 0.0;
				
				
                for (int i =0; i< wblist.size(); i++) {
                	// Skips a waypoint timed before its list neighbour, even if that neighbour was
                	// itself skipped.
                	if(i>0 && wblist.get(i).getTime()<wblist.get(i-1).getTime() ){
                		LogHolder.getLogger().d(PACKAGE_NAME2, CHART_CLASS_NAME2 +" Duplicated WB, dropped.");
                		continue;
                	}
                	Waypoint_bean wb = wblist.get(i);
                	index++;
                    
                    starttime  = (double) trs.getTrackBean().getStartTime();            	
                    startdist = wblist.get(i).getDistance();
					
                    xvalue = wb.getSumDist()/1000.0;

                    
                    // dist and the elevation sum reset per bucket; up and down never reset, so
                    // they form running totals.
                    dist += (double)(wb.getDistance()/1000.0f);
                    ele += (double)wb.getElevation();
                    elecount ++;
                    if(wb.getEled()>0)
                    {
                    	up += wb.getEled();
                    }
                    if(wb.getEled()<0)
                    {
                    	down += wb.getEled();
                    }
                   
                    // emit a sample every distStep km and at the last waypoint
    				if(dist >= distStep  || i==wblist.size()-1){
    					if(i==wblist.size()-1){
    						LogHolder.getLogger().d(PACKAGE_NAME2, " it is here ");
    					}
            			xeletemp.add(xvalue);
                		eletemp.add(ele/elecount);
                		maxY = maxY<ele/elecount?ele/elecount:maxY;
                		minY = minY<ele/elecount?minY:ele/elecount;
            		
                		ele = 0;
                		elecount = 0;
                		dist = 0;
                		
            			xdowntemp.add(xvalue);
            			downtemp.add(down);
            			uptemp.add(up);

    				}

                   
                }
				
				yValues.add(toDoubleArray(eletemp));
				yValues.add(toDoubleArray(uptemp));
				yValues.add(toDoubleArray(downtemp));
				// With true, the first two x conversions also raise maxX to the furthest distance;
				// xeletemp and xdowntemp hold identical values because they grow together.
				xValues.add(toDoubleArrayTrackMax(xeletemp,true));
				xValues.add(toDoubleArrayTrackMax(xdowntemp,true));
				xValues.add(toDoubleArray(xdowntemp));
            }
        }



	}

}
