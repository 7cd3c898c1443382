package com.misania.tachl.tensiontamer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs its own looper thread, started in the constructor. Camera frames arrive as CAMERA_DATA
 * messages to pulseHandler, and results go back to Meditate's handler as PULSE_DATA.
 */
public class Pulse implements Runnable {

	private static final int AVERAGE_CHANGE = 237;
	/**
	 * Static and overwritten by AVERAGE_CHANGE messages. It must stay at most
	 * AVERAGE_BEATS_NUMBER_MAX, because averageHR is sized by that. It should be above 2, so that
	 * at least one period remains once the max and min are dropped.
	 */
	public static int AVERAGE_BEATS_NUMBER = 4;

	// pulse handler codes
	private static final int CAMERA_DATA = 213;
	private static final int CHKSUM = 117;
	private static final int FPS_DATA = 113;
	private static final int PULSE_DATA = 214;
	private static final int FINGER_OFF = 215;
	/**
	 * Has the same value as FINGER_OFF. The two are told apart only by which handler receives the
	 * message.
	 */
	private static final int CLOSE = 215;
	private static final int CLONE_ERROR = 111;

	Looper looper;

	// for sending messages to the meditation class
	Meditate meditate;

	// the thread to invoke the run method in
	Thread thread;

	// the handler to utilize the camera data
	PulseHandler pulseHandler;

	int timelineDepth = 30;

	// limits on acceptable heart rates
	public int maxHeartRate = 200;

	public int minDiffSignalLevel = 100;

	public int minHeartRate = 35;
	private int highHistoryDepth = 200;

	// obj to send data back on
	DataToSend dataToSend = new DataToSend();

	private static int AVERAGE_BEATS_NUMBER_MAX = 16;

	// For helping determine true heart beats
	private static double validHRRatio = 1.9;
	int[] averageHR = new int[AVERAGE_BEATS_NUMBER_MAX];
	FPS fps = new FPS();
	int[] colorHistory = new int[10];

	int[] colorHistory2 = new int[10];

	int[] timeline = new int[timelineDepth]; // /stores color history

	int[] timeHistory = new int[timelineDepth];

	// maximum n sample back to calculate derivative
	int lookBack = 7;

	int hPos = 0;
	int oldHPos = 0;

	// heart rate (phPos) high position
	int phPos = 0;

	int min = 0;

	int max = 1;

	int lastHighTime = 0;

	int highDiff = 0;

	int MhighTime = 0;
	int mhighTime = 0;

	int mhigh = 0;
	int Mhigh = 0;

	boolean lookForMax = true;

	int requiredHighDelta = 20;

	/**
	 * One beat period at the slowest accepted rate: 60000 / 35 = 1714 ms. It is computed once, so
	 * later changes to minHeartRate do not update it.
	 */
	private int timelineDurationForMinMax = 60 * 1000 / minHeartRate;

	private int skipSection = 3;

	int maxVariability = 50;

	// if this exceeds, we don't want to call it a valid average bpm
	int maxTimeVariabilityDef = 200;
	int maxTimeVariability = maxTimeVariabilityDef;

	// maximum number of values to hold for
	int maxCalculationWindow = (maxHeartRate * 20 / 60);

	int[] highHistory;

	// number of high points stored in the high history
	int validHighHistoryValues = 0;

	// calculation temp value
	int[] beatPeriods;

	int[] beatPeriods2;
	private int maxCalculationDuration = 30 * 1000;
	private int minValidBeats = 4;
	private int lastNumberOfBeats = 0;

	int lastphPos = 0;

	/**
	 * pulseHandler is assigned on the new thread, so it may still be null right after the
	 * constructor returns.
	 */
	public Pulse() {
		highHistory = new int[highHistoryDepth];
		beatPeriods = new int[maxCalculationWindow];
		beatPeriods2 = new int[maxCalculationWindow];

		meditate = Meditate.getInstance();

		thread = new Thread(this);
		thread.start();
	}

