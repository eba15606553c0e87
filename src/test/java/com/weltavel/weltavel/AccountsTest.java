/*
 * Drives the account screens of the app end to end under Robolectric, against the StubServer that
 * Harness starts: signup, login, password reset, account edits, card management, adding a card and
 * order history. Each test starts from MainActivity and opens a screen through the sliding menu
 * with open(). It types into that screen's fields and taps a button, then waits on the main looper
 * with Harness.waitFor until a toast appears or the activity finishes. Results are checked three
 * ways: the toast text, what the app wrote to the "WeltaVel" shared preferences (the user JSON and
 * the token), and what the server answers through model classes such as Authentication and Users.
 * Users come from newUser with a phone number taken from System.nanoTime, so each call makes a new
 * account.
 */
package com.weltavel.weltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weltavel.weltavel.models.Authentication;
import com.weltavel.weltavel.models.Concessions;
import com.weltavel.weltavel.models.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Built fresh in setUp; every menu-driven helper starts its screen from this activity's
	 * sliding menu.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() {
		// Clears the static Bypass state and points the app at the server again, which also undoes
		// a test that redirected the "bypass.server" property.
		Harness.reset();
		// Set before the activity is built, so a last known GPS fix is already there when
		// MainActivity starts.
		Harness.locateAt(40.8296, -73.9262);
		// setup() runs create, start and resume; the loop below drains every activity this
		// started, so that open() later reads the intent from the menu tap rather than a leftover.
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(mMain).getNextStartedActivity() != null); // the first-launch overlay
	}

	private SharedPreferences prefs() {
		// The same file name the app writes to; tests read its "token" and "user" entries.
		return mMain.getSharedPreferences("WeltaVel", Context.MODE_PRIVATE);
	}

	private static String token(String login, String password) {
		// Base64 of "login:password" on one line (NO_WRAP keeps out a trailing newline), so a test
		// can compute the value the app should have stored for any login and password.
		return Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Two-digit month, slash, four-digit year, shifted by whole months from today; mmyyyy(1) taken
	 * in December rolls over to 01 of the next year.
	 */
	private static String mmyyyy(int monthsFromNow) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, monthsFromNow);
		// cal is passed twice because each %t conversion takes its own argument: %tm gives the
		// zero-padded month, %tY the year.
		return String.format("%tm/%tY", cal, cal);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the view and returns the text of the toast that follows (waiting for a request). */
	private static String toastAfter(View view) throws Exception {
		// The count is read before the click so the wait ends on a new toast, not one already
		// shown; a request that never toasts makes waitFor fail after its timeout.
		int shown = ShadowToast.shownToastCount();
		view.performClick();
		Harness.waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Touches an expiry field, steps its picker and sets it. */
	private static void pickExpiry(View field, int step) {
		// The picker is opened by dispatching an ACTION_UP touch at (1, 1) rather than by
		// performClick.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Runs the posted work so the picker dialog exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		// step is an arrow id such as R.id.bl_month_up or R.id.bl_month_down; from the default of
		// the current month, one tap gives mmyyyy(1) or mmyyyy(-1).
		picker.findViewById(step).performClick();
		picker.findViewById(R.id.bl_set).performClick();
		// Lets the picker's choice reach the field before a caller reads its text.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new user (cards ...1111, ...4444; credit at venue 1); returns its phone number. */
	private static String newUser() throws Exception {
		// n lies between 1000000000 and 9999999999 and is reused in the email "u" + n; card is the
		// JSON prefix shared by both card objects.
		String n = String.valueOf(1000000000L + System.nanoTime() % 9000000000L), card = "{\"name\":\"Al\",\"number\":";
		// Creates the user directly on the server, without the app's screens; the keys "0" and "1"
		// of credit_cards_attributes hold the two cards in that order.
		Users.create("{\"user\":{\"phone_number\":\"" + n + "\",\"email\":\"u" + n + "@example.com\",\"password\":\"pw\",\"password_confirmation\":\"pw\","
				+ "\"venue_id\":\"1\",\"credit_cards_attributes\":{\"0\":" + card + "\"4111111111111111\"},\"1\":" + card + "\"5555555555554444\"}}}}");
		return n;
	}

	private <T extends Activity> T open(int menuEntry, Class<T> type) {
		// The menu click is expected to start exactly one activity, whose intent is taken from
		// MainActivity's queue.
		mMain.getSlidingMenu().findViewById(menuEntry).performClick();
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		// Fails early if the menu entry started some other screen.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built from the real intent so its extras arrive; visible() attaches the window so taps
		// on its views take effect.
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	private LoginActivity signIn(String login, String password) throws Exception {
		LoginActivity activity = open(R.id.bl_menu_login, LoginActivity.class);
		type(activity, R.id.bl_username, login);
		type(activity, R.id.bl_password, password);
		// On success LoginActivity finishes; a refused login never finishes, and waitFor throws
		// after its timeout.
		activity.findViewById(R.id.bl_submit).performClick();
		Harness.waitFor(activity::isFinishing);
		return activity;
	}

	/** Opens signup from the settings and fills the account page; confirmation "pw2" is wrong. */
	private SignupActivity signup(String phone, String email) throws Exception {
		// The signup entry is used only once the venue has loaded.
		Harness.waitFor(() -> Bypass.venue != null);
		SignupActivity signup = open(R.id.bl_menu_signup, SignupActivity.class);
		type(signup, R.id.bl_phone_number, phone);
		type(signup, R.id.bl_password, "pw1");
		// The wrong confirmation lets the refusal test see the mismatch toast; continueToCardPage
		// sets the matching one.
		type(signup, R.id.bl_confirmation, "pw2");
		type(signup, R.id.bl_email, email);
		return signup;
	}

	private static ViewPager continueToCardPage(SignupActivity signup) throws Exception {
		// With the confirmation matching, the local checks pass before Continue is tapped.
		type(signup, R.id.bl_confirmation, "pw1");
		signup.findViewById(R.id.bl_continue).performClick();
		ViewPager pager = (ViewPager) signup.findViewById(R.id.bl_pager);
		// Page 1 is the card page, reached only after the account page is accepted.
		Harness.waitFor(() -> pager.getCurrentItem() == 1);
		return pager;
	}

	@Test
	public void signupCreatesTheUserWithItsCardAndStoresUserAndToken() throws Exception {
		// n has up to seven digits and is typed as "(555) abc-defg"; the expected token is built
		// from "555" + n, so the app stores the phone without the parentheses, space and dash.
		String n = String.valueOf(System.nanoTime() % 10000000);
		SignupActivity signup = signup("(555) " + n.substring(0, 3) + "-" + n.substring(3), "s" + n + "@example.com");
		continueToCardPage(signup);

		EditText number = (EditText) signup.findViewById(R.id.bl_number);
		// Two appends of eight digits check that the field inserts a space after every four,
		// giving "4111 1111 1111 1111".
		number.append("41111111");
		number.append("11111111");
		assertEquals("4111 1111 1111 1111", number.getText().toString());
		// The picker starts at the current month, so one month-up tap gives next month's expiry.
		pickExpiry(signup.findViewById(R.id.bl_expiration), R.id.bl_month_up);
		assertEquals(mmyyyy(1), ((EditText) signup.findViewById(R.id.bl_expiration)).getText().toString());
		type(signup, R.id.bl_name, "Sam Signup");
		signup.findViewById(R.id.bl_signup).performClick();
		Harness.waitFor(signup::isFinishing);

		// A finished signup hands RESULT_OK back to whatever started it.
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertEquals(token("555" + n, "pw1"), prefs().getString("token", null));
		Users stored = Users.fromJson(prefs().getString("user", null));
		assertEquals("s" + n + "@example.com", stored.getEmail());
		// Only the last four digits are kept, behind twelve asterisks.
		assertEquals("************1111", stored.getCards().get(0).getNumber());
		// The first stored card is also the app's current card in Bypass.card.
		assertEquals(stored.getCards().get(0).getId(), Bypass.card.getId());
		// The stored token still signs in on the server.
		assertTrue(Authentication.authenticate(prefs().getString("token", null)).isSuccessful());
	}

	@Test
	public void signupRefusesIncompleteDuplicateExpiredAndServerRefusedForms() throws Exception {
		// The email is left empty to trigger the first check.
		SignupActivity signup = signup("(555) 123-4567", "");
		View next = signup.findViewById(R.id.bl_continue);
		// The toasts show the order of checks: an empty field first, then the password mismatch,
		// then the request that finds the phone number taken.
		assertEquals("You must fill out this form to continue.", toastAfter(next));
		type(signup, R.id.bl_email, "new" + System.nanoTime() + "@example.com");
		assertEquals("Passwords do not match...", toastAfter(next));
		type(signup, R.id.bl_confirmation, "pw1");
		assertEquals("Phone number or email is already taken...", toastAfter(next));
		// A refused account page keeps the pager on page 0.
		assertEquals(0, ((ViewPager) signup.findViewById(R.id.bl_pager)).getCurrentItem());

		// Swiped to the card page with the account page never continued: told, not silent.
		((ViewPager) signup.findViewById(R.id.bl_pager)).setCurrentItem(1);
		View submit = signup.findViewById(R.id.bl_signup);
		type(signup, R.id.bl_name, "Ed Early");
		type(signup, R.id.bl_number, "4111111111111111");
		type(signup, R.id.bl_expiration, mmyyyy(12));
		// The card fields are all filled and valid, yet submitting from a card page reached
		// without a continued account page gives "Oops...".
		assertEquals("Oops...", toastAfter(submit));
		// Back from the card page returns to the account page, as the end of this test asserts,
		// and the next steps continue from there.
		signup.onBackPressed();

		// A fresh number of up to seven digits, so the taken-number refusal does not come back.
		type(signup, R.id.bl_phone_number, String.valueOf(System.nanoTime() % 10000000));
		ViewPager pager = continueToCardPage(signup);
		type(signup, R.id.bl_name, "Ed Expired");
		// An expiry without a slash gets the same refusal as a past date.
		type(signup, R.id.bl_expiration, "122030");
		assertEquals("Credit card is expired...", toastAfter(submit)); // no slash
		type(signup, R.id.bl_expiration, mmyyyy(0));
		// mmyyyy(0), the current month, counts as expired.
		assertEquals("Credit card is expired...", toastAfter(submit)); // this month, the default
		type(signup, R.id.bl_expiration, mmyyyy(12));
		type(signup, R.id.bl_name, "");
		// With a year-ahead expiry, an empty name is refused with the form message.
		assertEquals("You must fill out this form to continue.", toastAfter(submit));
		type(signup, R.id.bl_name, "Ed");
		type(signup, R.id.bl_number, "4111");
		// A four-digit number fails while name and expiry pass.
		assertEquals("Credit cards number is invalid", toastAfter(submit));
		// None of these refusals closed the screen.
		assertFalse(signup.isFinishing());

		// Back on the card page moves to page 0 instead of leaving signup.
		signup.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertFalse(signup.isFinishing());
	}

	@Test
	public void loginStoresUserCardsCreditsAndToken() throws Exception {
		// newUser gives two cards and credit at venue 1; the login must bring all of them into the
		// stored user.
		String phone = newUser();
		// Signs in with the email; the card tests sign in with the phone number, so both kinds of
		// login are covered.
		LoginActivity activity = signIn("u" + phone + "@example.com", "pw");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The token is built from the login as typed, here the email.
		assertEquals(token("u" + phone + "@example.com", "pw"), prefs().getString("token", null));
		Users stored = Users.fromJson(prefs().getString("user", null));
		assertEquals(2, stored.getCards().size());
		// Credit is kept per venue; "1" is the venue_id newUser sent.
		assertEquals(5.0, stored.getAvailableCreditForVenue("1"), 0.001);
		assertEquals(stored.getCards().get(0).getId(), Bypass.card.getId());
	}

	@Test
	public void loginShowsWhyItFailedAndForgotPasswordSendsAReset() throws Exception {
		LoginActivity activity = open(R.id.bl_menu_login, LoginActivity.class);
		type(activity, R.id.bl_username, "fan@example.com");
		type(activity, R.id.bl_password, "wrong");
		View submit = activity.findViewById(R.id.bl_submit);
		assertEquals("Invalid phone number, email or password", toastAfter(submit));
		View forgot = activity.findViewById(R.id.bl_forgot);
		assertEquals("Password reset instructions were sent to fan@example.com.", toastAfter(forgot));
		type(activity, R.id.bl_username, "nobody@example.com");
		// An unknown email gets the server's refusal text instead of a reset.
		assertEquals("Email not found", toastAfter(forgot));
		// Nothing listens on port 1 of the loopback address, so the request fails and the app
		// shows its own fallback; the next test's Harness.reset() sets the property back.
		System.setProperty("bypass.server", "http://127.0.0.1:1"); // nothing answers
		assertEquals("Oops...wrong username and password.", toastAfter(submit));
		// Neither the refusals nor the failed request finish the login screen.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void accountChangesEmailAndPasswordAndKeepsAWorkingToken() throws Exception {
		String phone = newUser();
		signIn("u" + phone + "@example.com", "pw");
		// The account form is prefilled from the stored user, as the phone field shows.
		AccountActivity account = open(R.id.bl_account, AccountActivity.class);
		assertEquals(phone, ((EditText) account.findViewById(R.id.bl_phone_number)).getText().toString());
		View save = account.findViewById(R.id.bl_save);

		type(account, R.id.bl_email, "v" + phone + "@example.com");
		assertEquals("Account saved...", toastAfter(save));
		// A save rewrites the stored user JSON with the new email.
		assertEquals("v" + phone + "@example.com", Users.fromJson(prefs().getString("user", null)).getEmail());
		// The token signed in with the old email; it must still sign in, as the new one.
		assertEquals("v" + phone + "@example.com", Authentication.authenticate(prefs().getString("token", null)).getUser().getEmail());

		// A mismatched pair gets the same message as on signup.
		type(account, R.id.bl_password, "pw2");
		type(account, R.id.bl_confirmation, "pw3");
		assertEquals("Passwords do not match...", toastAfter(save));
		type(account, R.id.bl_confirmation, "pw2");
		assertEquals("Account saved...", toastAfter(save));
		// After a password change the token is rebuilt from the phone number and the new password,
		// not from the email used to sign in.
		assertEquals(token(phone, "pw2"), prefs().getString("token", null));
		assertTrue(Authentication.authenticate(token(phone, "pw2")).isSuccessful());

		type(account, R.id.bl_email, "fan@example.com");
		// The server's duplicate-email refusal is shown as it comes.
		assertEquals("Email has already been taken", toastAfter(save));
		// The refused save leaves Bypass.user with the last saved email.
		assertEquals("v" + phone + "@example.com", Bypass.user.getEmail());
	}

	@Test
	public void cardsRefreshMakeDefaultAndDelete() throws Exception {
		String phone = newUser();
		// Signs in with the phone number, which the later token(phone, "pw") calls rely on.
		signIn(phone, "pw");
		CardActivity cards = open(R.id.bl_cards, CardActivity.class);
		ListView list = (ListView) cards.findViewById(android.R.id.list);
		// Both cards from newUser are listed at once from the stored user.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(cards).clickMenuItem(R.id.menu_refresh);
		// Refresh runs a request; the wait ends on its toast.
		Harness.waitFor(() -> "Cards refreshed...".equals(ShadowToast.getTextOfLatestToast()));

		// Row 1 is the ...4444 card; the dialog's positive button makes it the default.
		shadowOf(list).performItemClick(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Default card set...", ShadowToast.getTextOfLatestToast());
		// The default card is the one held in Bypass.card.
		assertEquals("************4444", Bypass.card.getNumber());

		shadowOf(list).performItemClick(0);
		// Row 0 is the ...1111 card; the neutral button deletes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Harness.waitFor(() -> "Card deleted...".equals(ShadowToast.getTextOfLatestToast()));
		// The list, the stored user and the server now all hold only the ...4444 card.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("************4444", Users.fromJson(prefs().getString("user", null)).getCards().get(0).getNumber());
		assertEquals(1, Authentication.authenticate(token(phone, "pw")).getCards().size());

		// A card added elsewhere: Refresh shows it and stores it.
		Users.createCard(Bypass.user.getId(), token(phone, "pw"), "{\"credit_card\":{\"name\":\"Al\",\"number\":\"4111111111111111\",\"expiration_month\":\"12\",\"expiration_year\":\"2040\"}}");
		shadowOf(cards).clickMenuItem(R.id.menu_refresh);
		// Waits on the count because the refresh answers later.
		Harness.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, Users.fromJson(prefs().getString("user", null)).getCards().size());
		// Refresh leaves the default card as it was.
		assertEquals("************4444", Bypass.card.getNumber());
	}

	@Test
	public void paymentChecksTheFormAndExpiryThenStoresTheNewCard() throws Exception {
		String phone = newUser();
		signIn(phone, "pw");
		CardActivity cards = open(R.id.bl_cards, CardActivity.class);
		// The add item starts PaymentActivity for a result; its intent is taken from the queue and
		// built here.
		shadowOf(cards).clickMenuItem(R.id.menu_add);
		Intent add = shadowOf(cards).getNextStartedActivityForResult().intent;
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, add).setup().get();
		View submit = payment.findViewById(R.id.bl_add_card);

		// Nothing is filled, so the form check comes first.
		assertEquals("Fill out form to continue...", toastAfter(submit));
		type(payment, R.id.bl_name, "New Card");
		type(payment, R.id.bl_number, "6011000990139424");
		assertEquals("Invalid expiration date...", toastAfter(submit)); // this month, the default
		// One step back gives last month, which is refused the same way.
		pickExpiry(payment.findViewById(R.id.bl_expiration), R.id.bl_month_down);
		assertEquals(mmyyyy(-1), ((EditText) payment.findViewById(R.id.bl_expiration)).getText().toString());
		assertEquals("Invalid expiration date...", toastAfter(submit));
		type(payment, R.id.bl_expiration, mmyyyy(12));
		// A year-ahead expiry passes, so the card is sent and the screen finishes on success.
		submit.performClick();
		Harness.waitFor(payment::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
		// Three cards: the two from newUser plus this one, already in the stored user JSON.
		assertEquals(3, Users.fromJson(prefs().getString("user", null)).getCards().size());
		// Delivers the payment result to CardActivity by hand; its list then includes the new
		// card.
		shadowOf(cards).receiveResult(add, Activity.RESULT_OK, null);
		ListView list = (ListView) cards.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// Rows read as name, space, masked number; the new card comes last.
		assertTrue(list.getItemAtPosition(2).toString().startsWith("New Card ************9424"));
	}

	@Test
	public void historyListsRefreshesAndShowsAnOrder() throws Exception {
		String phone = newUser();
		signIn(phone, "pw");
		// %s takes the item id; the card is Bypass.card as set at login, and the tip is zero.
		String order = "{\"order\":{\"line_items\":[{\"item_id\":\"%s\",\"quantity\":1}],\"tip\":0,\"credit_card_id\":\"" + Bypass.card.getId() + "\"}}";
		// Placed on the server at concession "1" before the history screen opens, so the first
		// load already lists it.
		String first = Concessions.placeOrder("1", token(phone, "pw"), String.format(order, "5")).getFriendlyId();

		HistoryActivity history = open(R.id.bl_history, HistoryActivity.class);
		ListView list = (ListView) history.findViewById(android.R.id.list);
		// The adapter is null until the history request answers, hence the null check.
		Harness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		// Placed at concession "3" while the screen is open, so only a refresh can show it.
		String second = Concessions.placeOrder("3", token(phone, "pw"), String.format(order, "12")).getFriendlyId();
		shadowOf(history).clickMenuItem(R.id.menu_refresh);
		Harness.waitFor(() -> list.getAdapter().getCount() >= 2);
		// Appending would give three rows; two means the list was replaced.
		assertEquals(2, list.getAdapter().getCount()); // replaced, not appended
		// Newest first: position 0 is the second order.
		assertTrue(list.getItemAtPosition(0).toString().startsWith("Order " + second));

		// Position 1 is the older order; its dialog title carries its friendly id and its message
		// starts with the concession name and total.
		shadowOf(list).performItemClick(1);
		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Order ID: " + first, shown.getTitle().toString());
		assertTrue(shown.getMessage().toString().startsWith("Home Plate Grill\nTotal: $"));
	}
}
