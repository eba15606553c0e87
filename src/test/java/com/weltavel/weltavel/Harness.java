/*
 * Holds what the tests and AppStart share: one StubServer per JVM, a reset of the static Bypass
 * state, a wait loop over Robolectric's main looper, the splash-following helper and a GPS fix.
 * The app finds the server through the "bypass.server" system property, which server() sets on
 * every call, so reset() also undoes a test that pointed it elsewhere. waitFor alternates idling
 * the main looper with short real sleeps, so work posted by the app's requests gets run before the
 * condition is checked again.
 */
package com.weltavel.weltavel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.weltavel.weltavel.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared by the tests and the start: the stand-in server, a clean app state, and waiting for the
 * app's background requests.
 */
public class Harness {

	/**
	 * Null until the first server() call; static so the server outlives each test.
	 */
	private static StubServer sServer;

	/**
	 * Starts the stand-in server once per JVM and points the app at it.
	 */
	public static StubServer server() {
		if (sServer == null)
			sServer = StubServer.start(0);
		// Set on every call, not only the first, so it restores the URL after a test redirected
		// the property.
		System.setProperty("bypass.server", sServer.getUrl());
		return sServer;
	}

	/**
	 * Bypass is static and outlives each test's application, so every test starts from nothing.
	 */
	public static StubServer reset() {
		// Every field is cleared before initialize(), so nothing from an earlier test survives.
		Bypass.VENUE_ID = null;
		Bypass.clearVenue();
		Bypass.venues = null;
		Bypass.user = null;
		Bypass.card = null;
		Bypass.receipt = null;
		Bypass.item = null;
		Bypass.initialize();
		return server();
	}

	/**
	 * Runs the main looper until the condition holds, or fails after ten seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 tries with a 20 ms sleep each: about ten seconds, plus the idling time.
		for (int i = 0; i < 500; i++) {
			// Idles before the first check, so waitFor(() -> true) just runs pending main-looper
			// work once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	/**
	 * Starts the launcher and lets its version check and timer run; returns the screen it opens.
	 */
	public static Intent followSplash() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> {
			// Each poll also moves the looper's clock on one second, so the splash timer fires
			// without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// peek leaves the intent queued for the get below.
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		return shadowOf(splash).getNextStartedActivity();
	}

	/**
	 * Turns location on and gives the device a fresh GPS fix.
	 */
	public static void locateAt(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Enables the provider as well as setting the fix.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Stamped with the current time so the fix is recent.
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}
}