	/*
	 * add a frame to consideration
	 */
	private int addFrame(byte[] data, int time) {

		// analyze and invert the image
		int val = -analyze(data, skipSection);

		// add the value to the near timeline
		timeline[hPos] = val;

		// add the value with the time
		timeHistory[hPos] = time;

		// position to calculate the derivative from
		int lookbackPos = hPos - lookBack;
		if (lookbackPos < 0)
			lookbackPos = (lookbackPos + timelineDepth);

		// increment pointer
		int lasthSample = hPos;
		// timeline and timeHistory form a ring of timelineDepth samples, and hPos always points at
		// the next slot to overwrite.
		oldHPos = hPos;
		++hPos;

		if (hPos >= timeline.length) {
			hPos = 0;
		}

		// need to find max in window

		// set local max
		max = timeline[lasthSample];
		min = timeline[lasthSample];

		// Scans backwards through the ring, up to timelineDepth samples, to find the current max
		// and min used for the thresholds below.
		int starttime = timeHistory[lasthSample];
		// look at all the values back to timelineDurationForMinMax
		for (int i = 1; i < timelineDepth; i++) {
			--lasthSample;
			if (lasthSample < 0)
				lasthSample += timelineDepth;
			if (timeline[lasthSample] <= max) {
				if (timeline[lasthSample] >= min) {
				}
				else {
					min = timeline[lasthSample];
				}
				// is it too far back?
				if (starttime - timeHistory[lasthSample] > timelineDurationForMinMax)
					break;
			} else {
				max = timeline[lasthSample];
				if (timeline[lasthSample] >= min) {
				}
				else {
					min = timeline[lasthSample];
				}
				// is it too far back?
				if (starttime - timeHistory[lasthSample] > timelineDurationForMinMax)
					break;
			}
		}

		// Mhigh follows the running peak and mhigh the running valley. val is the negated
		// brightness, so darker frames count as higher.
		if (val > Mhigh) { // new followable high
			Mhigh = val;
			MhighTime = time;
		}

		// may still need to set it if 1st values are 0
		else if (Mhigh == 0 && Mhigh == 0) {
			Mhigh = val;
			MhighTime = time;
		}

		if (val < mhigh) { // new followable high

			mhigh = val;
			mhighTime = time;

			if (!lookForMax) { // looking for min and new high (steeper slope
								// than low)

				int tempVal = mhigh + (max - min) * requiredHighDelta / 100;

				if (val <= tempVal) { // still a low
					int timeDiffVal = time - lastHighTime;
					// Integer division: 1000 / 35 * 60 = 28 * 60 = 1680 ms. minHeartRate must stay
					// at least 2, because the checks below divide by minHeartRate / 2.
					int minVal = 1000 / (minHeartRate / 1) * 60;
					if (timeDiffVal <= minVal) {
						return val;
					}
					else { // no heartbeat, not high enough
						// Reports no pulse and empties the beat history, so getHeartRate returns 0
						// until enough new beats are recorded.
						doOnPulse(0, 0);
						lastHighTime = time;
						validHighHistoryValues = 0;
						return val;
					}

				} else { // this is another high

					// achieve heart rate
					addToHighHistory(mhighTime);
					int bpm2 = getHeartRate();
					doOnPulse(bpm2, lastNumberOfBeats);
					Mhigh = val;
					MhighTime = time;
					lookForMax = true;
				}

				// looking for max and new valley
			}

			int tempMhighVal = mhigh - (max - min) * requiredHighDelta / 100;
			if (val >= tempMhighVal) { // maintain rising slope

				// check for one heartbeat per minimum heartbeat time
				int HTimeDiff = time - lastHighTime;
				// 1000 / (35 / 2) * 60 = 1000 / 17 * 60 = 58 * 60 = 3480 ms without a beat resets
				// the history.
				if (HTimeDiff > 1000 / (minHeartRate / 2) * 60) {
					doOnPulse(0, 0);
					lastHighTime = time;
					validHighHistoryValues = 0;
				}
			} else { // new valley and we had been rising - definite heart beat
						// is behind us
				// set mhigh to this value
				mhigh = val;
				mhighTime = time;
				lookForMax = false;

				int HTimeDiff = time - lastHighTime;
				if (HTimeDiff > 1000 / (minHeartRate / 2) * 60) {
					doOnPulse(0, 0);
					lastHighTime = time;
					validHighHistoryValues = 0;
				}
			}
		} else {
			// local high?
			int MhighDeltaVal = Mhigh - (max - min) * requiredHighDelta / 100;
			// may still need to set it if 1st values are 0
			if (mhigh == 0) {
				mhigh = val;
				mhighTime = time;
			}

			if (!lookForMax) { // looking for min and new high (steeper slope
								// than low)

				int tempHighDeltaVal = mhigh + (max - min)
						* requiredHighDelta / 100;
				int tdiff = time - lastHighTime;
				int tempMinHRVal = 1000 / (minHeartRate / 2) * 60;
				if (val <= tempHighDeltaVal) { // still a low

					if (tdiff > tempMinHRVal) { // no heartbeat, not high enough
						doOnPulse(0, 0);
						lastHighTime = time;
						validHighHistoryValues = 0;
					}
				} else { // this is another high

					// achieve heart rate
					addToHighHistory(mhighTime);
					int bpm2 = getHeartRate();
					doOnPulse(bpm2, lastNumberOfBeats);
					Mhigh = val;
					MhighTime = time;
					lookForMax = true;

					// this a check to make sure 2 highs aren't both too close
					// together to
					// be a heartrate?
					int timeDiffVal = time - lastHighTime;
					if (timeDiffVal > 1000 / (minHeartRate / 2) * 60) {
						doOnPulse(0, 0);
						lastHighTime = time;
						validHighHistoryValues = 0;
					}
				}

				// looking for max and new valley
			} else {

				if (val >= MhighDeltaVal) { // maintain rising slope

					// check for one heartbeat per minimum heartbeat time
					int HTimeDiff = time - lastHighTime;
					if (HTimeDiff > 1000 / (minHeartRate / 2) * 60) {
						doOnPulse(0, 0);
						lastHighTime = time;
						validHighHistoryValues = 0;
					}
				} else { // new valley and we had been rising - definite heart
							// beat is behind us
					// set mhigh to this value
					mhigh = val;
					mhighTime = time;
					lookForMax = false;

					int HTimeDiff = time - lastHighTime;
					if (HTimeDiff > 1000 / (minHeartRate / 2) * 60) {
						doOnPulse(0, 0);
						lastHighTime = time;
						validHighHistoryValues = 0;
					}
				}

			}
		}

		return val;
	}

