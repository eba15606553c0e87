/*
 * Collects the cardholder name, number, security code and expiration, and on the signup button
 * passes them as raw strings to the host's OnSignupListener. The number is reformatted as it is
 * typed by CreditCardNumberFormattingTextWatcher. The expiration is picked in a month/year slider
 * that writes "MM/YYYY". Submission needs an expiration later than the current month and a
 * non-empty name and number; the security code is not checked.
 */
package com.weltavel.weltavel.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltavel.weltavel.R;
import com.weltavel.weltavel.helpers.CreditCardNumberFormattingTextWatcher;
import com.weltavel.weltavel.widgets.DateSlider;
import com.weltavel.weltavel.widgets.MonthYearDateSlider;

import java.util.Calendar;

public class CardFragment extends SherlockFragment {
	
	private static final int DATE = 0;
	private OnSignupListener mListener;
	private ImageButton mButtonSignup;
	private EditText mExpiration;
	private EditText mSecurity;
	private EditText mNumber;
	private EditText mName;
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnSignupListener; any other host fails this cast on
		// attach.
		mListener = (OnSignupListener)activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;
		
		View view = inflater.inflate(R.layout.bl_card_fragment, container, false);
		
		mName = (EditText)view.findViewById(R.id.bl_name);
		mNumber = (EditText)view.findViewById(R.id.bl_number);
		mNumber.addTextChangedListener(new CreditCardNumberFormattingTextWatcher());
		mSecurity = (EditText)view.findViewById(R.id.bl_security);
		mExpiration = (EditText)view.findViewById(R.id.bl_expiration);
		mExpiration.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The slider opens when the finger lifts; returning false lets the field still
				// handle the touch itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
		            new MonthYearDateSlider(getActivity(),
		                    new DateSlider.OnDateSetListener() {
		
		                		@Override
		                		public void onDateSet(DateSlider view, Calendar selectedDate) {
		                			// Writes a two-digit month and four-digit year, so March 2025
		                			// gives "03/2025", the form that isValidExpiration and the
		                			// signup JSON builder split on "/".
		                			mExpiration.setText(String.format("%tm/%tY", selectedDate, selectedDate));
		                		}
		                		
		                    }, Calendar.getInstance()
		            ).show();
				}
				
				return false;
			}
		});
		
		// The field starts at the current month, which isValidExpiration rejects because it needs
		// a strictly later month, so the user has to pick a date.
		mExpiration.setText(String.format("%02d/%02d", Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.YEAR)));
		
		mButtonSignup = (ImageButton)view.findViewById(R.id.bl_signup);
		mButtonSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The expiration is checked first, so an expired date shows its own toast even
				// when other fields are empty.
				if (isValidExpiration(mExpiration.getText().toString())) {
					if (isFormFilledOutForCreditCard())
						mListener.onSubmitSignupCreditials(mName.getText().toString(),
														   mNumber.getText().toString(),
														   mSecurity.getText().toString(),
														   mExpiration.getText().toString());
					else
						Toast.makeText(getActivity(), "You must fill out this form to continue.", Toast.LENGTH_SHORT).show();
				} 
				else
					Toast.makeText(getActivity(), "Credit card is expired...", Toast.LENGTH_SHORT).show();
			}
		});
		
		return view;
	}
	
	private boolean isFormFilledOutForCreditCard() {
		// Only the name and number must be non-empty; a field of spaces counts as filled.
		return mName.getText().toString().length() > 0 && mNumber.getText().toString().length() > 0;
	}
	
	private boolean isValidExpiration(String expiration) {
		if (expiration.length() == 0)
			return false;
		else {
			Calendar cal = Calendar.getInstance();
			// Year then two-digit month forms one integer: year*100 + month. Any later month, in
			// this year or a later one, gives a larger number. A missing slash or a non-numeric
			// part returns false.
			try {
				int now = Integer.parseInt(String.format("%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1));
				// For "03/2026" checked in May 2025, card is 202603 and now is 202505, so the
				// check passes; "05/2025" equals now and fails.
				int card = Integer.parseInt(String.format("%02d%02d", Integer.parseInt(expiration.split("/{1}")[1]), Integer.parseInt(expiration.split("/{1}")[0])));
				
				return card > now;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Implemented by the host activity; the four strings arrive unparsed, in the order name,
	 * number, security code, expiration.
	 */
	public interface OnSignupListener {
		public void onSubmitSignupCreditials(String name, String number, String cvv, String expiration);
	}
}
