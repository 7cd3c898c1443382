/*
 * Turns a list of MedResult readings into [timestamp, hr] chart points covering the seven days
 * before the newest reading. It then hands them, with padded x-axis limits, to a JavaScript
 * GotGraph function in the given WebView. loadDatas must run before loadCumulGraph because it
 * fills points, xstart and xend. points is never cleared, so each call appends.
 */
package com.misania.tachl.tensiontamer;

import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CumulGraphDatas {

	private JSONArray points;
	private WebView webPortal;
	public  long xend;
	public  long xstart;
	public int week_num;
	private double avg;
	private double maxDec;
	/**
	 * 7*24*3600*1000 = 604,800,000 ms, which still fits the int arithmetic done before widening to
	 * long.
	 */
	public static final long week_duration = 7*24*3600*1000; // in msec
	public static final long chart_duration = 7*24*3600*1000; // in msec
	public static final long chart_step     = 1*24*3600*1000; // in msec
	public static final  boolean average_by_day		= AppInStance.cumul_average_by_day;
	public static final  long hr_treshold			= 0;
	
	public CumulGraphDatas(WebView wv){
		webPortal = wv;
		points = new JSONArray();
	}
	
	public String getGraphTitle(){
		return "Be our guest";
	}
	
	public void loadDatas(ArrayList<MedResult> mr){
		week_num = 0;
		if (( mr != null ) & !average_by_day)
		if ( mr.size() > 0) {
			// The last element is taken as the newest, so the list is expected in ascending time
			// order.
			long end = mr.get(mr.size()-1).timestamp;
			long start = end- week_duration;
			 
			long week_cutoff = end- week_duration;
			// Pads each side by 1,000,000 ms, about 16.7 minutes, so edge points sit inside the
			// axis.
			xend   = end   + 1000*1000;
			xstart = start - 1000*1000  ;						
			if (mr!=null)
				for(int i=0; i < mr.size(); i++){
					boolean c1 = mr.get(i).timestamp >=start;
					boolean c2 = mr.get(i).hr > hr_treshold;
					if ( c1 & c2 ) {
						JSONArray tmp = new JSONArray();
						tmp.put(mr.get(i).timestamp);
						tmp.put(mr.get(i).hr);			
						points.put(tmp);
					}
					
					boolean c3 = mr.get(i).timestamp >= week_cutoff;
					boolean c4 = mr.get(i).hr        >  hr_treshold;
					// week_cutoff equals start and the tests match c1 and c2, so week_num ends as
					// the count of points added in this call.
					if ( c3 & c4 )  
						 week_num++;					
				}			
		}
		if (( mr != null ) & average_by_day)
		if ( mr.size() > 0) {
			long end = mr.get(mr.size()-1).timestamp;
			long start = end- week_duration + 1;
			xend   = end   + 1000*1000;
			xstart = start - 1000*1000 +  CumulGraphDatas.chart_step;
			
			if (mr!=null){
				
				double[] perMinAvg 		 = new double[7];
				long[]   perMinAvgStamp = new long[7];
				int[] numAvg = new int[7];
				for(int i=0; i < 7; i++){
					perMinAvg[i] 		 = 0;
					numAvg[i]   	     = 0;
					perMinAvgStamp[i] = start + ((i+1)*chart_step);
				}
	
				for(int i=0; i < mr.size(); i++){
					boolean c1 = mr.get(i).timestamp >=start;
					boolean c2 = mr.get(i).hr > hr_treshold;
					if ( c1 & c2 ) {
						long temstamp = mr.get(i).timestamp;
						// Because start is end minus a week plus 1 ms, the newest reading gives
						// (week-1)/day = 6, keeping ind within 0..6. Each bucket is stamped at its
						// end.
						int ind = (int) ((temstamp - start)/( chart_duration/7));
						perMinAvg[ind] += mr.get(i).hr;
						numAvg   [ind] += 1;
					}
				}	
				for(int i=0; i < 7; i++)
					if ( numAvg[i]>0){
						JSONArray tmp = new JSONArray();
						tmp.put(String.valueOf(perMinAvgStamp[i]));
						tmp.put((int)(perMinAvg[i]/numAvg[i]));			
						points.put(tmp);
					}
			}
		}
	}
	

	public double average(){
		return avg;
	}
	
	public double maxDecrease(){
		return maxDec;
	}
	
	public void loadCumulGraph(){
		JSONArray arr = new JSONArray();
		JSONObject result = new JSONObject();
		try {
			result.put("data", points);
			result.put("color", "#333333");
			arr.put(result);
		} catch (Exception e) { }
		webPortal.loadUrl("javascript:GotGraph("+arr.toString()+", "+String.valueOf(xstart)+", "+
		String.valueOf(xend)+")");		
	}
}
