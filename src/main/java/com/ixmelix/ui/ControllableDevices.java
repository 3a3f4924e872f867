/*
 * Shows a popup control dialog for a device, scene, fan, dual outlet, siren or player, and turns
 * taps on it into commands sent to the hub in the background. Each dialog's touch listeners write
 * the touched control into clickedObject and pass the event to one shared GestureDetector, whose
 * GestureListener picks the command from the gesture and that control. Commands go out as
 * queueStatusItem then queueCommand: the item queue and command queue stay in step, one
 * SendCommandTask runs at a time, and each finished task starts the next queued command. A status
 * command reads the device level back and writes it to the cached status and the item, while scene
 * commands are watched by a SceneMonitor whose listener shows success or failure and clears it
 * later. Buttons of the SONOS_PLAYER dialog skip both queues and start their own
 * SendSonosCommandTask.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.DeviceStatus.DeviceStatusItem;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.scene.SceneMonitor;
import com.ixmelix.util.SirenUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import com.ixmelix.ItemType;
public class ControllableDevices extends NavBarActivity {
	/**
	 * Codes stored in clickedObject for the fan buttons. They must stay distinct from 3 and 4 (on
	 * and off paddles), 19 and 20 (outlets) and 21 and 22 (siren), since GestureListener tells
	 * controls apart only by this value.
	 */
	private static final int FAN_OFF = 9;
	private static final int FAN_LOW = 10;
	private static final int FAN_MEDIUM = 11;
	private static final int FAN_HIGH = 12;	
	/**
	 * Action codes passed to sendSonosCommand and switched on in SendSonosCommandTask; they are
	 * never written to clickedObject, so sharing values with the paddle codes does not collide.
	 */
	private static final int SONOS_PLAY_PAUSE = 1;
	private static final int SONOS_PLAY = 2;
	private static final int SONOS_PAUSE = 3;
	private static final int SONOS_PREVIOUS = 4;
	private static final int SONOS_NEXT = 5;
	private static final int SONOS_VOLUME_UP = 6;
	private static final int SONOS_VOLUME_DOWN = 7;
	/**
	 * Siren codes for clickedObject; the single-tap handler turns them into parameters 05 and 04
	 * on SetOpFlagExtened.
	 */
	private static final int SIREN_ARM = 21;
	private static final int SIREN_DISARM = 22;
	/**
	 * Outlet codes for clickedObject; a single tap on either toggles that outlet from its cached
	 * status.
	 */
	private static final int DUAL_OUTLET_TOP = 19;
	private static final int DUAL_OUTLET_BOTTOM = 20;

	
    /**
     * Parallel arrays: the button at index i sends the fan code at the same index, and
     * fanButtonListener matches a touched view's id against them. Both must keep the same length
     * and order.
     */
    private int[] fanCommands = new int[] {FAN_OFF, FAN_LOW, FAN_MEDIUM, FAN_HIGH};
    private int[] fanButtons = new int[] {R.id.btn_fanoff, R.id.btn_fanlow, R.id.btn_fanmed, R.id.btn_fanhigh};


	/**
	 * Lets inner listeners and the dialog code reach this activity's resources without qualifying
	 * this.
	 */
	public final Activity context = this;
	/**
	 * The one command task in flight; null means idle, and queueCommand sends straight away only
	 * then.
	 */
	private SendCommandTask sendCmdTask = null;
	/**
	 * The latest player task; a new press cancels it if it has not finished.
	 */
	private SendSonosCommandTask sendSonosCmdTask = null;
	/**
	 * Commands waiting for sendCmdTask to finish; each completed task's onPostExecute takes one
	 * off and starts it.
	 */
	private final Queue<IxmelixCommand> queue =  new LinkedList<IxmelixCommand>();
	/**
	 * Items paired one-to-one with commands: sendCommand peeks the head to choose the target and
	 * SendCommandTask.onPreExecute removes it, so each command needs exactly one item queued
	 * before it.
	 */
	private final Queue<StatusableItem> item_queue = new LinkedList<StatusableItem>();
	/**
	 * Searched by statusItems for the entry whose Ixmelix id matches a device being refreshed.
	 */
	public ArrayList<StatusableItem> items = new ArrayList<StatusableItem>();
	public House house;
	/**
	 * The item the open dialog controls; gesture handlers and the more buttons dereference it, so
	 * it must be set before a dialog is touched.
	 */
	public StatusableItem item;
	public AlertDialog alertDialog;
	/**
	 * Set by showDeviceControlMsg from the device id; selects the X10 commands in the tap handlers
	 * and blocks long-press ramping and statusItems reads.
	 */
	public boolean isX10 = false;
	/**
	 * True after showSceneControlMsg and false after the other dialogs; picks the scene screen for
	 * the more button and the scene branches in the tap handlers.
	 */
	public boolean isScene = false;
	public boolean controllingSonos = false;
	private Scene local_scene = null;
	private Device local_device = null;
	/**
	 * Set when a tap sends a command. The dismiss listeners of the device, outlet and siren
	 * dialogs queue a status read only while it is true; the more and cancel buttons clear it to
	 * skip that read.
	 */
	private boolean itemStatusChanged = false;
	/**
	 * Which control the current touch is on; each button's touch listener writes it on every event
	 * before the gesture detector can call back.
	 */
	private int clickedObject = 0;
	/**
	 * Created lazily and shared by every button in every dialog; sharing works because each touch
	 * listener sets clickedObject before handing over the event.
	 */
	public GestureDetector gestureDetector = null;
    /**
     * True while a long press is ramping brightness; the ACTION_UP ending that press sends
     * StopRamping and clears it.
     */
    private boolean isDimmingBright = false;
	/**
	 * Watches the last scene command; replaced on each scene send and stopped in onPause.
	 */
	private SceneMonitor sceneMonitor = null;
	/**
	 * Fan speed for the next SetFanlincFanSpeed, 0 to 255; SendCommandTask formats it as two hex
	 * digits.
	 */
	private int fanLevel = 0;
	private Button btnTopOutlet = null;
	private Button btnBottomOutlet = null;

	private View.OnClickListener onButtonTapped = new View.OnClickListener() 
	{		
		public void onClick(View v) 
		{
			// Marks that a command was sent so the dismiss listener queues a status read
			// afterwards.
			itemStatusChanged = true;

			// For X10, SetX10Group goes out at once through sendCommand, which cancels any running
			// task, and TurnOnX10 follows through the queues with its own item.
			if(isX10) {
				sendCommand(IxmelixCommand.SetX10Group);
				queueStatusItem(item);
				queueCommand(IxmelixCommand.TurnOnX10);
				((TheApp)getApplication()).trackEvent("X10 CONTROL", "On");
			} else {
				queueStatusItem(item);
				queueCommand(IxmelixCommand.TurnOn);
				((TheApp)getApplication()).trackEvent("CONTROL", "On");
			}
			
			// The popup closes once the command is handed off; the field is nulled so later
			// handlers see no open dialog, and any error from dismiss is swallowed.
			try{
	            if(alertDialog != null){
	                alertDialog.dismiss();
	                alertDialog = null;
	            }
	        } catch (Exception err) { }				
		}
	};
	
	private View.OnClickListener offButtonTapped = new View.OnClickListener() 
	{		
		public void onClick(View v) 
		{	
			itemStatusChanged = true;

			// Mirrors the on button with TurnOffX10 or TurnOff.
			if(isX10) {
				sendCommand(IxmelixCommand.SetX10Group);
				queueStatusItem(item);
				queueCommand(IxmelixCommand.TurnOffX10);
				((TheApp)getApplication()).trackEvent("X10 CONTROL", "Off");
			} else {
				queueStatusItem(item);
				queueCommand(IxmelixCommand.TurnOff);
				((TheApp)getApplication()).trackEvent("CONTROL", "Off");
			}
			
			try{
	            if(alertDialog != null){
	                alertDialog.dismiss();
	                alertDialog = null;
	            }
	        } catch (Exception err) { }				
		}
	};	
	
	private View.OnClickListener moreButtonTapped = new View.OnClickListener() 
	{		
		public void onClick(View v) 
		{				
			// Clearing itemStatusChanged before dismissing stops the dismiss listener from
			// queueing a status read while the detail screen opens.
			if(alertDialog != null){
				itemStatusChanged = false;

				try{
                    if(alertDialog != null){
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                } catch (Exception err) { }
			}		

			// The tap sound is played here because this is a click listener, not one of the touch
			// listeners that play it on ACTION_DOWN.
			TheApp app = (TheApp)getApplication();
			app.playTapAudio();
			
			// Scenes open ControlScene keyed by itemID, devices open ControlIxmelix keyed by
			// ixmelixID; both use request code 0.
			if(isScene)	{
				Intent myIntent = new Intent(ControllableDevices.this, ControlScene.class);
				myIntent.putExtra("sceneID", item.itemID);
				startActivityForResult(myIntent, 0);
            } else {
            	Intent myIntent = new Intent(ControllableDevices.this, ControlIxmelix.class);
            	myIntent.putExtra("iid", item.ixmelixID);
            	startActivityForResult(myIntent, 0);
            }			
		}
	};	

	/**
	 * Same as moreButtonTapped but opens ControlSonos with the Ixmelix id in every case.
	 */
	private View.OnClickListener sonosMoreButtonTapped = new View.OnClickListener() 
	{		
		public void onClick(View v) 
		{				
			if(alertDialog != null){
				itemStatusChanged = false;

				try{
                    if(alertDialog != null){
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                } catch (Exception err) { }
			}		

			TheApp app = (TheApp)getApplication();
			app.playTapAudio();
			
			Intent myIntent = new Intent(ControllableDevices.this, ControlSonos.class);
			myIntent.putExtra("iid", item.ixmelixID);
			startActivityForResult(myIntent, 0);			
		}
	};
	
	private View.OnClickListener cancelButtonTapped = new View.OnClickListener() 
	{		
		public void onClick(View v) 
		{	
			// Clearing the flag before dismissing means cancelling does not trigger the status
			// read in the dismiss listener.
			if (itemStatusChanged) {
				itemStatusChanged = false;
			}				
			
			if(alertDialog != null){
                try{
                    if(alertDialog != null){
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                } catch (Exception err) { }				
            }		
		}
	};	
	
	/**
	 * Touch listener shared by the four fan buttons: it plays the tap sound, ends a ramp on
	 * release, maps the view id to a fan code and feeds the shared gesture detector.
	 */
	View.OnTouchListener fanButtonListener = new View.OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					TheApp app = (TheApp)getApplication();
					app.playTapAudio();
									
					break;
				}
				// Ending a ramp started by a long press: StopRamping is queued and isDimmingBright
				// cleared so only the first release sends it.
				case MotionEvent.ACTION_UP:
				    if (isDimmingBright) {
	                    isDimmingBright = false;
	                    queueCommand(IxmelixCommand.StopRamping);
	                    ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Stop Dim");
				    }					
					break;
			}
			
			// Example: a touch on R.id.btn_fanmed matches index 2, so clickedObject becomes
			// FAN_MEDIUM (11). A view not in the list leaves clickedObject as it was.
			for (int i = 0; i < fanButtons.length; i++) {
				if (v.getId() == fanButtons[i]) {
					clickedObject = fanCommands[i];
					break;
				}
			}

			// Built on first use with this activity so all dialogs share one detector and one
			// GestureListener.
			if (gestureDetector == null) {
                gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
            }
			
			// The detector's result is returned; when it does not consume the event, the button's
			// own touch handling still runs.
			return gestureDetector.onTouchEvent(event);
		}

	};	
	
	/**
	 * Stops scene monitoring when the activity leaves the foreground; the field is kept and the
	 * next scene send replaces it.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		
        if (sceneMonitor != null) {
            sceneMonitor.stop();
        }
	}
	
 	/**
 	 * Turns a confirmed single tap, a double tap or a long press into commands, using
 	 * clickedObject to know which control was touched. Most commands go out as
 	 * queueStatusItem(item) then queueCommand; the outlet and siren cases queue the item and then
 	 * call sendCommand directly.
 	 */
 	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
 		
		 
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Set up front, so the dismiss listener queues a status read even for a tap that ends
			// up sending nothing.
			itemStatusChanged = true;
			
			// 3 is written by the On buttons' touch listeners; a single tap sends a normal-speed
			// on.
			if (clickedObject == 3) {
			    // X10 handling needs both the flag and an "x10" or "X10" in the id; otherwise the
			    // plain Ixmelix command is sent.
			    if (isX10 && (item.ixmelixID.contains("x10") || item.ixmelixID.contains("X10"))) {
	                // Two items are queued because SetX10Group and TurnOnX10 are separate commands
	                // and each consumes one item when its task starts.
	                queueStatusItem(item);
	                queueCommand(IxmelixCommand.SetX10Group);
	                queueStatusItem(item);
	                queueCommand(IxmelixCommand.TurnOnX10);
	                ((TheApp)getApplication()).trackEvent("X10 CONTROL", "On");
	            } else if (isScene){
	                queueStatusItem(item);
	                queueCommand(IxmelixCommand.TurnOn);                    
	                ((TheApp)getApplication()).trackEvent("SCENE CONTROL", "On");
	            } else {
                    queueStatusItem(item);
                    queueCommand(IxmelixCommand.TurnOn);                    
                    ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "On");
	            }				
				
				// Reset so a later gesture without a fresh touch on this button does not repeat
				// the command.
				clickedObject = 0;
			} else if (clickedObject == 4) {
			    if (isX10 && (item.ixmelixID.contains("x10") || item.ixmelixID.contains("X10"))) {
                    queueStatusItem(item);
                    queueCommand(IxmelixCommand.SetX10Group);
                    queueStatusItem(item);
                    queueCommand(IxmelixCommand.TurnOffX10);
                    ((TheApp)getApplication()).trackEvent("X10 CONTROL", "Off");
                } else if (isScene) {
                    queueStatusItem(item);
                    queueCommand(IxmelixCommand.TurnOff);
                    ((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Off");
                } else {
                    queueStatusItem(item);
                    queueCommand(IxmelixCommand.TurnOff);
                    ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Off");
                }

			    clickedObject = 0;
			} else if (clickedObject == FAN_OFF) {
                fanLevel = 0;
                queueStatusItem(item);
                queueCommand(IxmelixCommand.SetFanlincFanSpeed);
			} else if (clickedObject == FAN_LOW) {
                fanLevel = 85;
                queueStatusItem(item);
                queueCommand(IxmelixCommand.SetFanlincFanSpeed);
            } else if (clickedObject == FAN_MEDIUM) {
                fanLevel = 170;
                queueStatusItem(item);
                queueCommand(IxmelixCommand.SetFanlincFanSpeed);
            } else if (clickedObject == FAN_HIGH) {
                fanLevel = 255;
                queueStatusItem(item);
                queueCommand(IxmelixCommand.SetFanlincFanSpeed);
            } else if (clickedObject == DUAL_OUTLET_TOP) {
                queueStatusItem(item);
                IxmelixCommand cmd = null;
                Device device = house.getDevice(item.ixmelixID);
                // A missing status item or any status other than ON and OFF leaves cmd null, so
                // nothing is sent.
                if (device.deviceStatusItem != null && device.deviceStatusItem.status == DeviceStatusItem.DeviceStatus.OFF) {
                    cmd = IxmelixCommand.DirectGroupOn;
                    cmd.setParam("01");
                } else if (device.deviceStatusItem != null && device.deviceStatusItem.status == DeviceStatusItem.DeviceStatus.ON) {
                    cmd = IxmelixCommand.DirectGroupOff;
                    cmd.setParam("01");
                }
                
                clickedObject = 0;
                // sendCommand bypasses the command queue here and cancels a running task rather
                // than waiting for it.
                if (cmd != null)
                    sendCommand(cmd);
            } else if (clickedObject == DUAL_OUTLET_BOTTOM) {
                queueStatusItem(item);
                IxmelixCommand cmd = null;
                Device device = house.getDevice(item.ixmelixID);
                // The bottom outlet reads status2 and uses param 02, otherwise as the top outlet.
                if (device.deviceStatusItem != null && device.deviceStatusItem.status2 == DeviceStatusItem.DeviceStatus.OFF) {
                    cmd = IxmelixCommand.DirectGroupOn;
                    cmd.setParam("02");
                } else if (device.deviceStatusItem != null && device.deviceStatusItem.status2 == DeviceStatusItem.DeviceStatus.ON) {
                    cmd = IxmelixCommand.DirectGroupOff;
                    cmd.setParam("02");
                }
                
                clickedObject = 0;
                if (cmd != null)
                    sendCommand(cmd);
            } else if (clickedObject == SIREN_ARM) {
                queueStatusItem(item);
                IxmelixCommand cmd = IxmelixCommand.SetOpFlagExtened;
                if (cmd != null) {
                    cmd.setParam("05");
                    sendCommand(cmd);
                }              
            } else if (clickedObject == SIREN_DISARM) {
                queueStatusItem(item);
                IxmelixCommand cmd = IxmelixCommand.SetOpFlagExtened;
                if (cmd != null) {
                    cmd.setParam("04");
                    sendCommand(cmd);
                }              
            }			
			
            // The popup closes after every single tap, whether or not a command went out.
            if(alertDialog != null) {
                try{
                    if(alertDialog != null){
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                } catch (Exception err) {}              
            }	
			
			// Returning true marks the confirmed tap as handled.
			return true;			
		}

		/**
		 * A double tap on a paddle sends the fast on or off. Non-scene X10 devices and the outlet
		 * and siren buttons get nothing, while fan buttons set the same speeds as a single tap.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			itemStatusChanged = true;

			if (clickedObject == 3) {			 
				if (isScene) {
	                queueStatusItem(item);
	                queueCommand(IxmelixCommand.TurnOnFast);
			        ((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Fast On");
				} else if (!isX10) {
                    queueStatusItem(item);
                    queueCommand(IxmelixCommand.TurnOnFast);
                    ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Fast On");
				}
				
				clickedObject = 0;
			} else if (clickedObject == 4) {			 
                if (isScene) {
                    queueStatusItem(item);
                    queueCommand(IxmelixCommand.TurnOffFast);
                    ((TheApp)getApplication()).trackEvent("SCENE CONTROL", "Fast Off");
                } else if (!isX10) {
                    queueStatusItem(item);
                    queueCommand(IxmelixCommand.TurnOffFast);
                    ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Fast Off");
                }
                
                clickedObject = 0;
            } else if (clickedObject == FAN_OFF) {
                fanLevel = 0;
                queueStatusItem(item);
                queueCommand(IxmelixCommand.SetFanlincFanSpeed);
            } else if (clickedObject == FAN_LOW) {
                fanLevel = 85;
                queueStatusItem(item);
                queueCommand(IxmelixCommand.SetFanlincFanSpeed);
            } else if (clickedObject == FAN_MEDIUM) {
                fanLevel = 170;
                queueStatusItem(item);
                queueCommand(IxmelixCommand.SetFanlincFanSpeed);
            } else if (clickedObject == FAN_HIGH) {
                fanLevel = 255;
                queueStatusItem(item);
                queueCommand(IxmelixCommand.SetFanlincFanSpeed);
            } 
			
            if(alertDialog != null) {
                try{
                    if(alertDialog != null){
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                } catch (Exception err) { }				
            }		
			
			return true;
		}

		/**
		 * Starts ramping on a long press of the on (brighten) or off (dim) paddle, except for X10.
		 * The event passed here is the press's original down event, so the ACTION_DOWN check
		 * holds; isDimmingBright makes the matching ACTION_UP send StopRamping.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			if ((! isX10) && (e.getActionMasked() == MotionEvent.ACTION_DOWN)) {
			
				// Other codes, such as fan, outlet and siren, do nothing on a long press.
				switch (clickedObject) {
					case 3: {
						isDimmingBright = true;
                        queueStatusItem(item);
                        queueCommand(IxmelixCommand.StartBright);
                        ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Start Bright");
					} break;
					case 4: {
						isDimmingBright = true;
                        queueStatusItem(item);
                        queueCommand(IxmelixCommand.StartDim);
                        ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Start Dim");
					} break;
				}
			}
		}
	}	
	
	/**
	 * Queues a status read for the item matching device, but only while local_scene is null, that
	 * is, when the last command was not sent to a scene. Matching ignores case on the Ixmelix id;
	 * a null device, no match or X10 queues nothing.
	 */
	private void statusItems(Device device) {
		if (local_scene == null) {
			StatusableItem local_item = null;
			if (device != null) {
				for (StatusableItem item : items) {				
					if ((item != null) && (device.ixmelixID.equalsIgnoreCase(item.ixmelixID))) {				
						local_item = item;
						break;
					}
				}			
			}
			
			if (local_item != null) {				
				if (!isX10) {
					local_item.statusing();
					queueStatusItem(local_item);

					// Humidity devices are read with GetSensorOnLevel and others with GetOnLevel;
					// both are status-only in SendCommandTask, so that task skips the control send
					// and goes straight to the read.
					if ((device != null) && device.humidity) {
					    queueCommand(IxmelixCommand.GetSensorOnLevel);
					} else if (!isX10) {
						queueCommand(IxmelixCommand.GetOnLevel);
					}
				}
			}
		}
	}
	
	
    /**
     * Sets the prepared alertDialog's window y offset from screen height and density, then shows
     * it with the given content. Below 1024 pixels tall the offset is 9.375% of the height, e.g.
     * 800 gives y = 75; taller screens use 0.29296875 divided by the density ratio, e.g. 1920 at
     * 480 dpi gives ratio 3 and y = 187.
     */
    private void showControlMsg(View controlView) {
        Window window = alertDialog.getWindow();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // ratio is densityDpi over DENSITY_DEFAULT (160), so 1.0 at 160 dpi and 3.0 at 480 dpi.
        float ratio = (float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT; 
        if (height < 1024)
            window.getAttributes().y = (int)((double)height * .0937500000000000);     
        else    
            window.getAttributes().y = (int)((double)height * (.29296875000000 / ratio));        
        
       // Content is set after show() because AlertDialog installs its own layout when first shown,
       // which would replace a view set earlier.
       alertDialog.show();
       alertDialog.setContentView(controlView);
    }  	

    /**
     * Opens the paddle popup for a scene: the scene artwork is shown, the On and Off buttons write
     * clickedObject 3 and 4, and isScene is set so the tap handlers take their scene branches and
     * the more button opens ControlScene.
     */
    @SuppressLint("NewApi")
    public void showSceneControlMsg(Scene scene) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // From Honeycomb on, the Transparent theme replaces the default builder; the two-argument
        // constructor needs that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Create a dialog from a special theme
            alertDialogBuilder = new AlertDialog.Builder(this, R.style.Transparent);
        }

        LayoutInflater inflater = getLayoutInflater();
        View controlView = inflater.inflate(R.layout.control_paddle, null);

        final ImageView dimmer_paddle = (ImageView)controlView.findViewById(R.id.dimmerPaddle);
        final ImageView scene_paddle = (ImageView)controlView.findViewById(R.id.scenePaddle);
        // Scene popups show the scene paddle artwork and hide the dimmer one; device and siren
        // popups do the opposite.
        scene_paddle.setVisibility(View.VISIBLE);
        dimmer_paddle.setVisibility(View.INVISIBLE);   
              
        Button buttOn = (Button) controlView.findViewById(R.id.btnOn);
        buttOn.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
 
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        TheApp app = (TheApp)getApplication();
                        app.playTapAudio();

                        break;
                    }
                    // Releasing the button after a long-press ramp queues StopRamping with the
                    // same item.
                    case MotionEvent.ACTION_UP:
                        if (isDimmingBright) {
                            isDimmingBright = false;
                            queueStatusItem(item);
                            queueCommand(IxmelixCommand.StopRamping);
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Stop Dim");
                        }                   
                        break;
                }

                // Written on every event, not only ACTION_DOWN, so the detector's callbacks see
                // this button's code even if another control was touched in between.
                clickedObject = 3;                
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                }

                return gestureDetector.onTouchEvent(event);            
            }
        });   
        
        Button buttOff = (Button) controlView.findViewById(R.id.btnOff);
        buttOff.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
   
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        TheApp app = (TheApp)getApplication();
                        app.playTapAudio();
                        
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        if (isDimmingBright) {
                            isDimmingBright = false;
                            queueStatusItem(item);
                            queueCommand(IxmelixCommand.StopRamping);
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Stop Dim");
                        }                   
                        break;
                }

                clickedObject = 4;
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                }                
                
                return gestureDetector.onTouchEvent(event);               
            }
        });   
        
        View moreButton = controlView.findViewById(R.id.moreControl);    
        moreButton.setOnClickListener(moreButtonTapped);
        
        // The device, outlet, siren and player dialogs set it back to false.
        isScene = true;
        alertDialog = alertDialogBuilder.create();
        // Touching outside closes the popup and runs the dismiss listener.
        alertDialog.setCanceledOnTouchOutside(true);
        
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
        {
            public void onDismiss(DialogInterface arg0) 
            {    
                // Scene dialogs only clear the flag; no status read is queued here, and scene
                // results come through sceneMonitorListener.
                if (itemStatusChanged) {
                    itemStatusChanged = false;
                }               
                
                try{
                    if(alertDialog != null){
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                } catch (Exception err) { }     
            }
        });
        
        // Same window placement as showControlMsg.
        Window window = alertDialog.getWindow();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float ratio = (float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;        
        if (height < 1024)
            window.getAttributes().y = (int)((double)height * .0937500000000000);     
        else    
            window.getAttributes().y = (int)((double)height * (.29296875000000 / ratio));        
        
        alertDialog.show();
        alertDialog.setContentView(controlView);      
    }
    
    /**
     * Opens the control popup for one device: FANLINC devices get the four-speed layout, others
     * the dimmer paddle. X10 is detected from an x10 or X10 in the id. When the dialog closes
     * after a sent command, statusItems queues a fresh read for this device.
     */
    @SuppressLint("NewApi")
    public void showDeviceControlMsg(final Device device) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Create a dialog from a special theme
            alertDialogBuilder = new AlertDialog.Builder(this, R.style.Transparent);
        }

        LayoutInflater inflater = getLayoutInflater();
        View controlView;
        // The fan layout is also searched for btnOn, btnOff and moreControl below, so it must
        // contain those ids too.
        if (device.deviceType == ItemType.FANLINC) {
            controlView = inflater.inflate(R.layout.control_fanlinc, null);
            
            for (int id : fanButtons) {
                controlView.findViewById(id).setOnTouchListener(fanButtonListener);
            }
        } else {
            controlView = inflater.inflate(R.layout.control_paddle, null);

            final ImageView dimmer_paddle = (ImageView)controlView.findViewById(R.id.dimmerPaddle);
            final ImageView scene_paddle = (ImageView)controlView.findViewById(R.id.scenePaddle);
            dimmer_paddle.setVisibility(View.VISIBLE);
            scene_paddle.setVisibility(View.INVISIBLE);            
        }

        // isX10 is reset for each device so a previous X10 dialog does not carry over.
        if((device.ixmelixID.contains("X10") || device.ixmelixID.contains("x10"))){
            isX10 = true;
        }else{
            isX10 = false;
        }	
          
        isScene = false;
      
        Button buttOn = (Button) controlView.findViewById(R.id.btnOn);
        buttOn.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        TheApp app = (TheApp)getApplication();
                        app.playTapAudio();
                        
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        if (isDimmingBright) {
                            isDimmingBright = false;
                            queueStatusItem(item);
                            queueCommand(IxmelixCommand.StopRamping);
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Stop Dim");
                        }                   
                        break;
                }

                clickedObject = 3;
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                }
                
                return gestureDetector.onTouchEvent(event);                
            }
        });   
        
        Button buttOff = (Button) controlView.findViewById(R.id.btnOff);
        buttOff.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        TheApp app = (TheApp)getApplication();
                        app.playTapAudio();
                        
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        if (isDimmingBright) {
                            isDimmingBright = false;
                            queueStatusItem(item);
                            queueCommand(IxmelixCommand.StopRamping);
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Stop Dim");
                        }                   
                        break;
                }

                clickedObject = 4;
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                }
                
                return gestureDetector.onTouchEvent(event);                
            }
        });   
        
        View moreButton = controlView.findViewById(R.id.moreControl);    
        moreButton.setOnClickListener(moreButtonTapped);
        
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
        {
            public void onDismiss(DialogInterface arg0) 
            {    
                // Only a dialog that sent a command triggers statusItems; the flag is cleared
                // first so the next dialog starts clean.
                if (itemStatusChanged) {
                    itemStatusChanged = false;
    
                    statusItems(device);
                }               
                
                try{
                    if(alertDialog != null){
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                } catch (Exception err) {}             
            }
        });
        
        showControlMsg(controlView);    
    }

    /**
     * Opens the two-outlet popup for DUAL_OUTLET_LINC devices only; any other type returns without
     * a dialog. Each outlet's icon shows its cached status and its button toggles that outlet on a
     * single tap.
     */
    @SuppressLint("NewApi")
    public void showDualOutletControlMsg(final Device device) {
        if (device.deviceType != ItemType.DUAL_OUTLET_LINC)
            return;
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Create a dialog from a special theme
            alertDialogBuilder = new AlertDialog.Builder(this, R.style.Transparent);
        }

        LayoutInflater inflater = getLayoutInflater();
        View controlView;
        controlView = inflater.inflate(R.layout.control_paddle_dual_outlet, null);

        final ImageView dimmer_paddle = (ImageView)controlView.findViewById(R.id.dimmerPaddle);
        dimmer_paddle.setVisibility(View.VISIBLE);

        isScene = false;
      
        ImageView topOutletStatusIcon = (ImageView)controlView.findViewById(R.id.topOutletStatusIcon);
        // Yellow is the default and stays for a missing status item or any status other than
        // PENDING, ON and OFF; green is ON and grey is OFF.
        topOutletStatusIcon.setImageResource(R.drawable.ic_status_yellow);
        if ((topOutletStatusIcon != null) && (device.deviceStatusItem != null)) {
            switch (device.deviceStatusItem.status) {
                case PENDING:
                    topOutletStatusIcon.setImageResource(R.drawable.ic_status_yellow);
                    break;
                case ON:
                    topOutletStatusIcon.setImageResource(R.drawable.ic_status_green);
                    break;
                case OFF:
                    topOutletStatusIcon.setImageResource(R.drawable.ic_status_grey);
                    break;
            }   
        }
      
        ImageView bottomOutletStatusIcon = (ImageView)controlView.findViewById(R.id.bottomOutletStatusIcon);
        bottomOutletStatusIcon.setImageResource(R.drawable.ic_status_yellow);
        if ((bottomOutletStatusIcon != null) && (device.deviceStatusItem != null)) {
            // status2 holds the bottom outlet, filled from bit 1 of the level read in
            // SendCommandTask.
            switch (device.deviceStatusItem.status2) {
                case PENDING:
                    bottomOutletStatusIcon.setImageResource(R.drawable.ic_status_yellow);
                    break;
                case ON:
                    bottomOutletStatusIcon.setImageResource(R.drawable.ic_status_green);
                    break;
                case OFF:
                    bottomOutletStatusIcon.setImageResource(R.drawable.ic_status_grey);
                    break;
            }   
        }
            
        btnTopOutlet = (Button) controlView.findViewById(R.id.btnTopOutlet);
        // Outlet buttons have no ACTION_UP case, since a long press on them starts no ramp.
        btnTopOutlet.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        TheApp app = (TheApp)getApplication();
                        app.playTapAudio();
                        
                        break;
                    }
                }

                clickedObject = DUAL_OUTLET_TOP;
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                }
                
                return gestureDetector.onTouchEvent(event);                
            }
        });   
        
        btnBottomOutlet = (Button) controlView.findViewById(R.id.btnBottomOutlet);
        btnBottomOutlet.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        TheApp app = (TheApp)getApplication();
                        app.playTapAudio();
                        
                        break;
                    }
                }

                clickedObject = DUAL_OUTLET_BOTTOM;
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                }
                
                return gestureDetector.onTouchEvent(event);                
            }
        });   
        
        View moreButton = controlView.findViewById(R.id.moreControl);    
        moreButton.setOnClickListener(moreButtonTapped);
        
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
        {
            public void onDismiss(DialogInterface arg0) 
            {    
                if (itemStatusChanged) {
                    itemStatusChanged = false;
    
                    // For dual outlets the read is GetOnLevel with param 01, whose reply
                    // onPostExecute decodes into both outlets at once.
                    statusItems(device);
                }               
                
                try{
                    if(alertDialog != null){
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                } catch (Exception err) {}             
            }
        });
        
        showControlMsg(controlView);    
    }

    /**
     * Opens the player popup for SONOS_PLAYER devices; for any other type the layout is inflated
     * and nothing is shown. Each button sends its action through sendSonosCommand when the finger
     * lifts, outside the command and item queues.
     */
    @SuppressLint("NewApi")
    public void showSonosControlMsg(final Device device) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Create a dialog from a special theme
            alertDialogBuilder = new AlertDialog.Builder(this, R.style.Transparent);
        }

        LayoutInflater inflater = getLayoutInflater();
        View controlView;
        controlView = inflater.inflate(R.layout.control_paddle_sonos, null);
        if (device.deviceType == ItemType.SONOS_PLAYER) {
              
            isScene = false;
          
            ImageButton btnSonosVolUp = (ImageButton) controlView.findViewById(R.id.sonosPaddleVolUp);
            btnSonosVolUp.setOnTouchListener(new View.OnTouchListener() {
    
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            TheApp app = (TheApp)getApplication();
                            app.playTapAudio();
                            
                            break;
                        }
                        // Sending on ACTION_UP means a press that ends in ACTION_CANCEL sends
                        // nothing.
                        case MotionEvent.ACTION_UP:
                            sendSonosCommand(device, SONOS_VOLUME_UP);
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Sonos - Volume Up");
                            break;
                    }
    
                    if (gestureDetector == null) {
                        gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                    }
                    
                    return gestureDetector.onTouchEvent(event);                
                }
            });   
            
            ImageButton btnSonosVolDown = (ImageButton) controlView.findViewById(R.id.sonosPaddleVolDown);
            btnSonosVolDown.setOnTouchListener(new View.OnTouchListener() {
     
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            TheApp app = (TheApp)getApplication();
                            app.playTapAudio();
                            
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Sonos - Volume Down");
                            sendSonosCommand(device, SONOS_VOLUME_DOWN);                            
                            break;
                    }
    
                    if (gestureDetector == null) {
                        gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                    }
                    
                    return gestureDetector.onTouchEvent(event);                
                }
            });   
           
            ImageButton btnSonosPrevious = (ImageButton) controlView.findViewById(R.id.sonosPaddlePrevious);
            btnSonosPrevious.setOnTouchListener(new View.OnTouchListener() {
    
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            TheApp app = (TheApp)getApplication();
                            app.playTapAudio();
                            
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Sonos - Previous Song");
                            sendSonosCommand(device, SONOS_PREVIOUS);                            
                            break;
                    }
    
                    if (gestureDetector == null) {
                        gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                    }
                    
                    return gestureDetector.onTouchEvent(event);                
                }
            });   
            
            ImageButton btnSonosNext = (ImageButton) controlView.findViewById(R.id.sonosPaddleNext);
            btnSonosNext.setOnTouchListener(new View.OnTouchListener() {
    
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            TheApp app = (TheApp)getApplication();
                            app.playTapAudio();
                            
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Sonos - Next Song");
                            sendSonosCommand(device, SONOS_NEXT);     
                            break;
                    }
    
                    if (gestureDetector == null) {
                        gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                    }
                    
                    return gestureDetector.onTouchEvent(event);                
                }
            });   
            
            ImageButton btnSonosPlay = (ImageButton) controlView.findViewById(R.id.sonosPaddlePlay);
            btnSonosPlay.setOnTouchListener(new View.OnTouchListener() {

               @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            TheApp app = (TheApp)getApplication();
                            app.playTapAudio();
                            
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Sonos - Play");
                            sendSonosCommand(device, SONOS_PLAY);                            
                            break;
                    }
    
                    if (gestureDetector == null) {
                        gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                    }
                    
                    return gestureDetector.onTouchEvent(event);                
                }
            });   
            
            ImageButton btnSonosPause = (ImageButton) controlView.findViewById(R.id.sonosPaddlePause);
            btnSonosPause.setOnTouchListener(new View.OnTouchListener() {
     
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            TheApp app = (TheApp)getApplication();
                            app.playTapAudio();
                            
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            ((TheApp)getApplication()).trackEvent("DEVICE CONTROL", "Sonos - Pause");
                            sendSonosCommand(device, SONOS_PAUSE);                            
                            break;
                    }
    
                    if (gestureDetector == null) {
                        gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                    }
                    
                    return gestureDetector.onTouchEvent(event);                
                }
            });   

            
            // The player popup has its own more button id and listener, which opens ControlSonos.
            View moreButton = controlView.findViewById(R.id.sonosMoreControl);    
            moreButton.setOnClickListener(sonosMoreButtonTapped);
            
            alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            
            // Only the dialog reference is dropped; no status read follows a player command.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
            {
                public void onDismiss(DialogInterface arg0) 
                {    
    
                    if(alertDialog != null){
                        try{
                            if(alertDialog != null){
                                alertDialog.dismiss();
                                alertDialog = null;
                            }
                        } catch (Exception err) {}             
                    }
                }
            });      
            
            showControlMsg(controlView);        
        }
    }

    /**
     * Opens the paddle popup relabelled Arm and Disarm, for SIREN devices only; the buttons write
     * SIREN_ARM and SIREN_DISARM, and dismissing after a sent command queues a status read.
     */
    @SuppressLint("NewApi")
    public void showSirenControlMsg(final Device device) {
        if (device.deviceType != ItemType.SIREN)
            return;
        
        isScene = false;
          
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Create a dialog from a special theme
            alertDialogBuilder = new AlertDialog.Builder(this, R.style.Transparent);
        }

        LayoutInflater inflater = getLayoutInflater();
        View controlView;
        controlView = inflater.inflate(R.layout.control_paddle, null);

        final ImageView dimmer_paddle = (ImageView)controlView.findViewById(R.id.dimmerPaddle);
        final ImageView scene_paddle = (ImageView)controlView.findViewById(R.id.scenePaddle);
        dimmer_paddle.setVisibility(View.VISIBLE);
        scene_paddle.setVisibility(View.INVISIBLE);            

        Button btnArm = (Button) controlView.findViewById(R.id.btnOn);
        // The shared paddle layout is reused and only the button labels change.
        btnArm.setText("Arm");
        btnArm.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        TheApp app = (TheApp)getApplication();
                        app.playTapAudio();
                        
                        break;
                    }
                }

                // Written on every event, as for the paddle buttons, so the detector's callbacks
                // see the siren code.
                clickedObject = SIREN_ARM;
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                }
                
                return gestureDetector.onTouchEvent(event);                
            }
        });   
        
        Button btnDisarm = (Button) controlView.findViewById(R.id.btnOff);
        btnDisarm.setText("Disarm");
        btnDisarm.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        TheApp app = (TheApp)getApplication();
                        app.playTapAudio();
                        
                        break;
                    }                   
                }

                clickedObject = SIREN_DISARM;
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ControllableDevices.this, new GestureListener());
                }
                
                return gestureDetector.onTouchEvent(event);                
            }
        });   
        
        View moreButton = controlView.findViewById(R.id.moreControl);    
        moreButton.setOnClickListener(moreButtonTapped);
        
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
        {
            public void onDismiss(DialogInterface arg0) 
            {    
                if (itemStatusChanged) {
                    itemStatusChanged = false;
    
                    // statusItems queues GetOnLevel here, and SendCommandTask swaps in
                    // GetSirenArmedStatus for the read because the device is a siren.
                    statusItems(device);
                }               
                
                try{
                    if(alertDialog != null){
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                } catch (Exception err) {}             
            }
        });
        
        showControlMsg(controlView);          
    }
    
	/**
	 * Items are handed out in the order they arrive, each to the command queued with it.
	 */
	public void queueStatusItem(StatusableItem item) {
		// Must come before the matching queueCommand or sendCommand, both of which read this
		// queue's head.
		item_queue.add(item);
	}	
	
	/**
	 * Sends at once when no task is in flight, otherwise appends. Example: three quick taps start
	 * the first command and leave two queued, each started when the previous task's onPostExecute
	 * runs.
	 */
	public void queueCommand(IxmelixCommand cmd) {
		if (sendCmdTask == null) {
			sendCommand(cmd, null);
		} else {
			queue.add(cmd);
		}
	}
	
	@SuppressLint("NewApi")
	private void sendCommand(IxmelixCommand cmd){
		sendCommand(cmd, null);
	}
	
	/**
	 * Starts a SendCommandTask for cmd aimed at the item at the head of item_queue. An unfinished
	 * task is cancelled first; cancel(false) lets its background send complete but suppresses its
	 * onPostExecute, so that task neither updates status nor starts the next queued command.
	 */
	@SuppressLint("NewApi")
	private void sendCommand(IxmelixCommand cmd, String extra) {		
		if ((sendCmdTask != null) && (sendCmdTask.getStatus() != AsyncTask.Status.FINISHED)) {
			sendCmdTask.cancel(false);
			System.out.println("Send Command Cancel");
		}
			
		sendCmdTask = new SendCommandTask(cmd);
		// peek leaves the item in place; onPreExecute, which executeOnExecutor runs synchronously
		// on this thread, then removes this same item.
		StatusableItem local_item = item_queue.peek();
		WebDataItem webItem;
		// Type -1 marks a scene and is looked up by item id; all other types are looked up by
		// Ixmelix id.
		if(local_item.itemType == -1){
			webItem = house.getSceneById(local_item.itemID);
		} else if(local_item.itemType == 14){
			webItem = house.getDevice(local_item.ixmelixID);
		} else {
		    webItem = house.getDevice(local_item.ixmelixID);
		}
		// A device command ends the scene command's hold on statusItems.
		if (local_item.itemType != -1)
			local_scene = null;
		
		// THREAD_POOL_EXECUTOR lets this task run beside a player task instead of waiting on the
		// serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sendCmdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webItem);
		} else {
			sendCmdTask.execute(webItem);
		}			
	}
	
	/**
	 * Same cancel-then-start pattern as sendCommand, but the device goes straight to the task and
	 * no item queue is involved.
	 */
	private void sendSonosCommand(Device device, int cmd) {		
		if ((sendSonosCmdTask != null) && (sendSonosCmdTask.getStatus() != AsyncTask.Status.FINISHED)) {
			sendSonosCmdTask.cancel(false);
			System.out.println("Send Sonos Command Cancelled");
		}
			
		sendSonosCmdTask = new SendSonosCommandTask(cmd);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sendSonosCmdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
		} else {
			sendSonosCmdTask.execute(device);
		}		
	}
	
	/**
	 * Maps an action code to an action word for the device's hub player slot; a code with no case
	 * sends nothing.
	 */
	private class SendSonosCommandTask extends AsyncTask<Object, Void, String> {		
		private StatusableItem local_item = null;
		private int command;
		
		public SendSonosCommandTask(Integer command) {
			this.command = command;			
		}
						
		@Override
		protected void onPreExecute() {				
		}		
		
		@Override
		protected String doInBackground(Object... params) {
			Device device = (Device)params[0];
			
			// Each code becomes one word: play, pause, next, previous, vol_up or vol_down, with -1
			// as the second argument in each case.
			switch (command) {
				case SONOS_PLAY: {
					SmartLincCommandFactory.sonosControlCommand(device.getHubPlayerSlot(), -1, "play");
				} break;
				case SONOS_PAUSE: {
					SmartLincCommandFactory.sonosControlCommand(device.getHubPlayerSlot(), -1, "pause");				
				} break;
				case SONOS_NEXT: {
					SmartLincCommandFactory.sonosControlCommand(device.getHubPlayerSlot(), -1, "next");
				} break;
				case SONOS_PREVIOUS: {
					SmartLincCommandFactory.sonosControlCommand(device.getHubPlayerSlot(), -1, "previous");
				} break;
				case SONOS_VOLUME_UP: {
					SmartLincCommandFactory.sonosControlCommand(device.getHubPlayerSlot(), -1, "vol_up");
				} break;
				case SONOS_VOLUME_DOWN: {
					SmartLincCommandFactory.sonosControlCommand(device.getHubPlayerSlot(), -1, "vol_down");
				} break;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {					
			
		}
	}		
	
	/**
	 * Carries the monitor's current and last item inside a Message so both can be cleared on the
	 * main thread after a delay.
	 */
	private class SceneStatusPair {
		StatusableItem item;
		StatusableItem lastItem;
		
		public SceneStatusPair(StatusableItem item, StatusableItem lastItem) {
			this.item = item;
			this.lastItem = lastItem;
		}
	}
	
	/**
	 * Sends one Ixmelix command to a device or scene and, for status commands or a successful
	 * status send, reads the device level back and shows it on the item.
	 */
	private class SendCommandTask extends AsyncTask<Object, Void, CommandInfo> {
		/**
		 * The item this task reports on, taken off item_queue in onPreExecute.
		 */
		private StatusableItem local_item = null;
		private IxmelixCommand command;
		/**
		 * True for the three read commands; such a task skips the control send and only reads
		 * status back.
		 */
		private boolean statusingOnly;
		/**
		 * Copied from statusingOnly in doInBackground; onPostExecute uses it to decide whether the
		 * result is a status reading.
		 */
		private boolean getStatus;
	    /**
	     * Set when SmartLincManager throws CommException; onPostExecute then clears both queues
	     * and shows the connection error.
	     */
	    private boolean noComm;

	    public SendCommandTask(IxmelixCommand command) {
			this.command = command;
			
			// GetSirenArmedStatus counts as a read, so a siren refresh is status-only as well.
			statusingOnly = (command == IxmelixCommand.GetOnLevel) || 
							(command == IxmelixCommand.GetSensorOnLevel) ||
			                (command == IxmelixCommand.GetSirenArmedStatus);
		}

		protected void onPreExecute() {
		    // remove() throws if item_queue is empty, so each command needs an item queued before
		    // it.
		    local_item = item_queue.remove();
			
			// Only status reads call statusing() on the item, and items of type -1 or 13 are left
			// as they are.
			if (statusingOnly) {
				if (local_item != null && local_item.itemType != -1
						&& local_item.itemType != 13)
					local_item.statusing();
			}
		}

		@Override
		protected CommandInfo doInBackground(Object... params) {
			// This local command shadows the field and keeps the command that was actually sent,
			// so it can be restored after a relink.
			CommandInfo cmdInfo = null; IxmelixCommand command = null;

			SmartLincManager mgr = SmartLincManager.getInstance();
			
			boolean isScene;
			// The target's class decides the path: a Scene goes through the scene monitor, any
			// other non-null object is treated as a Device.
			if (params[0] != null && params[0] instanceof Scene) {
				isScene = true;
			} else {
				isScene = false;
			}
			
			getStatus = statusingOnly;
			
			if (isScene == true) {
			    // A monitor for an earlier scene command is stopped first, so only the latest
			    // scene is watched.
			    if(sceneMonitor != null) {
			        sceneMonitor.stop();
			        sceneMonitor = null;
			    }
		        // Setting local_scene makes statusItems do nothing until a device command is sent.
		        local_scene = (Scene)params[0];
		        
				// Ramping commands are sent without monitoring the scene
				if ((this.command == IxmelixCommand.StartBright) 
						|| (this.command == IxmelixCommand.StartDim)
						|| (this.command == IxmelixCommand.StopRamping)) {
					// No monitor is created for ramping; any earlier one was already stopped and
					// nulled above.
					mgr.sendSceneCommand(local_scene.house, local_scene, this.command);
				} else {
					// The send is wrapped in monitoring: statusing() on the UI item goes through
					// runOnUiThread because this runs on a background thread, then the monitor
					// starts with sceneMonitorListener and is handed the item.
					sceneMonitor = new SceneMonitor(local_scene);
					mgr.sendSceneCommand(local_scene.house, local_scene, this.command);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            item.statusing();
                        }});				    
					sceneMonitor.start(sceneMonitorListener);
					sceneMonitor.setItem(item);
				}				
			} else if (params[0] != null) {				
				local_device = (Device)params[0];
			
				// Parameter choice: fan speed as two hex digits (170 gives AA); X10 devices target
				// customOn with FF; dual outlets and sirens pass the param their gesture set;
				// everything else sends FF.
				if (this.command == IxmelixCommand.SetFanlincFanSpeed) {
				    cmdInfo = new CommandInfo(this.command, local_device.ixmelixID, String.format("%02X", fanLevel));
				} else if(local_device.ixmelixID.contains("X10") || local_device.ixmelixID.contains("x10")){
					cmdInfo = new CommandInfo(this.command, local_device.customOn, "FF");					
				} else {
				    if (local_device != null && local_device.deviceType == ItemType.DUAL_OUTLET_LINC)
				        cmdInfo = new CommandInfo(this.command, local_device.ixmelixID, this.command.getParam());
				    else if (local_device != null && local_device.deviceType == ItemType.SIREN)
                        cmdInfo = new CommandInfo(this.command, local_device.ixmelixID, this.command.getParam());
                    else
				        cmdInfo = new CommandInfo(this.command, local_device.ixmelixID, "FF");
				}

				if (cmdInfo != null) {
					command = cmdInfo.command;
				}
				
				// Status-only tasks skip this send; the read below is their only traffic.
				if (!statusingOnly && !isScene) {
					try {
						// IO_LINC on and off go out as a group command on the device's group using
						// the activity's house; other IO_LINC commands and all other devices get a
						// direct command to the device's house.
						if (local_device.deviceType == ItemType.IO_LINC) {
							if ((cmdInfo.command == IxmelixCommand.TurnOn) 
								|| (cmdInfo.command == IxmelixCommand.TurnOff)) {
								mgr.sendGroupCommand(house, local_device.group, cmdInfo, true, false);
							} else {
								// Other than TURN_ON or TURN_OFF, send a regular command
								mgr.sendCommand(local_device.house, cmdInfo, true, false);
							}
						} else {
							mgr.sendCommand(local_device.house, cmdInfo, true, false);
						}
					} catch (CommException e) {
					    noComm = true;
						e.printStackTrace();
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}
				
				// A failed, not yet retried send on an IO_LINC that comes back with result1 0x0e
				// or 0x0f triggers reLinkIOLinc, after which the saved command is put back and
				// sent again as a group command.
				if (!cmdInfo.succeeded && !cmdInfo.cmdRetried) {
					if ((cmdInfo.result1 == 0x0e) || (cmdInfo.result1 == 0x0f)) {
						if (local_device.deviceType == ItemType.IO_LINC) {
							try {
								mgr.reLinkIOLinc(local_device);
								
								cmdInfo.command = command;
								mgr.sendGroupCommand(house, local_device.group, cmdInfo, true, false);
							} catch (CommException e) {
								e.printStackTrace();
							}
						}
					}
				}				
				
				// getStatus equals statusingOnly here, so this read runs for each status command
				// whether or not the earlier send succeeded, and never for control commands.
				if ((cmdInfo != null && statusingOnly) 
					|| (cmdInfo != null && cmdInfo.succeeded && getStatus)) {
					// The reused cmdInfo is cleared first: succeeded reset and both results set to
					// -1 and empty, so onPostExecute cannot see values left from before.
					cmdInfo.succeeded = false;
					
					// Read command by device: humidity sensors use GetSensorOnLevel, sirens
					// GetSirenArmedStatus, other non-X10 devices GetOnLevel with param 02, or 01
					// for dual outlets. isX10 is the activity field set by the last device dialog;
					// for X10 the command stays as given.
					if (local_device.humidity) {
					    cmdInfo.command = IxmelixCommand.GetSensorOnLevel;
					} else if (local_device.deviceType == ItemType.SIREN){
                        cmdInfo.command = IxmelixCommand.GetSirenArmedStatus;
                    } else if (!isX10) {
						cmdInfo.command = IxmelixCommand.GetOnLevel;
						cmdInfo.param = "02";
						if (local_device.deviceType == ItemType.DUAL_OUTLET_LINC)
						    cmdInfo.param = "01";						    	
					}
					
					cmdInfo.result1 = -1;
					cmdInfo.result1Text = "";
					cmdInfo.result2 = -1;
					cmdInfo.result2Text = "";					

					try {
						// Waits half a second before the read; an interrupt only cuts the wait
						// short.
						Thread.sleep(500);
					} catch (Exception e) {
					}
					
					Log.d("IXMELIX", String.format("send: command=%s deviceID=%s param=%s",  
						cmdInfo.command.toString(),
						cmdInfo.deviceID,
						cmdInfo.param));
					
					try {
						// getStatus is passed as the third argument and is true on this path.
						mgr.sendCommand(local_device.house, cmdInfo, getStatus, false);
					} catch (CommException e) {
					    noComm = true;
						e.printStackTrace();
					}
					
					Log.d("IXMELIX", String.format("result: command=%s deviceID=%s param=%s result1=%02X result1Text='%s' result2=%02X result2Text='%s'",
						cmdInfo.command.toString(),
						cmdInfo.deviceID,
						cmdInfo.param,
						cmdInfo.result1,
						cmdInfo.result1Text,
						cmdInfo.result2,
						cmdInfo.result2Text
						));
				} else if (cmdInfo != null && !cmdInfo.succeeded) {
					Log.d("ControlableDevies", "Failed Control");
				}				
			} else {
				Log.d("ControlableDevies", "Null DeviceID");
			}
			
			// Scene commands return null, which onPostExecute treats as no status reading.
			return cmdInfo;
		}
		
		@Override
		protected void onPostExecute(CommandInfo result) {			
		    // On a connection failure no status is updated and the queued commands are dropped.
		    if (noComm) {
		        // Both queues are cleared together so they stay in step, and sendCmdTask is nulled
		        // so the next tap sends at once.
		        sendCmdTask = null;
		        queue.clear();
		        item_queue.clear();
                try {
                    // With setCancelable(false) the error box closes only through OK.
                    AlertDialog messageBox = new AlertDialog.Builder(ControllableDevices.this).create();                                       
                    messageBox.setCancelable(false);
                    messageBox.setTitle("ERROR");                                       
                    messageBox.setMessage("Cannot connect to Hub.");
                    messageBox.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(dialog != null){     
                                    if(dialog != null){
                                        try{
                                            dialog.dismiss();
                                        } catch (Exception err) { }
                                    }   
                                }
                            }
                    });
                    messageBox.show();                      
                } catch (Exception err) { }               
		    } else {
		        // A status reading updates the device's cached status and the item's display. The
		        // cache is created on first use with the Ixmelix id parsed as hex, e.g. 1A2B3C
		        // gives 1715004.
		        if (getStatus && result != null) {
		            if(result.succeeded) {
		                if (local_device.deviceStatusItem == null)
		                    local_device.deviceStatusItem = new DeviceStatusItem(Integer.parseInt(local_device.ixmelixID, 16));
		                
		                if (local_device.humidity) {
		                    // Humidity sensors: a result1 of 0 is OPEN, anything else CLOSED.
		                    local_device.deviceStatusItem.status = (result.result1 == 0) ? DeviceStatusItem.DeviceStatus.OPEN : DeviceStatusItem.DeviceStatus.CLOSED;
                        } else if (local_device != null && local_device.deviceType == ItemType.DUAL_OUTLET_LINC) {
                            // result1 is a two-bit mask, bit 0 for the top outlet (status) and bit
                            // 1 for the bottom (status2), so 2 means top off and bottom on. Each
                            // setStatus call passes IGNORE for the side it leaves alone; other
                            // values change nothing.
                            switch (result.result1) {
                                case 0:
                                    local_device.deviceStatusItem.status = DeviceStatusItem.DeviceStatus.OFF;
                                    local_device.deviceStatusItem.status2 = DeviceStatusItem.DeviceStatus.OFF;
                                    local_item.setStatus(local_device.deviceStatusItem.status, DeviceStatusItem.DeviceStatus.IGNORE);  
                                    local_item.setStatus(DeviceStatusItem.DeviceStatus.IGNORE, local_device.deviceStatusItem.status2);
                                    break;
                                case 1:
                                    local_device.deviceStatusItem.status = DeviceStatusItem.DeviceStatus.ON;
                                    local_device.deviceStatusItem.status2 = DeviceStatusItem.DeviceStatus.OFF;
                                    local_item.setStatus(local_device.deviceStatusItem.status, DeviceStatusItem.DeviceStatus.IGNORE);  
                                    local_item.setStatus(DeviceStatusItem.DeviceStatus.IGNORE, local_device.deviceStatusItem.status2);
                                    break;
                                case 2:
                                    local_device.deviceStatusItem.status = DeviceStatusItem.DeviceStatus.OFF;
                                    local_device.deviceStatusItem.status2 = DeviceStatusItem.DeviceStatus.ON;
                                    local_item.setStatus(local_device.deviceStatusItem.status, DeviceStatusItem.DeviceStatus.IGNORE);  
                                    local_item.setStatus(DeviceStatusItem.DeviceStatus.IGNORE, local_device.deviceStatusItem.status2);
                                    break;
                                case 3:
                                    local_device.deviceStatusItem.status = DeviceStatusItem.DeviceStatus.ON;
                                    local_device.deviceStatusItem.status2 = DeviceStatusItem.DeviceStatus.ON;
                                    local_item.setStatus(local_device.deviceStatusItem.status, DeviceStatusItem.DeviceStatus.IGNORE);  
                                    local_item.setStatus(DeviceStatusItem.DeviceStatus.IGNORE, local_device.deviceStatusItem.status2);
                                    break;
                            }                            
                        } else if (local_device != null && local_device.deviceType == ItemType.SIREN) {
                                // Disarmed and arming both show OFF, armed shows ON, and anything
                                // else NONE.
                                if (SirenUtil.SirenStatus.isDisarmed(result.result1)) {
                                    local_device.deviceStatusItem.status = DeviceStatusItem.DeviceStatus.OFF;
                                } else if (SirenUtil.SirenStatus.isArming(result.result1)) {
                                    local_device.deviceStatusItem.status = DeviceStatusItem.DeviceStatus.OFF;
                                 } else if (SirenUtil.SirenStatus.isArmed(result.result1)) {
                                     local_device.deviceStatusItem.status = DeviceStatusItem.DeviceStatus.ON;
                                 } else {
                                     local_device.deviceStatusItem.status = DeviceStatusItem.DeviceStatus.NONE;
                                 }

                                local_item.setStatus(local_device.deviceStatusItem.status);
                        } else {
                            // Any nonzero level counts as ON, e.g. a dimmer at 128 shows ON.
                            local_device.deviceStatusItem.status = (result.result1 == 0) ? DeviceStatusItem.DeviceStatus.OFF : DeviceStatusItem.DeviceStatus.ON;
                            local_item.setStatus(local_device.deviceStatusItem.status);
                        }
                    }
		            else {
		                // A failed read leaves the item PENDING.
		                local_item.setStatus(DeviceStatusItem.DeviceStatus.PENDING);
		                if (!isScene)
		                    Log.d("ControlableDevices", "Failed Control");
		            }
		        } else if (sceneMonitor == null || (sceneMonitorListener == null) || (!isScene)) {
		            if (local_item != null)
		                local_item.setStatus(DeviceStatusItem.DeviceStatus.NONE);    
		            if (!isScene)
		                Log.d("ControlableDevices", "Failed Control");
		        }          
		        
		        // One queued command is started per finished task, which keeps a single task in
		        // flight; nothing starts once the activity is finishing.
		        sendCmdTask = null;
		        if (queue.size() != 0) {
		            IxmelixCommand cmd = queue.remove();
		            if (isFinishing() != true)
		                sendCommand(cmd);
		        }    
		    }		
		}
	}
	
	/**
	 * Receives the scene monitor's outcome and shows it on the items through a main-looper
	 * Handler. Success and failure show a result and then startFinish clears both items 2700 ms
	 * later; onStop resets them at once.
	 */
	@SuppressLint("HandlerLeak")
	SceneMonitor.OnSceneMonitorEventListener sceneMonitorListener = new SceneMonitor.OnSceneMonitorEventListener() {
		 
	    // Bound to the main looper, so the status changes run on the UI thread whichever thread
	    // the monitor calls from.
	    Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
	        @Override
	        public boolean handleMessage(Message msg) {
	            SceneStatusPair pair = (SceneStatusPair)msg.obj;
	            
	            switch (msg.what) {
	                // Message 1 is the delayed clear posted by startFinish.
	                case 1: {
	                	if (pair != null && pair.item != null) {
	                		pair.item.clearStatus();
	                	}
	                	
	                	if (pair != null && pair.lastItem != null) {
	                		pair.lastItem.clearStatus();
	                	}	                	
	                } break;
	            }
	            
	            return true;
	        }
	    });	            
		
        @Override
        public void onSuccess() {
            mHandler.post(new Runnable() {
            	@Override
            	public void run() {
            		// Success is shown on the activity's current item, failure on the item the
            		// monitor was given.
            		item.setStatus(DeviceStatusItem.DeviceStatus.SUCCESS);
            	}            
            });
    
            startFinish();
        }

        @Override
        public void onFailure() {
            final StatusableItem item = sceneMonitor.getItem();
            mHandler.post(new Runnable() {
                public void run() {
                    item.setStatus(DeviceStatusItem.DeviceStatus.FAILURE);
                }});

            startFinish();
        }

        @Override
        public void onStop() {
        	// Stopping with no monitor set does nothing.
        	if (sceneMonitor != null) {
        		final StatusableItem item = sceneMonitor.getItem();
            	final StatusableItem lastItem = sceneMonitor.getLastItem();
        		
	            mHandler.post(new Runnable() {
	            	public void run() {
	            		// Each item is checked on its own since the monitor may hand back null for
	            		// either.
	            		if (item != null) {
	            			item.setStatus(DeviceStatusItem.DeviceStatus.NONE);
	            		}
	            		
	            		if (lastItem != null) {
	            			lastItem.setStatus(DeviceStatusItem.DeviceStatus.NONE);
	            		}
	            	}
	            });
        	}
        }
        
        // The items are captured when the timer starts, so the clear 2700 ms later reaches them
        // even if the monitor is replaced in the meantime.
        private void startFinish() {
            Message msg = Message.obtain(mHandler);
            msg.what = 1;
            msg.obj = new SceneStatusPair(sceneMonitor.getItem(), sceneMonitor.getLastItem());
            mHandler.sendMessageDelayed(msg, 2700);
        }        
    };
}
