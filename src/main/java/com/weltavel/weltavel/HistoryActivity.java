package com.weltavel.weltavel;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.weltavel.weltavel.fragments.ListFragment;
import com.weltavel.weltavel.models.Receipts;
import com.weltavel.weltavel.models.Users;

/**
 * Lists the user's past orders; choosing one shows its details. Refresh is handled by the list
 * fragment.
 */
public class HistoryActivity extends BypassActivity implements ListFragment.OnReceiptSelectedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bl_list_activity);
		setTitle("History");

		// The list loads the history of Bypass.user.
		if (Bypass.user == null)
			Bypass.user = Users.fromJson(getSharedPreferences("WeltaVel", MODE_PRIVATE).getString("user", null));

		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putInt("type", 1);

			getSupportFragmentManager().beginTransaction()
				.add(R.id.bl_container, Fragment.instantiate(this, ListFragment.class.getName(), arguments))
				.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.bl_history, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onReceiptSelected(Receipts receipt) {
		new AlertDialog.Builder(this)
			.setTitle(String.format("Order ID: %s", receipt.getFriendlyId()))
			.setMessage(String.format("%s\nTotal: $%.2f\nWait time: %d minutes",
					receipt.getConcession() != null ? receipt.getConcession().getName() : "",
					receipt.getTotal(),
					receipt.getWaitTime()))
			.setPositiveButton("OK", null)
			.show();
	}
}
