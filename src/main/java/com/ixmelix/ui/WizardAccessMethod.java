package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.ixmelix.CommException;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.PortForwardSetup;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * Hub setup wizard step for a first-generation hub: the user picks access from home only, which
 * goes straight on to WizardHubConfigured, or access from anywhere, which first has the router
 * forward the hub's port by UPnP. When the router refuses, WizardHubPortForwardError2 offers to
 * retry (done here), to set the router up by hand, or to go on without it.
 */
public class WizardAccessMethod extends ChildActivity {
	
	private String hubIID;
	private boolean skipReset;
	private House house;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_access_method, true);
		
		hubIID = getIntent().getStringExtra("hubiid");
		// skipReset is passed on to WizardHubConfigured, but a port change during forwarding turns
		// it off.
		skipReset = getIntent().getBooleanExtra("skipReset", false);
		house = Account.getInstance().getHouse(hubIID);
		
		findViewById(R.id.btnLocal).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((TheApp)getApplication()).trackEvent("HUB-SETUP", "Local Access");
				toHubConfigured();
			}
		});
		
		findViewById(R.id.btnRemote).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((TheApp)getApplication()).trackEvent("HUB-SETUP", "Remote Access");
				startPortForward();
			}
		});
	}
	
	private void toHubConfigured() {
		Intent intent = new Intent(this, WizardHubConfigured.class);
		intent.putExtra("hubiid", hubIID);
		intent.putExtra("skipReset", skipReset);
		// Request 0: when it returns, only the wizard status decides whether this screen closes.
		startActivityForResult(intent, 0);
	}
	
	@SuppressLint("NewApi")
	private void startPortForward() {
		// Runs on the pool executor, so it does not wait behind tasks queued with execute().
		new PortForwardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Once the wizard has ended (status 1 or 7) this screen closes too, and result 1 closes
		// WizardHubSearch under it. Retry on the port forward error screen (request 1) comes back
		// as RESULT_OK.
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.HUB_ADDED) {
			setResult(1);
			finish();
		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			startPortForward();
		}
	}
	
	/** Returns the port the router forwards to the hub, or 0 when forwarding failed. */
	private class PortForwardTask extends AsyncTask<Void, Void, Integer>
	{
		ProgressDialog progressDlg = null;
		
		@Override
		protected void onPreExecute() {
			progressDlg = new ProgressDialog(WizardAccessMethod.this);
			// Not cancelable, so the user cannot leave while the router is being set up.
			progressDlg.setCancelable(false);
			progressDlg.setMessage(getString(R.string.settingUp));
			progressDlg.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int mappedPort = new PortForwardSetup().createPortForward(house.port, house.IP, true);
			// The router hands out a later port when the hub's is taken: the hub is moved to it, so
			// it restarts and the reset is no longer skipped.
			if (mappedPort != 0 && mappedPort != house.port) {
				try {
					// The command carries the hub's IP, gateway, mask, DHCP flag as text and the
					// new port, in that order.
					String cmd = String.format("2?N=2=2=%s=%s=%s=%s=%d", house.IP, house.gateway, house.mask, house.dhcp + "", mappedPort);
					SmartLincManager.getInstance().sendWebCommandNoResponse(house, cmd, "");
					// house.port changes only after the command went out without a CommException,
					// so a failure keeps the old port.
					house.port = mappedPort;
					skipReset = false;
				} catch (CommException e) {
					e.printStackTrace();
					// A failed move counts as a failed forward and leads to the error screen.
					mappedPort = 0;
				}
			}
			return mappedPort;
		}
		
		@Override
		protected void onPostExecute(Integer mappedPort) {
			// Dismiss errors are ignored, for example when the activity's window is already gone.
			try { progressDlg.dismiss(); } catch (Exception ex) { }
			
			if (mappedPort == 0) {
				((TheApp)getApplication()).trackEvent("HUB-SETUP", "UPnP Failed");
				Intent intent = new Intent(WizardAccessMethod.this, WizardHubPortForwardError2.class);
				intent.putExtra("hubiid", hubIID);
				startActivityForResult(intent, 1);
			} else {
				((TheApp)getApplication()).trackEvent("HUB-SETUP", "UPnP Success");
				toHubConfigured();
			}
		}
	}
}
