/*
 * Robolectric tests that run a meditation session end to end. Synthetic YUV preview frames, whose
 * brightness follows a sine at a chosen bpm, go through the camera shadow into Pulse; after each
 * frame Pulse's handler looper and then the main looper are idled. The clock field advances 50 ms
 * per frame and serves both as the sine's time base and as a stopwatch for sessions. Setup
 * shortens a session to 60 s and the averaging window to 6 s through static fields. Later tests
 * cover saved results, encrypted upload chunks, graph figures and Pulse's beat filtering.
 */
package com.misania.tachl.tensiontamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

/** A meditation session as the app joins it: camera frames, Pulse, Meditate, Progress, upload. */
@RunWith(HostClockRunner.class)
public class MeditateTest {
	/**
	 * A 320x240 preview with one frame every 50 ms, which is 20 frames a second.
	 */
	static final int W = 320, H = 240, FRAME_MS = 50;
	private Meditate meditate;
	private Camera camera;
	/**
	 * Simulated milliseconds since the test began; only feed advances it.
	 */
	private long clock;

	@Before
	public void device() {
		// Every media source reports a 1000 ms duration, so chimes and playback can prepare
		// without real files.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
		AppInStance.SESSION_DUR = 60 * 1000;
		AppInStance.AVER_DUR = 6 * 1000;
		// SESSION_TIME is a static field of Meditate itself, set by reflection, so sessions also
		// last 60 s on the screen.
		ReflectionHelpers.setStaticField(Meditate.class, "SESSION_TIME", 60 * 1000);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A YUV 4:2:0 frame: a flat luminance plane, then chroma pairs that say the finger is on or off. */
	static byte[] frame(int luma, boolean fingerOn) {
		// YUV 4:2:0 needs W*H luma bytes plus half as many chroma bytes: 320*240*3/2 = 115200.
		byte[] f = new byte[W * H * 3 / 2];
		Arrays.fill(f, 0, W * H, (byte) luma);
		// Chroma bytes are written in pairs: 200 and 60 mean the finger is on, 100 and 160 mean it
		// is off.
		for (int i = W * H; i < f.length; i += 2) {
			f[i] = (byte) (fingerOn ? 200 : 100);
			f[i + 1] = (byte) (fingerOn ? 60 : 160);
		}
		return f;
	}

	/** Opens Meditate; the host creates its preview surface, which opens the camera. */
	void openMeditate() {
		meditate = Robolectric.buildActivity(Meditate.class).setup().get();
		FakeSurfaceHolder holder = shadowOf((SurfaceView) meditate.findViewById(R.id.webcam)).getFakeSurfaceHolder();
		// Each registered callback is told the surface was created and then changed to W by H, in
		// that order.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, 0, W, H);
		}
		// Reads the private cam field so that frames can be pushed through its shadow.
		camera = ReflectionHelpers.getField(meditate, "cam");
	}

