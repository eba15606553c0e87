/*
 * Drives the main ordering screen, a ViewPager whose page list starts with the seat page (0) and,
 * once a menu category arrives, gains eating, drinking and alcohol menus (1–3) and the cart (4). A
 * bottom sliding drawer is reused as a picker for venues, sides and toppings, and a sliding menu
 * behind the content holds the account and information links. The current venue, concession, seat,
 * cart and page list live in static Bypass fields shared with the fragments, and this activity
 * receives the cart's change callbacks and the seat page's callbacks. Data usually flows from a
 * location fix to a geo venue search, then to a full venue load, and from a chosen seat to a
 * category load that adds the menu pages. Each server load keeps at most one pending request in a
 * field that its result or cancel callback clears.
 */
package com.weltavel.weltavel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.weltavel.fragments.AlcoholFragment;
import com.weltavel.weltavel.fragments.CartFragment;
import com.weltavel.weltavel.fragments.DrinkFragment;
import com.weltavel.weltavel.fragments.EatFragment;
import com.weltavel.weltavel.fragments.SeatFragment;
import com.weltavel.weltavel.helpers.CartsArrayAdapter;
import com.weltavel.weltavel.helpers.LazyLoader;
import com.weltavel.weltavel.helpers.SimpleViewPagerAdapter;
import com.weltavel.weltavel.helpers.VenuesArrayAdapter;
import com.weltavel.weltavel.models.Carts;
import com.weltavel.weltavel.models.Category;
import com.weltavel.weltavel.models.Concessions;
import com.weltavel.weltavel.models.Items;
import com.weltavel.weltavel.models.Rows;
import com.weltavel.weltavel.models.Sections;
import com.weltavel.weltavel.models.Sides;
import com.weltavel.weltavel.models.Toppings;
import com.weltavel.weltavel.models.Users;
import com.weltavel.weltavel.models.Venues;
import com.weltavel.weltavel.models.Venues.IndexVenues;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Listens for cart changes, which it reflects in the action bar badge and CartFragment's total
 * views, and for the seat page's venue, seat and category events. Most of the state it works on is
 * static in Bypass, so it survives recreation of this activity.
 */
public class MainActivity extends SlidingFragmentActivity implements Carts.OnCartsListener, SeatFragment.OnCategoriesListener, SeatFragment.OnSeatInformationListener, SeatFragment.OnVenuesListener {

	/**
	 * Request codes for login and signup started from this screen. onActivityResult handles them
	 * in one switch together with CartFragment's codes, so every code in that switch must differ
	 * or the switch will not compile.
	 */
	private static final int LOGIN = 0;
	private static final int SIGNUP = 1;

	/**
	 * Fallback venue images. The index is new Random().nextInt(stadiums.length), which for seven
	 * entries is 0 to 6, so it always stays in range.
	 */
	private static final int[] stadiums = {
		R.drawable.stadium0,
		R.drawable.stadium1,
		R.drawable.stadium2,
		R.drawable.stadium3,
		R.drawable.stadium4,
		R.drawable.stadium5,
		R.drawable.stadium6
	};

	/**
	 * 5000 milliseconds, passed as the minimum time between network location updates. MINUTES is
	 * 5000 * 60 = 300000 milliseconds, or five minutes, the greatest age at which a stored GPS fix
	 * is reused.
	 */
	private static final long SECONDS = 5000;
	private static final long MINUTES = SECONDS * 60;

	private ActionBar mActionBar;
	private ViewPager mViewPager;
	private PagerTitleStrip mPagerStrip;
	private SlidingMenu mSlidingMenu;
	private SlidingDrawer mSlidingDrawer;
	/**
	 * The drawer's list. Its adapter and item click listener are swapped between venues, sides and
	 * toppings, so every picker must put the venue version back before it leaves.
	 */
	private ListView mListView;
	private RelativeLayout mCartIndicator;
	private TextView mTextHandle;
	private TextView mQuantity;
	private LinearLayout mCartSeal;
	/**
	 * The footer currently attached to the venue list, either the geo footer or the all-venues
	 * footer. It is kept so that it can be removed before a replacement is added, or re-added on
	 * page 0.
	 */
	private View mFooterView;
	/**
	 * Seat page buttons handed over by the seat callbacks, or looked up in onResume after
	 * recreation. They can be null until then, which resetSectionRowAndSeat allows for.
	 */
	private Button mButtonSection;
	private Button mButtonRow;
	private Button mButtonSeat;
	private ImageView mVenuePortrait;
	
	/**
	 * Kept in a field so that onDestroy can unregister mCoarse if a network fix is still pending.
	 */
	private Location mLastKnown;
	private LocationManager mLocationManager;
	
	/**
	 * CartFragment's list adapter. It is fetched on visits to pages 1–3 and by the first cart
	 * callback that finds it null; until then, cart callbacks fetch it but do not refill it.
	 */
	private CartsArrayAdapter mCartsArrayAdapter;
	
	/**
	 * A pending request for each kind of load. Non-null means a load is running, and a second run
	 * call returns without doing anything.
	 */
	private Category.ShowCategory mShowCategory;
	private IndexVenues mIndexVenues;
	private Venues.ShowVenues mShowVenues;

	private RelativeLayout mMainBackground;
	private LinearLayout mSettingsBackground;
	private TextView mSignup, mLogin, mLogout;
	private TextView mAccountHeader, mAccount, mContactHeader, mSupport, mFeedback, mAboutHeader, mAbout, mCards, mHistory, mFaq, mTerms, mVersion;
	private LinearLayout mLoggedIn, mLoggedOut;
	private ImageView mStatus, mIndicator;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The main layout is in front and the settings layout sits behind the sliding menu. The
		// settings views below are therefore looked up through getSlidingMenu().
		setContentView(R.layout.bl_main);
		setBehindContentView(R.layout.bl_settings);
		
		// Bypass.mainFragments is static and outlives the activity, so the seat page is added only
		// when the list is empty; on recreation the existing pages are kept and nothing is added
		// twice.
		if(Bypass.mainFragments.size() == 0)
			Bypass.mainFragments.add(Fragment.instantiate(this, SeatFragment.class.getName()));

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setBehindOffset(86);
		mSlidingMenu.setShadowWidth(8);
		mSlidingMenu.setShadowDrawable(R.drawable.bl_drop_shadow);

