/*
 * Runs a two-page signup. The account page calls onAccountInformationAdded, which stores the phone
 * number, email and passwords in fields and moves to the card page. The card page's submit calls
 * onSubmitSignupCreditials, which merges those stored fields with the card fields into one nested
 * JSON user object and hands it to submitSignupCredentials. That method builds a Users.Create
 * whose result listener either saves the returned user with a login token and finishes with
 * RESULT_OK, or shows the server's errors. The account fields must be set before the card page
 * submits.
 */
package com.weltavel.weltavel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.weltavel.weltavel.fragments.AccountFragment;
import com.weltavel.weltavel.fragments.CardFragment;
import com.weltavel.weltavel.helpers.SimpleViewPagerAdapter;
import com.weltavel.weltavel.models.Cards;
import com.weltavel.weltavel.models.Users;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONStringer;

public class SignupActivity extends BypassActivity implements AccountFragment.OnAccountInformationListener,
															  CardFragment.OnSignupListener {
	
	/**
	 * Tab titles for the two pager pages, in the same order as the fragments added in onCreate.
	 */
	private static final String[] TITLES = new String[] { "Account", "Credit Card" };
	
	private Users.Create mCreate;
	private String mUsername;
	private String mPassword;
	private String mConfirmation;
	private String mEmail;
	
	private ViewPager mViewPager;
	/**
	 * Page 0 is the account form and page 1 the card form; onBackPressed and
	 * onAccountInformationAdded depend on that order.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bl_signup);
		setTitle("Signup");
		
		mFragments.add(Fragment.instantiate(this, AccountFragment.class.getName()));
		mFragments.add(Fragment.instantiate(this, CardFragment.class.getName()));
		
		mViewPager = (ViewPager)findViewById(R.id.bl_pager);
		mViewPager.setAdapter(new SimpleViewPagerAdapter(getSupportFragmentManager(), mFragments, TITLES));
	}
	
	@Override
	public void onBackPressed() {
		// On the card page, Back returns to the account page instead of leaving signup; on the
		// account page it closes the activity.
		if (mViewPager.getCurrentItem() == 1) // view pager at credit card
			mViewPager.setCurrentItem(0, true);
		else
			super.onBackPressed();
	}
	
	@Override
	public void onAccountInformationAdded(String username, String password, String confirm, String email) {
		mUsername = username;
		mPassword = password;
		mConfirmation = confirm;
		mEmail = email;
		
		// Only the fields are stored here; nothing is sent until the card page submits.
		mViewPager.setCurrentItem(1, true);
	}
	
	@Override
	public void onSubmitSignupCreditials(String name, String number, String cvv, String expiration) {
		// Keeps the soft keyboard hidden while the signup request runs.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		try {
			// Phone and card numbers keep digits only, so "(555) 123-4567" becomes "5551234567".
			// Expiration text "MM/YYYY" is split on "/" into month and year. Anything that throws
			// here, such as an account page never submitted, shows "Oops..." and nothing is
			// submitted. The card is nested under key "0".
			JSONStringer json = new JSONStringer().object().key("user").object()
											 .key("phone_number").value(mUsername.replaceAll("[^0-9]", ""))
											 .key("email").value(mEmail)
											 .key("password").value(mPassword)
											 .key("password_confirmation").value(mConfirmation)
											 .key("venue_id").value(String.valueOf(Bypass.venue.getId()))
											 .key("credit_cards_attributes").object()
											 .key("0").object()
											 .key("number").value(number.replaceAll("[^0-9]", ""))
											 .key("name").value(name)
											 .key("expiration_month").value(expiration.split("/{1}")[0])
											 .key("expiration_year").value(expiration.split("/{1}")[1])
											 .key("security_code").value(cvv)
											 .key("processor").value("Braintree")
											 .endObject().endObject()
								 			 .endObject().endObject();
			
			// The digits-only phone number and the password travel with the JSON so that a
			// successful result can build the saved login token from them.
			submitSignupCredentials(mUsername.replaceAll("[^0-9]", ""), mPassword, json.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Oops...", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The token is Base64 of "username:password" with no line wrap, for example of
	 * "5551234567:pw"; if either part is null it falls back to the token already stored in
	 * preferences. The global user and its first card are set, then the user JSON and token are
	 * committed, and the commit's success is returned.
	 */
	private boolean saveUser(Users user, String username, String password) {
		final String token = username != null && password != null 
			     ? Base64.encodeToString((String.format("%s:%s", username, password)).getBytes(), Base64.NO_WRAP) 
			     : this.getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("token", null); 
		
		Bypass.user = user;
		Bypass.card = user.getCards().get(0);
		
		return this.getSharedPreferences("WeltaVel", MODE_PRIVATE)
				   .edit()
				   .putString("user", user.toJson())
				   .putString("token", token)
				   .commit();
	}
	
	@SuppressWarnings("unused")
	private boolean saveCard(Cards card) {
		List<Cards> cards = Bypass.user.getCards();
		cards.add(card);
		
		Bypass.user.setCards(cards);
		Bypass.card = card;
		
		return getSharedPreferences("WeltaVel", MODE_PRIVATE)
				  .edit()
			      .putString("user", Bypass.user.toJson())
			      .commit();
	}
	
	private void submitSignupCredentials(final String username, final String password, String json) {
		// Builds a request only when none is pending, so a second submit while waiting does
		// nothing; the listener clears mCreate on finish or cancel so another attempt can start.
		if (mCreate == null)
			mCreate = new Users.Create(this, json, new Users.Create.OnResultListener() {
				
				@Override
				public void onPreExecute() { }
				
				@Override
				public void onPostExecute(Users user) {
					if (user != null) {
						// Success needs both an empty error list and a committed save; otherwise
						// the server's errors are joined with ", " into one toast.
						if (user.getErrors().size() == 0 && saveUser(user, username, password)) {
							setResult(RESULT_OK);
							finish();
						}
						else 
							Toast.makeText(SignupActivity.this, Bypass.stringify(user.getErrors(), ", "), Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(SignupActivity.this, "Oops...", Toast.LENGTH_SHORT).show();
					
					mCreate = null;
				}
				
				@Override
				public void onCancelled() {
					mCreate = null;
				}
			});
	}
}
