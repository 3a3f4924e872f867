package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.ixmelix3.R;

/**
 * Edits one text of a camera for CameraActivity, which saves it: the "msg" extra heads the screen,
 * the current value comes in the extra named by extraName, and Save returns the new value under
 * the same name with result code resultCode (6 for the camera's name).
 */
public class EditCameraName extends NavBarActivity {

	protected int resultCode = 6;
	protected String extraName = "name";
	protected EditText valueField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_camera_field, true);

		super.selectSettings();

		((TextView)findViewById(R.id.header)).setText(getIntent().getStringExtra("msg"));
		valueField = (EditText)findViewById(R.id.valueField);
		valueField.setText(getIntent().getStringExtra(extraName));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuItemSave:
				Intent data = new Intent();
				data.putExtra(extraName, valueField.getText().toString());
				setResult(resultCode, data);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
