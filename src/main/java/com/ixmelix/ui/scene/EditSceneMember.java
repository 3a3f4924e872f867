package com.ixmelix.ui.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.Convert;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.RampRate;
import com.ixmelix.SceneBuilder;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.EditRampRate;
import com.ixmelix.ui.NavBarActivity;

import com.ixmelix.ItemType;
/**
 * Edits one scene member's on level and ramp rate. With updateScene the responder is relinked
 * through SceneBuilder (which saves the scene); without it the edited member goes back to the
 * caller as the "sceneDevice" extra.
 */
public class EditSceneMember extends NavBarActivity {
	private static final int REQUEST_RAMP_RATE = 1;
	/**
	 * Result code of the SceneNotifications prompts. It must match the value in
	 * EditSceneDeviceRoles.
	 */
	private static final int RESULT_STATIC = 99;

	private House house;
	private Scene scene;
	private SceneDevice sceneDevice;
	private TextView levelLabel;
	private TextView rampLabel;
	// Relays and keypad side buttons are on or off, the fan speed goes in thirds.
	private int levelStep = 1;
	private SceneBuilder sceneBuilder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_scene_member, true);

		super.selectSettings();

		Intent intent = getIntent();
		house = Account.getInstance().getHouse(intent.getStringExtra("hubiid"));
		scene = house.getSceneById(intent.getIntExtra("sceneID", 0));
		sceneDevice = intent.getParcelableExtra("sceneDevice");

		((TextView)findViewById(R.id.deviceName)).setText(sceneDevice.device.deviceName);
		levelLabel = (TextView)findViewById(R.id.onLevelLabel);
		rampLabel = (TextView)findViewById(R.id.rampRateLabel);

		SeekBar levelBar = (SeekBar)findViewById(R.id.onLevelBar);
		if (sceneDevice.device.isRelayDevice() || (sceneDevice.device.isKeypadDevice() && sceneDevice.groupNum > 1))
			levelStep = 255;
		else if (sceneDevice.device.deviceType == ItemType.FANLINC && sceneDevice.groupNum == 2)
			levelStep = 85;
		// Bar range by step: 255 gives max 1 (0 or 255), 85 gives max 3 (0, 85, 170, 255), and 1
		// gives max 255.
		levelBar.setMax(255 / levelStep);
		// The listener is set after this call, so the stored level stays unrounded until the bar
		// moves. onLevel 200 with step 85 sits at position 2 but stays 200.
		levelBar.setProgress(Math.round(sceneDevice.onLevel / (float)levelStep));
		levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A position maps back to a level in whole steps, e.g. 2 × 85 = 170 and 1 × 255 =
				// 255.
				sceneDevice.onLevel = progress * levelStep;
				setLevelLabel();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// Controllers and sensors only send the scene, so they have no level of their own.
		if (sceneDevice.isSensor() || !sceneDevice.isResponder())
			levelBar.setEnabled(false);

		// The ramp rate belongs to the main load, as on the member rows.
		if (sceneDevice.groupNum == 1 && levelStep == 1 && levelBar.isEnabled()) {
			// Only group 1 of a dimmable responder gets a ramp rate row; otherwise the row is
			// hidden.
			findViewById(R.id.rampRateRow).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent rampIntent = new Intent(EditSceneMember.this, EditRampRate.class);
					rampIntent.putExtra(EditRampRate.EditRampRateExtra.EXTRA_SELECTED, sceneDevice.rampRate);
					rampIntent.putExtra(EditRampRate.EditRampRateExtra.EXTRA_ISSCENE, true);
					startActivityForResult(rampIntent, REQUEST_RAMP_RATE);
				}
			});
		} else {
			findViewById(R.id.rampRateRow).setVisibility(View.GONE);
		}
		setLevelLabel();
		rampLabel.setText(RampRate.getRampRateString(sceneDevice.rampRate));
	}

	private void setLevelLabel() {
		// Levels 254 and 255 both read "On", and 0 reads "Off". The percentage is padded to two
		// digits, e.g. 5 shows as "05%".
		if (sceneDevice.isSensor() || !sceneDevice.isResponder())
			levelLabel.setText("--");
		else if (sceneDevice.onLevel == 0)
			levelLabel.setText(R.string.offCap);
		else if (sceneDevice.onLevel > 253)
			levelLabel.setText(R.string.onCap);
		else
			levelLabel.setText(String.format("%02d%%", Convert.getOnLevelPercent(sceneDevice.onLevel)));
	}

	public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuItemSave:
				save();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void save() {
		// Without updateScene nothing is saved here. The caller takes the edited copy from the
		// result.
		if (!getIntent().getBooleanExtra("updateScene", false)) {
			Intent data = new Intent();
			data.putExtra("sceneDevice", sceneDevice);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		// The builder compares the edited copy with the scene's member and relinks it when the
		// level or ramp rate changed.
		sceneBuilder = new SceneBuilder(house, scene);
		SceneNotifications notifications = new SceneNotifications(this, sceneBuilder);
		notifications.setOnFinishListener(new SceneNotifications.OnFinishListener() {
			@Override
			public void onFinish(SceneNotifications notifications) {
				notifications.hideStatus();
				setResult(RESULT_OK);
				finish();
			}
		});
		// Only this one member is handed to the builder.
		sceneBuilder.start(sceneDevice);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_RAMP_RATE) {
			if (resultCode == RESULT_OK) {
				// If the ramp rate extra is missing, the old rate is kept.
				sceneDevice.rampRate = data.getIntExtra(EditRampRate.EditRampRateExtra.EXTRA_SELECTED, sceneDevice.rampRate);
				rampLabel.setText(RampRate.getRampRateString(sceneDevice.rampRate));
			}
			return;
		}
		// The prompts SceneNotifications opens answer with 99: continue, or skip the controller.
		// Leaving a prompt without an answer stops the linking.
		if (sceneBuilder != null && !sceneBuilder.isFinished) {
			if (resultCode != RESULT_STATIC)
				sceneBuilder.cancel();
			else if (data.getBooleanExtra("finish", true))
				sceneBuilder.continueLinking();
			else
				sceneBuilder.continueLinking(true, true);
		}
	}
}
