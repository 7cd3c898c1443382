/*
 * Callback with one method, onTimer, which is given a timer's ID string.
 */
package com.misania.tachl.tensiontamer;

public interface TimerReaction {
	public void onTimer(String timerID);
}
