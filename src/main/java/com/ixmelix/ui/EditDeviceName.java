package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.ixmelix3.R;

/**
 * Edits one line of text for the screen that opens it: the "msg" extra heads the screen, the
 * current value comes in the extra named inExtra, and Save returns the new value under outExtra
 * with result code resultCode (6 and "name" for a device's name). A value that validate refuses
 * is not returned.
 */
public class EditDeviceName extends ChildActivity {

	protected int resultCode = 6;
	protected String inExtra = "name";
	protected String outExtra = "name";
	protected int title = R.string.editName;
	protected EditText valueField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_device_name, true);
		setTitle(title);

		((TextView)findViewById(R.id.header)).setText(getIntent().getStringExtra("msg"));
		valueField = (EditText)findViewById(R.id.valueField);
		valueField.setText(getIntent().getStringExtra(inExtra));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuItemSave) {
			String value = valueField.getText().toString().trim();
			String error = validate(value);
			if (error != null) {
				showMessage(error);
			} else {
				Intent data = new Intent();
				data.putExtra(outExtra, value);
				setResult(resultCode, data);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Why value cannot be saved, or null when it can; a name must not be empty.
	 */
	protected String validate(String value) {
		return value.length() == 0 ? getString(R.string.emptyName) : null;
	}
}
