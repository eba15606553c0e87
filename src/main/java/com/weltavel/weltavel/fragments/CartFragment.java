package com.weltavel.weltavel.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.weltavel.weltavel.Bypass;
import com.weltavel.weltavel.LoginActivity;
import com.weltavel.weltavel.PaymentActivity;
import com.weltavel.weltavel.R;
import com.weltavel.weltavel.ReceiptActivity;
import com.weltavel.weltavel.SignupActivity;
import com.weltavel.weltavel.helpers.CartsArrayAdapter;
import com.weltavel.weltavel.models.Concessions;
import com.weltavel.weltavel.models.Items;
import com.weltavel.weltavel.models.Receipts;
import com.weltavel.weltavel.models.Sides;
import com.weltavel.weltavel.models.Toppings;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Cart page of the main pager. MainActivity refills the adapter and writes the static totals as
 * the cart changes; this page keeps the total in step with the tip and places the order.
 */
public class CartFragment extends SherlockListFragment {
	
	// Request codes MainActivity.onActivityResult acts on.
	public static final int LOGIN = 14550;
	public static final int SIGNUP = 14551;
	public static final int PAYMENT = 14552;
	public static final int RECEIPT = 14553;
	
	/**
	 * Static and made once, so MainActivity's reference stays the adapter a recreated page shows.
	 */
	private static CartsArrayAdapter mCartsArrayAdapter;
	
	public static TextView mSubtotal;
	public static TextView mSurcharge;
	public static TextView mTotal;
	public static EditText mTip;
	public static LinearLayout mSubtotalMeta;
	public static LinearLayout mSurchargeMeta;
	
	private Button mButtonCheckout;
	
	private Concessions.PlaceConcessionOrders mPlaceConcessionOrders;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application context keeps the long-lived adapter from holding on to an old activity.
		if (mCartsArrayAdapter == null) {
			mCartsArrayAdapter = new CartsArrayAdapter(getActivity().getApplicationContext(), Bypass.cart.getItems());
		} else {
			mCartsArrayAdapter.clear();
			for (Items line : Bypass.cart.getItems()) {
				mCartsArrayAdapter.add(line);
			}
			mCartsArrayAdapter.notifyDataSetChanged();
		}
		
		setListAdapter(mCartsArrayAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) return null;
		
		View view = inflater.inflate(R.layout.bl_cart_fragment, container, false);
		
		mSubtotalMeta = (LinearLayout) view.findViewById(R.id.bl_subtotal_meta);
		mSurchargeMeta = (LinearLayout) view.findViewById(R.id.bl_surcharge_meta);
		mSubtotal = (TextView) view.findViewById(R.id.bl_subtotal);
		mSurcharge = (TextView) view.findViewById(R.id.bl_surcharge);
		mTotal = (TextView) view.findViewById(R.id.bl_total);
		
		mSubtotal.setText(String.format("$%.2f", Bypass.cart.getTotal()));
		
