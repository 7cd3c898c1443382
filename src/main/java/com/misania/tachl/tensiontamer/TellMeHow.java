/*
 * Hosts the main HTML page in a themed WebView. The theme is read once from default preferences in
 * onCreate and applied to the page after each load, and .mp3 links are played by a separate
 * MediaPlayer. The WebAppInterface built here owns the five bridge audio tracks, and onPause stops
 * them. The back key is handed to the page's backPressed script instead of closing the activity.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TellMeHow extends Activity{

	private WebView wv;
	private WebAppInterface wai;
	private SharedPreferences settings;
	private AppInStance global;
	public String theme;
	private MediaPlayer tempPlayer;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference yields "Zen", which the page-finished branch treats like any theme
        // other than Beach or Nature.
        theme = settings.getString("theme", "Zen");
        global = AppInStance.getInstance();
        if(AppInStance.fullScr) {
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
        setContentView(R.layout.tell_me_how);

        wv = (WebView)findViewById(R.id.tmh_webview);
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url)
			{
				Log.d("WEBVIEW", "page finished, loading JS now");
				// theme is read from the field at each page finish but assigned only in onCreate,
				// so a theme changed in Settings shows only after this activity is created again.
				if(theme.equals("Beach"))
	    			wv.loadUrl("javascript:renderStyle('3');");
	    		else if(theme.equals("Nature"))
	    			wv.loadUrl("javascript:renderStyle('1');");
	    		else
	    			wv.loadUrl("javascript:renderStyle('2');");
        }
        
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if(url.endsWith(".mp3"))
			{
				Uri tempPath = Uri.parse(url);
				
				// One link player at a time: the last one is released before the next is made.
				if(tempPlayer != null) tempPlayer.release();
				tempPlayer = MediaPlayer.create(
				getApplication()
				.getApplicationContext()
				, tempPath);
				
				if(tempPlayer != null) tempPlayer.start();
				return true;
			}
			else
			{
				// Non-audio links are loaded in this same WebView rather than handed to another
				// app.
				view.loadUrl(url);
				return true;
			}						
		}
        });
		
		wai = new WebAppInterface(this);
		wv.addJavascriptInterface(wai , "Android" );
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		wv.loadUrl("file:///android_asset/html/main.html");
    	Log.e("THEME", theme);
	}
    
    @Override
    protected void onPause()
    {
    	// Rewinds and stops every bridge track so that audio does not keep playing once the
    	// activity leaves the foreground.
    	wai.stopAllAudio();
    	super.onPause();
    }

    @Override
    protected void onDestroy()
    {
    	if(tempPlayer != null) tempPlayer.release();
    	super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.meditate, menu);
		return true;
	}
	
	@Override
	public void onBackPressed()
    {
    	// Back never finishes the activity here; leaving depends on the page's script, for example
    	// by calling the bridge's finishAct.
    	wv.loadUrl("javascript:backPressed();");
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Intent x;
		switch(item.getItemId()) {
			case R.id.settings:
				x = new Intent(this, Settings.class);
				startActivity(x);
				break;
		}
		return true;
	}	
}
