/*
 * Runs a timed meditation session that measures heart rate through the camera and stores the
 * results. Camera preview frames go from onPreviewFrame to a Pulse helper, and Pulse results come
 * back through MeditateHandler into doOnDataFromPulse. Once the session is running,
 * doOnDataFromPulse records PulsePoint samples until SESSION_TIME has elapsed since the first
 * sample, or until the user presses stop. The session summary is then appended to a local
 * tab-separated file. The samples are encrypted in chunks, queued in a JSONStore and sent to the
 * server. Shared state includes the static SESSION_TIME and AppInStance fields, the
 * meditation_in_progress flag, and the trialData list, which is copied into global.trialData for
 * the Progress screen.
 */
package com.misania.tachl.tensiontamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as its own surface, preview, click and media callback, and as the
 * MediaPlayerControl behind the instructional-audio controller.
 */
public class Meditate extends Activity implements SurfaceHolder.Callback,Camera.PreviewCallback,OnClickListener,OnCompletionListener,
MediaPlayerControl, OnPreparedListener, OnBufferingUpdateListener
{
	private Camera cam;
	
	/**
	 * Set once the halfway chime has played in the current session, so that it plays only once;
	 * beginMeditationSession resets it.
	 */
	private boolean firstEntry;
	/**
	 * While true, key events, long presses and accessibility events are swallowed and
	 * doOnDataFromPulse records samples.
	 */
	public boolean meditation_in_progress;
	private TextView timerText;
	private Button trialStart;
	private Button retry;
	private MediaPlayer chimes;
	private MediaPlayer mMediaPlayer;
	private MediaController mController; 

	/**
	 * When true, each preview frame refreshes the countdown text.
	 */
	private boolean timerActive;	
	/**
	 * Wall-clock end of the countdown in milliseconds: SESSION_TIME plus the moment the session
	 * started.
	 */
	private long finalTime;
	private TextView fpsView;
	private TextView intfpsView;
	public TextView chksumTV;
	private TextView int_chksumTV;
	private TextView heartRateText;
	private Pulse heartRate;

	private Vibrator v;
	private int tempvar;
	
	private static final String TAG = Meditate.class.getName();
	
	public DataC dataArray;

	public chksumClass  intChkSumClass;
	public OutchksumClass  outChkSumClass;
	
	public MeditateHandler meditateHandler;
	
	private Handler handler = new Handler();
	private String filename;

	
	/**
	 * Message codes shared with the Pulse handler. CAMERA_DATA and AVERAGE_CHANGE are sent to it;
	 * FPS_DATA, PULSE_DATA and FINGER_OFF arrive through MeditateHandler.
	 */
	private  final static int  CLONE_ERROR =111;
	private  final static int  FPS_DATA  =113;	
	private  final static int  CAMERA_DATA  =213;
	private  final static int  PULSE_DATA  =214;
	private  final static int  FINGER_OFF  =215;
	private  final static int  CLOSE       =215;
	private  final static int  CHKSUM       =117;
	private  final static int  AVERAGE_CHANGE  =237;
	private static Meditate singleton;

	/**
	 * fingerOff increments vibCounter. doOnDataFromPulse copies it into vibCounter2 after each
	 * call, so a mismatch means a finger-off event happened since the last pulse result.
	 */
	private int  vibCounter;
	private int  vibCounter2;
	
	private Meditate self;
	private MediaPlayer audio_intro;
	private Button playIntro;
	private ArrayList<PulsePoint> trialData;
	
	private BroadcastReceiver screenUpdateReceiver;
	
	private SharedPreferences settings;
	private int lastPulse;
	/**
	 * Becomes true at the first positive pulse reading; until then, fingerOff never vibrates.
	 */
	private boolean firstBlood;
	/**
	 * Session length in milliseconds, seeded from AppInStance.SESSION_DUR and replaced by
	 * modifySettings when the configured duration changes.
	 */
	private static int SESSION_TIME;

	static {
		SESSION_TIME = AppInStance.SESSION_DUR;
	}
	

	/**
	 * Collects frame arrival times over windows of about one second and prints the rate and the
	 * frame-to-frame gaps to intfpsView.
	 */
	public class FPS_med {

		int fpsTime = (int) System.currentTimeMillis();
		int fpsCount =0;
		int timeData[]={0};
		public FPS_med(){
			timeData = new int[100];
		}
		public void add(int time){
			// A time within 1000 ms of the window start is stored. Any other time closes the
			// window, reports it, and starts a new window at that time.
			if( (time-fpsTime < 1000) && ((time-fpsTime) >= 0)){
				if(fpsCount ==0){
					timeData[fpsCount]=time-fpsTime;
				}else{
					timeData[fpsCount]= time;
				}
				fpsCount++;
			}else{
				String mess;
				if(time-fpsTime !=0){
					// The rate is frames × 10000 / elapsed ms, which is ten times frames per
					// second. For example, 20 frames over 1000 ms gives 200.
					mess=String.valueOf(fpsCount*10000/(time-fpsTime));
				}else{
					mess="-1";
				}
				int max=0;
				int dt;
				int min = 1000000;
				// Gaps are differences between consecutive stored times. With fewer than two
				// entries, min and max stay at their starting values of 1000000 and 0.
				if(fpsCount >1){
					for(int i=1 ; i< fpsCount ; i++){
						dt=timeData[i] -timeData[i-1] ;
						mess=mess+" "+String.valueOf(dt);
						if(dt>max){
							max=dt;
						}
						if(dt<min){
							min=dt;
						}
					}
				}
				mess=mess +"\n\r" +"min: "  + String.valueOf(min) +" max: " + String.valueOf(max)+" Total: " +String.valueOf(fpsCount-1);
				intfpsView.setText(mess);
				// The closing time becomes entry 0 of the next window, so the count restarts at 1
				// rather than 0.
				fpsCount =1;
				fpsTime =time;
				timeData[0]=time;
			}
		}
	}

		private Encryption encryption;
	
	/**
	 * Runs on the main thread, so the handlers it calls can touch views directly. Codes not listed
	 * here are ignored.
	 */
	public class MeditateHandler extends Handler{
		public void handleMessage(Message msg){
			String message="";
			int msgID = msg.what;
			switch(msgID)
			{
				case CLONE_ERROR:
					playIntro.setText("CLONE FAIL");
				break;
				case FPS_DATA:
					message= String.valueOf(msg.arg1);
					fpsView.setText(message);
				break;
				case PULSE_DATA:
						doOnDataFromPulse(msg.arg1,msg.arg2);
				break;
				case FINGER_OFF:
					fingerOff();
				break;
			}
		}
	}
	
	/**
	 * Registered in onCreate for AppInStance.UPDATE_MEDITATE; each such broadcast reveals the
	 * retry button.
	 */
	public class MeditateScreenUpdate extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d("DBG","UPDATE_MEDITATE called");
        	self.showRetry();
        }
    }
	 
	private int progressCounter=0;
	private String deviceID;
	private SimpleDateFormat sdf;
	private boolean playingAudio =false;;
	private Runnable uiRunnable;
        
        /******************************************************
         * CONVERT TIME - TAKES THE TIME in ms 
         * RETURNS A STRING IN H:MM:SS
         ******************************************************/
        private String convertTime(long in_time){
                in_time=in_time/1000;
                long hours    =0;
                long minutes  =0;
                long seconds  =0;
                hours   =in_time/3600;
                minutes = (in_time-(hours*3600))/60;
                seconds = (in_time-(hours*3600)-(minutes*60));
                
                String outString =hours+":";
                
                if (minutes < 10)
                        outString= outString+"0"+minutes+":";
                else
                        outString= outString+minutes+":";
                if (seconds < 10)
                        outString=outString+"0"+seconds;
                else
                        outString=outString+seconds;

                return (outString);
        }

        /**
         * Reads every row of the tab-separated file as timestamp, heart rate, max decrease and
         * average decrease. If the file cannot be opened, the error is printed and an empty list
         * is returned. A non-numeric field throws NumberFormatException out of this method.
         */
        public ArrayList<MedResult> loadMedData(String fname) {
                ArrayList<MedResult> loadedData = new ArrayList<MedResult>();
                CSVReader reader = null;
                try {
                        FileInputStream fileIn = openFileInput(fname);
                        InputStreamReader inputReader = new InputStreamReader(fileIn);
                        reader = new CSVReader(inputReader,'\t');
                } catch (IOException e) {
                        e.printStackTrace();
                }
                if (reader != null) {
                        String[] temp = null;
                        try {
                                temp = reader.readNext();
                        } catch (IOException e1) {
                                e1.printStackTrace();
                        }
                        while (temp!=null) {
                                MedResult tempMed = new MedResult();
                                tempMed.timestamp = Long.valueOf(temp[0]);
                                tempMed.hr = Integer.parseInt(temp[1]);
                                tempMed.maxdec = Integer.parseInt(temp[2]);
                                tempMed.averdec = Integer.parseInt(temp[3]);
                                loadedData.add(tempMed);
                                // Cleared before each read so that a failed read leaves temp null
                                // and ends the loop.
                                temp=null;
                                try {
                                        temp = reader.readNext();
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                        }
                        try {
                                reader.close();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
                return loadedData;
        }
        
        /**
         * Appends by rewriting. Existing rows are loaded first, because opening the file with
         * MODE_PRIVATE truncates it, and the whole list plus the new datum is then written back.
         */
        public void saveDataToFile(String foutname, MedResult datum){
                ArrayList<MedResult> medData = loadMedData(foutname);
                try {
                        FileOutputStream fileOut = openFileOutput(foutname, 
                                        MODE_PRIVATE );
                        OutputStreamWriter streamWriter = new OutputStreamWriter(fileOut);
                        CSVWriter writer = new CSVWriter(streamWriter,'\t');
                        if(medData == null)
                                medData = new ArrayList<MedResult>();
                        medData.add(datum);
                        for(int num=0;num<medData.size();num++){
                                writer.writeNext(medData.get(num).ToStringArray());
                        }
                        writer.close();
                } catch (IOException e) {
                        e.printStackTrace();
                }
        }
        
	/**
	 * Shows the first ten values added, separated by spaces, in int_chksumTV. Later calls only
	 * advance the counter, so the text stays fixed.
	 */
	public class chksumClass {
		int   num;
		String  text;
		public chksumClass(){
			text =" ";
			num =0;
			
		}
		public void add(int addVal){
			if(num<10){
			text =text+ addVal +" ";
			int_chksumTV.setText(text);
			}
			num++;
			if (num==10){
				int_chksumTV.setText(text);
			}
		}
	}


	/**
	 * Same first-ten display as chksumClass, but written to chksumTV.
	 */
	public class OutchksumClass {
		int   num;
		String  text;
		public OutchksumClass(){
			text =" ";
			num =0;
			
		}
		public void add(int addVal){
			if(num<10){
			text =text+ addVal +" ";
			chksumTV.setText(text);
			}
			num++;
			if (num==10){
				chksumTV.setText(text);
			}
		}
	}
	
	/**
	 * Same H:MM:SS layout as convertTime, but the input is already in seconds; for example, 59
	 * becomes "0:00:59".
	 */
	private String getTime(int time){
		String fTime="";
		
		int hours=0;
		int minutes=0;
		int seconds=0;
		
		hours   =time/3600;
		minutes = (time-(hours*3600))/60;
		seconds = (time-(hours*3600)-(minutes*60));
		
		fTime = String.valueOf(hours)+":";
		if(minutes<10)
		{
			fTime+="0"+String.valueOf(minutes)+":";
		}
		else
		{
			fTime+=String.valueOf(minutes)+":";
		}
		if(seconds<10)
		{
			fTime+="0"+String.valueOf(seconds);
		}
		else
		{
			fTime+=String.valueOf(seconds);
		}
			
		return fTime;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		global= AppInStance.getInstance();
		
		// getInstance returns this most recently created activity.
		singleton=this;
		fps_med = new FPS_med();
		// requestWindowFeature has to run before setContentView, so the full-screen setup comes
		// first.
		if(AppInStance.fullScr){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	        				 WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
       	setContentView(R.layout.meditate); 
			
		
		meditation_in_progress = false;
		
		intChkSumClass = new chksumClass();
		outChkSumClass = new OutchksumClass();

		
		trialData = new ArrayList<PulsePoint>();
		
		trialStart = (Button) findViewById(R.id.start);
		trialStart.setTextColor(Color.parseColor("black"));
		trialStart.setOnClickListener(this);
		
		retry = (Button) findViewById(R.id.retry);
		retry.setTextColor(Color.parseColor("black"));
		retry.setOnClickListener(this);
		
		timerText = (TextView) findViewById(R.id.rest_timer);
			
		fpsView=(TextView)findViewById(R.id.fPS_View);
		intfpsView=(TextView)findViewById(R.id.int_fPS_View);
		
		chksumTV =(TextView)findViewById(R.id.chksum);
		int_chksumTV =(TextView)findViewById(R.id.int_chksum);			

		Button tellMeHowButton = (Button) findViewById(R.id.tellmehowbtn);
		Button quickStartButton = (Button) findViewById(R.id.quickstartbtn);
		tellMeHowButton.setOnClickListener(this);
		quickStartButton.setOnClickListener(this);
		
		SurfaceView surface = (SurfaceView)findViewById(R.id.webcam);
		SurfaceHolder holder = surface.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setFixedSize(640, 480);
		
		heartRateText = (TextView) findViewById(R.id.heartRate);
		
		
		// A stored username is used as the device ID. The telephony device ID is used only when no
		// username is saved, and deviceID stays null if there is no telephony service.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
        	SharedPreferences spf = getSharedPreferences("authprefs",MODE_PRIVATE);
            this.deviceID = spf.getString("username", "ERROR");
        	if( deviceID.equals("ERROR") ){		        	
        		this.deviceID=telephonyManager.getDeviceId();
        	}
        }       
       
		sdf= new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss");
		
		encryption = new Encryption(PASSWORD);
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		v = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		
		vibCounter=0;
		vibCounter2=0;
		firstBlood=false;
		
		self=this;
		meditateHandler = new MeditateHandler();
		// The receiver stays registered until onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter(
				AppInStance.UPDATE_MEDITATE);
		screenUpdateReceiver = new MeditateScreenUpdate();
		registerReceiver(screenUpdateReceiver, intentFilter);

		// A new Pulse is created when none exists. The main thread then pauses 100 ms before
		// modifySettings sends AVERAGE_CHANGE through heartRate.pulseHandler.
		if(heartRate==null){
			heartRate= new Pulse();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		modifySettings();
	}
	public static final String PASSWORD="secret";

	private AppInStance global;
	
	@Override
	protected void onPause() {
		// Clearing the flag stops onPreviewFrame from updating the countdown while the activity is
		// paused.
		timerActive =false; //MAKE SURE COUNTDOWN RESETS CORRECTLY
		timerText.setVisibility(View.GONE);
		stopTellMeHow();
        super.onPause();
	}
	
	@Override
	protected void onResume(){
		((Button) findViewById(R.id.tellmehowbtn)).setText(R.string.tell_me_how_btn_text);

	    settings = PreferenceManager.getDefaultSharedPreferences(this);

	    String theme = settings.getString("theme","Zen");

	    Log.d("THEME",theme);
	    
	    LinearLayout bg = (LinearLayout) findViewById(R.id.llMain);
	    

	    // An unknown theme falls back to the Zen background, the same as the default.
	    if(theme.equals("Zen")){
			bg.setBackgroundResource(R.drawable.zenmeditate);
		}else if(theme.equals("Nature")){
			bg.setBackgroundResource(R.drawable.naturemeditatebg);
		}else if(theme.equals("Beach")){
			bg.setBackgroundResource(R.drawable.meditate_bkgd);
		}else{
			bg.setBackgroundResource(R.drawable.zenmeditate);
		}
	    
		timerActive=false; //MAKE SURE COUNTDOWN RESETS CORRECTLY
		timerText.setVisibility(View.GONE);
		// Returning to the screen abandons any running session without saving it. The button goes
		// back to its start label, and the collected samples are cleared.
		if(meditation_in_progress == true) {
			meditation_in_progress=false;
			trialStart.setText(R.string.meditation_button_on);
		}
		trialData.clear();
		
		setupChime();
	    
		// onStop closes and nulls heartRate, so resuming needs a fresh Pulse before modifySettings
		// uses it.
		if(heartRate==null){
			heartRate= new Pulse();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		modifySettings();
		
		Log.d("DBG","SESSION TIME: " + SESSION_TIME);

		
		super.onResume();
	
	}

	/**
	 * Applies the preferences: developer views are shown or hidden, the session length is worked
	 * out, and the averaging value is sent to Pulse.
	 */
	public void modifySettings() {
		if(settings.getBoolean("developer_mode", false)){
			fpsView.setVisibility(View.VISIBLE);
			intfpsView.setVisibility(View.VISIBLE);
			chksumTV.setVisibility(View.VISIBLE);
			int_chksumTV.setVisibility(View.VISIBLE);
		}else{
			fpsView.setVisibility(View.GONE);
			intfpsView.setVisibility(View.GONE);
			chksumTV.setVisibility(View.GONE);
			int_chksumTV.setVisibility(View.GONE);
		}
		// Durations are minutes stored as strings. A non-empty study_duration overrides
		// meditation_duration, which defaults to "10"; for example, "15" gives 900000 ms.
		String session_duration = settings.getString("study_duration", "");
		int dur;
		if (session_duration.equals("")) {
			session_duration = settings.getString("meditation_duration", "10");
			dur = Integer.valueOf(session_duration)*60000;
		}
		else{
			dur = (Integer.valueOf(session_duration))*60000;
			Log.d("DBG","Found study duration at login");

		}
		// A user who is not logged in always gets a one-minute session.
		if(!isLoggedIn())
			dur=60000;
		
		Log.d("DBG", ""+dur);
		
		// Shared state changes only when the length actually differs. AVER_DUR becomes a tenth of
		// it (900000 gives 90000), and earlier results in global.trialData are dropped.
		if(AppInStance.SESSION_DUR != dur){
			AppInStance.SESSION_DUR = dur;
			AppInStance.AVER_DUR=dur/10;
			SESSION_TIME=dur;
			if(global.trialData!=null)
				global.trialData.clear();
		}
		// The averaging preference, default "4", travels as arg1; a non-numeric value throws
		// NumberFormatException here.
		heartRate.pulseHandler.obtainMessage(AVERAGE_CHANGE,Integer.valueOf(settings.getString("averaging", "4")),-1,null).sendToTarget();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.meditate, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			Intent settings = new Intent(this, Settings.class);
			startActivity(settings);
			break;
		}
		return true;
	}

	/**
	 * Attaches the preview to the surface and starts it. The torch is enabled where supported, and
	 * the preview is started again after the new parameters are applied.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d("DBG","cam-1");
		try {
			cam.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("DBG","cam-2");
		cam.startPreview();		
		
		Camera.Parameters parameters = cam.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
		// devices without a flash report no flash modes at all
		if(flashModes != null)
		{
			for(String fm: flashModes)
			{
				Log.d("FLASH",fm);
			}
		}

		Log.d("HASFLASH",String.valueOf(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)));

		
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
	    	
	    	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	    	Log.e("ERROR","PHONE SUPPORTS FLASH_MODE_TORCH");
        }
	    else {
           Log.e("ERROR","Phone doesn't support FLASH_MODE_TORCH" );
        }

        // Two vendor-specific parameter keys are set to 100 on every device. They are passed along
        // with the parameters whether or not the torch mode was supported.
        parameters.set("mot-led-flash", 100);
        parameters.set("mot-led-torch", 100);
		cam.setParameters(parameters);

		cam.startPreview();
		
		cam.autoFocus(new Camera.AutoFocusCallback() {
		    public void onAutoFocus(boolean success, Camera camera) {
		    }
		});
	}

	/**
	 * Reaches the hardware flashlight through reflection on hidden platform classes. Any failure
	 * while looking up the service or method is rethrown as a generic Exception, and the final
	 * invoke can also throw.
	 */
	public void lightOn() throws Exception
	{	
		Log.d("DBG","STARTING TORCH");
		Object hardwareService = null;
		Method setFlashlightEnabled = null;
		try
		{
			Log.d("DBG","light-1");
			Vibrator vibrator = ( Vibrator ) this.getSystemService(Context.VIBRATOR_SERVICE);
			Log.d("DBG","light-2");
			Field f = Class.forName(vibrator.getClass().getName()).getDeclaredField("mService");
			Log.d("DBG","light-3");
			f.setAccessible(true);
			Log.d("DBG","light-4");
			Object o = f.get(vibrator);
			Log.d("DBG","light-5");
			Class serviceClass = o.getClass();
	        Class serviceManager = Class.forName("android.os.ServiceManager");
			Method getService = serviceManager.getMethod("getService", new Class[] { String.class });
	        Object retbinder = getService.invoke(null, new Object[] { "hardware" });
	
	        Class hardwareServiceStub = Class.forName("android.os.IHardwareService$Stub");
	        Method asInterface = hardwareServiceStub.getMethod("asInterface", new Class[] { IBinder.class });
	        hardwareService = asInterface.invoke(null, new Object[] { retbinder });
	
	        Class proxyClass = hardwareService.getClass();
	        Log.d("DBG","light-6");
	        setFlashlightEnabled = proxyClass.getMethod("setFlashlightEnabled", new Class[] { Boolean.TYPE });
        }
		catch(Exception e)
		{
	        throw new Exception("LED could not be initialized");
		}
        Log.d("DBG","light-7");
		setFlashlightEnabled.invoke(hardwareService, new Object[] { Boolean.valueOf(true) });
		Log.d("DBG","STARTED TORCH");

	}
	

	/**
	 * Opens the default camera and configures focus, scene, white balance, preview size and frame
	 * rate. It then registers this activity for per-frame callbacks.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		
		cam = Camera.open();		
		Camera.Parameters params;
	
		
			params = cam.getParameters();
	
			 params.set("focus-mode", Camera.Parameters.FOCUS_MODE_INFINITY);
			 params.set("scene-mode", Camera.Parameters.SCENE_MODE_NIGHT);
			 params.set("white-balance",Camera.Parameters.WHITE_BALANCE_AUTO);
	        
			 // A second parameter copy is read only to list the supported sizes; the first
			 // supported size is used for the preview.
			 Camera.Parameters parameters = cam.getParameters();		    
	        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
	        for(Camera.Size cs : previewSizes){
	        	Log.d("CAMERA SIZES", cs.width + "x" + cs.height);
	        }
	        Camera.Size previewSize = previewSizes.get(0);
			
			params.setPreviewSize(previewSize.width, previewSize.height);
			params.setPreviewFrameRate(20);
			System.out.println("Preview frame rate: " + params.getPreviewFrameRate());
			
			
		// If the camera rejects the settings, the failure is logged and the camera keeps its
		// defaults.
		try{
			cam.setParameters(params);
		}catch(Exception e){
			Log.d("DBG","set parameters failed");
		}
		cam.setPreviewCallback(this);
	}
	/**
	 * Turns the torch off, stops the preview and releases the camera.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		    Camera.Parameters parameters = cam.getParameters();
		    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			Log.e("ERROR","DESTORYING SURFACE, FLASH_MODE_OFF" );
		    // A camera without a flash may reject the mode; it is stopped and released all the same.
		    try{
		    	cam.setParameters(parameters);
		    }catch(Exception e){
		    	Log.d("DBG","set parameters failed");
		    }
		    	
			cam.stopPreview();
			// The callback is cleared before release so that no frame arrives for a released
			// camera.
			cam.setPreviewCallback(null);
			cam.release();
	}
	
	FPS_med fps_med;
	/**
	 * Called for every preview frame; it also drives the countdown display.
	 */
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// A millisecond count from the monotonic clock, narrowed to int; FPS_med only compares
		// differences between these values.
		int time = (int) (System.nanoTime()/1000000);
		fps_med.add(time);
		// The clone gives Pulse its own copy of the frame, separate from the array the camera
		// passed in.
		Message msgToPulse = heartRate.pulseHandler.obtainMessage(CAMERA_DATA, time, -1, data.clone() );
		msgToPulse.sendToTarget();
		if(timerActive)
		{
			long toGo=(finalTime - System.currentTimeMillis());
			// Once the end time has passed, the display holds at "0:00:00" until the session is
			// closed.
			if(toGo>=0)
			{
				timerText.setText(convertTime(toGo));
			}
			else
			{
				timerText.setText(convertTime(0));
			}
		}	
	}

        /**
         * Handles each pulse result. It updates the readout and, during a session, records a
         * sample and checks the halfway and end points.
         */
        public void doOnDataFromPulse(int pulse,int quality){
		if (pulse>0) {
                    heartRateText.setText("Heart Rate: "+pulse);
                    lastPulse=pulse;
                    
                    firstBlood =true;
                }else{
                    String indicatorStr="Acquiring";
                    // With no valid pulse, successive calls alternate between "Acquiring" and
                    // blanks, so the word appears to blink.
                    if (progressCounter++%2==0)
                	    indicatorStr = "         ";
            	    heartRateText.setText("Heart Rate: "+indicatorStr);
                }
		
                // A sample is skipped when a finger-off event has come in since the previous call.
                // The counters are resynced at the end, so only that one sample is lost.
                if((meditation_in_progress)&&(vibCounter2==vibCounter)){
                        System.out.println("Thank you: "+vibCounter);
                        PulsePoint pp = new PulsePoint();
                        // lastPulse holds the latest positive reading, so a sample taken while
                        // acquiring repeats the previous value; it is 0 if none has arrived yet.
                        pp.heartrate = lastPulse;pp.quality = quality;
                        pp.timestamp = System.currentTimeMillis();
                        trialData.add(pp);
                        
                        // Elapsed time is measured from the first recorded sample, not from the
                        // button press. With SESSION_TIME 600000, the chime plays once elapsed
                        // time first passes 300000 ms.
                        if((firstEntry == false) && (pp.timestamp-trialData.get(0).timestamp > SESSION_TIME/2)){
                                System.out.println("got inside halfway mark");
                                if( (chimes!=null) && (settings.getBoolean("chime_enabled",true)) ){
                                        System.out.println("want to play");
                                        chimes.start();
                                }
                                firstEntry = true;
                        }
                        
                        // The end of the session repeats the stop-button path in onClick: chime,
                        // summary statistics, file append, copy to global, and showGraph.
                        if(pp.timestamp-trialData.get(0).timestamp > SESSION_TIME){
                                if( (chimes!=null) && (settings.getBoolean("chime_enabled",true)) )
                                        chimes.start();
                                
                                long start = System.currentTimeMillis();
                                filename = null;
                                System.out.println("Total time: "+(System.currentTimeMillis()-start));
                                
                                trialStart.setEnabled(true);
                                meditation_in_progress = false;
                                trialStart.setText(R.string.meditation_button_on);
                                
                                //process data
                                GraphDatas tempG = new GraphDatas();
                                tempG.loadDatas(trialData);
                            	MedResult tempM = new MedResult(System.currentTimeMillis(),
                            			(int)tempG.average(),
                            			(int)tempG.maxDecrease(), 
                            			(int)tempG.averDecrease());
                            	saveDataToFile("meddata.txt",tempM);
                            	// A copy is handed over, so later clearing of trialData does not
                            	// empty the Progress screen's data.
                            	global.trialData=(ArrayList<PulsePoint>) trialData.clone();
                            	timerActive=false; 
                        		timerText.setVisibility(View.GONE);
                            	showGraph();
                        }
                }
                vibCounter2=vibCounter;
        }
	
	/**
	 * Opens the Progress screen when the user is logged in, or warns otherwise. In both cases the
	 * data is then queued and sent by complete_meditation.
	 */
	private void showGraph(){
            	playingAudio =false;
            	stopTellMeHow();
        		if(isLoggedIn()){
        			Intent next = new Intent(this, Progress.class);
                	startActivity(next);
        		}else{
            		AlertDialog.Builder alert = new AlertDialog.Builder(this);

            		alert.setTitle("Not Connected");
     		        alert.setMessage("You are not connected to the server, and your session will not be counted. Please find a location with better connectivity, close the app, and open it again. Also ensure that you are logged in.");
     		        alert.setPositiveButton("Ok",null);
     		        alert.show();
        		}
        		complete_meditation();
        }

	private void complete_meditation(){
		String study_mins=settings.getString("study_duration", "");
		int session_mins = 0;
		if (study_mins.equals("")){
			String session_mins_str = settings.getString("meditation_duration", "10");
			session_mins = Integer.valueOf(session_mins_str);
		}
                else
			session_mins = Integer.parseInt(study_mins);
		
		if(!isLoggedIn())
			session_mins =1;
		int division_size = 300;
		
		//Below we store the datapoints in chunks of 300, then try to send everything stored
		JSONStore jstore = new JSONStore("jsonstore", getApplicationContext());
		Log.d("DBG","Session Minutes: " + session_mins);
		Log.d("DBG","trialData count: " + trialData.size());
		// Samples are split into chunks of 300. For example, 650 samples give divisions 2 and the
		// ranges 0-300, 300-600 and 600-650; with exactly 600, the last range is 600-600 and
		// stores an empty array.
		int divisions = trialData.size()/division_size;
		for(int i=0; i<=(divisions); i++){
				 JSONArray jsonArray = new JSONArray();
				 int element_end;
				 if( i == divisions ){
						 element_end = trialData.size();
				 }else{
						 element_end = (i+1)*division_size;
				 }
				 Log.d("DBG","SENDING DATAPOINTS IN RANGE " + (i*division_size) + "-" + element_end);
						 
				 for(int j=i*division_size; j<element_end; j++){
						 PulsePoint tmpPt = trialData.get(j); //Get pulsePoint 
						 JSONObject tempJSON = new JSONObject();
						 try{
							tempJSON.put("Id", deviceID);
							tempJSON.put("Time", Long.toString(tmpPt.timestamp));
							tempJSON.put("Value", Integer.toString(tmpPt.heartrate));
						 }catch(JSONException je){
								Log.e("DBG", je.toString());
						 }
						 jsonArray.put(tempJSON);
				 }

				 JSONObject jsonpack = new JSONObject();
				 try {
						// If encryption throws, jsonpack remains the empty object created above,
						// and that is what gets stored.
						jsonpack = AESCrypt.encrypt(jsonArray.toString());
				 } catch (Exception e) {
				 		e.printStackTrace();
				 }
				 String jsonString=jsonpack.toString();
				 jstore.storeEntry(jsonString);
		}
		
		
		//Resend everything here
		String urlbase = getResources().getString(R.string.data_url_base);
		String inURL = urlbase +  "/api/TimeSeries";	
		// Sends every stored entry now, then once more from a main-thread Handler 100 ms later.
		jstore.attemptResend(inURL, this);

		final Context meditate = this;
		final String inURL2 = inURL;
		final JSONStore jstore2 = jstore;
		Runnable mRun = new Runnable() {
			  public void run() {
						jstore2.attemptResend(inURL2, meditate);
			  }
		};
		
		Handler mHandler = new Handler();
		mHandler.postDelayed(mRun, 100);

	}
	
	/**
	 * Requires both a non-empty saved username and a true connected flag in the authprefs
	 * preferences.
	 */
	private boolean isLoggedIn(){
    	SharedPreferences spf = getSharedPreferences("authprefs",MODE_PRIVATE);
    	String un = spf.getString("username", "");
    	if(!un.equals("") && spf.getBoolean("connected", false)){
    		return true;
    	}
    	return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is swallowed at all times; other keys are swallowed only during a
		// session.
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			return true;
		if (meditation_in_progress)
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (meditation_in_progress) {
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		if (meditation_in_progress) {
			return true;
		}
		return super.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// During a session, every key event is consumed here before it can reach any view or
		// onKeyDown.
		if (meditation_in_progress) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.start:
				// A user who is not logged in is warned but can still start by pressing OK; the
				// session then runs for the one-minute length set in modifySettings.
				if(meditation_in_progress == false) {
					if(isLoggedIn()) {
						beginMeditationSession();
					}
					else {
		            	AlertDialog.Builder alert = new AlertDialog.Builder(this);

		            	alert.setTitle("Not Connected");
		     		 	alert.setMessage("You are not connected to the server, and your session will not be counted. Please find a location with better connectivity, close the app, and open it again. Also ensure that you are logged in.");
		     		 	alert.setPositiveButton("Ok",new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								beginMeditationSession();
							}
						});
		     		 	alert.show();
				    }
				}
				else {
					// Stopping early saves the summary and data for whatever samples were
					// collected, the same way a completed session does.
					timerActive=false; 
					timerText.setVisibility(View.GONE);
		            	if( (chimes!=null) && (settings.getBoolean("chime_enabled",true)) )
					chimes.start();
					
					long start = System.currentTimeMillis();
					System.out.println("Total time: "+(System.currentTimeMillis()-start));
					
					meditation_in_progress = false;
					trialStart.setText(R.string.meditation_button_on);
					
					GraphDatas tempG = new GraphDatas();
					tempG.loadDatas(trialData);
		            	MedResult tempM = new MedResult(System.currentTimeMillis(),
		            			(int)tempG.average(),
		            			(int)tempG.maxDecrease(), 
		            			(int)tempG.averDecrease());
		            	saveDataToFile("meddata.txt",tempM);
		            	global.trialData=(ArrayList<PulsePoint>) trialData.clone();
		            	
		            	showGraph();
				}
				
				break;
			case R.id.tellmehowbtn:
				playTellMeHow();
				break;
			case R.id.quickstartbtn:
				startActivityClass(QuickStart.class);
				break;
		}
	}

	/**
	 * Resets the halfway flag and clears both the local and global samples. It then shows the
	 * countdown and sets its end to SESSION_TIME from now.
	 */
	private void beginMeditationSession() {
		firstEntry=false;
		trialStart.setText(R.string.meditation_button_off);
		meditation_in_progress = true;
		
		if(global.trialData!=null)
			global.trialData.clear();
		trialData.clear();
		
		retry.setVisibility(View.GONE);
		
		
		timerText.setVisibility(View.VISIBLE);
		timerActive=true;
		finalTime =(SESSION_TIME+System.currentTimeMillis());
	}

	private void stopTellMeHow(){
		findViewById(R.id.media_surface).setVisibility(View.INVISIBLE);
		if(mController!=null){
			// playingAudio must be false before hide runs, because the overridden hide in
			// playTellMeHow keeps the controller visible while it is true.
			playingAudio=false;
			mController.show(1); mController.hide();
		}
		if(mMediaPlayer!=null){
			// Exceptions from stopping or releasing the player are printed and do not stop the
			// method.
			try{
	        	mMediaPlayer.stop();
	        	mMediaPlayer.release();
			}  catch (Exception e) {
				e.printStackTrace();
		    }
		}
        playingAudio =false;
	}
	
	/**
	 * Toggles the instructional audio. A second press stops it and restores the button label;
	 * otherwise a player and a media controller are created and playback starts.
	 */
	private void playTellMeHow(){

		SurfaceView mediaSurface = (SurfaceView) findViewById(R.id.media_surface);
		Button tellMeHowButton = (Button) findViewById(R.id.tellmehowbtn);
        if(playingAudio){
        	stopTellMeHow();
        	tellMeHowButton.setText(R.string.tell_me_how_btn_text);
		}
		else {
			tellMeHowButton.setText(R.string.tell_me_how_btn_stop_text);
        	
			mediaSurface.setVisibility(View.VISIBLE);
	        mMediaPlayer=MediaPlayer.create(getApplicationContext(), R.raw.audiosummary);
	        mMediaPlayer.setOnBufferingUpdateListener(this);
	        mMediaPlayer.setOnPreparedListener(this);		
			mController = new MediaController(this){
				@Override
				public void hide(){
					// While audio plays, automatic hiding is turned into showing, so the
					// controller stays on screen.
					if(playingAudio){
						super.show();
					}else{
						super.hide();
					}
				}
				@Override
				public boolean dispatchKeyEvent(KeyEvent event){
					 Log.d("DBG","KEY: " + event.toString());
					 // Back inside the controller clears the playback flag and finishes the whole
					 // activity.
					 if (event.getKeyCode() == KeyEvent.KEYCODE_BACK )
				        {
						 	playingAudio=false;
							finish();
				        }
					return super.dispatchKeyEvent(event);
				}
			};
			
            playingAudio=true;
            mMediaPlayer.start();
		}
	}
	/**
	 * Recreates the chime player from the chime_type preference, releasing any previous one.
	 * Nothing changes when chimes are disabled, so an older player may remain.
	 */
	private void setupChime(){
		if(settings.getBoolean("chime_enabled",true)){
			System.out.println("Setup Chime Chime enabled: "+settings.getBoolean("chime_enabled",true));
			if(chimes!=null){ chimes.stop(); chimes.release(); }
			try{
				if(settings.getString("chime_type", "Timer Bell").compareTo("Timer Bell")==0)
					chimes = MediaPlayer.create(this, R.raw.timer_bell);
				else
					chimes = MediaPlayer.create(this, R.raw.temple_bell);
			} catch (IllegalArgumentException e) {e.printStackTrace();
			} catch (IllegalStateException e) {e.printStackTrace();}
		}
	}
	private void startActivityClass(Class c){
    	Intent next = new Intent(this, c);
    	startActivity(next);
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		playIntro.setEnabled(true);
	}
	public void showRetry(){
		System.out.println("Showing button");
		retry.setVisibility(View.VISIBLE);
	}
	/**
	 * Vibrates for 250 ms only after a first valid pulse and only on the calls where the counter
	 * is 0, 100, 200 and so on. This limits the feedback while the finger is off.
	 */
	public void fingerOff(){
		if((firstBlood)&&(vibCounter%100==0)){
			if(settings.getBoolean("vibration_enabled", true)){
				long milliseconds = 250;
		        v.vibrate(milliseconds);
			}
		}
		vibCounter++;
	}
	public static Meditate getInstance(){
		return singleton;
	}
	public void onClose(){
		heartRate.Close();
		heartRate= null;
	}
	
	/**
	 * heartRate is released here and recreated in onResume, so the activity's Pulse lives only
	 * while it is started.
	 */
	@Override
	public void onStop(){
		heartRate.Close();
		if(heartRate!=null){
			heartRate= null;
		}
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
		// that is logged rather than rethrown.
		try{
			this.unregisterReceiver(this.screenUpdateReceiver);
		}catch(IllegalArgumentException e)
		{
			Log.e(TAG,"Exception: "+e.getMessage());
		}
		if(chimes!=null) chimes.release();

		super.onDestroy();
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Always 0, so the controller shows no buffering progress.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	public int getAudioSessionId() {
		// Each player query and command below is guarded by playingAudio. When no audio is
		// playing, they return 0 or false, or do nothing.
		if(playingAudio)
			return mMediaPlayer.getAudioSessionId();
		return 0;
	}

	public int getCurrentPosition() {
		if(playingAudio)
			return mMediaPlayer.getCurrentPosition();
		return 0;
	}

	public int getDuration() {
		if(playingAudio)
			return mMediaPlayer.getDuration();
		return 0;
	}

	public boolean isPlaying() {
		if(playingAudio)
			return mMediaPlayer.isPlaying();
		return false;
	}

	public void pause() {
		if(playingAudio)
			mMediaPlayer.pause();
	}

	public void seekTo(int pos) {
		if(playingAudio)
			mMediaPlayer.seekTo(pos);
	}

	public void start() {
		if(playingAudio)
			mMediaPlayer.start();
	}

	/**
	 * Connects the controller to this activity's MediaPlayerControl methods and anchors it to the
	 * media surface. Showing it is posted to the main-thread handler and happens only if audio is
	 * still playing.
	 */
	public void onPrepared(MediaPlayer mp) {
		mController.setMediaPlayer(this);
		mController.setAnchorView(findViewById(R.id.media_surface));
		uiRunnable = new Runnable() {
			public void run() {
				if(playingAudio){
					mController.setEnabled(true);
					mController.show(0);
				}
			}
		};
		handler.post(uiRunnable);
	}

	public void onBufferingUpdate(MediaPlayer mp, int progressPercentage) {
	}

	/**
	 * A linked-list node holding one frame's bytes and its time, with links to the next and
	 * previous nodes.
	 */
	public class DataC{
	    public byte[] datas= null;	
	    public DataC nextLink=null;
	    public DataC lastLink=null;
	    public int time=0;	
	    public  byte[] getData(){
			return datas;
		}
	}

}
