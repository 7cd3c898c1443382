/*
 * Shows the user's most recent session. If AppInStance's trialData is null or empty, the title
 * shows a prompt. Otherwise the data goes into a GraphDatas object, which is exposed to
 * progress.html in a WebView as "testhandler", and a summary is built from its average,
 * maxDecrease and averDecrease values. On the first visit a flag is saved in the default
 * preferences and a tips dialog is shown that can open TellMeHow.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

public class Progress extends Activity {
	private final static String TAG = Progress.class.getName();
	/**
	 * Set in each onCreate to the application context; getContext returns null until a Progress
	 * has been created.
	 */
	public static Context my_context;

	public static Context getContext()
	{
		return my_context;
	}


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Check for full screen and set
        if(AppInStance.fullScr)
        {
            // requestWindowFeature must come before setContentView, which is why this block runs
            // first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);     
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.progress); 
        
        Progress.my_context = getApplicationContext();

        // Retrieve the souce instance containing the data
        AppInStance global =  AppInStance.getInstance();
        // Check if the user has run any sessions and update the graph on the page accordingly
        if(global.trialData == null)
    	{
    		TextView title = (TextView)findViewById(R.id.title);
        	title.setText("After meditation return here for your progress");
    	}
        else if(global.trialData.isEmpty())
    	{
    		TextView title = (TextView)findViewById(R.id.title);
        	title.setText("After meditation return here for your progress");
    	}
    	else
    	{
    		// Present the HR graph
    		WebView wv = (WebView)findViewById(R.id.graph); 

    		// The page's script needs JavaScript enabled to use the interface added below.
    		wv.getSettings().setJavaScriptEnabled(true);

    		GraphDatas hr = new GraphDatas(wv);

    		 // The data is loaded before the object is attached and the page is loaded, so it is
    		 // already filled when progress.html runs.
    		 hr.loadDatas(global.trialData);
    		// Connect the HR data to the webview for the page
    		wv.addJavascriptInterface(hr, "testhandler");
    		wv.loadUrl("file:///android_asset/html/progress.html");

            TextView tv = (TextView)findViewById(R.id.summary);
            // Each figure is rounded to the nearest whole number, so 72.6 is shown as 73.
            String summary = 
            		"The graph depicts your average heart rate per minute during your most recent BAM session."+
                    "Your average heart rate during this session was " + 
            		Math.round(hr.average()) + " beats per minute." + 
            		"You showed a maximal decrease of  " + 
            		Math.round(hr.maxDecrease()) + " and average decrease of " + 
            		Math.round(hr.averDecrease()) + " beats per minute during the session.";
    		tv.setText(summary);
    	}
         // Pull up quick tips dialog, only once
         SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(this); 
         // A missing key reads as "notrun", so the dialog shows on the first visit.
         String runOnce =  settings.getString("runonce", "notrun");

         Log.d("RUNONCE", runOnce);
         if(!runOnce.equals("run"))
         {
     		SharedPreferences.Editor e = settings.edit();
     		// mark the dialog as shown
     		e.putString("runonce", "run");
     		// The flag is committed before the dialog appears, so the dialog will not return even
     		// if the user leaves without tapping.
     		e.commit();

     		// Inside the anonymous listener, this refers to the listener, so the activity is
     		// captured here for the Intent.
     		final Progress progress = this;

     		final AlertDialog.Builder dialog = new AlertDialog.Builder(this)
    		.setMessage("Good Try! You can do even better. Read or listen to these tips to see how.")
    		.setPositiveButton(R.string.tellmemore, new DialogInterface.OnClickListener() {
    			// Button to launch to another Activity with a better description on how to SLOW use BAM
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				Intent i = new Intent(progress, TellMeHow.class);
    				progress.startActivity(i);
    			}
    		});
     		dialog.create().show();
         }
    }
}
