package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * Hub setup wizard step for a router that would not forward the hub's port by UPnP: the steps to
 * forward it by hand in the router's own settings, with the hub's address and port filled in.
 * Next goes on to WizardHubConfigured.
 */
public class WizardManualPortForward extends ChildActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wizard_manual_port_forward, true);
		
		final String hubIID = getIntent().getStringExtra("hubiid");
		// The house must be found for this id, because the text below reads its fields. house.port
		// goes into %d twice, so it has to stay an integer type, or String.format throws.
		House house = Account.getInstance().getHouse(hubIID);
		
		((TextView)findViewById(R.id.stepsText)).setText(String.format(
				"1. On a computer on your home network, open your router's settings page (usually at the address of your gateway, %s).\n\n"
				+ "2. Find the port forwarding section (also called virtual servers or applications).\n\n"
				+ "3. Add a rule forwarding TCP port %d to %s, port %d.\n\n"
				+ "4. Save the settings, then tap Next.",
				house.gateway, house.port, house.IP, house.port));
		
		findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((TheApp)getApplication()).trackEvent("HUB-SETUP", "Manual Port Forward Done");
				Intent intent = new Intent(WizardManualPortForward.this, WizardHubConfigured.class);
				// The same hub id goes on so that WizardHubConfigured reads the same house.
				intent.putExtra("hubiid", hubIID);
				startActivityForResult(intent, 0);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Closes once the wizard has ended (status 1 or 7), as the screen under it does.
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		if ((wizStatus == WizardStatus.EXIT) || (wizStatus == WizardStatus.HUB_ADDED))
			finish();
	}
}
