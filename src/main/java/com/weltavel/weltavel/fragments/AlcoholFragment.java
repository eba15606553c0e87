/*
 * Lists a category's alcohol items in a pull-to-refresh list. The adapter sits in a static field
 * so other code can read or replace it through getArrayAdapter and setArrayAdapter. Pulling to
 * refresh runs a Category.ShowCategory load for the current concession behind a cancellable
 * progress dialog, and passes a non-null result to the host's onCategoriesUpdated. The host
 * activity must implement both Carts.OnCartsListener and SeatFragment.OnCategoriesListener.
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

import com.weltavel.weltavel.Bypass;
import com.weltavel.weltavel.R;
import com.weltavel.weltavel.helpers.ItemsArrayAdapter;
import com.weltavel.weltavel.models.Carts;
import com.weltavel.weltavel.models.Category;
import com.weltavel.weltavel.models.Items;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;

public class AlcoholFragment extends MenuFragment {
	
	/**
	 * Static, so every instance shares one adapter. Other code swaps it through setArrayAdapter.
	 */
	private static ItemsArrayAdapter mItemsArrayAdapter = null;
	
	private PullToRefreshListView mPullToRefreshListView;
	private SeatFragment.OnCategoriesListener mCategoriesListener;
	private Category.ShowCategory mShowCategory;
	private SlidingDrawer mSlidingDrawer;
	private int first, visible, total;
	
	@Override
	public void onAttach(Activity activity) {
		// These casts throw ClassCastException at attach time if the host lacks either listener
		// interface.
		Bypass.cart.setOnCartsListener((Carts.OnCartsListener)activity);
		mCategoriesListener = (SeatFragment.OnCategoriesListener)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A new adapter is built on this activity, over the category's items; restored after a
		// process restart, with no category yet, over an empty list that the next menu load fills.
		if (savedInstanceState == null || Bypass.category != null)
			mItemsArrayAdapter = new ItemsArrayAdapter(getActivity(), Bypass.category.getAlcoholItems());
		else
			mItemsArrayAdapter = new ItemsArrayAdapter(getActivity(), new ArrayList<Items>());
		
		this.setListAdapter(mItemsArrayAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nowhere to show the list, so nothing is inflated.
		if (container == null)
			return null;
		
		mPullToRefreshListView = (PullToRefreshListView)inflater.inflate(R.layout.bl_menu_fragment, container, false);
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				runShowCategories(Bypass.concession.getId());
			}
		});
		
		return mPullToRefreshListView;
	}
	
	private void runShowCategories(String concession) {
		// Only one load runs at a time; a refresh pulled while one is pending builds nothing new,
		// and the field is cleared when the load ends or is cancelled.
		if (mShowCategory == null)
			mShowCategory = new Category.ShowCategory(concession, new Category.ShowCategory.OnResultListener() {
				private ProgressDialog loading;
				
				@Override
				public void onPreExecute() {
					// Cancelling the dialog cancels the running load as well.
					loading = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true, true, new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							mShowCategory.cancel(true);
						}
					});
				}
				
				@Override
				public void onPostExecute(Category category) {
					// A null result leaves the list unchanged, but the refresh indicator and
					// dialog are still closed.
					if (category != null)
						mCategoriesListener.onCategoriesUpdated(category);
					
					mPullToRefreshListView.onRefreshComplete();
					loading.dismiss();
					mShowCategory = null;
				}
				
				@Override
				public void onCancelled() {
					mPullToRefreshListView.onRefreshComplete();
					loading.dismiss();
					mShowCategory = null;
				} 
			});
	}
	
	public static ItemsArrayAdapter getArrayAdapter() {
		return mItemsArrayAdapter;
	}
	
	public static void setArrayAdapter(ItemsArrayAdapter adapter) {
		mItemsArrayAdapter = adapter;
	}
}
