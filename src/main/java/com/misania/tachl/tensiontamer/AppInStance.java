/*
 * Application subclass that stores itself in a static field on creation, so other classes can
 * reach it through getInstance, and holds app-wide constants and timing settings.
 */
package com.misania.tachl.tensiontamer;

import android.app.Application;

import java.util.ArrayList;

public class AppInStance extends Application {
	public static final String csvheader 		= "TimeStamp\tHR\tMaxDec";
	public static final String UPDATE_MEDITATE 	= Meditate.class.getName();
	public static final String dataFileName	= "meddata.txt";
	public static final Boolean fullScr		= true;
	public static final boolean cumul_average_by_day	= false;
	
	public static int SESSION_DUR=  60*1000;
	/**
	 * Bucket width in ms for GraphDatas averaging: a 60000 ms recording yields ten buckets.
	 */
	public static int AVER_DUR	=  6*1000;

    public ArrayList<PulsePoint> trialData;
    
    private static AppInStance singleton;
    
    @Override public final void onCreate() {
    	super.onCreate();
        singleton = this;
        System.out.println("Creating Application");
    }

    /**
     * Returns null until onCreate has run.
     */
    public static AppInStance getInstance() {
        return singleton;
    }
}
