/*
 * Runs the app from the launcher to the main screen and prints the server URL, the activity the
 * splash opens, the handle text and every row of the venue list. Harness.followSplash lets
 * SplashActivity's timer run and returns its intent, and MainActivity is built from that intent so
 * it starts as it would from the splash.
 */
package com.weltavel.weltavel;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.weltavel.weltavel.models.Venues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): runs the app under Robolectric against the stand-in server, from the
 * launcher to the main screen, and prints what that screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Harness.reset();
		// Harness.reset() has already started the server; this only reports its URL.
		System.out.println("Stand-in server at " + Harness.server().getUrl());
		Harness.locateAt(40.8296, -73.9262);

		Intent next = Harness.followSplash();
		System.out.println("SplashActivity opened " + next.getComponent().getShortClassName());

		// Built from the splash's own intent, so MainActivity gets whatever the splash put in it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView venues = (ListView) main.findViewById(R.id.bl_content);
		// Waits for more than one row because the list holds a footer row besides the venues.
		Harness.waitFor(() -> venues.getAdapter() != null && venues.getAdapter().getCount() > 1);

		System.out.println("Handle: " + ((TextView) main.findViewById(R.id.bl_handle)).getText());
		for (int i = 0; i < venues.getAdapter().getCount(); i++) {
			Object row = venues.getItemAtPosition(i);
			// Venue rows are Venues objects; any other row is a footer, read from the TextView the
			// adapter builds for it.
			System.out.println(row instanceof Venues ? "Venue: " + ((Venues) row).getName() + " (" + ((Venues) row).getTeam() + ")" : "Footer: " + ((TextView) venues.getAdapter().getView(i, null, venues)).getText());
		}
	}
}
