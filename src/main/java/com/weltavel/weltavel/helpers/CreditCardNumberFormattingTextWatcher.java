/*
 * A TextWatcher for a card-number field. All the work happens in afterTextChanged, which rebuilds
 * the whole text on every change.
 */
package com.weltavel.weltavel.helpers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups a card number's digits in fours as the user types: "4111111111111111" becomes
 * "4111 1111 1111 1111". Anything but digits is dropped.
 */
public class CreditCardNumberFormattingTextWatcher implements TextWatcher {
	
	/**
	 * Set while this watcher rewrites the text, so its own edit is not formatted again.
	 */
	private boolean mFormatting;
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
	@Override
	public void afterTextChanged(Editable s) {
		if (mFormatting) return;
		
		// The whole text is rebuilt each time, so pasted text and edits in the middle are
		// regrouped as well.
		String digits = s.toString().replaceAll("[^0-9]", "");
		StringBuilder grouped = new StringBuilder();
		
		for (int i = 0; i < digits.length(); i++) {
			// A space goes before digits 4, 8 and 12 (zero-based), so at most three spaces appear
			// for 16 digits.
			if (i > 0 && i % 4 == 0) {
				grouped.append(' ');
			}
			grouped.append(digits.charAt(i));
		}
		
		// Replaced only when the text differs, so text that is already grouped is left untouched
		// and the cursor is not disturbed.
		if (!grouped.toString().equals(s.toString())) {
			mFormatting = true;
			s.replace(0, s.length(), grouped);
			mFormatting = false;
		}
	}
}
