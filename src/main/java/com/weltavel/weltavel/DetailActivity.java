package com.weltavel.weltavel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.weltavel.weltavel.helpers.LazyLoader;
import com.weltavel.weltavel.models.Carts;
import com.weltavel.weltavel.models.Items;

/**
 * Shows the product in Bypass.item and mirrors the cart count in the action bar badge. The caller
 * learns the outcome only through setResult.
 */
public class DetailActivity extends SherlockActivity implements Carts.OnCartsListener {

    private ActionBar mActionBar;

    private LazyLoader mLoader;

    private RelativeLayout mCartIndicator;
    private LinearLayout mCartSeal;

    private TextView mQuantity;
    
    private ImageView mProductImage;

    private TextView mProductName;
    private TextView mProductPrice;
    private TextView mProductDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_detail);

        // Registers this screen for cart callbacks so the badge follows adds, removes and clears.
        Bypass.cart.setOnCartsMerchandiseListener(this);

        mLoader = new LazyLoader(this);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setIcon(R.drawable.bl_done);

        mProductImage = (ImageView)findViewById(R.id.bl_logo);
        mProductName = (TextView)findViewById(R.id.bl_name);
        mProductPrice = (TextView)findViewById(R.id.bl_price);
        mProductDescription = (TextView)findViewById(R.id.bl_description);
    }

    @Override
    public void onResume() {
        // Fields are filled in onResume rather than onCreate, so a different Bypass.item shows
        // when the screen comes back. A price of 4.5 shows as "$4.50".
        mProductName.setText(String.valueOf(Bypass.item.getName()));
        mProductPrice.setText(String.format("$%.2f", Bypass.item.getPrice()));
        mProductDescription.setText(String.valueOf(Bypass.item.getDescription()));

        mLoader.loadImage(mProductImage, Bypass.item.getImageUrl(), 320);

        super.onResume();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.bl_merchandise, menu);
        
        // The cart entry uses an action view, so its taps reach this listener and not
        // onOptionsItemSelected. Both paths return RESULT_OK.
        mCartIndicator = (RelativeLayout) menu.findItem(R.id.menu_cart).getActionView().findViewById(R.id.menu_cart);
        mCartIndicator.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        mCartSeal = (LinearLayout) menu.findItem(R.id.menu_cart).getActionView().findViewById(R.id.bl_cart_seal);
        mQuantity = (TextView) menu.findItem(R.id.menu_cart).getActionView().findViewById(R.id.bl_cart_quantity);
        // The badge starts from what is already in the cart; the listener keeps it in step after.
        mQuantity.setText(String.valueOf(Bypass.cart.getCount()));
        mCartSeal.setVisibility(Bypass.cart.getCount() == 0 ? View.GONE : View.VISIBLE);
        
        return super.onCreateOptionsMenu(menu);
    }
       
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        if (item.getItemId() == R.id.menu_cart) {
            setResult(RESULT_OK);
            finish();
        }
        
        // Done, or the home icon that shows it, closes without choosing the cart, so the caller
        // sees RESULT_CANCELED.
        if (item.getItemId() == R.id.menu_done || item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void itemAdded(Items item) {
        mQuantity.setText(String.valueOf(Bypass.cart.getCount()));
        mCartSeal.setVisibility(View.VISIBLE);
    }

    @Override
    public void itemRemoved(Items item) {
        mQuantity.setText(String.valueOf(Bypass.cart.getCount()));
        // The seal hides once the count falls to zero and shows for any positive count.
        mCartSeal.setVisibility(Bypass.cart.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void cleared() {
        // A cleared cart always means zero, so the count is not read back from the cart.
        mQuantity.setText(String.valueOf(0));
        mCartSeal.setVisibility(View.GONE);
    }

    @Override
    public void showToppings(Items item) {
    }

    @Override
    public void showSides(Items item) {
    }
}
