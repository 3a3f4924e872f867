package com.ixmelix.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.CommException;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.SmartLincManager;
import com.ixmelix.ixmelix3.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.GregorianCalendar;

/**
 * The timer of a device or scene ("type" "Device" or "Scene", "id" its ID as text): the on and off
 * times ("HH:mm", "sunrise", "sunset", or "00:00" for none) and the days (bit 0 Sunday to bit 6
 * Saturday). Save writes the timer to the hub and the item to the cloud, unless "doUpdate" is
 * false (a scene not created yet), which only keeps the values on the item.
 */
public class EditSchedule extends NavBarActivity {

	private static final String NO_TIME = "00:00";

	private House house;
	private Device device = null;
	private Scene scene = null;
	private int id;
	private String onTime;
	private String offTime;
	private final CheckBox[] dayChecks = new CheckBox[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_schedule, true);
		selectSettings();

		Intent intent = getIntent();
		house = Account.getInstance().getHouse(null);
		id = Integer.parseInt(intent.getStringExtra("id"));
		if ("Scene".equals(intent.getStringExtra("type")))
			scene = house.getSceneById(id);
		else
			device = house.getDeviceById(id);
		if (scene == null && device == null) {
			finish();
			return;
		}

		((TextView)findViewById(R.id.header)).setText(scene != null ? scene.sceneName : device.deviceName);
		onTime = scene != null ? scene.onTime : device.onTime;
		offTime = scene != null ? scene.offTime : device.offTime;
		int dayMask = scene != null ? scene.dayMask : device.dayMask;

		String[] weekdays = new DateFormatSymbols().getWeekdays();	// [1] is Sunday
		LinearLayout dayLayout = (LinearLayout)findViewById(R.id.dayLayout);
		for (int day = 0; day < 7; day++) {
			dayChecks[day] = new CheckBox(this);
			dayChecks[day].setText(weekdays[day + 1]);
			dayChecks[day].setChecked((dayMask & (1 << day)) != 0);
			dayLayout.addView(dayChecks[day]);
		}

		findViewById(R.id.onTimeRow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseTime(true);
			}
		});
		findViewById(R.id.offTimeRow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseTime(false);
			}
		});
		showTimes();
	}

	private void showTimes() {
		((TextView)findViewById(R.id.onTimeField)).setText(formatTime(onTime));
		((TextView)findViewById(R.id.offTimeField)).setText(formatTime(offTime));
	}

	private String formatTime(String time) {
		if (time.length() == 0 || time.equals(NO_TIME))
			return getString(R.string.noTime);
		String[] hm = time.split(":");
		if (hm.length < 2)
			return time;	// sunrise or sunset
		GregorianCalendar cal = new GregorianCalendar(0, 0, 0, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());
	}

	/**
	 * Offers no time, a time of day, sunrise or sunset for the on or the off time.
	 */
	private void chooseTime(final boolean on) {
		String[] choices = { getString(R.string.noTime), getString(R.string.setTime), "sunrise", "sunset" };
		new AlertDialog.Builder(this).setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 1) {
					String time = on ? onTime : offTime;
					String[] hm = time.split(":");
					boolean hasTime = hm.length == 2 && !time.equals(NO_TIME);
					new TimePickerDialog(EditSchedule.this, new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							setTime(on, String.format("%02d:%02d", hourOfDay, minute));
						}
					}, hasTime ? Integer.parseInt(hm[0]) : 18, hasTime ? Integer.parseInt(hm[1]) : 0,
							android.text.format.DateFormat.is24HourFormat(EditSchedule.this)).show();
				} else {
					setTime(on, which == 0 ? NO_TIME : which == 2 ? "sunrise" : "sunset");
				}
			}
		}).show();
	}

	private void setTime(boolean on, String time) {
		if (on)
			onTime = time;
		else
			offTime = time;
		showTimes();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuItemSave) {
			save();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Refuses equal on and off times, and asks before using a time that another device or scene
	 * already uses on one of the same days.
	 */
	private void save() {
		int mask = 0;
		for (int day = 0; day < 7; day++)
			if (dayChecks[day].isChecked())
				mask |= 1 << day;
		final byte dayMask = (byte)mask;

		Bundle conflict = SmartLincManager.scheduleConflicts(house, id, onTime, offTime);
		if (conflict.getBoolean("T")) {
			showMessage(getString(R.string.sameTimes));
			return;
		}
		if (conflict.containsKey("name")) {
			int otherDays;
			if (conflict.getBoolean("isDevice"))
				otherDays = house.getDeviceById(conflict.getInt("id")).dayMask;
			else
				otherDays = house.getSceneById(conflict.getInt("id")).dayMask;
			if (SmartLincManager.isDayConflict(dayMask, otherDays)) {
				new AlertDialog.Builder(this)
					.setMessage(String.format(getString(R.string.scheduleConflict), conflict.getString("name")))
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							store(dayMask);
						}
					}).show();
				return;
			}
		}
		store(dayMask);
	}

	private void store(byte dayMask) {
		boolean timerEnabled = dayMask != 0 && (!onTime.equals(NO_TIME) || !offTime.equals(NO_TIME));
		if (scene != null) {
			scene.onTime = onTime;
			scene.offTime = offTime;
			scene.dayMask = dayMask;
			scene.timerEnabled = timerEnabled;
		} else {
			device.onTime = onTime;
			device.offTime = offTime;
			device.dayMask = dayMask;
			device.timerEnabled = timerEnabled;
		}

		if (!getIntent().getBooleanExtra("doUpdate", true)) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		new SaveSettingsTask(this, getString(R.string.savingSchedule)) {
			@Override
			protected String doInBackground(WebDataItem... items) {
				try {
					if (scene != null)
						SmartLincManager.getInstance().setSceneSchedule(house, scene);
					else
						SmartLincManager.getInstance().setDeviceSchedule(house, device);
				} catch (CommException e) {
					return getString(R.string.hubScheduleFailed);
				}
				return super.doInBackground(items);
			}

			@Override
			protected void onSaved() {
				setResult(RESULT_OK);
				finish();
			}
		}.execute(scene != null ? scene : (WebDataItem)device);
	}
}
