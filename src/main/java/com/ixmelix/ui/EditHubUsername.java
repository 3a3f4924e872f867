/*
 * Lets the user change the login name stored for one hub, found through the "hubiid" intent extra,
 * with the field pre-filled from the house. The username field's InputWatcher enables save only
 * while the text is 1 to 10 letters or digits. UpdateHubUsername sends the new name with the
 * password already held for the house. Hubs with a hubType above 1 get the Hub2 auth command, and
 * older hubs get a formatted web command. On success the house is updated and settings are saved
 * locally. The screen closes afterwards, with a toast if the hub did not accept the change.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.ixmelix3.R;

public class EditHubUsername extends NavBarActivity {
	
	/**
	 * Null until onCreateOptionsMenu runs; InputWatcher skips its work while it is null.
	 */
	private MenuItem saveMenu = null;
	private EditText usernameText;
	
	private House house;
	private UpdateHubUsername SaveDeviceTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_hub_username, true);
		
		super.selectSettings();
		
		String hubId = getIntent().getStringExtra("hubiid");
		System.out.println(hubId);
		house = Account.getInstance().getHouse(hubId);
	
		usernameText = (EditText)findViewById (R.id.usernameField);

		// The watcher is attached after this setText, so pre-filling does not run it; save stays
		// disabled until the user edits the field.
		usernameText.setText(house.HubuserName);
		
		usernameText.addTextChangedListener(new InputWatcher());

		InputMethodManager mgr  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/* Create the menu items */
	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		
		// Assumes save is the first item in the inflated menu, and starts it disabled.
		saveMenu = menu.getItem(0);
		if(saveMenu != null) {
			saveMenu.setEnabled(false);
		}
		return true;
	};

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
				
		switch(item.getItemId()) {
			case android.R.id.home:
				exitScreen();
				break;
			case R.id.menuItemSave:
				SaveDeviceTask = new UpdateHubUsername(usernameText.getText().toString());
				// Uses the shared thread pool from Honeycomb on, where plain execute() would queue
				// this task behind other AsyncTasks.
				if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
					SaveDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					SaveDeviceTask.execute((Void[]) null);
				}
				break;
		}
		return true;
	}

	private void exitScreen()
	{
		InputMethodManager mgr  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);

		finish();
	}

	private boolean validateUsername(String user) {
		// Whole-string match: "hub1" passes, an empty field fails the minimum of one, and
		// "myhubuser01" (11 characters) fails the maximum.
		return user.matches("[a-zA-Z0-9]{1,10}");
	}
	
	/* AsyncTask helper class to Update the Hub Username */
	private class UpdateHubUsername extends AsyncTask<Void, Void, ErrorCode> 
	{ 
		ProgressDialog progressDlg = null;
		String userName = null;
		boolean succeeded = false;
		
		public UpdateHubUsername(String user) {
			this.userName = user;
		}
		
		protected void onPreExecute() 
		{ 	
			com.ixmelix.util.CommonUtils.lockOrientation(EditHubUsername.this);
			
			progressDlg = new ProgressDialog(EditHubUsername.this);

			progressDlg.setCancelable(false);
			progressDlg.show();
	        // The message view can be found only after show(), so the text size is set after the
	        // dialog appears.
	        TextView messageText = (TextView)progressDlg.findViewById(android.R.id.message);
	        if (messageText != null)
	            messageText.setTextSize(18); 
			progressDlg.setMessage("Updating Username...");
		}
		
		protected ErrorCode doInBackground(Void... params) 
		{ 
			ErrorCode status = ErrorCode.None;
			boolean result = false;
			try {
				// A hubType above 1 takes the Hub2 path; other types send the legacy web command.
				if(house.hubType > 1) {
					Hub2Response hubResp = SmartLincCommandFactory.updateHub2Auth(
							this.userName, house.Hubpassword);
					if(hubResp != null && hubResp.isSuccessed())
						result = true;
				} else {
					// For user "admin" and password "abc1234" the command is
					// "1?L=admin=1=abc1234".
					String HubCmd = String.format("1?L=%s=1=%s", this.userName, house.Hubpassword);
					SmartLincManager smartLincman = SmartLincManager.getInstance();
					result = smartLincman.sendWebCommand(house, HubCmd, "");
				}
				// Set before the house is touched, so onPostExecute sees the hub's answer even if
				// saving locally throws afterwards.
				succeeded = result;
				if (result){
					// Only a change the hub confirmed replaces the stored name; on failure the
					// house keeps the old one.
					house.HubuserName = userName;
					house.update();
					TheApp.getInstance().saveSettingsToLocal();
				}
			} 
			catch (Exception ex) { }
		
			// Always returns ErrorCode.None; whether the hub accepted the change is carried in
			// succeeded instead.
			return status;
		} 
		
		protected void onPostExecute(ErrorCode result) 
		{ 
			progressDlg.dismiss();
			if (!succeeded) {
				Toast.makeText(EditHubUsername.this, "Unable to update username.", Toast.LENGTH_LONG).show();
			}
			
			// Closes the screen after both success and failure.
			exitScreen();
		}
	}

	protected void onFavoritesClick() {
		((TheApp)getApplication()).trackEvent("MENU", "Selected Tab - Favorites");
		// Opens favorites with fromTab 1, then finishes this screen.
		Intent i = new Intent(this, ViewFavorites.class);
		i.putExtra("fromTab", 1);
		startActivity(i);
		exitScreen();
	}
	
	/* Watch for updates to the hub Username text field so the menu can enable or disable
	 * the save button
	 */
	private class InputWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
			if(saveMenu != null) {
				String userName = usernameText.getText().toString();
				// The save button is re-evaluated on every edit, so it tracks the current text
				// exactly.
				if(validateUsername(userName)) {
					saveMenu.setEnabled(true);
				}
				else {
					saveMenu.setEnabled(false);
				}
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
}
