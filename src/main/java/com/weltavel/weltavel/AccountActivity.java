package com.weltavel.weltavel;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.weltavel.weltavel.models.Authentication;
import com.weltavel.weltavel.models.Users;

import org.json.JSONStringer;

/**
 * Edits the signed-in user's phone number, email and password; an empty password leaves it
 * unchanged.
 */
public class AccountActivity extends BypassActivity {

	private EditText mPhoneNumber;
	private EditText mEmail;
	private EditText mPassword;
	private EditText mConfirmation;
	private Button mButtonSave;

	private Users mUser;
	private Authentication.Edit mEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bl_account);
		setTitle("Account");

		mUser = Bypass.user != null ? Bypass.user : Users.fromJson(getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("user", null));

		// Only reachable when signed in; without a stored user there is nothing to edit.
		if (mUser == null) {
			finish();
			return;
		}

		mPhoneNumber = (EditText) findViewById(R.id.bl_phone_number);
		mPhoneNumber.setText(mUser.getPhoneNumber());

		mEmail = (EditText) findViewById(R.id.bl_email);
		mEmail.setText(mUser.getEmail());

		mPassword = (EditText) findViewById(R.id.bl_password);
		mConfirmation = (EditText) findViewById(R.id.bl_confirmation);

		mButtonSave = (Button) findViewById(R.id.bl_save);
		mButtonSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneNumber = mPhoneNumber.getText().toString().replaceAll("[^0-9]", "");
				String email = mEmail.getText().toString().trim();
				String password = mPassword.getText().toString();
				String confirmation = mConfirmation.getText().toString();

				if (phoneNumber.length() == 0 || email.length() == 0)
					Toast.makeText(AccountActivity.this, "Fill out form to continue...", Toast.LENGTH_SHORT).show();
				else if (password.length() > 0 && !password.equals(confirmation))
					Toast.makeText(AccountActivity.this, "Passwords do not match...", Toast.LENGTH_SHORT).show();
				else {
					try {
						// The password keys are sent only when a new password was typed.
						JSONStringer json = new JSONStringer().object().key("user").object()
															  .key("phone_number").value(phoneNumber)
															  .key("email").value(email);
						if (password.length() > 0)
							json.key("password").value(password)
								.key("password_confirmation").value(confirmation);
						json.endObject().endObject();

						submitAccountChanges(phoneNumber, email, password, json.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Stores the returned user, keeping the current cards and credits when it comes without them.
	 * The token is rebuilt from the phone number when the password changed, or when its login no
	 * longer matches the phone number or email.
	 */
	private boolean saveUser(Authentication auth, String phoneNumber, String email, String password) {
		Users user = auth.getUser();
		String token = getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("token", null);

		if (user.getCards() == null)
			user.setCards(auth.getCards() != null ? auth.getCards() : mUser.getCards());
		if (user.getCredits() == null)
			user.setCredits(auth.getCredits() != null ? auth.getCredits() : mUser.getCredits());

		if (password.length() > 0)
			token = Base64.encodeToString(String.format("%s:%s", phoneNumber, password).getBytes(), Base64.NO_WRAP);
		else if (token != null) {
			// "login:password"; the password itself may hold colons.
			String[] credentials = new String(Base64.decode(token, Base64.NO_WRAP)).split(":", 2);
			boolean current = credentials[0].contains("@") ? credentials[0].equalsIgnoreCase(email) : credentials[0].replaceAll("[^0-9]", "").equals(phoneNumber);
			if (credentials.length == 2 && !current)
				token = Base64.encodeToString(String.format("%s:%s", phoneNumber, credentials[1]).getBytes(), Base64.NO_WRAP);
		}

		mUser = user;
		Bypass.user = user;

		return getSharedPreferences("WeltaVel", MODE_PRIVATE)
				.edit()
				.putString("user", user.toJson())
				.putString("token", token)
				.commit();
	}

	private void submitAccountChanges(final String phoneNumber, final String email, final String password, String json) {
		// One request at a time; both callbacks clear it.
		if (mEdit == null)
			mEdit = new Authentication.Edit(this, mUser.getId(), getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("token", null), json, new Authentication.Edit.OnResultListener() {

				@Override
				public void onPreExecute() { }

				@Override
				public void onPostExecute(Authentication auth) {
					if (auth != null) {
						if (auth.isSuccessful() && auth.getUser() != null && saveUser(auth, phoneNumber, email, password)) {
							mPassword.setText("");
							mConfirmation.setText("");

							Toast.makeText(AccountActivity.this, "Account saved...", Toast.LENGTH_SHORT).show();
						}
						else
							Toast.makeText(AccountActivity.this, Bypass.stringify(auth.getErrors(), ", "), Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(AccountActivity.this, "Oops...", Toast.LENGTH_SHORT).show();

					mEdit = null;
				}

				@Override
				public void onCancelled() {
					mEdit = null;
				}
			});
	}
}
