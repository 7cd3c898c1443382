/*
 * Main menu screen that also tries an automatic server login. When a username is saved, onCreate
 * disables touch and shows a spinning login popover; when its show animation ends,
 * Account.ServerLogin runs and its result is saved as "connected" in authprefs, with a success
 * popover or a failure dialog shown. onClick starts the screen for the pressed button only while
 * touch is enabled, and onUserLeaveHint finishes the activity when it is left any other way.
 * onResume resends failed uploads, applies the theme background, flips the ViewFlipper once,
 * launches SplashLogin until firstlaunch is stored, and refreshes the connection indicator.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class HeartRate extends Activity implements View.OnClickListener {
	private static final String TAG = HeartRate.class.getName();
	public static final Boolean fullScr = false;
	/**
	 * Read from the data_url_base string in onCreate; onResume appends /api/TimeSeries to it when
	 * resending failed uploads.
	 */
	private String urlbase;             // base URL for web stuff

	/**
	 * Intent for the screen chosen in onClick; it is started only while touchEnabled is true.
	 */
	private Intent next;
	private ViewFlipper vf;

	private AppInStance global;

	/**
	 * Created at the end of onCreate, which always runs before onResume posts the flipper change
	 * through it.
	 */
	private Handler bridge;                     // for run-on-ui-thread actions

	private boolean onStart = true;             // is this the first time through onResume?
	private boolean firstLoggedIn=false;        // did you start up logged in?
	/**
	 * Cleared while the login popover plays in onCreate and set again when the login attempt ends,
	 * either way; onClick starts nothing while it is false.
	 */
	private boolean touchEnabled=true;         // touch events enabled
	private boolean userClickedButton = false;  // user clicked one of our own buttons

	private SharedPreferences settings;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		global = AppInStance.getInstance();
		// The title and fullscreen requests must come before setContentView below, because
		// requestWindowFeature throws once content has been added.
		if(global.fullScr)
		{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setContentView(R.layout.main);
		
		// Get the url basepath from the strings.xml
		urlbase = this.getResources().getString(R.string.data_url_base);

		// check login details
		SharedPreferences authprefs = this.getSharedPreferences("authprefs", MODE_PRIVATE);
		// An empty username, which is the default when none was saved, means no login is attempted
		// and touch stays enabled.
		final String username = authprefs.getString("username", "");
		final String password = authprefs.getString("password", "");
		boolean loggedin = false;

		if(!username.equals("")) loggedin = true;

		// See if we've been logged into the server
		final HeartRate rate = this;
		// Login waits for the show animation to end, so the popover and spinner are on screen
		// while ServerLogin works, and touch is disabled first so the menu buttons start nothing
		// in the meantime.
		if(loggedin)
		{	
			/***************************
			 *      Start splash       *
			 ***************************/
			disableTouch();
			
			final LinearLayout mainLayout =(LinearLayout)findViewById(R.id.loginPopover); 
			final LinearLayout success =(LinearLayout)findViewById(R.id.SuccessPopover); 
			mainLayout.setVisibility(View.VISIBLE);
			
			ImageView spinner =(ImageView)findViewById(R.id.loginSpinner);
			
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
			spinner.startAnimation(anim);
			
			Animation firstShow = AnimationUtils.loadAnimation(this, R.anim.show);
			firstShow.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					Log.d("DBG", "Animation ended, attempting to login");
					// Runs in the animation-end callback on the UI thread; the boolean it returns
					// picks the success or the failure path below.
					boolean login_success = Account.ServerLogin(rate,username,password);
					if(login_success) {
						// On success the popover plays the show animation again, then gives way to
						// the success popover, which fades out over 2000 ms; only after that fade
						// is touch enabled again and connected=true saved.
						final Animation show = AnimationUtils.loadAnimation(rate, R.anim.show);
						show.setAnimationListener(new Animation.AnimationListener() {
							
							public void onAnimationStart(Animation animation) {	
							}
							
							public void onAnimationRepeat(Animation animation) {
							}
							
							public void onAnimationEnd(Animation animation) {
								// get ready
								success.setVisibility(View.VISIBLE);
								mainLayout.setVisibility(View.INVISIBLE);
								
								Animation fadeout = AnimationUtils.loadAnimation(rate, android.R.anim.fade_out);
								fadeout.setDuration(2000);
								fadeout.setAnimationListener(new Animation.AnimationListener() {
									
									public void onAnimationStart(Animation animation) {
									}
									
									public void onAnimationRepeat(Animation animation) {
									}
									
									public void onAnimationEnd(Animation animation) {
										success.setVisibility(View.GONE);
										enableTouch();
										
										// Saving connected=true is what lets updateLoginIndicator
										// show the green text.
										SharedPreferences.Editor e = authprefs.edit();
										e.putBoolean("connected", true);
										firstLoggedIn = true;
										e.commit();
										updateLoginIndicator();	
									}
								});
								
								success.startAnimation(fadeout);
							}
						});
						mainLayout.startAnimation(show);
					} else {
						
						// This fade is only built here; it starts when the user taps Ok, so the
						// popover stays visible behind the dialog until then.
						Animation fadeout = AnimationUtils.loadAnimation(rate, android.R.anim.fade_out);
						fadeout.setDuration(1000);
						fadeout.setAnimationListener(new Animation.AnimationListener() {
							
							public void onAnimationStart(Animation animation) {
							}
							
							public void onAnimationRepeat(Animation animation) {
							}
							
							public void onAnimationEnd(Animation animation) {
								mainLayout.setVisibility(View.GONE);
								
							}
						});
						
						
						AlertDialog.Builder alert = new AlertDialog.Builder(rate);
						alert.setCancelable(false);
						alert.setTitle("Login unsuccessful");
						alert.setMessage("Login was unsuccessful. You may have trouble transmitting your session. Please close the app and try again when you have a better internet connection");
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	mainLayout.startAnimation(fadeout);
					        }
					    });
						// On failure touch comes back at once, and connected=false is saved, so
						// the indicator turns red even though the username stays stored.
						enableTouch();
						alert.show();
						// failed login
						SharedPreferences.Editor e = authprefs.edit();
						e.putBoolean("connected", false);
						firstLoggedIn = false;
						e.commit();
						updateLoginIndicator();
					}				
				}
			});
			mainLayout.startAnimation(firstShow);
			
		}

		// Default preferences hold the theme read in onResume; onCreate always runs first, so this
		// field is set by then.
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		Button btn = (Button) findViewById(R.id.meditate);
		btn.setTextColor(Color.parseColor("black"));
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.instructions);
		btn.setTextColor(Color.parseColor("black"));
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.account_btn);
		btn.setOnClickListener(this);

		Button CumulGraph = (Button) findViewById(R.id.cumulative_btn);
		CumulGraph.setOnClickListener(this);

		// Zero-length fade in and fade out animations make the flipper switch at once when
		// onResume calls showNext.
		vf = (ViewFlipper)this.findViewById(R.id.splashMenu);
		Animation tmp = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		tmp.setDuration(0);
		vf.setInAnimation(tmp);
		tmp = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		tmp.setDuration(0);
		vf.setOutAnimation(tmp);

		// set up the threading bridge so we can do some async processes
		bridge = new Handler();
		
		Log.d("DBG","Created main screen in oncreate");
	}

	/**
	 *  Disable ALL touch events for the next activity
	 *  UNTIL we enable it again!
	 */
	private void disableTouch() {
		touchEnabled=false;
	}
	
	/**
	 *  ENABLE all touch events for onclick button pushes
	 */
	private void enableTouch() {
		touchEnabled = true;
	}
	
	public void onClick(View v) {
		// set this bool to true so onUserLeaveHint() doesn't finish() the app
		// we've been clicked from our own button
		Log.d("DBG", "ONCLICK CALLED");
		// Set before the switch so that onUserLeaveHint skips finish() when one of these buttons
		// leaves the screen; onResume clears it again on return.
		userClickedButton = true;
		
		switch (v.getId()) {

		case R.id.meditate:
			next = new Intent(this, Meditate.class);
			break;

		case R.id.instructions:
			next = new Intent(this, Instructions.class);
			break;
			
		case R.id.account_btn:
			next = new Intent(this, Account.class);
			Log.d("DBG","Account button clicked");
			break;

		case R.id.cumulative_btn:
			next = new Intent(this, Graphs.class);
			break;
		
		default:
			Log.d(TAG,"Shouldn't of gotten here");
			break;
		}
		
		// While touch is disabled, a click still marks userClickedButton but starts no activity.
		if(touchEnabled) {
			Log.d("DBG","STARTING NEXT ACTIVITY");
			startActivity(next);
			Log.d("DBG", "DONE STARTING NEXT ACTIVITY");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	/**
	 * Called when the user leaves the app on their own (e.g. the home button).
	 * 
	 * Finishes this activity, unless the first launch has not completed yet
	 * or the user left through one of our own buttons.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		// Example: after firstlaunch has been stored, pressing home without a button click leaves
		// userClickedButton false, so finish() runs; before that, the default notlaunched keeps
		// the activity open.
		String firstWasLaunched = PreferenceManager.getDefaultSharedPreferences(this).getString("firstlaunch", "notlaunched");
		
		if(firstWasLaunched.equals("notlaunched") == false && userClickedButton == false)
		{
			Log.d("DBG","RUNNING UONUSERLEAVEHINT");
			finish();
		}
	}
	protected void onResume() {
		super.onResume();

		// Cleared on every return, so a later home press, rather than a button, can finish the
		// activity.
		userClickedButton = false;
		JSONStore jstore = new JSONStore("jsonstore", this.getApplicationContext());

		// notify if there are resend attempts, so user knows something is happening.
		Log.d("DBG", "JSON STORE - " + jstore.failCount() + " fails");
		// Any stored failure shows a toast with the count and then tries a resend to urlbase plus
		// /api/TimeSeries; with no failures, only a log line is written.
		if(jstore.failCount() > 0) {
			Toast.makeText(this, jstore.failCount()  + " files need to be resent, attempting now", Toast.LENGTH_LONG).show();
			jstore.attemptResend(urlbase + "/api/TimeSeries", this);
		} else {
			Log.d("DBG", "No data to resend");
		}
		
		/******************************
		 * Set image background theme *
		 ******************************/
		String theme = settings.getString("theme", "Zen"); // default to zen
		Log.d("THEME",theme);
		LinearLayout bg =(LinearLayout)findViewById(R.id.menu);
		// Example: Nature gives home1, Zen or an unset theme (default Zen) gives home2, and Beach
		// or any other value gives home3.
		if (theme.equals("Nature"))
			bg.setBackgroundResource(R.drawable.home1);
		else if (theme.equals("Zen"))
			bg.setBackgroundResource(R.drawable.home2);
		else if (theme.equals("Beach"))
			bg.setBackgroundResource(R.drawable.home3);
		else //default is beach
			bg.setBackgroundResource(R.drawable.home3);

		/*******************************
		 * Set up image flipper splash *
		 *******************************/

		// we have to use handlers to run code on the UI thread 
		// from animation end listeners
		if(onStart) {	
			// Posting with a 1 ms delay runs showNext on the UI thread after onResume returns, and
			// clearing onStart first limits the flip to the first resume.
			Runnable r = new Runnable() {
				public void run() {
					vf.showNext();
				}
			};
			onStart = false;
			bridge.postDelayed(r, 1);
		}
		
		String firstWasLaunched = PreferenceManager.getDefaultSharedPreferences(this).getString("firstlaunch", "notlaunched");
		
		// startActivityForResult returns at once, so the log below is written before SplashLogin
		// finishes; its result arrives later in onActivityResult with request code 1.
		if(firstWasLaunched.equals("notlaunched"))
		{
			Intent splash = new Intent(this, SplashLogin.class);
			startActivityForResult(splash, 1);
			Log.d("DBG", "splash returned, completed");
		}
		
		// Re-read from authprefs on every resume, not only after the login in onCreate.
		updateLoginIndicator();
	}
	
	/*
	 * When the splash screen returns, check if it's the first time, and 
	 * if so, launch the quick start
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored, so any returning result runs the quick start
		// check; this local settings reads the same default preferences as the field.
		Log.d("DBG","onactivityresult");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String firstqs = settings.getString("firstqs","no");
		Log.d("DBG","firstqs: " + firstqs);
		// firstqs is set to yes before QuickStart starts, so QuickStart opens on its own only
		// while firstqs is still no.
		if(firstqs.equals("no")) {
			SharedPreferences.Editor e = settings.edit();
			e.putString("firstqs", "yes");
			e.commit();
			Intent qs = new Intent(this,QuickStart.class);
			startActivity(qs);
		}
		
	}
	
	/***
	 * Update the sign in status indicator on our menu screen
	 */
	private void updateLoginIndicator()
	{
		SharedPreferences authprefs = this.getSharedPreferences("authprefs", MODE_PRIVATE);
		// The indicator is green only with a non-empty username and connected=true; a saved
		// username after a failed login gives the red text, and firstLoggedIn is overwritten on
		// each call.
		if (!(authprefs.getString("username", "")).equals("") && authprefs.getBoolean("connected",false)==true)	{
			firstLoggedIn = true;
		} else {
			firstLoggedIn = false;
		}
		TextView connInd = (TextView)findViewById(R.id.connectedIndicator);
		
		if(firstLoggedIn == false) {
			connInd.setText(" Not Connected to Server!");
			connInd.setTextColor(Color.RED);
		} else {
			connInd.setText(" Connected to Server");
			connInd.setTextColor(Color.GREEN);
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.meditate, menu);
		return true;

	}

	/**
	 * Every item is reported as handled by returning true; only the settings item opens a screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.settings:
			Intent settings = new Intent(this, Settings.class);
			startActivity(settings);
			return true;
		default:
			return true;
		}
	}
}