		mListView = (ListView) findViewById(R.id.bl_content);
		// The first handler for the drawer list. It branches on the current page: on page 0 the
		// rows are venues, and on pages 1–3 they are cast to Concessions.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				switch (mViewPager.getCurrentItem()) {
					case 0:
						// A new venue empties the cart and drops section, row and seat, because
						// those belong to the venue that was current before.
						Bypass.venue = (Venues) parent.getItemAtPosition(position);
						Bypass.cart.clear();
						
						resetSectionRowAndSeat();
						
						mTextHandle.setText(String.format("@ %s", Bypass.venue.getName()));
						mSlidingDrawer.animateClose();
						
						// A portrait path from the server is joined to the image host and loaded
						// at width 480. A missing or empty path falls back to a random stadium
						// image.
						if(Bypass.venue.getPortraitUrl() != null && Bypass.venue.getPortraitUrl().length() > 0)
							new LazyLoader(MainActivity.this).loadImage(mVenuePortrait, "https://venues.example" + Bypass.venue.getPortraitUrl(), 480);
						else {
							int random = new Random().nextInt(stadiums.length);
							mVenuePortrait.setImageResource(stadiums[random]);
						}
						
						// Loads the full venue, including its concessions. The result arrives in
						// onVenueUpdated, which resets the cart, the pages and the seat again.
						runIndexVenues(Bypass.venue.getId());
						break;
					case 1:
					case 2:
					case 3:
						// Switching concession empties the cart, because its items came from the
						// previous stand's menu.
						Bypass.concession = (Concessions) parent.getItemAtPosition(position);
						Bypass.cart.clear();
						
						mTextHandle.setText(String.format("@ %s", Bypass.concession.getName()));
						mSlidingDrawer.animateClose();
						
