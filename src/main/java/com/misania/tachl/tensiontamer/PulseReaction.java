package com.misania.tachl.tensiontamer;

/*
 * This is the interface to connect the message processor (camera module) with
 * units able to utilize its data.
 */
public interface PulseReaction {
	
	//when a heart-rate is achieved, this is called.
	public void onPulse(int pulse, int quality);
	
	//when a finger is taken off the lens
	public void fingerOff();
	
}
