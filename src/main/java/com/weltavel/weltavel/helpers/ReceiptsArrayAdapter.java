/*
 * Binds Receipts to the platform's one-line list row.
 */
package com.weltavel.weltavel.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.weltavel.weltavel.models.Receipts;

import java.util.List;

/**
 * A row per past order, showing the receipt's toString.
 */
public class ReceiptsArrayAdapter extends ArrayAdapter<Receipts> {
	
	public ReceiptsArrayAdapter(Context context, List<Receipts> receipts) {
		// Each row shows toString: friendly id A1 with a total of 18.5 reads "Order A1, " then the
		// concession's name, then ", $18.50".
		super(context, android.R.layout.simple_list_item_1, receipts);
	}
}