						// The status badge marks a closed stand. Its animation plays only when the
						// visibility actually changes, so picking several closed stands in a row
						// does not replay it.
						if(Bypass.concession.getStatus().equalsIgnoreCase("closed")) {
							if(mStatus.getVisibility() == View.GONE) { mStatus.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_status)); }
							mStatus.setVisibility(View.VISIBLE);	
						} else {
							if(mStatus.getVisibility() == View.VISIBLE) { mStatus.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_status)); }
							mStatus.setVisibility(View.GONE);
						}
						
						runShowCategories(Bypass.concession.getId());
						break;
				}
			}
		});
		
		mPagerStrip = (PagerTitleStrip) findViewById(R.id.bl_strip);
		
		mMainBackground = (RelativeLayout) findViewById(R.id.bl_main);
		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.bl_drawer);
		mStatus = (ImageView) findViewById(R.id.bl_status);
		mIndicator = (ImageView) findViewById(R.id.bl_indicator);
		mTextHandle = (TextView) findViewById(R.id.bl_handle);

		mViewPager = (ViewPager) findViewById(R.id.bl_pager);
		mViewPager.setAdapter(new SimpleViewPagerAdapter(getSupportFragmentManager()));
		mViewPager.setCurrentItem(0);
		// A limit of 4 keeps all five pages created once they exist. The cart callbacks write to
		// CartFragment's static views even when the cart page is not showing.
		mViewPager.setOffscreenPageLimit(4);
		OnPageChangeListener pageListener = new OnPageChangeListener() {

			/*
			 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
			 */
			@Override
			public void onPageScrollStateChanged(int state) { }

			/*
			 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
			 */
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			/*
			 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
			 */
			@SuppressWarnings("deprecation")
			@Override
			public void onPageSelected(int position) {
				
				// On page 0, a partner build (VENUE_ID set) hides the drawer. Otherwise the drawer
				// shows the venue list again, because the menu pages and the pickers may have
				// changed its adapter, footer and listener.
				switch(position) {
					case 0:
						if(Bypass.VENUE_ID != null) {
							if(mSlidingDrawer.getVisibility() == View.VISIBLE) { 
								mSlidingDrawer.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.hide_drawer));
								mSlidingDrawer.setVisibility(View.GONE); 
							}
						} else {
							if(Bypass.venue != null && Bypass.venue.getName() != null) {
								mTextHandle.setText(String.format("@ %s", Bypass.venue.getName()));
							
								// The footer is removed and then added, so it is never attached
								// twice and comes back after the menu pages or seat selection took
								// it off.
								if(mFooterView != null) {
									mListView.removeFooterView(mFooterView);
									mListView.addFooterView(mFooterView, null, true);
								}
								
								mListView.setAdapter(new VenuesArrayAdapter(MainActivity.this, Bypass.venues));
								// The listener is replaced with a version that only handles
								// venues. The side and topping pickers install their own
								// listeners, which must not stay active on page 0.
								mListView.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										
										Bypass.venue = (Venues) parent.getItemAtPosition(position);
										Bypass.cart.clear();
										
										resetSectionRowAndSeat();
										
										mTextHandle.setText(String.format("@ %s", Bypass.venue.getName()));
										mSlidingDrawer.animateClose();
										
										if(Bypass.venue.getPortraitUrl() != null && Bypass.venue.getPortraitUrl().length() > 0)
											new LazyLoader(MainActivity.this).loadImage(mVenuePortrait, "https://venues.example" + Bypass.venue.getPortraitUrl(), 480);
										else {
											int random = new Random().nextInt(stadiums.length);
											mVenuePortrait.setImageResource(stadiums[random]);
										}

										runIndexVenues(Bypass.venue.getId());
									}
								});
							}
							
							if(mSlidingDrawer.getVisibility() == View.GONE) {
								mSlidingDrawer.setVisibility(View.VISIBLE);
								mSlidingDrawer.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.show_drawer));
							}
						}
						
						// The closed badge belongs to concessions, so page 0 always hides it.
						if(mStatus.getVisibility() == View.VISIBLE) { mStatus.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_status)); }
						mStatus.setVisibility(View.GONE);
						
						break;
					case 1:
					case 2:
					case 3:
						// Requires Bypass.concession to be set before any page from 1 to 3 is
						// shown. Its status decides the closed badge on every visit.
						mCartsArrayAdapter = CartFragment.getArrayAdapter();
						
						if(mFooterView != null) { mListView.removeFooterView(mFooterView); }
						
						if(Bypass.concession.getStatus().equalsIgnoreCase("closed")) {
							if(mStatus.getVisibility() == View.GONE) { mStatus.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_status)); }
							mStatus.setVisibility(View.VISIBLE);	
						} else {
							if(mStatus.getVisibility() == View.VISIBLE) { mStatus.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_status)); }
							mStatus.setVisibility(View.GONE);
						}
						
						if(mSlidingDrawer.getVisibility() == View.VISIBLE) {
							mSlidingDrawer.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.hide_drawer));
							mSlidingDrawer.setVisibility(View.GONE);
						}
						
						break;
					// The cart page hides both the closed badge and the drawer; the cart has its
					// own list.
					case 4:
						if(mStatus.getVisibility() == View.VISIBLE) { mStatus.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_status)); }
						mStatus.setVisibility(View.GONE);
						
						if(mSlidingDrawer.getVisibility() == View.VISIBLE) {
							mSlidingDrawer.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.hide_drawer));
							mSlidingDrawer.setVisibility(View.GONE);
						}
						
						break;
				}
				
			}
		};
		mViewPager.setOnPageChangeListener(pageListener);
		// A recreated activity shows the handle and drawer list again; the pager's own restore
		// then selects the page it comes back to, if that is not page 0. After a process restart
		// there is no venue list to show until the next search.
		if(savedInstanceState != null && Bypass.venues != null) { pageListener.onPageSelected(mViewPager.getCurrentItem()); }

		// These views belong to the layout behind the sliding menu and are styled by
		// applyPartnerCustomizations on each resume.
		mLoggedIn = (LinearLayout) getSlidingMenu().findViewById(R.id.bl_logged_in);
		mLoggedOut = (LinearLayout) getSlidingMenu().findViewById(R.id.bl_logged_out);
		mSettingsBackground = (LinearLayout) getSlidingMenu().findViewById(R.id.bl_settings);
		mAccountHeader = (TextView) getSlidingMenu().findViewById(R.id.bl_account_header);
		mContactHeader = (TextView) getSlidingMenu().findViewById(R.id.bl_contact_header);
		mAboutHeader = (TextView) getSlidingMenu().findViewById(R.id.bl_about_header);

		mLogin = (TextView) getSlidingMenu().findViewById(R.id.bl_menu_login);
		// The result comes back under LOGIN and is handled in onActivityResult, where a cancel
		// also sends the pager to page 0.
		mLogin.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), LOGIN); } });

		mLogout = (TextView) getSlidingMenu().findViewById(R.id.bl_logout);
		mLogout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				// Clearing all preferences drops the token and the stored user, and also the
				// "initial" flag. Because onResume reads that flag with a default of true, the
				// overlay shows again on the next resume. A partner build finishes this screen;
				// otherwise the splash screen starts, and this activity is not finished in that
				// branch.
				getSharedPreferences("WeltaVel", MODE_PRIVATE).edit().clear().commit();
				
				if(Bypass.VENUE_ID != null) {  finish(); }
				else { startActivity(new Intent(MainActivity.this, SplashActivity.class)); }
			}
		});
		
		mSignup = (TextView) getSlidingMenu().findViewById(R.id.bl_menu_signup);
		mSignup.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { startActivityForResult(new Intent(MainActivity.this, SignupActivity.class), SIGNUP); } } );
		
		mAccount = (TextView) getSlidingMenu().findViewById(R.id.bl_account);
		mAccount.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, AccountActivity.class)); } } );

		mSupport = (TextView) getSlidingMenu().findViewById(R.id.bl_support);
		mSupport.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, SupportActivity.class)); } });

		mFeedback = (TextView) getSlidingMenu().findViewById(R.id.bl_feedback);
		mFeedback.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, FeedbackActivity.class)); } });
		
		mCards = (TextView) getSlidingMenu().findViewById(R.id.bl_cards);
		mCards.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, CardActivity.class)); } } );
		
		mHistory = (TextView) getSlidingMenu().findViewById(R.id.bl_history);
		mHistory.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, HistoryActivity.class)); } } );

		mAbout = (TextView) getSlidingMenu().findViewById(R.id.bl_about);
		mAbout.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Each information link opens WebActivity, which receives the page address and the
				// title as the extras "address" and "title".
				startActivity(
					new Intent(MainActivity.this, WebActivity.class)
						.putExtra("address", "http://www.company.example/contact/#AboutUs")
						.putExtra("title", "About Us")
				);
			}
		});

		mFaq = (TextView) getSlidingMenu().findViewById(R.id.bl_faq);
		mFaq.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, WebActivity.class)
					.putExtra("address", "http://www.company.example/faq")
					.putExtra("title", "Frenquently Asked Questions")
				);
			}
		});

		mTerms = (TextView) getSlidingMenu().findViewById(R.id.bl_terms);
		mTerms.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				startActivity(
					new Intent(MainActivity.this, WebActivity.class)
						.putExtra("address", "http://www.company.example/terms")
						.putExtra("title", "Terms & Conditions")
				);
			}
		});
		
		mVersion = (TextView) getSlidingMenu().findViewById(R.id.bl_version);
		
		// If the package lookup fails, the error is only logged and the label keeps its layout
		// text.
		try { mVersion.setText(String.format("v%s", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)); } 
		catch (Exception e) { e.printStackTrace(); }

	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {

		// "initial" defaults to true when absent, so the overlay starts on first run and after a
		// logout. A pending venue search is cancelled first, so that its result does not arrive
		// while the overlay is in front.
		if(getSharedPreferences("WeltaVel", MODE_PRIVATE).getBoolean("initial", true)) {
			if(mShowVenues != null) { mShowVenues.cancel(true); }
			startActivity(new Intent(getApplicationContext(), OverlayActivity.class));
		}

		// Both visibilities come from the same token check, so exactly one of the logged-in and
		// logged-out blocks is shown.
		mLoggedIn.setVisibility(getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("token", null) != null ? View.VISIBLE : View.GONE);
		mLoggedOut.setVisibility(getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("token", null) == null ? View.VISIBLE : View.GONE);

		if(getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("user", null) != null) {
			// The user is rebuilt from stored JSON on each resume, so changes saved by the
			// account, card and login screens are picked up here.
			Bypass.user = Users.fromJson(getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("user", null));
			// The default card comes back with the user: the first one, as at login.
			if(Bypass.card == null && Bypass.user.getCards() != null && !Bypass.user.getCards().isEmpty()) { Bypass.card = Bypass.user.getCards().get(0); }
		}

		// Login, signup and logout happen on other screens, so the menu's Login/Logout is prepared again.
		supportInvalidateOptionsMenu();

		// Partner styling is applied again on each resume. Partner builds also hide the drawer
		// here, since their venue is fixed.
		applyPartnerCustomizations();

		// After recreation the seat page's callbacks have not handed its views over yet.
		if(mVenuePortrait == null) {
			mVenuePortrait = (ImageView) findViewById(R.id.bl_venue_portrait);
			mButtonSection = (Button) findViewById(R.id.bl_button_section);
			mButtonRow = (Button) findViewById(R.id.bl_button_row);
			mButtonSeat = (Button) findViewById(R.id.bl_button_seat);
		}

		// super.onResume runs last, after the shared state and the seat buttons are restored, so
		// the fragments resume with them in place.
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// A network fix still awaited after Refresh would reach an activity that is gone.
		if(mLocationManager != null) { mLocationManager.removeUpdates(mCoarse); }

		super.onDestroy();
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Back undoes the innermost layer first: it closes the settings menu, then the drawer,
		// then steps back one page. The activity is only left from page 0.
		if(mSlidingMenu.isBehindShowing()) { showAbove(); }
		else if(mSlidingDrawer.isOpened()) { mSlidingDrawer.animateClose(); }
		else if(mViewPager.getCurrentItem() != 0) { mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true); }
		else { super.onBackPressed(); }
	}

	/** (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, including a cancel, for any request code returns the
		// pager to page 0. For example, backing out of login started from the cart leaves the cart
		// page.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
				case LOGIN:
				case SIGNUP:
				// The cart's login and signup codes take the same branch as this screen's own
				// codes and show the same toast.
				case CartFragment.LOGIN:
				case CartFragment.SIGNUP:
					Toast.makeText(getApplicationContext(), "Logged in...", Toast.LENGTH_SHORT).show();
					break;
				case CartFragment.PAYMENT:
					Toast.makeText(getApplicationContext(), "Card added...", Toast.LENGTH_SHORT).show();
					break;
				// RECEIPT is the receipt screen, started by the cart or from 14554. After it the
				// cart is emptied and the first menu page is reloaded.
				case CartFragment.RECEIPT:
					Bypass.cart.clear();
					// Page 1 is the first menu page. Categories are loaded again for the same
					// concession, so the menus start fresh after the order.
					mViewPager.setCurrentItem(1, true);
					runShowCategories(Bypass.concession.getId());
					break;
				case 14554:
					// A 14554 result chains into the receipt screen, whose result returns here as
					// RECEIPT.
					startActivityForResult(new Intent(MainActivity.this, ReceiptActivity.class), CartFragment.RECEIPT);
					break;
				
				// 14555 is the request code onCategoriesUpdated uses for MerchandiseActivity; an
				// OK result from it opens the cart page.
				case 14555:
					mViewPager.setCurrentItem(4, true);
					break;
			}
		}
		else { 
			mViewPager.setCurrentItem(0, true);
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Login and logout mirror the presence of the token. supportInvalidateOptionsMenu in
		// onResume makes this run again after the other screens change it.
		MenuItem login = menu.findItem(R.id.menu_login);
		MenuItem logout = menu.findItem(R.id.menu_logout);

		if(getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("token", null) != null) {
			login.setVisible(false);
			logout.setVisible(true);
		} else {
			login.setVisible(true);
			logout.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.bl_menu_fragment, menu);

		mCartIndicator = (RelativeLayout) menu.findItem(R.id.menu_cart).getActionView().findViewById(R.id.menu_cart);
		// The cart button always asks for page 4. While only the seat page exists (list size 1), a
		// toast first asks for the seat information, because no menu or cart pages have been added
		// yet.
		mCartIndicator.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { if(Bypass.mainFragments.size() == 1) { Toast.makeText(MainActivity.this, "Please enter your seat information...", Toast.LENGTH_SHORT).show(); } mViewPager.setCurrentItem(4, true); } });

		// The quantity badge container, hidden whenever the cart count is 0.
		mCartSeal = (LinearLayout) menu.findItem(R.id.menu_cart).getActionView().findViewById(R.id.bl_cart_seal);

		mQuantity = (TextView) menu.findItem(R.id.menu_cart).getActionView().findViewById(R.id.bl_cart_quantity);
		// The menu is made again on page changes and returns, so the badge starts from the cart.
		mQuantity.setText(String.valueOf(Bypass.cart.getCount()));
		mCartSeal.setVisibility(Bypass.cart.getCount() == 0 ? View.GONE : View.VISIBLE);

		return super.onCreateOptionsMenu(menu);
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids are checked one after another rather than with else-if; since each item has one
		// id, at most one branch acts. Home and Settings both toggle the sliding menu.
		if(item.getItemId() == android.R.id.home) { toggle(); }
		if(item.getItemId() == R.id.menu_login) { startActivityForResult(new Intent(this, LoginActivity.class), LOGIN); }
		if(item.getItemId() == R.id.menu_logout) {
			// The same logout as the sliding menu entry: all preferences are cleared, then a
			// partner build finishes and any other build starts the splash screen.
			getSharedPreferences("WeltaVel", MODE_PRIVATE).edit().clear().commit();

			if(Bypass.VENUE_ID != null) { finish(); }
			else { startActivity(new Intent(this, SplashActivity.class)); }
		}

		if(item.getItemId() == R.id.menu_refresh) {
			// Refresh depends on the page: page 0 locates again and reloads venues (a partner build
			// reloads its own venue), pages 1–3 reload categories, and page 4 does nothing.
			switch(mViewPager.getCurrentItem()) {
				case 0: if(Bypass.VENUE_ID != null) { runIndexVenues(Bypass.VENUE_ID); } else { runLastKnownLocation(); } break;
				case 1:
				case 2:
				case 3: runShowCategories(Bypass.concession.getId()); break;
			}
		}
		
		if(item.getItemId() == R.id.menu_settings) { toggle(); }

		// Sends share text from resources through the system chooser.
		if(item.getItemId() == R.id.menu_share) { startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.bl_share)), "Share Bypass")); }
		
		return super.onOptionsItemSelected(item);
	}

	/** (non-Javadoc)
	 * @see com.weltavel.weltavel.models.Carts.OnCartsListener#cleared()
	 */
	@Override
	public void cleared() {
		// The cart adapter is rebuilt from Bypass.cart's items. If the adapter has not been
		// fetched yet, it is only fetched here and not refilled.
		if(mCartsArrayAdapter != null) {
			mCartsArrayAdapter.clear();

			for(Items line : Bypass.cart.getItems()) { mCartsArrayAdapter.add(line); }

			mCartsArrayAdapter.notifyDataSetChanged();

		} else {
			mCartsArrayAdapter = CartFragment.getArrayAdapter();
		}

		// After clearing, the badge shows 0 and is hidden.
		mQuantity.setText(String.valueOf(0));
		mCartSeal.setVisibility(View.GONE);

		// The subtotal is the cart total. The total adds the tip, read from mTip's text with every
		// dot removed and then divided by 100; for example "2.50" becomes "250" and then 2.5. The
		// tip text must therefore be numeric, or parseDouble throws.
		CartFragment.mSubtotal.setText(String.format("$%.2f", Bypass.cart.getTotal()));
		CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));

		// An in-seat surcharge above 0 takes precedence over the order surcharge. In percentage
		// mode it is applied as value / 100 times the cart total; otherwise it is added flat. With
		// neither surcharge, the surcharge and subtotal rows are hidden and the total is the cart
		// plus the tip.
		if(Bypass.venue.getInseatOrderSurcharge() > 0) {
			if(Bypass.venue.isInseatSurchargePercentage()) {
				CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + (Bypass.venue.getInseatOrderSurcharge() / 100) * Bypass.cart.getTotal() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));
				CartFragment.mSurcharge.setText(String.format("$%.2f", (Bypass.venue.getInseatOrderSurcharge() / 100) * Bypass.cart.getTotal()));
			} else {
				CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + Bypass.venue.getInseatOrderSurcharge() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));
				CartFragment.mSurcharge.setText(String.format("$%.2f", Bypass.venue.getInseatOrderSurcharge()));
			}

			CartFragment.mSurchargeMeta.setVisibility(View.VISIBLE);
			CartFragment.mSubtotalMeta.setVisibility(View.VISIBLE);
		} else if(Bypass.venue.getOrderSurcharge() > 0) {
			// A flat order surcharge is added to the total. For example, a cart of 10, a surcharge
			// of 2 and tip text "2.50" give a total of "$14.50" and a surcharge of "$2.00".
			CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + Bypass.venue.getOrderSurcharge() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));
			CartFragment.mSurcharge.setText(String.format("$%.2f", Bypass.venue.getOrderSurcharge()));

			CartFragment.mSurchargeMeta.setVisibility(View.VISIBLE);
			CartFragment.mSubtotalMeta.setVisibility(View.VISIBLE);
		} else {
			CartFragment.mSurchargeMeta.setVisibility(View.GONE);
			CartFragment.mSubtotalMeta.setVisibility(View.GONE);
		}
	}

	/** (non-Javadoc)
	 * @see com.weltavel.weltavel.models.Carts.OnCartsListener#itemAdded(com.weltavel.weltavel.models.Items)
	 */
	@Override
	public void itemAdded(Items item) {
		// Uses the same adapter refresh and total rules as cleared(); only the badge differs.
		if(mCartsArrayAdapter != null) {
			mCartsArrayAdapter.clear();

			for(Items line : Bypass.cart.getItems()) { mCartsArrayAdapter.add(line); }

			mCartsArrayAdapter.notifyDataSetChanged();
		} else {
			mCartsArrayAdapter = CartFragment.getArrayAdapter();
		}

		mQuantity.setText(String.valueOf(Bypass.cart.getCount()));
		// After an add the cart holds at least one line, so the badge is always shown.
		mCartSeal.setVisibility(View.VISIBLE);

		CartFragment.mSubtotal.setText(String.format("$%.2f", Bypass.cart.getTotal()));
		CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));

		if(Bypass.venue.getInseatOrderSurcharge() > 0) {
			if(Bypass.venue.isInseatSurchargePercentage()) {
				CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + (Bypass.venue.getInseatOrderSurcharge() / 100) * Bypass.cart.getTotal() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));
				CartFragment.mSurcharge.setText(String.format("$%.2f", (Bypass.venue.getInseatOrderSurcharge() / 100) * Bypass.cart.getTotal()));
			} else {
				CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + Bypass.venue.getInseatOrderSurcharge() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));
				CartFragment.mSurcharge.setText(String.format("$%.2f", Bypass.venue.getInseatOrderSurcharge()));
			}

			CartFragment.mSurchargeMeta.setVisibility(View.VISIBLE);
			CartFragment.mSubtotalMeta.setVisibility(View.VISIBLE);
		} else if(Bypass.venue.getOrderSurcharge() > 0) {
			CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + Bypass.venue.getOrderSurcharge() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));
			CartFragment.mSurcharge.setText(String.format("$%.2f", Bypass.venue.getOrderSurcharge()));

			CartFragment.mSurchargeMeta.setVisibility(View.VISIBLE);
			CartFragment.mSubtotalMeta.setVisibility(View.VISIBLE);
		} else {
			CartFragment.mSurchargeMeta.setVisibility(View.GONE);
			CartFragment.mSubtotalMeta.setVisibility(View.GONE);
		}
	}

	/** (non-Javadoc)
	 * @see com.weltavel.weltavel.models.Carts.OnCartsListener#itemRemoved(com.weltavel.weltavel.models.Items)
	 */
	@Override
	public void itemRemoved(Items item) {
		if(mCartsArrayAdapter != null) {
			mCartsArrayAdapter.clear();

			for(Items line : Bypass.cart.getItems()) { mCartsArrayAdapter.add(line); }

			mCartsArrayAdapter.notifyDataSetChanged();
		} else {
			mCartsArrayAdapter = CartFragment.getArrayAdapter();
		}

		mQuantity.setText(String.valueOf(Bypass.cart.getCount()));
		// After a removal the badge is hidden once the count reaches 0.
		mCartSeal.setVisibility(Bypass.cart.getCount() == 0 ? View.GONE : View.VISIBLE);

		CartFragment.mSubtotal.setText(String.format("$%.2f", Bypass.cart.getTotal()));
		CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));

		if(Bypass.venue.getInseatOrderSurcharge() > 0) {
			if(Bypass.venue.isInseatSurchargePercentage()) {
				CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + (Bypass.venue.getInseatOrderSurcharge() / 100) * Bypass.cart.getTotal() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));
				CartFragment.mSurcharge.setText(String.format("$%.2f", (Bypass.venue.getInseatOrderSurcharge() / 100) * Bypass.cart.getTotal()));
			} else {
				CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + Bypass.venue.getInseatOrderSurcharge() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));
				CartFragment.mSurcharge.setText(String.format("$%.2f", Bypass.venue.getInseatOrderSurcharge()));
			}

			CartFragment.mSurchargeMeta.setVisibility(View.VISIBLE);
			CartFragment.mSubtotalMeta.setVisibility(View.VISIBLE);
		} else if(Bypass.venue.getOrderSurcharge() > 0) {
			CartFragment.mTotal.setText(String.format("$%.2f", Bypass.cart.getTotal() + Bypass.venue.getOrderSurcharge() + Double.parseDouble(CartFragment.mTip.getText().toString().replaceAll("[.]", "") ) / 100));
			CartFragment.mSurcharge.setText(String.format("$%.2f", Bypass.venue.getOrderSurcharge()));

			CartFragment.mSurchargeMeta.setVisibility(View.VISIBLE);
			CartFragment.mSubtotalMeta.setVisibility(View.VISIBLE);
		} else {
			CartFragment.mSurchargeMeta.setVisibility(View.GONE);
			CartFragment.mSubtotalMeta.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses the drawer as a single-choice picker for the item's sides. Each tap ends the choice,
	 * and the cart receives a clone of the item, so the menu's item keeps its full list of sides.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void showSides(final Items item) {
		mSlidingDrawer.setVisibility(View.VISIBLE);

		mTextHandle.setText(String.format("%s Sides", item.getName()));
		mListView.setAdapter(new ArrayAdapter<Sides>(this, android.R.layout.simple_list_item_1, item.getSides()));
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<Sides> sides = new ArrayList<Sides>();

				sides.add(item.getSides().get(position));

				Items clone = item.clone();

				clone.setSides(sides);

				// Items that also have toppings go on to the topping picker with the clone that
				// already holds its side. Only items without toppings are added to the cart here.
				if(item.getToppings() != null && !item.getToppings().isEmpty()) {
					showToppings(clone);
				} else {
					Bypass.cart.add(clone);

					// The drawer's list goes back to the venues, hideDrawer hides the drawer as on
					// the menu pages, and categories are reloaded for the current concession.
					mTextHandle.setText(String.format("%s", Bypass.venue.getName()));
					mListView.setAdapter(new ArrayAdapter<Venues>(MainActivity.this, android.R.layout.simple_list_item_1, Bypass.venues));

					mSlidingDrawer.animateClose();
					hideDrawer();
					runShowCategories(Bypass.concession.getId());
				}
			}
		});
		mSlidingDrawer.animateOpen();
	}

	/**
	 * Reuses the drawer as a multiple-choice picker for toppings, with a Confirm footer built in
	 * code. The cart receives a clone that holds only the checked toppings.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void showToppings(final Items item) {
		mSlidingDrawer.setVisibility(View.VISIBLE);

		TextView confirm = new TextView(this); {
			confirm.setText("Confirm");
			confirm.setTextColor(Color.BLACK);
			confirm.setTextSize(18);
			confirm.setCompoundDrawablePadding(8);
			confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bl_confirm, 0);
			confirm.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			confirm.setPadding(16, 8, 16, 8);
			confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked positions are list positions. The toppings are the adapter's rows 0
					// to n-1 and the footer follows them, so position i is topping i.
					SparseBooleanArray checked = mListView.getCheckedItemPositions();
					List<Toppings> toppings = new ArrayList<Toppings>();

					for(int i = 0; i < item.getToppings().size(); i++)
						if(checked.get(i, false))
							toppings.add(item.getToppings().get(i));

					Items clone = item.clone();

					clone.setToppings(toppings);

					Bypass.cart.add(clone);

					mTextHandle.setText(String.format("%s", Bypass.venue.getName()));
					// The Confirm footer and the multiple-choice mode are removed, so the next use
					// of the list does not show checkboxes or a stray button.
					mListView.removeFooterView(v);
					mListView.setAdapter(new ArrayAdapter<Venues>(MainActivity.this, android.R.layout.simple_list_item_1, Bypass.venues));
					mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

					mSlidingDrawer.animateClose();
					hideDrawer();
					runShowCategories(Bypass.concession.getId());
				}
			});
		}

		mTextHandle.setText(String.format("%s Toppings", item.getName()));
		// The footer is added before setAdapter, which list views on older platform versions
		// require.
		mListView.addFooterView(confirm);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(new ArrayAdapter<Toppings>(this, android.R.layout.simple_list_item_multiple_choice, item.getToppings()));
		// An empty listener replaces the sides or venue listener, so a tap only toggles its
		// checkbox and does not add to the cart.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
		});
		if(!mSlidingDrawer.isOpened()) { mSlidingDrawer.animateOpen(); }
	}

	/*
	 * @see com.weltavel.weltavel.fragments.SeatFragment.OnSeatInformationListener#onSectionSelected(com.weltavel.weltavel.models.Sections, android.widget.Button)
	 */
	@Override
	public void onSectionSelected(Sections section, Button button) {
		// A new section invalidates the row, the seat and the cart, and resetViewPager drops the
		// menu pages until categories load again.
		Bypass.section = section;
		Bypass.cart.clear();		
		Bypass.row = null;
		Bypass.seat = null;

		resetViewPager();

		mButtonSection = button;
	}

	/*
	 * @see com.weltavel.weltavel.fragments.SeatFragment.OnSeatInformationListener#onRowSelected(com.weltavel.weltavel.models.Rows, android.widget.Button)
	 */
	@Override
	public void onRowSelected(Rows row, Button button) {
		// A new row keeps the section but clears the seat.
		Bypass.row = row;
		Bypass.seat = null;

		mButtonRow = button;
	}

	/*
	 * @see com.weltavel.weltavel.fragments.SeatFragment.OnSeatInformationListener#onSeatSelected(java.lang.String, android.widget.Button)
	 */
	@Override
	public void onSeatSelected(String seat, Button button) {
		// Bypass.section, Bypass.row and Bypass.concession must already be set, because the prompt
		// and the branches below read them.
		Bypass.seat = seat;

		mButtonSeat = button;

		// The dialog appears only when both the section and the current concession ask for it.
		// Otherwise the pager moves to the first menu page directly, once it holds more than the
		// seat page's view.
		if(Bypass.section.needToPrompt() && Bypass.concession.needToPrompt()) {
			new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(String.format("Section %s, Row %s, Seat %s", Bypass.section.getName(), Bypass.row.getName(), Bypass.seat))
				.setMessage("Would you like to pickup your order? Or, do you want it delivered to your seat?")
				.setPositiveButton("For Delivery", new DialogInterface.OnClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delivery switches to the section's in-seat concession and marks the
						// order as in-seat.
						Bypass.isInseat = true;
						Bypass.concession = Bypass.section.getInseatConcession();

						// The move to page 1 happens only when the pager has more than one child
						// view, meaning menu pages already exist. The venue footer is taken off
						// the drawer list first.
						if(mViewPager.getChildCount() > 1) {
							mListView.removeFooterView(mFooterView);
							mViewPager.setCurrentItem(1, true);
						}

						dialog.dismiss();
					}

				})

			.setNegativeButton("For Pickup", new DialogInterface.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bypass.isInseat = false;
					Bypass.concession = Bypass.section.getConcession();
					// The pickup stand has its own menu; delivery keeps the one already loaded.
					runShowCategories(Bypass.concession.getId());

					if(mViewPager.getChildCount() > 1) {
						mListView.removeFooterView(mFooterView);
						mViewPager.setCurrentItem(1, true);
					}

					dialog.dismiss();
				}

			})

			.create().show();
		} else if(mViewPager.getChildCount() > 1) {
			mListView.removeFooterView(mFooterView);
			mViewPager.setCurrentItem(1, true);
		}

	}

	/*
	 * @see com.weltavel.weltavel.fragments.SeatFragment.OnCategoriesListener#onCategoriesUpdated(com.weltavel.weltavel.models.Category)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCategoriesUpdated(Category category) {
		// Stores the category where the menu fragments read it from, via Bypass.category.
		Bypass.category = category;
		Bypass.category.getItemsByCatalogId();

		// A list of size 1 means the first category since a reset. Pages 1 to 4 are appended in
		// the order Eat, Drink, Alcohol, Cart, which matches the page numbers used throughout this
		// class, and the adapter is told about them before the menus are filled.
		if(Bypass.mainFragments.size() == 1) {
			Bypass.mainFragments.add(Fragment.instantiate(this, EatFragment.class.getName()));
			Bypass.mainFragments.add(Fragment.instantiate(this, DrinkFragment.class.getName()));
			Bypass.mainFragments.add(Fragment.instantiate(this, AlcoholFragment.class.getName()));
			Bypass.mainFragments.add(Fragment.instantiate(this, CartFragment.class.getName()));

			mViewPager.getAdapter().notifyDataSetChanged();
			// Pages the pager hands back after a process restart were made without a category, so
			// their menus are filled here.
			Bypass.populateMenus(category);
		} else {
			Bypass.populateMenus(category);
			
			// On later loads, a merchandise concession opens MerchandiseActivity with code 14555.
			// An OK result from it jumps to the cart.
			if(Bypass.concession.isMerchandise()) { startActivityForResult(new Intent(this, MerchandiseActivity.class), 14555); }
		}
	}

	/*
	 * @see com.weltavel.weltavel.fragments.SeatFragment.OnVenuesListener#onVenuesUpdated(java.util.List, android.widget.ImageView, android.view.View, android.view.View, boolean)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onVenuesUpdated(List<Venues> venues, ImageView portrait, View oldFooter, View newFooter, boolean geo) {
		// Keeps the seat page's portrait view so that later venue loads draw into it.
		mVenuePortrait = portrait;

		// A non-empty result makes its first venue current and resets the cart, the pages and the
		// seat. An empty result offers to list all venues or to finish the screen.
		if(venues.size() > 0) {
			Bypass.clearVenue();

			Bypass.venues = venues;
			Bypass.venue = venues.get(0);
			Bypass.cart.clear();

			resetViewPager();

			resetSectionRowAndSeat();

			if(Bypass.venue.getPortraitUrl() != null && Bypass.venue.getPortraitUrl().length() > 0)
				new LazyLoader(MainActivity.this).loadImage(mVenuePortrait, "https://venues.example" + Bypass.venue.getPortraitUrl(), 480);
			else {
				int random = new Random().nextInt(stadiums.length);
				mVenuePortrait.setImageResource(stadiums[random]);
			}

			mTextHandle.setText(String.format("@ %s", Bypass.venue.getName()));

			// The previous footer is removed and the new one is added only when the list has none
			// left, so at most one footer shows. mFooterView then tracks it.
			mListView.removeFooterView(oldFooter);

			if(mListView.getFooterViewsCount() == 0) {
				mListView.addFooterView(newFooter, null, true);
				mFooterView = newFooter;
			}

			mListView.setAdapter(new VenuesArrayAdapter(this, venues));

		} else {
			new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(String.format("No Locations in Your Area"))
				.setMessage("Would you like to view all of our participating locations?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						runShowAllVenues();
						dialog.dismiss();
					}

				})
	
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.dismiss();
					}
	
				})

			.create().show();
		}
	}

	/**
	 * The old venue's section, row and seat are dropped and the seat buttons return to their hint
	 * text. Buttons not yet chosen are still null and are skipped.
	 */
	private void resetSectionRowAndSeat() {
		Bypass.section = null;
		Bypass.row = null;
		Bypass.seat = null;
		if(mButtonSection != null) { mButtonSection.setText(getResources().getString(R.string.bl_hint_section)); }
		if(mButtonRow != null) { mButtonRow.setText(getResources().getString(R.string.bl_hint_row)); }
		if(mButtonSeat != null) { mButtonSeat.setText(getResources().getString(R.string.bl_hint_seat)); }
	}
	
	/*
	 * @see com.weltavel.weltavel.fragments.SeatFragment.OnVenuesListener#onVenueUpdated(com.weltavel.weltavel.models.Venues, android.widget.ImageView)
	 */
	@Override
	public void onVenueUpdated(Venues venue, ImageView portrait) {
		Bypass.venue = venue;
		Bypass.cart.clear();

		resetViewPager();

		resetSectionRowAndSeat();

		mVenuePortrait = portrait;

		if(Bypass.venue.getPortraitUrl() != null && Bypass.venue.getPortraitUrl().length() > 0)
			new LazyLoader(this).loadImage(mVenuePortrait, "https://venues.example" + Bypass.venue.getPortraitUrl(), 480);
		else {
			int random = new Random().nextInt(stadiums.length);
			mVenuePortrait.setImageResource(stadiums[random]);
		}
	}
	
	/**
	 * The drawer goes, as on the menu pages; page 0 puts the venue list back.
	 */
	@SuppressWarnings("deprecation")
	private void hideDrawer() {
		if(mSlidingDrawer.getVisibility() == View.VISIBLE) {
			mSlidingDrawer.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.hide_drawer));
			mSlidingDrawer.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes every page after the seat page so the pager starts fresh
	 */
	@SuppressWarnings("deprecation")
	private void resetViewPager() {
		// More than one entry means all five pages are present. Removing from index 4 down to 1
		// keeps each index valid as the list shrinks; removing index 1 first would shift the cart
		// to index 3, and remove(4) would then throw.
		if(Bypass.mainFragments.size() > 1) {
			//clear out all fragments after 0 to reset the pager
			Bypass.mainFragments.remove(4);
			Bypass.mainFragments.remove(3);
			Bypass.mainFragments.remove(2);
			Bypass.mainFragments.remove(1);

			mViewPager.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * At most one venue load is pending at a time. A null result leaves the current venue as it
	 * is. The field is cleared on both result and cancel, so the next call can start a new load.
	 */
	private void runIndexVenues(String venue) { 
		if(mIndexVenues == null) { 
			mIndexVenues = new IndexVenues(venue, new IndexVenues.OnResultListener() {

				@Override
				public void onPreExecute() { }

				@Override
				public void onPostExecute(Venues venue) {

					if(venue != null) {
						Bypass.venue = venue;
						// The loaded venue's concessions replace Bypass.concessions before
						// onVenueUpdated resets the cart, the pages and the seat.
						Bypass.concessions = venue.getConcessions();

						onVenueUpdated(venue, mVenuePortrait);
					}

					mIndexVenues = null;
				}

				@Override
				public void onCancelled() { 
					mIndexVenues = null;
				}
			});
		}
	}
	
	@SuppressWarnings("deprecation")
	private void applyPartnerCustomizations() {
		// A set VENUE_ID marks a build fixed to one venue. It hides the venue drawer and restyles
		// the action bar, the handle, the backgrounds, the pager strip and every settings entry.
		if(Bypass.VENUE_ID != null) {
			mSlidingDrawer.setVisibility(View.GONE);

			Bypass.applyActionBarCustomizations(this, mActionBar);
			Bypass.applyFooterCustomizations(mTextHandle);
			Bypass.applyMainBackgroundCustomizations(this, mMainBackground);
			Bypass.applyPagerStripCustomizations(this, mPagerStrip, mIndicator);
			Bypass.applySettingsBackgroundCustomizations(this, mSettingsBackground);
			Bypass.applySettingsHeadersCustomizations(mAccountHeader, mContactHeader, mAboutHeader);
			Bypass.applySettingsSubHeadersCustomizations(mLogout, mAccount, mSupport, mFeedback, mCards, mHistory, mAbout, mFaq, mTerms, mVersion, mLogin, mSignup);
		}
	}

	private void runLastKnownLocation() {
		// When Bypass.isGPSAvailable is false, the user may list all venues instead or leave the
		// screen.
		if(!Bypass.isGPSAvailable(this)) {
			new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(String.format("Location Services Disabled"))
			.setMessage("Would you like to view all of our participating locations?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					runShowAllVenues();
					dialog.dismiss();
				}

			})

			.setNegativeButton("No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					dialog.dismiss();
				}

			})

			.create().show();
		} else { 
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE); 
			mLastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			
			// A GPS fix younger than MINUTES is reused at once. For example, a fix 120000 ms old
			// is below 300000 and is reused. An older or missing fix asks the network provider for
			// updates at least SECONDS apart, with no minimum distance.
			if(mLastKnown != null && ((System.currentTimeMillis() - mLastKnown.getTime()) < MINUTES))
				runShowGeoVenues(mLastKnown);
			else
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, SECONDS, 0, mCoarse); 
		} 
	}
	
	/**
	 * A one-shot listener: the first network fix unregisters it and then starts the geo venue
	 * search, so each request produces at most one search.
	 */
	private LocationListener mCoarse = new LocationListener() { 
		@Override
		public void onLocationChanged(Location location) {
			mLocationManager.removeUpdates(mCoarse); runShowGeoVenues(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onProviderDisabled(String provider) { }
	}; 
	
	/**
	 * Shows a cancelable progress dialog while the categories load. Cancelling the dialog cancels
	 * the request, and both outcomes dismiss the dialog and clear mShowCategory. A null category
	 * leaves the menus unchanged.
	 */
	private void runShowCategories(String concession) {
		if(mShowCategory == null) {
			mShowCategory = new Category.ShowCategory(concession, new Category.ShowCategory.OnResultListener() {

				// Each load creates a new listener, so each load holds its own dialog.
				private ProgressDialog loading;

				@SuppressWarnings("deprecation")
				@Override
				public void onPreExecute() {
					loading = ProgressDialog.show(MainActivity.this, "", "Loading. Please wait...", true, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) { 
							mShowCategory.cancel(true); 
						}
					});
				}

				@Override
				public void onPostExecute(Category category) {
					if(category != null) {
						onCategoriesUpdated(category);
					}

					loading.dismiss();
					mShowCategory = null;
				}

				@Override
				public void onCancelled() { 
					loading.dismiss();
					mShowCategory = null; 
				}
			});
		}
	}
	
	/**
	 * Lists every participating venue. The old footer is remembered before the all-venues footer
	 * replaces it, so onVenuesUpdated can detach it; the first venue's details are then loaded.
	 */
	private void runShowAllVenues() {
		if(mShowVenues == null) {
			mShowVenues = new Venues.ShowVenues(this, new Venues.ShowVenues.OnResultListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onPreExecute() { }

				@Override
				public void onPostExecute(List<Venues> venues) {

					if(venues != null) {
						final View oldFooter = mFooterView;

						mFooterView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bl_venue_list_all_footer, null, false);
						// The all-venues footer switches back to a location search; the geo footer
						// switches to the full list.
						mFooterView.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { runLastKnownLocation(); } });

						onVenuesUpdated(venues, mVenuePortrait, oldFooter, mFooterView, false);
						runIndexVenues(Bypass.venue.getId());
					}

					mShowVenues = null;
				}

				@Override
				public void onCancelled() { 
					mShowVenues = null; 
				}
			});
		}
	}
	
	/**
	 * Searches venues near the given location and swaps in the geo footer, whose tap lists all
	 * venues. The two footers switch between the two searches.
	 */
	private void runShowGeoVenues(Location location) {
		if(mShowVenues == null) {
			mShowVenues = new Venues.ShowVenues(this, location, new Venues.ShowVenues.OnResultListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onPreExecute() { }

				@Override
				public void onPostExecute(List<Venues> venues) {

					if(venues != null) {
						final View oldFooter = mFooterView;

						mFooterView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bl_venue_list_geo_footer, null, false);
						mFooterView.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { runShowAllVenues(); } });

						onVenuesUpdated(venues, mVenuePortrait, oldFooter, mFooterView, true);
						// An empty result only asks to list all venues; there is no venue to load.
						if(venues.size() > 0) { runIndexVenues(Bypass.venue.getId()); }
					}

					// mShowVenues is cleared even when the result is null, so a failed search does
					// not block the next one.
					mShowVenues = null;
				}

				@Override
				public void onCancelled() { 
					mShowVenues = null; 
				}
			});
		}
	}
	
}
