/*
 * Submenu screen that always runs fullscreen, with no title bar and the screen kept on. Its four
 * buttons share one click handler that opens tips, tell-me-how, quick start or FAQ. onResume reads
 * the theme preference each time, so a theme changed in Settings shows when the user comes back,
 * and the options menu offers the same Settings entry.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

public class Instructions extends Activity implements View.OnClickListener {

	private SharedPreferences settings;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window requests must come before setContentView, because requestWindowFeature
		// throws once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_instructions);

		// All four buttons get black text and send their clicks to onClick below.
		Button btn = (Button) findViewById(R.id.tips_btn);
		btn.setTextColor(Color.parseColor("black"));
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.tell_me_how);
		btn.setTextColor(Color.parseColor("black"));
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.faq_btn);
		btn.setTextColor(Color.parseColor("black"));
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.qs);
		btn.setTextColor(Color.parseColor("black"));
		btn.setOnClickListener(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.meditate, menu);
		return true;

	}

	/**
	 * Every item returns true as handled; only settings opens a screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) 
	     {
	        case R.id.settings:
	          Intent settings = new Intent(this, Settings.class);
	          startActivity(settings);
	          return true;    
	         
	        default:
	            return true;
	     }
	}
	public void onResume() {
		super.onResume();

		/******************************
		 * Set image background theme *
		 ******************************/
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Example: Nature gives instructionsbg1, Beach gives instructionsbg3, and Zen, an unset
		// theme or any other value gives instructionsbg2.
		String theme = settings.getString("theme", "Zen"); //default to zen
		RelativeLayout bg = (RelativeLayout) findViewById(R.id.instructions_RL);
		if(theme.equals("Nature")){
			bg.setBackgroundResource(R.drawable.instructionsbg1);
		}
		else if(theme.equals("Beach")){
			bg.setBackgroundResource(R.drawable.instructionsbg3);
		}
		else {
			bg.setBackgroundResource(R.drawable.instructionsbg2);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The button's view id picks the target activity, which starts as soon as it is chosen.
		Intent next = null;
		switch(v.getId())
		{	
		case R.id.tips_btn:
			next = new Intent(this, Tips.class);
			break;
		case R.id.tell_me_how:
			next = new Intent(this, TellMeHow.class);
			break;
		case R.id.qs:
			next = new Intent(this, QuickStart.class);
			break;
		case R.id.faq_btn:
			next = new Intent(this, FAQ.class);
			break;	
		default:
			break;
		}
		startActivity(next);
	}
}
