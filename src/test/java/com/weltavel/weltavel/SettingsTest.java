/*
 * Robolectric tests for the splash version check, the first-run overlay, the sliding settings
 * menu, the signed-in state and the screens its entries and the action bar open. What MainActivity
 * shows depends on the "initial" flag and the "token" stored in the "WeltaVel" preferences, so
 * each test clears and writes them before building the activity. Started activities are not run by
 * Robolectric; the tests read the intent from the shadow and build the next screen from it. The
 * splash tests edit the version block of the served data in place and restore it in a finally
 * block.
 */
package com.weltavel.weltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Each test starts from Harness.reset with the location set to the same venue, before any
	 * activity is built.
	 */
	@Before
	public void setUp() {
		Harness.reset();
		Harness.locateAt(40.8296, -73.9262);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("WeltaVel", Context.MODE_PRIVATE);
	}

	/** MainActivity as a returning user sees it (overlay already dismissed), with or without a token. */
	private static ActivityController<MainActivity> main(String token) {
		// Clearing first and setting "initial" to false means the overlay is not opened; commit
		// writes synchronously, so the values are there when setup() runs onCreate.
		SharedPreferences.Editor editor = prefs().edit().clear().putBoolean("initial", false);
		if (token != null)
			editor.putString("token", token);
		editor.commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static Intent next(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The entry is clicked inside the sliding menu, and the intent it started is returned, or null
	 * if it started nothing.
	 */
	private static Intent click(MainActivity main, int id) {
		main.getSlidingMenu().findViewById(id).performClick();
		return next(main);
	}

	/**
	 * The live "versions" object of the served data; changes to it are seen by the next splash
	 * request.
	 */
	private static JsonObject version() {
		return Harness.server().data.getAsJsonObject("version").getAsJsonObject("versions");
	}

	private static SplashActivity splashWith(int mustUpdate, int code) throws Exception {
		version().addProperty("android_must_update", mustUpdate);
		version().addProperty("android_version_code", code);
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	/** Waits until the splash either prompts or opens MainActivity; returns the opened intent or null. */
	private static Intent settle(SplashActivity splash) throws Exception {
		// Each poll advances the main looper by one second so the splash's posted and delayed work
		// runs. It stops once a dialog is up or an activity was started; after a prompt the
		// returned intent is null.
		Harness.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(splash).peekNextStartedActivity() != null;
		});
		return next(splash);
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling after the click lets work the button handler posted run before the caller checks
		// its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Once the answer has started the timer, MainActivity opens at 3 s and not before. */
	private static Intent timer(SplashActivity splash) throws Exception {
		// The private mGet field going null is taken as the sign that the version request has
		// finished and the timer has started. From there the looper advances 2.9 s with nothing
		// started and then 0.2 s more, bounding the delay to 3 s.
		java.lang.reflect.Field get = SplashActivity.class.getDeclaredField("mGet");
		get.setAccessible(true);
		Harness.waitFor(() -> get.get(splash) == null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return next(splash);
	}

	/** The first view under the window whose class name ends with the given name. */
	private static View find(MainActivity main, String name) {
		// A depth-first search with an explicit stack; the class-name suffix lets it find
		// framework views whose classes are not public. It throws an AssertionError when nothing
		// matches.
		java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
		views.push(main.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View view = views.pop();
			if (view.getClass().getName().endsWith(name))
				return view;
			if (view instanceof android.view.ViewGroup)
				for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
					views.push(((android.view.ViewGroup) view).getChildAt(i));
		}
		throw new AssertionError("no " + name);
	}

	/** Taps the action bar's home icon as a user would: it must be enabled to take the tap. */
	private static void tapHome(MainActivity main) {
		// The tap goes to the HomeView's parent, which is the view that must be enabled and
		// clickable for a real tap to reach it.
		View home = (View) find(main, "$HomeView").getParent();
		assertTrue(home.isEnabled() && home.isClickable());
		home.performClick();
	}

	private static void assertOpens(Intent intent, Class<?> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void versionCheckPromptsForARequiredUpdateAndElseOpensMain() throws Exception {
		try {
			// A required update with server code 2 is above the installed code, so the splash
			// prompts and starts nothing.
			SplashActivity splash = splashWith(1, 2);
			assertNull(settle(splash));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(splash.getString(R.string.bl_update_required), shadowOf(dialog).getMessage().toString());
			// Back does not close the splash while the update prompt is up.
			splash.onBackPressed();
			assertFalse(splash.isFinishing());
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			Intent store = next(splash);
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.weltavel.weltavel", store.getDataString());

			ShadowAlertDialog.reset();
			splash = splashWith(1, 2);
			settle(splash);
			// The negative button and cancelling the dialog both finish the splash.
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			assertTrue(splash.isFinishing());

			ShadowAlertDialog.reset();
			splash = splashWith(1, 2);
			settle(splash);
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(splash.isFinishing());

			// Not above the installed code, or not required: no prompt, MainActivity after the timer.
			for (int[] v : new int[][] { { 1, 1 }, { 0, 2 } }) {
				ShadowAlertDialog.reset();
				splash = splashWith(v[0], v[1]);
				assertOpens(timer(splash), MainActivity.class);
				assertTrue(splash.isFinishing()); // Back on the main screen leaves the app
				assertNull(ShadowAlertDialog.getLatestAlertDialog());
			}
		} finally {
			// Puts back the values the other tests expect: no required update and code 1.
			version().addProperty("android_must_update", 0);
			version().addProperty("android_version_code", 1);
		}
	}

	@Test
	public void splashOpensMainWhenTheServerCannotBeReached() throws Exception {
		// Pointing the server property at port 1 on the local host makes the version request fail,
		// and the splash must still open MainActivity after the timer.
		System.setProperty("bypass.server", "http://127.0.0.1:1");
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			assertOpens(timer(splash), MainActivity.class);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			Harness.server();
		}
	}

	@Test
	public void overlayShowsOnFirstRunUntilTapped() throws Exception {
		// With no stored preferences the app treats the start as a first run and opens the
		// overlay.
		prefs().edit().clear().commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Intent overlay = next(controller.get());
		assertOpens(overlay, OverlayActivity.class);

		OverlayActivity activity = Robolectric.buildActivity(OverlayActivity.class, overlay).setup().get();
		// Back does not close the overlay; only a tap on it does, and that tap stores "initial" as
		// false.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.bl_overlay).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(prefs().getBoolean("initial", true));

		// Resuming again must not start a second overlay.
		controller.pause().resume();
		Intent again = next(controller.get());
		assertTrue(again == null || !OverlayActivity.class.getName().equals(again.getComponent().getClassName()));
	}

	@Test
	public void settingsMenuTogglesAndBackClosesItFirst() throws Exception {
		MainActivity main = main(null).get();
		// The settings view sits in the sliding menu and is hidden until the menu is opened.
		View behind = main.getSlidingMenu().findViewById(R.id.bl_settings);
		assertFalse(behind.isShown());
		tapHome(main);
		assertTrue(behind.isShown());
		tapHome(main);
		assertFalse(behind.isShown());
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertTrue(main.getSlidingMenu().isBehindShowing());
		// With the menu open, Back closes it and leaves the activity running.
		main.onBackPressed();
		assertFalse(behind.isShown());
		assertFalse(main.isFinishing());
		String name = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		assertEquals("v" + name, ((TextView) main.getSlidingMenu().findViewById(R.id.bl_version)).getText().toString());
	}

	@Test
	public void theStoredTokenDecidesThePanelAndTheMenu() throws Exception {
		// A null token and any non-null string; only whether a token is stored decides the panel
		// and the login or logout items.
		for (String token : new String[] { null, "Zm9vOmJhcg==" }) {
			MainActivity main = main(token).get();
			boolean in = token != null;
			assertEquals(in ? View.VISIBLE : View.GONE, main.getSlidingMenu().findViewById(R.id.bl_logged_in).getVisibility());
			assertEquals(in ? View.GONE : View.VISIBLE, main.getSlidingMenu().findViewById(R.id.bl_logged_out).getVisibility());
			android.view.Menu menu = ((android.widget.ActionMenuView) find(main, ".ActionMenuView")).getMenu();
			assertEquals(!in, menu.findItem(R.id.menu_login).isVisible());
			assertEquals(in, menu.findItem(R.id.menu_logout).isVisible());
		}
	}

	@Test
	public void settingsEntriesOpenTheirScreens() throws Exception {
		ActivityController<MainActivity> controller = main(null);
		MainActivity main = controller.get();
		main.getSlidingMenu().findViewById(R.id.bl_menu_signup).performClick();
		// Sign-up is started with request code 1 and login with 0, from the panel and from the
		// action-bar item alike.
		ShadowActivity.IntentForResult signup = shadowOf(main).getNextStartedActivityForResult();
		assertOpens(signup.intent, SignupActivity.class);
		assertEquals(1, signup.requestCode);
		assertFalse(Robolectric.buildActivity(SignupActivity.class, signup.intent).setup().get().isFinishing());
		main.getSlidingMenu().findViewById(R.id.bl_menu_login).performClick();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertOpens(login.intent, LoginActivity.class);
		assertEquals(0, login.requestCode);
		shadowOf(main).clickMenuItem(R.id.menu_login);
		assertEquals(0, shadowOf(main).getNextStartedActivityForResult().requestCode);

		// A user of this test's own, signed in through the Login entry's screen.
		String email = "settings" + System.nanoTime() + "@example.com";
		com.weltavel.weltavel.models.Users.create("{\"user\":{\"phone_number\":\"" + (System.nanoTime() % 10000000000L) + "\",\"email\":\"" + email
				+ "\",\"password\":\"secret9\",\"password_confirmation\":\"secret9\",\"venue_id\":\"1\",\"credit_cards_attributes\":{}}}");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		((TextView) activity.findViewById(R.id.bl_username)).setText(email);
		((TextView) activity.findViewById(R.id.bl_password)).setText("secret9");
		activity.findViewById(R.id.bl_submit).performClick();
		Harness.waitFor(activity::isFinishing);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The login result is delivered by hand, then pause and resume make MainActivity read the
		// stored token and switch to the signed-in panel and menu.
		shadowOf(main).receiveResult(login.intent, android.app.Activity.RESULT_OK, null);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.getSlidingMenu().findViewById(R.id.bl_logged_in).getVisibility());
		android.view.Menu menu = ((android.widget.ActionMenuView) find(main, ".ActionMenuView")).getMenu();
		assertFalse(menu.findItem(R.id.menu_login).isVisible());
		assertTrue(menu.findItem(R.id.menu_logout).isVisible());

		// Parallel arrays: each panel entry id opens the screen at the same index.
		Class<?>[] screens = { AccountActivity.class, CardActivity.class, HistoryActivity.class };
		int[] ids = { R.id.bl_account, R.id.bl_cards, R.id.bl_history };
		for (int i = 0; i < ids.length; i++) {
			Intent intent = click(main, ids[i]);
			assertOpens(intent, screens[i]);
			assertFalse(Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup().get().isFinishing());
		}
	}

	@Test
	public void aboutFaqAndTermsLoadTheirPages() throws Exception {
		MainActivity main = main(null).get();
		int[] ids = { R.id.bl_about, R.id.bl_faq, R.id.bl_terms };
		String[] urls = { "http://www.company.example/contact/#AboutUs", "http://www.company.example/faq", "http://www.company.example/terms" };
		for (int i = 0; i < ids.length; i++) {
			Intent intent = click(main, ids[i]);
			assertOpens(intent, WebActivity.class);
			WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
			// Each page is opened with a "title" extra that must become the activity's title, and
			// the last loaded URL must be the one expected for that entry.
			assertNotNull(intent.getStringExtra("title"));
			assertEquals(intent.getStringExtra("title"), web.getTitle().toString());
			assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.bl_web)).getLastLoadedUrl());
		}
	}

	@Test
	public void supportAndFeedbackComposeAnEmail() throws Exception {
		MainActivity main = main(null).get();
		Class<?>[] screens = { SupportActivity.class, FeedbackActivity.class };
		int[] ids = { R.id.bl_support, R.id.bl_feedback };
		for (int i = 0; i < ids.length; i++) {
			Intent intent = click(main, ids[i]);
			assertOpens(intent, screens[i]);
			android.app.Activity screen = Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup().get();
			// Support and feedback start a chooser straight away when created; the intent it wraps
			// is a SENDTO with a mailto address.
			Intent chooser = next(screen);
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("mailto", mail.getData().getScheme());
		}
	}

	@Test
	public void shareOffersAChooserWithTheShareText() throws Exception {
		MainActivity main = main(null).get();
		shadowOf(main).clickMenuItem(R.id.menu_share);
		Intent chooser = next(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.bl_share), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void logoutClearsThePreferencesAndStartsAgain() throws Exception {
		// Both the panel entry and the action-bar item must clear every preference and restart at
		// the splash. Because "initial" is gone, resuming then opens the overlay again.
		for (boolean entry : new boolean[] { true, false }) {
			ActivityController<MainActivity> controller = main("Zm9vOmJhcg==");
			MainActivity main = controller.get();
			if (entry)
				main.getSlidingMenu().findViewById(R.id.bl_logout).performClick();
			else
				shadowOf(main).clickMenuItem(R.id.menu_logout);
			assertTrue(prefs().getAll().isEmpty());
			assertOpens(next(main), SplashActivity.class);
			controller.pause().resume();
			assertOpens(next(main), OverlayActivity.class);
		}

		// A partner build just closes.
		MainActivity main = main("Zm9vOmJhcg==").get();
		// With a venue id set, logout finishes the activity and starts nothing.
		Bypass.VENUE_ID = "1";
		main.getSlidingMenu().findViewById(R.id.bl_logout).performClick();
		assertTrue(main.isFinishing());
		assertNull(next(main));
	}
}
