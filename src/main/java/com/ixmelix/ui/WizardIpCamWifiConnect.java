/*
 * Waits for an IP camera to come back on the network after its WiFi settings were changed, while
 * counting down two minutes on screen. A background ConnectTask sleeps, then polls the camera up
 * to five times: high-definition cameras get an authorization check and others get an HTTP
 * parameters request. Success opens CameraActivity, and a final failure shows a message. The
 * countdown timer and the task race: the timer cancels an unfinished task and shows the failure
 * itself. onPause stops both, and onResume restarts a cancelled task and restarts the timer
 * against the original deadline.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.TheApp;
import com.ixmelix.camera.CameraUtil;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.ixmelix3.R;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class WizardIpCamWifiConnect extends ChildActivity
{
	/**
	 * Total wait in milliseconds, shown as 2:00 at the start; longer than the task's worst case of
	 * 10 s plus five 5 s waits plus request time.
	 */
	private static final int COUNT_DOWN = 120000;
	/**
	 * Wall-clock time of the first startTimer call, -1 until then; it is kept across pauses so
	 * that resuming does not restart the full two minutes.
	 */
	private long startTime = -1;
	private CountDownTimer timer;
	private TextView countdownDisplay;
	private Camera camera = null;
	private ConnectTask connectTask = null;
	private AlertDialog msgBox = null;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wizard_ipcam_wifi_connect, true);
		
		// Get camera
		Intent intent = getIntent();
		camera = intent.getParcelableExtra("camera");
		countdownDisplay = (TextView)findViewById(R.id.countdown);
		
		// Start camera waiting
		if (camera != null)
			startConnectTask();

		// Cancel button; a negative result code makes the previous wizard pages finish too
		Button buttCancel = (Button)findViewById(R.id.btnCancel);
		buttCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// RESULT_OK is -1 in Android, so earlier wizard pages that finish on resultCode <
				// 0 close as well.
				setResult(RESULT_OK);
				finish();
			}
		});					
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.TO_ADD_DEVICE)
			finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Only a task that onPause or the timer cancelled is replaced; the first onResume after
		// onCreate sees a running task and leaves it alone.
		if (camera != null && connectTask != null && connectTask.isCancelled())
			startConnectTask();
		startTimer();
	}

	@SuppressLint("NewApi")
	private void startConnectTask()
	{
		connectTask = new ConnectTask();
		// From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor,
		// so the thread pool keeps this long polling task from blocking, or being blocked by,
		// other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		else
			connectTask.execute((Void[])null);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Volume keys are consumed here and move the music stream one step, clamped to 0..max;
		// every other key goes to the default dispatch.
		boolean retVal = true;
		int keyCode = event.getKeyCode();
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				int maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int currVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_VOLUME_UP:
						currVol++;
						if (currVol > maxVol) currVol = maxVol;
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, AudioManager.FLAG_SHOW_UI);
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						currVol--;
						if (currVol < 0) currVol = 0;
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, AudioManager.FLAG_SHOW_UI);
						break;
				}
				break;
			default:
				retVal = super.dispatchKeyEvent(event);
		}
		return retVal;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		stopTimer();
		if (msgBox != null && msgBox.isShowing()) msgBox.dismiss();
		// cancel(false) does not interrupt the worker; the polling loop sees isCancelled only
		// between attempts, so it may run on for one more sleep and request.
		if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED)
			connectTask.cancel(false);
	}
	
	private class ConnectTask extends AsyncTask <Void, Void, Void>
	{
		/**
		 * Result read by onPostExecute; it stays HTTP_OK unless an attempt path overwrites it.
		 */
		int statusCode = HttpURLConnection.HTTP_OK;
		
		@Override
		protected Void doInBackground(Void... notUsed)
		{
			// Make sure we have a camera
			if (camera != null)
			{
				// re-try logging in
				final int retries = 5;
				
				// Timeline for both branches: a 10 s settle, then up to five tries, each preceded
				// by 5 s, so the last try starts about 35 s in.
				if (camera.isHighDef()) {
					try {Thread.sleep(10000);} catch (Exception e){}
					
					int count = 0;
					boolean authenticated = false;
					do {
						try {Thread.sleep(5000);} catch (Exception e){}
						
						count++;
						
						// authenticate with the host
						authenticated = CameraUtil.isAuthorized(camera);
					
					} while (!authenticated && count < retries && !isCancelled());
				
					// Only the authorized or not-authorized outcome is kept, mapped to 200 or 503
					// so onPostExecute treats both camera types alike.
					if (authenticated) {
						statusCode = HttpURLConnection.HTTP_OK;
					}
					else {
						statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
					}
				}
				else {
					// Build request
					String cmd = String.format("%s:%d/get_camera_params.cgi?user=%s&pwd=%s",
							camera.url, camera.port, Uri.encode(camera.username), Uri.encode(camera.password));
	
					// Camera may need some time to connect to WiFi
					try {Thread.sleep(10000);} catch (Exception e){}
					
					// Send request, camera may need some additional time
					int count = 0;
					boolean success = false;
					do
					{
						try {Thread.sleep(5000);} catch (Exception e){}
						
						count++;
						// Each try overwrites statusCode, so after five failures it holds the last
						// try's code, which is what onPostExecute tests.
						statusCode = sendCameraRequest(cmd);
						if (statusCode == HttpURLConnection.HTTP_OK) 
							success = true;
						
					} while (!success && count < retries && !isCancelled());
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void notUsed)
		{
			// Make sure we're not cancelled
			if (!isFinishing() && !isCancelled())
			{
				// Both outcomes set TO_ADD_DEVICE, so when CameraActivity returns or the failure
				// dialog closes this page, onActivityResult in this and the earlier wizard pages
				// finishes them.
				if (statusCode == HttpURLConnection.HTTP_OK)
				{
					// Move to next page
					TheApp app = (TheApp)getApplication();
					app.setWizardStatus(WizardStatus.TO_ADD_DEVICE);
					Intent intent = new Intent(WizardIpCamWifiConnect.this, CameraActivity.class);
					intent.putExtra("camera", camera);
					intent.putExtra("editMode", true);
					intent.putExtra("cameraID", camera.ID);
					intent.putExtra("isWizard", true);
					startActivityForResult(intent, 0);
				}
				else
				{
					// Failed, send wizard error code
					TheApp app = (TheApp)getApplication();
					app.setWizardStatus(WizardStatus.TO_ADD_DEVICE);
					showMessage(getString(R.string.camerawififailed), getString(R.string.camerareconnect));
				}
			}
		}

		// Send request to camera and return status
		private int sendCameraRequest(String cgi)
		{
			// IOException and JSONException both map to 503, which the retry loop treats as a
			// failed try; String.valueOf turns a null message into "null" for the log.
			HttpUtil.HttpResponse response = new HttpUtil.HttpResponse();
			try {response = HttpUtil.sendRequest("GET", cgi, null, null, null);}
			catch (IOException e)
			{
				response.statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
				Log.d("IPCAM", String.valueOf(e.getMessage()));
			}
			catch (JSONException e)
			{
				response.statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
				Log.d("IPCAM", e.getMessage());
			}
			return response.statusCode;
		}
	}
	
	// Start countdown timer
	private void startTimer()
	{
		if (startTime < 0)
			startTime = System.currentTimeMillis();
		
		// Remaining time measured from the fixed start; e.g. started at t=0 and resumed at t=50 s
		// gives 120000 - 50000 = 70000 ms.
		long millisInFuture = startTime + (long)COUNT_DOWN - System.currentTimeMillis();
		
		timer = new CountDownTimer(millisInFuture, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				long seconds = millisUntilFinished / (long)1000;
				// Whole seconds as m:ss, e.g. 75000 ms -> 75 s -> "1:15".
				countdownDisplay.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
			}

			@Override
			public void onFinish()
			{
				// Only an unfinished task counts as a timeout; if it already finished,
				// onPostExecute has handled the result.
				if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED)
				{
					connectTask.cancel(false);

					// Timeout, send error to wizard
					TheApp app = (TheApp)getApplication();
					app.setWizardStatus(WizardStatus.TO_ADD_DEVICE);
					showMessage(getString(R.string.camerawififailed), getString(R.string.camerareconnect));
				}
			}
		};
		timer.start();
	}
	
	private void stopTimer()
	{
		if (timer != null)
			timer.cancel();
	}
	
	private void showMessage(String title, String message)
	{
		// Stored in msgBox so onPause can dismiss it; pressing OK finishes this page, and with
		// TO_ADD_DEVICE set the earlier pages follow.
		msgBox = new AlertDialog.Builder(this).create();
		msgBox.setTitle(title);
		msgBox.setMessage(message);
		msgBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try {if (dialog != null && dialog != null) dialog.dismiss();}
				catch (Exception e){}
				finish();
			}
		});
		msgBox.show();
	}
}
