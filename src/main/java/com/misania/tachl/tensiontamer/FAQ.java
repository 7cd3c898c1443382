/*
 * Opens a WebView on the bundled faq.html asset, borrowing the tips layout and its tips_webview;
 * the layout must be set before the view is looked up.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the FAQ page, the same one the user info book opens.
 */
public class FAQ extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips);

		WebView wv = (WebView) findViewById(R.id.tips_webview);
		wv.loadUrl("file:///android_asset/html/faq.html");
	}
}