		mTip = (EditText) view.findViewById(R.id.bl_tip);
		mTip.addTextChangedListener(new TextWatcher() {
			private boolean mFormatting;
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				if (mFormatting) return;
				
				// The tip is kept as dollars and cents ("2.50"), the form MainActivity reads by
				// dropping the dot and dividing by 100. Typed digits shift in from the right, and
				// anything unreadable becomes "0.00".
				long cents = getCents(s.toString());
				String tip = String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
				
				if (!tip.equals(s.toString())) {
					mFormatting = true;
					s.replace(0, s.length(), tip);
					mFormatting = false;
				}
				
				updateTotal(cents / 100d);
			}
		});
		
		updateTotal(getCents(mTip.getText().toString()) / 100d);
		
		mButtonCheckout = (Button) view.findViewById(R.id.bl_checkout);
		mButtonCheckout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkout();
			}
		});
		
		return view;
	}
	
	private static long getCents(String text) {
		try {
			return Long.parseLong("0" + text.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Subtotal, surcharge and tip, by the rule MainActivity uses: an in-seat surcharge (a
	 * percentage of the subtotal or a fixed amount) takes precedence over the order surcharge.
	 */
	private void updateTotal(double tip) {
		double subtotal = Bypass.cart.getTotal();
		double surcharge = 0d;
		
		if (Bypass.venue != null) {
			if (Bypass.venue.getInseatOrderSurcharge() > 0) {
				surcharge = Bypass.venue.isInseatSurchargePercentage()
						? (Bypass.venue.getInseatOrderSurcharge() / 100) * subtotal
						: Bypass.venue.getInseatOrderSurcharge();
			} else if (Bypass.venue.getOrderSurcharge() > 0) {
				surcharge = Bypass.venue.getOrderSurcharge();
			}
		}
		
		mTotal.setText(String.format("$%.2f", subtotal + surcharge + tip));
	}
	
	/**
	 * Asks for what is missing first (items, the seat of an in-seat order, an account, a card),
	 * each through the activity so MainActivity.onActivityResult gets the request codes; then
	 * places the order.
	 */
	private void checkout() {
		final String token = getActivity().getSharedPreferences("WeltaVel", Context.MODE_PRIVATE).getString("token", null);
		
		if (Bypass.cart.getCount() == 0) {
			Toast.makeText(getActivity(), "Your cart is empty...", Toast.LENGTH_SHORT).show();
		} else if (Bypass.isInseat && (Bypass.row == null || Bypass.seat == null)) {
			// Delivery needs the seat, as the receipt names it.
			Toast.makeText(getActivity(), "Please enter your seat information...", Toast.LENGTH_SHORT).show();
		} else if (token == null) {
			new AlertDialog.Builder(getActivity())
				.setTitle("Checkout")
				.setMessage("Login or signup to place your order.")
				.setPositiveButton("Login", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), LOGIN);
						dialog.dismiss();
					}
				})
				.setNegativeButton("Signup", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().startActivityForResult(new Intent(getActivity(), SignupActivity.class), SIGNUP);
						dialog.dismiss();
					}
				})
				.create().show();
		} else if (Bypass.card == null) {
			getActivity().startActivityForResult(new Intent(getActivity(), PaymentActivity.class), PAYMENT);
		} else {
			try {
				// One line per cart line: the item, how many, and the chosen sides and toppings.
				JSONStringer json = new JSONStringer().object().key("order").object().key("line_items").array();
				
				for (Items item : Bypass.cart.getItems()) {
					json.object()
						.key("item_id").value(item.getId())
						.key("quantity").value(Bypass.cart.getQuantity(item))
						.key("side_ids").array();
					for (Sides side : item.getSides()) {
						json.value(side.getId());
					}
					json.endArray().key("topping_ids").array();
					for (Toppings topping : item.getToppings()) {
						json.value(topping.getId());
					}
					json.endArray().endObject();
				}
				
				// A pickup order may have no section, row or seat; they are sent as null.
				json.endArray()
					.key("tip").value(getCents(mTip.getText().toString()) / 100d)
					.key("credit_card_id").value(Bypass.card.getId())
					.key("inseat").value(Bypass.isInseat)
					.key("section").value(Bypass.section != null ? Bypass.section.getName() : null)
					.key("row").value(Bypass.row != null ? Bypass.row.getName() : null)
					.key("seat").value(Bypass.seat)
					.endObject().endObject();
				
				placeConcessionOrders(Bypass.concession.getId(), token, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void placeConcessionOrders(String concession, String token, String json) {
		// One order at a time; taps while one is pending are ignored. The task shows its own
		// progress dialog.
		if (mPlaceConcessionOrders == null) {
			mPlaceConcessionOrders = new Concessions.PlaceConcessionOrders(getActivity(), concession, token, json, new Concessions.PlaceConcessionOrders.OnResultListener() {
				
				@Override
				public void onPreExecute() { }
				
				@Override
				public void onPostExecute(Receipts receipt) {
					if (receipt != null) {
						if (receipt.getErrors() == null || receipt.getErrors().isEmpty()) {
							// MainActivity clears the cart when the receipt returns RESULT_OK.
							Bypass.receipt = receipt;
							getActivity().startActivityForResult(new Intent(getActivity(), ReceiptActivity.class), RECEIPT);
						} else {
							Toast.makeText(getActivity(), Bypass.stringify(receipt.getErrors(), ", "), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "Oops...", Toast.LENGTH_SHORT).show();
					}
					
					mPlaceConcessionOrders = null;
				}
				
				@Override
				public void onCancelled() {
					mPlaceConcessionOrders = null;
				}
			});
		}
	}
	
	public static CartsArrayAdapter getArrayAdapter() {
		return mCartsArrayAdapter;
	}
}
