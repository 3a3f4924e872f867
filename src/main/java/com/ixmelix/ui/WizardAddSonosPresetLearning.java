/*
 * A wizard step that, once it is the current step, plays a looping instruction video and asks the
 * hub in the background for the title of what the player is playing now. onAttach takes the host
 * activity and device before onCreateView reads the device name. onActivityCreated registers the
 * surface callback, and surfaceCreated then starts both the video and the request. mMediaPlayer is
 * shared by prepareVideo, onPrepared and stopVideo. A usable title is stored as the preset label
 * and name and the step presses Next itself; otherwise a dialog offers a retry or a step back.
 */
package com.ixmelix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.MediaSetting;
import com.ixmelix.hub2.bean.response.Hub2SonosPresetResponse;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.ixmelix3.R;
import com.jallevan.sdk.UtilLog;

import org.priratra.wizardroid.WizardStep;
import org.priratra.wizardroid.persistence.ContextVariable;

public class WizardAddSonosPresetLearning extends WizardStep implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback
{
/**
 * Host activity, set by the cast in onAttach; a host of any other type fails there with a
 * ClassCastException.
 */
private WizardAddSonosPreset ctx;
private View v;
private ProgressBar progressBar;
/**
 * Replaced with a new task on every request, since an AsyncTask instance can run only once.
 */
private GetSonosPresetsTask getPresetsTask = null;
/**
 * Set, together with presetLabel, from the learned title in onPostExecute just before Next is
 * pressed.
 */
@ContextVariable
private String presetName;
@ContextVariable
private String presetLabel;
private Button btnNext;
private int port;
private String ipAddress;
private String mSonosPlayerName;
private MediaPlayer mMediaPlayer;
private SurfaceView mPreview;
private Uri videoUri;
private SurfaceHolder mHolder;
/**
 * Set false when the player is prepared or started, and true in stopVideo.
 */
boolean videoStopped = true;
/**
 * Taken from the host in onAttach; GetPlayerPresets fetches it again if it is still null.
 */
private Device device = null;	// current Sonos player device
    
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		 
		ctx=(WizardAddSonosPreset) activity;
		device = ctx.getDevice();
		
		// Only the step currently on screen reports itself incomplete to the wizard, so a step
		// that is attached but not shown leaves that state alone.
		Class<? extends WizardStep> stepClass = ctx.GetCurrentStep();
    	if ((stepClass != null) && (stepClass == WizardAddSonosPresetLearning.class))
    		notifyIncomplete();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{		
		v = inflater.inflate(R.layout.wizard_add_sonos_preset_step_learning,container, false);
		
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// The bar starts hidden, and onPostExecute hides it again when the request returns.
		if (progressBar != null) progressBar.setVisibility(View.GONE);
		
		TextView tv = (TextView) v.findViewById(R.id.textView);
		// Needs device, which was set in onAttach; a null device here throws NullPointerException.
		tv.setText("Use your Sonos app to play the desired playlist, station or source on " + device.deviceName + ". When ready, return to the Ixmelix app.");
		
		return v;
	}
	
	@Override
    public void onExit(int nExitCode)
    {
        // The player is released on every exit; exit codes other than next and previous do nothing
        // more.
        stopVideo();
        switch (nExitCode)
        {
            case WizardStep.EXIT_NEXT:
            	ctx.OnStepChanged(WizardAddSonosPresetConfigure.class);
                break;
                
            case WizardStep.EXIT_PREVIOUS:
            	ctx.OnStepChanged(WizardAddSonosPresetIntro.class);
                break;
        }
    }
	
