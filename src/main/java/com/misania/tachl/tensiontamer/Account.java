/*
 * Signs a user in to or out of the data server and keeps the result in the private "authprefs"
 * preferences, which decide whether the screen shows its logged-in or logged-out panel. Sign-in
 * posts the typed user name and password as a password grant to the base URL plus "/Token", over
 * HTTPS trusted through a bundled BKS keystore. It stores the returned bearer token, then uses
 * that token to fetch the study duration from "/api/MeditationDuration". The duration is kept
 * under "study_duration", which the activity's login, staticLogin and logout remove first.
 * Instance methods serve this activity's buttons, and the static variants do the same work for any
 * Context.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one switch in onClick handles the register, login and
 * logout buttons.
 */
public class Account extends Activity implements View.OnClickListener{
	/**
	 * Opened in onCreate. An absent or empty "username" in this store is what every view check
	 * treats as logged out.
	 */
	private SharedPreferences authprefs;
	private String prefsName = "authprefs";
	/**
	 * Must be set before HTTPLogin or getDuration build their URLs; onCreate sets it.
	 */
	public String urlbase;
	/**
	 * Password that opens the raw keystore resource below.
	 */
	private String trust_store_pass = "certkey";
	/**
	 * Raw resource id of the BKS keystore whose certificates serve as the trust store for HTTPS.
	 */
	public int keystore =  R.raw.tachlmusckeystore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("DBG", "ACCOUNT.JAVA ONCREATE");
		super.onCreate(savedInstanceState);
		
		urlbase = getResources().getString(R.string.data_url_base);
		authprefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		// Login state comes only from a non-empty stored user name, not from the "loggedin" flag
		// that the login methods write.
		String username = authprefs.getString("username", "");
		boolean loggedin = false;
		if (!username.equals("")) {
			loggedin = true;
		}
		
		// The layout must be inflated before any findViewById. Only the logged-in case is switched
		// here; otherwise the panels stay as the layout defines them.
		setContentView(R.layout.account);
		if (loggedin) {
			LinearLayout loggedInView = (LinearLayout)findViewById(R.id.linearLayout2);
			LinearLayout loggedOutView = (LinearLayout)findViewById(R.id.linearLayout1);
			loggedOutView.setVisibility(View.GONE);
			loggedInView.setVisibility(View.VISIBLE);
			TextView accountname = (TextView)findViewById(R.id.logged_in_txt);
			accountname.setText("Currently Logged in As: "+ username);
		}
		
		// All three buttons exist in the layout whatever the state, so their listeners are wired
		// every time.
		Button register = (Button)findViewById(R.id.register_btn);
		register.setOnClickListener(this);
		Button login = (Button)findViewById(R.id.login_btn);
		login.setOnClickListener(this);
		Button logout = (Button)findViewById(R.id.log_out);
		logout.setOnClickListener(this);
		
		urlbase = getResources().getString(R.string.data_url_base);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("DBG", "ACCOUNT.JAVA ONCREATEOPTIONSMENU");
		getMenuInflater().inflate(R.menu.account, menu);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		Log.d("DBG", "ACCOUNT.JAVA ONCLICK");
		int choice = v.getId();
		
