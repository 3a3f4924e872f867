/*
 * Drives the intro step of the add-device wizard by reading the device type, filling the title,
 * text and optional help video, and routing the Next and Skip buttons to the next wizard screen. A
 * VideoStatusTask polls the video on a worker thread, disabling Next while the video moves and
 * stopping at completion, cancellation or an auto-pause point. For the smoke sensor type, onResume
 * starts a DeviceLinkingTask that puts the hub into link mode and polls for a six-character device
 * ID, while a four-minute CountDownTimer raises a timeout dialog if nothing links. Once linked,
 * the task configures and saves the device, and doPostLinkAction opens the signal test or the
 * link-failed screen. onPause cancels unfinished linking and takes the hub out of link mode, and
 * results from child screens close this one according to the app's wizard status.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.StringUtil;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.DeviceUtil;

import java.io.IOException;

import org.json.JSONException;

import com.ixmelix.ItemType;
/**
 * Intro screen of the add-device wizard, chosen by the "devtype" extra. Types 1, 2 and 5 go to
 * WizardAddDeviceLink after a hold-LED prompt, types 6 to 12 go there directly, type 4 goes to
 * WizardIpCamSearch, and type 3 links in place from this screen.
 */
public class WizardAddDeviceIntro extends ChildActivity {
	/**
	 * Static so that the static GetDeviceIcon can read it; it holds the last "devtype" value
	 * received, shared by every instance of this screen.
	 */
	private static int deviceType = 0;

	private ImageButton buttPlay = null;

	private ObservableVideoView videoView = null;
	private MediaController videoController = null;
	/**
	 * Set only by initData for the door sensor; while it stays null onCreate skips all video
	 * setup, leaving videoView, buttPlay and videoController null, which the later null checks
	 * rely on.
	 */
	private String videoSrc = null;
	/**
	 * Replaced with a fresh task each time playback starts, since an AsyncTask runs only once;
	 * cancel(false) lets a running poll loop see isCancelled and end.
	 */
	private VideoStatusTask videoStatus = new VideoStatusTask();
	/**
	 * Positions in milliseconds, compared for exact equality with the current position in
	 * VideoStatusTask; a null or empty array skips the auto-pause check.
	 */
	private int[] videoPauses = null;
	private final int COUNT_DOWN = 4 * 60 * 1000;// 4 minute, in milliseconds
	private CountDownTimer timer;
	private TextView timerDisplay;
	private DeviceLinkingTask deviceLinkTask = null;
	/**
	 * Start of the link timeout in wall-clock milliseconds; -1 tells startTimer to use the current
	 * time as the start.
	 */
	private long startTime = -1;
	/**
	 * Volatile because DeviceLinkingTask sets it on its worker thread while the timer's onFinish
	 * reads it on the main thread.
	 */
	private volatile boolean linked = false;

	/**
	 * Set true only for the smoke sensor in initData; the timer's onFinish acts only when this is
	 * true.
	 */
	private Boolean isController = false;
	/**
	 * Written by the linking task's worker thread from the hub's link status; doPostLinkAction
	 * treats null or fewer than six characters as a failed link.
	 */
	private String deviceID = null;
	/**
	 * Set by doPostLinkAction so a timer finishing afterwards does not show the timeout dialog.
	 */
	private boolean linkingDone = false;

	/**
	 * True after the video completes or Skip is pressed; onNextClick then stops replaying the
	 * video and advances.
	 */
	private boolean finishedPlaying = false;

