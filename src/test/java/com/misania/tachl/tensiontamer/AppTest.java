/*
 * Robolectric tests for the launcher and the menus, checking which activity each button or menu
 * item starts. The helpers read the next started intent from the activity's shadow, so each check
 * consumes one recorded start. launched() marks the first launch as done so that the main menu
 * does not divert to SplashLogin. The QuickStart test also takes the screen through pause, save,
 * restart and recreate before pressing home, and the theme test follows a Settings change to
 * another screen's background.
 */
package com.misania.tachl.tensiontamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, the menus and the screens they open. */
@RunWith(HostClockRunner.class)
public class AppTest {

	/**
	 * Setting firstlaunch to launched skips the first-launch login; commit writes synchronously,
	 * so the next activity built reads it.
	 */
	static void launched() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("firstlaunch", "launched").commit();
	}

	static String opened(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Reduces the intent to its short class name without dots, so ".Meditate" becomes
		// "Meditate"; null means nothing was started.
		return next == null ? null : next.getComponent().getShortClassName().replace(".", "");
	}

	/**
	 * Because opened consumes the recorded start, a start left over from an earlier click cannot
	 * satisfy this check.
	 */
	static void assertOpens(Activity from, int button, String screen) {
		from.findViewById(button).performClick();
		assertEquals(screen, opened(from));
	}

	@Test
	public void firstLaunchOpensSplashLoginFromTheLauncher() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppInStance);
		Activity launcher = Start.launch(RuntimeEnvironment.getApplication());
		assertTrue(launcher instanceof HeartRate);
		// With nothing stored for firstlaunch, the launcher's first start is SplashLogin.
		assertEquals("SplashLogin", opened(launcher));
	}

	@Test
	public void mainMenuOpensItsScreens() {
		launched();
		HeartRate menu = Robolectric.buildActivity(HeartRate.class).setup().get();
		// After launched(), setting up the menu starts nothing by itself.
		assertNull(opened(menu));
		assertOpens(menu, R.id.meditate, "Meditate");
		assertOpens(menu, R.id.instructions, "Instructions");
		assertOpens(menu, R.id.account_btn, "Account");
		assertOpens(menu, R.id.cumulative_btn, "Graphs");
		// Settings is an options menu item rather than a button, so it is clicked through the
		// shadow's menu.
		shadowOf(menu).clickMenuItem(R.id.settings);
		assertEquals("Settings", opened(menu));
	}

	@Test
	public void instructionsMenuOpensItsScreens() {
		Instructions menu = Robolectric.buildActivity(Instructions.class).setup().get();
		assertOpens(menu, R.id.tips_btn, "Tips");
		assertOpens(menu, R.id.tell_me_how, "TellMeHow");
		assertOpens(menu, R.id.qs, "QuickStart");
		assertOpens(menu, R.id.faq_btn, "FAQ");
	}

	@Test
	public void quickStartSwipesToTheLastPageWhoseHomeButtonReturns() {
		ActivityController<QuickStart> controller = Robolectric.buildActivity(QuickStart.class).setup();
		QuickStart qs = controller.get();
		ViewPager pager = (ViewPager) qs.findViewById(R.id.pager);
		assertEquals(15, pager.getAdapter().getCount());
		// Each step idles the main looper so the pager settles; stepping through pages 1 to 14
		// must end on index 14.
		for (int page = 1; page < 15; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(14, pager.getCurrentItem());
		// A full stop, restart and recreate cycle, so the home button is clicked on a rebuilt
		// activity.
		controller.pause().saveInstanceState(new Bundle()).stop();
		controller.restart().start().resume();
		qs = controller.recreate().get();
		qs.findViewById(R.id.homebtn).performClick();
		Intent home = shadowOf(qs).getNextStartedActivity();
		assertEquals(HeartRate.class.getName(), home.getComponent().getClassName());
		// The flags must be exactly CLEAR_TOP and nothing else.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void faqShowsTheFaqPage() {
		FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();
		WebView wv = (WebView) faq.findViewById(R.id.tips_webview);
		assertEquals("file:///android_asset/html/faq.html", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void settingsThemeReachesTheInstructionsBackground() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListPreference theme = (ListPreference) settings.findPreference("theme");
		// Zen is the value the preference screen shows when none is stored.
		assertEquals("Zen", theme.getValue());
		theme.setValue("Beach");
		// Instructions is built after the change, so it reads Beach when created and shows
		// instructionsbg3.
		Instructions screen = Robolectric.buildActivity(Instructions.class).setup().get();
		assertEquals(R.drawable.instructionsbg3,
				shadowOf(screen.findViewById(R.id.instructions_RL).getBackground()).getCreatedFromResId());
	}
}
