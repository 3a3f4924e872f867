package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen for changing the hub's local IP address. The hub gets its whole network setting with the
 * new address, as EditHouse sends it, and the house is then saved to the cloud.
 */
public class EditHouseIP extends NavBarActivity {
	
	private MenuItem saveMenu = null;
	private EditText ipText;
	private House house;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_house_ip, true);
		
		super.selectSettings();
		
		house = Account.getInstance().getHouse(getIntent().getStringExtra("hubiid"));
		
		ipText = (EditText)findViewById(R.id.ipField);
		ipText.setText(house.Local_IP);
		ipText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (saveMenu != null)
					saveMenu.setEnabled(getIP() != null);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/** The address typed in, or null when it is not four numbers from 0 to 255 joined by dots. */
	private String getIP() {
		String ip = ipText.getText().toString().trim();
		if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return null;
		for (String part : ip.split("\\.")) {
			if (Integer.parseInt(part) > 255)
				return null;
		}
		return ip;
	}
	
	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		saveMenu = menu.getItem(0);
		saveMenu.setEnabled(getIP() != null);
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuItemSave:
				new SaveIPTask(getIP()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class SaveIPTask extends AsyncTask<Void, Void, Boolean> 
	{
		ProgressDialog progressDlg = null;
		String ip;
		
		public SaveIPTask(String ip) {
			this.ip = ip;
		}
		
		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(EditHouseIP.this, null, "Updating House...", true);
		}
		
		protected Boolean doInBackground(Void... params) {
			try {
				boolean result;
				if (house.hubType > 1) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("ip", ip);
					map.put("port", "" + house.port);
					map.put("gate", house.gateway);
					map.put("sub", house.mask);
					map.put("dhcp", house.dhcp ? "1" : "0");
					Hub2Response response = PubNubHelper.getInstance().sendSync(new Hub2Command(Hub2Command.Cmd.UpdateHouseIP, map));
					result = response != null && response.isSuccessed();
				} else {
					String cmd = String.format("2?N=2=2=%s=%s=%s=%s=%d", ip, house.gateway, house.mask, house.dhcp ? "true" : "false", house.port);
					result = SmartLincManager.getInstance().sendWebCommandNoResponse(house, cmd, "");
				}
				if (result) {
					// The connection address follows the local address when it was the local one.
					if (house.IP.equals(house.Local_IP))
						house.IP = ip;
					house.Local_IP = ip;
					house.update();
					TheApp.getInstance().saveSettingsToLocal();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		protected void onPostExecute(Boolean saved) {
			progressDlg.dismiss();
			if (saved)
				finish();
			else
				showMessage("The IP address could not be saved. Please try again.");
		}
	}
}
