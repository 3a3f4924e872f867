/*
 * Shows help for one device type passed in the "device_type" extra, headed by the "device_name"
 * extra, with rows for a quick-start guide, a manual and videos. onCreate turns the type into a
 * guide URL, a manual URL and a video count. Each of the three click listeners then opens its own
 * activity or, when its value is unset, a "Coming Soon" dialog. A type that matches no branch
 * leaves both URLs null and the count at 0, so all three rows show that dialog.
 */
package com.ixmelix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;

import com.ixmelix.ItemType;
public class DeviceHelp extends NavBarActivity {

	private TextView header;

	/**
	 * Guide and manual links come in pairs per device family; onCreate copies one pair into
	 * QSG_URL and MANUAL_URL.
	 */
	private final String LEAK_QSG = "http://www.homedevices.example/leakdocs.html#qsg";
	private final String LEAK_MANUAL = "http://www.homedevices.example/leakdocs.html#manual";

	private final String DOOR_QSG = "http://www.homedevices.example/doordocs.html#qsg";
	private final String DOOR_MANUAL = "http://www.homedevices.example/doordocs.html#manual";

	private final String CAMERA_QSG = "http://www.homedevices.example/cameradocs.html#qsg";
	private final String CAMERA_MANUAL = "http://www.homedevices.example/cameradocs.html#manual";

	private final String SMOKE_QSG = "http://www.homedevices.example/smokedocs.html#qsg";
	private final String SMOKE_MANUAL = "http://www.homedevices.example/smokedocs.html#manual";

	private final String RANGE_QSG = "http://www.homedevices.example/rangeexdocs.html#qsg";
	private final String RANGE_MANUAL = "http://www.homedevices.example/rangeexdocs.html#manual";

	private final String DIMMER_QSG = "http://www.homedevices.example/dimmermoduledocs.html#qsg";
	private final String DIMMER_MANUAL = "http://www.homedevices.example/dimmermoduledocs.html#manual";

	private final String HUB_QSG = "http://www.homedevices.example/hubdocs.html#qsg";
	private final String HUB_MANUAL = "http://www.homedevices.example/dimmermoduledocs.html#manual";
	
	private final String MOTION_QSG = "http://www.homedevices.example/motiondocs.html#qsg";
	private final String MOTION_MANUAL = "http://www.homedevices.example/motiondocs.html#manual";
	
	private final String THERMO_QSG = "http://www.homedevices.example/thermostatdocs.html#qsg";
	private final String THERMO_MANUAL = "http://www.homedevices.example/thermostatdocs.html#manual";

	private final String IOLINC_QSG = "http://www.homedevices.example/iolincdocs.html#qsg";
	private final String IOLINC_MANUAL = "http://www.homedevices.example/iolincdocs.html#manual";

	private final String LED_QSG = "http://www.homedevices.example/ledbulbdocs.html#qsg";
	private final String LED_MANUAL = "http://www.homedevices.example/ledbulbdocs.html#manual";

