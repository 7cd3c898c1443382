/*
 * Shows the bundled main HTML page in a WebView with JavaScript and the "Android" bridge enabled,
 * and plays .mp3 links itself through one MediaPlayer that is released when it is replaced and in
 * onDestroy.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Teach extends Activity{

	private WebView wv;
	private MediaPlayer tempPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    // The fullscreen window feature must be requested before setContentView, so this check has
	    // to stay ahead of it.
	    if(AppInStance.fullScr) {
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
		
		setContentView(R.layout.intro);
		wv = (WebView)findViewById(R.id.introduction);
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Links ending in .mp3 are played here and consumed by returning true; any other
				// URL falls through to the default handling.
				if(url.endsWith(".mp3"))
				{
					Uri tempPath = Uri.parse(url);
					
					// One link player at a time: the last one is released before the next is made.
					if(tempPlayer != null) tempPlayer.release();
					tempPlayer = MediaPlayer.create(
					getApplication()
					.getApplicationContext()
					, tempPath);
					
					// MediaPlayer.create returns null when the audio cannot be prepared, so start
					// is called only on a player that was actually made.
					if(tempPlayer != null) tempPlayer.start();
					return true;
				}
				else
				{
					return super.shouldOverrideUrlLoading(view, url);
				}						
			}
		});
		WebSettings webSettings = wv.getSettings();
		// JavaScript has to be on and the bridge attached before loadUrl, so the page's scripts
		// can reach the Android object as soon as the page loads.
		webSettings.setJavaScriptEnabled(true);
		// Implement a class that will hold JS callbacks to be done locally
		wv.addJavascriptInterface(new WebAppInterface(this), "Android");
		wv.loadUrl("file:///android_asset/html/main.html");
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
	public boolean onOptionsItemSelected(MenuItem item){
		// Every menu item is reported as handled, and no action is taken.
		return true;
	}
	
	private class KeepClicksInside extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}
	}
}
