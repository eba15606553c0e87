/*
 * Drives MainActivity under Robolectric through finding venues and choosing a seat. Each test
 * first sets a location state: a Harness fix, shadow providers seeded with fixes, or every
 * provider off. It then starts the activity and reads the drawer rows, alert dialogs, seat buttons
 * and Bypass's fields. The helpers chain: drawer() and choose() both end in loaded(), which idles
 * the main looper before polling, so every check after a click sees the finished load. dialog()
 * and press() find alert dialogs by title suffix, newest first, and fail the test when none is
 * showing.
 */
package com.weltavel.weltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltavel.weltavel.fragments.DrinkFragment;
import com.weltavel.weltavel.fragments.EatFragment;
import com.weltavel.weltavel.models.Items;
import com.weltavel.weltavel.models.Venues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Issue 4: finding a venue and choosing a seat, from MainActivity and its SeatFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueSeatTest {

	/**
	 * Replaced by start() and by the rebuild from a saved bundle, so pause, recreate and
	 * saveInstanceState always act on the current activity.
	 */
	private ActivityController<MainActivity> mController;
	/**
	 * Must be reassigned after every recreate(), because view() looks up views in this activity
	 * and the old one is gone.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() {
		Harness.reset();
	}

	/**
	 * The application's LocationManager, whose Robolectric shadow lets tests enable providers,
	 * seed last-known fixes, push new fixes and inspect registered listeners.
	 */
	private static LocationManager manager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Both providers off leaves the activity no way to locate, and the tests then expect the
	 * "Location Services Disabled" dialog.
	 */
	private static void locationOff() {
		shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/**
	 * The fix's time is now minus age in milliseconds: age 6 * 60 * 1000 gives a fix six minutes
	 * old, and 0 a fresh one.
	 */
	private static Location fix(String provider, double lat, double lng, long age) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis() - age);
		return fix;
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the activity is on screen but
	 * its search may still be running.
	 */
	private void start() {
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mMain = mController.get();
	}

	private View view(int id) {
		return mMain.findViewById(id);
	}

	/** Waits for the latest progress dialog to go, then for the venue's details. */
	private void loaded() throws Exception {
		// Idling first runs posted work, such as a click handler showing its progress dialog, so
		// the latest dialog is the one this load opened.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The dialog is captured once: when the latest is not a ProgressDialog this wait passes at
		// once.
		Harness.waitFor(() -> !(loading instanceof ProgressDialog) || !loading.isShowing());
		// With no venue chosen there is nothing more to wait for; otherwise the wait ends when the
		// venue's sections are set.
		Harness.waitFor(() -> Bypass.venue == null || Bypass.venue.getSections() != null);
	}

	/** The venue ids in the drawer list, then the footer's text. */
	private List<String> drawer() throws Exception {
		loaded();
		ListView list = (ListView) view(R.id.bl_content);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getItemAtPosition(i) instanceof Venues ? ((Venues) list.getItemAtPosition(i)).getId() : ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return rows;
	}

	private void clickFooter() {
		ListView list = (ListView) view(R.id.bl_content);
		// The footer is taken as the last row; performClick on the freshly built view runs the
		// click listener the adapter sets on it, not the list's item click.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	/** Presses a button of the showing alert dialog whose title ends so; its handler runs on the looper. */
	private static void press(String title, int button) {
		dialog(title).getButton(button).performClick();
		// Without idling, the dismissal and the handler's work would not yet have run when the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest showing alert dialog whose title ends so. */
	private static AlertDialog dialog(String title) {
		List<Dialog> shown = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
		// Reversed so the newest match wins; older dialogs with the same title may still be
		// showing. endsWith lets "Row B, Seat 1" match a longer title.
		Collections.reverse(shown);
		for (Dialog dialog : shown)
			if (dialog.isShowing() && dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).endsWith(title))
				return (AlertDialog) dialog;
		throw new AssertionError("no dialog " + title);
	}

	/** Opens the seat button's list, checks its entries and chooses one, then waits for loading. */
	private void choose(int button, String title, String entries, int position) throws Exception {
		view(button).performClick();
		AlertDialog list = dialog(title);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getListView().getCount(); i++)
			shown.add(String.valueOf(list.getListView().getItemAtPosition(i)));
		// Entries are joined with commas, so "101,102,103" asserts three entries in that order;
		// position is zero-based, so 2 there picks 103.
		assertEquals(entries, String.join(",", shown));
		shadowOf(list).clickOnItem(position);
		loaded();
	}

	private String buttons() {
		// Gives "section/row/seat"; unset buttons show their hints, as in "Section/Row/Seat".
		return ((Button) view(R.id.bl_button_section)).getText() + "/" + ((Button) view(R.id.bl_button_row)).getText() + "/" + ((Button) view(R.id.bl_button_seat)).getText();
	}

	private int portraitWidth() {
		return ((BitmapDrawable) ((ImageView) view(R.id.bl_venue_portrait)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void nearbyVenuesFillTheDrawerAndTheFirstIsChosen() throws Exception {
		Harness.locateAt(40.8296, -73.9262);
		start();

		assertEquals("[1, 2, View all participating locations]", drawer().toString());
		// Venue 1, the nearest, is the one chosen, and its name appears on the handle.
		assertEquals("@ Bronx Field", ((TextView) view(R.id.bl_handle)).getText().toString());
		assertEquals("[101, 102, 103]", Bypass.venue.getSections().toString());
		// The stand-in server's portraits are 64 pixels wide, the stock stadiums 480.
		Harness.waitFor(() -> portraitWidth() == 64);
	}

	@Test
	public void aSearchThatAPauseCancelledRunsAgainOnResume() throws Exception {
		// The first run's overlay pauses the screen before the search answers.
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTask work is held in a paused executor, so the activity can be paused before the
		// search runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		Harness.locateAt(40.8296, -73.9262);
		start();
		mController.pause();
		// The held search runs only now, after the pause; the normal executor is restored before
		// resume.
		tasks.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Resume must start the search again; otherwise the drawer would stay empty and drawer()
		// would fail.
		mController.resume();
		assertEquals("[1, 2, View all participating locations]", drawer().toString());
	}

	@Test
	public void anOldGpsFixWaitsForTheFirstNetworkFix() throws Exception {
		shadowOf(manager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The last GPS fix is six minutes old, and the activity must not search with it, so
		// Bypass.venues stays null until a network fix comes.
		shadowOf(manager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 41.9484, -87.6553, 6 * 60 * 1000));
		start();
		assertNull(Bypass.venues);

		// A fresh network fix starts the search; venue 2 now comes before 1, so the order follows
		// this fix, not the old GPS one.
		shadowOf(manager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.7571, -73.8458, 0));
		assertEquals("[2, 1, View all participating locations]", drawer().toString());

		// Later fixes do not search again.
		shadowOf(manager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 41.9484, -87.6553, 0));
		assertEquals("[2, 1, View all participating locations]", drawer().toString());

		// Gone while a fix is awaited, after Refresh or at start, the screen leaves no listener behind.
		shadowOf(mMain).clickMenuItem(R.id.menu_refresh);
		mController.pause().stop().destroy();
		start();
		// Checking that a listener is registered here means the empty check after destroy proves
		// removal, not that nothing was ever registered.
		assertFalse(shadowOf(manager()).getRequestLocationUpdateListeners().isEmpty());
		mController.pause().stop().destroy();
		assertTrue(shadowOf(manager()).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withLocationOffYesListsEveryVenueAndTheFooterSearchesNearby() throws Exception {
		locationOff();
		start();
		// Yes lists every venue instead of searching nearby.
		press("Location Services Disabled", AlertDialog.BUTTON_POSITIVE);

		// Harbor Amphitheater is in another category.
		assertEquals("[1, 2, 3, Search for locations near me]", drawer().toString());
		assertEquals("@ Bronx Field", ((TextView) view(R.id.bl_handle)).getText().toString());

		Harness.locateAt(40.7571, -73.8458);
		// With location off the footer searches near the new fix; after that search its text
		// changes, and a second click lists every venue again.
		clickFooter();
		assertEquals("[2, 1, View all participating locations]", drawer().toString());
		clickFooter();
		assertEquals("[1, 2, 3, Search for locations near me]", drawer().toString());
	}

	@Test
	public void noVenuesNearbyAsksAndRefreshSearchesAgain() throws Exception {
		// A fix at 0, 0 is far from every venue, so the search finds none and the "No Locations in
		// Your Area" question shows.
		Harness.locateAt(0, 0);
		start();
		loaded();
		// dialog() throws when no such alert is showing, so this line is the assertion.
		dialog("No Locations in Your Area");

		// Refresh on the seat page searches again: nothing there still, then venue 2 once nearer.
		shadowOf(mMain).clickMenuItem(R.id.menu_refresh);
		loaded();
		// Yes on the no-venues question lists every venue, as with location off.
		press("No Locations in Your Area", AlertDialog.BUTTON_POSITIVE);
		assertEquals("[1, 2, 3, Search for locations near me]", drawer().toString());
		Harness.locateAt(40.7571, -73.8458);
		shadowOf(mMain).clickMenuItem(R.id.menu_refresh);
		assertEquals("[2, 1, View all participating locations]", drawer().toString());

		locationOff();
		shadowOf(mMain).clickMenuItem(R.id.menu_refresh);
		// No on the location question finishes the activity.
		press("Location Services Disabled", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void choosingAVenueInTheDrawerStartsAgainThere() throws Exception {
		locationOff();
		start();
		press("Location Services Disabled", AlertDialog.BUTTON_POSITIVE);
		drawer();
		choose(R.id.bl_button_section, "Section", "101,102,103", 0);
		// The drink list fills after the section's menu loads; the test waits for both of its
		// items before adding one.
		Harness.waitFor(() -> DrinkFragment.getArrayAdapter() != null && DrinkFragment.getArrayAdapter().getCount() == 2);
		ListView drinks = new ListView(mMain);
		// The add button of the second drink row puts one item in the cart.
		DrinkFragment.getArrayAdapter().getView(1, null, drinks).findViewById(R.id.bl_add).performClick();
		assertEquals(1, Bypass.cart.getCount());

		((ViewPager) view(R.id.bl_pager)).setCurrentItem(0);
		((ListView) view(R.id.bl_content)).performItemClick(null, 2, 0);
		assertEquals("3", Bypass.venue.getId());
		assertEquals("@ Lakeside Stadium", ((TextView) view(R.id.bl_handle)).getText().toString());
		// Choosing another venue empties the cart, clears the section and seat buttons, and leaves
		// only the seat page.
		assertEquals(0, Bypass.cart.getCount());
		assertEquals("Section/Row/Seat", buttons());
		assertNull(Bypass.section);
		loaded();
		assertEquals("[301, 302]", Bypass.venue.getSections().toString());
		assertEquals(1, Bypass.mainFragments.size());
		// Lakeside has no portrait: a stock stadium.
		assertNotEquals(64, portraitWidth());
	}

	@Test
	public void aSectionTakesItsConcessionAndTheSeatPromptPicksPickup() throws Exception {
		Harness.locateAt(40.8296, -73.9262);
		start();
		drawer();
		ViewPager pager = (ViewPager) view(R.id.bl_pager);

		// Position 2 is section 103: its concession is an in-seat one, and five pages appear once
		// its menu loads.
		choose(R.id.bl_button_section, "Section", "101,102,103", 2);
		assertEquals("Bleacher Express", Bypass.concession.getName());
		assertTrue(Bypass.isInseat);
		Harness.waitFor(() -> Bypass.mainFragments.size() == 5);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Seat Eat Drink Alcohol Cart", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2) + " " + pager.getAdapter().getPageTitle(3) + " " + pager.getAdapter().getPageTitle(4));

		// Row B is position 1 and seat 1 is position 0.
		choose(R.id.bl_button_row, "Row", "A,B,C", 1);
		choose(R.id.bl_button_seat, "Seat", "1,2,3,4,5", 0);
		assertEquals("103/B/1", buttons());
		// No on the seat prompt switches to the section's pickup concession.
		press("Row B, Seat 1", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Home Plate Grill", Bypass.concession.getName());
		assertFalse(Bypass.isInseat);
		loaded();
		// The eat page's first item now comes from the pickup concession's menu.
		assertEquals("Hot Dog", EatFragment.getArrayAdapter().getItem(0).getName());

		// Another section drops the menu pages and the row and seat.
		pager.setCurrentItem(0);
		((Button) view(R.id.bl_button_section)).performClick();
		// clickOnItem without loaded() checks the state right after the choice, before the new
		// menu arrives.
		shadowOf(dialog("Section")).clickOnItem(0);
		assertEquals(1, Bypass.mainFragments.size());
		assertEquals("101/Row/Seat", buttons());
		loaded();
		assertEquals("Home Plate Grill", Bypass.concession.getName());
		Harness.waitFor(() -> Bypass.mainFragments.size() == 5);

		// Turning the phone keeps the section; row and seat keep their hints.
		mMain = mController.recreate().get();
		assertEquals("101/Row/Seat", buttons());
		// The eat adapter is bound to the recreated activity, not kept from the destroyed one.
		assertSame(mMain, EatFragment.getArrayAdapter().getContext());
		// The restored pages stay: the handle shows the venue, another section keeps it, and Refresh resets the seat.
		assertEquals("@ Bronx Field", ((TextView) view(R.id.bl_handle)).getText().toString());
		choose(R.id.bl_button_section, "Section", "101,102,103", 1);
		Harness.waitFor(() -> Bypass.mainFragments.size() == 5);
		assertEquals("102/Row/Seat", buttons());

		// After a process restart the pages come back without a menu; the next section fills them.
		Bundle saved = new Bundle();
		mController.saveInstanceState(saved).pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// The static state is cleared as a fresh process would have it, while the bundle still
		// carries the saved screen.
		Harness.reset();
		EatFragment.setArrayAdapter(null);
		mController = Robolectric.buildActivity(MainActivity.class).setup(saved);
		mMain = mController.get();
		loaded();
		choose(R.id.bl_button_section, "Section", "101,102,103", 0);
		Harness.waitFor(() -> Bypass.mainFragments.size() == 5);
		// Reads the restored page's own list, since EatFragment's static adapter was cleared
		// above.
		assertEquals("Hot Dog", ((Items) ((ListView) Bypass.mainFragments.get(1).getView().findViewById(android.R.id.list)).getItemAtPosition(1)).getName());
		mMain = mController.recreate().get(); // a turn before any new search
		shadowOf(mMain).clickMenuItem(R.id.menu_refresh);
		loaded();
		// Refresh after a recreate puts every seat button back to its hint.
		assertEquals("Section/Row/Seat", buttons());
	}

	@Test
	public void anInseatOnlySectionWaitsForTheSeatAndAClosedConcessionShowsItsStatus() throws Exception {
		Harness.locateAt(40.7571, -73.8458);
		start();
		drawer();

		// Section 201's concession is reached by in-seat only, so the pages stay at one until row
		// and seat are chosen.
		choose(R.id.bl_button_section, "Section", "201,202,203", 0);
		assertEquals("Suite Service", Bypass.concession.getName());
		assertEquals(1, Bypass.mainFragments.size());
		choose(R.id.bl_button_row, "Row", "1,2", 0);
		choose(R.id.bl_button_seat, "Seat", "1,2,3,4", 3);
		// Choosing the fourth seat (position 3) is what adds the four menu pages.
		Harness.waitFor(() -> Bypass.mainFragments.size() == 5);
		assertTrue(Bypass.isInseat);

		choose(R.id.bl_button_section, "Section", "201,202,203", 2);
		// Late Night Tacos is the closed concession; its status shows only on page 1.
		assertEquals("Late Night Tacos", Bypass.concession.getName());
		Harness.waitFor(() -> Bypass.mainFragments.size() == 5);
		ViewPager pager = (ViewPager) view(R.id.bl_pager);
		assertEquals(View.GONE, view(R.id.bl_status).getVisibility());
		pager.setCurrentItem(1);
		assertEquals(View.VISIBLE, view(R.id.bl_status).getVisibility());
		pager.setCurrentItem(0);
		// Back on the seat page, the status is hidden again.
		assertEquals(View.GONE, view(R.id.bl_status).getVisibility());
	}

	@Test
	public void aPartnerBuildLoadsItsVenueWithoutASearch() throws Exception {
		Harness.locateAt(40.8296, -73.9262);
		// With VENUE_ID set, the activity loads that venue directly: no search runs, so
		// Bypass.venues stays null and the drawer is hidden.
		Bypass.VENUE_ID = "2";
		start();

		// Checked before loaded(), while the progress dialog is still the latest one.
		assertEquals("Loading. Please wait...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		loaded();
		assertEquals("Flushing Park", Bypass.venue.getName());
		assertEquals("[201, 202, 203]", Bypass.venue.getSections().toString());
		assertNull(Bypass.venues);
		assertEquals(View.GONE, view(R.id.bl_drawer).getVisibility());
		Harness.waitFor(() -> portraitWidth() == 64);

		// The partner colours reach the main view, the indicator, the handle, the seat table and
		// the sliding menu's settings view.
		assertEquals(color(R.color.bl_partner_main_background), ((ColorDrawable) view(R.id.bl_main).getBackground()).getColor());
		assertEquals(color(R.color.bl_partner_indicator), ((ColorDrawable) view(R.id.bl_indicator).getBackground()).getColor());
		assertEquals(color(R.color.bl_partner_footer_text), ((TextView) view(R.id.bl_handle)).getCurrentTextColor());
		assertEquals(color(R.color.bl_partner_table_header), ((TextView) view(R.id.bl_section_header)).getCurrentTextColor());
		assertEquals(color(R.color.bl_partner_table_button), ((ColorDrawable) view(R.id.bl_button_seat).getBackground()).getColor());
		assertEquals(color(R.color.bl_partner_settings_background), ((ColorDrawable) mMain.getSlidingMenu().findViewById(R.id.bl_settings).getBackground()).getColor());
		assertEquals(color(R.color.bl_partner_header_text), ((TextView) mMain.getSlidingMenu().findViewById(R.id.bl_about_header)).getCurrentTextColor());
		assertEquals(color(R.color.bl_partner_sub_header_text), ((TextView) mMain.getSlidingMenu().findViewById(R.id.bl_faq)).getCurrentTextColor());

		// Refresh reloads the partner's venue, not the nearest one.
		Venues before = Bypass.venue;
		shadowOf(mMain).clickMenuItem(R.id.menu_refresh);
		// The wait compares references, so it ends only when Refresh stores a new Venues object,
		// even though that object names the same venue.
		Harness.waitFor(() -> Bypass.venue != before);
		assertEquals("Flushing Park", Bypass.venue.getName());
	}

	private int color(int id) {
		return mMain.getResources().getColor(id);
	}
}
