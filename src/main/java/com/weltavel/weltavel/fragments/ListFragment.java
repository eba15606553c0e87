/*
 * Shows either the session user's payment cards or their order receipts in one list, chosen by the
 * int "type" argument (0 for cards, 1 for receipts), and passes the tapped row to the host
 * activity through the matching listener. Cards come straight from Bypass.user; receipts come from
 * a Users.OrderHistory load keyed by user id and the token kept in the "WeltaVel" preferences. The
 * refresh menu item reloads whichever list is shown: receipts by a new order-history load, and
 * cards by authenticating again with the stored token and saving the new user. mOrderHistory and
 * mAuthenticate each hold the single request in flight, and that request's callbacks clear it.
 */
package com.weltavel.weltavel.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.weltavel.Bypass;
import com.weltavel.weltavel.R;
import com.weltavel.weltavel.helpers.CardsArrayAdapter;
import com.weltavel.weltavel.helpers.ReceiptsArrayAdapter;
import com.weltavel.weltavel.models.Authentication;
import com.weltavel.weltavel.models.Cards;
import com.weltavel.weltavel.models.Credits;
import com.weltavel.weltavel.models.Receipts;
import com.weltavel.weltavel.models.Users;

import java.util.List;

public class ListFragment extends SherlockListFragment {
	private Authentication.Authenticate mAuthenticate;
	private Users.OrderHistory mOrderHistory;
	private OnCardSelectedListener mCardListener;
	private OnReceiptSelectedListener mReceiptListener;
	private ReceiptsArrayAdapter mReceiptsArrayAdapter;
	private CardsArrayAdapter mCardsArrayAdapter;
	private ListView mListView;
	
	@Override
	public void onAttach(Activity activity) {
		// Arguments must be set before attach; a missing "type" reads as 0, and any value other
		// than 0 or 1 attaches no listener.
		switch (getArguments().getInt("type")) {
			case 0:
				mCardListener = (OnCardSelectedListener) activity;
				break;
			case 1:
				mReceiptListener = (OnReceiptSelectedListener) activity;
				break;
		}
		
		super.onAttach(activity);
	}
	
	public interface OnCardSelectedListener {
		public void onCardSelected(Cards card);
	}
	
