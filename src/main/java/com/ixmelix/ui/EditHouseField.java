package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * A setting of the house given by "hubiid", edited in one field. Save is offered while the field
 * holds a valid value; the value goes to the hub first, and the house is saved to the cloud and
 * on the phone only once the hub has taken it.
 */
public abstract class EditHouseField extends NavBarActivity {

	private MenuItem saveMenu = null;
	protected EditText valueField;
	protected House house;

	protected void onCreate(Bundle savedInstanceState, int layoutResID, int fieldID) {
		super.onCreate(savedInstanceState, layoutResID, true);
		
		super.selectSettings();
		
		house = Account.getInstance().getHouse(getIntent().getStringExtra("hubiid"));
		
		valueField = (EditText)findViewById(fieldID);
		valueField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (saveMenu != null)
					saveMenu.setEnabled(isValid(getValue()));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}

	private String getValue() {
		return valueField.getText().toString().trim();
	}

	/** Whether the value typed in (trimmed) can be saved. */
	protected abstract boolean isValid(String value);

	/** Runs in the background: gives the hub the value and, when it took it, sets it on the house. */
	protected abstract boolean save(String value) throws Exception;

	/** Called when the value could not be saved. */
	protected void notSaved() {}

	protected abstract String getFailMessage();

	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		saveMenu = menu.getItem(0);
		saveMenu.setEnabled(isValid(getValue()));
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuItemSave:
				final String value = getValue();
				new ScreenSaveTask(this, "Updating House...", getFailMessage()) {
					protected boolean save() throws Exception {
						if (!EditHouseField.this.save(value))
							return false;
						house.update();
						TheApp.getInstance().saveSettingsToLocal();
						return true;
					}
					protected void onPostExecute(Boolean saved) {
						if (!saved)
							notSaved();
						super.onPostExecute(saved);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
