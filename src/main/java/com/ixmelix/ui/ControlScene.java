/*
 * A screen that controls one lighting scene, looked up by the "sceneID" intent extra. Dim and
 * bright buttons send a start command on press and a stop command on release. The on and off
 * buttons feed touches to a GestureDetector: a single tap sends a normal on or off and a double
 * tap sends the fast one, and both start a SceneMonitor whose result shows a green or red status
 * icon that a delayed Handler message later fades out. Every command goes through SendCommandTask
 * on a serial executor, and the clickedObject and allowDismissStatus fields are shared between the
 * touch listeners, the gesture callbacks and the status handler.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.scene.SceneMonitor;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ControlScene extends NavBarActivity
{	
	/**
	 * Milliseconds for each status-icon fade. It is also subtracted from the status timeout so
	 * that the fade-out ends exactly when the timeout ends.
	 */
	private static final int ANIMATION_DURATION = 300;
	private static final int STATUS_DISMISS = 1;	
	private TextView onLevel;
	private ProgressBar progressBar;
    private QuickAction quickAction;
	private Scene scene;
	private SendCommandTask sendCmdTask = null;
	private GestureDetector gestureDetector = null;  
	/**
	 * 0 means no target, 3 the On button and 4 the Off button. A touch listener sets it before the
	 * detector runs, and the gesture callbacks read it and reset it to 0 once they have acted.
	 */
	private int clickedObject = 0;
	private SceneMonitor sceneMonitor = null;
	/**
	 * Becomes true only when a dismiss message is scheduled. It is cleared whenever monitoring
	 * restarts or stops, so a late STATUS_DISMISS cannot fade an icon that has already been hidden
	 * or replaced.
	 */
	private boolean allowDismissStatus = true;

	/**
	 * Fades the status icon from opaque to invisible, and fillAfter keeps it transparent
	 * afterwards. Any message other than STATUS_DISMISS is ignored.
	 */
	private Handler mHandler = new Handler(new Handler.Callback()
	{
		public boolean handleMessage(Message msg)
		{
			View view = findViewById(R.id.status_icon);
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(ANIMATION_DURATION);
			animation.setFillEnabled(true);
			animation.setFillAfter(true);

			switch(msg.what)
			{
			case STATUS_DISMISS:
				if(allowDismissStatus)
				{
					if(view != null)
					{
						view.startAnimation(animation); 					
					}
				}
				break;
			}	            

			return true;
		}
	});  


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{    	    	
		super.onCreate(savedInstanceState, R.layout.control_scene, true);

		gestureDetector = new GestureDetector(this, new GestureListener());     

		tabID = 3;

		// The extra defaults to 0 when it is absent. If no scene is found, the name label is
		// skipped and onResume closes the activity.
		int sceneID = getIntent().getIntExtra("sceneID", 0);
		scene = Account.getInstance().getHouse(null).getSceneById(sceneID);

        // Declare the Modify This menu option
        ActionItem modifyThisOption = new ActionItem(1, getString(R.string.editThis));
        
        // Declare the Modify General menu option
        ActionItem modifyGeneralOption = new ActionItem(2, getString(R.string.editGeneral));       

        // Action ids 1 and 2 are matched in the click listener: id 1 edits this scene, and any
        // other id opens the general settings.
        quickAction = new QuickAction(this, 1);   
        quickAction.addActionItem(modifyThisOption);
        quickAction.addActionItem(modifyGeneralOption);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
        {
			public void onItemClick(QuickAction source, int pos, int actionId) 
			{
                if(actionId == 1)
                {
            		((TheApp)getApplication()).trackEvent("MENU", "Edit This - Scene");
                 		
            		// Editing is refused for scenes that contain a Sonos player, and a message is
            		// shown instead.
            		if(scene.hasSonosPlayer() == true)
            		{
	            		TheApp theApp = TheApp.getInstance();
	            		theApp.showUnsupportedFeatureMessage(ControlScene.this, "Editing a scene that contains a Sonos Player is not currently supported. You can perform this function in the Ixmelix app on iPhone, iPad or iPod touch");            		
            		}
            		else
            		{
                    	Intent intent = new Intent(ControlScene.this, EditScene.class);  
                    	intent.putExtra("sceneID", scene.ID);
                    	// The editor is started for a result so that onActivityResult can close
                    	// this screen if the scene is deleted.
                    	startActivityForResult(intent, 0);            			
            		}
                }
                else
                {
            		((TheApp)getApplication()).trackEvent("MENU", "Edit Settings");            		
                	startActivity(new Intent(ControlScene.this, EditGeneral.class));
                }
			}
		});

		if(scene != null)
		{
			TextView text = (TextView)findViewById(R.id.sceneName); 	    	    
			text.setText(scene.sceneName);
		}

		onLevel = (TextView)findViewById(R.id.onLevel);    	    

		progressBar = (ProgressBar)findViewById(R.id.progressBar);    	    

		tabScenes.setSelected(true);

		Button buttDim = (Button)findViewById(R.id.btnDown);
		// Pressing sends StartDim and releasing sends StopDim. Each of them first stops scene
		// monitoring and hides the status icon, because a ramp has no on/off result to verify.
		buttDim.setOnTouchListener(new Button.OnTouchListener()
		{
			private boolean playAudio = true;
		    
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Clearing the target means a tap on On or Off that is still waiting for
				// single-tap confirmation does nothing after a dim press.
				clickedObject = 0; 

				switch(event.getAction())
				{
				case android.view.MotionEvent.ACTION_DOWN: 
					stopVerifyScene();
					sendCommand(IxmelixCommand.StartDim); 
					((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Start Dim");

					// playAudio makes the tap sound play at most once between two releases.
					if(playAudio == true)
					{
						playAudio = false;
						((TheApp)getApplication()).playTapAudio();
					}
					
					break;

				case android.view.MotionEvent.ACTION_UP:   
					stopVerifyScene();
					sendCommand(IxmelixCommand.StopDim);
					((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Stop Dim");
					playAudio = true;
					break;

				default:
					break;
				}

				// Consuming every event keeps the later MOVE and UP events coming to this
				// listener, so the stop command is sent on release.
				return true;
			}
		});

		// Works the same way as the dim button, with StartBright and StopBright.
		Button buttBright = (Button)findViewById(R.id.btnUp);
		buttBright.setOnTouchListener(new Button.OnTouchListener()
		{
			private boolean playAudio = true;
		    
			public boolean onTouch(View v, MotionEvent event) 
			{
				clickedObject = 0; 

				switch(event.getAction())
				{
				case android.view.MotionEvent.ACTION_DOWN: 
					stopVerifyScene();
					sendCommand(IxmelixCommand.StartBright); 
					((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Start Bright");
					
					if(playAudio == true)
					{
						playAudio = false;
						((TheApp)getApplication()).playTapAudio();
					}
					
					break;

				case android.view.MotionEvent.ACTION_UP:  
					playAudio = true;
					stopVerifyScene();
					sendCommand(IxmelixCommand.StopBright);
					((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Stop Bright");
					break;

				default:
					break;
				}

				return true;
			}
		});

		// The tap sound plays on press. Every event then goes to the detector, with target 3, so
		// GestureListener can tell a single tap from a double tap.
		Button buttOn = (Button)findViewById(R.id.btnOn);
		buttOn.setOnTouchListener(new Button.OnTouchListener()
			    {
			    	public boolean onTouch(View v, MotionEvent event) 
			    	{
			    		switch(event.getAction())
			    		{
			    			case android.view.MotionEvent.ACTION_DOWN: 
			    			{
			    				((TheApp)getApplication()).playTapAudio();
			    				break;			    				
			    			}
			    		}
			    		
			        	clickedObject = 3;                 
			        	return gestureDetector.onTouchEvent(event);
			    	}
	    		});

		Button buttOff = (Button)findViewById(R.id.btnOff);
		buttOff.setOnTouchListener(new Button.OnTouchListener()
	    {
	    	public boolean onTouch(View v, MotionEvent event) 
	    	{
	    		switch(event.getAction())
	    		{
	    			case android.view.MotionEvent.ACTION_DOWN: 
	    			{
	    				((TheApp)getApplication()).playTapAudio();
	    				break;			    				
	    			}
	    		}
	    		
	        	clickedObject = 4;                
	        	return gestureDetector.onTouchEvent(event);
	    	}
		});
	}	

	@Override
	protected void onPause() 
	{
		// Monitoring stops while the screen is not in the foreground.
		if(sceneMonitor != null)
		{
			sceneMonitor.stop();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onSettingsClick() 
	{
		// The Settings tab opens the two-item edit menu, anchored on that tab.
		quickAction.show(tabSettings);
	}
	 
	/**
	 * Left empty, so tapping the Scenes tab while on this screen does nothing.
	 */
	@Override
	protected void onScenesClick() 
	{
	}
	
	@SuppressLint("NewApi")
	private void sendCommand(IxmelixCommand command)
    {
    	// Only the latest command matters. An unfinished earlier task is cancelled without
    	// interrupting it: a running one's request still goes out, a queued one is not sent, and
    	// onPostExecute is skipped for either.
    	if(sendCmdTask != null && sendCmdTask.getStatus() != AsyncTask.Status.FINISHED)
    	{
			sendCmdTask.cancel(false);
    	}

		// Each command gets a new task, because an AsyncTask instance can be executed only once.
		sendCmdTask = new SendCommandTask(command);
		
		// Commands run one after another, so a ramp's stop never reaches the hub before its start.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			sendCmdTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, scene);   
		}
		else
		{
			sendCmdTask.execute(scene);   
		} 
	}

	@Override
	public void onResume() 
	{
		super.onResume();

	    ((TheApp)getApplication()).tackPage("/SceneControl");
	    
		// The scene lookup in onCreate failed, so there is nothing to control.
		if(scene == null)
		{
			finish();
		}
	}

	/**
	 * Called before ramp commands. It stops the monitor, drops any pending fade and hides the icon
	 * at once, without animating.
	 */
	private void stopVerifyScene()
	{		
		if(sceneMonitor != null)
		{
			sceneMonitor.stop();				
		}		
		
		allowDismissStatus = false;
		
		if(mHandler != null)
		{
			mHandler.removeMessages(STATUS_DISMISS);
		}	
	
		View view = findViewById(R.id.status_icon);
		
		if(view != null)
		{
			view.clearAnimation();
			view.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Creates one monitor per activity, lazily, for this scene. Stopping it before starting
	 * restarts the check for each new on/off command, and the dismiss flag stays false until a
	 * result schedules a new timeout.
	 */
	private void verifyScene()
	{		
		if(sceneMonitor == null)
		{
			sceneMonitor = new SceneMonitor(scene);
		}
			
		sceneMonitor.stop();		
		allowDismissStatus = false;		
		sceneMonitor.start(sceneMonitorListener);  
	}
	
	/**
	 * Success shows a green icon and failure a red one. Each fades in over ANIMATION_DURATION and
	 * then schedules its own fade-out.
	 */
	private SceneMonitor.OnSceneMonitorEventListener sceneMonitorListener = new SceneMonitor.OnSceneMonitorEventListener()
	{
		public void onSuccess() 
		{
			progressBar.setVisibility(View.GONE);
			
			View view = findViewById(R.id.status_icon);
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(ANIMATION_DURATION);
			animation.setFillEnabled(true);
			animation.setFillAfter(true);
			view.setBackgroundResource(R.drawable.ic_status_green);
			view.setVisibility(View.VISIBLE);
			view.startAnimation(animation);

			startStatusTimeout();
		}

		public void onFailure() 
		{
			progressBar.setVisibility(View.GONE);
			
			View view = findViewById(R.id.status_icon);
			
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setFillEnabled(true);
			animation.setFillAfter(true);
			animation.setDuration(ANIMATION_DURATION);
			
			view.setBackgroundResource(R.drawable.ic_status_red);
			view.setVisibility(View.VISIBLE);
			view.startAnimation(animation);

			startStatusTimeout();
		}

		// Hides the icon immediately and cancels any pending fade-out.
		public void onStop() 
		{
			allowDismissStatus = false;
			mHandler.removeMessages(STATUS_DISMISS);
			
			View view = findViewById(R.id.status_icon);
			view.clearAnimation();
			view.setVisibility(View.GONE);
		}

		private void startStatusTimeout()
		{
			startStatusTimeout(3000);
		}	
		
		// The delay is the timeout minus the fade length, so the fade-out ends at the timeout. For
		// example, 3000 ms posts the message after 2700 ms and the fade runs from 2700 to 3000. A
		// timeout of 300 ms or less fades at once. Removing earlier messages keeps only one
		// dismiss pending.
		private void startStatusTimeout(int timeout)
		{	
			allowDismissStatus = true;
			mHandler.removeMessages(STATUS_DISMISS);
			Message msg = Message.obtain(mHandler);
			msg.what = STATUS_DISMISS;
			if(timeout > ANIMATION_DURATION)
			{
				mHandler.sendMessageDelayed(msg, timeout - ANIMATION_DURATION);
			}
			else
			{
				mHandler .sendMessage(msg);
			}
		}
	};
	
	/**
	 * Sends one command for the scene passed to execute and reports the Boolean result from
	 * SmartLincManager.
	 */
	private class SendCommandTask extends AsyncTask<Scene, Void, Boolean>
	{	
		private IxmelixCommand command;	
		
		public SendCommandTask(IxmelixCommand command) 
		{
			this.command = command;
		}
		
		@Override
		protected void onPreExecute() 
		{
			findViewById(R.id.status_icon).clearAnimation();
			findViewById(R.id.status_icon).setVisibility(View.GONE); 

			// Only the ramp starts and StopRamping leave the level text in place. Every other
			// command, including StopDim, StopBright and the on/off commands, swaps the level text
			// for the progress spinner until onPostExecute.
			if(command != IxmelixCommand.StartBright && command != IxmelixCommand.StartDim && command != IxmelixCommand.StopRamping)
			{ 
				onLevel.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE); 
			}
		}
		
		@Override
		protected Boolean doInBackground(Scene ... params) 
		{  		
			// This runs on a background thread, and the command goes through the scene's own
			// house.
			Scene scene = params[0]; 
			SmartLincManager mgr = SmartLincManager.getInstance();
			return mgr.sendSceneCommand(scene.house, scene, command);  
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{   
			if(result == false)
			{ 
			}

			// The spinner is hidden and the level text restored whatever the result.
			progressBar.setVisibility(View.GONE);
			onLevel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * onSingleTapConfirmed fires only after the double-tap window has passed without a second tap,
	 * so one tap never sends both a normal and a fast command.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener 
	{
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{ 
			if(clickedObject == 3)
			{	    	
				verifyScene();
				sendCommand(IxmelixCommand.TurnOn); 
				((TheApp)getApplication()).trackEvent("SCENE CONTROL", "On");

				clickedObject = 0;
			}
			else if(clickedObject == 4)
			{
				verifyScene();
				sendCommand(IxmelixCommand.TurnOff); 
				((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Off");

				clickedObject = 0;
			}

			return true; 
		}

		/**
		 * A double tap on On or Off sends the fast variant, and the same verification follows.
		 */
		public boolean onDoubleTap(MotionEvent event) 
		{
			if(clickedObject == 3)
			{
				verifyScene();
				sendCommand(IxmelixCommand.TurnOnFast);   
				((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Fast On");

				clickedObject = 0;
			}
			else if(clickedObject == 4)
			{
				verifyScene();
				sendCommand(IxmelixCommand.TurnOffFast);   
				((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Fast Off");

				clickedObject = 0;
			}

			return true;
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the "DELETE_SCENE" action is acted on, whatever the request or result code.
		if(data != null && data.getAction() != null && data.getAction().compareTo("DELETE_SCENE") == 0)
		{
			// Scene deleted, go back to Scene list
			setResult(RESULT_OK);
			finish();
		}
	}
}
