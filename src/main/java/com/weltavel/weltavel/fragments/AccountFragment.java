package com.weltavel.weltavel.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltavel.weltavel.R;
import com.weltavel.weltavel.models.Users;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Account page of signup. Once the form is complete and the server knows neither the phone
 * number nor the email, the fields go to the host.
 */
public class AccountFragment extends SherlockFragment {
	
	private OnAccountInformationListener mListener;
	private EditText mUsername;
	private EditText mPassword;
	private EditText mConfirmation;
	private EditText mEmail;
	private Button mButtonContinue;
	
	private Users.Validate mValidate;
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnAccountInformationListener, or this cast throws.
		mListener = (OnAccountInformationListener) activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) return null;
		
		View view = inflater.inflate(R.layout.bl_account_fragment, container, false);
		
		mUsername = (EditText) view.findViewById(R.id.bl_phone_number);
		mPassword = (EditText) view.findViewById(R.id.bl_password);
		mConfirmation = (EditText) view.findViewById(R.id.bl_confirmation);
		mEmail = (EditText) view.findViewById(R.id.bl_email);
		
		mButtonContinue = (Button) view.findViewById(R.id.bl_continue);
		mButtonContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String username = mUsername.getText().toString();
				final String password = mPassword.getText().toString();
				final String confirm = mConfirmation.getText().toString();
				final String email = mEmail.getText().toString();
				
				if (username.length() == 0 || password.length() == 0 || confirm.length() == 0 || email.length() == 0) {
					Toast.makeText(getActivity(), "You must fill out this form to continue.", Toast.LENGTH_SHORT).show();
				} else if (!password.equals(confirm)) {
					Toast.makeText(getActivity(), "Passwords do not match...", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// The phone number is sent as digits only, as the signup request sends it.
						JSONStringer json = new JSONStringer().object().key("user").object()
								.key("phone_number").value(username.replaceAll("[^0-9]", ""))
								.key("email").value(email)
								.endObject().endObject();
						
						runValidate(json.toString(), username, password, confirm, email);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		return view;
	}
	
	private void runValidate(String json, final String username, final String password, final String confirm, final String email) {
		// One check at a time; taps while one is pending are ignored.
		if (mValidate == null) {
			mValidate = new Users.Validate(json, new Users.Validate.OnResultListener() {
				
				@Override
				public void onPreExecute() { }
				
				@Override
				public void onPostExecute(boolean duplicate) {
					if (duplicate) {
						Toast.makeText(getActivity(), "Phone number or email is already taken...", Toast.LENGTH_SHORT).show();
					} else {
						mListener.onAccountInformationAdded(username, password, confirm, email);
					}
					
					mValidate = null;
				}
				
				@Override
				public void onCancelled() {
					mValidate = null;
				}
			});
		}
	}
	
	public interface OnAccountInformationListener {
		public void onAccountInformationAdded(String username, String password, String confirm, String email);
	}
}