		switch(choice){
		case R.id.register_btn:
			// Registration is handled by a separate activity.
			Intent next = new Intent(this, Register.class);
			startActivity(next);
			break;
		case R.id.login_btn:
			// The sign-in runs off the UI thread; performLogin posts its toasts and view changes back.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... none) {
					performLogin();
					return null;
				}
			}.execute();
			break;
		case R.id.log_out:
			// Logout touches only local preferences and makes no server call, so it runs directly
			// on the UI thread.
			performLogOut();
			break;
		}
		
	}

	/**
	 * Forgets the signed-in user locally by clearing both preference stores, then refreshes the
	 * panels.
	 */
	private void performLogOut(){
		Log.d("DBG", "ACCOUNT.JAVA PERFORMLOGOUT");
		SharedPreferences.Editor authEditor = authprefs.edit();
		// clear() removes every key in authprefs, including token, username, password and flags,
		// so reloadView then reads an empty user name.
		authEditor.clear();
		authEditor.commit();
		
		//clear out duration in default shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove("study_duration");
		prefsEditor.commit();
		
		// Called last so that the panel swap reflects the cleared preferences.
		reloadView();
	}
	
	/**
	 * Re-derives login state from authprefs and sets both panels explicitly, because unlike
	 * onCreate it must also switch back to the logged-out panel after logout. It touches views, so
	 * performLogin reaches it through runOnUiThread.
	 */
	private void reloadView(){
		Log.d("DBG", "ACCOUNT.JAVA RELOADVIEW");
		String username = authprefs.getString("username", "");
		boolean loggedin = false;
		if (!username.equals("")) {
			loggedin = true;
		}
		if (loggedin) {
			LinearLayout loggedInView = (LinearLayout)findViewById(R.id.linearLayout2);
			LinearLayout loggedOutView = (LinearLayout)findViewById(R.id.linearLayout1);
			loggedOutView.setVisibility(View.GONE);
			loggedInView.setVisibility(View.VISIBLE);
			TextView accountname = (TextView)findViewById(R.id.logged_in_txt);
			accountname.setText("Currently Logged in As: "+ username);
		} else {
			LinearLayout loggedInView = (LinearLayout)findViewById(R.id.linearLayout2);
			LinearLayout loggedOutView = (LinearLayout)findViewById(R.id.linearLayout1);
			loggedOutView.setVisibility(View.VISIBLE);
			loggedInView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs on the AsyncTask worker, so the network calls block only that thread, and every UI
	 * effect is posted back with runOnUiThread.
	 */
	private void performLogin(){
		Log.d("DBG", "ACCOUNT.JAVA PERFORMLOGIN");
		
		//clear out duration in default shared preferences
		SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefs2Editor = prefs2.edit();
		prefs2Editor.remove("study_duration");
		prefs2Editor.commit();
		
		EditText username = (EditText)findViewById(R.id.username_in);
		EditText password = (EditText)findViewById(R.id.password_in);
		String user = username.getText().toString();
		String pass = password.getText().toString();
		
		// On success, HTTPLogin has already stored the token and written any duration into
		// authprefs. The getDuration call below repeats that request to put the duration into
		// default preferences.
		boolean loginWorked = HTTPLogin(user, pass);
		if (loginWorked){
			//save in default shared prefs
			String duration = getDuration();		
			// An empty string is how getDuration reports any failure, so in that case
			// "study_duration" stays absent instead of being set to empty.
			if (!duration.equals("")){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefsEditor = prefs.edit(); 
				prefsEditor.putString("study_duration", duration);
				prefsEditor.commit();
			}
			// reloadView now finds the saved user name and shows the logged-in panel.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(Account.this, "Successfully logged in!", Toast.LENGTH_LONG).show();
					reloadView();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(Account.this, "Login was unsuccessful", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Same flow as performLogin, for callers outside this activity. It reads the given fields,
	 * returns whether sign-in worked, refreshes no view, and posts toasts through a main-looper
	 * Handler so it can run on a worker thread.
	 */
	public static boolean staticLogin(final Context ctx, EditText unameview, EditText passwordview){
		Log.d("DBG", "ACCOUNT.JAVA STATICLOGIN");
		//clear out duration in default shared preferences
		SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefs2Editor = prefs2.edit();
		prefs2Editor.remove("study_duration");
		prefs2Editor.commit();
		
		String user = unameview.getText().toString();
		String pass = passwordview.getText().toString();
		
		// Starts true and is cleared only in the failure branch, so the result mirrors
		// StaticHTTPLogin.
		boolean result = true;
		boolean loginWorked = StaticHTTPLogin(ctx, user, pass);
		if (loginWorked){
			//save in default shared prefs
			String duration = getStaticDuration(ctx);		
			if (!duration.equals("")){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				SharedPreferences.Editor prefsEditor = prefs.edit(); 
				prefsEditor.putString("study_duration", duration);
				prefsEditor.commit();
			}
			// A Handler on the main looper has the same effect as runOnUiThread without needing an
			// Activity.
			new Handler(ctx.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(ctx, "Successfully logged in!", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			new Handler(ctx.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(ctx, "Login was unsuccessful", Toast.LENGTH_LONG).show();
				}
			});
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Static twin of getDuration. It sends an authenticated GET for the duration and returns the
	 * raw response body, or an empty string when anything fails, because every exception is caught
	 * and logged.
	 */
	public static String getStaticDuration(Context ctx){
		Log.d("DBG", "ACCOUNT.JAVA GETSTATICDURATION");
		String trust_store_pass = "certkey";
		int keystore =  R.raw.tachlmusckeystore;
		
		String urlbase = ctx.getResources().getString(R.string.data_url_base);
		// The token was written by one of the login methods. If none is stored, the request still
		// goes out with "Bearer " followed by nothing.
		SharedPreferences authPrefs = ctx.getSharedPreferences("authprefs", Context.MODE_PRIVATE);
		KeyStore ks = null;
		try{
			// A failure anywhere in this block is only logged, leaving ks null or not loaded for
			// the factory step below.
			ks = KeyStore.getInstance("BKS");
			
			InputStream in = ctx.getResources().openRawResource(keystore);
			ks.load(in, trust_store_pass.toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);		
		} catch(Exception e){
			Log.e("ERROR trustmanager", e.toString());
		}
		
		SchemeRegistry sr = new SchemeRegistry();
		SSLSocketFactory sslsf = null; 
		try{
			// The keystore is passed as the trust store, so server certificates are checked
			// against its entries.
			sslsf = new SSLSocketFactory(ks);
		} catch(Exception e){
			Log.e("ERROR ssl socket factory", e.toString());
		}
		// Only the https scheme on port 443 is registered with this client.
		sr.register(new org.apache.http.conn.scheme.Scheme("https", sslsf, 443));
		HttpParams httpparams = new BasicHttpParams();
		
		String access_token = authPrefs.getString("token", "");
		
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpparams, sr);
		HttpClient client = new DefaultHttpClient(cm, httpparams);
		HttpGet post = new HttpGet(urlbase + "/api/MeditationDuration");
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-Type", "application/json");
		post.setHeader("Authorization", "Bearer " + access_token);
		post.setHeader("User-Agent", "Tension Tamer Android v1.9.8");
		HttpResponse res = null;
		try{
			res = client.execute(post);
		} catch(Exception e){
			Log.e("ERROR-post", e.toString());
		}
		String responseString = "";
		// If execute failed, res is null and handleResponse throws. BasicResponseHandler also
		// throws for status 300 or above. In both cases the catch leaves the empty string.
		try {
			responseString = new BasicResponseHandler().handleResponse(res);
		} catch(Exception e){
			Log.e("ERROR", e.toString());
		}
		// The body is returned unparsed; for example, a body of 20 comes back as the text "20".
		String duration = responseString;
		Log.d("DBG", "DURATION: " + duration);
		
		return duration;
	}
	
	/**
	 * Posts the password grant and returns true only for HTTP 200. Setup and network failures
	 * return false. A 200 response whose body lacks access_token still counts as success and
	 * stores an empty token. For other statuses, each server message is toasted.
	 */
	public static boolean StaticHTTPLogin(final Context ctx, String user, String pass){
		Log.d("DBG", "ACCOUNT.JAVA STATICHTTPLOGIN");
		String urlbase = ctx.getResources().getString(R.string.data_url_base);
		String trust_store_pass = "certkey";
		int keystore =  R.raw.tachlmusckeystore;
		String prefsName = "authprefs";
		String loginURL = urlbase+"/Token";
		KeyStore ks = null;
		try{
			ks = KeyStore.getInstance("BKS");

			InputStream in = ctx.getResources().openRawResource(keystore);
			ks.load(in, trust_store_pass.toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
		} catch(Exception e){
			Log.e("keystore ERROR", e.toString());
		}

		SchemeRegistry sr = new SchemeRegistry();
		SSLSocketFactory sslsf; 
		try{
			// Unlike the duration fetch, a failure to build the factory here ends the login with
			// false.
			sslsf = new SSLSocketFactory(ks);
		} catch(Exception e){
			Log.e("ssl socket factory ERROR", e.toString());
			return false;
		}
		sr.register(new org.apache.http.conn.scheme.Scheme("https", sslsf, 443));

		HttpParams httpparams = new BasicHttpParams();
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpparams, sr);
		HttpClient client = new DefaultHttpClient(cm, httpparams);

		HttpPost post = new HttpPost(loginURL);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setHeader("User-Agent", "Tension Tamer Android v1.9.8");
		// The three fields form the password grant. UrlEncodedFormEntity percent-encodes them, so
		// a user "a b" is sent as username=a+b.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("grant_type", "password"));
		pairs.add(new BasicNameValuePair("username", user));
		pairs.add(new BasicNameValuePair("password", pass));

		try {
			post.setEntity(new UrlEncodedFormEntity(pairs));
		} catch (Exception e) {
			Log.e("post ERROR", e.toString());
			return false;
		}

		HttpResponse res = null;
		try {
			res = client.execute(post);
			if (res == null) {
				return false;
			}
		} catch (Exception e) {
			Log.e("res ERROR", e.toString());
			return false;
		} 

		// res is non-null here, because both a null response and an exception have already
		// returned.
		int statusCode = res.getStatusLine().getStatusCode();

		// Error bodies are read as a flat JSON object. Each value has its brackets and double
		// quotes removed and becomes one toast. For example, {"error_description":"Bad password"}
		// gives one toast "Bad password". An array value ["Too short","No digit"] becomes Too
		// short,No digit.
		if (statusCode != 200){
			Log.e("ERROR", "Status code not 200");
			// Kept if the body cannot be read. It is not JSON, so parsing then throws and the
			// method returns false without any toast.
			String resStr = "DOUBLE EXCEPTION!";
			try {
				resStr = EntityUtils.toString(res.getEntity());
			} catch (Exception ee){	}
			Log.e("ERROR", "Response: " + resStr);
			JSONObject resObj = new JSONObject();
			String ModelPass = "";
			Vector<String> problems = new Vector<String>();
			try {
				resObj = new JSONObject(resStr);
				JSONObject ModelState = resObj;
				Iterator issues = ModelState.keys();
				while(issues.hasNext()){
					String key = (String)issues.next();
					String value = ModelState.getString(key);
					value = value.replace("[", "");
					value = value.replace("\"", "");
					value = value.replace("]", "");
					problems.add(value);
				}
				// Each message is captured as the final p and posted on its own, so several toasts
				// queue one after another.
				for (final String p : problems){
					Log.d("DBG", p);
					new Handler(ctx.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(ctx, p, Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace(); 
				return false;
			}
			Log.d("DBG", ModelPass);
			return false;
		} else if (statusCode == 200){
			// Stays empty if the body is unreadable or has no access_token, and the empty value is
			// still stored.
			String access_token = "";
			
			try{
				String resStr = EntityUtils.toString(res.getEntity());
				JSONObject resObj = new JSONObject(resStr);
				access_token = resObj.getString("access_token");
			} catch (Exception e){
				e.printStackTrace();
			}
			
			// Writes go to the same "authprefs" file that Account reads, so the activity will show
			// this user as logged in.
			SharedPreferences.Editor prefsEditor = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
			prefsEditor.putString("token", access_token);
			prefsEditor.putString("username", user);
			prefsEditor.putString("password", pass);
			prefsEditor.putBoolean("connected", true);
			prefsEditor.putBoolean("loggedin", true);
			prefsEditor.commit();
			
			// The token must be committed first, because getStaticDuration reads it back from
			// authprefs for its bearer header.
			String duration = getStaticDuration(ctx);
			
			//if valid duration has been set
			if (!duration.equals("")){
				// This copy goes into authprefs. staticLogin then stores the same value in default
				// preferences.
				prefsEditor.putString("study_duration", duration);
				prefsEditor.commit();
			}

			prefsEditor.commit();
			Log.d("DBG", "LOGGED INTO THE USER'S ACCOUNT");
			return true;
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
			alert.setTitle("Login unsuccessful");
			alert.setMessage("A server error occurred, please try transmitting your data again by closing the app and opening it again.");

			alert.setPositiveButton("Ok", null);

			alert.show();
		}
		return false;
	}

	/**
	 * Instance form of getStaticDuration, using this activity's urlbase and keystore fields, with
	 * the same empty-string-on-failure rule. It runs on the caller's thread, which for
	 * performLogin is the AsyncTask worker.
	 */
	private String getDuration(){
		Log.d("DBG", "ACCOUNT.JAVA GETDURATION");
		SharedPreferences authPrefs = getSharedPreferences("authprefs", Context.MODE_PRIVATE);
		KeyStore ks = null;
		try{
			ks = KeyStore.getInstance("BKS");
			
			InputStream in = getResources().openRawResource(keystore);
			ks.load(in, trust_store_pass.toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);		
		} catch(Exception e){
			Log.e("ERROR trustmanager", e.toString());
		}
		
		SchemeRegistry sr = new SchemeRegistry();
		SSLSocketFactory sslsf = null; 
		try{
			sslsf = new SSLSocketFactory(ks);
		} catch(Exception e){
			Log.e("ERROR ssl socket factory", e.toString());
		}
		sr.register(new org.apache.http.conn.scheme.Scheme("https", sslsf, 443));
		HttpParams httpparams = new BasicHttpParams();

		// Read after HTTPLogin has committed the token, which is why HTTPLogin commits before
		// calling here.
		String access_token = authPrefs.getString("token", "");
		
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpparams, sr);
		HttpClient client = new DefaultHttpClient(cm, httpparams);
		HttpGet post = new HttpGet(urlbase + "/api/MeditationDuration");
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-Type", "application/json");
		post.setHeader("Authorization", "Bearer " + access_token);
		post.setHeader("User-Agent", "Tension Tamer Android v1.9.8");
		HttpResponse res = null;
		try{
			res = client.execute(post);
		} catch(Exception e){
			Log.e("ERROR-post", e.toString());
		}
		String responseString = "";
		try {
			// A null response or a status of 300 or above makes this throw, leaving the empty
			// result.
			responseString = new BasicResponseHandler().handleResponse(res);
		} catch(Exception e){
			Log.e("ERROR", e.toString());
		}
		String duration = responseString;
		Log.d("DBG", "DURATION: " + duration);
		
		return duration;
	}

	/**
	 * Instance twin of StaticHTTPLogin, with the same request, status handling and storage. Toasts
	 * go through runOnUiThread and the duration through getDuration. It depends on urlbase having
	 * been set in onCreate.
	 */
	private boolean HTTPLogin(String user, String pass){
		Log.d("DBG", "ACCOUNT.JAVA HTTPLOGIN");
		
		String loginURL = urlbase+"/Token";
		KeyStore ks = null;
		try{
			ks = KeyStore.getInstance("BKS");

			InputStream in = getResources().openRawResource(keystore);
			ks.load(in, trust_store_pass.toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
		} catch(Exception e){
			Log.e("keystore ERROR", e.toString());
		}

		SchemeRegistry sr = new SchemeRegistry();
		SSLSocketFactory sslsf; 
		try{
			// A factory failure ends the login with false rather than sending a request.
			sslsf = new SSLSocketFactory(ks);
		} catch(Exception e){
			Log.e("ssl socket factory ERROR", e.toString());
			return false;
		}
		sr.register(new org.apache.http.conn.scheme.Scheme("https", sslsf, 443));

		HttpParams httpparams = new BasicHttpParams();
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpparams, sr);
		HttpClient client = new DefaultHttpClient(cm, httpparams);

		HttpPost post = new HttpPost(loginURL);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setHeader("User-Agent", "Tension Tamer Android v1.9.8");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("grant_type", "password"));
		pairs.add(new BasicNameValuePair("username", user));
		pairs.add(new BasicNameValuePair("password", pass));

		try {
			post.setEntity(new UrlEncodedFormEntity(pairs));
		} catch (Exception e) {
			Log.e("post ERROR", e.toString());
			return false;
		}

		HttpResponse res = null;
		try {
			res = client.execute(post);
			if (res == null) {
				return false;
			}
		} catch (Exception e) {
			Log.e("res ERROR", e.toString());
			return false;
		} 

		int statusCode = res.getStatusLine().getStatusCode();

		if (statusCode != 200){
			Log.e("ERROR", "Status code not 200");
			String resStr = "DOUBLE EXCEPTION!";
			try {
				resStr = EntityUtils.toString(res.getEntity());
			} catch (Exception ee){	}
			Log.e("ERROR", "Response: " + resStr);
			JSONObject resObj = new JSONObject();
			String ModelPass = "";
			Vector<String> problems = new Vector<String>();
			// Any body that is not a JSON object lands in the catch and returns false without a
			// toast.
			try {
				resObj = new JSONObject(resStr);
				JSONObject ModelState = resObj;
				Iterator issues = ModelState.keys();
				while(issues.hasNext()){
					String key = (String)issues.next();
					String value = ModelState.getString(key);
					value = value.replace("[", "");
					value = value.replace("\"", "");
					value = value.replace("]", "");
					problems.add(value);
				}
				for (final String p : problems){
					Log.d("DBG", p);
					// This runs on the AsyncTask worker, so each toast is handed to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Account.this, p, Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace(); 
				return false;
			}
			Log.d("DBG", ModelPass);
			return false;
		} else if (statusCode == 200){
			String access_token = "";
			
			try{
				String resStr = EntityUtils.toString(res.getEntity());
				JSONObject resObj = new JSONObject(resStr);
				access_token = resObj.getString("access_token");
			} catch (Exception e){
				e.printStackTrace();
			}
			
			// prefsName is "authprefs", the store that onCreate and reloadView read the user name
			// from.
			SharedPreferences.Editor prefsEditor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
			prefsEditor.putString("token", access_token);
			prefsEditor.putString("username", user);
			prefsEditor.putString("password", pass);
			prefsEditor.putBoolean("connected", true);
			prefsEditor.putBoolean("loggedin", true);
			prefsEditor.commit();
			
			// getDuration reads the token just committed; a non-empty result is also stored in
			// authprefs below.
			String duration = getDuration();
			
			//if valid duration has been set
			if (!duration.equals("")){
				//save it!
				prefsEditor.putString("study_duration", duration);
				prefsEditor.commit();
			}

			prefsEditor.commit();
			Log.d("DBG", "LOGGED INTO THE USER'S ACCOUNT");
			return true;
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Login unsuccessful");
			alert.setMessage("A server error occurred, please try transmitting your data again by closing the app and opening it again.");

			alert.setPositiveButton("Ok", null);

			alert.show();
		}
		return false;
	}
	
	/**
	 * Lighter static sign-in with the same token request. On success it stores only the token,
	 * username, password and loggedin, without "connected". It fetches no duration and does not
	 * remove "study_duration" first.
	 */
	public static boolean ServerLogin(Context c, String user, String pass){
		Log.d("DBG", "ACCOUNT.JAVA SERVERLOGIN");
		
		String urlbase = c.getResources().getString(R.string.data_url_base);
				
		String trust_store_pass = "certkey";
		String prefsName = "authprefs";
		String loginURL = urlbase+"/Token";
		KeyStore ks = null;
		try{
			ks = KeyStore.getInstance("BKS");

			InputStream in = c.getResources().openRawResource(R.raw.tachlmusckeystore);
			ks.load(in, trust_store_pass.toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
		} catch(Exception e){
			Log.e("keystore ERROR", e.toString());
		}

		SchemeRegistry sr = new SchemeRegistry();
		SSLSocketFactory sslsf; 
		try{
			sslsf = new SSLSocketFactory(ks);
		} catch(Exception e){
			Log.e("ssl socket factory ERROR", e.toString());
			return false;
		}
		sr.register(new org.apache.http.conn.scheme.Scheme("https", sslsf, 443));

		HttpParams httpparams = new BasicHttpParams();
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpparams, sr);
		HttpClient client = new DefaultHttpClient(cm, httpparams);

		HttpPost post = new HttpPost(loginURL);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		post.setHeader("User-Agent", "Tension Tamer Android v1.9.8");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("grant_type", "password"));
		pairs.add(new BasicNameValuePair("username", user));
		pairs.add(new BasicNameValuePair("password", pass));

		try {
			post.setEntity(new UrlEncodedFormEntity(pairs));
		} catch (Exception e) {
			Log.e("post ERROR", e.toString());
			return false;
		}

		HttpResponse res = null;
		try {
			res = client.execute(post);
			if (res == null) {
				return false;
			}
		} catch (Exception e) {
			Log.e("res ERROR", e.toString());
			return false;
		} 

		// Every status other than 200 takes the first branch, so the else below handles only 200.
		int statusCode = res.getStatusLine().getStatusCode();

		if (statusCode != 200){
			Log.e("ERROR", "Status code not 200");
			String resStr = "DOUBLE EXCEPTION!";
			try {
				resStr = EntityUtils.toString(res.getEntity());
			} catch (Exception ee){	}
			Log.e("ERROR", "Response: " + resStr);
			JSONObject resObj = new JSONObject();
			String ModelPass = "";
			Vector<String> problems = new Vector<String>();
			try {
				resObj = new JSONObject(resStr);
				JSONObject ModelState = resObj;
				Iterator issues = ModelState.keys();
				while(issues.hasNext()){
					String key = (String)issues.next();
					String value = ModelState.getString(key);
					value = value.replace("[", "");
					value = value.replace("\"", "");
					value = value.replace("]", "");
					problems.add(value);
				}
				// Toasts are created directly on the calling thread, so this path needs a thread
				// that has a Looper.
				for (String p : problems){
					Log.d("DBG", p);
					Toast.makeText(c, p, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace(); 
				return false;
			}
			Log.d("DBG", ModelPass);
			return false;
		} else {
			String access_token = "";
			
			try{
				String resStr = EntityUtils.toString(res.getEntity());
				JSONObject resObj = new JSONObject(resStr);
				// As in the other login methods, a missing access_token leaves the token empty
				// while the login still reports success.
				access_token = resObj.getString("access_token");
			} catch (Exception e){
				e.printStackTrace();
			}
			
			SharedPreferences.Editor prefsEditor = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
			prefsEditor.putString("token", access_token);
			prefsEditor.putString("username", user);
			prefsEditor.putString("password", pass);
			prefsEditor.putBoolean("loggedin", true);

			// The stored user name is what makes the Account screen show the logged-in panel
			// afterwards.
			prefsEditor.commit();
			Log.d("DBG", "LOGGED INTO THE USER'S ACCOUNT");
			return true;
		}
	}
	
}
