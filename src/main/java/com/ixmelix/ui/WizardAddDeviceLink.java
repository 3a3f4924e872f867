/*
 * Runs the wizard step that puts the hub into linking mode, waits for a device or sensor to link,
 * records it in the current House and then opens the next wizard screen. onResume picks one of two
 * background tasks by device type. SensorLinkingTask reads the hub's buffer status under an
 * 11-second countdown. DeviceLinkingTask polls the link status under a 241-second countdown, and
 * starts ManualLinkingTask when an ID arrives in the "iid" extra. The tasks store the found ID in
 * the shared deviceID field and set linked; the countdown and the tasks' onPostExecute then use
 * them to choose between a timeout dialog and doPostLinkAction. onPause cancels each unfinished
 * task and the timer and sends the exit-linking command, and the next onResume starts the whole
 * cycle again.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.Const;
import com.ixmelix.GroupUtil;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.DeviceUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import com.ixmelix.ItemType;
public class WizardAddDeviceLink extends ChildActivity {
	private static String TAG = "WizardAddDeviceLink";
	private int deviceType;
	/**
	 * Countdown length in milliseconds. onResume sets it to 11000 for the sensor path and 241000
	 * for the device path before each startTimer call; 241000 ms first displays as 4:01.
	 */
	private int COUNT_DOWN = 241 * 1000;
	private CountDownTimer timer;
	private TextView timerDisplay;
	private SensorLinkingTask sensorLinkTask = null;
	private DeviceLinkingTask deviceLinkTask = null;
	private ManualLinkingTask manualLinkTask = null;
	/**
	 * Wall-clock start of the countdown; -1 tells startTimer to take the current time as the
	 * start.
	 */
	private long startTime = -1;
	/**
	 * Set by DeviceLinkingTask on its worker thread and read by the countdown's onFinish on the UI
	 * thread, so it is volatile.
	 */
	private volatile boolean linked = false;
	/**
	 * Set only by initData. It takes part in choosing the linking task and the timeout branch, and
	 * decides whether WizardSignalTest gets the "showRelease" extra.
	 */
	private Boolean isController = false;
	/**
	 * Written by whichever background task finds a device and read by doPostLinkAction; a null
	 * value or one shorter than 6 characters is treated as "not found".
	 */
	private String deviceID = null;
	private final Activity context = this;
	/**
	 * Set by doPostLinkAction so that a countdown finishing afterwards does nothing.
	 */
	private boolean linkingDone = false;
	private ProgressDialog progressDialog = null;
	private TextView alertView = null;
	/**
	 * Set once manual linking starts; it suppresses the "showRelease" extra in doPostLinkAction.
	 */
	private boolean isManualEntry = false;
	private Handler mHandler = null;
	private Button btnDone = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout and flag are passed to ChildActivity's own onCreate overload rather than
		// calling setContentView here.
		super.onCreate(savedInstanceState, R.layout.wizard_add_device_link, true);
		
		timerDisplay = (TextView)findViewById(R.id.countdown);
		alertView = (TextView)findViewById(R.id.alertView);
		mHandler = new Handler();

		Button buttCancel 	= (Button)findViewById(R.id.btnCancel);
		// Cancel sets the wizard status to TO_ADD_DEVICE before finishing, so screens that check
		// the status afterwards can react to it.
		buttCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
				finish();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.cancel, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The cancel item also updates the wizard status; the home button only returns
        // RESULT_CANCELED. Any other item is consumed as well, because the method always returns
        // true.
        if (item.getItemId() == R.id.cancel) {
        	((TheApp)getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
        	setResult(RESULT_CANCELED);
            finish();
        } else if (item.getItemId() == android.R.id.home) {
        	setResult(RESULT_CANCELED);
            finish();
        }
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen signals through the shared wizard status. For EXIT, RE_TEST and
		// TO_ADD_DEVICE this screen finishes too; for any other status it stays, and onResume
		// restarts linking.
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.RE_TEST || wizStatus == WizardStatus.TO_ADD_DEVICE)
			finish();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		
		// When the extra is absent the screen behaves as a door sensor.
		deviceType = this.getIntent().getIntExtra("devtype", ItemType.DOOR_SENSOR);
		// initData must run before the branch below, because the branch reads the isController
		// value it sets.
		initData(deviceType);
		
		linkingDone = false;
		linked = false;
		deviceID = null;
		
		// Tasks left over from an earlier resume are cancelled first. cancel(false) does not
		// interrupt them; the loops stop at their next isCancelled check.
		if (deviceLinkTask != null) {
			deviceLinkTask.cancel(false);
			deviceLinkTask = null;
		}
		if (sensorLinkTask != null) {
			sensorLinkTask.cancel(false);
			sensorLinkTask = null;
		}
		
		// Sensors that are not controllers, range extenders or the default device use the short
		// sensor path. For example, a leak sensor takes this branch, while a smoke sensor has
		// isController set and takes the 241-second device path.
		if (!isController && deviceType != ItemType.RANGE_EXT && deviceType != ItemType.DEFAULT_DEVICE) {
			COUNT_DOWN = 11 * 1000;
			if (sensorLinkTask != null && sensorLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
				sensorLinkTask.cancel(false);
				sensorLinkTask = null;
			}
			sensorLinkTask = new SensorLinkingTask();
			// On HONEYCOMB and later, plain execute runs tasks one at a time, so the thread pool
			// is used to let the linking task run beside ManualLinkingTask.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				sensorLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				sensorLinkTask.execute((Void[]) null);
            }
		} else {
			COUNT_DOWN = 241 * 1000;
			if (deviceLinkTask != null && deviceLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
				deviceLinkTask.cancel(false);
				deviceLinkTask = null;
			}
			deviceLinkTask = new DeviceLinkingTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				deviceLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				deviceLinkTask.execute((Void[]) null);
            }
		}
		// Resetting startTime makes every resume start a full countdown instead of continuing an
		// earlier one.
		startTime = -1;
		startTimer();
	}
	
	@Override
	protected void onPause() {
		// The timer is stopped first so that its onFinish cannot fire while the tasks are being
		// cancelled.
		stopTimer();
		if (manualLinkTask != null && manualLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
			manualLinkTask.cancel(false);
			manualLinkTask = null;
		}
		if (deviceLinkTask != null && deviceLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
			deviceLinkTask.cancel(false);
			deviceLinkTask = null;
		}
		if (sensorLinkTask != null && sensorLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
			sensorLinkTask.cancel(false);
			sensorLinkTask = null;
		}
		// Always sends the exit-linking command on a background thread, even when no task was
		// running.
		exitLinking();
		super.onPause();
	}

	private void startTimer() {
		if (timer != null)
			stopTimer();

		// The start time is kept only if it is already set, so a restart started through
		// publishProgress(1) continues from the original start.
		if (startTime < 0)
			startTime = System.currentTimeMillis();

		// Example: with COUNT_DOWN at 241000 and 16000 ms already gone since startTime, the new
		// timer runs for 225000 ms.
		long remaining = COUNT_DOWN - (System.currentTimeMillis() - startTime); 
		
		timer = new CountDownTimer (remaining, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				long seconds = millisUntilFinished/1000;
				timerDisplay.setText(String.format("%d:%02d", seconds/60, seconds%60)); //display
				// 225 seconds shows as 3:45, which on the 241-second path is about 16 seconds in;
				// at that tick the alert text fades in and stays visible because fill-after is
				// set.
				if (seconds == 225) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadein);
							anim.setDuration(1000);
							anim.setFillAfter(true);
							anim.setFillEnabled(true);
							alertView.setVisibility(View.VISIBLE);
							alertView.startAnimation(anim);
						}
					});
				}
			}

			@Override
			public void onFinish() {
				// onFinish acts only when the full period really has passed since startTime and no
				// post-link step has run yet.
				if ((COUNT_DOWN - (System.currentTimeMillis() - startTime)) <= 0 && !linkingDone) {
					// Device path: without a linked device a timeout dialog is shown, whose OK
					// button finishes the screen; once a device has linked, the flow continues
					// with doPostLinkAction.
					if (isController || deviceType == ItemType.RANGE_EXT || deviceType == ItemType.DEFAULT_DEVICE) {
						if (!linked) {
							if (deviceLinkTask != null && deviceLinkTask.getStatus() != AsyncTask.Status.FINISHED)
								deviceLinkTask.cancel(false);
							AlertDialog msgBox = new AlertDialog.Builder(WizardAddDeviceLink.this).create();
							msgBox.setCancelable(false);
							msgBox.setTitle("Timeout");
							msgBox.setMessage("Unable to add IXMELIX device. Please try again.");
							msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (dialog != null) {
										try { dialog.dismiss(); } catch (Exception e) {}
									}
									finish();
								}
							});
							if (!isFinishing())
								msgBox.show();
						} else {
							doPostLinkAction();
						}
					} else {
						// Sensor path: post-link runs only if the sensor task is still running.
						// Cancelling it keeps its onPostExecute from also calling
						// doPostLinkAction; deviceID is usually still null here, which leads to
						// the failed screen.
						if (sensorLinkTask != null && sensorLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
							sensorLinkTask.cancel(false);
							doPostLinkAction();
						}
					}
				}
			}				
		}.start();		
	}
	
	@SuppressLint("NewApi")
	private void doRelink() {
		new Thread(new Runnable() { public void run() {
			try {
				Account account = Account.getInstance();
				House house = account.getHouse(null);
				SmartLincCommandFactory.exitLinkMode(house);
			} catch (CommException e) {
				Log.e ("exit linking mode", e.toString());
			}
			
			// Start the linking again	
			if (sensorLinkTask != null) {
				sensorLinkTask.cancel(false);
				sensorLinkTask = null;
			}			
			if (sensorLinkTask != null && sensorLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
				sensorLinkTask.cancel(false);
			}
			sensorLinkTask = new SensorLinkingTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				sensorLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				sensorLinkTask.execute((Void[]) null);
            }
	}}).start();
	}
	
	private void stopTimer() {
		if (timer  != null) {
			// startTime becomes COUNT_DOWN minus the current epoch time, which is negative, so the
			// next startTimer takes a fresh start time and counts the full period again.
			startTime = COUNT_DOWN - System.currentTimeMillis();
			timer.cancel();
		}
	}

	/**
	 * Sets the header text for the chosen type and marks the types that take the controller path.
	 * Types without a case keep the previous header text and leave isController false.
	 */
	private void initData(int deviceType) {
		TextView header = (TextView)findViewById(R.id.header);

		isController = false;
		setTitle(getString(R.string.add));
		switch (deviceType) {
			case ItemType.DEFAULT_DEVICE:
				header.setText(R.string.otherDevice);
				break;
			case ItemType.LEAK_SENSOR:
				header.setText(R.string.leakSensor);
				break;
			case ItemType.DOOR_SENSOR:
				header.setText(R.string.doorSensor);
				break;
			case ItemType.SMOKE_SENSOR:
				header.setText(R.string.smokeSensor);
				isController = true;
				break;
			case ItemType.OPEN_CLOSE_SENSOR:
				header.setText(R.string.opencloseSensor);
				break;
			case ItemType.MOTION_SENSOR:
			case ItemType.MOTION_SENSOR2:
				header.setText(R.string.motionSensor);
				break;
			case ItemType.WIREDIN_DEVICE:
				header.setText(R.string.wiredinDevice);
				isController = true;
				break;
			case ItemType.LED_BULB:
				header.setText(R.string.ledBulb);
				isController = true;
				break;
			case ItemType.THERMOSTAT:
				header.setText(R.string.thermostat);
				isController = true;
				break;
			case ItemType.PLUGIN_MODULE:
				header.setText(R.string.pluginModule);
				isController = true;
				break;
			case ItemType.IO_LINC:
				header.setText(R.string.ioLinc);
				isController = true;
				break;
			case ItemType.RANGE_EXT:
				header.setText(R.string.rangeExtender);
				break;
		}
	}

	private void doPostLinkAction() {
		// Marked before anything else so that a countdown finishing later returns without acting.
		linkingDone = true;
		
		if (progressDialog != null) {
			try { if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }} catch (Exception e){}
		}
		
		// No usable ID opens the failed screen with "notFound". Its result comes back through
		// onActivityResult, which decides whether this screen finishes.
		if (deviceID == null || deviceID.length() < 6) {
			Intent intent = new Intent(this, WizardSignalTestFailed.class);
			intent.putExtra("notFound", true);
			intent.putExtra("devtype", deviceType);
			startActivityForResult(intent, 0);			
		} else {
			// The default device goes straight to EditDevice. The wizard status is set to EXIT
			// first, so this screen finishes when EditDevice returns.
			if (deviceType == ItemType.DEFAULT_DEVICE) {
				Intent intent = new Intent(this, EditDevice.class);
				intent.putExtra("isWizard", true);
				intent.putExtra("iid",  deviceID);
				intent.putExtra("addNew", "YES");
				((TheApp)getApplication()).setWizardStatus(WizardStatus.EXIT);
				startActivityForResult(intent, 0);
			} else {
				Intent intent = new Intent(this, WizardSignalTest.class);
				intent.putExtra("isWizard", true);
				intent.putExtra("devid", deviceID);
				intent.putExtra("devtype", deviceType);
				
				// Only show release button on devices which can be controller
				// but no need when add device manually
				if (isController && !isManualEntry) {
					intent.putExtra("showRelease", true);
				}
				
				startActivityForResult(intent, 0);
			}
		}		
	}
	
	private void exitLinking() {
		// The exit command goes over the network, so it runs on its own thread; a CommException is
		// only logged.
		new Thread(new Runnable() { public void run() {
			try {
				Account account = Account.getInstance();
				House house = account.getHouse(null);
				SmartLincCommandFactory.exitLinkMode(house);
			} catch (CommException e) {
				Log.e ("exit linking mode", e.toString());
			}
	}}).start();
	}
	
	@SuppressLint("NewApi")
	private void manualLinking() {
		// Marks the session as manual so that doPostLinkAction leaves out the "showRelease" extra.
		isManualEntry = true;
		
		if (manualLinkTask != null && manualLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
			manualLinkTask.cancel(false);
			manualLinkTask = null;
		}
		manualLinkTask = new ManualLinkingTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			manualLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			manualLinkTask.execute((Void[]) null);
        }
	}
	
	private boolean isSensorResponseValid(String buffer) {
		Log.d ("Sensor Buffer", buffer);
		// Matches anywhere in the text, ignoring case: the six-character prefix followed by 8 hex
		// digits. An 18-character slice beginning with the prefix therefore passes only when the
		// next 8 characters are hex.
		String regex = "025300[0-9A-Fa-f]{8}";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(buffer);
		return matcher.find();
	}
	
	/*
	 * Linking ASYNC TASK
	 */
	private class ManualLinkingTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected void onPreExecute() {
			if (btnDone != null)
				btnDone.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			TheApp theApp = (TheApp)getApplication();			
			Account account = theApp.getAccount();
			House house = account.getHouse(null);
			
			SmartLincManager mgr = SmartLincManager.getInstance();
			// Only reached when DeviceLinkingTask has seen a non-null "iid" extra.
			String deviceID = getIntent().getStringExtra("iid");
			// Only a 6-character IXMELIX ID is tried. Any other length goes straight to the
			// failure path.
			if (deviceID.length() == 6) {
				try {
					CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.DeviceCommandType, deviceID);
					mgr.sendCommand(house, cmdInfo, true, false);

					int iEngineLevel;
					// The first command's result1 gives the engine level; a failed command is
					// treated as 255 and takes the same branch as levels 0 and 2.
					if (cmdInfo.succeeded)
						iEngineLevel = cmdInfo.result1;
					else
						iEngineLevel = 255;
					
					// A level outside 0, 1, 2 and 255 sends no linking command, and success then
					// depends on the first command alone.
					switch (iEngineLevel) {
						case 0:			// i1 type
						case 2:			// i2cs
						case 255:
							cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceID, "");
							mgr.sendCommand(house, cmdInfo, true, true);
							break;
						case 1:			// i2 type
							cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
							mgr.sendCommand(house, cmdInfo, true, true);
							break;
					}
					// An empty string means success and null means failure; any exception in the
					// exchange also leaves null.
					if (cmdInfo.succeeded)
						result = "";
				} catch (Exception e) {					
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Success changes nothing here: the device is found by DeviceLinkingTask's link-status
			// polling. Failure shows an error dialog for the default device, or the failed screen
			// for other types.
			if (result == null) {				
				if (deviceType == ItemType.DEFAULT_DEVICE) {
					AlertDialog msgBox = new AlertDialog.Builder(WizardAddDeviceLink.this).create();
					msgBox.setCancelable(false);
					msgBox.setTitle("Error");
					msgBox.setMessage("Unable to add IXMELIX device. Please try again.");
					msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								try { dialog.dismiss(); } catch (Exception e) {}
							}
							finish();
						}
					});
					if (!isFinishing())
						msgBox.show();
				} else {
					Intent intent = new Intent(WizardAddDeviceLink.this, WizardSignalTestFailed.class);
					intent.putExtra("notFound", true);
					intent.putExtra("devtype", deviceType);
					startActivityForResult(intent, 0);
				}

				if (btnDone != null) {
					btnDone.setEnabled(true);
				}				
			}
			super.onPostExecute(result);
		}
	}
	
	/*
	 * Linking ASYNC TASK
	 */
	private class DeviceLinkingTask extends AsyncTask<Void, Integer, Device> {
		
		@Override
		protected Device doInBackground(Void... params) {
			
			TheApp theApp = (TheApp)getApplication();			
			Account account = theApp.getAccount();
			House house = account.getHouse(null);
			Device device = null;
			
			SmartLincManager mgr = SmartLincManager.getInstance();
			try {				
				// The hub is taken out of linking mode before entering it again, so each session
				// starts from a fresh linking state.
				SmartLincCommandFactory.exitLinkMode(house);
				
				SmartLincCommandFactory.enterLinkMode(house, 0);
				
				// Get auto group
				int groupId = house.getNextAvailableGroup(); 
				
				try {
					Thread.sleep(400);
				} catch (Exception e) {
				}

				// Manual linking runs beside this polling loop. It is started through
				// runOnUiThread because the AsyncTask is started from the UI thread.
				if (getIntent().getStringExtra("iid") != null) {
					runOnUiThread(new Runnable() { public void run() {
						manualLinking();
					}});
				}
				
				boolean keepChecking = true;  // Poll link status until the device is added
				// Progress value 1 restarts the countdown on the UI thread; because startTime is
				// kept, the countdown continues from the original start.
				publishProgress(1);
				while (keepChecking) {
					// Stop the linking if user pressed Cancel to save battery
					if (isCancelled()) {
						keepChecking = false;
					} else {
						// Polled once a second. Only an ID of exactly 6 characters ends the loop,
						// and it is stored in the shared field at once.
						deviceID = SmartLincCommandFactory.getDeviceIdFromLinkStatus(house, 2);
						if (deviceID.length() == 6) {
							keepChecking = false;
							// From here on, a finishing countdown runs doPostLinkAction instead of
							// the timeout dialog.
							linked = true;
							
							// Progress value 2 shows the "Device Found" dialog while the
							// configuration below is read.
							publishProgress(2);
							device = house.getDevice(deviceID);
							// A device already known to the house is updated in place; otherwise a
							// new entry is created with favorite on and alerts off.
							if (device == null) {
								device = house.addDevice();
								device.ixmelixID = deviceID;
								device.favorite = true;
								device.alertsEnabled = false;
							}															

							// Request device information							
							CommandInfo cmdInfo = null;
							int iEngineLevel = 0;
							int iRetryCount = 0;
							
							// Stopping the timer here keeps it from finishing while the slow
							// configuration steps below run.
							stopTimer();
							
							// Up to 10 ID requests are sent; each loop checks only success and the
							// count, not isCancelled.
							do {								
								cmdInfo = new CommandInfo(IxmelixCommand.IDRequest, deviceID);
								mgr.sendCommand(house, cmdInfo, true, false);
								iRetryCount++;
							} while (cmdInfo != null && !cmdInfo.succeeded && iRetryCount < 10);
							
							// A failed ID request leaves iEngineLevel at 0, so the exit step below
							// uses the plain exit-linking command.
							if (cmdInfo.succeeded) {
								device.devCat =  cmdInfo.result1;
								device.subCat =  cmdInfo.result2;
								device.firmwareVersion = cmdInfo.result3;
								if (cmdInfo.result1 == 0x09 && cmdInfo.result2 == 0x0D)	{									
									// temporarily treat default thermostat as light control
									device.devCat = 0x05;
									device.subCat = 0x0B;
								}
								device.setDeviceType();

								iEngineLevel = DeviceUtil.getIxmelixEngineLevel(device, false);
								// Engine level 0 marks the device as having no group, which skips
								// the group assignment below.
								if (iEngineLevel == 0)
									device.group = -1;
								
								// Exit the linking & re-enter linking mode as controller
								if (device.isController() && iEngineLevel != 0) {
									switch (iEngineLevel) {
										case 0:			// i1 type
										case 2:			// i2cs
										case 255:
											cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceID, "");
											mgr.sendCommand(house, cmdInfo, true, true);
											break;
										case 1:			// i2 type
											cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
											mgr.sendCommand(house, cmdInfo, true, true);
											break;
									}
									
									// Only after the device accepts linking mode does the hub
									// leave its own linking mode and start a responder link.
									if (cmdInfo.succeeded) {
										SmartLincCommandFactory.exitLinkMode(house);										
										CommandInfo cmdInfo1 = new CommandInfo(IxmelixCommand.SerialEnterLinkingModeResponder, "", "");
										
										// Send linking mode command
										if (device.deviceType != ItemType.SMOKE_SENSOR && device.group != -1) {
											// The group found at the start of the session is
											// preferred; a zero value asks the house for the next
											// free group.
											if (groupId != 0)
												device.group = groupId;
											else
												device.group = house.getNextAvailableGroup();
											// "%02X" pads with a zero. Group 5 becomes
											// "05" and group 26 becomes "1A".
											cmdInfo1.param = String.format("%02X", device.group);
										}
										
										mgr.sendCommand(house, cmdInfo1, false, false);
										try {
											Thread.sleep(300);
										} catch (Exception e) {
										}
									}
								}
							}
							
							// Determine the default device type, device name and icon
							device.setDeviceType();
							// The flag is set on every device found here, before any saving is
							// done.
							device.failedAdding = true;
							
							// A group found at the start of the session overrides the one chosen
							// above, unless the device is marked as having no group.
							if (device.group != -1 && groupId != 0)
								device.group = groupId;

							// Exit linking mode
							if (!device.isSensor() || device.deviceType == ItemType.SMOKE_SENSOR) {
								// A smoke sensor is forced to group 0, and the activity's
								// deviceType becomes DEFAULT_DEVICE, so doPostLinkAction then
								// opens EditDevice instead of the signal test.
								if (device.deviceType == ItemType.SMOKE_SENSOR) {
									device.group = 0;  // Force to full link only
									deviceType = ItemType.DEFAULT_DEVICE;
								}

								// Engine level 0 uses the plain exit command; every other level,
								// including the 255 used for failed requests elsewhere, uses the
								// extended one.
								switch (iEngineLevel) {
									case 0:			// i1 type
										cmdInfo = new CommandInfo(IxmelixCommand.DeviceExitLinkingMode, device.ixmelixID, "");
										break;
									default:
										cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedExitLinkingMode, device.ixmelixID, "");
								}
								
								if (cmdInfo != null)
									mgr.sendCommand(house, cmdInfo, false, false);
							}
							
							// Get the default icon and name
							device.setDefaultDeviceIcon(false);
							device.setDefaultDeviceName(false);
							device.setDeviceType();

							// Set default icon and alerts
							if (device.deviceType == ItemType.LEAK_SENSOR) {
								// Icons are filled in only when they are still 0, so a device that
								// already had an icon keeps it; the alert setting is always
								// overwritten for the listed types.
								if (device.icon == 0)
									device.icon = 1;
								device.alertsEnabled = true;
							} else if (device.deviceType == ItemType.DOOR_SENSOR) { 
								if (device.icon == 0)
									device.icon = 2;
								device.alertsEnabled = false;
							} else if (device.deviceType == ItemType.SMOKE_SENSOR) {
								if (device.icon == 0)
									device.icon = 3;
								device.alertsEnabled = true;
							} else if (device.deviceType == ItemType.MOTION_SENSOR) {
								if (device.icon == 0)
									device.icon = 29;
								device.alertsEnabled = false;
							} else if (device.deviceType == ItemType.MOTION_SENSOR2) {
								if (device.icon == 0)
									device.icon = 96;
								device.alertsEnabled = false;
							} else if (device.deviceType == ItemType.OPEN_CLOSE_SENSOR) {
								if (device.icon == 0)
									device.icon = 34;
								device.alertsEnabled = true;
							} else if (device.deviceType == ItemType.PLUGIN_MODULE) {
								if (device.icon == 0)
									device.icon = 46;
								device.alertsEnabled = false;
							} else if (device.deviceType == ItemType.IO_LINC) {
								if (device.icon == 0)
									device.icon = 30;
								device.alertsEnabled = true;
							} else if (device.deviceType == ItemType.RANGE_EXT) {
								if (device.icon == 0)
									device.icon = 31;
								device.alertsEnabled = false;
							} else if (device.deviceType == ItemType.WIREDIN_DEVICE) { 
								if (device.icon == 0)
									device.icon = 33;
								device.alertsEnabled = false;
							} else if (device.deviceType == ItemType.LED_BULB) {
								if (device.icon == 0)
									device.icon = 28;
								device.alertsEnabled = false;
							} else if (device.deviceType == ItemType.THERMOSTAT) {
								if (device.icon == 0)
									device.icon = 27;
								device.alertsEnabled = false;
							} else if (device.deviceType == ItemType.SIREN) {
								if (device.icon == 0)
									device.icon = 95;
								device.alertsEnabled = false;
							}
							
							// Any exception while reading the configuration is swallowed, so the
							// device is still saved below with default settings.
							try {
								// Read the configuration for devices
								if (!device.isSensor() || device.deviceType == ItemType.SMOKE_SENSOR) {
									try {
										// The 600 ms pauses separate the configuration commands
										// sent to the device.
										Thread.sleep(600);
									} catch (Exception e) {
									}
									cmdInfo = new CommandInfo(IxmelixCommand.GetOpFlags, deviceID);
									mgr.sendCommand(house, cmdInfo, true, false);
									
									if (cmdInfo.succeeded) {
										// Bits 0, 1 and 5 of the returned flags set local lock,
										// blink on transmit and beep on press.
										int opflags = cmdInfo.result1;
										device.blinkOnTransmit = Const.isBitSet(opflags, 1);
										device.beepOnPress = Const.isBitSet(opflags, 5);
										device.localProgramLock =  Const.isBitSet(opflags, 0);
										
										// For keypad devices, the masked flag gives 5 configured
										// groups when it is clear and 8 when it is set.
										int keypadConfig = opflags & Const.getFlag(3);
										if (device.isKeypadDevice())								
											device.configuredGroups = keypadConfig == 0? 5 : 8;								
									}
									try {
										Thread.sleep(600);
									} catch (Exception e) {
									}
									// An extended get with parameter 1 returns ramp rate, dim
									// level and LED level in the first three results, and keypad
									// flags in results 4 and 5.
									cmdInfo = new CommandInfo(IxmelixCommand.ExtendedGet, deviceID, 1);
									mgr.sendCommand(house, cmdInfo, true, false);
									
									// When the read fails, the groups are set up with defaults
									// instead; keypads get 8 groups with zero flags.
									if (cmdInfo.succeeded) {
										device.rampRate = cmdInfo.result1;
										device.dimLevel = cmdInfo.result2;
										device.ledLevel = cmdInfo.result3;
										
										if (device.isKeypadDevice()) {
											int toggleFlags = cmdInfo.result4;
											int onOffFlags = cmdInfo.result5;
											GroupUtil.setupKeypadGroups(toggleFlags, onOffFlags, device);
										} else if (device.deviceType == ItemType.SMOKE_SENSOR) {
											GroupUtil.setupSmokeSensorGroups(device);
										} else if (device.deviceType == ItemType.FANLINC) {
											GroupUtil.setupFanLincGroups(device);
										} else if (device.deviceType == ItemType.SIREN) {
											GroupUtil.setupSirenGroups(device);
										}
									} else {
										if (device.isKeypadDevice())	
											GroupUtil.setupKeypadGroups(0, 0, device, 8);
										else if (device.deviceType == ItemType.SMOKE_SENSOR)
											GroupUtil.setupSmokeSensorGroups(device);
										else if (device.deviceType == ItemType.FANLINC)
											GroupUtil.setupFanLincGroups(device);
										else if (device.deviceType == ItemType.SIREN)
											GroupUtil.setupSirenGroups(device);
									}								
								}								
							} catch (Exception e) {
							}
							
							// Save the device
							try {
								// A device with a positive ID is updated, while a new one is
								// created. Save errors are only logged, and the flow goes on as if
								// the save had succeeded.
								if (device.ID > 0) {
									device.update();
								} else {
									if (device.deviceType == ItemType.IO_LINC) 
										device.humidity = true;
									device.create();
								}
							} catch (JSONException e) {
								Log.e ("Saving Device", e.toString());
							} catch (IOException e) {
								Log.e ("Saving Device", e.toString());
							}
							
							TheApp application = (TheApp)getApplication();
							// A device in category 5 starts the thermostat update timer only when
							// the house has no default thermostat, or this device is that default.
							if (device.devCat == 5) {
								if (device.house.getDefaultThermostat() == null || device == device.house.getDefaultThermostat())									
									application.startDefaultThermostatUpdateTimer();
							}
							// Local settings are saved even when saving the device above threw an
							// exception.
							application.saveSettingsToLocal();
						}		
						
						// Sleep before the next check
						if (keepChecking) {
							try {
								// The one-second pause is skipped once a device is found, so the
								// loop ends at once.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			} catch (CommException e) {
				// A communication error ends the task; onPostExecute still runs, and a null or
				// short deviceID leads to the failed screen.
				Log.e ("LinkingTask - Exception", e.getMessage());
			}
			
			return device;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread: value 1 restarts the countdown, and value 2 shows the "Device
			// Found" dialog, reusing it if one already exists.
			int flag = values[0];
			if (flag == 1) {
				startTimer();
			} else if (flag == 2) {
				// Show information
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(WizardAddDeviceLink.this);
				}
				progressDialog.setMessage("Device Found. Please wait...");
				progressDialog.setCancelable(false);
				if (!isFinishing()) {
					progressDialog.show();
				}
			}
		}
		
		@Override
		protected void onPostExecute(final Device result) {
			// Runs only when the task was not cancelled, including after a CommException. The
			// dialog is dismissed again by doPostLinkAction.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(WizardAddDeviceLink.this);
			}
			progressDialog.setMessage("Device Found. Please wait...");
			progressDialog.setCancelable(false);
			
			if (btnDone != null)
				btnDone.setEnabled(true);
			
			// When the activity is finishing, only the cleanup steps run and no next screen is
			// opened.
			if (!isFinishing()) {
				progressDialog.show();
				stopTimer();
				exitLinking();
				doPostLinkAction();
			} else {
				stopTimer();
				exitLinking();
			}
		}
	}

	//*********************************************************************
	// LINK Sensors
	//*********************************************************************	
	private class SensorLinkingTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			TheApp theApp = (TheApp)getApplication();			
			Account account = theApp.getAccount();
			House house = account.getHouse(null);
			SmartLincManager mgr = SmartLincManager.getInstance();
			
   			try {
   				// Exit linking mode
   				if (house.hubType > 1) {
   					// A hub type above 1 is driven through Hub2Command over PubNubHelper; lower
   					// types use the command factory.
   					Hub2Command exitLinkMode = new Hub2Command(Hub2Command.Cmd.ExitLinkingMode);
					PubNubHelper.getInstance().sendSync(exitLinkMode);
   				} else {
   					SmartLincCommandFactory.exitLinkMode(house);
   				}
				
				// Enter linking mode as responder
				CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.SerialEnterLinkingModeResponder, "", "");
				// The hub then waits as a responder, and getLinkedDevice watches its buffer for
				// the sensor's response.
				mgr.sendCommand(house, cmdInfo, false, false);
				
				// Get the device ID
				deviceID = getLinkedDevice(house);
				// Returning without an ID still runs onPostExecute, which opens the failed screen.
				if (deviceID == null)
					return null;
				
				// Request device information
				cmdInfo = null;
				int iRetryCount = 0;
				Device device = house.getDevice(deviceID);
				// Remembers whether the entry was created here, so that it can be removed again if
				// the ID request fails.
				boolean isNewDevice = device == null;
				if (device == null) {
					device = house.addDevice();
					device.ixmelixID = deviceID;
					device.favorite = true;
					device.alertsEnabled = false;
				}
				
				// Up to 10 ID requests are sent, stopping early if the task is cancelled.
				do {
					cmdInfo = new CommandInfo(IxmelixCommand.IDRequest, deviceID);
					mgr.sendCommand(house, cmdInfo, true, false);
					iRetryCount++;
				} while (cmdInfo != null && !cmdInfo.succeeded && iRetryCount < 10 && !isCancelled());
				
				// The engine level is stored on the device because createMotionSensor2Links
				// chooses its command from it.
				device.ixmelixEngine = DeviceUtil.getIxmelixEngineLevel(device, false);
				if (cmdInfo.succeeded) {
					device.firmwareVersion = cmdInfo.result3;
					device.devCat = cmdInfo.result1;
					device.subCat = cmdInfo.result2;
					device.setDeviceType();
					
					// Sensor defaults: an icon only when it is still 0, a unique name for most
					// types, and an alert setting for each listed type.
					if (device.deviceType == ItemType.LEAK_SENSOR) {
						if (device.icon == 0)
							device.icon = 1;
						device.alertsEnabled = true;
					} else if (device.deviceType == ItemType.DOOR_SENSOR) { 
						if (device.icon == 0)
							device.icon = 2;
						device.alertsEnabled = false;
					} else if (device.deviceType == ItemType.SMOKE_SENSOR) {
						if (device.icon == 0)
							device.icon = 3;
						device.deviceName = house.createUniqueDeviceName(getString(R.string.smokeSensor));
						device.alertsEnabled = true;
					} else if (device.deviceType == ItemType.MOTION_SENSOR) { 
						if (device.icon == 0)
							device.icon = 29;
						device.deviceName = house.createUniqueDeviceName(getString(R.string.motionSensor));
						device.alertsEnabled = false;
					} else if (device.deviceType == ItemType.MOTION_SENSOR2) { 
						if (device.icon == 0)
							device.icon = 96;
						device.deviceName = house.createUniqueDeviceName(getString(R.string.motionSensor));
						device.alertsEnabled = false;
					} else if (device.deviceType == ItemType.OPEN_CLOSE_SENSOR) { 
						// The open/close type always has its sub-category forced to 2, whatever
						// the device reported.
						device.subCat = 2;
						if (device.icon == 0)
							device.icon = 34;
						device.deviceName = house.createUniqueDeviceName(getString(R.string.opencloseSensor));
						device.alertsEnabled = true;
					} else if (device.deviceType == ItemType.PLUGIN_MODULE) {
						device.deviceName = house.createUniqueDeviceName(getString(R.string.pluginDevice));
						device.alertsEnabled = false;
					} else if (device.deviceType == ItemType.IO_LINC) {
						if (device.icon == 0)
							device.icon = 30;
						device.deviceName = house.createUniqueDeviceName(getString(R.string.ioLinc));
						device.alertsEnabled = true;
					} else if (device.deviceType == ItemType.RANGE_EXT) {
						if (device.icon == 0)
							device.icon = 31;
						device.deviceName = house.createUniqueDeviceName(getString(R.string.rangeExtender));
						device.alertsEnabled = false;
					} else if (device.deviceType == ItemType.WIREDIN_DEVICE) { 
						if (device.icon == 0)
							device.icon = 33;
						device.alertsEnabled = false;
					} else if (device.deviceType == ItemType.LED_BULB) {
						if (device.icon == 0)
							device.icon = 28;
						device.alertsEnabled = false;
					} else if (device.deviceType == ItemType.THERMOSTAT) {
						if (device.icon == 0)
							device.icon = 27;
						device.alertsEnabled = false;
					}
					// Any device still without a configured group count gets one empty group.
					device.setDefaultDeviceName(false);
					
					// Setup default empty group
					if (device.configuredGroups == 0)
						device.configuredGroups = 1;
					
					if (device.deviceType == ItemType.MOTION_SENSOR2) {
						createMotionSensor2Links(house, device);
					}
				} else if (isNewDevice) {
					// A new entry whose ID request failed is removed from the house, so no
					// half-filled device is left behind. The ID stays in deviceID, so
					// doPostLinkAction still sees a device.
					house.devices.remove(device);
				}
			} catch (CommException e) {
				Log.e ("LinkingTask - Exception", e.getMessage());
			}		
			return null;
		}
		
		/**
		 * Puts the device into linking mode with group 0xFF, then sets the hub as responder again
		 * and waits for a second link. The ID from that second wait replaces deviceID, so a failed
		 * wait leaves it null and leads to the failed screen.
		 */
		private void createMotionSensor2Links(House house, Device device) {
			SmartLincManager mgr = SmartLincManager.getInstance();
			CommandInfo cmdInfo = null;
			// Engine levels 0 and 2 use the extended command and level 1 uses the plain one.
			switch (device.ixmelixEngine) {
				case 0:			// i1 type
				case 2:			// i2cs				
					cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, device.ixmelixID, 0xFF);
					break;
				case 1:			// i2 type
					cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingModeWithGroup, device.ixmelixID, 0xFF);
					break;
			}
			try {
				mgr.sendCommand(house, cmdInfo, false, false);
			} catch (CommException e) {
				Log.e ("LinkingTask - Exception", e.getMessage());
			}
			
			// The hub is set as responder only when the device accepted linking mode; otherwise
			// deviceID keeps the first ID.
			if (cmdInfo.succeeded) {
				CommandInfo cmdInfo1 = new CommandInfo(IxmelixCommand.SerialEnterLinkingModeResponder, "", "");
				try {
					mgr.sendCommand(house, cmdInfo1, false, false);
				} catch (CommException e) {
					Log.e ("LinkingTask - Exception", e.getMessage());
				}
					
				// Get the device ID
				deviceID = getLinkedDevice(house);
			}
		}
		
		/**
		 * Polls the hub's buffer status for a sensor response and returns the 6-character ID, or
		 * null when cancelled or after 40 attempts.
		 */
		private String getLinkedDevice(House house) {
			int bsPos, endPos;
			int attempt = 0;
			String startTag = "<BS>";
			String endTag = "</BS>";
			String buffer = null;
			String strDeviceID = null;
			boolean keepChecking = true;

			// Cancellation is checked before each attempt. Sleeps happen only up to attempt 34,
			// which alone is 17 seconds of waiting, longer than the 11-second sensor countdown.
			while (!isCancelled()) {
				attempt ++;
				String buffStatus = null;

				// Hub types above 1 return the bare buffer, which is wrapped in the same tags as
				// the page so that one parsing path serves both.
				if (house.hubType > 1) {
					String tempBuffStatus = SmartLincCommandFactory.getBuffStatus();
					buffStatus = startTag + tempBuffStatus + endTag;
				} else {
					try {
						// A failed page read leaves buffStatus null; that attempt still counts but
						// skips the sleep, so failures retry at once.
						buffStatus = SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication, "buffstatus.xml", 2, 30000);
					} catch (CommException ex) {
						ex.printStackTrace();
					}
				}

				if (buffStatus != null) {
					Log.d(TAG, "Buf: " + buffStatus);
					
					endPos = -1;
					// Only text between a start tag and a later end tag is parsed; anything else
					// counts as an attempt with no result.
					bsPos = buffStatus.indexOf(startTag);
					if (bsPos > -1)
						endPos = buffStatus.indexOf(endTag, bsPos);
					if (bsPos > -1 && endPos > -1) {
						buffStatus = buffStatus.substring(bsPos + startTag.length(), buffStatus.indexOf(endTag));
						// The text is joined to itself, so a response that starts near the end
						// continues with the text's beginning, and the 18-character slice can read
						// past the end of a single copy.
						buffer = buffStatus + buffStatus;
						int responseLength = 18;
						int pos = buffer.indexOf("025300");
						if (pos > -1) {
							String strBuffer = buffer.substring(pos, pos + responseLength);
							if (isSensorResponseValid(strBuffer)) {
								keepChecking = false;
								// Example: a slice "025300AABBCCDD1122" yields characters 8 to 13,
								// the ID "BBCCDD".
								strDeviceID = strBuffer.substring(8, 14);
							}
						}
					}

					// Waits 500 ms between attempts, but only before attempt 35 and while nothing
					// has been found.
					if (attempt < 35 && keepChecking) {
						try {Thread.sleep(500);} catch (Exception e) {}
					}
				}
				// The loop ends when an ID is found or after 40 attempts, whichever comes first.
				if (!keepChecking || attempt >= 40)
					break;
			}
			return strDeviceID;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The "Sensor Found" dialog is shown even when no sensor was found; doPostLinkAction
			// dismisses it before opening the next screen.
			if (!isFinishing()) {
				progressDialog = new ProgressDialog(WizardAddDeviceLink.this);
				progressDialog.setMessage("Sensor Found. Please wait...");
				progressDialog.setCancelable(false);
				try { progressDialog.show(); } catch (Exception e) {}
			}
			// Like the device path, cleanup and post-link run here only when the task was not
			// cancelled; a cancelled task is handled by the countdown's onFinish instead.
			stopTimer();
			exitLinking();
			doPostLinkAction();
		}
		
	}
}
