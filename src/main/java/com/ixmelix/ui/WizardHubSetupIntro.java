package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmelix.TheApp;
import com.ixmelix.UserAccount;
import com.ixmelix.ixmelix3.R;

/**
 * First step of the hub setup wizard, opened by LoginActivity when the account has no hub: leads
 * on to the hub search with the account ("acct").
 */
public class WizardHubSetupIntro extends ChildActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_hub_setup_intro, true);

		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).trackEvent("HUB-SETUP", "Search");
				Intent intent = new Intent(WizardHubSetupIntro.this, WizardHubSearch.class);
				// If the incoming intent has no "acct" extra, null is passed on to the search.
				UserAccount acct = getIntent().getParcelableExtra("acct");
				intent.putExtra("acct", acct);
				// Request code 0 is never checked; onActivityResult goes only by the wizard status
				// that the later steps set.
				startActivityForResult(intent, 0);
			}
		});

		findViewById(R.id.btnLater).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Later closes only this screen and leaves the wizard status as it was.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TheApp)getApplication()).tackPage("/HubSetupIntro");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the wizard ended (1) or the hub was added (7)
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.HUB_ADDED) {
			finish();
		}
	}
}
