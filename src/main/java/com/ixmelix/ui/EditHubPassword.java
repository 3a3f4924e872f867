/*
 * Lets the user set a new password for one hub, found through the "hubiid" intent extra. The
 * password field's InputWatcher enables the save menu item only while the text is 7 to 10 letters
 * or digits. Pressing save starts UpdateHubPassword, which sends the hub's stored username with
 * the new password. Hubs with a hubType above 1 get the Hub2 auth command, and older hubs get a
 * formatted web command. Only a confirmed change is written to the house and saved locally. The
 * screen then closes whether or not the update worked.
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

public class EditHubPassword extends NavBarActivity {
	
	/**
	 * Stays null until onCreateOptionsMenu runs, so InputWatcher checks for null before touching
	 * it.
	 */
	private MenuItem saveMenu = null;
	private EditText passwordText;
	private TextView headerText;

	private House house;
	private UpdateHubPassword SaveDeviceTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_hub_password, true);
		
		super.selectSettings();
		
		String hubId = getIntent().getStringExtra("hubiid");
		System.out.println(hubId);
		// The background task reads house, so it must be resolved here before save can be pressed.
		house = Account.getInstance().getHouse(hubId);
	
		passwordText = (EditText)findViewById (R.id.passField);

		headerText = (TextView)findViewById(R.id.Header);
		headerText.setText(R.string.updatepassword);
		
		passwordText.addTextChangedListener(new InputWatcher());

		InputMethodManager mgr  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open on entry; exitScreen hides it again before finishing.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/* Create the menu items */
	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		
		// Assumes save is the first item in R.menu.save; it starts disabled until InputWatcher
		// sees a valid password.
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
				SaveDeviceTask = new UpdateHubPassword(passwordText.getText().toString());
				// From Honeycomb on, plain execute() runs AsyncTasks one at a time on a single
				// thread, so the thread pool is named to let this task run beside others.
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
		// Uses the field's window token to hide the keyboard; after finish() there is no window
		// left to hide it from.
		mgr.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

		finish();
	}

	private boolean validatePassword(String pass) {
		// matches() must cover the whole string, so "abc1234" (7 characters) passes, while
		// "abc123" (6) or "abc 1234" (a space) fail.
		return pass.matches("[a-zA-Z0-9]{7,10}");
	}
	
	/* AsyncTask helper class to Update the Hub Password */
	private class UpdateHubPassword extends AsyncTask<Void, Void, ErrorCode> 
	{ 
		ProgressDialog progressDlg = null;
		String password = null;
		boolean saved = false;
		
		public UpdateHubPassword(String pass) {
			this.password = pass;
		}
		
		protected void onPreExecute() 
		{ 	
			com.ixmelix.util.CommonUtils.lockOrientation(EditHubPassword.this);
			
			progressDlg = new ProgressDialog(EditHubPassword.this);

			progressDlg.setCancelable(false);
			// The dialog's message view exists only once it is shown, so show() comes before the
			// lookup and resizing.
			progressDlg.show();
	        TextView messageText = (TextView)progressDlg.findViewById(android.R.id.message);
	        if (messageText != null)
	            messageText.setTextSize(18); 
	        
			progressDlg.setMessage("Updating Password...");
		}
		
		protected ErrorCode doInBackground(Void... params) 
		{ 
			ErrorCode status = ErrorCode.None;
			boolean result = false;
			try {
				// A hubType above 1 uses the Hub2 command, and any lower value uses the legacy web
				// command string.
				if(house.hubType > 1) {
					Hub2Response hubResp = SmartLincCommandFactory.updateHub2Auth(
							house.HubuserName, password);
					if(hubResp != null && hubResp.isSuccessed())
						result = true;
				} else {
					// With username "admin" and password "abc1234" this gives
					// "1?L=admin=1=abc1234".
					String HubCmd = String.format("1?L=%s=1=%s", house.HubuserName, password);	
					SmartLincManager smartLincman = SmartLincManager.getInstance();
					result = smartLincman.sendWebCommand(house, HubCmd, "");
				}
				// The local copy changes only after the hub confirms; otherwise house keeps its
				// old password.
				if (result){
					house.Hubpassword = password;
					house.update();
					TheApp.getInstance().saveSettingsToLocal();
					saved = true;
				}
			} 
			catch (Exception ex) { ex.printStackTrace(); }	

			// Always returns ErrorCode.None; failures and exceptions leave saved false, which
			// onPostExecute reports to the user.
			return status;
		} 
		
		protected void onPostExecute(ErrorCode result) 
		{ 
			progressDlg.dismiss();
			if (!saved) {
				Toast.makeText(EditHubPassword.this, "Unable to update hub password", Toast.LENGTH_LONG).show();
			}
			
			// Runs on success and failure alike, so the user returns to the previous screen either
			// way.
			exitScreen();
		}
	}

	protected void onFavoritesClick() {
		((TheApp)getApplication()).trackEvent("MENU", "Selected Tab - Favorites");
		// Opens favorites with fromTab set to 1, then finishes this screen so it is not left
		// behind it.
		Intent i = new Intent(this, ViewFavorites.class);
		i.putExtra("fromTab", 1); 
		startActivity(i);
		exitScreen();
	}

	
	/* Watch for updates to the hub password text field so the menu can enable or disable
	 * the save button
	 */
	private class InputWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
			if(saveMenu != null) {
				String passWord = passwordText.getText().toString();
				if(validatePassword(passWord)) {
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
