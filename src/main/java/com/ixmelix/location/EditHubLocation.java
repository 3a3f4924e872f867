package com.ixmelix.location;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.NavBarActivity;

import java.util.List;
import java.util.Locale;

/**
 * Screen for setting where the hub is. Latitude, longitude and city are typed in; no map service
 * is used. Where the device has a geocoder that answers, it fills in the address (and a city left
 * empty). The result goes back to EditHouse (request 13), which works out the sun times from it.
 */
public class EditHubLocation extends NavBarActivity {
	
	private MenuItem saveMenu = null;
	private EditText latitudeText;
	private EditText longitudeText;
	private EditText cityText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_hub_location, true);
		
		super.selectSettings();
		
		// house is used unchecked, so the intent must carry a "hubiid" that the account knows.
		House house = Account.getInstance().getHouse(getIntent().getStringExtra("hubiid"));
		
		latitudeText = (EditText)findViewById(R.id.latitudeField);
		longitudeText = (EditText)findViewById(R.id.longitudeField);
		cityText = (EditText)findViewById(R.id.cityField);
		// 0.0 is what the house holds when no location was ever set.
		if (house.latitude != 0.0 || house.longitude != 0.0) {
			latitudeText.setText("" + house.latitude);
			longitudeText.setText("" + house.longitude);
		}
		cityText.setText(house.city);
		
		TextWatcher watcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// saveMenu is null until onCreateOptionsMenu runs, so edits made before then are
				// skipped here. That method sets the enabled state itself.
				if (saveMenu != null)
					saveMenu.setEnabled(isValid());
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};
		// Only the coordinates decide whether Save is enabled; the city may be left empty for the
		// geocoder to fill.
		latitudeText.addTextChangedListener(watcher);
		longitudeText.addTextChangedListener(watcher);
	}
	
	private double getValue(EditText field) {
		// Throws NumberFormatException on empty or non-numeric text; callers must expect it.
		return Double.parseDouble(field.getText().toString().trim());
	}
	
	/** Latitude from -90 to 90 and longitude from -180 to 180. */
	private boolean isValid() {
		try {
			// Bounds include the ends on both signs: 45.5 and -122.7 pass, while 91 or an empty
			// field fails.
			return Math.abs(getValue(latitudeText)) <= 90 && Math.abs(getValue(longitudeText)) <= 180;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		// Item 0 is Save. It is kept so the text watcher can enable and disable it.
		saveMenu = menu.getItem(0);
		saveMenu.setEnabled(isValid());
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuItemSave:
				// Save is enabled only while isValid holds, so both fields parse here.
				// executeOnExecutor needs API 11, hence the NewApi suppression.
				new LookUpTask(getValue(latitudeText), getValue(longitudeText), cityText.getText().toString().trim())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/** Asks the geocoder, off the UI thread, for the address, then hands the location back. */
	private class LookUpTask extends AsyncTask<Void, Void, Void> 
	{
		double latitude;
		double longitude;
		String city;
		/**
		 * Stays empty when there is no geocoder, no match or an error; the location is still
		 * returned.
		 */
		String address = "";
		
		public LookUpTask(double latitude, double longitude, String city) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.city = city;
		}
		
		protected Void doInBackground(Void... params) {
			try {
				if (Geocoder.isPresent()) {
					// Asks for at most one match. getFromLocation can block, hence the background
					// thread.
					List<Address> addresses = new Geocoder(EditHubLocation.this, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
					if (addresses != null && addresses.size() > 0) {
						Address found = addresses.get(0);
						if (found.getMaxAddressLineIndex() >= 0)
							address = found.getAddressLine(0);
						// A city the user typed is kept; only an empty one is filled from the
						// locality.
						if (city.length() == 0 && found.getLocality() != null)
							city = found.getLocality();
					}
				}
			} catch (Exception e) {
				// A failed lookup still returns the typed values.
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread and hands the values back to the caller under these extra keys.
		 */
		protected void onPostExecute(Void result) {
			Intent data = new Intent();
			data.putExtra("latitude", latitude);
			data.putExtra("longitude", longitude);
			data.putExtra("city", city);
			data.putExtra("address", address);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
