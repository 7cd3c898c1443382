/*
 * Robolectric tests of registration, sign-in, the main menu's automatic login, logout, the upload
 * queue and the graph figures. Work the screens hand to AsyncTask is held on a
 * PausedExecutorService, so a test can first assert that the call went to the background, then run
 * it and idle the main looper for its results. User names come from System.nanoTime so that
 * repeated runs against the same server don't collide. MeditateTest uses signedInUser too.
 */
package com.misania.tachl.tensiontamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The screens that talk to the data server, against the stub that the build runs. */
@RunWith(HostClockRunner.class)
public class ServerTest {
	/**
	 * Six characters, the length the server's refusal of a three-character password asks for.
	 */
	static final String PASS = "secret1";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences auth() {
		// authprefs holds the username, password, token and the connected and loggedin flags.
		return app().getSharedPreferences("authprefs", 0);
	}

	static SharedPreferences defaults() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/**
	 * Static so that holdBackground and runBackground share it; each hold replaces it with a fresh
	 * executor, which stays in place until the next hold.
	 */
	static PausedExecutorService background;

	/** Holds what the screens hand to AsyncTask until runBackground. */
	static void holdBackground() {
		background = new PausedExecutorService();
		// From here on, AsyncTask work goes to the held executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Checks that the UI thread left the server call to the background, then runs it and what it posts back. */
	static void runBackground() {
		assertTrue("the server call waits in the background", background.hasQueuedTasks());
		background.runAll();
		// Idling the main looper delivers what the task posts back, such as toasts and finishing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Holding before the click lets runBackground assert that the request was queued.
	 */
	static void clickThroughBackground(Activity screen, int button) {
		holdBackground();
		screen.findViewById(button).performClick();
		runBackground();
	}

	/**
	 * All three fields are filled as given, even when they differ, so the screen's own checks run
	 * too.
	 */
	static Register register(String name, String pass, String confirm) {
		Register screen = Robolectric.buildActivity(Register.class).setup().get();
		type(screen, R.id.register_username, name);
		type(screen, R.id.register_password, pass);
		type(screen, R.id.register_confirmpassword, confirm);
		clickThroughBackground(screen, R.id.register_submit);
		return screen;
	}

	/** A new account on the server, signed in as the app's first-launch login leaves it. */
	static String signedInUser() {
		// A name unique to this run.
		String name = "user" + System.nanoTime();
		// Register finishes only when registration succeeds.
		assertTrue(register(name, PASS, PASS).isFinishing());
		// Signs in directly on the test thread; the queued-upload test relies on this sign-in to
		// get its resend accepted.
		assertTrue(Account.StaticHTTPLogin(app(), name, PASS));
		return name;
	}

	/** One session's samples as Meditate.complete_meditation packs them. */
	static String encryptedPoints(String id, int... bpm) throws Exception {
		// Times step back one second per value from now, and Id, Time and Value are all strings.
		JSONArray points = new JSONArray();
		long now = System.currentTimeMillis();
		for (int i = 0; i < bpm.length; i++)
			points.put(new JSONObject().put("Id", id).put("Time", Long.toString(now - i * 1000L)).put("Value", Integer.toString(bpm[i])));
		// AESCrypt.encrypt returns an object whose string form is the upload body.
		return AESCrypt.encrypt(points.toString()).toString();
	}

	static boolean serverHolds(JSONStore store, String json) throws Exception {
		// verifyTransmit is private, so it is reached by reflection; it asks the
		// VerifyTransmission endpoint whether the server holds this upload.
		Method verify = JSONStore.class.getDeclaredMethod("verifyTransmit", String.class, String.class, Context.class);
		verify.setAccessible(true);
		return (Boolean) verify.invoke(store, app().getString(R.string.data_url_base) + "/api/VerifyTransmission", json, app());
	}

	@Test
	public void registrationClosesOnSuccessAndToastsTheRefusal() {
		String name = "user" + System.nanoTime();
		assertTrue(register(name, PASS, PASS).isFinishing());
		assertEquals("Registration completed successfully!", ShadowToast.getTextOfLatestToast());

		// The same name with a short password gets two refusals, and both are toasted.
		Register again = register(name, "abc", "abc");
		assertFalse(again.isFinishing());
		assertTrue(ShadowToast.showedToast("Name " + name + " is already taken."));
		assertTrue(ShadowToast.showedToast("The password must be at least 6 characters long."));
	}

	@Test
	public void registrationWithDifferingPasswordsSendsNothingAndTheTypedNameSignsIn() {
		// The name ends with a space, and both registration and login use it exactly as typed.
		String name = "user" + System.nanoTime() + " ";
		Register screen = register(name, PASS, PASS + "x");
		assertFalse(screen.isFinishing());
		assertEquals("Passwords do not match, please re-enter them!", ShadowToast.getTextOfLatestToast());
		assertTrue(register(name, PASS, PASS).isFinishing());
		assertTrue(Account.StaticHTTPLogin(app(), name, PASS));
		// The account's duration reads back as 10 after the login.
		assertEquals("10", Account.getStaticDuration(app()));
	}

	@Test
	public void firstLaunchLoginSignsInClosesAndOpensQuickStartOnce() {
		String name = "user" + System.nanoTime();
		register(name, PASS, PASS);
		HeartRate menu = Robolectric.buildActivity(HeartRate.class).setup().get();
		// The main menu's first start is SplashLogin, and that same intent builds the login screen
		// so that its result goes back to the menu.
		Intent splash = shadowOf(menu).getNextStartedActivity();
		SplashLogin login = Robolectric.buildActivity(SplashLogin.class, splash).setup().get();

		type(login, R.id.splashusernameet, name);
		type(login, R.id.splashpasswordet, "wrong-password");
		clickThroughBackground(login, R.id.splashloginbtn);
		assertFalse(login.isFinishing());
		assertTrue(ShadowToast.showedToast("The user name or password is incorrect."));
		// A failed login leaves firstlaunch unset, so the default comes back.
		assertEquals("notlaunched", defaults().getString("firstlaunch", "notlaunched"));

		type(login, R.id.splashpasswordet, PASS);
		clickThroughBackground(login, R.id.splashloginbtn);
		assertTrue(login.isFinishing());
		assertEquals(name, auth().getString("username", ""));
		assertEquals(PASS, auth().getString("password", ""));
		assertFalse(auth().getString("token", "").isEmpty());
		assertTrue(auth().getBoolean("connected", false) && auth().getBoolean("loggedin", false));
		assertEquals("10", defaults().getString("study_duration", ""));
		assertEquals("launched", defaults().getString("firstlaunch", ""));

		// After a successful first login, a result from the login, even a canceled one, opens
		// QuickStart once; a second result opens nothing.
		shadowOf(menu).receiveResult(splash, Activity.RESULT_CANCELED, new Intent());
		assertEquals(QuickStart.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		shadowOf(menu).receiveResult(splash, Activity.RESULT_CANCELED, new Intent());
		assertEquals(null, shadowOf(menu).getNextStartedActivity());
	}

	static TextView mainMenuAfterAutoLogin(String name, String pass) {
		// launched() comes first so the menu signs in by itself instead of opening the splash.
		AppTest.launched();
		auth().edit().putString("username", name).putString("password", pass).commit();
		HeartRate menu = Robolectric.buildActivity(HeartRate.class).setup().get();
		// Five seconds of main looper time let the sign-in finish and update the indicator.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		return (TextView) menu.findViewById(R.id.connectedIndicator);
	}

	@Test
	public void mainMenuSignsInAgainAndSaysConnected() {
		String name = "user" + System.nanoTime();
		register(name, PASS, PASS);
		TextView status = mainMenuAfterAutoLogin(name, PASS);
		assertEquals(" Connected to Server", status.getText().toString());
		assertTrue(auth().getBoolean("connected", false));
	}

	@Test
	public void mainMenuWithARefusedSignInSaysNotConnected() {
		TextView status = mainMenuAfterAutoLogin("nobody" + System.nanoTime(), PASS);
		assertEquals(" Not Connected to Server!", status.getText().toString());
		// A refused sign-in also shows an alert.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertFalse(auth().getBoolean("connected", true));
	}

	@Test
	public void accountLogsInAndOut() {
		String name = "user" + System.nanoTime();
		register(name, PASS, PASS);
		Account account = Robolectric.buildActivity(Account.class).setup().get();
		type(account, R.id.username_in, name);
		type(account, R.id.password_in, PASS);
		clickThroughBackground(account, R.id.login_btn);
		assertEquals("Successfully logged in!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, account.findViewById(R.id.linearLayout2).getVisibility());
		assertEquals("Currently Logged in As: " + name,
				((TextView) account.findViewById(R.id.logged_in_txt)).getText().toString());
		assertEquals("10", defaults().getString("study_duration", ""));

		account.findViewById(R.id.log_out).performClick();
		// Logging out empties authprefs and removes study_duration from the defaults.
		assertTrue(auth().getAll().isEmpty());
		assertFalse(defaults().contains("study_duration"));
		assertEquals(View.VISIBLE, account.findViewById(R.id.linearLayout1).getVisibility());
	}

	@Test
	public void queuedUploadIsResentVerifiedAndDroppedOnResume() throws Exception {
		JSONStore store = new JSONStore("jsonstore", app());
		String upload = encryptedPoints("someone", 70, 72, 74);
		// Queued directly, as a failed upload would be.
		store.storeEntry(upload);
		AppTest.launched();
		// Resuming the main menu resends the queue.
		Robolectric.buildActivity(HeartRate.class).setup();
		assertEquals("without a token the server refuses it, so it stays queued", 1, store.failCount());

		signedInUser();
		// After sign-in the resend is accepted, verified and removed from the queue.
		Robolectric.buildActivity(HeartRate.class).setup();
		assertEquals(0, store.failCount());
		assertTrue(serverHolds(store, upload));
	}

	/** The figures that the cumulative page is handed for the period chosen on Graphs. */
	static JSONObject figures(int periodButton) throws Exception {
		Graphs graphs = Robolectric.buildActivity(Graphs.class).setup().get();
		graphs.findViewById(periodButton).performClick();
		// The period button starts CumulativeProgress, and that intent builds the screen.
		Intent next = shadowOf(graphs).getNextStartedActivity();
		// Held before building, so the figure request made at creation waits until runBackground.
		holdBackground();
		CumulativeProgress progress = Robolectric.buildActivity(CumulativeProgress.class, next).setup().get();
		WebView wv = (WebView) progress.findViewById(R.id.tips_webview);
		runBackground();
		assertEquals("file:///android_asset/html/cumulative.html", shadowOf(wv).getLastLoadedUrl());

		((WebAppInterface) shadowOf(wv).getJavascriptInterface("Android")).getJsonGraph();
		// The page asks through the bridge, and the answer arrives on the main looper as a
		// GotGraph javascript URL.
		shadowOf(Looper.getMainLooper()).idle();
		String call = shadowOf(wv).getLastLoadedUrl();
		assertTrue(call, call.startsWith("javascript:GotGraph({"));
		// Strips the "javascript:GotGraph(" prefix and the closing parenthesis to leave the JSON
		// object.
		return new JSONObject(call.substring("javascript:GotGraph(".length(), call.length() - 1));
	}

	@Test
	public void graphsWeekHandsTheServersFiguresToThePage() throws Exception {
		signedInUser();
		JSONStore store = new JSONStore("jsonstore", app());
		// Posted straight to TimeSeries, and it must succeed rather than be queued.
		assertTrue(store.jsonPOST(app().getString(R.string.data_url_base) + "/api/TimeSeries", encryptedPoints("me", 60, 70, 80), app()));

		JSONObject figures = figures(R.id.cumul_week_btn);
		assertEquals("week", figures.getString("duration"));
		// 60, 70 and 80 average to 70, with a count of 3.
		assertEquals(70, figures.getInt("average"));
		assertEquals(3, figures.getInt("count"));
	}

	@Test
	public void webServicePostsAndQueues() throws Exception {
		signedInUser();
		String upload = encryptedPoints("me", 65, 66);
		JSONStore store = new JSONStore("jsonstore", app());
		// The executor held during signedInUser's registration also catches the service's task.
		Robolectric.buildService(WebService.class, new Intent().putExtra("JSON", upload)).create().startCommand(0, 1);
		runBackground();
		// After the service has run, the upload is queued and the server holds it as well.
		assertEquals(1, store.failCount());
		assertTrue(serverHolds(store, upload));

		AppTest.launched();
		Robolectric.buildActivity(HeartRate.class).setup();
		assertEquals("the resend is verified and dropped", 0, store.failCount());
		JSONObject figures = figures(R.id.cumul_day_btn);
		// Day view: 65 and 66 give a count of 2, and their mean of 65.5 shows as 66.
		assertEquals(2, figures.getInt("count"));
		assertEquals(66, figures.getInt("average"));
	}
}
