/*
 * Bridge object that pages reach as "Android". The Context constructor preloads five MediaPlayers
 * that the page plays, pauses and stops by name. The WebView constructor only keeps a response
 * string, which getJsonGraph hands back to the page. Only methods marked @JavascriptInterface can
 * be called from page script.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class WebAppInterface {
    Context mContext;
    MediaPlayer[] audioTracks = new MediaPlayer[5]; 
    private WebView wv;
    private String responseString = "";
    private String trust_store_pass = "KEYSTORE_PASSWORD";
    private String prefsName = "authprefs";
    private String urlbase;
    private String progressURL;
    
    WebAppInterface(Context c) {
        mContext = c;
        try
        {
        	// MediaPlayer.create returns null on failure, and an exception here skips the
        	// remaining tracks, so some slots can be null; the catch only keeps construction
        	// going.
        	audioTracks[0] = MediaPlayer.create(c, R.raw.audio0);
        	audioTracks[1] = MediaPlayer.create(c, R.raw.audio1);
        	audioTracks[2] = MediaPlayer.create(c, R.raw.audio2);
        	audioTracks[3] = MediaPlayer.create(c, R.raw.audio3);
        	audioTracks[4] = MediaPlayer.create(c, R.raw.audio4);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        this.urlbase = c.getResources().getString(R.string.data_url_base);
        this.progressURL = urlbase+"/api/cumulative";
    }
    
    //Needed for method that gets JSON
    WebAppInterface(WebView inwv, String resStr){
    	// mContext stays unset and all five track slots stay null, so only getJsonGraph and
    	// goToURL suit an object made this way.
    	this.wv=inwv;
    	this.responseString=resStr;
    	this.urlbase = inwv.getContext().getResources().getString(R.string.data_url_base);
        this.progressURL = urlbase+"/api/cumulative";
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
    
    @JavascriptInterface
    public void pauseAudio(String index)
    {
    	// For example "abc2".substring(3) is "2", which selects audioTracks[2]. A non-numeric tail
    	// throws here, outside the try, while an index past 4 is caught below.
    	int sel = Integer.parseInt(index.substring(3));
    	try
    	{
    		audioTracks[sel].pause();
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

    public void stopAllAudio()
    {
    	// Each track has its own try, so one failing player does not stop the rest from being
    	// rewound, stopped and prepared again for a later start.
    	for(MediaPlayer mp : audioTracks)
    	{
    		try
    		{
    			mp.seekTo(0);
    			mp.stop();
    			mp.prepare();
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    }
    
    @JavascriptInterface
    public void stopAudio(String index)
    {
    	int sel = Integer.parseInt(index.substring(3));
    	try
    	{
    		audioTracks[sel].seekTo(0);
    		audioTracks[sel].stop();
    		audioTracks[sel].prepare();
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

    public void goToURL(String url)
    {
    	wv.loadUrl(url);
    }

	public void playYoutube(String url)
	{
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
    
    public void loadWithIntent(String url)
    {
	    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    
    @JavascriptInterface
    public void getJsonGraph()
    {    	
	    Log.d("DBG", "javascript:GotGraph("+responseString+")");
	    // Bridge methods run off the main thread, and a WebView may only be driven from the main
	    // thread, so the load is posted to the main looper.
	    Runnable r = new Runnable(){
	    	@Override
	    	public void run(){
	    		// responseString is pasted in as a script expression; for example, "[1,2]" becomes
	    		// javascript:GotGraph([1,2]).
	    		wv.loadUrl("javascript:GotGraph("+responseString+")");    		
	    	}
	    };
	    Handler mainHandler = new Handler(Looper.getMainLooper());
	    mainHandler.post(r);
    }
    

    @JavascriptInterface
    public void playAudio(String index)
    {
    	int sel = Integer.parseInt(index.substring(3));

        // Pausing every playing track first means at most one bridge track plays at a time; this
        // loop is outside the try, so every slot must be non-null.
        for (MediaPlayer i : audioTracks)
        {
            if(i.isPlaying())
            {
                i.pause();
            }
        }
        try
        {
	        audioTracks[sel].start();
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
    }


    	
    @JavascriptInterface
    public void logTxt(String in)
    {
    	Log.d("DBG", in);
    }
    
    @JavascriptInterface
    public void finishAct()
    {
    	((Activity) mContext).finish();
    }
}