	private Button buttNext = null;
	private Button btnSkip = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_add_device_intro,
				true);

		// A missing extra falls back to the default type, whose initData branch sets no video.
		deviceType = getIntent().getIntExtra("devtype", ItemType.DEFAULT_DEVICE);

		initData(deviceType);

		if (videoSrc != null) {
			Display display = getWindowManager().getDefaultDisplay();
			// Width is capped at 540 pixels and height is three quarters of it, e.g. a 720-pixel
			// display gives 540 by 405, a 480-pixel one 480 by 360.
			int videoWidth = (display.getWidth() > 540) ? 540 : display
					.getWidth();
			int videoHeight = (int) (videoWidth * .75f);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					videoWidth, videoHeight);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			final FrameLayout videoHolder = (FrameLayout) findViewById(R.id.videoHolder);
			videoHolder.setLayoutParams(layoutParams);

			videoView = (ObservableVideoView) findViewById(R.id.helpVideo);
			videoView.setVideoURI(Uri.parse(videoSrc));
			videoController = new MediaController(this);
			videoController.setVisibility(View.VISIBLE);
			videoView.setMediaController(videoController);

			videoView.setVideoViewListener(mVideoViewListener);
			videoView.requestFocus();
			videoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Completion ends the poller and re-enables Next, which the poller may
							// have disabled during playback.
							finishedPlaying = true;
							videoStatus.cancel(false);

							// allow user to proceed after finish playing video
							if (buttNext != null) {
								buttNext.setEnabled(true);
								buttNext.invalidate();
								buttNext.setText("Next");
							}
						}
					});

			buttPlay = (ImageButton) findViewById(R.id.btnPlay);
			buttPlay.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// Hiding the play button lets onNextClick use its visibility to tell whether
					// playback was started.
					buttPlay.setVisibility(View.GONE);
					videoView.setVisibility(View.VISIBLE);
					videoView.start();

					// A finished task cannot be restarted, so any running poller is cancelled and
					// a new one is made for this playback.
					if (videoStatus != null
							&& videoStatus.getStatus() != AsyncTask.Status.FINISHED) {
						videoStatus.cancel(false);
					}
					videoStatus = new VideoStatusTask();

					// From Honeycomb on, execute runs tasks one at a time, so the thread pool lets
					// this poller run beside the linking task.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						videoStatus.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								(Void[]) null);
					} else {
						videoStatus.execute((Void[]) null);
					}
				}
			});
		}

		buttNext = (Button) findViewById(R.id.btnNext);
		buttNext.setOnClickListener(onNextClick);
		// Next starts enabled; only the video poller turns it off while the video moves.
		buttNext.setEnabled(true);

		btnSkip = (Button) findViewById(R.id.btnSkip);
		// Skip shares the Next handler, which tells the two apart by view id.
		btnSkip.setOnClickListener(onNextClick);
	}

	/**
	 * Skip first marks the video finished and stops it. If the video has not been started or
	 * finished, a click starts it; if it is stopped before its end, a click resumes it; only
	 * otherwise does the wizard advance.
	 */
	private View.OnClickListener onNextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnSkip) {
				finishedPlaying = true;
				if (videoView != null) {
					videoView.stopPlayback();
					buttPlay.setVisibility(View.VISIBLE);
				}
			}
			// By precedence this is just !finishedPlaying, so a first Next press plays the video
			// instead of advancing.
			if (buttPlay != null && buttPlay.getVisibility() == View.VISIBLE
					&& !finishedPlaying == true) {
				buttPlay.performClick();
			} else if (videoView != null
					&& !(videoView.getCurrentPosition() >= videoView
							.getDuration())
					&& !finishedPlaying) {
				videoView.start();
			} else {
				// For open/close, door and leak sensors only Skip shows the hold-LED prompt before
				// opening the link screen; Next for these types falls to the switch below and
				// opens it without the prompt.
				if ((deviceType == ItemType.OPEN_CLOSE_SENSOR || deviceType == ItemType.DOOR_SENSOR || deviceType == ItemType.LEAK_SENSOR) 
						&& v.getId() != R.id.btnNext) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							WizardAddDeviceIntro.this);
					AlertDialog alertDialog = null;
					builder.setTitle(getString(R.string.setupDevice))
							.setMessage(getString(R.string.holdLED))
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface d,
												int which) {
											Intent i = new Intent(
													WizardAddDeviceIntro.this,
													WizardAddDeviceLink.class);
											i.putExtra("devtype", deviceType);
											startActivityForResult(i, 0);
										}
									});

					alertDialog = builder.create();
					// Door and open/close sensors replace the builder's message with the
					// blinking-LED text; the leak sensor keeps the plain hold-LED text.
					if (deviceType == ItemType.DOOR_SENSOR || deviceType == ItemType.OPEN_CLOSE_SENSOR)
						alertDialog.setMessage(getString(R.string.holdLEDBlink));

					alertDialog.show();
				} else {
					TheApp app = (TheApp) getApplication();
					Intent i = null;
					// The event is recorded before the switch, so it fires even for types that
					// open no screen.
					app.trackEvent("ADD DEVICES", "Next");
					// Types without a case, including the default and smoke types, start nothing
					// here; the smoke type links from this screen in onResume.
					switch (deviceType) {
					case ItemType.IP_CAMERA:
						i = new Intent(WizardAddDeviceIntro.this,
								WizardIpCamSearch.class);
						break;
					case ItemType.LEAK_SENSOR:
					case ItemType.DOOR_SENSOR:
					case ItemType.SMOKE_SENSOR:
					case ItemType.OPEN_CLOSE_SENSOR:
					case ItemType.MOTION_SENSOR: case ItemType.WIREDIN_DEVICE: case ItemType.LED_BULB: case ItemType.THERMOSTAT: case ItemType.PLUGIN_MODULE: case ItemType.IO_LINC: case ItemType.RANGE_EXT:
						i = new Intent(WizardAddDeviceIntro.this,
								WizardAddDeviceLink.class);
						break;
					default:
						break;
					}
	
					// Every child is started with request code 0, so onActivityResult tells
					// outcomes apart only by the wizard status and result code.
					if (i != null) {
						i.putExtra("devtype", deviceType);
						startActivityForResult(i, 0);
					}
				}
			}
		}
	};

	/**
	 * Closes this screen when a later step set exit or back-to-add-device, or when the child
	 * returned a negative result code, which includes RESULT_OK (-1). For leak sensors a re-test
	 * status also closes it; otherwise the user comes back here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		TheApp app = (TheApp) getApplication();
		int wizStatus = app.getWizardStatus();

		if (wizStatus == WizardStatus.EXIT
				|| wizStatus == WizardStatus.TO_ADD_DEVICE
				|| resultCode < 0) {
			finish();
		} else if (deviceType == ItemType.LEAK_SENSOR && wizStatus == WizardStatus.RE_TEST) {
			finish();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		// Returning to this screen hides the video and shows the play button again.
		if (videoView != null && buttPlay != null) {
			videoView.setVisibility(View.GONE);
			buttPlay.setVisibility(View.VISIBLE);
			buttPlay.setEnabled(true);
		}

		// The smoke sensor links from this screen: each resume starts a new linking task and
		// restarts the four-minute countdown from now.
		if (deviceType == ItemType.SMOKE_SENSOR) {

			deviceLinkTask = new DeviceLinkingTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				deviceLinkTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				deviceLinkTask.execute((Void[]) null);
			}

			startTime = -1;
			startTimer();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing stops the countdown and cancels any unfinished linking task, and exitLinking
		// then takes the hub out of link mode on its own thread.
		stopTimer();
		if (deviceLinkTask != null
				&& deviceLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
			deviceLinkTask.cancel(false);
			exitLinking();
		}
		
		if (videoView != null) {
			// videoStatus is non-null from its initializer, so it can be cancelled whenever a
			// video exists, even if playback never started.
			videoStatus.cancel(false);
			videoView.stopPlayback();
		}
	}

	/**
	 * Sets the title and body text per type; types without a case keep the layout's text. Only the
	 * door sensor gets a video source and only the smoke sensor sets isController.
	 */
	private void initData(int deviceType) {
		TextView bodyText = (TextView) findViewById(R.id.bodyText);
		switch (deviceType) {
		case ItemType.DEFAULT_DEVICE:
			setTitle(getString(R.string.setupIxmelix));
			bodyText.setText(R.string.setupIxmelixMsg);
			break;
		case ItemType.DOOR_SENSOR: {
			setTitle(getString(R.string.setupDoor));
			bodyText.setText(R.string.setupDoorMsg2);
			videoSrc = "android.resource://com.ixmelix.ixmelix3/2131034128";
			break;
		}
		case ItemType.LEAK_SENSOR: {
			setTitle(getString(R.string.setupLeak));
			bodyText.setText(R.string.setupLeakIntro2);
			break;
		}
		case ItemType.OPEN_CLOSE_SENSOR: {
			setTitle(getString(R.string.setupOpenClose));
			bodyText.setText(R.string.setupOpenCloseMsg2);
			break;
		}
		case ItemType.SMOKE_SENSOR: {
			setTitle(getString(R.string.setupSmoke));
			bodyText.setText(R.string.setupSmokeIntro2);
			isController = true;
			break;
		}
		case ItemType.IP_CAMERA: {
			setTitle(getString(R.string.setupIpCam));
			// The IP camera is the only type that reveals the extra header view.
			TextView header = (TextView) findViewById(R.id.header);
			header.setVisibility(View.VISIBLE);
			header.setText(R.string.setupIpCamIntro2);
			bodyText.setText(R.string.setupIpCamIntro2Msg);
			break;
		}
		}
		
	}

	/**
	 * Maps the static deviceType to an icon number; any type without a case, including the
	 * default, gives 0.
	 */
	private static int GetDeviceIcon() {
		int deviceIcon = 0;
		switch (deviceType) {
		case ItemType.DEFAULT_DEVICE:
			break;
		case ItemType.IP_CAMERA:
			deviceIcon = 25;
			break;
		case ItemType.DOOR_SENSOR:
			deviceIcon = 2;
			break;
		case ItemType.LEAK_SENSOR:
			deviceIcon = 1;
			break;
		case ItemType.SMOKE_SENSOR:
			deviceIcon = 3;
			break;
		case ItemType.OPEN_CLOSE_SENSOR:
			deviceIcon = 34;
			break;
		}

		return deviceIcon;

	}

	/**
	 * Returns a localized name for the listed types; any other type is numbered by the count of
	 * devices in the device's house, e.g. 3 devices gives "Device 3".
	 */
	private String GetDeviceDefaultName(Device dev) {
		String deviceName;
		switch (deviceType) {
		case ItemType.IP_CAMERA:
			deviceName = getString(R.string.camera);
			break;
		case ItemType.DOOR_SENSOR:
			deviceName = getString(R.string.doorSensor);
			break;
		case ItemType.LEAK_SENSOR:
			deviceName = getString(R.string.leakSensor);
			break;
		case ItemType.SMOKE_SENSOR:
			deviceName = getString(R.string.smokeSensor);
			break;
		case ItemType.OPEN_CLOSE_SENSOR:
			deviceName = getString(R.string.opencloseSensor);
			break;
		default:
			deviceName = "Device " + dev.house.devices.size();
			break;
		}

		return deviceName;
	}

	/**
	 * Each call runs exitLinkMode on a new thread; a CommException is only logged, so callers
	 * never learn whether the hub left link mode.
	 */
	private void exitLinking() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					House hse = Account.getInstance().getHouse(null);
					SmartLincCommandFactory.exitLinkMode(hse);
				} catch (CommException e) {
					Log.e("exit linking mode", e.toString());
				}
			}
		});
		t.start();
	}
 
	/**
	 * Routes by the ID the linking task stored: null or under six characters opens the failure
	 * screen, otherwise the signal test receives the ID and type.
	 */
	private void doPostLinkAction() {
		linkingDone = true;
		if (deviceID == null || deviceID.length() < 6) {
			Intent i = new Intent(this, WizardAddDeviceLinkFailed.class);
			i.putExtra("devtype", deviceType);
			startActivityForResult(i, 0);
		} else {
			Intent i = new Intent(this, WizardSignalTest.class);
			i.putExtra("devid", deviceID);
			i.putExtra("devtype", deviceType);
			startActivityForResult(i, 0);
		}
	}

	/**
	 * Any running timer is stopped first; a negative startTime starts the countdown now with the
	 * full 240000 ms, otherwise only the time left since startTime is counted.
	 */
	private void startTimer() {
		if (timer != null)
			stopTimer();

		if (startTime < 0)
			startTime = System.currentTimeMillis();

		long remainingTime = COUNT_DOWN - (System.currentTimeMillis() - startTime);

		timer = new CountDownTimer(remainingTime, 1000) {

			public void onTick(long millisUntilFinished) {
				// Splits the remaining time for the log, e.g. 125000 ms left logs "Time Left =
				// 2:05".
				long seconds = millisUntilFinished / 1000;
				long minutes = seconds / 60;
				seconds = seconds % 60;
				Log.d("WizardAddDeviceIntro", String.format("Time Left = %d:%02d",
						minutes, seconds));
			}

			public void onFinish() {
				// The timeout applies only to the controller flow and only before doPostLinkAction
				// has run; if the task already found a device, this proceeds to the post-link
				// screens instead of the dialog.
				long remainingTime = COUNT_DOWN - (System.currentTimeMillis() - startTime);
				if (remainingTime <= 0 && !linkingDone && isController) {
					if (!linked) {
						if (deviceLinkTask != null
								&& deviceLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
							deviceLinkTask.cancel(false);
						}

						AlertDialog msgBox = new AlertDialog.Builder(WizardAddDeviceIntro.this)
								.create();
						// Not cancelable, so pressing OK, which finishes this screen, is the only
						// way out.
						msgBox.setCancelable(false);
						msgBox.setTitle("Timeout");
						msgBox.setMessage("Unable to add IXMELIX device. Please try again.");
						msgBox.setButton(DialogInterface.BUTTON_POSITIVE, WizardAddDeviceIntro.this.getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (dialog != null) {
											try {
												dialog.dismiss();
											} catch (Exception e) {
											}
										}
										WizardAddDeviceIntro.this.finish();
									}
								});
						msgBox.show();
					} else {
						doPostLinkAction();
					}
				}
			}
		}.start();
	}

	private void stopTimer() {
		if (timer != null) {
			startTime = COUNT_DOWN - System.currentTimeMillis();
			timer.cancel();
		}
	}

	/**
	 * Each video control event is tracked; resuming starts a fresh poller and pausing cancels it,
	 * leaving Next in its last state.
	 */
	private ObservableVideoView.IVideoViewActionListener mVideoViewListener = new ObservableVideoView.IVideoViewActionListener() {

		@Override
		public void onTimeBarSeekChanged(int currentTime) {
			TheApp app = (TheApp) getApplication();
			app.trackEvent("Video", "Seek");
		}

		@SuppressLint("NewApi")
		@Override
		public void onResume() {
			TheApp app = (TheApp) getApplication();
			app.trackEvent("Video", "Playing");

			// The old poller must stop before the field is replaced, or two loops would toggle
			// Next at once.
			if (!videoStatus.isCancelled()) videoStatus.cancel(false);
			videoStatus = new VideoStatusTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				videoStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
			} else {
				videoStatus.execute((Void[]) null);
			}
		}

		@Override
		public void onPause() {
			TheApp app = (TheApp) getApplication();
			app.trackEvent("Video", "Pause");

			videoStatus.cancel(false);
		}

		@Override
		public void onStop() {
			TheApp app = (TheApp) getApplication();
			app.trackEvent("Video", "Stopped");
		}
	};

	/**
	 * Resets and enters hub link mode, polls the hub's link status once a second until a
	 * six-character ID appears or the task is cancelled, then sets up and saves the device.
	 * Progress value 1 starts the timer on the main thread and 0 shows the wait dialog.
	 */
	private class DeviceLinkingTask extends AsyncTask<Void, Integer, Device> {
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(WizardAddDeviceIntro.this);
			// Created here but shown only once a device is found.
			progressDialog.setMessage("Device Found. Please wait...");
			progressDialog.setCancelable(false);
		}

		@Override
		protected Device doInBackground(Void... params) {
			TheApp app = (TheApp) getApplication();
			House hse = app.getAccount().getHouse(null);

			Device newDevice = null;
			SmartLincManager mgr = SmartLincManager.getInstance();

			try {
				CommandInfo cmdInfo = null;
				int iRetryCount = 0;
								
				// Exiting first clears any link session left open before a new one starts.
				SmartLincCommandFactory.exitLinkMode(hse);
				SmartLincCommandFactory.enterLinkMode(hse);

				publishProgress(1);	// Start timer
				
				boolean isChecking = true;

				do {
					if (isCancelled()) {
						newDevice = null;
						break;
					}

					deviceID = SmartLincCommandFactory.getDeviceIdFromLinkStatus(hse);

					// Only an ID of exactly six characters counts, matching the six-character
					// minimum in doPostLinkAction.
					if (!StringUtil.isEmpty(deviceID) && deviceID.length() == 6) {
						isChecking = false;
						linked = true;

						publishProgress(0);		// Show progress dialog

						// Reuses a device already in the house with this ID; otherwise a new one
						// is added as a favorite with alerts off.
						newDevice = hse.getDevice(deviceID);
						if (newDevice == null) {
							newDevice = hse.addDevice();
							newDevice.ixmelixID = deviceID;
							newDevice.favorite = true;
							newDevice.alertsEnabled = false;
						}
						
						iRetryCount = 0;
						// Stopping the countdown once a device is found keeps the timeout dialog
						// from appearing during setup.
						stopTimer();
						
						// Sends the ID request up to 10 times until it succeeds; on success the
						// three results fill category, subcategory and firmware version, otherwise
						// those fields keep their values.
						do {
							cmdInfo = new CommandInfo(IxmelixCommand.IDRequest, deviceID);
							mgr.sendCommand(hse, cmdInfo, true, false);
							iRetryCount++;
						} while (cmdInfo != null && !cmdInfo.succeeded
								&& iRetryCount < 10);

						if (cmdInfo.succeeded) {
							newDevice.devCat = cmdInfo.result1;
							newDevice.subCat = cmdInfo.result2;
							newDevice.firmwareVersion = cmdInfo.result3;
						}
						
						int deviceEngineLevel = DeviceUtil
								.getIxmelixEngineLevel(newDevice, false);
						// An engine level of 0 gives group -1, which keeps the device out of the
						// group assignment below.
						if (deviceEngineLevel == 0)
							newDevice.group = -1;

						// For controllers with a nonzero engine level, level 2 gets the extended
						// enter-linking command and level 1 the standard one; the hub is switched
						// only if that command succeeded.
						if (newDevice.isController()) {
							if (deviceEngineLevel != 0) {
								switch (deviceEngineLevel) {
								case 0:
								case 2:
									// Put the sensor into linking mode
									cmdInfo = new CommandInfo(
											IxmelixCommand.DeviceExtendedEnterLinkingMode,
											deviceID, "");
									mgr.sendCommand(hse, cmdInfo, true, true);
									break;
								case 1: {
									// Put the sensor into linking mode
									cmdInfo = new CommandInfo(
											IxmelixCommand.DeviceEnterLinkingMode,
											deviceID, "");
									mgr.sendCommand(hse, cmdInfo,
											true, true);
									break;
								}
								}

								// Put the SmartLinc into responder linking mode
								if (cmdInfo.succeeded) {
									SmartLincCommandFactory.exitLinkMode(hse);
									
									CommandInfo respCmdInfo = new CommandInfo(
											IxmelixCommand.SerialEnterLinkingModeResponder, "", "");
									
									mgr.sendCommand(hse, respCmdInfo, false, false);
								}
							}
						}
						
						newDevice.failedAdding = true;

						newDevice.setDeviceType();

						// Non-smoke devices whose group is not -1 take the house's next available
						// group.
						if (newDevice.deviceType != ItemType.SMOKE_SENSOR) {
							if (newDevice.group != -1)
								newDevice.group = hse.getNextAvailableGroup();
						}

						newDevice.setDefaultDeviceName(false);

						newDevice.setDefaultDeviceIcon(false);

						// A positive ID means the device already exists and is updated, otherwise
						// it is created; save errors are only logged and the flow continues.
						try {
							if (newDevice.ID > 0) {
								newDevice.update();
							} else {
								newDevice.create();
							}
						} catch (JSONException e) {
							Log.e("saving device - JSONException",
									e.toString());
						} catch (IOException e) {
							Log.e("saving device - IOException", e.toString());
						}

						app = (TheApp) getApplication();
						app.saveSettingsToLocal();

						// A category 5 device starts the app's default-thermostat update timer
						// when the house has no default thermostat or this device is it.
						if (newDevice.devCat == 5 &&
							(newDevice.house.getDefaultThermostat() == null || 
							 newDevice == newDevice.house.getDefaultThermostat())) {
							app.startDefaultThermostatUpdateTimer();
						}
					}

					// Waits one second between polls only while still checking; an interrupt just
					// cuts the wait short.
					if (isChecking) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				} while (isChecking);
			} catch (CommException e) {
				// A CommException ends the loop and returns the device built so far, possibly
				// null, and onPostExecute still routes by deviceID.
				Log.e("LinkingTask - Exception", e.getMessage());
			}

			return newDevice;
		}
		
		protected void onProgressUpdate(Integer... values) {
			int i = values[0];
			
			if (i == 1) {
				// Start timer
				startTimer();
			} else
			if (i == 0) {
				if (!isFinishing()) progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Device result) {
			// Runs on the main thread after success or failure; a cancelled task skips it, so
			// onPause's cancel never opens the next screen.
			progressDialog.dismiss();

			stopTimer();
			exitLinking();
			
			doPostLinkAction();
		}
	}

	/**
	 * Polls the video in a loop on a worker thread: while it plays past its start position Next is
	 * disabled, otherwise enabled. The loop ends on cancel, when the position reaches the
	 * duration, or when an auto-pause position matches, which returns 0.
	 */
	private class VideoStatusTask extends AsyncTask<Void, Boolean, Integer> {
		/**
		 * Starting at 1 against current 0 keeps the loop condition true before the first read.
		 */
		int duration = 1;
		int current = 0;
		int videoStartTime = 0;

		@Override
		protected void onPreExecute() {
			// Playback counts as progress only once the position has moved from this captured
			// value.
			videoStartTime = videoView.getCurrentPosition();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			do {
				try {
					if (videoView.isPlaying()
							&& videoStartTime != videoView.getCurrentPosition()) {
						if (videoView.isPlaying()) {
							if (buttNext != null)
								publishProgress(false);
						}

						// Zeroed after the first move, so later reads compare against 0.
						videoStartTime = 0;

						duration = videoView.getDuration();
						current = videoView.getCurrentPosition();
						System.out.println("duration - " + duration
								+ " current- " + current);

						// Auto pause at the defined time. Pick the first time that is true
						if (videoPauses != null && videoPauses.length > 0) {
							for (int pos : videoPauses) {
								if (pos == current) {
									return 0; // Just stop checking
								}
							}
						}
					} else {
						if (buttNext != null)
							publishProgress(true);
					}
				} catch (Exception e) {
					Log.d("WizardAddDeviceIntro", e.toString());
				}
			} while (!isCancelled() && (current < duration || duration < 0));

			return null;
		}
		
		protected void onProgressUpdate(Boolean... values) {
			// Updates only on a change, avoiding a redraw on every poll.
			if (buttNext.isEnabled() != values[0]) {
				buttNext.setEnabled(values[0]);
				buttNext.invalidate();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A non-null result means an auto-pause point was hit, so Next is enabled and the
			// video paused; a natural end returns null and leaves this to the completion listener.
			if (videoView.isPlaying() && result != null) {
				if (buttNext != null) {
					// allow user to proceed after finish playing video
					buttNext.setEnabled(true);
					buttNext.invalidate();
				}

				videoView.pause();
			}

			// The label changes to Next once the position reaches the end.
			if ((videoView.getCurrentPosition() >= videoView.getDuration())) {
				buttNext.setText("Next");
			}
		}
	}
}
