/*
 * Robolectric tests for the WebView screens. Each test checks the asset URL a screen loads, then
 * drives its WebViewClient or its JavaScript bridge, both found through the WebView's shadow, and
 * reads the outcome from the last loaded URL. The media info provider set before each test records
 * every data source a MediaPlayer is given, so played shows which audio was requested.
 * playsMp3LinksInOnePlayer is shared by the TellMeHow and Teach tests and destroys the activity at
 * its end, so it has to come last in a test.
 */
package com.misania.tachl.tensiontamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The WebView screens: the page each loads, and what its bridge and client do. */
@RunWith(HostClockRunner.class)
public class PagesTest {
	/**
	 * Filled by the provider set in mediaHost; the Teach test clears it before following a link.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();

	@Before
	public void mediaHost() {
		// Every source a player is set to passes through here, so the request is recorded before
		// the fixed 1000 ms duration is reported.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new MediaInfo(1000, 0);
		});
	}

	static WebView page(Activity screen, int id) {
		return (WebView) screen.findViewById(id);
	}

	static String last(WebView wv) {
		return shadowOf(wv).getLastLoadedUrl();
	}

	/**
	 * MP3 is a playable link; only the missing.mp3 source is made to fail.
	 */
	static final String MP3 = "file:///android_asset/audio/track.mp3", FAQ = "file:///android_asset/html/faq.html";

	/** Followed mp3 links play in one player at a time: a link that can't be played plays nothing, and leaving releases the last. */
	static void playsMp3LinksInOnePlayer(ActivityController<?> controller, WebView wv) {
		WebViewClient client = shadowOf(wv).getWebViewClient();
		List<MediaPlayer> made = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created from here on, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
		String unplayable = "file:///android_asset/audio/missing.mp3";
		// Setting a player to this path throws IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(unplayable), new IOException("no such file"));

		// true means the client handled the link itself instead of the WebView loading it.
		assertTrue(client.shouldOverrideUrlLoading(wv, MP3));
		assertTrue(made.get(0).isPlaying());
		assertTrue(client.shouldOverrideUrlLoading(wv, unplayable));
		// Following another mp3 link releases the earlier player first, even when the new link
		// fails.
		assertEquals(State.END, shadowOf(made.get(0)).getState());
		assertTrue(client.shouldOverrideUrlLoading(wv, MP3));
		// The newest player, created for the second MP3 link.
		MediaPlayer playing = made.get(made.size() - 1);
		assertTrue(playing.isPlaying());
		// Destroying the activity must release the last player.
		controller.pause().stop().destroy();
		assertEquals(State.END, shadowOf(playing).getState());
	}

	@Test
	public void tipsLoadsItsPageStyledForTheTheme() {
		// The Nature theme selects 2-tips.html and style '1'.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme", "Nature").commit();
		WebView wv = page(Robolectric.buildActivity(Tips.class).setup().get(), R.id.tips_webview);
		assertEquals("file:///android_asset/html/2-tips.html", last(wv));
		// onPageFinished is called by hand, and the client answers with a renderStyle call.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, last(wv));
		assertEquals("javascript:renderStyle('1');", last(wv));
	}

