/*
 * Shows the drink items of the current category in a pull-to-refresh list, and reloads the
 * concession's categories when the list is pulled or the refresh menu item is picked. onAttach
 * makes the host activity both the cart listener and the receiver of reloaded categories. The list
 * adapter lives in a static field, which onCreate builds and the static accessors expose. A reload
 * goes through runShowCategories, which holds at most one Category.ShowCategory in mShowCategory
 * until its callbacks clear it.
 */
package com.weltavel.weltavel.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

import com.actionbarsherlock.view.MenuItem;
import com.weltavel.weltavel.Bypass;
import com.weltavel.weltavel.R;
import com.weltavel.weltavel.helpers.ItemsArrayAdapter;
import com.weltavel.weltavel.models.Carts;
import com.weltavel.weltavel.models.Category;
import com.weltavel.weltavel.models.Items;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;

public class DrinkFragment extends MenuFragment {
	/**
	 * Host activity, cast in onAttach; it is handed every non-null Category that a reload returns.
	 */
	private SeatFragment.OnCategoriesListener mCategoriesListener;
	private Category.ShowCategory mShowCategory;
	
	/**
	 * Static, so the adapter is shared by every DrinkFragment instance.
	 */
	private static ItemsArrayAdapter mItemsArrayAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	private SlidingDrawer mSlidingDrawer;
	private int visible;
	private int first;
	private int total;
	
	@Override
	public void onAttach(Activity activity) {
		// Both casts throw ClassCastException unless the host activity implements
		// Carts.OnCartsListener and SeatFragment.OnCategoriesListener.
		Bypass.cart.setOnCartsListener((Carts.OnCartsListener) activity);
		mCategoriesListener = (SeatFragment.OnCategoriesListener) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A new adapter is built on this activity, over the category's items; restored after a
		// process restart, with no category yet, over an empty list that the next menu load fills.
		if (savedInstanceState == null || Bypass.category != null) {
			mItemsArrayAdapter = new ItemsArrayAdapter(getActivity(), Bypass.category.getDrinkItems());
		} else {
			mItemsArrayAdapter = new ItemsArrayAdapter(getActivity(), new ArrayList<Items>());
		}
		
		setListAdapter(mItemsArrayAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container no list is inflated, so mPullToRefreshListView stays unset
		// for this call.
		if (container == null) return null;
		
		mPullToRefreshListView = (PullToRefreshListView) inflater.inflate(R.layout.bl_menu_fragment, container, false);
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Reloads the categories of the concession held in Bypass, so Bypass.concession
				// must already be set.
				runShowCategories(Bypass.concession.getId());
			}
		});
		
		return mPullToRefreshListView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				runShowCategories(Bypass.concession.getId());
				break;
		}
		
		// The refresh case also reaches the superclass, so super sees every selected item.
		return super.onOptionsItemSelected(item);
	}
	
	private void runShowCategories(String concession) {
		// The null check drops requests while one is in flight; both result callbacks reset the
		// field so the next refresh can start a load.
		if (mShowCategory == null) {
			mShowCategory = new Category.ShowCategory(concession, new Category.ShowCategory.OnResultListener() {
				private ProgressDialog loading;
				
				public void onPreExecute() {
					// A cancelable dialog: backing out of it calls cancel(true) on the pending
					// mShowCategory.
					loading = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true, true, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							mShowCategory.cancel(true);
						}
					});
				}
				
				public void onPostExecute(Category category) {
					// A null category leaves the list as it is, but the spinner and dialog are
					// still closed below.
					if (category != null) {
						mCategoriesListener.onCategoriesUpdated(category);
					}
					
					mPullToRefreshListView.onRefreshComplete();
					loading.dismiss();
					mShowCategory = null;
				}
				
				public void onCancelled() {
					mPullToRefreshListView.onRefreshComplete();
					loading.dismiss();
					mShowCategory = null;
				}
			});
		}
	}
	
	/**
	 * Returns the shared adapter, which holds the drink items of the most recently created
	 * DrinkFragment.
	 */
	public static ItemsArrayAdapter getArrayAdapter() {
		return mItemsArrayAdapter;
	}

	public static void setArrayAdapter(ItemsArrayAdapter itemsArrayAdapter) {
		mItemsArrayAdapter = itemsArrayAdapter;
	}
}
