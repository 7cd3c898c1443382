/*
 * Registers a user account. doRegistration reads the user name and both password fields and checks
 * that the passwords match. It then calls HTTPRegistration, which posts them as JSON over HTTPS,
 * using a client whose socket factory is built from a keystore in the raw resources. On a non-200
 * reply, each ModelState entry from the server is shown as a toast. Every failure path returns
 * false, which leaves the form open for another try.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP post runs in an AsyncTask started from onClick, so the click handler returns at once and
 * the result is shown when the server answers or the request fails.
 */
public class Register extends Activity implements View.OnClickListener {

	/**
	 * Read in onCreate; HTTPRegistration appends the register path directly to it.
	 */
	private String urlbase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		Button register = (Button) findViewById(R.id.register_submit);
		register.setOnClickListener(this);
		urlbase = getResources().getString(R.string.data_url_base);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Do something in response to button
		int Selection = v.getId();
		switch (Selection) {
		case R.id.register_submit:
			// A new task is created for each click, and onPostExecute receives its result on the
			// UI thread.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... none) {
					return doRegistration();
				}

				@Override
				protected void onPostExecute(Boolean registered) {
					// On false nothing is shown here; any error toasts were already posted from
					// the background work.
					if (registered) {
						Toast.makeText(Register.this, "Registration completed successfully!", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}.execute();
			break;
		}

	}

	private boolean doRegistration() {
		boolean result = false;
		EditText EditUserName;
		EditText EditPass1;
		EditText EditPass2;

		String pass1;
		String pass2;
		String username;

		EditUserName = (EditText) findViewById(R.id.register_username);

		EditPass1 = (EditText) findViewById(R.id.register_password);
		EditPass2 = (EditText) findViewById(R.id.register_confirmpassword);

		pass1 = EditPass1.getText().toString();
		pass2 = EditPass2.getText().toString();
		username = EditUserName.getText().toString();

		// if passwords match, attempt to register
		if (pass1.equals(pass2)) {
			// pass2 equals pass1 at this point, so the ConfirmPassword sent always matches
			// Password.
			boolean registrationWorked = HTTPRegistration(username, pass1, pass2);
			if (registrationWorked)
				result = true;
		}

		else {
			// This runs inside doInBackground, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(Register.this,"Passwords do not match, please re-enter them!", Toast.LENGTH_LONG).show();
				}
			});
		}

		return result;
	}

	private String genRegisterJSON(String username, String pass1, String pass2) {
		JSONObject registerArgs = new JSONObject();
		// params
		try {
			registerArgs.put("UserName", username);
			registerArgs.put("Password", pass1);
			registerArgs.put("ConfirmPassword", pass2);
		} catch (JSONException e) {
			// On a put failure, the partly filled object is still serialized and sent.
			e.printStackTrace();
		}

		return registerArgs.toString();
	}

	private boolean HTTPRegistration(String username, String pass1, String pass2) {

		String registerURL = urlbase + "/api/Account/Register";

		// load keystore
		String trust_store_pass = "certkey";
		KeyStore ks = null;
		try {
			// A load failure is only logged, and ks goes on as it stands. A failure building the
			// socket factory then ends the attempt with false.
			ks = KeyStore.getInstance("BKS");
			InputStream in = getResources().openRawResource(
					R.raw.tachlmusckeystore);
			ks.load(in, trust_store_pass.toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);

		} catch (Exception e) {
			Log.e("keystore ERROR", e.toString());
		}

		// create SSL connection and get proper SSL scheme registry
		SchemeRegistry sr = new SchemeRegistry();
		SSLSocketFactory sslsf;
		try {
			// The keystore is passed as the trust store the socket factory checks server
			// certificates against.
			sslsf = new SSLSocketFactory(ks);
		} catch (Exception e2) {
			Log.e("ssl socket factory ERROR", e2.toString());
			return false;
		}
		// Only the https scheme on port 443 is registered with the connection manager.
		sr.register(new Scheme("https", sslsf, 443));

		HttpParams httpparams = new BasicHttpParams();

		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpparams, sr);

		HttpClient client = new DefaultHttpClient(cm, httpparams);

		HttpPost post = new HttpPost(registerURL);

		post.setHeader("Accept", "application/json");
		post.setHeader("Content-Type", "application/json");
		post.setHeader("User-Agent",
				"Tension Tamer Android v1.9.8");

		// populate with variables
		String inJSON = genRegisterJSON(username, pass1, pass2);
		try {
			post.setEntity(new StringEntity(inJSON));
		} catch (Exception e) {
			Log.e("post ERROR", e.toString());
			return false;
		}

		HttpResponse res;
		try {
			// A network exception or null response returns false with no toast.
			res = client.execute(post);
			if (res == null)
				return false;
		} catch (Exception e) {
			Log.e("res ERROR", e.toString());
			return false;
		}

		boolean success = true;

		// Only 200 counts as success; any other code, including other 2xx codes, takes the failure
		// path.
		if (res.getStatusLine().getStatusCode() != 200) {
			success = false;
			// bad status code, retrieve message
			Log.e("ERROR", "Status code not 200");
			String resStr = "DOUBLE EXCEPTION!";
			try {
				// If the body can't be read, resStr keeps its placeholder, which then fails JSON
				// parsing and returns false.
				resStr = EntityUtils.toString(res.getEntity());
			} catch (Exception ee) {
			}
			Log.e("ERROR", "Response: " + resStr);

			JSONObject resObj = new JSONObject();
			String ModelPass = "";
			Vector<String> problems = new Vector<String>();
			try {
				resObj = new JSONObject(resStr);
				// Each ModelState value is read as the text of a JSON array, with brackets and
				// quotes stripped. For example, ["Name taken"] becomes Name taken, and ["A","B"]
				// becomes A,B.
				JSONObject ModelState = resObj.getJSONObject("ModelState");
				Iterator<?> keys = ModelState.keys();
				while (keys.hasNext()) {
					// loop to get the dynamic key
					String key = (String) keys.next();
					problems.add(ModelState.getString(key).replace("[", "").replace("\"", "").replace("]", ""));
				}
				// One toast per ModelState key; p is final so the Runnable can capture it.
				for (final String p : problems) {
					Log.d("DBG", p);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Register.this, p, Toast.LENGTH_LONG).show();
						}
					});

				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			Log.d("DBG", ModelPass);

		}

		// False here means a non-200 reply whose error body parsed.
		return success;
	}
}
