/*
 * Shows the bundled tips page in a WebView whose TTWebClient applies the theme saved in default
 * preferences after each page finishes loading; the options menu opens Settings.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Tips extends Activity
{
	private WebView wv;
	private SharedPreferences settings;
	private String theme;
	private AppInStance global;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        global = AppInStance.getInstance();
        // Must run before setContentView, because window features cannot be requested once the
        // content is set.
        if(AppInStance.fullScr) {
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
        setContentView(R.layout.tips);
        wv = (WebView)findViewById(R.id.tips_webview);
        
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        theme = settings.getString("theme", "Zen");
        // The theme is handed over by value here, so a change made in Settings takes effect only
        // when this activity is created again.
        wv.setWebViewClient(new TTWebClient(wv, theme));
		WebSettings webSettings = wv.getSettings();
		// renderStyle is called through a javascript: URL, which runs only with JavaScript
		// enabled.
		webSettings.setJavaScriptEnabled(true);
		wv.loadUrl("file:///android_asset/html/2-tips.html");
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
		Intent x;
		switch(item.getItemId()) {
			case R.id.settings:
				x = new Intent(this, Settings.class);
				startActivity(x);
				break;
		}
		// Returns true for every item, so unknown items are consumed as well.
		return true;
	}
}
