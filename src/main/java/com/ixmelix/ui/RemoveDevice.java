/*
 * Removes one device from a house: it finds the house and device from the intent extras, waits for
 * the hub to report that the device's link is gone, then clears the device's schedule, deletes it
 * and saves settings locally. Ordinary devices are unlinked by UnlinkTask, which starts on every
 * resume. Sensors other than type 0x03 first open a controller link screen, and its result starts
 * SensorUnLinkingTask. Both tasks share one four-minute countdown whose start time survives
 * pauses. Each pause and each task result cancels running work and asks the hub to leave linking
 * mode. Once more than ten seconds have passed, a Remove button lets the user delete the device
 * locally through ManualUnlinkTask without waiting for the hub.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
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
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.DeviceUtil;

import java.io.IOException;

import org.json.JSONException;

public class RemoveDevice extends ChildActivity
{
	/**
	 * Total countdown in milliseconds, 240000; startTimer subtracts the time already spent, so a
	 * restarted timer covers only what remains.
	 */
	private final int COUNT_DOWN = 4 * 60 * 1000;	// 4 minutes
	private UnlinkTask unlinkTask = null;
	private SensorUnLinkingTask sensorUnlinkTask = null;
	private CountDownTimer timer;
	private TextView timerDisplay;
	/**
	 * Set on the first startTimer call and never reset, so elapsed time counts across pauses and
	 * task restarts; -1 means no countdown has begun.
	 */
	private long startTime = -1;
	private House house = null;
	private Device device = null;
	private final int REMOVE_FROM_EDIT=4;
	/**
	 * True for sensors other than type 0x03; it keeps onResume from starting UnlinkTask for them.
	 */
	private boolean removeSensorLink = false;
	/**
	 * Set when the sensor task first starts, so onResume can start it again after a pause
	 * cancelled it.
	 */
	private boolean sensorUnlinkStarted = false;
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.remove_device, true);
		
		Intent intent = this.getIntent();
		String hubIID = intent.getStringExtra("hubiid");

		String devIID = intent.getStringExtra("iid");
		// If the house or the device is missing, only the header text is set and device stays
		// null, which keeps onResume from starting any task.
		house = Account.getInstance().getHouse(hubIID);
		if (house!=null){
			device = house.getDevice(devIID);
			if (device!=null){
				TextView unlinkMsg = (TextView)findViewById(R.id.header);
				unlinkMsg.setText(String.format(getString(R.string.unlinkMsg), device.deviceName));

				timerDisplay = (TextView)findViewById(R.id.countdown);
				
				View btnCancel = findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						RemoveDevice.this.finish();
					}
				});
				
				View btnRemove = findViewById(R.id.btnRemove);
				btnRemove.setOnClickListener(new View.OnClickListener()
				{
					@Override
					@SuppressLint("NewApi")
					public void onClick(View v)
					{
						v.setEnabled(false);
						
						// Calling onPause directly runs resetLinkingState, which cancels the
						// countdown and any running unlink task and asks the hub to leave linking
						// mode before the local delete starts.
						RemoveDevice.this.onPause();
						ManualUnlinkTask task = new ManualUnlinkTask();
						// On Honeycomb and later, executeOnExecutor with the thread pool lets this
						// task run beside other tasks instead of queuing behind them on the
						// default serial executor.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
						else
							task.execute((Void[])null);
					}
				});
				//Create controller link in case of Sensor
				if(device.isSensor() && device.deviceType!=0x03) {
					
					removeSensorLink = true;
					TextView linkMsg = (TextView)findViewById(R.id.header);
					// Replaces the unlink header set above with the sensor removal message.
					linkMsg.setText(String.format(getString(R.string.remove_device), device.deviceName));
					
					Intent removeintent = new Intent(this, SceneCreateControllerLink.class);
					removeintent.putExtra("type", "Remove "+device.deviceName+" Controller Link");
					// onActivityResult checks for request code 1; only a result code of 99 from
					// this screen starts the sensor unlink.
					this.startActivityForResult(removeintent, 1);
				}
			}
			else{
				TextView header = (TextView)findViewById(R.id.header);
				header.setText( String.format("Device %s does not exist",  devIID));
			}
		}
		else{
			TextView header = (TextView)findViewById(R.id.header);
			header.setText( String.format("Device %s does not exist",  devIID));
		}
		
	}
	//--------------------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	protected void onResume()
	{
		super.onResume();
		
		View btnRemove = findViewById(R.id.btnRemove);
		// Hidden on each resume; onTick shows it again once more than ten seconds have passed
		// since the first countdown began.
		btnRemove.setVisibility(View.INVISIBLE);
		
		// Sensors other than type 0x03 skip automatic unlinking here. Their task starts from
		// onActivityResult once the controller link screen returns, and is restarted here if a
		// pause cancelled it.
		if(device != null && !removeSensorLink){
			// Cancels any earlier task and timer, so only one UnlinkTask polls the hub at a time.
			resetLinkingState();
			unlinkTask = new UnlinkTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				unlinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			else
				unlinkTask.execute((Void[])null);	
		}
		else if (device != null && sensorUnlinkStarted && sensorUnlinkTask == null)
			startSensorUnlinkTask();
	}

	@SuppressLint("NewApi")
	private void startSensorUnlinkTask() {
		sensorUnlinkStarted = true;
		sensorUnlinkTask = new SensorUnLinkingTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			sensorUnlinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		else
			sensorUnlinkTask.execute((Void[])null);
	}
	 
	//--------------------------------------------------------------------------------------------
	// Handles controller link unlink for sensors
	@Override
	@SuppressLint("InlinedApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resetLinkingState runs first, so any task left from an earlier attempt is cancelled
		// before the new one starts.
		if(resultCode == 99 && requestCode==1) {
				resetLinkingState();
				removeSensorLink = true;
				
				startSensorUnlinkTask();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		super.onPause();
		
		resetLinkingState();
	}
	
	//--------------------------------------------------------------------------------------------
	private void resetLinkingState()
	{
		stopTimer();
		
		// A finished task stays in its field, so onResume's null check sees a finished sensor task
		// and does not start another one. cancel(false) lets a running doInBackground stop at its
		// next isCancelled check instead of being interrupted.
		if (unlinkTask != null && unlinkTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			unlinkTask.cancel(false);
			unlinkTask = null;
		}
		
		if (sensorUnlinkTask != null && sensorUnlinkTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			sensorUnlinkTask.cancel(false);
			sensorUnlinkTask = null;
		}
		
		exitLinking();
	}
	
	//--------------------------------------------------------------------------------------------
	private void startTimer()
	{
		// Example: the first run counts down 240000 ms. If the screen is paused after 60 s and
		// resumed, the new timer gets 240000 - 60000 = 180000 ms.
		if (startTime < 0)
			startTime = System.currentTimeMillis();
		
		long timeToCountDown = COUNT_DOWN - (System.currentTimeMillis() - startTime);
		timer = new CountDownTimer(timeToCountDown, 1000)
		{
			@Override
			public void onTick(long millisUntilDone)
			{
				// Example: 125000 ms left gives 125 s, which is shown as 2:05.
				long timeLeft = millisUntilDone / 1000;
				timerDisplay.setText(String.format("%d:%02d", timeLeft / 60, timeLeft % 60));
				if ((System.currentTimeMillis() - startTime) / 1000 > 10){
					findViewById(R.id.btnRemove).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onFinish()
			{
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so after this
				// timeout neither task shows its own result dialog and this one is what the user
				// sees.
				if (unlinkTask != null && unlinkTask.getStatus() != AsyncTask.Status.FINISHED)
					unlinkTask.cancel(false);
				if (sensorUnlinkTask != null && sensorUnlinkTask.getStatus() != AsyncTask.Status.FINISHED)
					sensorUnlinkTask.cancel(false);
				
				AlertDialog msgBox = new AlertDialog.Builder(RemoveDevice.this).create();
				msgBox.setCancelable(false);
				msgBox.setTitle("Timeout");
				msgBox.setMessage("Unable to remove IXMELIX device. Please try again.");
				msgBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							if (dialog != null)
							{
								try { dialog.dismiss(); } catch (Exception e) {}
							}
							RemoveDevice.this.finish();
						}
					});
				msgBox.show();
			}
		}.start();
	}
	
	//--------------------------------------------------------------------------------------------
	private void stopTimer()
	{
		if (timer != null)
			timer.cancel();
		
		exitLinking();
	}
	
	//--------------------------------------------------------------------------------------------
	private void exitLinking()
	{
		// The hub call runs on its own thread so the UI thread does not wait for it; a
		// CommException is only logged.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (house != null)
						SmartLincCommandFactory.exitLinkMode(house);
				}
				catch (CommException e)
				{
					Log.e("exit linking mode", e.toString());
				}
			}
		}).start();
	}
	
	//--------------------------------------------------------------------------------------------
	private class SensorUnLinkingTask extends AsyncTask<Void, Void, String>
	{
		
		@Override
		protected void onPreExecute()
		{
			startTimer();
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			TheApp app = (TheApp)getApplication();
			Account account = app.getAccount();
			House house = account.getHouse(null);
			String unlinkedIID = null;
			boolean keepChecking = true;
			SmartLincManager mgr = SmartLincManager.getInstance();
			try{
				
				// The engine level chooses the unlinking-mode command for a type 0x19 device
				// below: level 0 gets the standard command and any other level gets the extended
				// one, both with group 0xFF.
				device.ixmelixEngine = DeviceUtil.getIxmelixEngineLevel(device);
				
				if(device.deviceType == 0x19){
					//Set Remote device to unlinking mode
					CommandInfo cmdInfo = null;
					switch (device.ixmelixEngine)
					{
						case 0:
							cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterUnlinkingModeWithGroup, device.ixmelixID, 0xFF);
							break;
							
						default:
							cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup, device.ixmelixID, 0xFF);
							break;
					}
					mgr.sendCommand(house, cmdInfo, false, false);
					
					// The hub enters responder linking mode here only if the device accepted the
					// unlinking-mode command.
					if (cmdInfo.succeeded)
					{
						CommandInfo cmdInfo1 = new CommandInfo(IxmelixCommand.SerialEnterLinkingModeResponder, "", "");
						mgr.sendCommand(house, cmdInfo1, false, false);
					}
				}
				
				//Exit any current linking mode
				SmartLincCommandFactory.exitLinkMode(house);

				//Enable Linking Mode
				CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.SerialEnterLinkingModeResponder, "", "");
				// The hub first leaves any linking mode, then enters responder linking mode again,
				// and after that the loop polls the buffer status.
				mgr.sendCommand(house, cmdInfo, false, false);

				int count = 0;
				boolean bLinkRemoved = false;
				// Polls up to 40 times. A 500 ms pause follows only polls 1 to 34, so the last six
				// polls run back to back. The loop ends early on a matching ID or on cancellation.
				do
				{
					if (isCancelled())
					{
						keepChecking = false;
						break;
					}
					
					count++;
					
					String buffStatus = "<BS>";
					String bsClose = "</BS>";

					// For hubType above 1 the bare status is wrapped in BS tags here, so both
					// paths are parsed the same way; other hubs are read from the buffstatus.xml
					// page.
					if (house.hubType > 1){
						String tempBbuffStatus = SmartLincCommandFactory.getBuffStatus();
						buffStatus += tempBbuffStatus;
						buffStatus += bsClose;
					}
					else{
						buffStatus = SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication,
								"buffstatus.xml", 2, 30 * 1000);
					}
					
					Log.d("buffStatus :", buffStatus);
					
					int bsLoc = -1;
					int bsCloseLoc = -1;
					
					String unlinkBefore = "";
					bsLoc = buffStatus.indexOf("<BS>");
					if(bsLoc > -1)
						bsCloseLoc = buffStatus.indexOf(bsClose,bsLoc);
					if (bsLoc>-1 && bsCloseLoc>-1)
					{		
						unlinkBefore = buffStatus.substring(bsLoc + "<BS>".length(), buffStatus.indexOf(bsClose));
						// Appending the text to itself lets the 18-character read below carry on
						// into the copy when a marker is found near the end.
						unlinkBefore += unlinkBefore;
						
						int length = 6*3;
						String deviceLinkLine;
						// The markers are tried in the order 0253FF, 0253FE, 025300; each poll
						// checks only the first occurrence of the first marker found.
						int index = unlinkBefore.indexOf("0253FF");
						if (index==-1)
							index = unlinkBefore.indexOf("0253FE");
						if (index==-1)
							index = unlinkBefore.indexOf("025300");	
						if(index > -1){
							// Example: for a record that starts with 0253FF, characters 8 to 13 of
							// the 18 taken here are compared with the device's ID, ignoring case.
							deviceLinkLine = unlinkBefore.substring(index,index + length);
							if(deviceLinkLine.length() >= 14){

								unlinkedIID = deviceLinkLine.substring(8, 14);
								if (unlinkedIID.compareToIgnoreCase(device.ixmelixID) == 0){
									bLinkRemoved = true;
									break;
								}
								// A non-matching ID is cleared, so neither a later poll nor the
								// result treats it as removed.
								unlinkedIID = null;
							}
						}
					
					}
					if (count < 35)
					{
						if(keepChecking)
						{		
							try { Thread.sleep(500); } catch (Exception e){}
						}
						
					} 	
				} while (keepChecking && count < 40);
				
				// The schedule is cleared and the device deleted only after a matching ID was
				// read. unlinkedIID stays set either way, so onPostExecute reports the removal.
				if (bLinkRemoved && unlinkedIID!=null)
				{	
					mgr.clearDeviceSchedule(house, device);
					try
					{
						device.delete();
						TheApp.getInstance().saveSettingsToLocal();
					}
					catch(Exception e)
					{
						
					}
				}
			
			}
			catch (CommException e){
				Log.e("LinkingTask - Exception", e.getMessage());
			}
			// Null when no matching ID was seen, when the loop was cancelled, or when a
			// CommException ended the work early.
			return unlinkedIID;
		}
		
		@Override
		protected void onPostExecute(String iid)
		{
			stopTimer();

			exitLinking();
			
			String title = "Error";
			String msg = "Unable to remove device. Please try again.";
			// A non-null ID means success. setResult(1) reports the removal to the calling screen,
			// and sensors other than type 0x03 get the extra tap-button text.
			if (iid != null)
			{	
				setResult(1);
				title = getString(R.string.deviceRemoved);
				msg = 	String.format(getString(R.string.unlinkedMsg), device.deviceName) 
						+ ((device.isSensor() && device.deviceType!=0x03)?(" "+getString(R.string.tapButtonLED)):"");
			}
			
			AlertDialog msgBox = new AlertDialog.Builder(RemoveDevice.this).create();
			msgBox.setCancelable(false);
			msgBox.setTitle(title);
			msgBox.setMessage(msg);
			msgBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (dialog != null)
						{
							try { dialog.dismiss(); } catch (Exception e) {}
						}
						RemoveDevice.this.finish();
					}
				});
			msgBox.show();
			
		}
		
	}
	//--------------------------------------------------------------------------------------------
	private class ManualUnlinkTask extends AsyncTask<Void, Void, String>
	{	
		@Override
		protected void onPreExecute()
		{

		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			// Returns the device name as the success marker; it stays null when house or device is
			// missing.
			String iid = null;
			
			if (house != null && device != null)
			{
				try
				{
					iid = device.deviceName;
					SmartLincManager mgr = SmartLincManager.getInstance();
					mgr.clearDeviceSchedule(house, device);
					device.delete();
					TheApp.getInstance().saveSettingsToLocal();
				}
				catch (JSONException e)
				{
					Log.e("saving device - JSONException", e.toString());
				}
				catch (IOException e)
				{
					Log.e("saving device - IOException", e.toString());
				}
					
				TheApp app = (TheApp)getApplication();
				app.saveSettingsToLocal();
			}
			
			return iid;
		}
		
		@Override
		protected void onPostExecute(String iid)
		{
			// Stops the timer and any remaining task, and leaves linking mode, before the result
			// is shown.
			resetLinkingState();
			
			String title = "Error";
			String msg = "Unable to remove device. Please try again.";
			if (iid != null)
			{
				setResult(1);
				title = getString(R.string.deviceRemoved);
				msg = String.format(getString(R.string.unlinkedMsg), device.deviceName);
			}
			else
			{
				// Turns Remove back on, since the click turned it off, so the user can try again
				// after the error.
				findViewById(R.id.btnRemove).setEnabled(true);
			}
			
			AlertDialog msgBox = new AlertDialog.Builder(RemoveDevice.this).create();
			msgBox.setCancelable(false);
			msgBox.setTitle(title);
			msgBox.setMessage(msg);
			msgBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (dialog != null)
						{
							try { dialog.dismiss(); } catch (Exception e) {}
						}
						RemoveDevice.this.finish();
					}
				});
			// The dialog is skipped if the activity is already finishing, for example after OK on
			// the timeout dialog.
			if (!RemoveDevice.this.isFinishing())
				msgBox.show();
		}
		
	}
	
	//--------------------------------------------------------------------------------------------
	private class UnlinkTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			startTimer();
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			String iid = null;
			
			if (house != null && device != null)
			{
				try
				{
					// The hub leaves any earlier linking mode first, then unlinkSceneDevice is
					// called with 0x00 before polling starts.
					SmartLincCommandFactory.exitLinkMode(house);
					SmartLincCommandFactory.unlinkSceneDevice(house, 0x00);
					
					boolean keepChecking = true;
					do
					{
						String unlinkedIID = SmartLincCommandFactory.getDeviceIdFromLinkStatus(house);
						Log.d("=====unlinkedIID====", unlinkedIID);
						// Polls once a second until the link status gives a six-character ID. Any
						// such ID ends the loop, but only one equal to the device's ID, ignoring
						// case, deletes the device and sets iid.
						if (unlinkedIID.length() == 6)
						{
							keepChecking = false;
							try
							{
								if (device.ixmelixID.equalsIgnoreCase(unlinkedIID))
								{
									iid = device.deviceName;
									
									// clear device schedule
									SmartLincManager mgr = SmartLincManager.getInstance();
									mgr.clearDeviceSchedule(house, device);
									
									// delete device
									device.delete();
									TheApp.getInstance().saveSettingsToLocal();
								}
							}
							catch (JSONException e)
							{
								Log.e("saving device - JSONException", e.toString());
							}
							catch (IOException e)
							{
								Log.e("saving device - IOException", e.toString());
							}
							
							TheApp app = (TheApp)getApplication();
							app.saveSettingsToLocal();
						}
						
						if (keepChecking && !isCancelled())
						{
							try { Thread.sleep(1000); }
							catch (InterruptedException e) {}
						}
					} while (keepChecking && !isCancelled());
				}
				catch (CommException e)
				{
					Log.e("LinkingTask - Exception", e.getMessage());
				}
			}
			
			return iid;
		}
		
		@Override
		protected void onPostExecute(String iid)
		{
			// Stops the countdown and leaves linking mode, whatever the outcome.
			stopTimer();
			
			if (!isCancelled())
			{
				String title = "Error";
				String msg = "Unable to remove device. Please try again.";
				if (iid != null)
				{
					setResult(1);
					title = getString(R.string.deviceRemoved);
					msg = String.format(getString(R.string.unlinkedMsg), device.deviceName)+((device.isSensor() && device.deviceType!=0x03)?(" "+getString(R.string.tapButtonLED)):"");
				}
				
				AlertDialog msgBox = new AlertDialog.Builder(RemoveDevice.this).create();
				msgBox.setCancelable(false);
				msgBox.setTitle(title);
				msgBox.setMessage(msg);
				msgBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							if (dialog != null)
							{
								try { dialog.dismiss(); } catch (Exception e) {}
							}
							RemoveDevice.this.finish();
						}
					});
				msgBox.show();
			}
		}
	}
}
