package com.misania.tachl.tensiontamer;

/*
 * This is a reference to a pulse reading.
 */
public class PulsePoint {
	
	//the pulse in bpm
	public int heartrate;
	
	//sometimes helps to have a quality figure associated with a pulse observation.
	public int quality;
	
	/**
	 * When the reading was taken. Nothing here fixes its unit or clock.
	 */
	public long timestamp;
	
}
