/*
 * Presents a ViewFlipper book. Each of the toc screen's five buttons loads one bundled HTML
 * document into a WebView and flips to the next page, with two-second slide animations in and out.
 * The back key closes the activity from the toc page and otherwise flips again.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ViewFlipper;

public class UserInfo extends Activity implements View.OnClickListener {
	private ViewFlipper vf;
	private WebView wv;
	
	private final static String TAG = UserInfo.class.getName(); 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        
        Button b = (Button) findViewById(R.id.instructions);
        // One listener, this activity, handles every button, and onClick tells them apart by view
        // ID.
        b.setOnClickListener(this);
        
        b = (Button) findViewById(R.id.bam);
        b.setOnClickListener(this);
        
        b = (Button) findViewById(R.id.references);
        b.setOnClickListener(this);
        
        b = (Button) findViewById(R.id.disclaimer);
        b.setOnClickListener(this);
        
        b = (Button) findViewById(R.id.faq);
        b.setOnClickListener(this);
 
        vf = (ViewFlipper) findViewById(R.id.book);
        
        // Slide pages in from the left and out to the right
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        in.setDuration(2000);
        vf.setInAnimation(in);        
        
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        out.setDuration(2000);
        vf.setOutAnimation(out);
        
        wv = (WebView)findViewById(R.id.webPage);
    }

	@Override
	public void onClick(View v)
	{
		switch(v.getId()) {
			case R.id.instructions:
			{
				vf.showNext();
				wv.loadUrl("file:///android_asset/html/instructions.html");
				break;			
			}
			case R.id.bam:
			{
				System.out.println("BAM! The Money Man!");
				wv.loadUrl("file:///android_asset/html/bam.html");
				vf.showNext();
				break;
			}
			
			case R.id.references:
			{
				vf.showNext();
				wv.loadUrl("file:///android_asset/html/references.html");
				break;
			}
			
			case R.id.disclaimer:
			{
				vf.showNext();
				wv.loadUrl("file:///android_asset/html/disclaimer.html");
				break;
			}
			
			case R.id.faq:
			{
				vf.showNext();
				wv.loadUrl("file:///android_asset/html/faq.html");
				break;
			}
			
			default:
			{
				// Reached only for a view that has this listener but an ID not listed above; it is
				// logged and ignored.
				Log.d(TAG, "Shouldn't of gotten here");
				break;
			}
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// getCurrentView is the child now on screen; back leaves the activity only when that child
		// is the toc page.
		if(vf.getCurrentView().getId() == R.id.toc)
		{
			finish();
		}
		else
		{
			// showNext moves forward and wraps from the last child to the first, so from a
			// document page this heads back toward the toc rather than stepping back.
			vf.showNext();
		}	
		Log.d(TAG, "Pressing back button");
	}
}