	/** Preview frames, 20 a second, of a fingertip whose brightness rises and falls at bpm. */
	void feed(int bpm, int millis, boolean fingerOn) {
		// Pulse works on pulseHandler's own looper, which has to be idled separately from the main
		// one.
		Pulse pulse = ReflectionHelpers.getField(meditate, "heartRate");
		for (int ms = 0; ms < millis; ms += FRAME_MS) {
			clock += FRAME_MS;
			// Moving the main looper forward one frame period lets timed work, such as chimes and
			// the session end, fire on schedule.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			// Brightness is 150 ± 30. At 75 bpm one period is 800 ms, or 16 frames.
			shadowOf(camera).invokePreviewCallback(frame((int) (150 + 30 * Math.sin(2 * Math.PI * clock * bpm / 60000.0)), fingerOn));
			// Pulse's looper is idled first and the main looper second, so results it posts to the
			// views arrive within the same frame.
			shadowOf(pulse.pulseHandler.getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	String text(int id) {
		return ((TextView) meditate.findViewById(id)).getText().toString();
	}

	void click(int id) {
		meditate.findViewById(id).performClick();
	}

	@Test
	public void framesAtAKnownPulseShowThatHeartRateAndFingerOffVibrates() {
		// The averaging preference is read when Meditate opens, so it is committed before
		// openMeditate; it sets Pulse.AVERAGE_BEATS_NUMBER to 6.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("averaging", "6").commit();
		openMeditate();
		assertEquals(6, Pulse.AVERAGE_BEATS_NUMBER);
		// Eight seconds at 75 bpm is ten beats, enough to fill a six-beat average.
		feed(75, 8000, true);
		assertEquals("Heart Rate: 75", text(R.id.heartRate));
		assertEquals("200", text(R.id.fPS_View));

		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		assertFalse(shadowOf(vibrator).isVibrating());
		// 100 ms at 50 ms per frame is two finger-off frames, and that is enough to start a 250 ms
		// vibration.
		feed(75, 100, false);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void sessionStoppedByStopSavesShowsProgressAndSendsItsUpload() {
		// A signed-in user lets the upload go through, unlike the unconnected tests below.
		ServerTest.signedInUser();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("meditation_duration", "1").commit();
		openMeditate();
		// Five seconds of frames first, so a heart rate exists before Start.
		feed(75, 5000, true);
		click(R.id.start);
		assertEquals("Stop", text(R.id.start));
		feed(75, 20000, true);
		// Counted before Stop; afterwards the AppInStance singleton must hold exactly this many
		// samples.
		int samples = ((ArrayList<?>) ReflectionHelpers.getField(meditate, "trialData")).size();
		assertTrue(samples > 10);
		click(R.id.start);
		// 200 ms of main looper time lets the work posted by Stop run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		assertEquals("Start", text(R.id.start));
		ArrayList<MedResult> rows = meditate.loadMedData(AppInStance.dataFileName);
		assertEquals(1, rows.size());
		assertEquals(75, rows.get(0).hr);
		// Within an hour of the host clock; this holds because HostClockRunner set SystemClock to
		// the current time.
		assertEquals("dated today", Instant.now().toEpochMilli(), rows.get(0).timestamp, 3600 * 1000);
		assertEquals(samples, AppInStance.getInstance().trialData.size());
		assertEquals(Progress.class.getName(), shadowOf(meditate).getNextStartedActivity().getComponent().getClassName());
		// JSONStore opens the same "jsonstore" store that the app queues uploads into.
		assertEquals("sent and verified, so no longer queued", 0, new JSONStore("jsonstore", app()).failCount());
	}

	/** Start, then the "Not Connected" dialog's Ok; fed until the session ends. Returns its length in ms. */
	long unconnectedSession(MediaPlayer chime) {
		click(R.id.start);
		// With no signed-in user, Start shows the Not Connected dialog, and its positive button
		// starts the session anyway.
		AlertDialog notConnected = (AlertDialog) ShadowDialog.getLatestDialog();
		notConnected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(meditate.meditation_in_progress);

		// Session start on the simulated clock; the 40 s and 70 s caps stop the loops if the chime
		// or the end never comes.
		long start = clock;
		while (!chime.isPlaying() && clock - start < 40000)
			feed(75, 100, true);
		// Frames are fed in 100 ms steps, and the chime must come 30.5 s in, within 1 s.
		assertEquals("half-time chime", 30.5, (clock - start) / 1000.0, 1);
		while (meditate.meditation_in_progress && clock - start < 70000)
			feed(75, 100, true);
		// At the end a new dialog is showing, different from the Not Connected one.
		assertTrue(ShadowDialog.getLatestDialog() != notConnected && ShadowDialog.getLatestDialog().isShowing());
		return clock - start;
	}

	@Test
	public void unconnectedSessionsStartFromTheDialogEndByTimeWithChimesAndStayQueued() {
		openMeditate();
		feed(75, 5000, true);
		// The same chimes player plays both the half-time chime and the end chime.
		MediaPlayer chime = ReflectionHelpers.getField(meditate, "chimes");
		assertEquals("ended by time", 60.5, unconnectedSession(chime) / 1000.0, 1);
		assertTrue("end chime", chime.isPlaying());
		assertEquals(1, meditate.loadMedData(AppInStance.dataFileName).size());
		// Without a connection the Progress screen does not start.
		assertNull(shadowOf(meditate).getNextStartedActivity());
		// Nothing could be sent, so the one upload stays queued.
		assertEquals(1, new JSONStore("jsonstore", app()).failCount());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissing the end dialog and two more seconds of frames prepare the same activity for a
		// second session.
		feed(75, 2000, true);
		assertEquals("a second session on the same screen", 60.5, unconnectedSession(chime) / 1000.0, 1);
		// The second saved row's hr must be within 2 of 75.
		assertEquals(75, meditate.loadMedData(AppInStance.dataFileName).get(1).hr, 2);
		// The queue grows to two uploads.
		assertEquals(2, new JSONStore("jsonstore", app()).failCount());
	}

	@Test
	public void uploadsGoInEncryptedChunksOf300Points() throws Exception {
		openMeditate();
		click(R.id.start);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Samples are added straight to the live trialData list after Start, without any frames.
		ArrayList<PulsePoint> samples = ReflectionHelpers.getField(meditate, "trialData");
		// 650 samples spaced 100 ms apart.
		for (int i = 0; i < 650; i++) {
			PulsePoint pp = new PulsePoint();
			pp.heartrate = 70;
			pp.timestamp = i * 100L;
			samples.add(pp);
		}
		click(R.id.start);

		JSONStore store = new JSONStore("jsonstore", app());
		// 650 points in chunks of 300 give 300, 300 and 50, which are queued as entries failed0 to
		// failed2.
		assertEquals(3, store.failCount());
		// The key is the raw bytes of AESCrypt's static secretKey string.
		SecretKeySpec key = new SecretKeySpec(((String) ReflectionHelpers.getStaticField(AESCrypt.class, "secretKey")).getBytes(), "AES");
		int[] sizes = new int[3];
		for (int i = 0; i < 3; i++) {
			// Each entry is JSON holding a Base64 IV and Base64 AESdata; the flag 0 means
			// Base64.DEFAULT.
			JSONObject chunk = new JSONObject(store.jsonstore.getString("failed" + i, ""));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(chunk.getString("IV"), 0)));
			// Decrypts with AES/CBC/PKCS5Padding and counts the elements of the resulting JSON
			// array.
			sizes[i] = new JSONArray(new String(cipher.doFinal(Base64.decode(chunk.getString("AESdata"), 0)))).length();
		}
		assertEquals("[300, 300, 50]", Arrays.toString(sizes));
	}

	@Test
	public void otherControlsTellMeHowQuickStartDeveloperModeAndRetry() {
		openMeditate();
		// The frame-rate view is hidden unless developer_mode is on.
		assertEquals(View.GONE, meditate.findViewById(R.id.fPS_View).getVisibility());
		click(R.id.tellmehowbtn);
		assertEquals("Stop", text(R.id.tellmehowbtn));
		// The first press turns the button into Stop and starts the playback that
		// meditate.isPlaying reports.
		assertTrue(meditate.isPlaying());
		// The media controller shows only after a posted task runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("its controls show", ((MediaController) ReflectionHelpers.getField(meditate, "mController")).isShowing());
		click(R.id.tellmehowbtn);
		assertEquals("Tell me how", text(R.id.tellmehowbtn));
		assertFalse(meditate.isPlaying());

		click(R.id.quickstartbtn);
		assertEquals(QuickStart.class.getName(), shadowOf(meditate).getNextStartedActivity().getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("developer_mode", true).commit();
		// modifySettings reads the preferences again on demand, so developer_mode takes effect
		// without reopening the screen.
		meditate.modifySettings();
		assertEquals(View.VISIBLE, meditate.findViewById(R.id.int_chksum).getVisibility());

		assertEquals(View.GONE, meditate.findViewById(R.id.retry).getVisibility());
		// Broadcasting UPDATE_MEDITATE shows the retry button; idling the main looper delivers the
		// broadcast.
		app().sendBroadcast(new Intent(AppInStance.UPDATE_MEDITATE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, meditate.findViewById(R.id.retry).getVisibility());
	}

	/** A camera without a flash unit: it lists no flash modes and refuses parameters that set one. */
	@Implements(Camera.class)
	public static class CameraWithoutFlash extends ShadowCamera {
		@Implementation
		protected Camera.Parameters getParameters() {
			// Without both keys, getFlashMode and getSupportedFlashModes return null.
			Camera.Parameters params = super.getParameters();
			params.remove("flash-mode");
			params.remove("flash-mode-values");
			return params;
		}

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			// Throwing here makes any attempt to set a flash mode fail the test.
			if (params.getFlashMode() != null)
				throw new RuntimeException("setParameters failed");
			super.setParameters(params);
		}
	}

	@Test
	@Config(shadows = CameraWithoutFlash.class)
	public void leavingReleasesACameraWithoutFlash() {
		openMeditate();
		FakeSurfaceHolder holder = shadowOf((SurfaceView) meditate.findViewById(R.id.webcam)).getFakeSurfaceHolder();
		// Destroying the surface must release the camera.
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceDestroyed(holder);
		assertTrue(shadowOf(camera).isReleased());
	}

	static ArrayList<PulsePoint> steppedSession() {
		// one sample a second for 60 s: 80 bpm for the first half, 70 for the second
		ArrayList<PulsePoint> samples = new ArrayList<PulsePoint>();
		// s runs from 0 to 60 inclusive, giving 61 samples; s = 30 still counts as 80, so 31
		// samples are at 80 and 30 at 70.
		for (int s = 0; s <= 60; s++) {
			PulsePoint pp = new PulsePoint();
			pp.heartrate = s <= 30 ? 80 : 70;
			// The base offset checks that the graph measures time from the first sample; the
			// progress graph's first point is [6000,80].
			pp.timestamp = 1000000L + s * 1000L;
			samples.add(pp);
		}
		return samples;
	}

	@Test
	public void graphDatasGivesAverageMaximalAndAverageDecrease() {
		GraphDatas g = new GraphDatas();
		g.loadDatas(steppedSession());
		assertEquals(75, g.average(), 0.001);
		assertEquals("a 10 bpm drop between 6 s windows", 100, g.maxDecrease(), 0.001);
		assertEquals("least-squares slope per minute", 15.15, g.averDecrease(), 0.01);
	}

	@Test
	public void progressShowsTheSessionSummaryAndGraphThenTipsOnce() {
		// Progress reads the session from the AppInStance singleton, not from its intent.
		AppInStance.getInstance().trialData = steppedSession();
		Progress progress = Robolectric.buildActivity(Progress.class).setup().get();
		String summary = ((TextView) progress.findViewById(R.id.summary)).getText().toString();
		assertTrue(summary, summary.contains("was 75 beats per minute"));
		assertTrue(summary, summary.contains("maximal decrease of  100 and average decrease of 15 beats"));
		// The graph bridge is called directly, as the page's script would; it answers by loading a
		// GotGraph javascript URL.
		WebView wv = (WebView) progress.findViewById(R.id.graph);
		assertEquals("file:///android_asset/html/progress.html", shadowOf(wv).getLastLoadedUrl());
		((GraphDatas) shadowOf(wv).getJavascriptInterface("testhandler")).loadGraph();
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:GotGraph([{\"data\":[[6000,80],"));

		// This first Progress shows a tips dialog, and its Ok opens TellMeHow.
		AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
		tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TellMeHow.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());

		// With no data the title changes and no new dialog appears, so the latest dialog is still
		// the tips dialog.
		AppInStance.getInstance().trialData = null;
		Progress none = Robolectric.buildActivity(Progress.class).setup().get();
		assertEquals("After meditation return here for your progress",
				((TextView) none.findViewById(R.id.title)).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog() == tips);
	}

	@Test
	public void savedResultsLoadBackRowByRow() {
		openMeditate();
		// Each save adds a row; loadMedData returns the rows in order as timestamp, hr and two
		// further numbers.
		meditate.saveDataToFile("results.txt", new MedResult(1000L, 72, 30, 12));
		meditate.saveDataToFile("results.txt", new MedResult(2000L, 68, 20, -3));
		ArrayList<MedResult> rows = meditate.loadMedData("results.txt");
		assertEquals(2, rows.size());
		assertEquals("[1000, 72, 30, 12]", Arrays.toString(rows.get(0).ToStringArray()));
		assertEquals("[2000, 68, 20, -3]", Arrays.toString(rows.get(1).ToStringArray()));
		// A missing file gives an empty list rather than an exception.
		assertTrue(meditate.loadMedData("missing.txt").isEmpty());
	}

	@Test
	public void cumulGraphDatasGraphsTheLastWeekOfResults() {
		// Times are in milliseconds: a day is 86,400,000 and end falls on day 30.
		long day = 24 * 3600 * 1000L, end = 30 * day;
		ArrayList<MedResult> results = new ArrayList<MedResult>();
		// One result lies before the last week, one has hr 0, and two are nonzero within it.
		results.add(new MedResult(end - 9 * day, 80, 0, 0));
		results.add(new MedResult(end - 3 * day, 0, 0, 0));
		results.add(new MedResult(end - 2 * day, 74, 0, 0));
		results.add(new MedResult(end, 70, 0, 0));
		WebView wv = new WebView(app());
		CumulGraphDatas graph = new CumulGraphDatas(wv);
		graph.loadDatas(results);
		// week_num is 2: of the three results within seven days of the latest, only the two with a
		// nonzero hr count.
		assertEquals(2, graph.week_num);
		graph.loadCumulGraph();
		// The x range runs from seven days before the latest result to the latest one, each end
		// padded by 1,000,000 ms.
		assertEquals("javascript:GotGraph([{\"data\":[[" + (end - 2 * day) + ",74],[" + end + ",70]],\"color\":\"#333333\"}], "
				+ (end - 7 * day - 1000000) + ", " + (end + 1000000) + ")", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void heartRateDropsTheFastestAndSlowestBeatsAndRejectsBouncing() {
		// The static AVERAGE_BEATS_NUMBER is set before Pulse is constructed.
		Pulse.AVERAGE_BEATS_NUMBER = 4;
		Pulse pulse = new Pulse();
		int t = 0;
		pulse.addToHighHistory(t);
		// Three intervals after the first beat; with four needed, no rate is given yet.
		for (int interval : new int[] { 800, 820, 780 }) {
			pulse.addToHighHistory(t += interval);
			assertEquals("too few beats yet", 0, (int) ReflectionHelpers.callInstanceMethod(pulse, "getHeartRate"));
		}
		// Intervals 800, 820, 780 and 1000: dropping the fastest (780) and the slowest (1000)
		// leaves 800 + 820 = 1620 ms for two beats, and 60000*2/1620 = 74 bpm.
		pulse.addToHighHistory(t += 1000);
		assertEquals(60000 * 2 / 1620, (int) ReflectionHelpers.callInstanceMethod(pulse, "getHeartRate"));
		// A 400 ms interval is 60000/400 = 150 bpm, and the reading falls back to 0.
		pulse.addToHighHistory(t += 400);
		assertEquals("150 against 60 bpm is bouncing", 0, (int) ReflectionHelpers.callInstanceMethod(pulse, "getHeartRate"));
	}
}
