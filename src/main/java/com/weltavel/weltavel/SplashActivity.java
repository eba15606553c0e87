/*
 * Shows a splash screen and, on each resume, runs runVersionCheck, whose Versions.Get result goes
 * to checkVersion. checkVersion either blocks with an update dialog or starts a timer that opens
 * MainActivity after three seconds. A failed check also starts the timer, so the app still moves
 * on, and pausing cancels the timer.
 */
package com.weltavel.weltavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.weltavel.weltavel.models.Versions;

public class SplashActivity extends Activity {
	
	/**
	 * Splash length in milliseconds before MainActivity opens.
	 */
	private static final long DURATION = 3000;
	
	private CountDownTimer mTimer;
	private Versions.Get mGet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bl_splash);
		
		// The timer fires once. onFinish opens MainActivity with CLEAR_TOP and closes the splash, so
		// Back on the main screen leaves the app; ticks are ignored.
		mTimer = new CountDownTimer(DURATION, 1000) {
			
			@Override
			public void onFinish() {
				cancel();
				startActivity(new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
			
			@Override
			public void onTick(long millisUntilFinished) { }
		};
	}
	
	/**
	 * Empty, so Back does nothing while the splash is shown.
	 */
	@Override
	public void onBackPressed() { }
	
	@Override
	public void onResume() {
		// The check runs on every resume and onPause cancels the timer, so coming back to the
		// splash repeats the check and the full countdown.
		runVersionCheck();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (mTimer != null)
			mTimer.cancel();
		
		super.onPause();
	}
	
	private void checkVersion(Versions versions) throws Exception {
		// An update is forced only when the server sends a nonzero version code, marks it required
		// with 1, and that code is above the installed one. For example, server 12 against
		// installed 10 shows the dialog, while a server code of 0 always goes on to the timer.
		if (versions.getVersion().getVersionCode() != 0 && 
			versions.getVersion().requiresUpdate() == 1 && 
			versions.getVersion().getVersionCode() > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
			
			new AlertDialog.Builder(this).setTitle("Update Required")
									  	 .setMessage(getApplicationContext().getString(R.string.bl_update_required))
									  	 .setCancelable(true)
									  	 .setPositiveButton("Update", new DialogInterface.OnClickListener() {
										  	 @Override
										  	 public void onClick(DialogInterface dialog, int id) {
										  		 dialog.dismiss();
										  		 // Opens the store listing through the market scheme;
										  		 // no timer runs in this branch, so the splash stays
										  		 // behind it.
										  		 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.weltavel.weltavel")));
										  	 }
										 })
										 .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
										  	 @Override
										  	 public void onClick(DialogInterface dialog, int id) {
										  		 dialog.dismiss();
										  		 finish();
										  	 }
										 })
										 .setOnCancelListener(new DialogInterface.OnCancelListener() {
											 @Override
											 public void onCancel(DialogInterface dialog) {
												 dialog.dismiss();
												 // Cancelling the dialog exits just like the Exit
												 // button does.
												 finish();
											 }
										})
										.create().show();
		}
		else
			mTimer.start();
	}
	
	private void runVersionCheck() {
		if (mGet == null)
			mGet = new Versions.Get(new Versions.Get.OnResultListener() {
				
				@Override
				public void onPreExecute() { }
				
				@Override
				public void onPostExecute(Versions versions) {
					try {
						checkVersion(versions);
					} catch (Exception e) {
						e.printStackTrace();
						mTimer.start();
					}
					
					mGet = null;
				}
				
				@Override
				public void onCancelled() {
					mGet = null;
				}
			});
	}
}
