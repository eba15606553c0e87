/*
 * Robolectric tests that drive MainActivity through its section, row and seat dialogs against the
 * menu data Harness serves, then check the menu pages, the add and remove buttons, the cart page
 * and the merchandise and detail screens. Everything they inspect lives in Bypass's static fields
 * (venue, category, mainFragments, cart), which the helpers poll through Harness.waitFor. A new
 * Bypass.category object is taken as the sign that a menu load has finished, so most actions that
 * reload are bracketed by a snapshot of it and a call to reloaded. Tests that edit the served JSON
 * in place put it back in a finally block, so later tests see the original menus.
 */
package com.weltavel.weltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltavel.weltavel.fragments.CartFragment;
import com.weltavel.weltavel.models.Category;
import com.weltavel.weltavel.models.Items;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MenuCartTest {

	/**
	 * Every test starts from Harness.reset; the surcharge test also calls it part-way through to
	 * open a second venue in the same test.
	 */
	@Before
	public void setUp() {
		Harness.reset();
	}

	/** The main screen at the point given: first venue, its section at index, first row and seat. */
	private static MainActivity open(double lat, double lng, int section) throws Exception {
		// The position is set before the activity is built, so the venue lookup that runs during
		// setup() already sees it.
		Harness.locateAt(lat, lng);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The section button's dialog can only list sections once the venue and its sections have
		// arrived, so the click waits for both.
		Harness.waitFor(() -> Bypass.venue != null && Bypass.venue.getSections() != null);
		choose(main, R.id.bl_button_section, section);
		// Five fragments are expected: in these tests pages 1 to 3 are menu lists and page 4 is
		// the cart. The first Category is kept so the reload caused by the row and seat choices
		// can be detected afterwards.
		Harness.waitFor(() -> Bypass.mainFragments.size() == 5 && Bypass.category != null);
		Category first = Bypass.category;
		choose(main, R.id.bl_button_row, 0);
		choose(main, R.id.bl_button_seat, 0);
		reloaded(first);
		return main;
	}

	/**
	 * Relies on the click opening its alert dialog synchronously, so the latest dialog is the one
	 * this button just showed.
	 */
	private static void choose(Activity activity, int button, int index) {
		activity.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/**
	 * Compares by reference, so a reload that produces identical content still counts as finished.
	 */
	private static void reloaded(Category before) throws Exception {
		Harness.waitFor(() -> Bypass.category != before);
	}

	private static ListView list(int page) {
		return (ListView) Bypass.mainFragments.get(page).getView().findViewById(android.R.id.list);
	}

	/** A row as its adapter makes it (row 0 of a menu list is the refresh header). */
	private static View row(ListView list, int position) {
		// Passing a null convertView makes the adapter build a fresh row, so the quantities read
		// from it reflect the cart as it is now and not a recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the list's refresh header and cancels the loading dialog before the request runs. */
	private static void cancelRefresh(ListView list) {
		// The paused executor keeps the refresh task from running, so the loading dialog can be
		// cancelled before any request. Restoring the default executor and idling the main looper
		// then lets the cancellation's callbacks run before the caller tries a real pull.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		row(list, 0).performClick();
		ShadowDialog.getLatestDialog().cancel();
		ShadowPausedAsyncTask.overrideExecutor(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Positions whose item is null (the refresh header) are skipped, so a list of three items
	 * gives a string such as "Hot Dog;Cheeseburger;Nachos;", with a trailing separator after each
	 * name.
	 */
	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getItemAtPosition(i) != null)
				names.append(((Items) list.getItemAtPosition(i)).getName()).append(";");
		return names.toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void tap(View parent, int id) {
		parent.findViewById(id).performClick();
	}

	/** The cart badge: its count, or "" while hidden. */
	private static String badge(Activity activity) {
		// The badge is looked up from the decor view rather than the content view because it sits
		// in the action bar; a hidden seal yields "" whatever the quantity text says.
		View bar = activity.getWindow().getDecorView();
		return bar.findViewById(R.id.bl_cart_seal).getVisibility() == View.VISIBLE ? text(bar, R.id.bl_cart_quantity) : "";
	}

	private static ListView drawer(MainActivity main, String handle) {
		// Asserts the drawer's handle text before returning its list, so a wrong drawer fails here
		// rather than at a later click.
		assertEquals(handle, text(main, R.id.bl_handle));
		return (ListView) main.findViewById(R.id.bl_content);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Checks the given positions, then clicks the adapter's last row, which acts as the Confirm
	 * entry; with no positions it confirms with nothing checked.
	 */
	private static void confirm(ListView toppings, int... checked) {
		for (int position : checked)
			toppings.setItemChecked(position, true);
		row(toppings, toppings.getAdapter().getCount() - 1).performClick();
	}

	/**
	 * Returns the live array inside the served data, not a copy, so edits made through it change
	 * what the next menu request returns.
	 */
	private static JsonArray items(String concession, int category) {
		return Harness.server().data.getAsJsonObject("menus").getAsJsonObject(concession).getAsJsonArray("categories")
				.get(category).getAsJsonObject().getAsJsonArray("items");
	}

	@Test
	public void menuPagesListTheirCatalogsAndRefreshRefillsThem() throws Exception {
		// Item 1 of category 1 of concession "1" is the bottled water listed on page 2.
		JsonObject water = items("1", 1).get(1).getAsJsonObject();
		JsonObject odd = new JsonObject();
		odd.addProperty("id", "99");
		odd.addProperty("name", "Mystery Box");
		odd.addProperty("price", 1.0);
		odd.addProperty("catalog", "eat");
		JsonArray food = items("1", 0);
		food.add(odd);
		// The finally block renames the water and removes the extra item whatever the assertions
		// do, so the shared menu data is back to normal for the other tests.
		try {
			MainActivity main = open(40.8296, -73.9262, 0);
			// Each page lists its catalog; an item of another catalog ("eat" is not "Eat") goes nowhere.
			assertEquals("Hot Dog;Cheeseburger;Nachos;", names(list(1)));
			assertEquals("Fountain Soda;Bottled Water;", names(list(2)));
			assertEquals("Draft Lager;Craft IPA;", names(list(3)));

			// The Refresh item on a menu page reloads the menu into the pages.
			water.addProperty("name", "Spring Water");
			Category before = Bypass.category;
			shadowOf(main).clickMenuItem(R.id.menu_refresh);
			reloaded(before);
			assertEquals("Fountain Soda;Spring Water;", names(list(2)));
			assertEquals("Hot Dog;Cheeseburger;Nachos;", names(list(1)));

			// So does pulling (tapping the header of) the Eat list, also after a cancelled pull.
			water.addProperty("name", "Bottled Water");
			// A pull that was cancelled must not block the next one, so a real pull follows
			// straight after.
			cancelRefresh(list(1));
			before = Bypass.category;
			row(list(1), 0).performClick();
			reloaded(before);
			assertEquals("Fountain Soda;Bottled Water;", names(list(2)));
		} finally {
			water.addProperty("name", "Bottled Water");
			food.remove(odd);
		}
	}

	@Test
	public void addingGoesStraightOrThroughSidesAndToppingsAndRemoveTakesOneOut() throws Exception {
		MainActivity main = open(40.8296, -73.9262, 0);
		assertEquals("", badge(main));

		// Water has neither sides nor toppings: straight in; the badge and the row count show it.
		tap(row(list(2), 2), R.id.bl_add);
		assertEquals("1", badge(main));
		assertEquals("1", text(row(list(2), 2), R.id.bl_quantity));

		// Cheeseburger: a side, then toppings; Confirm adds it with just the checked ones.
		tap(row(list(1), 2), R.id.bl_add);
		// Choosing a side on an item that also has toppings opens the toppings drawer instead of
		// adding, so no reload is awaited until Confirm.
		drawer(main, "Cheeseburger Sides").performItemClick(null, 1, 1);
		Category before = Bypass.category;
		confirm(drawer(main, "Cheeseburger Toppings"), 0);
		reloaded(before);
		// Nachos: only sides, so the chosen side goes straight in.
		tap(row(list(1), 3), R.id.bl_add);
		before = Bypass.category;
		drawer(main, "Nachos Sides").performItemClick(null, 0, 0);
		reloaded(before);
		// After a side that leads straight into the cart, the drawer is closed.
		assertEquals(View.GONE, main.findViewById(R.id.bl_drawer).getVisibility());
		// Hot Dog: only toppings; the same choice twice makes one line of two.
		for (int i = 0; i < 2; i++) {
			tap(row(list(1), 1), R.id.bl_add);
			before = Bypass.category;
			confirm(drawer(main, "Hot Dog Toppings"), 1);
			reloaded(before);
		}
		((ViewPager) main.findViewById(R.id.bl_pager)).setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle(); // the menu is made again
		// Five units in four lines: one water, one cheeseburger, one nachos and one line of two
		// hot dogs.
		assertEquals("5", badge(main));
		assertEquals(4, Bypass.cart.getItems().size());
		for (Items line : Bypass.cart.getItems())
			if (!line.getName().equals("Bottled Water"))
				assertEquals(line.getName(), line.getName().equals("Cheeseburger") ? "Onion Rings, Bacon" : line.getName().equals("Nachos") ? "Salsa" : "Sauerkraut", line.getModifiersString());
		assertEquals("2", text(row(list(1), 1), R.id.bl_quantity));
		// 3.50 water + 10.50 cheeseburger with its modifiers + 7.25 nachos + 2 × 7.25 hot dogs =
		// 35.75.
		assertEquals(3.5 + 10.5 + 7.25 + 2 * 7.25, Bypass.cart.getTotal(), 0.001);

		// Remove on the menu row takes one out, at the price it went in with.
		tap(row(list(1), 1), R.id.bl_remove);
		assertEquals("4", badge(main));
		assertEquals(3.5 + 10.5 + 7.25 + 7.25, Bypass.cart.getTotal(), 0.001);
		// After one hot dog is removed the subtotal is 28.50; with the 10% in-seat surcharge the
		// shown total is 1.1 × 28.50 = 31.35, formatted as "$31.35".
		assertEquals("$" + String.format("%.2f", 1.1 * 28.5), text(main, R.id.bl_total));

		// Alcohol counts by weight (1 a beer here).
		tap(row(list(3), 1), R.id.bl_add);
		tap(row(list(3), 2), R.id.bl_add);
		// Two different beers at weight 1 each give 2; removing one leaves 1.
		assertEquals(2, Bypass.cart.getAlcoholCount());
		tap(row(list(3), 1), R.id.bl_remove);
		assertEquals(1, Bypass.cart.getAlcoholCount());

		// Down to zero the badge hides.
		for (int[] r : new int[][] { { 3, 2 }, { 2, 2 }, { 1, 2 }, { 1, 3 }, { 1, 1 } })
			tap(row(list(r[0]), r[1]), R.id.bl_remove);
		assertEquals(0, Bypass.cart.getCount());
		assertEquals(0, Bypass.cart.getTotal(), 0.001);
		assertEquals("", badge(main));

		// Topping 12 is neither toppings 1 and 2 nor side 12: each stays its own line.
		Gson gson = new Gson();
		// Gson's default parsing accepts these single-quoted, unquoted-name strings. The two
		// lookups show lines are matched on topping ids and side ids as separate lists, not on the
		// ids joined together: "12" is not "1" and "2", and a topping is not a side.
		Bypass.cart.add(gson.fromJson("{id:'7',toppings:[{id:'12'}],sides:[]}", Items.class));
		assertEquals(0, Bypass.cart.getQuantity(gson.fromJson("{id:'7',toppings:[{id:'1'},{id:'2'}],sides:[]}", Items.class)));
		assertEquals(0, Bypass.cart.getQuantity(gson.fromJson("{id:'7',toppings:[],sides:[{id:'12'}]}", Items.class)));
	}

	@Test
	public void cartPageShowsLinesSurchargeTipAndTotal() throws Exception {
		MainActivity main = open(40.8296, -73.9262, 0);
		tap(row(list(2), 2), R.id.bl_add);
		tap(row(list(2), 2), R.id.bl_add);
		tap(row(list(1), 1), R.id.bl_add);
		Category before = Bypass.category;
		confirm(drawer(main, "Hot Dog Toppings"), 0);
		reloaded(before);

		// Two lines: two waters and one hot dog with topping 0.
		ListView cart = list(4);
		assertEquals(2, cart.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			View line = row(cart, i);
			String shown = text(line, R.id.bl_quantity) + "|" + text(line, R.id.bl_name) + "|" + text(line, R.id.bl_modifiers) + "|" + text(line, R.id.bl_price);
			// The order of the cart rows is not fixed, so each row may match either expected line;
			// the price column shows the unit price, $3.50 for a line of two waters.
			assertTrue(shown, shown.equals("2|Bottled Water||$3.50") || shown.equals("1|Hot Dog|Grilled Onions|$7.00"));
		}
		// Bronx Field: in-seat surcharge of 10% of the subtotal.
		assertEquals("$14.00", text(main, R.id.bl_subtotal));
		assertEquals("$1.40", text(main, R.id.bl_surcharge));
		assertEquals(View.VISIBLE, main.findViewById(R.id.bl_surcharge_meta).getVisibility());
		assertEquals("0.00", text(main, R.id.bl_tip));
		assertEquals("$15.40", text(main, R.id.bl_total));
		// Setting the text on the static tip field is enough for the total to update, without any
		// button press.
		CartFragment.mTip.setText("2.50");
		assertEquals("$17.90", text(main, R.id.bl_total));
		// Lines are taken out on the menu rows, which tell one line of an item from another.
		assertEquals(null, row(cart, 0).findViewById(R.id.bl_remove));
	}

	@Test
	public void surchargeIsFixedInSeatOrElseTheOrderSurcharge() throws Exception {
		// Flushing Park: a fixed in-seat surcharge of 2.50 (Harbor Hot Dogs, Root Beer 4.25).
		MainActivity main = open(40.7571, -73.8458, 1);
		// One 4.25 drink plus the fixed 2.50 gives 6.75.
		tap(row(list(2), 1), R.id.bl_add);
		assertEquals("$2.50", text(main, R.id.bl_surcharge));
		assertEquals("$6.75", text(main, R.id.bl_total));

		// Lakeside Stadium: no in-seat surcharge, an order surcharge of 1.00 (Iced Coffee 4.75).
		Harness.reset();
		main = open(41.9484, -87.6553, 0);
		// One 4.75 drink plus the 1.00 order surcharge gives 5.75.
		tap(row(list(2), 1), R.id.bl_add);
		assertEquals("$1.00", text(main, R.id.bl_surcharge));
		assertEquals(View.VISIBLE, main.findViewById(R.id.bl_surcharge_meta).getVisibility());
		assertEquals("$5.75", text(main, R.id.bl_total));
	}

	@Test
	public void merchandiseListsDetailsAndReturnsToTheCart() throws Exception {
		// Choosing section 1 at this venue starts MerchandiseActivity for a result instead of
		// filling the menu pages; the test builds it from the captured intent.
		MainActivity main = open(40.8296, -73.9262, 1);
		IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MerchandiseActivity.class.getName(), opened.intent.getComponent().getClassName());
		// The controller is kept so the list can be paused while the detail screen is in front and
		// resumed afterwards.
		ActivityController<MerchandiseActivity> controller = Robolectric.buildActivity(MerchandiseActivity.class, opened.intent).setup();
		MerchandiseActivity merchandise = controller.get();
		ListView list = merchandise.getListView();
		assertEquals("Knights Home Jersey;Knights Cap;Foam Finger;", names(list));

		tap(row(list, 1), R.id.bl_add);
		tap(row(list, 1), R.id.bl_add);
		// Both screens show 2 because they read the same Bypass.cart.
		assertEquals("2", badge(merchandise));
		assertEquals("2", badge(main));
		assertEquals("2", text(row(list, 1), R.id.bl_quantity));

		// Pull-to-refresh reloads the merchandise, also after a cancelled pull.
		JsonObject finger = items("2", 0).get(2).getAsJsonObject();
		finger.addProperty("name", "Big Foam Finger");
		try {
			cancelRefresh(list);
			row(list, 0).performClick();
			Harness.waitFor(() -> names(list).contains("Big Foam Finger"));
			assertEquals("Knights Home Jersey;Knights Cap;Big Foam Finger;", names(list));
		} finally {
			finger.addProperty("name", "Foam Finger");
		}

		// A row opens the product: name, price, description, the server's picture, the cart badge.
		row(list, 2).performClick();
		Intent shown = shadowOf(merchandise).getNextStartedActivity();
		controller.pause();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shown).setup().get();
		assertEquals("Knights Cap", text(detail, R.id.bl_name));
		assertEquals("$28.00", text(detail, R.id.bl_price));
		assertEquals("Adjustable cap with embroidered logo", text(detail, R.id.bl_description));
		assertEquals("2", badge(detail));
		// The picture is loaded asynchronously, so the test waits until the ImageView has a
		// drawable.
		Harness.waitFor(() -> ((ImageView) detail.findViewById(R.id.bl_logo)).getDrawable() != null);
		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());

		// Back on the list its badge still follows adds and removes.
		controller.resume();
		tap(row(list, 2), R.id.bl_add);
		assertEquals("3", badge(merchandise));
		tap(row(list, 2), R.id.bl_remove);
		assertEquals("2", badge(merchandise));

		// The cart entry returns RESULT_OK and the main screen shows the cart page.
		merchandise.getWindow().getDecorView().findViewById(R.id.menu_cart).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(merchandise).getResultCode());
		// Robolectric does not deliver the result by itself, so the test hands RESULT_OK to the
		// main screen, which then switches the pager to the cart page.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
		ViewPager pager = (ViewPager) main.findViewById(R.id.bl_pager);
		assertEquals(4, pager.getCurrentItem());
		assertEquals("2|Knights Home Jersey", text(row(list(4), 0), R.id.bl_quantity) + "|" + text(row(list(4), 0), R.id.bl_name));

		// The detail screen's cart entry goes on through the list to the cart.
		MerchandiseActivity third = Robolectric.buildActivity(MerchandiseActivity.class, opened.intent).setup().get();
		row(third.getListView(), 2).performClick();
		Intent product = shadowOf(third).getNextStartedActivityForResult().intent;
		DetailActivity next = Robolectric.buildActivity(DetailActivity.class, product).setup().get();
		next.getWindow().getDecorView().findViewById(R.id.menu_cart).performClick();
		shadowOf(third).receiveResult(product, shadowOf(next).getResultCode(), null);
		assertTrue(third.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(third).getResultCode());

		// Opened again (Refresh on a menu page), it shows the cart's count; Done returns without the cart.
		pager.setCurrentItem(1);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		Harness.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		MerchandiseActivity again = Robolectric.buildActivity(MerchandiseActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("2", badge(again));
		shadowOf(again).clickMenuItem(R.id.menu_done);
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		// A cancelled result leaves the pager on page 0 instead of moving to the cart.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, pager.getCurrentItem());
	}
}
