package com.weltavel.weltavel;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

public class OverlayActivity extends SherlockActivity {

    
    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_overlay);

        mActionBar = getSupportActionBar();
        mActionBar.hide();
        
        LinearLayout overlay = ((LinearLayout) findViewById(R.id.bl_overlay));
        overlay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the "initial" flag is stored before the screen
                // closes.
                getSharedPreferences("WeltaVel", MODE_PRIVATE).edit().putBoolean("initial", false).commit();

                finish();
            }
        });
    }
    
    /**
     * Back is ignored. Tapping the overlay is the only way to leave this screen.
     */
    @Override
    public void onBackPressed() {}
}
