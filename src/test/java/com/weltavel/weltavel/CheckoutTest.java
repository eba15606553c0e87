/*
 * Exercises checkout from the menu to the receipt: items with toppings and sides, the login,
 * signup and add-card detours, server-side pricing, in-seat delivery and the receipt screen.
 * newUser puts users straight into the StubServer's data, mainAt and mainInSeat drive
 * MainActivity's section, row and seat dialogs, and add taps the add button on rows of the
 * EatFragment or DrinkFragment adapters. checkout taps the cart's button, and started picks out
 * the next activity MainActivity started with a given request code. Results go back by hand with
 * receiveResult, and prices are checked on Bypass.receipt and on ReceiptActivity's views.
 */
package com.weltavel.weltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltavel.weltavel.fragments.CartFragment;
import com.weltavel.weltavel.fragments.DrinkFragment;
import com.weltavel.weltavel.fragments.EatFragment;
import com.weltavel.weltavel.helpers.ItemsArrayAdapter;
import com.weltavel.weltavel.models.Category;
import com.weltavel.weltavel.models.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	@Before
	public void setUp() {
		Harness.reset();
		// Also clears the stored user and token, which Harness.reset leaves alone.
		RuntimeEnvironment.getApplication().getSharedPreferences("WeltaVel", 0).edit().clear().commit();
	}

	/** A new user on the stand-in server (password "pw"), optionally with a card and 5.00 credit at venue 1. */
	private static JsonObject newUser(boolean card, boolean credit) {
		// A ten-digit number from 5000000000 to 8999999999, reused as phone, email prefix and the
		// ids "u" + phone and "c" + phone.
		String phone = String.valueOf(5000000000L + System.nanoTime() % 4000000000L);
		// Single quotes and bare keys rely on Gson's lenient parsing; card and credit are each
		// included only when asked for.
		JsonObject user = JsonParser.parseString("{id:'u" + phone + "',phone_number:'" + phone + "',email:'" + phone
				+ "@example.com',password:'pw',venue_id:'1',credit_cards:[" + (card ? "{id:'c" + phone
				+ "',name:'Sam Seat',number:'4111111111111111',expiration_month:'12',expiration_year:'2030'}" : "")
				+ "],credits:[" + (credit ? "{venue_id:'1',balance:5.0}" : "") + "],receipts:[]}").getAsJsonObject();
		// The same object stays in the server's data, so later edits to it, such as emptying
		// credit_cards, change what the server answers.
		Harness.server().data.getAsJsonArray("users").add(user);
		return user;
	}

	/** Signs in through LoginActivity (started by the intent) as the user. */
	private static void login(Intent intent, JsonObject user) throws Exception {
		// A null intent builds LoginActivity as if started plainly; an intent from started() keeps
		// its request.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((TextView) login.findViewById(R.id.bl_username)).setText(user.get("phone_number").getAsString());
		((TextView) login.findViewById(R.id.bl_password)).setText("pw");
		login.findViewById(R.id.bl_submit).performClick();
		// Ends only when the login succeeds and the activity finishes.
		Harness.waitFor(login::isFinishing);
	}

	/** MainActivity at venue 1 with the section (index) chosen and the menu pages up. */
	private static MainActivity mainAt(int section) throws Exception {
		Harness.locateAt(40.8296, -73.9262);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Choosing a section needs the venue and its sections loaded first.
		Harness.waitFor(() -> Bypass.venue != null && Bypass.venue.getSections() != null);
		choose(main, R.id.bl_button_section, section);
		// Five main fragments and a non-empty drink menu mean the menu pages are up and their
		// adapters can be tapped.
		Harness.waitFor(() -> Bypass.mainFragments.size() == 5 && DrinkFragment.getArrayAdapter() != null && DrinkFragment.getArrayAdapter().getCount() > 0);
		return main;
	}

	private static void choose(MainActivity main, int button, int position) throws Exception {
		main.findViewById(button).performClick();
		// Positions are zero-based: section 2 is "103", row 0 is "A", seat 2 is "3".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		// Idles once so the work the choice posted runs.
		Harness.waitFor(() -> true);
	}

	/** Section 103, Row A, Seat 3, For Delivery: the in-seat Bleacher Express. */
	private static MainActivity mainInSeat() throws Exception {
		MainActivity main = mainAt(2);
		choose(main, R.id.bl_button_row, 0);
		choose(main, R.id.bl_button_seat, 2);
		// After the seat, a dialog whose positive button reads "For Delivery" is looked for among
		// all shown dialogs; the last match wins.
		AlertDialog prompt = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null
					&& "For Delivery".equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()))
				prompt = (AlertDialog) d;
		// The delivery choice is made only once section 103 and its rows have loaded.
		Harness.waitFor(() -> "103".equals(Bypass.section.getName()) && Bypass.section.getRows() != null);
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		return main;
	}

	private static void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		Harness.waitFor(() -> true);
	}

	/** Taps add on the menu row. */
	private static void add(ItemsArrayAdapter menu, int position) {
		// Builds a fresh row view with no parent and taps its add button.
		menu.getView(position, null, null).findViewById(R.id.bl_add).performClick();
	}

	private static void checkout() throws Exception {
		// Fragment 4 of the main pager holds the cart and its checkout button.
		Bypass.mainFragments.get(4).getView().findViewById(R.id.bl_checkout).performClick();
		Harness.waitFor(() -> true);
	}

	/** The next activity the main screen started with this request code. */
	private static Intent started(Activity activity, int code) throws Exception {
		// A one-element array, so the lambda can hand back what it found.
		Intent[] found = { null };
		Harness.waitFor(() -> {
			// Discards started activities with other request codes until one matches; each retry
			// idles the looper first, so a start posted by a pending request is found later.
			for (ShadowActivity.IntentForResult next; found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
				if (next.requestCode == code)
					found[0] = next.intent;
			return found[0] != null;
		});
		return found[0];
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static double storedCredit() {
		// Credit at venue 1 as held in the stored user JSON, to see what the receipt took off
		// locally.
		return Users.fromJson(RuntimeEnvironment.getApplication().getSharedPreferences("WeltaVel", 0).getString("user", null)).getAvailableCreditForVenue("1");
	}

	@Test
	public void checkoutLogsInThenPlacesTheOrderPricedByTheServer() throws Exception {
		JsonObject user = newUser(true, true);
		MainActivity main = mainInSeat();
		// Soft Pretzel opens a toppings list in the content view rather than going straight into
		// the cart.
		add(EatFragment.getArrayAdapter(), 0); // Soft Pretzel: toppings
		ListView toppings = (ListView) main.findViewById(R.id.bl_content);
		toppings.setItemChecked(0, true); // Cheese Dip 1.25
		// Row 2 of the toppings list is the confirm row.
		toppings.getAdapter().getView(2, null, toppings).performClick(); // Confirm
		add(EatFragment.getArrayAdapter(), 1); // Popcorn
		// mTip is a static field on CartFragment.
		CartFragment.mTip.setText("2.00");

		checkout();
		// Not signed in, so checkout asks; the positive button leads to LoginActivity, started
		// with 14550.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent intent = started(main, 14550);
		login(intent, user);
		// The result is delivered by hand; the toast shows the main screen handled it.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("Logged in...", ShadowToast.getTextOfLatestToast());

		checkout();
		// Now signed in with a card, checkout places the order and starts the receipt with 14553.
		started(main, 14553);
		// 5.50 + 1.25 + 6.00, 10% in-seat surcharge, 2.00 tip, then the 5.00 credit.
		assertEquals(12.75, Bypass.receipt.getSubtotal(), 0.001);
		// 10% of 12.75 is 1.275, rounded to 1.28.
		assertEquals(1.28, Bypass.receipt.getSurcharge(), 0.001);
		assertEquals(2.0, Bypass.receipt.getTip(), 0.001);
		assertEquals(5.0, Bypass.receipt.getCreditUsed(), 0.001);
		// 12.75 + 1.28 + 2.00 - 5.00 = 11.03.
		assertEquals(11.03, Bypass.receipt.getTotal(), 0.001);
		assertTrue(Bypass.receipt.isInseat());
		assertEquals("3", Bypass.receipt.getConcession().getId());
	}

	@Test
	public void checkoutAsksForItemsAccountAndCard() throws Exception {
		MainActivity main = mainAt(0);
		checkout();
		// An empty cart ends in a toast, with no dialog.
		assertEquals("Your cart is empty...", ShadowToast.getTextOfLatestToast());

		add(DrinkFragment.getArrayAdapter(), 1); // Bottled Water
		checkout();
		// The negative button leads to SignupActivity instead of login.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent intent = started(main, 14551);
		assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());
		// A RESULT_OK from signup counts as logged in.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("Logged in...", ShadowToast.getTextOfLatestToast());

		// A user with no card, so checkout asks for one through PaymentActivity.
		login(null, newUser(false, false));
		checkout();
		intent = started(main, 14552);
		assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("Card added...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anInSeatOrderWithoutItsSeatIsNotPlaced() throws Exception {
		login(null, newUser(true, false));
		mainAt(2); // section 103: the in-seat stand's menu comes before row and seat
		add(EatFragment.getArrayAdapter(), 1);
		checkout();
		// Row and seat were never chosen, so checkout stops at this toast.
		assertEquals("Please enter your seat information...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedOrUnansweredOrderIsShown() throws Exception {
		JsonObject user = newUser(true, false);
		login(null, user);
		// Bypass.card is null while the stored user remains, as after a restart.
		Bypass.card = null; // a restart: the stored user and its first card come back
		MainActivity main = mainAt(0);
		add(DrinkFragment.getArrayAdapter(), 1);

		user.add("credit_cards", new JsonArray()); // the card was removed elsewhere
		checkout();
		// The message is the server's refusal of the card the app sent; String.valueOf keeps a
		// null toast text from failing the check.
		Harness.waitFor(() -> "Credit card not found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		// Nothing listens on port 1, so the request fails outright.
		System.setProperty("bypass.server", "http://127.0.0.1:1");
		try {
			checkout();
			Harness.waitFor(() -> "Oops...".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		} finally {
			// Points the property back at the server even if the wait failed.
			Harness.server();
		}
		// Neither failure left a receipt behind.
		assertNull(Bypass.receipt);
	}

	@Test
	public void receiptShowsTheInSeatOrderTakesTheCreditAndTweets() throws Exception {
		login(null, newUser(true, true));
		MainActivity main = mainInSeat();
		// 6.00, a 10% surcharge of 0.60, a 1.00 tip and 5.00 credit: 6.00 + 0.60 + 1.00 - 5.00 =
		// 2.60.
		add(EatFragment.getArrayAdapter(), 1); // Popcorn 6.00
		CartFragment.mTip.setText("1.00");
		checkout();
		ActivityController<ReceiptActivity> controller = Robolectric.buildActivity(ReceiptActivity.class, started(main, 14553)).setup();
		ReceiptActivity receipt = controller.get();

		assertEquals("Your order will be delivered to your seat (Section 103, Row A, Seat 3) in approximately 15 minutes.", text(receipt, R.id.bl_prompt));
		assertEquals("Sam Seat", text(receipt, R.id.bl_name));
		assertEquals("Order ID: " + Bypass.receipt.getFriendlyId(), text(receipt, R.id.bl_number));
		ListView lines = (ListView) receipt.findViewById(R.id.bl_items);
		assertEquals("Popcorn", lines.getAdapter().getItem(0).toString());
		assertEquals(2, lines.getAdapter().getCount()); // the line and the totals footer
		for (int row : new int[] { R.id.bl_subtotal_meta, R.id.bl_surcharge_meta, R.id.bl_tip_meta, R.id.bl_credit_meta })
			assertEquals(View.VISIBLE, receipt.findViewById(row).getVisibility());
		assertEquals("$0.60", text(receipt, R.id.bl_surcharge));
		assertEquals("$5.00", text(receipt, R.id.bl_credit));
		assertEquals("$2.60", text(receipt, R.id.bl_total));
		// Showing the receipt took the 5.00 credit off the stored user.
		assertEquals(0.0, storedCredit(), 0.001);

		receipt.findViewById(R.id.bl_tweet).performClick();
		Intent tweet = shadowOf(receipt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// The text names the venue's teams and is URL-encoded into the text parameter.
		assertEquals("https://twitter.com/intent/tweet?text=" + android.net.Uri.encode(
				"Just ordered to my seat with WeltaVel while watching New York Knights, Boston Harbormen!"), tweet.getDataString());
		controller.pause().resume(); // back from the tweet: the credit is not taken twice
		assertEquals(0.0, storedCredit(), 0.001);
		controller.recreate(); // nor when the phone turns
		assertEquals(0.0, storedCredit(), 0.001);
	}

	@Test
	public void pickupReceiptNamesTheConcessionAndHidesEmptyTotals() throws Exception {
		// Venue 1's in-seat surcharge goes on every order there; without it nothing is added.
		JsonObject venue = Harness.server().data.getAsJsonArray("venues").get(0).getAsJsonObject();
		// Changes venue 1 in the server's live data; the finally block puts 10 back for the tests
		// after this one.
		venue.addProperty("inseat_order_surcharge", 0);
		try {
			login(null, newUser(true, false));
			MainActivity main = mainAt(0);
			add(DrinkFragment.getArrayAdapter(), 1); // Bottled Water 3.50, twice
			add(DrinkFragment.getArrayAdapter(), 1);
			add(EatFragment.getArrayAdapter(), 2); // Nachos 7.25: sides
			ListView sides = (ListView) main.findViewById(R.id.bl_content);
			// Position 0 of the sides list is Salsa; a tap here adds the item, with no confirm
			// row.
			sides.performItemClick(null, 0, 0); // Salsa
			checkout();
			ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, started(main, 14553)).setup().get();

			assertEquals("Your order will be ready for pick-up in about 10 minutes at Home Plate Grill, Burgers, dogs and cold beer.", text(receipt, R.id.bl_prompt));
			ListView lines = (ListView) receipt.findViewById(R.id.bl_items);
			java.util.Set<String> shown = new java.util.HashSet<String>();
			// The last row is the totals footer and is skipped.
			for (int i = 0; i < lines.getAdapter().getCount() - 1; i++) {
				View row = lines.getAdapter().getView(i, null, lines);
				shown.add(((TextView) row.findViewById(R.id.bl_quantity)).getText() + " " + ((TextView) row.findViewById(R.id.bl_name)).getText()
						+ " " + ((TextView) row.findViewById(R.id.bl_modifiers)).getText() + " " + ((TextView) row.findViewById(R.id.bl_price)).getText());
			}
			// Compared as a set, so row order is not checked; the price is per unit, so two waters
			// show $3.50, and no modifiers leave two spaces.
			assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("2 Bottled Water  $3.50", "1 Nachos Salsa $7.25")), shown);
			for (int row : new int[] { R.id.bl_subtotal_meta, R.id.bl_surcharge_meta, R.id.bl_tip_meta, R.id.bl_credit_meta })
				assertEquals(View.GONE, receipt.findViewById(row).getVisibility());
			// 2 x 3.50 + 7.25 = 14.25.
			assertEquals("$14.25", text(receipt, R.id.bl_total));
		} finally {
			venue.addProperty("inseat_order_surcharge", 10);
		}
	}

	@Test
	public void doneEmptiesTheCartAndReloadsTheMenuBackStartsOver() throws Exception {
		login(null, newUser(true, false));
		MainActivity main = mainAt(0);
		add(DrinkFragment.getArrayAdapter(), 1);
		checkout();
		Intent intent = started(main, 14553);
		ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();

		shadowOf(receipt).clickMenuItem(R.id.menu_done);
		assertTrue(receipt.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(receipt).getResultCode());
		// Kept to see the menu reload as a new Category object.
		Category before = Bypass.category;
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(0, Bypass.cart.getCount());
		// The pager is moved back to page 1.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.bl_pager)).getCurrentItem());
		Harness.waitFor(() -> Bypass.category != before);

		// A second receipt built from the same intent tests Back on its own.
		receipt = Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();
		receipt.onBackPressed();
		// Back clears the main fragments and reopens MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
		assertEquals(0, Bypass.mainFragments.size());
		Intent back = shadowOf(receipt).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
