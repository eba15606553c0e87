/*
 * Follows the splash screen's intent into MainActivity under Robolectric, with the location
 * Harness sets. It waits for the drawer list to fill, then checks three things: venue 1 is the
 * first row, the handle names Bypass.venue, and no venue row has id 3.
 */
package com.weltavel.weltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.weltavel.weltavel.models.Venues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Harness.reset();
	}

	@Test
	public void splashOpensMainWhichListsTheVenuesNearTheFix() throws Exception {
		Harness.locateAt(40.8296, -73.9262);

		// The splash screen's next intent is started by hand with buildActivity, so the test
		// controls when MainActivity is created.
		Intent next = Harness.followSplash();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView venues = (ListView) main.findViewById(R.id.bl_content);
		// The list fills after setup() returns, so the test polls. More than one row means the
		// results are there, not just a lone row.
		Harness.waitFor(() -> venues.getAdapter() != null && venues.getAdapter().getCount() > 1);

		// The nearest venue comes first and is chosen; the far one is not listed.
		assertEquals("1", ((Venues) venues.getItemAtPosition(0)).getId());
		assertEquals("@ " + Bypass.venue.getName(), ((TextView) main.findViewById(R.id.bl_handle)).getText().toString());
		// Rows that are not Venues, such as the footer, pass at once; only venue rows are checked
		// against id 3.
		for (int i = 0; i < venues.getAdapter().getCount(); i++)
			assertTrue(!(venues.getItemAtPosition(i) instanceof Venues) || !"3".equals(((Venues) venues.getItemAtPosition(i)).getId()));
	}
}