	private void prepareVideo() 
	{  
		try {
			videoUri = getVideoUri();
			mMediaPlayer = new MediaPlayer();
			
			 // Set video source. 
			mMediaPlayer.setDataSource(ctx,videoUri);
			
			// Link to view surface. 
			mMediaPlayer.setDisplay(mHolder);
			// The listener is set before prepare() so onPrepared starts playback.
			mMediaPlayer.setOnPreparedListener(this);
			// prepare() blocks until the local raw resource is ready.
			mMediaPlayer.prepare();
			
			mMediaPlayer.setLooping(true);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		catch (Exception e) {
			// Any failure is only printed, and the flag below is still cleared.
			e.printStackTrace();  
		}  
		
		videoStopped = false;
	} 
	
	private Uri getVideoUri() 
	{
	    // The android.resource scheme, with this package and the raw resource id, points the
	    // player at the video bundled in the app.
	    Uri uri  = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.sonos_add_preset);
	    return uri;
	}
      
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mMediaPlayer.start();
		videoStopped = false;
	}

	private void stopVideo()
	{
		// Nulling the player after release lets surfaceCreated build a new one later, and a second
		// call does nothing.
		videoStopped = true;
		if (mMediaPlayer != null)
		{
		    mMediaPlayer.stop();
		    mMediaPlayer.release();
		    mMediaPlayer = null;
	    }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		    
		Class<? extends WizardStep> stepClass = ctx.GetCurrentStep();
	    if ((stepClass != null) && (stepClass == WizardAddSonosPresetLearning.class))
	    {
	    	// The surface callback is registered only for the current step, so the video and the
	    	// hub request start only on the visible step.
	    	mPreview = (SurfaceView)v.findViewById(R.id.surfaceLearning);  
			mHolder = mPreview.getHolder();  
			mHolder.addCallback(this);  
	    }
	}
	
	@Override
    public void surfaceCreated(SurfaceHolder holder)
    {
		    if (mMediaPlayer == null)		// don't recreate it on activity recreation
		    {
		    	// surfaceDestroyed nulls the player, so a surface created again when the user
		    	// comes back plays the video and repeats the request.
		    	prepareVideo();
		    	
		    	// send command to sonos and get current preset name for User assigned preset label
		    	GetPlayerPresets();
		    }
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The player's display surface is gone, so it is stopped and released.
		stopVideo();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int i, int j, int k)
	{
	}
	
	private void GetPlayerPresets()
	{
		Class<? extends WizardStep> stepClass = ctx.GetCurrentStep();
		// The retry button also calls this method, so the check keeps a request from starting
		// after the wizard has moved on.
		if ((stepClass == null) || (stepClass != WizardAddSonosPresetLearning.class))
			return;
		
		if (device == null) device = ctx.getDevice();
		
		Button btnPrevious = (Button)ctx.findViewById(R.id.wizard_previous_button);
		// The Previous button is disabled while the request runs.
		btnPrevious.setEnabled(false);
		
		getPresetsTask = new GetSonosPresetsTask();

		// On honeycomb, use parallel execution of AsyncTask so that multiple tasks can run simultaneously
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getPresetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
		else
			getPresetsTask.execute(device);
	}

	public class GetSonosPresetsTask extends AsyncTask<Device, String, String>
	{			
		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected String doInBackground(Device... params)
		{			
			String retVal = null;
			// params[0] is the device passed to execute or executeOnExecutor.
			Device device = params[0];		
			
			// The state is learned into the channel the new preset will take, so the stored
			// presets stay as they are.
			MediaSetting ms = Account.getInstance().getHouse(null).getSonosMediaSettings();
			// Example: if the house has no media settings, channel 0 is asked; otherwise the
			// channel is the next free one in the preset list.
			int channel = (ms == null) ? 0 : ms.mediaPresets.getNextFreeChannel();
			// A blocking hub call, which is why it runs on the task's background thread; the
			// player is addressed by the device's hub slot.
			Hub2SonosPresetResponse response = (Hub2SonosPresetResponse) SmartLincCommandFactory.sonosGetPlayerPreset(channel, device.getHubPlayerSlot());
            // A null response leaves retVal null, and onPostExecute then shows the error dialog.
            if (response != null)	// response has title and/or preset name
            {        	            
            	UtilLog.d("Sonos", response.getTitle());
                    retVal = response.getTitle();
            }
            
		    return retVal;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Class<? extends WizardStep> stepClass = ctx.GetCurrentStep();
		    // The user may have left the step while the request ran; in that case the result is
		    // dropped.
		    if ((stepClass != null) && (stepClass == WizardAddSonosPresetLearning.class))
		    {	            
		        if (progressBar != null) progressBar.setVisibility(View.GONE);
			    
			    // A null title or "none" in any case counts as failure. Example: "NONE" opens the
			    // dialog, while "Jazz Radio" is stored as both label and name.
			    if ((result != null) && (result.compareToIgnoreCase("none") != 0))
	            {		                
	        	    presetLabel = result;
	        	    presetName = result;
	                
	                Button btnNext = (Button)ctx.findViewById(R.id.wizard_next_button);
	        		// Pressing Next in code moves the wizard forward without the user pressing it.
	        		if (btnNext != null) btnNext.performClick();	
	            }
	        	else
	        	{
	        		AlertDialog msgBox = new AlertDialog.Builder(ctx).create();
					// Not cancelable, so the dialog can only be closed with one of its two
					// buttons.
					msgBox.setCancelable(false);
					msgBox.setTitle("Learning Error");
					msgBox.setMessage("We were unable to learn your preset at this time.");
					msgBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.tryAgain), new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if(dialog != null)
			        		{
			        			// A failure to dismiss is ignored so that the retry still runs.
			        			try {dialog.dismiss();} catch (Exception e) { }
			        		}
							// Checks the current step again and starts a fresh task.
							GetPlayerPresets();
						}});

					// The OK button also goes back a step, while the other button closes the
					// dialog and sends the request again.
					msgBox.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{					       
				        public void onClick(DialogInterface dialog, int which)
				        {
				        	if(dialog != null)
				        	{
				        		try {dialog.dismiss();} catch (Exception e) { }
				        	}
				        
				        	Button btnPrevious = (Button)ctx.findViewById(R.id.wizard_previous_button);
			        		if (btnPrevious != null) btnPrevious.performClick();
				        }
				    });
					// Showing a dialog on a finishing activity would throw, so it is skipped then.
					if (!ctx.isFinishing()) msgBox.show();
        		}
		    }
		}
	}
}
