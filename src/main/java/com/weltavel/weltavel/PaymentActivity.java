package com.weltavel.weltavel;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.weltavel.weltavel.fragments.DatePickerFragment;
import com.weltavel.weltavel.helpers.CreditCardNumberFormattingTextWatcher;
import com.weltavel.weltavel.models.Cards;
import com.weltavel.weltavel.models.Users;

import java.util.Calendar;
import java.util.List;

import org.json.JSONStringer;

/**
 * Collects card details and sends them as JSON. On success it stores the new card in the saved
 * user and returns RESULT_OK.
 */
public class PaymentActivity extends SherlockFragmentActivity implements DatePickerFragment.OnDateSelectedListener {

    private ActionBar mActionBar;

    private ImageButton mButtonAddCard;

    /* Input Elements */
    private EditText mName;
    private EditText mNumber;
    private EditText mExpiration;
    private EditText mSecurity;

    private Users.CreateCard mCreateCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_payment);
        setTitle("Add Credit Card");

        mActionBar = getSupportActionBar();
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bl_actionbar_settings_background));
        mActionBar.setDisplayShowHomeEnabled(false);

        mName = (EditText) findViewById(R.id.bl_name);
        mNumber = (EditText) findViewById(R.id.bl_number);
        mNumber.addTextChangedListener(new CreditCardNumberFormattingTextWatcher());
        mSecurity = (EditText) findViewById(R.id.bl_security);
        mExpiration = (EditText) findViewById(R.id.bl_expiration);
        mExpiration.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The picker opens only on release, so one tap opens one picker. Returning false
                // leaves the event to the EditText as well.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePickerDialog();
                }

                return false;
            }
        });
        // Defaults to the current month as MM/YYYY. Calendar.MONTH is zero-based, hence the +1. In
        // March 2025 this shows "03/2025".
        mExpiration.setText(String.format("%02d/%02d", Calendar.getInstance().get(Calendar.MONTH)+1, Calendar.getInstance().get(Calendar.YEAR)));

        mButtonAddCard = (ImageButton) findViewById(R.id.bl_add_card);
        mButtonAddCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only name and number are required here. The security code is not checked.
                if (isFormFilledOutForCreditCard()) { // is form filled out properly?
                    if (isValidExpiration(mExpiration.getText().toString())) {
                        try {
                            // The number keeps digits only, so "4111 1111" is sent as "41111111".
                            // An expiration of "07/2025" splits into month "07" and year "2025".
                            // Any failure while building the JSON is only logged.
                            JSONStringer credit_card = new JSONStringer().object().key("credit_card").object().key("number")
                                    .value(mNumber.getText().toString().replaceAll("[^0-9]", "")).key("name").value(mName.getText().toString())
                                    .key("expiration_month").value(mExpiration.getText().toString().split("/{1}")[0])
                                    .key("expiration_year").value(mExpiration.getText().toString().split("/{1}")[1]).key("security_code")
                                    .value(mSecurity.getText().toString()).key("processor").value("Braintree").endObject().endObject();

                            submitCardCredentials(Bypass.user.getId(), getSharedPreferences("WeltaVel", Context.MODE_PRIVATE).getString("token", null), credit_card.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Invalid expiration date...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Fill out form to continue...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean isFormFilledOutForCreditCard() {
        return mName.getText().toString().length() > 0 && mNumber.getText().toString().length() > 0;
    }

    /**
     * Compares year and month as one number. In July 2025, now is 202507: "08/2025" gives 202508
     * and passes, while "07/2025" gives 202507 and fails, so the current month is rejected. A
     * missing slash or a non-numeric part returns false.
     */
    private boolean isValidExpiration(String expiration) {
        Calendar cal = Calendar.getInstance();
        try {
            int now = Integer.parseInt(String.format("%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1));
            int card = Integer.parseInt(String.format("%02d%02d", Integer.parseInt(expiration.split("/{1}")[1]), Integer.parseInt(expiration.split("/{1}")[0])));
            return card > now ? true : false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Appends the card to the user stored under "user" and updates Bypass.user and Bypass.card.
     * Returns whether the write succeeded.
     */
    private boolean saveCard(Cards card) {
        Users user = Users.fromJson(getSharedPreferences("WeltaVel", Context.MODE_PRIVATE).getString("user", null));
        
        List<Cards> cards = user.getCards();
        cards.add(card);
        user.setCards(cards);
        
        Bypass.user = user;
        Bypass.card = card;

        return getSharedPreferences("WeltaVel", Context.MODE_PRIVATE).edit().putString("user", user.toJson()).commit();
    }

    private void submitCardCredentials(String user, String token, String json) {
        // While a request exists, further taps are ignored. Both callbacks reset it so a new
        // attempt can start.
        if (mCreateCard == null) {
            mCreateCard = new Users.CreateCard(this, user, token, json, new Users.CreateCard.OnResultListener() {

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(Cards card) {
                    if (card != null) {
                        // Success needs both an empty error list and a successful local save.
                        // Otherwise the errors are shown joined by spaces.
                        if (card.getErrors().size() == 0 && saveCard(card)) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), Bypass.stringify(card.getErrors(), " "), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Oops...", Toast.LENGTH_SHORT).show();
                    }

                    mCreateCard = null;
                }

                @Override
                public void onCancelled() {
                    mCreateCard = null;
                }
            });
        }
    }

    public void showDatePickerDialog() {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.show(getSupportFragmentManager(), "date_picker_dialog");
    }

    @Override
    public void onDateSelected(int year, int month) {
        // Keeps the MM/YYYY shape that the submit path and isValidExpiration split on "/".
        mExpiration.setText(String.format("%02d/%d", month, year));
    }
}