	// add a hit on color with time of low
	void addToHighHistory(int t) {
		// shift previous position
		lastphPos = phPos;

		// A ring of beat times. lastphPos is left pointing at the newest entry.
		highHistory[phPos] = t;

		++phPos;
		if (phPos >= highHistoryDepth)
			phPos = 0;

		// increment number of valid values
		++validHighHistoryValues;

		lastHighTime = t;
	}

	/*
	 * Analyze a frame. return the overall brightness of the luminance plane;
	 * signals finger off when the last chroma sample is out of range
	 */
	public int analyze(byte[] imageBuffer, int skip) {

		int val = 0;
		final int length = imageBuffer.length;
		
		// The first two thirds of the buffer are read as the luminance plane. The rest is read as
		// interleaved chroma byte pairs, as in a 4:2:0 semi-planar frame.
		final int uvstart = length * 2/3;
		
		int vskip = (true) ? 2 : 40;
		
		int ptr = 0;
		// Only every skip-th luminance byte is summed. With skip 3, even 640x480 stays far below
		// int overflow (about 26 million).
		for (int i = 0; i < uvstart; i+=skip) {
			ptr = imageBuffer[i] & 0xff;
			val += ptr;
		}
		
		int vval = 0;
		int v = 0;
		// Reads i + 1, so the chroma region must have an even length.
		for (int i = uvstart; i < length; i+=vskip) {
			v = (imageBuffer[i+1] & 0xff) - 128;
			ptr = (imageBuffer[i] & 0xff) - 128;
			vval += ptr;
		}
		// Only the last chroma pair decides finger-off.
		if (ptr <= 0 || v >= 0)
			meditate.meditateHandler.sendEmptyMessage(FINGER_OFF);
		vval = vskip * vval / (length - uvstart);

		return val;
	}

