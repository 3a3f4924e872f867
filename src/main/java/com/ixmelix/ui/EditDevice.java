package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.Const;
import com.ixmelix.GroupUtil;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.RampRate;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import com.ixmelix.ItemType;
/**
 * A device's settings ("iid", or "serialnumber" for a Nest thermostat): name, icon, rooms, ramp
 * rate, alerts, schedule, keypad buttons, help and removal. Name, icon and ramp rate are saved to
 * the cloud as they change (the ramp rate is first written to the device through the hub); the
 * other rows open their own screens. After a removal the screen returns an Intent with the action
 * "DELETE_DEVICE". In the add-device wizard ("isWizard", with "devtype") Next opens the wizard's
 * success screen for the device type.
 */
public class EditDevice extends NavBarActivity implements View.OnClickListener {

	private static final int REQUEST_NAME = 1;
	private static final int REQUEST_ICON = 2;
	private static final int REQUEST_RAMP = 3;
	private static final int REQUEST_REMOVE = 4;
	private static final int REQUEST_NEXT = 5;
	private static final int REQUEST_OTHER = 6;

	private static final int[] rows = { R.id.nameRow, R.id.iconRow, R.id.roomRow, R.id.rampRow, R.id.alertsRow,
		R.id.scheduleRow, R.id.helpRow, R.id.removeRow, R.id.btnNext };