	@Test
	public void tellMeHowPlaysOneTrackAsksThePageOnBackAndPlaysAgainAfterLeaving() {
		ActivityController<TellMeHow> controller = Robolectric.buildActivity(TellMeHow.class).setup();
		TellMeHow screen = controller.get();
		WebView wv = page(screen, R.id.tmh_webview);
		assertEquals("file:///android_asset/html/main.html", last(wv));
		shadowOf(wv).getWebViewClient().onPageFinished(wv, last(wv));
		// With no theme stored, the page renders style '2'.
		assertEquals("javascript:renderStyle('2');", last(wv));

		// The page's bridge is registered under the name Android.
		WebAppInterface bridge = (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
		// An aud name ends in its index into audioTracks; starting aud3 pauses aud1, so only one
		// track plays at a time.
		bridge.playAudio("aud1");
		bridge.playAudio("aud3");
		assertFalse(bridge.audioTracks[1].isPlaying());
		assertTrue(bridge.audioTracks[3].isPlaying());
		bridge.pauseAudio("aud3");
		assertFalse(bridge.audioTracks[3].isPlaying());

		// Back is forwarded to the page's backPressed(), and the activity finishes only when the
		// page calls finishAct.
		screen.onBackPressed();
		assertEquals("javascript:backPressed();", last(wv));
		assertFalse(screen.isFinishing());
		bridge.finishAct();
		assertTrue(screen.isFinishing());

		// Switches every track to emulated invalid-state behaviour before the pause and resume
		// steps.
		for (MediaPlayer track : bridge.audioTracks)
			shadowOf(track).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		bridge.playAudio("aud0");
		// Pausing a track that is not playing must leave aud0 alone.
		bridge.pauseAudio("aud4");
		// Pausing the activity stops the track that is playing.
		controller.pause();
		assertFalse(bridge.audioTracks[0].isPlaying());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// After resume the same track can play again.
		bridge.playAudio("aud0");
		assertTrue(bridge.audioTracks[0].isPlaying());
	}

	@Test
	public void tellMeHowLoadsFollowedLinksOnceAndPlaysMp3LinksInOnePlayer() {
		ActivityController<TellMeHow> controller = Robolectric.buildActivity(TellMeHow.class).setup();
		WebView wv = page(controller.get(), R.id.tmh_webview);
		assertTrue("loaded here, not by the WebView again", shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, FAQ));
		assertEquals(FAQ, last(wv));
		playsMp3LinksInOnePlayer(controller, wv);
		assertEquals("the page stays; the audio is not loaded into it", FAQ, last(wv));
	}

	@Test
	public void introKeepsFollowedLinksInside() {
		// Intro loads followed links itself, keeping them inside its WebView.
		WebView wv = page(Robolectric.buildActivity(Intro.class).setup().get(), R.id.introduction);
		assertEquals("file:///android_asset/html/tame.html", last(wv));
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/html/2-tips.html"));
		assertEquals("file:///android_asset/html/2-tips.html", last(wv));
	}

	@Test
	public void teachPlaysFollowedMp3Links() {
		ActivityController<Teach> controller = Robolectric.buildActivity(Teach.class).setup();
		WebView wv = page(controller.get(), R.id.introduction);
		assertEquals("file:///android_asset/html/main.html", last(wv));
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// Clears the sources recorded during setup, so played holds only what the link requests.
		played.clear();
		assertTrue(client.shouldOverrideUrlLoading(wv, MP3));
		assertEquals(DataSource.toDataSource(MP3), played.get(0));
		// A non-mp3 link returns false, so the WebView loads it itself and no player is made.
		assertFalse(client.shouldOverrideUrlLoading(wv, FAQ));
		assertEquals(1, played.size());
		playsMp3LinksInOnePlayer(controller, wv);
	}

	@Test
	public void userInfoContentsFlipToTheirPagesAndBackReturnsThenCloses() {
		UserInfo book = Robolectric.buildActivity(UserInfo.class).setup().get();
		ViewFlipper vf = (ViewFlipper) book.findViewById(R.id.book);
		WebView wv = page(book, R.id.webPage);
		// Buttons and page names pair up by index.
		int[] buttons = { R.id.instructions, R.id.bam, R.id.references, R.id.disclaimer, R.id.faq };
		String[] pages = { "instructions", "bam", "references", "disclaimer", "faq" };
		for (int i = 0; i < buttons.length; i++) {
			book.findViewById(buttons[i]).performClick();
			// Each contents button flips to the web page view.
			assertEquals(R.id.webPage, vf.getCurrentView().getId());
			assertEquals("file:///android_asset/html/" + pages[i] + ".html", last(wv));
			// Back first flips from a page to the contents.
			book.onBackPressed();
			assertEquals(R.id.toc, vf.getCurrentView().getId());
		}
		assertFalse(book.isFinishing());
		// Back on the contents finishes the activity.
		book.onBackPressed();
		assertTrue(book.isFinishing());
	}
}