	/**
	 * These defaults mean "not available": a null URL or a zero count makes the matching listener
	 * show the Coming Soon dialog.
	 */
	private int deviceType = 0;
	private int iNumVideos = 0;
	private String deviceName = "Device";
	private String QSG_URL = null;
	private String MANUAL_URL = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.device_help, true);

		Intent intent = getIntent();
		// A missing extra gives 0, which then feeds the branch chain below.
		deviceType = intent.getIntExtra("device_type", 0);
		// getStringExtra replaces the "Device" default, and yields null when the extra is absent.
		deviceName = intent.getStringExtra("device_name");
		header = (TextView) findViewById(R.id.header);
		header.setText(deviceName);

		// Each row and its label share a listener, so a tap on either does the same thing.
		findViewById(R.id.guideRow).setOnClickListener(onDeviceGuide);
		findViewById(R.id.guideLabel).setOnClickListener(onDeviceGuide);
		findViewById(R.id.manualRow).setOnClickListener(onDeviceManual);
		findViewById(R.id.manualLabel).setOnClickListener(onDeviceManual);
		findViewById(R.id.videoRow).setOnClickListener(onDeviceVideo);
		findViewById(R.id.videoLabel).setOnClickListener(onDeviceVideo);

		// Leak sensor
		if (deviceType == ItemType.LEAK_SENSOR) {
			// The first matching type wins. For example, DOOR_SENSOR sets 4 videos plus the door
			// guide and manual, while both motion sensor types share one pair and 2 videos.
			iNumVideos = 3;
			this.QSG_URL = this.LEAK_QSG;
			this.MANUAL_URL = this.LEAK_MANUAL;
		}
		else if (deviceType == ItemType.DOOR_SENSOR) {
			iNumVideos = 4;
			this.QSG_URL = this.DOOR_QSG;
			this.MANUAL_URL = this.DOOR_MANUAL;
		} 
		else if (deviceType == ItemType.SMOKE_SENSOR) {
			iNumVideos = 3;
			this.QSG_URL = this.SMOKE_QSG;
			this.MANUAL_URL = this.SMOKE_MANUAL;
		} 
		else if (deviceType == ItemType.MOTION_SENSOR || deviceType == ItemType.MOTION_SENSOR2) {
			this.QSG_URL = this.MOTION_QSG;
			this.MANUAL_URL = this.MOTION_MANUAL;
			iNumVideos = 2;
		}
		else if (deviceType == ItemType.PLUGIN_MODULE){
			iNumVideos = 1;
			this.QSG_URL = this.DIMMER_QSG;
			this.MANUAL_URL = this.DIMMER_MANUAL;
		}
		else if (deviceType == ItemType.RANGE_EXT){
			iNumVideos = 1;
			this.QSG_URL = this.RANGE_QSG;
			this.MANUAL_URL = this.RANGE_MANUAL;
		}else if (deviceType == ItemType.THERMOSTAT){
			this.QSG_URL = this.THERMO_QSG;
			this.MANUAL_URL = this.THERMO_MANUAL;
			iNumVideos = 1;
		}else if (deviceType == ItemType.IO_LINC){
			this.QSG_URL = this.IOLINC_QSG;
			this.MANUAL_URL = this.IOLINC_MANUAL;
			iNumVideos = 1;
		}else if (deviceType == ItemType.LED_BULB){
			this.QSG_URL = this.LED_QSG;
			this.MANUAL_URL = this.LED_MANUAL;
			iNumVideos = 1;
		}
		else if (deviceType == ItemType.IP_CAMERA) {
			// An IP camera gets the camera pair and one video; a type matched by no branch keeps
			// the null URLs and the zero count.
			iNumVideos = 1;
			this.QSG_URL = this.CAMERA_QSG;
			this.MANUAL_URL = this.CAMERA_MANUAL;
		} 
		

	}// end onCreate

	/**
	 * Opens DeviceQuickStartGuide with the selected guide URL in the "url" extra, or a Coming Soon
	 * dialog when no guide was set.
	 */
	private View.OnClickListener onDeviceGuide = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (QSG_URL == null) {
				// The dialog can only be closed with OK, since setCancelable(false) blocks back
				// presses and outside taps.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DeviceHelp.this);
				builder.setTitle(DeviceHelp.this.getString(R.string.app_name));
				builder.setMessage("Coming Soon")
						.setCancelable(false)
						.setPositiveButton(
								DeviceHelp.this.getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Dismissal is wrapped so any exception from it is
										// ignored; the button has no other effect.
										if (dialog != null) {
											if (dialog != null) {
												try {
													dialog.dismiss();
												} catch (Exception e) {
												}
											}
										}
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Intent intent = new Intent(DeviceHelp.this,
						DeviceQuickStartGuide.class);
				intent.putExtra("url", QSG_URL);
				startActivityForResult(intent, 0);
			}
		}
	};

	/**
	 * Same pattern as the guide listener, but keyed on MANUAL_URL and opening DeviceManual.
	 */
	private View.OnClickListener onDeviceManual = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (MANUAL_URL == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DeviceHelp.this);
				builder.setTitle(DeviceHelp.this.getString(R.string.app_name));
				builder.setMessage("Coming Soon")
						.setCancelable(false)
						.setPositiveButton(
								DeviceHelp.this.getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (dialog != null) {
											if (dialog != null) {
												try {
													dialog.dismiss();
												} catch (Exception e) {
												}
											}
										}
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Intent intent = new Intent(DeviceHelp.this,
						DeviceManual.class);
				intent.putExtra("url", MANUAL_URL);
				// Like the guide, the manual opens with request code 0 and passes its link under
				// the "url" key.
				startActivityForResult(intent, 0);
			}

		}
	};

	/**
	 * Checks only whether the count is zero; the count itself is not passed on, and
	 * DeviceHelpVideoList receives the type and name instead.
	 */
	private View.OnClickListener onDeviceVideo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (iNumVideos == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DeviceHelp.this);
				builder.setTitle(DeviceHelp.this.getString(R.string.app_name));
				// Same non-cancelable Coming Soon dialog as the other two listeners, here shown
				// when the count set in onCreate is 0.
				builder.setMessage("Coming Soon")
						.setCancelable(false)
						.setPositiveButton(
								DeviceHelp.this.getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (dialog != null) {
											if (dialog != null) {
												try {
													dialog.dismiss();
												} catch (Exception e) {
												}
											}
										}
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Intent intent = new Intent(DeviceHelp.this,
						DeviceHelpVideoList.class);
				// These keys match the ones onCreate reads, so the video list gets the same
				// device_type and device_name this screen was opened with.
				intent.putExtra("device_type", deviceType);
				intent.putExtra("device_name", deviceName);
				startActivityForResult(intent, 0);
			}

		}
	};
}// end DeviceHelp
