/*
 * Background service that posts one JSON session per start command to the TimeSeries endpoint over
 * HTTPS, trusting the certificates in a bundled BKS keystore and sending the stored bearer token.
 * Each start runs a WebTask2: a toast on the main thread, then the POST in the background, then
 * the message is saved to the JSONStore and the service stops itself. The retry flag records
 * whether the last POST got no response or a status other than 200.
 */
package com.misania.tachl.tensiontamer;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class WebService extends Service
{
    private WebService me;
	/**
	 * Set false before each POST, and set true when the POST gets no response or a status other
	 * than 200.
	 */
	private boolean retry;
    private String urlbase;
    private String url;
    private String trust_store_pass = "certkey";
    private String jsonMsg;
    private Encryption encryption;

    @Override
    public void onCreate()
    {
        this.me = this;
    	urlbase = getResources().getString(R.string.data_url_base);
        url = urlbase+"/api/TimeSeries";
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // The JSON text arrives as the "JSON" string extra; jsonMsg is set before the task is
        // built, so the task's msg field copies this message.
        String JSONDATA = intent.getStringExtra("JSON");
        jsonMsg = JSONDATA;
        
        WebTask2 webby = new WebTask2();
        webby.execute(JSONDATA);
        Log.d("DBG", "now trying to send data");
        // START_REDELIVER_INTENT asks the system to restart the service with this same intent if
        // it is killed before stopping itself, so the session is sent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    private class WebTask2 extends AsyncTask<String, Integer, byte[][]>
    {
        // Each task keeps the message it was started with; a later start command replaces jsonMsg.
        private String msg = jsonMsg;

        @Override
        protected void onPreExecute()
        {
            Toast.makeText(me, "Sending session to server", Toast.LENGTH_SHORT).show();
            retry = false;
        }

        @Override
        protected byte[][] doInBackground(String... params)
        {
            jsonPOST(url, params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(byte[][] result)
        {
            JSONStore jstore = new JSONStore("jsonstore", getApplicationContext());
            // The POST's result is not consulted: the message is stored either way, and stopSelf
            // follows at once.
            jstore.storeEntry(msg);
            stopSelf();
        }
        
		public boolean jsonPOST(String inURL, String inJSON)
		{
			SharedPreferences authPrefs = getSharedPreferences("authprefs", MODE_PRIVATE);
			KeyStore ks = null;
			try
	        {
	            // The keystore is read from a raw resource with its store password; if loading
	            // fails, the error is only logged, and ks may stay null or unloaded.
	            ks = KeyStore.getInstance("BKS");
	            InputStream in = getResources().openRawResource(R.raw.tachlmusckeystore);
	            ks.load(in, trust_store_pass.toCharArray());                
	            in.close();
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            tmf.init(ks);
	            
	        }
	        catch(Exception ex)
	        {
	        	Log.e("ERROR trustmanager", ex.toString());
	        }

            SchemeRegistry sr = new SchemeRegistry();
            SSLSocketFactory sslsf = null;
            try
            {
                // An SSLSocketFactory built from the keystore uses it as its trust store; a
                // failure here ends the call with false and leaves retry as onPreExecute set it.
                sslsf = new SSLSocketFactory(ks);
            }
            catch(Exception ex)
            {
            	Log.e("ERROR ssl socket factory", ex.toString());
            	return false;
            }
            // Only https is registered, so inURL must be an https address.
            sr.register(new Scheme("https", sslsf, 443));

            HttpParams httpparams = new BasicHttpParams();
            String access_token = authPrefs.getString("token", "");
            ClientConnectionManager cm = new ThreadSafeClientConnManager(httpparams,sr);

            HttpClient client = new DefaultHttpClient(cm,httpparams);

            HttpPost post = new HttpPost(inURL);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-Type", "application/json");
			post.setHeader("Authorization", "Bearer "+access_token);
            post.setHeader("User-Agent", "Tension Tamer Android v1.9.8");
            HttpResponse res = null;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            try
            {
                post.setEntity(new StringEntity(inJSON));
            }
            catch(Exception ex)
            {
            	Log.e("ERROR-set entity json", ex.toString());
            	return false;
            }

            try
            {
                // A network failure is logged and leaves res null, which the next check treats as
                // a refused connection and marks for retry.
                res = client.execute(post);
			}
			catch(Exception ex)
			{
	            Log.e("ERROR-post", ex.toString());
			}
			
			//If there is no result, the connection was probably refused
            if(res == null)
            {
            	retry=true;
				return false;
			}
			else
			{
			
				String responseString = "";
				try
				{
					ResponseHandler<String> handler = new BasicResponseHandler();
					// BasicResponseHandler throws for a status of 300 or above, so such responses
					// end in the catch below and return false.
					responseString = handler.handleResponse(res);
				}
				catch(Exception ex)
				{
					Log.e("ERROR", ex.toString());
					return false;
				}
				
				if(res != null)
				{
					Log.d("DBG", "Exception: " + responseString);
					Log.d("DBG", "Response code: "+res.getStatusLine().getStatusCode());
					retry = false;
					// Only 200 counts as success; a 201 or 204, for example, passes the handler
					// above but still sets retry and returns false.
					if(res.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					{
						retry = true;
						return false;
					}
				}
			}
			return true;
		}
	}
}
