/*
 * Keeps a queue of JSON strings in a private SharedPreferences file under the keys "failed0" to
 * "failedN-1", with N held in "failedcount", and resends them over HTTPS. storeEntry appends at
 * index N, and failCount reads N. attemptResend walks from the newest index down. It posts each
 * entry with jsonPOST and then confirms it with verifyTransmit against the VerifyTransmission
 * endpoint. After each confirmed entry it lowers the counter, so a later call resumes with only
 * the entries still waiting. Both network methods build their client from a BKS keystore bundled
 * as a raw resource and send a bearer token read from the "authprefs" preferences.
 */
package com.misania.tachl.tensiontamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class JSONStore
{
	/**
	 * Backing preferences for the queue; entries are never removed, and a lowered counter simply
	 * lets storeEntry overwrite the old keys.
	 */
	SharedPreferences jsonstore;
	private String verifyURL;
	/**
	 * Password used to open the bundled BKS keystore in both network methods.
	 */
	private String trust_store_pass = "certkey";
	
	public JSONStore(String storeName, Context ctx)
	{
		// store class will store JSON strings in a store so they can be retransmitted later
		jsonstore = ctx.getSharedPreferences(storeName, ctx.MODE_PRIVATE);
		
		// The verify endpoint is fixed at construction from the data_url_base resource, while the
		// upload URL is passed to each attemptResend call.
		verifyURL = ctx.getResources().getString(R.string.data_url_base)+"/api/VerifyTransmission";
		Log.d("DBG", verifyURL);
	}
	
	/**
	 * Writes at the current counter and returns the new count; for example, with failedcount 2 the
	 * string goes to "failed2" and 3 is stored and returned.
	 */
	public int storeEntry(String JSONStr)
	{
		// store an entry and update our count for it
		int failedCount = jsonstore.getInt("failedcount", 0);
		
		// create an instance of a sharedpreference edit so we can edit the prefs file
        SharedPreferences.Editor JSONEditor = jsonstore.edit();
		
		JSONEditor.putString("failed"+failedCount, JSONStr);
		failedCount = failedCount+1;
		JSONEditor.putInt("failedcount", failedCount);
		// The string and the counter go in one commit, so they are written together.
		JSONEditor.commit();
		return failedCount;
	}
	
	public int failCount()
	{
		int failedCount = jsonstore.getInt("failedcount", 0);
		return failedCount;
	}
	
	public Boolean attemptResend(String inURL, Context ctx)
	{
		// send all unsent JSON strings in the store
		int failedCount = jsonstore.getInt("failedcount", 0);
		if(failedCount > 0)
		{
			
			// see if we are having problems with store json object
			for(int j = failedCount -1; j >= 0 ; j--)
			{
				// This first pass only logs each queued entry and its length; it sends nothing.
				String lastFailedJSON = jsonstore.getString("failed"+j, "");
				Log.d("DBG", "JSON from store: "+jsonstore.getString("failed"+j, "error"));
				Log.d("DBG", "JSON LENGTH: "+jsonstore.getString("failed"+j, "error").length());
				
			}

			
			// Counting down from the newest entry means that once entry i is confirmed, setting
			// the counter to i drops it and every entry above it. For example, with 3 entries,
			// confirming failed2 and failed1 and then failing on failed0 leaves the counter at 1,
			// so the next call retries only failed0.
			for(int i = failedCount -1; i >= 0 ; i--)
			{
				String lastFailedJSON = jsonstore.getString("failed"+i, "");
				
				// An entry shorter than 100 characters lowers the counter before it is sent, so it
				// is not retried on a later call even if this send fails.
				if(lastFailedJSON.length() < 100)
				{
					// just updating count
					SharedPreferences.Editor editstore = jsonstore.edit();
					editstore.putInt("failedcount", i);
					editstore.commit();
					lastFailedJSON = jsonstore.getString("failed"+i, "");
				}
				
				Log.d("DBG", "Resending json: "+lastFailedJSON);
				Log.d("DBG", "counters: "+i+" : "+failedCount);
				// items are sequentially stored so backwards count works
				if(jsonPOST(inURL, lastFailedJSON, ctx))
				{	
					// A 200 from the upload is not enough; the same JSON must also be reported as
					// found by the verify endpoint before the entry counts as delivered.
					if (verifyTransmit(verifyURL, lastFailedJSON, ctx))
					{
						// editor already used so create again
						SharedPreferences.Editor editstore = jsonstore.edit();
						editstore.putInt("failedcount", i);
						editstore.commit();
						Log.d("DBG", "Send was successful: "+i);
						// Shows one toast for each confirmed entry.
						Toast.makeText(ctx,"Sending data was successful" ,Toast.LENGTH_LONG).show();
						
						Log.d("DBG", "Value for failedcount: "+jsonstore.getInt("failedcount", -1));
					}
					else
					{
						Log.d("DBG", "resend Could Not Be Verified!");
						// Stopping at the first failure leaves the counter at the last confirmed
						// index, so no unconfirmed entry is dropped.
						return false;
					}
				}
				else
				{
					Log.d("DBG", "Send Failed");
					return false;
				}		
			}
		}
		
		// Also returned when the queue is empty.
		return true;
	}
	
	/**
	 * Posts the same JSON body to the verify URL and returns true only for status 200 with a body
	 * of exactly "Found" including its double quotes.
	 */
	private boolean verifyTransmit(String inURL, String inJSON, Context ctx)
	{
		String responseString;
		HttpResponse res;
		SharedPreferences authPrefs;

		
		authPrefs = ctx.getSharedPreferences("authprefs", ctx.MODE_PRIVATE);

		KeyStore ks = null ;
		try {
			// The keystore is loaded from the raw resource; a load failure is only logged, and the
			// socket factory below is still built with whatever ks holds.
			ks = KeyStore.getInstance("BKS");
			InputStream in = ctx.getResources()
					.openRawResource(R.raw.tachlmusckeystore);
			ks.load(in, trust_store_pass.toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);

		} catch (Exception e) {
			Log.e("ERROR",  e.toString());
		}
		SchemeRegistry sr = new SchemeRegistry();
		SSLSocketFactory sslsf;
		try {
			sslsf = new SSLSocketFactory(ks);
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			return false;
		}
		// Only https on port 443 is registered, so an http URL has no scheme to connect with.
		sr.register(new Scheme("https", sslsf, 443));
		HttpParams httpparams = new BasicHttpParams();
		
		String access_token = authPrefs.getString("token", "");
		
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpparams, sr);
		HttpClient client = new DefaultHttpClient(cm, httpparams);
		
		HttpPost post = new HttpPost(inURL);
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-Type", "application/json");
		post.setHeader("User-Agent", "Tension Tamer Android v1.9.8");
		// An absent token still sends the header, with nothing after "Bearer ".
		post.setHeader("Authorization", "Bearer "+access_token);

		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

		res = null;
		try {
			post.setEntity(new StringEntity(inJSON));
		} catch (Exception e) {
			Log.e("ERROR1", e.toString());

			return false;
		}
		try {
			res = client.execute(post);
		} catch (Exception e) {
			Log.e("ERROR2", e.toString());
		}
		// A null response means execute threw; the exception was logged above.
		if (res == null) {
			return false;
		}

		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for status 300 or above, so the catch below handles
			// error replies by reading and logging their body and returning false.
			responseString = responseHandler.handleResponse(res);
			
		} catch (Exception e) {
			Log.e("ERROR3", e.toString());

			StringBuilder total = new StringBuilder();
		
			try {
		        InputStream inputStream = res.getEntity().getContent();
		        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
		        String line;
		        while ((line = rd.readLine()) != null) {
		            total.append(line);
		        }
		        inputStream.close();
		        Log.e("RESPONSE", total.toString());
		        
			} catch(Exception err) {
				Log.e("ERR", "UNABLE TO READ RESPONSE ERROR!");
			}
			return false;
		}

		if (res != null)
		{
		
			Log.d("DBG", "RESPONSE STRING FOR VERIFY: "+responseString);
			int rescode = res.getStatusLine().getStatusCode();
			Log.d("DBG", "Response code: "+rescode);
			
			if(rescode != 200)
			{
				Log.d("DBG", "RESCODE IS NOT 200");
				return false;
			}
			else
			{
				Log.d("DBG", "RESCODE IS 200");
				
				Log.d("DBG", "RESPONSE STRING: --"+responseString+"--");
				// The body must be a JSON string literal, so unquoted text or extra whitespace
				// fails the check.
				if(responseString.equals("\"Found\""))
				{
					Log.d("DBG", "RESPONSE STRING IS FOUND");
	
					return true;
					// we found the json object
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Sends inJSON to inURL with the same keystore, scheme and headers as verifyTransmit, and
	 * returns true only for status 200; it ignores the body and also returns false for other 2xx
	 * codes or any exception.
	 */
	public boolean jsonPOST(String inURL,String inJSON, Context ctx) {
		String responseString;
		HttpResponse res;
		
		SharedPreferences authPrefs;

		
		authPrefs = ctx.getSharedPreferences("authprefs", ctx.MODE_PRIVATE);
		KeyStore ks = null ;
		try {
			ks = KeyStore.getInstance("BKS");
			InputStream in = ctx.getResources()
					.openRawResource(R.raw.tachlmusckeystore);
			ks.load(in, trust_store_pass.toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);

		} catch (Exception e) {
			Log.e("ERROR",  e.toString());
		}
		SchemeRegistry sr = new SchemeRegistry();
		SSLSocketFactory sslsf;
		try {
			sslsf = new SSLSocketFactory(ks);
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			return false;
		}
		sr.register(new Scheme("https", sslsf, 443));
		HttpParams httpparams = new BasicHttpParams();
		
		String access_token = authPrefs.getString("token", "");
		
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpparams, sr);
		HttpClient client = new DefaultHttpClient(cm, httpparams);
		
		HttpPost post = new HttpPost(inURL);
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-Type", "application/json");
		post.setHeader("User-Agent", "Tension Tamer Android v1.9.8");
		post.setHeader("Authorization", "Bearer "+access_token);

		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

		res = null;
		try {
			post.setEntity(new StringEntity(inJSON));

		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			
			return false;

		}
		try {
			res = client.execute(post);
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
		}
		if (res == null) {
			return false;
		}

		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// This throws for status 300 or above, which returns false before the status check.
			responseString = responseHandler.handleResponse(res);
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			return false;
		}

		if (res != null) {
			Log.d("DBG", "Exception: " + responseString);
		}
		else
		{
			return false;
		}
	
		Log.d("DBG", "Response code: "+res.getStatusLine().getStatusCode());	
		
		if(res.getStatusLine().getStatusCode() == 200)
		{
			return true;
		}
		else
		{	
			return false;
		}
	}
}
