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
 * Screen for changing the port the hub listens on. The hub gets its whole network setting with
 * the new port, as EditHouse sends it, and the house is then saved to the cloud.
 */
public class EditHousePort extends NavBarActivity {
	
	private MenuItem saveMenu = null;
	private EditText portText;
	private House house;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_house_port, true);
		
		super.selectSettings();
		
		house = Account.getInstance().getHouse(getIntent().getStringExtra("hubiid"));
		
		portText = (EditText)findViewById(R.id.portField);
		portText.setText("" + house.port);
		portText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (saveMenu != null)
					saveMenu.setEnabled(getPort() > 0);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/** The port typed in, or 0 when it is not a number from 1 to 65535. */
	private int getPort() {
		try {
			int port = Integer.parseInt(portText.getText().toString().trim());
			return (port > 0 && port <= 65535) ? port : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		saveMenu = menu.getItem(0);
		saveMenu.setEnabled(getPort() > 0);
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuItemSave:
				new SavePortTask(getPort()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class SavePortTask extends AsyncTask<Void, Void, Boolean> 
	{
		ProgressDialog progressDlg = null;
		int port;
		
		public SavePortTask(int port) {
			this.port = port;
		}
		
		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(EditHousePort.this, null, "Updating House...", true);
		}
		
		protected Boolean doInBackground(Void... params) {
			try {
				boolean result;
				if (house.hubType > 1) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("ip", house.IP);
					map.put("port", "" + port);
					map.put("gate", house.gateway);
					map.put("sub", house.mask);
					map.put("dhcp", house.dhcp ? "1" : "0");
					Hub2Response response = PubNubHelper.getInstance().sendSync(new Hub2Command(Hub2Command.Cmd.UpdateHouseIP, map));
					result = response != null && response.isSuccessed();
				} else {
					String cmd = String.format("2?N=2=2=%s=%s=%s=%s=%d", house.IP, house.gateway, house.mask, house.dhcp ? "true" : "false", port);
					result = SmartLincManager.getInstance().sendWebCommandNoResponse(house, cmd, "");
				}
				if (result) {
					house.port = port;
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
				showMessage("The port could not be saved. Please try again.");
		}
	}
}
