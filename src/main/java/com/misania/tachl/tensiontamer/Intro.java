/*
 * Shows a bundled HTML page from the app's assets in a WebView with JavaScript enabled. Its
 * WebViewClient loads every followed link in the same view, so links do not leave the app.
 * Fullscreen is applied only when global.fullScr is set, and options items are all marked handled
 * without doing anything.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Intro extends Activity {

	private AppInStance global;
	private WebView wv;

	/**
	 * Loading the url itself and returning true keeps each link inside this WebView rather than
	 * passing it to another app.
	 */
	private class KeepClicksInside extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		global = AppInStance.getInstance();
		// Must run before setContentView, because requestWindowFeature throws once content has
		// been added.
		if(global.fullScr){
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setContentView(R.layout.intro);

		wv = (WebView)findViewById(R.id.introduction);
		wv.setWebViewClient(new KeepClicksInside());
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The page comes from the app's assets folder, so it is read locally and needs no network.
		wv.loadUrl("file:///android_asset/html/tame.html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.meditate, menu);
		return true;

	}

	/**
	 * The inflated menu has entries, but every selection only returns true, so none of them opens
	 * anything.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) 
		{
		default:
			return true;
		}
	}
}