	/* get the heartrate from the current set of valid heartrate high values */
	private int getHeartRate() {

		// Needs AVERAGE_BEATS_NUMBER intervals, so one beat more, since the last reset. It walks
		// back from the newest beat one interval at a time.
		if (validHighHistoryValues <= AVERAGE_BEATS_NUMBER) {
			return 0;
		} else {

			int lastPos = lastphPos;

			// get the last valid positions

			int prevpos = lastphPos;

			// keep track of the max value found
			int maxHR = 0;

			int minHR = 1000;

			int maxPos = -1;
			int minPos = -1;

			for (int i = 0; i < AVERAGE_BEATS_NUMBER; ++i) {

				--prevpos;
				if (prevpos < 0)
					prevpos += highHistoryDepth;

				int dt = highHistory[lastPos] - highHistory[prevpos];

				// A zero or negative interval, from reordered or wrapped times, yields no rate.
				if (dt <= 0) {
					return 0;
				} // sanity check

				// normalize to 1 minute and 1 beat
				averageHR[i] = (60 * 1000) / (dt);

				// store if largest value
				if (maxHR < averageHR[i]) {
					maxPos = i;
					maxHR = averageHR[i];
				}

				// store if smallest value
				if (minHR > averageHR[i]) {
					minPos = i;
					minHR = averageHR[i];
				}

				// set the time div
				beatPeriods[i] = dt;

				// set last
				lastPos = prevpos;
			}

			// figure out if the ratio is too high, suggesting bouncing
			if ( (1.0 / validHRRatio) * maxHR / minHR > 1) {
				return 0;
			}

			// sum the non-max, non-min periods
			int numBeats = 0;

			int sumTime = 0;

			// Drops the fastest and slowest intervals. Example: 800, 820, 780, 1000 ms keeps 800
			// and 820, giving 60000 * 2 / 1620 = 74 bpm.
			for (int i = 0; i < AVERAGE_BEATS_NUMBER; ++i) {
				if (i != maxPos && i != minPos) {
					sumTime += beatPeriods[i];

					++numBeats;
				}
			}

			// return the average
			return 60 * 1000 * numBeats / sumTime;
		}
	}

	public int max() {
		return max;
	}

	public int min() {
		return min;
	}

	@Override
	public void run() {
		try {
			Looper.prepare();
			pulseHandler = new PulseHandler();
			Looper.loop();
		} catch (Throwable t) {
			Log.e("halted due to an error: ", t.toString());
		}
	}
	
	/**
	 * Ends Looper.loop() in run(), after which the thread exits. pulseHandler must already be set.
	 */
	public void Close() {
		pulseHandler.removeCallbacks(thread);
		pulseHandler.getLooper().quit();
	}

	// do whatever needs to be done in response to a high
	public void doOnPulse(int pulse, int quality) {
		dataToSend.setDataToSend(pulse, quality, true);
	}

	/*
	 * the PulseHandler will deal with messages from the main thread
	 */
	public class PulseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// Cleared per message, so only a doOnPulse made while handling this message is
			// forwarded, and only its last values.
			dataToSend.Clear();
			
			int msgID = msg.what;
			switch (msgID) {

			// camera frame to analyze
			case CAMERA_DATA:
				long now = System.currentTimeMillis();
				// Truncated to int. FPS compares differences only, and rejects negative ones when
				// the value wraps.
				fps.add((int)now);
				addFrame((byte[]) msg.obj, msg.arg1);
				break;
			case CLOSE:
				Close();
				break;
			case AVERAGE_CHANGE:
				// Not range-checked here. Values above AVERAGE_BEATS_NUMBER_MAX overrun averageHR
				// in getHeartRate.
				AVERAGE_BEATS_NUMBER = msg.arg1;
					break;
			default:
				break;
			}

			if (dataToSend.valid) {
				Message msgToMeditate = meditate.meditateHandler.obtainMessage(
						PULSE_DATA, dataToSend.pulse, dataToSend.quality);

				// send data to meditate class
				msgToMeditate.sendToTarget();
			}
		}
	}

	public class DataToSend {
		public int pulse = 0;
		public int quality = 0;
		public boolean valid = false;

		public DataToSend() {
		}

		public DataToSend(int mpulse, int mquality, boolean mvalid) {
			pulse = mpulse;
			quality = mquality;
			valid = mvalid;
		}

		public void setDataToSend(int mpulse, int mquality, boolean mvalid) {
			pulse = mpulse;
			quality = mquality;
			valid = mvalid;
		}
		
		public void Clear() {
			pulse = 0;
			quality = 0;
			valid = false;
		}
	}

	public class FPS {
		int fpsTime = (int) System.currentTimeMillis();
		int fpsCount = 0;
		
		public void add(int time) {
			// if within 1 sec, add to total
			if ((time - fpsTime < 1000) && (time - fpsTime >= 0))
				++fpsCount;
			else {
				// Reports frames per second times 10. For example, 30 frames in 1000 ms gives 300;
				// -1 means no elapsed time.
				if (time - fpsTime != 0)
					meditate.meditateHandler.obtainMessage(FPS_DATA,
									fpsCount * 10000 / (time - fpsTime), 0)
									.sendToTarget();
				else
					meditate.meditateHandler.obtainMessage(FPS_DATA, -1, 0)
							.sendToTarget();

				// reset
				fpsCount = 1;
				fpsTime = time;
			}
		}
	}
}
