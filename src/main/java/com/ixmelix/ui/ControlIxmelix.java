package com.ixmelix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.Convert;
import com.ixmelix.ItemType;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Control screen of one device ("iid"): on, off, brighter and dimmer while held, and a level in
 * percent; after each command the device's level is read back and shown. Relay devices have no
 * level.
 */
public class ControlIxmelix extends NavBarActivity {

	private House house;
	private Device device;
	private ImageView statusIcon;
	private ProgressBar progressBar;
	private TextView onLevel;
	private SeekBar levelBar;
	private SendCommandTask sendCmdTask = null;
	private QuickAction quickAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.control_ixmelix, true);

		tabID = 4;
		tabDevices.setSelected(true);

		house = Account.getInstance().getHouse(null);
		device = house.getDevice(getIntent().getStringExtra("iid"));
		if (device == null) {
			finish();
			return;
		}

		((TextView)findViewById(R.id.deviceName)).setText(device.deviceName);
		statusIcon = (ImageView)findViewById(R.id.statusIcon);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		onLevel = (TextView)findViewById(R.id.onLevel);
		levelBar = (SeekBar)findViewById(R.id.levelBar);

		findViewById(R.id.btnOn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).playTapAudio();
				((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "On");
				sendCommand(IxmelixCommand.TurnOn, "FF");
			}
		});

		findViewById(R.id.btnOff).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).playTapAudio();
				((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Off");
				sendCommand(IxmelixCommand.TurnOff, "FF");
			}
		});

		View btnUp = findViewById(R.id.btnUp);
		View btnDown = findViewById(R.id.btnDown);
		if (device.isRelayDevice()) {
			btnUp.setVisibility(View.GONE);
			btnDown.setVisibility(View.GONE);
			levelBar.setVisibility(View.GONE);
		}
		btnUp.setOnTouchListener(new RampListener(IxmelixCommand.StartBright));
		btnDown.setOnTouchListener(new RampListener(IxmelixCommand.StartDim));

		levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Set Level");
				// percent to the 0..255 on level, as two hex digits
				sendCommand(IxmelixCommand.SetOnLevel, String.format("%02X", (int)Math.round(seekBar.getProgress() * 2.55)));
			}
		});

		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		quickAction.addActionItem(new ActionItem(1, getString(R.string.editThis)));
		quickAction.addActionItem(new ActionItem(2, getString(R.string.editGeneral)));
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 1) {
					((TheApp)getApplication()).trackEvent("MENU", "Edit This - Device");
					Intent intent = new Intent(ControlIxmelix.this, EditDevice.class);
					intent.putExtra("iid", device.ixmelixID);
					startActivityForResult(intent, 0);
				} else {
					((TheApp)getApplication()).trackEvent("MENU", "Edit Settings");
					startActivity(new Intent(ControlIxmelix.this, EditGeneral.class));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TheApp)getApplication()).tackPage("/DeviceControl");
		sendCommand(IxmelixCommand.GetOnLevel, "02");
	}

	@Override
	protected void onSettingsClick() {
		quickAction.show(tabSettings);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// EditDevice returns the action "DELETE_DEVICE" once the device is deleted
		if (data != null && "DELETE_DEVICE".equals(data.getAction())) {
			finish();
		}
	}

	/**
	 * Holding the button ramps the level; letting go stops it.
	 */
	private class RampListener implements View.OnTouchListener {
		private IxmelixCommand start;

		RampListener(IxmelixCommand start) {
			this.start = start;
		}

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((TheApp)getApplication()).playTapAudio();
					((TheApp)getApplication()).trackEvent("DEVICE CONTROL", start.getName());
					sendCommand(start, "00");
					break;
				case MotionEvent.ACTION_UP:
					sendCommand(IxmelixCommand.StopRamping, "00");
					break;
			}
			return true;
		}
	}

	private void sendCommand(IxmelixCommand command, String param) {
		// only the latest command's result is shown
		if (sendCmdTask != null && sendCmdTask.getStatus() != AsyncTask.Status.FINISHED) {
			sendCmdTask.cancel(false);
		}
		sendCmdTask = new SendCommandTask(command, param);
		sendCmdTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Sends the command, then (unless a ramp has just started) reads the level back.
	 */
	private class SendCommandTask extends AsyncTask<Void, Void, CommandInfo> {
		private IxmelixCommand command;
		private String param;
		private boolean noComm = false;

		SendCommandTask(IxmelixCommand command, String param) {
			this.command = command;
			this.param = param;
		}

		@Override
		protected void onPreExecute() {
			statusIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected CommandInfo doInBackground(Void... params) {
			SmartLincManager mgr = SmartLincManager.getInstance();
			CommandInfo cmdInfo = new CommandInfo(command, device.ixmelixID, param);
			try {
				if (command != IxmelixCommand.GetOnLevel) {
					// an I/O module is switched through its group
					if (device.deviceType == ItemType.IO_LINC
							&& (command == IxmelixCommand.TurnOn || command == IxmelixCommand.TurnOff)) {
						mgr.sendGroupCommand(house, device.group, cmdInfo, true, false);
					} else {
						mgr.sendCommand(house, cmdInfo, true, false);
					}
					if (command == IxmelixCommand.StartBright || command == IxmelixCommand.StartDim) {
						return null;
					}
					cmdInfo = new CommandInfo(IxmelixCommand.GetOnLevel, device.ixmelixID, "02");
				}
				mgr.sendCommand(house, cmdInfo, true, false);
			} catch (CommException e) {
				e.printStackTrace();
				noComm = true;
			}
			return cmdInfo;
		}

		@Override
		protected void onPostExecute(CommandInfo result) {
			if (isFinishing()) return;
			progressBar.setVisibility(View.GONE);
			if (noComm) {
				showMessage("Cannot connect to Hub.");
			} else if (result != null) {
				statusIcon.setVisibility(View.VISIBLE);
				if (result.succeeded) {
					statusIcon.setImageResource(result.result1 == 0 ? R.drawable.ic_status_grey : R.drawable.ic_status_green);
					onLevel.setText(result.result1Text);
					levelBar.setProgress(Convert.getOnLevelPercent(result.result1));
				} else {
					statusIcon.setImageResource(R.drawable.ic_status_yellow);
					onLevel.setText(R.string.noAnswer);
				}
			}
		}
	}
}
