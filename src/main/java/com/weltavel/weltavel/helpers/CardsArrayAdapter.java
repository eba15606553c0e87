/*
 * Binds a list of Cards to the platform's one-line list row.
 */
package com.weltavel.weltavel.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.weltavel.weltavel.models.Cards;

import java.util.List;

/**
 * A row per stored card, showing the card's toString.
 */
public class CardsArrayAdapter extends ArrayAdapter<Cards> {
	
	public CardsArrayAdapter(Context context, List<Cards> cards) {
		// ArrayAdapter fills the row's single TextView from each card's toString.
		super(context, android.R.layout.simple_list_item_1, cards);
	}
}
