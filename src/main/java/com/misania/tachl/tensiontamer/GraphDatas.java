/*
 * Summarises one session's PulsePoint list. Readings are split into time buckets
 * AppInStance.AVER_DUR ms wide, filtered against a running mean, averaged per bucket, and turned
 * into chart points plus three statistics. loadDatas fills points, avg, maxDec and averDec for the
 * getters to read afterwards. loadGraph then sends the series to a JavaScript GotGraph function,
 * so it needs the WebView constructor.
 */
package com.misania.tachl.tensiontamer;

import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphDatas {

	private JSONArray points;
	private WebView webPortal;
	private double avg;
	private double maxDec;
	private double averDec;
	
	public GraphDatas(WebView wv){
		webPortal = wv;
		points = new JSONArray();
	}
	
	public GraphDatas(){
		points = new JSONArray();
	}
	
	public String getGraphTitle(){
		return "Your meditation session results";
	}
	
	public void loadDatas(ArrayList<PulsePoint> hr){
		avg			= 0;
		maxDec      =0;
		if (hr.size() > 0) {
			long time_total = hr.get(hr.size()-1).timestamp - hr.get(0).timestamp;
			long time_start = hr.get(0).timestamp;
			long time_step_size = AppInStance.AVER_DUR;
			if ( AppInStance.AVER_DUR == 0 ) 
				time_step_size  = 1;
			// The division is integral before rounding, so the count is floored: 62999 ms over
			// 6000 ms gives 10 buckets.
			int perMinAvgNum    = (int)Math.round((time_total)/time_step_size);
			
			int cycle_num=0;
			int [] cycle_end = new int [perMinAvgNum+1];		

			for(int i=0; i < perMinAvgNum; i++)
				cycle_end[i+1] = 0;
			
			double[] perMinAvg 		 = new double[perMinAvgNum];
			long[]   perMinAvgStamp = new long[perMinAvgNum];
			PulsePoint point = hr.get(0);
			cycle_end[0] = -1;
			for	(int i=0; i < hr.size(); i++){
				PulsePoint pp = hr.get(i);
				// A reading past the current bucket's end closes that bucket at the previous index
				// and is rechecked. A gap spanning several buckets therefore leaves them empty
				// (start > end). Readings exactly on a boundary stay in the earlier bucket.
				if ( (pp.timestamp - time_start) > (time_step_size * (cycle_num+1)) ){
					cycle_end[cycle_num+1] = i-1;
					cycle_num++;
					i--;
				}
			}
			
			// Closes the last bucket at the final reading when the loop did not. Readings past the
			// last whole step, e.g. at 7000 ms with one 6000 ms bucket, are left out.
			if (cycle_num<perMinAvgNum)
				cycle_end[perMinAvgNum] = hr.size()-1; 
			
			// avg filter params
			int  averBufferSize = 6;
			double averBuffer[] = new double [averBufferSize];
			int    averBufferItems = 0;
			double minR = 0.7;
			double maxR = 1.30;
			for(int i=0; i < averBufferSize; i++)
				 averBuffer[i] = 0;

			 for (int i=1; i < perMinAvgNum+1; i++){
				int nstart = cycle_end[i-1]+1;
				int nend = cycle_end[i];
				if (nstart <=nend ){
					int total_beats=0; 
					int num_beats_data = 0  ;					
					for (int j=nstart; j <= nend; j++){
						if (hr.get(j).heartrate > 0) {
							// The six-slot buffer persists across buckets. The first six positive
							// readings are accepted unconditionally. Later ones count only within
							// 0.7 to 1.3 times the buffer mean, e.g. 49 to 91 for a mean of 70.
							if (averBufferItems < averBufferSize) { // let's add items only until array get filled with initial values
								total_beats += hr.get(j).heartrate;
								num_beats_data ++;		
								
								averBuffer[averBufferItems] = hr.get(j).heartrate;
								averBufferItems++;
							} else {
								// calculate average
								double averVal = 0;
								for (int jj=0; jj < averBufferSize; jj++) {
									averVal += averBuffer[jj];
									if (jj !=0 )   
										averBuffer[jj-1] = averBuffer[jj];
								}
								// The current reading enters the buffer whether or not it passes
								// the range test.
								averBuffer[5] = hr.get(j).heartrate;
								averVal /= averBufferSize;
								if  (( hr.get(j).heartrate > (minR*averVal) ) &&  //if value is too small or too big, skip it
								     ( hr.get(j).heartrate < (maxR*averVal) )	){
									total_beats += hr.get(j).heartrate;
									num_beats_data ++;								
								}
							}
						}
					}

					if (num_beats_data > 0) {
						// Both operands are int, so the average is truncated: 143/2 = 71.
						perMinAvg[i-1] = (total_beats/num_beats_data);

						if  ( i > 1) {
							if (maxDec < (perMinAvg[i-2]-perMinAvg[i-1]) )
								maxDec = perMinAvg[i-2]-perMinAvg[i-1]; 
						}
						
						// Stamps are ms offsets from the session start at each bucket's end, e.g.
						// 6000 for the first.
						perMinAvgStamp[i-1] = i * time_step_size;
					} else {
						// no data - values are zero and BPM num is empty
						perMinAvg[i-1]   = 0;
						perMinAvgStamp[i-1] = i * time_step_size;
					}
				   
				} else {
					// no data - values are zero and counter num is empty
					perMinAvg[i-1]   = 0;
					perMinAvgStamp[i-1] = i * time_step_size;
				}
			 }
			 long timestamp  = hr.get(0).timestamp;
			 int counter_test=0;
			 for (int i=0;i<perMinAvg.length; i++){
				 if (perMinAvg[i] > 0){
					JSONArray tmp = new JSONArray();
					tmp.put(perMinAvgStamp[i]);
					avg += Math.round(perMinAvg[i]);
					if (perMinAvg[i] != 0) counter_test++;
					tmp.put(Math.round(perMinAvg[i]));
					points.put(tmp);
				 }
			 }
			 
			 // Average heartrate calculation!
			 if (counter_test>0)
				 avg = avg/counter_test;
			 else
				 avg = 0;
			 
			 // linear regression calculation
			 double xy_sum = 0, x_sum = 0, y_sum = 0, x2_sum = 0; 
			 int counter_test2=0;
			 for (int i=0;i<perMinAvg.length; i++){
				 if (perMinAvg[i] > 0){
					 xy_sum += perMinAvg[i] * perMinAvgStamp[i];
					 x_sum += perMinAvgStamp[i];
					 x2_sum += perMinAvgStamp[i] * perMinAvgStamp[i];
					 y_sum += perMinAvg[i];
					 counter_test2++;
				 }
			 }
			 
			 if (counter_test2 > 1) {
				 // Least-squares slope of bucket average against stamp, in bpm per ms, negated and
				 // scaled to bpm per minute, so a falling heart rate gives a positive value.
				 averDec = - (counter_test2 *xy_sum-x_sum*y_sum)/(counter_test2 *x2_sum - (x_sum*x_sum) )*60*1000;
			 } else
				 averDec = 0;
				 
			 // Converts the largest drop between consecutive buckets to per minute: a 3 bpm drop
			 // over 6000 ms becomes 30.
			 maxDec = maxDec*60*1000/time_step_size;
			 
		}
	}
	

	public double average(){
		return avg;
	}
	
	public double maxDecrease(){
		return maxDec;
	}
	
	public double averDecrease(){
		return averDec;
	}
	
	public void loadGraph(){
		JSONArray arr = new JSONArray();
		JSONObject result = new JSONObject();
		JSONArray lines;
		JSONArray pointsopt;
		try {
			result.put("data", points);
			lines = getLineOptionsJSON();
			result.put("lines", lines);
			pointsopt = getPointOptionsJSON();
			result.put("points", pointsopt);
			arr.put(result);
		} catch (Exception e) { }
		webPortal.loadUrl("javascript:GotGraph("+arr.toString()+")");
	}
	
	private JSONArray getPointOptionsJSON(){
		JSONArray pointOption = new JSONArray();
		pointOption.put("show");
		pointOption.put(true);
		return pointOption;
	}
	
	private JSONArray getLineOptionsJSON(){
		JSONArray lineOption = new JSONArray();
		lineOption.put("show");
		lineOption.put(true);
		return lineOption;
	}
}
