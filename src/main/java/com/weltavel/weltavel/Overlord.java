package com.weltavel.weltavel;

import android.app.Application;

public class Overlord extends Application {
    
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity starts, so Bypass state exists before screens read it.
        Bypass.initialize();
    }
}
