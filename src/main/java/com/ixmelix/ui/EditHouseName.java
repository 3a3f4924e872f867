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

/**
 * Screen for renaming the house. The new name goes to the hub first and is saved to the cloud
 * only once the hub has taken it, so both keep the same name.
 */
public class EditHouseName extends NavBarActivity {
	
	private MenuItem saveMenu = null;
	private EditText nameText;
	private House house;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_house_name, true);
		
		super.selectSettings();
		
		house = Account.getInstance().getHouse(getIntent().getStringExtra("hubiid"));
		
		nameText = (EditText)findViewById(R.id.nameField);
		nameText.setText(house.houseName);
		nameText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (saveMenu != null)
					saveMenu.setEnabled(s.toString().trim().length() > 0);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		saveMenu = menu.getItem(0);
		saveMenu.setEnabled(nameText.getText().toString().trim().length() > 0);
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuItemSave:
				new SaveNameTask(nameText.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class SaveNameTask extends AsyncTask<Void, Void, Boolean> 
	{
		ProgressDialog progressDlg = null;
		String name;
		
		public SaveNameTask(String name) {
			this.name = name;
		}
		
		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(EditHouseName.this, null, "Updating House...", true);
		}
		
		protected Boolean doInBackground(Void... params) {
			String oldName = house.houseName;
			house.houseName = name;
			try {
				boolean result;
				if (house.hubType > 1) {
					Hub2Command cmd = new Hub2Command(Hub2Command.Cmd.SetNameCity);
					cmd.getParams().put("name", name);
					cmd.getParams().put("city", house.city);
					Hub2Response response = PubNubHelper.getInstance().sendSync(cmd);
					result = response != null && response.isSuccessed();
				} else {
					result = SmartLincManager.getInstance().changeHouseName(house);
				}
				if (result) {
					house.update();
					TheApp.getInstance().saveSettingsToLocal();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			house.houseName = oldName;
			return false;
		}
		
		protected void onPostExecute(Boolean saved) {
			progressDlg.dismiss();
			if (saved)
				finish();
			else
				showMessage("The house name could not be saved. Please try again.");
		}
	}
}
