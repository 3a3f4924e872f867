package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.ixmelix3.R;

/**
 * Picks a level from 0 to "max" for the setting named by "type" ("value" is the current level;
 * "base" is the full scale of the setting on the device, shown beside the level). Save returns
 * RESULT_OK with "type" and the new "value".
 */
public class EditNumberPicker extends ChildActivity implements SeekBar.OnSeekBarChangeListener {

	private SeekBar valueBar;
	private TextView valueLabel;
	private double base;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_number_picker, true);

		Intent intent = getIntent();
		base = intent.getDoubleExtra("base", 100.0);
		setTitle(intent.getStringExtra("type"));
		((TextView)findViewById(R.id.header)).setText(intent.getStringExtra("type"));
		valueLabel = (TextView)findViewById(R.id.valueLabel);
		valueBar = (SeekBar)findViewById(R.id.valueBar);
		valueBar.setMax(intent.getIntExtra("max", 10));
		valueBar.setOnSeekBarChangeListener(this);
		valueBar.setProgress(intent.getIntExtra("value", 0));
		onProgressChanged(valueBar, valueBar.getProgress(), false);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// e.g. level 9 of 15 on a 255 scale shows "9 (153 of 255)"
		valueLabel.setText(String.format("%d (%d of %d)", progress,
				Math.round(progress * base / seekBar.getMax()), Math.round(base)));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuItemSave) {
			Intent data = new Intent();
			data.putExtra("type", getIntent().getStringExtra("type"));
			data.putExtra("value", valueBar.getProgress());
			setResult(RESULT_OK, data);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
