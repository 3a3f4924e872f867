package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * The licence agreement a new user must accept before logging in. Accepting is saved with the
 * app's settings, so later runs go straight on to the login screen.
 */
public class EulaActivity extends ChildActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.eula, true);

		if (((TheApp)getApplication()).isEulaAccepted()) {
			showLogin();
			return;
		}

		findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TheApp theApp = (TheApp)getApplication();
				theApp.trackEvent("EULA", "Accepted");
				theApp.setEulaAccepted(true);
				theApp.saveSettingsToLocal();
				showLogin();
			}
		});

		findViewById(R.id.btnDecline).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).trackEvent("EULA", "Declined");
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TheApp)getApplication()).tackPage("/Eula");
	}

	private void showLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
