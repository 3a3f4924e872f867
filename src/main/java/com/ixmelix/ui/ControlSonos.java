package com.ixmelix.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.ixmelix3.R;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Control screen of a Sonos player ("iid", its serial number): play, pause, previous, next and
 * volume, sent through the hub to the player's slot.
 */
public class ControlSonos extends NavBarActivity {

	// parallel arrays: the button at index i sends the command at the same index
	private static final int[] buttons = { R.id.sonosPaddlePlay, R.id.sonosPaddlePause, R.id.sonosPaddlePrevious,
		R.id.sonosPaddleNext, R.id.sonosPaddleVolUp, R.id.sonosPaddleVolDown };
	private static final String[] commands = { "play", "pause", "previous", "next", "vol_up", "vol_down" };

	private Device device;
	private QuickAction quickAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.control_sonos, true);

		tabID = 4;
		tabDevices.setSelected(true);

		device = Account.getInstance().getHouse(null).getDevice(getIntent().getStringExtra("iid"));
		if (device == null) {
			finish();
			return;
		}

		((TextView)findViewById(R.id.deviceName)).setText(device.deviceName);
		findViewById(R.id.sonosMoreControl).setVisibility(View.GONE);

		for (int i = 0; i < buttons.length; i++) {
			final String command = commands[i];
			findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((TheApp)getApplication()).playTapAudio();
					((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Sonos - " + command);
					new SendSonosCommandTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
				}
			});
		}

		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		quickAction.addActionItem(new ActionItem(1, getString(R.string.editThis)));
		quickAction.addActionItem(new ActionItem(2, getString(R.string.editGeneral)));
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 1) {
					((TheApp)getApplication()).trackEvent("MENU", "Edit This - Sonos");
					Intent intent = new Intent(ControlSonos.this, EditDevice.class);
					intent.putExtra("iid", getIntent().getStringExtra("iid"));
					startActivityForResult(intent, 0);
				} else {
					((TheApp)getApplication()).trackEvent("MENU", "Edit Settings");
					startActivity(new Intent(ControlSonos.this, EditGeneral.class));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TheApp)getApplication()).tackPage("/SonosControl");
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

	private class SendSonosCommandTask extends AsyncTask<String, Void, Hub2Response> {
		@Override
		protected Hub2Response doInBackground(String... params) {
			return SmartLincCommandFactory.sonosControlCommand(device.getHubPlayerSlot(), -1, params[0]);
		}

		@Override
		protected void onPostExecute(Hub2Response result) {
			if (result == null || !result.isSuccessed()) {
				showMessage(getString(R.string.sonosNoAnswer));
			}
		}
	}
}
