package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SplashLogin extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_login);

		Button loginBTN = (Button) findViewById(R.id.splashloginbtn);
		loginBTN.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash_login, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// Do something in response to button
		int Selection = v.getId();
		switch (Selection) {
		case R.id.splashloginbtn:
			final EditText unameview = (EditText) findViewById(R.id.splashusernameet);
			final EditText passwordview = (EditText) findViewById(R.id.splashpasswordet);

			// The sign-in runs off the UI thread. Only a true result records the first launch and
			// closes the screen. On false the screen stays as it is.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... none) {
					return Account.staticLogin(SplashLogin.this, unameview, passwordview);
				}

				@Override
				protected void onPostExecute(Boolean res) {
					if (res)
					{
						//note we launched
						   SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(SplashLogin.this);

					   SharedPreferences.Editor e = settings.edit();
					   // The key and value must match wherever the first-launch flag is read back.
					   e.putString("firstlaunch", "launched");
						e.commit();
			
						Intent returnIntent = new Intent();
						// Success is reported as RESULT_CANCELED. The stored firstlaunch flag, not this
						// result code, marks a completed login.
						setResult(RESULT_CANCELED, returnIntent);     
						finish();
					}
				}
			}.execute();
			break;

		}
	}
}
