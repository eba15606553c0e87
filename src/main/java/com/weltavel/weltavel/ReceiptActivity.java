package com.weltavel.weltavel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.weltavel.helpers.CartsArrayAdapter;
import com.weltavel.weltavel.models.Users;
import com.weltavel.weltavel.models.Venues;

/**
 * Shows the finished order from Bypass.receipt, with its items and a totals footer.
 */
public class ReceiptActivity extends SherlockActivity {

    private ActionBar mActionBar;

    private TextView mPrompt;
    private TextView mName;
    private TextView mNumber;

    private View mMeta;

    private LinearLayout mSubtotalMeta;
    private TextView mSubtotal;

    private LinearLayout mSurchargeMeta;
    private TextView mSurcharge;

    private LinearLayout mTipMeta;
    private TextView mTip;

    private LinearLayout mCreditMeta;
    private TextView mCredits;

    private TextView mTotal;

    private ListView mListView;

    private ImageButton mButtonTweet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_receipt);
        setTitle("Receipt");

        mActionBar = getSupportActionBar();
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bl_actionbar_settings_background));
        mActionBar.setDisplayShowHomeEnabled(false);

        // The totals block is inflated without a parent because it is attached later as a list
        // footer.
        mMeta = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bl_total_footer, null, false);

        mSubtotalMeta = (LinearLayout) mMeta.findViewById(R.id.bl_subtotal_meta);
        // The subtotal row shows only when it differs from the total. The surcharge, tip and
        // credit rows below show only when above zero.
        mSubtotalMeta.setVisibility(Bypass.receipt.getSubtotal() != Bypass.receipt.getTotal() ? View.VISIBLE : View.GONE);

        mSurchargeMeta = (LinearLayout) mMeta.findViewById(R.id.bl_surcharge_meta);
        mSurchargeMeta.setVisibility(Bypass.receipt.getSurcharge() > 0d ? View.VISIBLE : View.GONE);

        mTipMeta = (LinearLayout) mMeta.findViewById(R.id.bl_tip_meta);
        mTipMeta.setVisibility(Bypass.receipt.getTip() > 0d ? View.VISIBLE : View.GONE);

        mCreditMeta = (LinearLayout) mMeta.findViewById(R.id.bl_credit_meta);
        mCreditMeta.setVisibility(Bypass.receipt.getCreditUsed() > 0d ? View.VISIBLE : View.GONE);
                      
        mButtonTweet = (ImageButton) findViewById(R.id.bl_tweet);
        mButtonTweet.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The blurb resource is a format string filled with the venue's teams joined by ",
                // ". It is then URL-encoded as the text parameter of the tweet intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        String.format("https://twitter.com/intent/tweet?text=%s", 
                                        Uri.encode(String.format(
                                            getResources().getString(R.string.bl_twitter_blurb), 
                                                Bypass.stringify(Bypass.venue.getTeams(), ", ")))))));
                        
            }
        });
        
        mPrompt = (TextView) findViewById(R.id.bl_prompt);
        // In-seat orders name the section, row and seat. Pick-up orders name the concession and
        // its description.
        mPrompt.setText(Bypass.receipt.isInseat() ? String.format("Your order will be delivered to your seat (Section %s, Row %s, Seat %s) in approximately %s minutes.", Bypass.section.getName(), Bypass.row.getName(), Bypass.seat, Bypass.receipt.getWaitTime()) : String.format("Your order will be ready for pick-up in about %s minutes at %s, %s.", Bypass.receipt.getWaitTime(), Bypass.receipt.getConcession().getName(), Bypass.receipt.getConcession().getDescription()));

        mName = (TextView) findViewById(R.id.bl_name);
        mName.setText(Bypass.receipt.getName());
        
        mNumber = (TextView) findViewById(R.id.bl_number);
        mNumber.setText(String.format("Order ID: %s", Bypass.receipt.getFriendlyId()));

        mSubtotal = (TextView) mMeta.findViewById(R.id.bl_subtotal);
        mSubtotal.setText(String.format("$%.2f", Bypass.receipt.getSubtotal()));

        mSurcharge = (TextView) mMeta.findViewById(R.id.bl_surcharge);
        mSurcharge.setText(String.format("$%.2f", Bypass.receipt.getSurcharge()));

        mTip = (TextView) mMeta.findViewById(R.id.bl_tip);
        mTip.setText(String.format("$%.2f", Bypass.receipt.getTip()));

        mCredits = (TextView) mMeta.findViewById(R.id.bl_credit);
        mCredits.setText(String.format("$%.2f", Bypass.receipt.getCreditUsed()));

        mTotal = (TextView) mMeta.findViewById(R.id.bl_total);
        mTotal.setText(String.format("$%.2f", Bypass.receipt.getTotal()));

        mListView = (ListView) findViewById(R.id.bl_items);
        // The footer is added before setAdapter, which older ListView versions require. Passing
        // false keeps the footer from being selectable.
        mListView.addFooterView(mMeta, null, false);
        mListView.setAdapter(new CartsArrayAdapter(this, Bypass.cart.getItems()));

        // Stores the user returned by Users.updateAvailableCredits for the credit used on this
        // order, once: not on each return to the receipt, nor when the screen is made again.
        if (savedInstanceState == null && Bypass.receipt.getCreditUsed() > 0d) {
            saveUserCredits(Bypass.venue, Bypass.user, Bypass.receipt.getCreditUsed());
        }
    }
    
    @Override
    public void onResume() {        
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {        
        // Back does not return into the order flow. Saved main fragments are dropped, and
        // MainActivity is brought forward with CLEAR_TOP, which closes the activities above it.
        Bypass.mainFragments.clear();
        
        setResult(RESULT_OK);
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.bl_receipt, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        // Done returns RESULT_OK but, unlike back, leaves the main fragments and the back stack as
        // they are.
        if (item.getItemId() == R.id.menu_done) {
            setResult(RESULT_OK);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    
    private boolean saveUserCredits(Venues venue, Users user, double quantity) {
        return getSharedPreferences("WeltaVel", MODE_PRIVATE).edit().putString("user", Users.updateAvailableCredits(venue, user, quantity).toJson()).commit();
    }
}
