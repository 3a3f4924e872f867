/*
 * Offers three ways on after port forwarding failed: return RESULT_OK to the caller, open manual
 * port-forward setup, or go on to WizardHubConfigured. The last two log an event and pass the
 * hubiid extra along. The screen closes itself after a child returns once the wizard status shows
 * the flow has ended or the hub was added.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

public class WizardHubPortForwardError2 extends ChildActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wizard_hub_setup_port_failed2, true);
		
		findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In WizardHubFoundMultiple, a RESULT_OK on any request other than 101 opens
				// WizardHubConfigured.
				WizardHubPortForwardError2.this.setResult(RESULT_OK);
				WizardHubPortForwardError2.this.finish();
			}
		});
		
		findViewById(R.id.btnManualSetup).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((TheApp)getApplication()).trackEvent("HUB-SETUP", "Manual");
				Intent intent = new Intent(WizardHubPortForwardError2.this, WizardManualPortForward.class);
				intent.putExtra("hubiid", getIntent().getStringExtra("hubiid"));
				startActivityForResult(intent, 0);
			}
		});
		
		findViewById(R.id.btnLater).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((TheApp)getApplication()).trackEvent("HUB-SETUP", "Proceed (No UPnP)");
				Intent intent = new Intent(WizardHubPortForwardError2.this, WizardHubConfigured.class);
				intent.putExtra("hubiid", getIntent().getStringExtra("hubiid"));
				startActivityForResult(intent, 0);
			}
		});
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Read on return from either child screen, whatever its result code; any status other than
		// EXIT or HUB_ADDED keeps this screen open.
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		if((wizStatus == WizardStatus.EXIT)||(wizStatus == WizardStatus.HUB_ADDED)){
			this.finish();
			}
	}

}
