/*
 * Shows cumulative progress in a full-screen WebView. On creation it works out the device's UTC
 * offset and fetches chart JSON for the requested duration from the server's /api/cumulative
 * endpoint on a background task. It then exposes the result to the page through an Android
 * JavaScript bridge and loads the bundled cumulative.html. The fetch uses HTTPS checked against a
 * bundled BKS trust store and a bearer token from private preferences. Links to .mp3 files play in
 * a single MediaPlayer that is released on destroy.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class CumulativeProgress extends Activity {
	public WebView wv;
	private String prefsName = "authprefs";
	private String trust_store_pass = "certkey";
	private String progressURL;
	private String urlbase;
	private AppInStance global;
	private int tzoffset=0;
	private String theme;
    private SharedPreferences settings;
    private MediaPlayer player;

	/**
	 * Blocking network call, made here only from the AsyncTask in onCreate. It returns the
	 * response body when the server answers 200. It returns null when the socket factory cannot be
	 * built, the request fails, or the response handler throws. tzo is sent as the offset in
	 * seconds.
	 */
	public String getJsonGraph(int tzo){
		String resArr = null;
		SharedPreferences authPrefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		// load the bundled trust store used for the data server
		KeyStore ks = null;
		try {
			// The keystore read from the raw resource becomes the trust store for the HTTPS socket
			// factory below; a load failure is only logged.
			ks = KeyStore.getInstance("BKS");
			InputStream in = this.getResources().openRawResource(R.raw.tachlmusckeystore);
			ks.load(in, trust_store_pass.toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
		} catch (Exception e3) {
			Log.e("ERROR", e3.toString());
		}
		SchemeRegistry sr = new SchemeRegistry();
		SSLSocketFactory sslsf;
		try {
			sslsf = new SSLSocketFactory(ks);
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			return null;
		}
		// Only the https scheme on port 443 is registered with this connection manager.
		sr.register(new Scheme("https", sslsf, 443));

		HttpParams httpparams = new BasicHttpParams();
		// When no token has been stored, an empty one is sent after Bearer.
		String access_token = authPrefs.getString("token", "");
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpparams, sr);
		HttpClient client = new DefaultHttpClient(cm, httpparams);
		String dur = getIntent().getExtras().getString("duration");
		// A missing duration extra falls back to week, matching the default in Graphs.
		if (dur == null) dur = "week";
		Log.d("DBG", "Duration "+dur);
		Log.d("DBG", "TZO "+tzo);
		HttpGet get = new HttpGet(this.progressURL+"?duration="+dur+"&tzoffset="+tzo);
		get.setHeader("Accept", "application/json");
		get.setHeader("Content-Type", "application/json");
		get.setHeader("Authorization","Bearer "+access_token);
		get.setHeader("User-Agent", "Tension Tamer Android v1.9.8");
		HttpResponse res = null;
		try {
			res = client.execute(get);
		} catch (Exception e3) {
			Log.e("ERROR", e3.toString());
		}
		if (res == null) return resArr;
		try {
			// BasicResponseHandler throws for status codes of 300 and above, so those return null
			// here. The later check also drops 2xx answers other than 200.
			resArr = new BasicResponseHandler().handleResponse(res);
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			return null;
		}
		if (res == null) return resArr;
		Log.d("DBG","Exception: "+ resArr);
		Log.d("DBG", "Response code: "+res.getStatusLine().getStatusCode());
		if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			resArr = null;
		return resArr;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		urlbase = getResources().getString(R.string.data_url_base);
		progressURL = urlbase+"/api/cumulative";

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());		
		// Z formats in the device's default zone, not the calendar's GMT zone, as a sign plus four
		// digits, e.g. +0530.
		SimpleDateFormat tzFormat = new SimpleDateFormat("Z");
		String tz = tzFormat.format(calendar.getTime());
		
		Log.d("DBG", "TZ STRING -- "+tz);
		int tzo_mins = Integer.parseInt( tz.substring(3, 5) );
		int tzo_hours = Integer.parseInt( tz.substring(1, 3) );
		String tzsign = tz.substring(0, 1);
		int tzo_sign = 1;
		if (tzsign.equals("-"))
			tzo_sign = -1;
		
		// For +0530: 30*60 + 5*3600 = 19800 seconds; -0800 gives -28800 once the sign is applied.
		tzoffset = ((tzo_mins*60)+(tzo_hours*60*60));
		tzoffset = tzoffset*tzo_sign;
		
		// Full Screen
		global = AppInStance.getInstance();
		if (AppInStance.fullScr){
			// Window features must be requested before setContentView, which is why this block
			// precedes it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		setContentView(R.layout.tips);
		
		wv = (WebView) findViewById(R.id.tips_webview);
		// theme
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		theme = settings.getString("theme", "Zen");


		wv.setWebViewClient(new WebViewClient() {
			@Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler,  SslError error) {
		        handler.cancel(); // reject pages with invalid certificates
		    }
			public void onPageFinished(WebView view, String url) {
			}
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs ending in .mp3 are played with one MediaPlayer at a time; every other URL is
				// loaded once in this WebView.
				if ( url.endsWith(".mp3")){
					Uri  tempPath  = Uri.parse(url);
					if (player != null) player.release();
					// Releasing first keeps only one player alive. create returns null if the URL
					// cannot be prepared, hence the guard.
					player = MediaPlayer.create(getApplication().getApplicationContext(),  tempPath);
					if (player != null) player.start();
					return true;					
				}
				view.loadUrl(url);
				return true;
			}
		});

		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// The fetch runs off the UI thread and finishes before the bridge is built because its
		// result is passed in. resStr is null if the fetch failed.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... none) {
				return getJsonGraph(tzoffset);
			}

			@Override
			protected void onPostExecute(String resStr) {
				wv.addJavascriptInterface(new WebAppInterface(wv, resStr ), "Android");
				wv.loadUrl("file:///android_asset/html/cumulative.html");
			}
		}.execute();
		
	}
	@Override
	protected void onDestroy() {
		// Frees the last clip's player so audio stops with the activity.
		if (player != null) player.release();
		super.onDestroy();
	}

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.meditate, menu);
        return true;
    }

	/**
	 * Only the settings item starts an activity, yet every selection is reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.settings : {
   	         Intent settings = new Intent(this, Settings.class);
       	     startActivity(settings);
			break;
		}
		default:
			break;
		}
		return true;
	}

}
