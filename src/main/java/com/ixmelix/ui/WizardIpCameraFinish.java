/*
 * Shows a live preview of a newly added IP camera at the end of the setup wizard and reads the
 * camera's settings in the background. onCreate takes the Camera parcel from the launching intent
 * and redirects to ViewFavorites if there is none. Otherwise it sizes the video frame, starts
 * either a standard or an HD stream manager based on camera.isHighDef(), wires the two exit
 * buttons, and launches ReadStatusTask, which stores the settings in currentSettings. onPause and
 * onResume stop and restart whichever manager was created, using streamPaused to pair them.
 * UpdateCameraUsersTask rewrites the camera's user table from currentSettings, sends it, saves the
 * camera and restarts its stream.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.TheApp;
import com.ixmelix.VideoSource;
import com.ixmelix.camera.CameraCGI;
import com.ixmelix.camera.CameraUtil;
import com.ixmelix.camera.HDVideoStreamManager;
import com.ixmelix.camera.VideoStreamManager;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.ixmelix3.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONException;

public class WizardIpCameraFinish extends ChildActivity {

	/**
	 * Created only for high-definition cameras; it stays null for standard cameras, which use
	 * streamManager instead.
	 */
	public HDVideoStreamManager hdVideoStreamManager;

	/**
	 * Read from the "camera" intent extra; when absent, the activity redirects to favorites before
	 * any stream or task is created.
	 */
	private Camera camera = null;
	private ProgressBar webcamProgress = null;
	private ImageView webcamImage;
	private VideoSource webcamSource = null;
	private ReadStatusTask statusTask = null;
	private UpdateCameraUsersTask updateUserTask = null;
	private VideoStreamManager streamManager = null;
	private boolean dhcpEnabled;
	private int systemVersion;
	private String newUserName;
	private String newPassword;
	/**
	 * Set by onPause and cleared by onResume, so the first onResume after onCreate does not
	 * restart a stream that onCreate already started.
	 */
	private boolean streamPaused = false;
	/**
	 * Starts as an empty settings object and is replaced only by a non-null result from
	 * ReadStatusTask, so readers never see null here.
	 */
	CameraCGI.CameraSettings currentSettings = new CameraCGI.CameraSettings();
	
	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		final int DEFAULT_VID_WIDTH = 540;
		super.onCreate(savedInstanceState, R.layout.wizard_ipcam_finish, true);
		camera = getIntent().getParcelableExtra("camera");

		if(camera == null) { 
			startActivityForResult(new Intent(this, ViewFavorites.class), 0); 
			finish();
		}
		else {

			// Compute the height to fit the screen size
			Display display = getWindowManager().getDefaultDisplay();
			// The frame width is capped at DEFAULT_VID_WIDTH with a 4:3 height, e.g. a 720-pixel
			// display gives 540x405 and a 480-pixel display gives 480x360.
			int actualWidth = display.getWidth() > DEFAULT_VID_WIDTH ? DEFAULT_VID_WIDTH : display.getWidth();
			int actualHeight = (int)((float)actualWidth * 0.75f); // height is 75% of the width
			
			// Automatically resize the frame
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(actualWidth, actualHeight);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			
			FrameLayout webcamFrame = (FrameLayout) findViewById(R.id.webcamFrame);
			webcamFrame.setLayoutParams(params);
			
			webcamImage = (ImageView) findViewById(R.id.webcamView);
			webcamProgress = (ProgressBar) findViewById(R.id.webcamProgress);
			
			House house = Account.getInstance().getHouse(null);
			
			// Instantiate a video stream manager
			if(!camera.isHighDef()){
				streamManager = new VideoStreamManager(this, house, camera);
				streamManager.startCamera(camera);
			}
			else{
				hdVideoStreamManager= new HDVideoStreamManager(this, house, camera);
				
				hdVideoStreamManager.startStream();
			}
				
			// Button next
			Button buttNext= (Button) findViewById(R.id.btnDone);
			buttNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					startActivity(new Intent(WizardIpCameraFinish.this, ViewFavorites.class));
					finish();
				}
			});
			
			// Button add device
			Button buttExit= (Button) findViewById(R.id.btnToAddDevice);
			buttExit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((TheApp) getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
					finish();
				}
			});
			
			// Read all camera settings
			statusTask = new ReadStatusTask();
			// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
			// lets this read run alongside other tasks.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
			else
				statusTask.execute((Void)null);
		}
	}

	// Volume control
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are consumed here (result stays true) and adjust the music stream by one
		// step, clamped to 0..max, e.g. at max 15 and volume 15 another up press leaves it at 15.
		boolean result = true;
		int keyCode = event.getKeyCode();
		AudioManager audio;
		int currVol, maxVol;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			currVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			currVol++;
			if(currVol > maxVol) currVol = maxVol; 
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			currVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			currVol--;
			if(currVol < 0) currVol = 0; 
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			// All other keys keep their normal handling.
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result; 
	}
	
	@Override 
	protected void onPause() 
	{
		super.onPause();
		// Stops whichever manager onCreate started and marks the stream paused so onResume knows
		// to restart it.
		if(!camera.isHighDef()){
			if (streamManager != null) 
				streamManager.stopCamera();
		}else{
			if(hdVideoStreamManager != null){
				hdVideoStreamManager.stopStream(false);
			}
		}
		streamPaused = true;
	}

	@Override 
	protected void onResume() 
	{
		super.onResume();
		// Returns early unless a pause has happened since the last start, and also when the
		// activity had no camera.
		if(!streamPaused || camera == null) return;
		streamPaused = false;
		if(!camera.isHighDef()){
			if (streamManager != null) 
				streamManager.startCamera(camera);
		}else{
			if(hdVideoStreamManager != null){
				hdVideoStreamManager.startStream();
			}
		}
	}

	private String getRandomString(int sizeOfRandomString) {
		 String ALLOWED_CHARACTERS ="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		 Random random =new Random();
	     StringBuilder sb = new StringBuilder();
	     for(int i =0 ; i<sizeOfRandomString; i++){
	         sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
	     }
	     return sb.toString();
	}
	
	/**
	 * Builds a set_users.cgi request on the UI thread, sends it on a background thread, then saves
	 * the camera and restarts its stream.
	 */
	private class UpdateCameraUsersTask extends AsyncTask<Void, Void, Void> {

		String configURL= null;
		ProgressDialog progressDlg = null;

		@Override
		protected void onPreExecute() {
			progressDlg = new ProgressDialog(WizardIpCameraFinish.this);
			progressDlg.setCancelable(false);
			progressDlg.show();
			progressDlg.setMessage("Updating Camera Account...");
			
			// Prepare the config URL from the current settings
			String root = camera.url;
			House house = Account.getInstance().getHouse(null);
			// When the house is reached remotely, the house IP replaces the camera URL as host,
			// while the camera port is kept.
			if(house.connectedRemote) root = "http://"+house.IP;
			String usr = "";
			String pass = "";
			try {
				// The current credentials authenticate the request; they are encoded before the
				// loop below swaps them, so the camera still receives the old login. If encoding
				// fails they stay empty.
				usr = URLEncoder.encode(WizardIpCameraFinish.this.camera.username, "UTF-8");
				pass = URLEncoder.encode(WizardIpCameraFinish.this.camera.password, "UTF-8");
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
			// Produces "root:port/set_users.cgi?user=U&pwd=P&"; the trailing ampersand lets each
			// user slot be appended directly.
			configURL= String.format("%s:%d/set_users.cgi?user=%s&pwd=%s&",
					root, camera.port, usr, pass);

			if (currentSettings != null) {
				// The username, password and permission lists are read in parallel by index.
				for(int iIndex = 0; iIndex < currentSettings.usernameList.size(); iIndex++) {
					String username = currentSettings.usernameList.get(iIndex);
					String password = currentSettings.passwordList.get(iIndex);
					String permisions = currentSettings.permissionList.get(iIndex);
					
					// The entry matching the camera's current login is replaced by the new
					// credentials both in the list and on the camera object, so the saved camera
					// and the restarted stream use them.
					if(username.equals(camera.username) && password.equals(camera.password))
					{ 					
						username = newUserName;
						camera.username = username;
						password = newPassword;
						camera.password = password;
						currentSettings.usernameList.set(iIndex, username);
						currentSettings.passwordList.set(iIndex, password);

					}

					try {
						// Slots are numbered from 1, so index 0 adds user1, pwd1 and pri1;
						// permissions are appended unencoded, and an encoding failure leaves that
						// slot out.
						configURL = String.format("%suser%d=%s&pwd%d=%s&pri%d=%s&", configURL, 
								iIndex + 1, URLEncoder.encode(username, "UTF-8"),
								iIndex + 1, URLEncoder.encode(password, "UTF-8"),
								iIndex + 1, permisions
								);
					}
					catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			}
			// Stops the live stream while the credentials change and sets streamPaused.
			onPause();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpUtil.HttpResponse response= new HttpUtil.HttpResponse();
			try {
				// Failures are only logged; onPostExecute runs the same way whether or not the
				// request succeeded.
				HttpUtil.sendRequest("GET", configURL, null, null, null);
			}
			catch (IOException exception) {
				response.statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
				Log.d("IPCAM", exception.getMessage());
			}
			catch (JSONException exception) {
				response.statusCode= HttpURLConnection.HTTP_UNAVAILABLE;
				Log.d("IPCAM", exception.getMessage());
			}
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(final Void result) 
		{
			// save the camera username/password to the account data.
			class SaveWebDataItem extends SaveWebDataItemTask {

			}
			// Persists the camera, now carrying any updated username and password, through
			// SaveWebDataItemTask.
			new SaveWebDataItem().execute(WizardIpCameraFinish.this.camera);

			if(camera != null) {
				// Stopping and then starting makes the stream reconnect with the camera's current
				// credentials.
				if(streamManager != null) streamManager.stopCamera();
				streamManager.startCamera(camera);
			}
			
			// The dismiss is wrapped because it can throw if the activity's window is already
			// gone; such errors are ignored.
			try {
				if(progressDlg != null) {
					progressDlg.dismiss();
					progressDlg = null;
				}
			}
			catch(Exception e) {
			}

			return;
		}
	}

	// Task to read current settings
	private class ReadStatusTask extends AsyncTask<Void, Void, Void> {
		
		String configURL= null;
		String paramsURL= null;
		ProgressDialog progressDlg = null;

		/**
		 * Shows a non-cancelable dialog for the duration of the read and builds the request URLs
		 * with the same local-or-remote host rule as the update task.
		 */
		@Override
		protected void onPreExecute() {
			progressDlg = new ProgressDialog(WizardIpCameraFinish.this);
			progressDlg.setCancelable(false);
			progressDlg.show();
			progressDlg.setMessage("Reading Camera Settings...");
			String root = camera.url;
			House house = Account.getInstance().getHouse(null);
			if(house.connectedRemote) root = "http://"+house.IP;
			configURL= String.format("%s:%d/get_camera_params.cgi?user=%s&pwd=%s", root, camera.port, Uri.encode(camera.username), Uri.encode(camera.password));
			paramsURL= String.format("%s:%d/get_params.cgi?user=%s&pwd=%s", root, camera.port, Uri.encode(camera.username), Uri.encode(camera.password));
		}

		@Override
		protected Void doInBackground(Void... params) {
		
			// Runs off the UI thread; a null result keeps the previous settings, which at first
			// are the empty defaults.
			CameraCGI.CameraSettings settings= CameraUtil.getCameraSettings(camera);
			if(settings != null) {
				currentSettings = settings;
			}
			
			return null;
		}


		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(final Void result) 
		{
			// Dismissed inside a try because the activity may already be gone when the read
			// finishes.
			try {
				if(progressDlg != null) {
					progressDlg.dismiss();
					progressDlg = null;
				}
			}
			catch(Exception e) {
			}

			return;
		}
	}	
}
