package com.weltavel.weltavel;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.weltavel.weltavel.models.Authentication;
import com.weltavel.weltavel.models.Cards;
import com.weltavel.weltavel.models.Resets;
import com.weltavel.weltavel.models.Users;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONStringer;

/**
 * Signs in with a phone number or email and a password, and stores the user and token; a
 * forgotten password is reset by email.
 */
public class LoginActivity extends BypassActivity {

	private EditText mUsername;
	private EditText mPassword;
	private Button mButtonLogin;
	private Button mButtonForgot;

	private Authentication.Authenticate mAuthenticate;
	private Resets.PasswordResets mPasswordResets;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bl_login);
		setTitle("Login");

		mUsername = (EditText) findViewById(R.id.bl_username);
		mPassword = (EditText) findViewById(R.id.bl_password);

		mButtonLogin = (Button) findViewById(R.id.bl_submit);
		mButtonLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = mUsername.getText().toString().trim();
				String password = mPassword.getText().toString();

				if (username.length() > 0 && password.length() > 0)
					submitLoginCredentials(username, password);
				else
					Toast.makeText(LoginActivity.this, "Fill out form to continue...", Toast.LENGTH_SHORT).show();
			}
		});

		mButtonForgot = (Button) findViewById(R.id.bl_forgot);
		mButtonForgot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUsername.getText().toString().trim().length() > 0) {
					try {
						JSONStringer json = new JSONStringer().object().key("email").value(mUsername.getText().toString().trim()).endObject();

						submitPasswordReset(json.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
					Toast.makeText(LoginActivity.this, "Fill out form to continue...", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private boolean saveAuthentication(Authentication auth, String username, String password) {
		List<Cards> cards = auth.getCards() != null ? auth.getCards() : new ArrayList<Cards>();
		Users user = auth.getUser();

		user.setCards(cards);
		user.setCredits(auth.getCredits());

		Bypass.user = user;
		// The first card is the default; without cards there is none.
		Bypass.card = cards.size() > 0 ? cards.get(0) : null;

		return getSharedPreferences("WeltaVel", MODE_PRIVATE)
				.edit()
				.putString("user", user.toJson())
				.putString("token", Base64.encodeToString(String.format("%s:%s", username, password).getBytes(), Base64.NO_WRAP))
				.commit();
	}

	private void submitLoginCredentials(final String username, final String password) {
		// One request at a time; both callbacks clear it.
		if (mAuthenticate == null)
			mAuthenticate = new Authentication.Authenticate(this, username, password, new Authentication.Authenticate.OnResultListener() {

				@Override
				public void onPreExecute() { }

				@Override
				public void onPostExecute(Authentication auth) {
					if (auth != null) {
						if (auth.isSuccessful() && auth.getUser() != null && saveAuthentication(auth, username, password)) {
							setResult(RESULT_OK);
							finish();
						}
						else if (Bypass.stringify(auth.getErrors(), ", ").length() > 0)
							Toast.makeText(LoginActivity.this, Bypass.stringify(auth.getErrors(), ", "), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(LoginActivity.this, "Oops...wrong username and password.", Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(LoginActivity.this, "Oops...wrong username and password.", Toast.LENGTH_SHORT).show();

					mAuthenticate = null;
				}

				@Override
				public void onCancelled() {
					mAuthenticate = null;
				}
			});
	}

	private void submitPasswordReset(String json) {
		if (mPasswordResets == null)
			mPasswordResets = new Resets.PasswordResets(this, json, new Resets.PasswordResets.OnResultListener() {

				@Override
				public void onPreExecute() { }

				@Override
				public void onPostExecute(Resets reset) {
					if (reset != null) {
						if (reset.isSuccessful())
							Toast.makeText(LoginActivity.this, reset.getMessage(), Toast.LENGTH_LONG).show();
						else
							Toast.makeText(LoginActivity.this, Bypass.stringify(reset.getErrors(), ", "), Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(LoginActivity.this, "Oops...", Toast.LENGTH_SHORT).show();

					mPasswordResets = null;
				}

				@Override
				public void onCancelled() {
					mPasswordResets = null;
				}
			});
	}
}
