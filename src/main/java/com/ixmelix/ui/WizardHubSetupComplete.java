package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * Last step of the hub setup wizard. Done ends the wizard: the status becomes HUB_ADDED, on which
 * the wizard screens close, and the new house's favorites open in a fresh task, so Back no longer
 * leads into the wizard or the login.
 */
public class WizardHubSetupComplete extends ChildActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wizard_hub_setup_complete, true);
		
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TheApp theApp = (TheApp)getApplication();
				theApp.trackEvent("HUB-SETUP", "Complete");
				// The status is set before leaving, so the wizard screens see HUB_ADDED and close.
				theApp.setWizardStatus(WizardStatus.HUB_ADDED);
				
				Intent intent = new Intent(WizardHubSetupComplete.this, ViewFavorites.class);
				// CLEAR_TASK empties the back stack, so Back from the favorites leaves the app.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
	}
}