	private House house;
	private Device device;
	private boolean isWizard;
	private int deviceType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_device, true);
		selectSettings();

		Intent intent = getIntent();
		house = Account.getInstance().getHouse(null);
		device = house.getDevice(intent.getStringExtra("iid"));
		if (device == null)
			device = house.getDeviceBySerialNum(intent.getStringExtra("serialnumber"));
		if (device == null) {
			finish();
			return;
		}
		isWizard = intent.getBooleanExtra("isWizard", false);
		deviceType = intent.getIntExtra("devtype", device.deviceType);
		// the unique name the signal test made for a device that has none yet
		String name = intent.getStringExtra("name");
		if (name != null && device.deviceName.length() == 0)
			device.deviceName = name;

		for (int row : rows)
			findViewById(row).setOnClickListener(this);
		// Nest thermostats and Sonos players are not linked to the hub, so hub settings do not apply
		boolean linked = !device.isNestThermostat() && !device.isSonosPlayer();
		show(R.id.rampRow, device.devCat == 0x01);
		show(R.id.alertsRow, linked);
		show(R.id.scheduleRow, linked && !device.isSensor() && device.deviceType != ItemType.THERMOSTAT && device.deviceType != ItemType.RANGE_EXT);
		show(R.id.removeRow, linked && !isWizard);
		show(R.id.btnNext, isWizard);
		show(R.id.navbar, !isWizard);
	}

	private void show(int id, boolean visible) {
		findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TheApp)getApplication()).tackPage("/EditDevice");
		if (device != null)
			initViews();
	}

	private void initViews() {
		((TextView)findViewById(R.id.header)).setText(device.deviceName);
		((TextView)findViewById(R.id.nameField)).setText(device.deviceName);
		if (device.icon >= 0 && device.icon < Const.ICONS.length)
			((ImageView)findViewById(R.id.iconField)).setImageResource(Const.getIcon(device.icon));
		((TextView)findViewById(R.id.roomMemberCount)).setText(String.valueOf(device.rooms.size()));
		if (device.rampRate >= 0 && device.rampRate < RampRate.RampRates.length)
			((TextView)findViewById(R.id.rampField)).setText(RampRate.RampRates[device.rampRate]);
		((TextView)findViewById(R.id.alertsStatus)).setText(device.alertsEnabled ? R.string.enabled : R.string.disabled);
		boolean scheduled = device.dayMask != 0 && (isTime(device.onTime) || isTime(device.offTime));
		((TextView)findViewById(R.id.scheduleStatus)).setText(scheduled ? R.string.enabled : R.string.disabled);

		// a row for each button of a keypad
		LinearLayout buttons = (LinearLayout)findViewById(R.id.keypadButtons);
		buttons.removeAllViews();
		for (int group = 1; device.isKeypadDevice() && group <= 8; group++) {
			if (GroupUtil.getKeyPadImage(device.configuredGroups, group) == 0)
				continue;
			final int buttonGroup = group;
			TextView row = new TextView(this);
			int padding = (int)(8 * getResources().getDisplayMetrics().density);
			row.setPadding(padding, padding, padding, padding);
			row.setText(String.format(getString(R.string.keypadButton), GroupUtil.getGroupName(device, group)));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(EditDevice.this, EditKeypadButton.class);
					intent.putExtra("iid", device.ixmelixID);
					intent.putExtra("group", buttonGroup);
					startActivityForResult(intent, REQUEST_OTHER);
				}
			});
			buttons.addView(row);
		}
	}

	/**
	 * Empty and "00:00" mean no time.
	 */
	private static boolean isTime(String time) {
		return time.length() > 0 && !time.equals("00:00");
	}

	public void onClick(View v) {
		Intent intent;
		int request = REQUEST_OTHER;
		switch (v.getId()) {
		case R.id.nameRow:
			intent = new Intent(this, EditDeviceName.class);
			intent.putExtra("msg", getString(R.string.editDeviceName));
			intent.putExtra("name", device.deviceName);
			request = REQUEST_NAME;
			break;
		case R.id.iconRow:
			intent = new Intent(this, EditDeviceIcon.class);
			intent.putExtra("msg", getString(R.string.editDeviceIcon));
			intent.putExtra("name", device.deviceName);
			intent.putExtra("icon", device.icon);
			request = REQUEST_ICON;
			break;
		case R.id.roomRow:
			intent = new Intent(this, AddRoomMembership.class);
			intent.putExtra("hubiid", house.ixmelixHubID);
			intent.putExtra("iid", device.ixmelixID);
			break;
		case R.id.rampRow:
			intent = new Intent(this, EditRampRate.class);
			intent.putExtra(EditRampRate.EditRampRateExtra.EXTRA_SELECTED, device.rampRate);
			request = REQUEST_RAMP;
			break;
		case R.id.alertsRow:
			intent = new Intent(this, EditAlerts.class);
			intent.putExtra("deviceID", device.ixmelixID);
			break;
		case R.id.scheduleRow:
			intent = new Intent(this, EditSchedule.class);
			intent.putExtra("type", "Device");
			intent.putExtra("id", String.valueOf(device.ID));
			break;
		case R.id.helpRow:
			intent = new Intent(this, DeviceHelp.class);
			intent.putExtra("device_type", device.deviceType);
			intent.putExtra("device_name", device.deviceName);
			break;
		case R.id.removeRow:
			intent = new Intent(this, RemoveDevice.class);
			intent.putExtra("hubiid", house.ixmelixHubID);
			intent.putExtra("iid", device.ixmelixID);
			request = REQUEST_REMOVE;
			break;
		default:	// btnNext
			intent = new Intent(this, getWizardSuccessScreen(deviceType));
			intent.putExtra("devtype", deviceType);
			intent.putExtra("devid", device.ixmelixID);
			intent.putExtra("name", device.deviceName);
			request = REQUEST_NEXT;
			break;
		}
		startActivityForResult(intent, request);
	}

	/**
	 * The wizard screen after this one: sensors added with alerts on (leak, smoke, open/close) set
	 * up their alerts, an I/O Linc chooses sensor or relay with alerts on, door and motion sensors
	 * and the other devices the signal test knows finish with alerts off, and any other device goes
	 * straight to the congratulations.
	 */
	private static Class<?> getWizardSuccessScreen(int deviceType) {
		switch (deviceType) {
		case ItemType.LEAK_SENSOR:
		case ItemType.SMOKE_SENSOR:
		case ItemType.OPEN_CLOSE_SENSOR:
			return WizardAddSensorSuccess.class;
		case ItemType.IO_LINC:
			return WizardAddDeviceWithAlertsEnabledSuccess.class;
		case ItemType.DOOR_SENSOR:
		case ItemType.MOTION_SENSOR:
		case ItemType.MOTION_SENSOR2:
			return WizardAddDoorSensorSuccess.class;
		case ItemType.WIREDIN_DEVICE:
		case ItemType.LED_BULB:
		case ItemType.THERMOSTAT:
		case ItemType.PLUGIN_MODULE:
		case ItemType.RANGE_EXT:
			return WizardAddDeviceWithAlertsDisabledSuccess.class;
		default:
			return WizardCongrats.class;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_NEXT) {
			// status 1 or 4: the wizard is finished or left
			int wizStatus = ((TheApp)getApplication()).getWizardStatus();
			if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.TO_ADD_DEVICE)
				finish();
		} else if (requestCode == REQUEST_REMOVE && resultCode == 1) {
			// RemoveDevice has unlinked the device and deleted it in the cloud
			setResult(RESULT_OK, new Intent("DELETE_DEVICE"));
			finish();
		} else if (requestCode == REQUEST_NAME && resultCode == 6) {
			device.deviceName = data.getStringExtra("name");
			save(-1);
		} else if (requestCode == REQUEST_ICON && resultCode == 9) {
			device.icon = data.getIntExtra("icon", device.icon);
			save(-1);
		} else if (requestCode == REQUEST_RAMP && resultCode == RESULT_OK) {
			save(data.getIntExtra(EditRampRate.EditRampRateExtra.EXTRA_SELECTED, device.rampRate));
		}
	}

	/**
	 * Saves the device to the cloud; a rampRate of 0 or more is first set on the device (extended
	 * set, data 01 05 rate) and kept only if the device takes it.
	 */
	private void save(final int rampRate) {
		new SaveSettingsTask(this, getString(R.string.updatingDevice)) {
			@Override
			protected String doInBackground(WebDataItem... items) {
				if (rampRate >= 0) {
					CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.ixmelixID,
							String.format("%02X%02X%02X", 0x01, 0x05, rampRate));
					try {
						SmartLincManager.getInstance().sendCommand(house, cmdInfo, true, false);
					} catch (CommException e) {
					}
					if (!cmdInfo.succeeded)
						return getString(R.string.rampRateFailed);
					device.rampRate = rampRate;
				}
				return super.doInBackground(items);
			}

			@Override
			protected void onSaved() {
				initViews();
			}
		}.execute(device);
	}
}
