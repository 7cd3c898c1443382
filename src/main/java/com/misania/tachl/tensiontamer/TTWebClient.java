/*
 * Applies the saved theme to each finished page by calling the page's renderStyle script, and
 * keeps clicked links in the same WebView.
 */
package com.misania.tachl.tensiontamer;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TTWebClient extends WebViewClient{
	WebView wv;
	private String theme;

	public TTWebClient(WebView wvIn, String themeIn)
	{
		wv = wvIn;
		theme = themeIn;
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		Log.d("WEBVIEW", "page finished, loading JS now");
		// Only "Beach" and "Nature" map to their own argument; any other theme string takes the
		// last branch.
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
		view.loadUrl(url);
		return true;
	}
}