	public interface OnReceiptSelectedListener {
		public void onReceiptSelected(Receipts receipt);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// Data loads only on a fresh creation; after a restore no adapter is set here, and the
		// list waits for a refresh.
		if (savedInstanceState == null) {
			switch (getArguments().getInt("type")) {
				case 0:
					// Create the adapter for Cards
					mCardsArrayAdapter = new CardsArrayAdapter(getActivity(), Bypass.user.getCards());
					
					// Set the ListAdapter
					setListAdapter(mCardsArrayAdapter);
					break;
				case 1:
					//Run Order History
					runOrderHistory(Bypass.user.getId(), getActivity().getSharedPreferences("WeltaVel", Context.MODE_PRIVATE).getString("token", null));
					break;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) return null;

		// Inflate the layout for this fragment
		mListView = (ListView) inflater.inflate(R.layout.bl_list_fragment, container, false);
		// The background is transparent so the host's background shows behind the rows.
		mListView.setBackgroundResource(android.R.color.transparent);
		
		return mListView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		switch (getArguments().getInt("type")) {
			case 0:
				// The row comes from the list's own adapter and is cast by type, so the adapter
				// must hold Cards for type 0 and Receipts for type 1.
				mCardListener.onCardSelected((Cards) l.getAdapter().getItem(position));
				break;
			case 1:
				mReceiptListener.onReceiptSelected((Receipts) l.getAdapter().getItem(position));
				break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both checks guard against a missing session; the RECEIPTS flag is written only when the
		// user already has receipts.
		if (Bypass.user != null) {
			if (Bypass.user.getReceipts() != null) {
				outState.putBoolean("RECEIPTS", true);
			}
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				switch (getArguments().getInt("type")) {
					case 0:
						// Cards are refreshed by authenticating again with the stored token, which
						// replaces Bypass.user on success.
						submitLoginCredentials(getActivity().getSharedPreferences("WeltaVel", Context.MODE_PRIVATE).getString("token", null));
						break;
					case 1:
						runOrderHistory(Bypass.user.getId(), getActivity().getSharedPreferences("WeltaVel", Context.MODE_PRIVATE).getString("token", null));
						break;
				}
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void runOrderHistory(String uid, String token) {
		// A second request while one is running is ignored; every callback path below resets the
		// field.
		if (mOrderHistory == null) {
			mOrderHistory = new Users.OrderHistory(getActivity(), uid, token, new Users.OrderHistory.OnResultListener() {				
				public void onPreExecute() {
					// Clearing first makes a reload replace the shown receipts instead of
					// appending to them.
					if (mReceiptsArrayAdapter != null) {
						mReceiptsArrayAdapter.clear();
					}
				}
				
				public void onPostExecute(List<Receipts> result) {
					if (result != null) {						
						// The first result creates the adapter over the returned list; later
						// results refill the existing, cleared adapter one receipt at a time.
						if (mReceiptsArrayAdapter == null) {					
							// Create the adapter for Receipts
							mReceiptsArrayAdapter = new ReceiptsArrayAdapter(getActivity(), result);
							
							// Set the ListAdapter
							setListAdapter(mReceiptsArrayAdapter);
						} else {
							for (Receipts receipt : result) {
								mReceiptsArrayAdapter.add(receipt);
							}
							
							mReceiptsArrayAdapter.notifyDataSetChanged();
						}
					}
					
					// On a null result the cleared list stays empty; either way the next load is
					// allowed.
					mOrderHistory = null;
				}
				
				public void onCancelled() {
					mOrderHistory = null;
				}
			});
		}
	}
	
	/**
	 * Builds the new session user with the cards and credits of the answer, as the list shows them,
	 * then persists it; returns false if the preferences commit fails, though the in-memory
	 * globals are already updated.
	 */
	private boolean saveAuthentication(Authentication auth, String token) {
		Users user = auth.getUser();
		List<Cards> cards = auth.getCards();
		List<Credits> credits = auth.getCredits();
		
		user.setCards(cards);
		user.setCredits(credits);
		
		// Set the Default Card
		Bypass.user = user;
		// The first returned card becomes the default; a null or empty list leaves no default
		// card.
		Bypass.card = (cards == null || cards.size() == 0) ? null : cards.get(0);
		
		// Save Authentication!
		return getActivity().getSharedPreferences("WeltaVel", Context.MODE_PRIVATE)
			.edit()
			.putString("user", user.toJson())
			.putString("token", token)
			.commit();
	}
	
	private void submitLoginCredentials(final String token) {
		if (mAuthenticate == null) {
			mAuthenticate = new Authentication.Authenticate(getActivity(), token, new Authentication.Authenticate.OnResultListener() {
				
				public void onPreExecute() {

				}
				
				
				public void onPostExecute(Authentication auth) {
					if (auth != null) {	
						// The save runs only for a successful answer, and the list is rebuilt only
						// if the commit succeeds; a non-null but failed answer shows nothing.
						if (auth.isSuccessful() && saveAuthentication(auth, token)) {
							Toast.makeText(getActivity(), "Cards refreshed...", Toast.LENGTH_SHORT).show();
							
							// Create the adapter for Cards
							mCardsArrayAdapter = new CardsArrayAdapter(getActivity(), auth.getCards());
							
							// Set the ListAdapter
							setListAdapter(mCardsArrayAdapter);
						}
					} else {
						// Only a null answer is reported as wrong credentials.
						Toast.makeText(getActivity(), "Oops...wrong username and password.", Toast.LENGTH_SHORT).show();
					}
					
					// This is reset on both success and failure so the next refresh can
					// authenticate again.
					mAuthenticate = null;
				}
			
				public void onCancelled() {
					mAuthenticate = null;
				}
			});
		}
	}
}
