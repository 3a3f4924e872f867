/*
 * Lets the user view and change how one keypad button behaves (toggle, always on or always off)
 * and reach that button's scene assignments. onCreate finds the device from the "iid" and "group"
 * extras and either shows the cached group state or starts GetDeviceInfoTask to read the button
 * masks from the device. A change of type starts SaveButtonTypeTask, which writes the masks back,
 * and its completion calls refresh(), so the screen always ends on a fresh read. Both tasks share
 * button_type, toggleFlag and onOffFlag with the UI thread, and each hides the check marks behind
 * progress spinners until updateButtonType() redraws them.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.ixmelix.CommandInfo;
import com.ixmelix.Const;
import com.ixmelix.GroupUtil;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceGroup;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.scene.EditSceneAssignment;

public class EditKeypadButton extends ChildActivity implements View.OnClickListener {

	/**
	 * Holds one of the TYPE_* constants; -1 means unknown, so no check mark is shown and onCreate
	 * triggers a read from the device.
	 */
	private int button_type = -1;	
	private Device device = null;
	private House house = null;
	/**
	 * One-based button number; bit (group - 1) of each device mask belongs to this button.
	 */
	private int group = 1;
	
	private SaveButtonTypeTask buttonTask = null;
    private GetDeviceInfoTask deviceGetTask = null;
    
    
	/**
	 * Last toggle mask (result4) and on/off mask (result5) read from the device; written from
	 * background threads by both tasks.
	 */
	private int toggleFlag = 0;
    private int onOffFlag = 0;
	private static final int REQUEST_SCENE = 0;
	private static final int REQUEST_TYPE = 1;
	/**
	 * These values double as indexes into the check array in updateButtonType(), so their order
	 * must match toggleCheck, onOnlyCheck, offOnlyCheck.
	 */
	private static final int TYPE_TOGGLE_ONOFF = 0;
	private static final int TYPE_ALWAYS_ON = 1;
	private static final int TYPE_ALWAYS_OFF = 2;
	private DeviceGroup deviceGroup = null;
	
	public static final int IS_6_BUTTON = 5;
	public static final int IS_8_BUTTON = 8;
		
	@Override
	@SuppressLint("NewApi") 
	protected void onCreate(Bundle savedInstanceState) {
		// The third argument is passed to ChildActivity, whose behaviour is not shown here.
		super.onCreate(savedInstanceState, R.layout.edit_keypadbutton, true);
		Intent intent = getIntent();
		String iid = intent.getStringExtra("iid");
		group = intent.getIntExtra("group", 1);
		findViewById(R.id.buttonPropertiesLabel).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonPropertiesLayout).setVisibility(View.VISIBLE);
		house = ((TheApp)getApplication()).getAccount().getHouse(null);
		device = house.getDevice(iid);
		// finish() is called but the method returns normally, so nothing below may rely on device
		// in that case.
		if (device == null)
		// we don't continue if specified device not found
			finish();
		else
		{
			// setDeviceType() runs before isKeypadDevice() is consulted in onClick.
			device.setDeviceType();
		    findViewById(R.id.toggleRow).setOnClickListener(this);
		    findViewById(R.id.onOnlyRow).setOnClickListener(this);
			findViewById(R.id.sceneMemberRow).setOnClickListener(this);
			// Scene this button controls, used later by removeController() to build the
			// confirmation dialog.
			sceneId = device.deviceGroups.controllerSceneId(group);
			deviceGroup = device.getDeviceGroup(group);
			ImageView img =  (ImageView) findViewById(R.id.imgKeypad);
			img.setImageResource(GroupUtil.getKeyPadImage(device.configuredGroups, group));
			// A cached group state is trusted as is; only when none exists and the group is
			// positive is the device queried.
			if (deviceGroup != null) button_type = deviceGroup.groupState;
			if (button_type == -1 && group > 0)
			{
				// For example group 3 with no DeviceGroup leaves button_type at -1, so the masks
				// are read in the background; with group 0 the else branch runs and no check mark
				// is shown.
				refresh();
			}
			else
			{
				updateButtonType();
			}
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
		// Runs on every return to the screen so names and scene counts edited in child activities
		// are shown afresh.
		String name = GroupUtil.getGroupName(device, group);
		String defaultname = GroupUtil.getKeypadDefaultGroupName(device, group);
		((TextView)findViewById(R.id.keypadName)).setText(device.deviceName);
        ((TextView)findViewById(R.id.onoffName)).setText(name);
        ((TextView)findViewById(R.id.buttonNameLabel)).setText(name);
		// The button's custom name goes in the title; the default name is only shown underneath
		// when it differs, case ignored, from the current name.
		if (defaultname.compareToIgnoreCase(name) == 0)
            ((TextView)findViewById(R.id.buttonName)).setText("");
		else
            ((TextView)findViewById(R.id.buttonName)).setText(defaultname);
		int count = 0;
		// Counts scenes, not scene entries: the break stops after the first match, so a scene
		// listing this button twice adds one.
		for (Scene scene : house.scenes)
        {
            for (SceneDevice sd : scene.devices)
            {
                if (device != null && sd.device == device && sd.groupNum == group)
                {
                    count++;
                    break;
                }
            }
        }
        if (count > 0) 
        {
        	((TextView)findViewById(R.id.sceneMemberCount)).setText(String.valueOf(count));
        	findViewById(R.id.sceneMemberCount).setVisibility(View.VISIBLE);
        }
        else
        {
        	findViewById(R.id.sceneMemberCount).setVisibility(View.GONE);
        }
    }
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items shows an empty options menu.
        return true;
    }
    
    @Override @SuppressLint("NewApi") 
    public void onClick(View view)
    {
            Intent intent;
            // update the UI immediately, push the change up to the server on a
            // background thread
            boolean update = false;
            // update is set only when the chosen type differs from the current one, so tapping the
            // already selected row sends nothing.
            switch (view.getId())
            {
                    case R.id.sceneMemberRow:
                        ((TheApp)getApplication()).trackEvent("DEVICE", "Scene Membership");
                        // Keypad devices use the assignment screen; other devices use the
                        // membership screen, with the same extras.
                        if (device.isKeypadDevice())
                        {
							intent = new Intent(this, EditSceneAssignment.class);
							intent.putExtra("hubiid", house.ixmelixHubID);
							intent.putExtra("deviceID", device.ID);
							intent.putExtra("groupNum", group);
							startActivityForResult(intent, REQUEST_SCENE);
						}
						else
						{
							intent = new Intent(this, EditSceneMembership.class);
							intent.putExtra("hubiid", house.ixmelixHubID);
							intent.putExtra("deviceID", device.ID);
							intent.putExtra("groupNum", group);
							startActivityForResult(intent, REQUEST_SCENE);
						}
                        break;
                    case R.id.toggleRow:
                            if (button_type != TYPE_TOGGLE_ONOFF)
                            {
                                    button_type = TYPE_TOGGLE_ONOFF;
                                    update = true;
                            }
                            break;
                    case R.id.onOnlyRow:
                            if (button_type != TYPE_ALWAYS_ON)
                            {
                                    button_type = TYPE_ALWAYS_ON;
                                    update = true;
                            }
                            break;
                    case R.id.trashController:
                        removeController();
                        break;
            }
            if (update)
            {
                    // push the change (in the background)
                    if (buttonTask != null && buttonTask.getStatus() != AsyncTask.Status.FINISHED)
                    {
                    	buttonTask.cancel(false);
                    	buttonTask = null;
                    }
                    
                    buttonTask = new SaveButtonTypeTask();
    				// From Honeycomb on, execute() runs tasks one at a time on a shared serial
    				// executor, so the thread pool is chosen explicitly.
    				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    				    buttonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
    				else
    				    buttonTask.execute(device);
            }
    }

    private class SaveButtonTypeTask extends AsyncTask<Device, String, String>
    {
        ProgressDialog dlg = null;

        @Override
        protected void onPreExecute()
        {
            // we're making changes so kick off an update as soon as we're done
            // here
           findViewById(R.id.toggleCheck).setVisibility(View.GONE);
           findViewById(R.id.onOnlyCheck).setVisibility(View.GONE);
           findViewById(R.id.offOnlyCheck).setVisibility(View.GONE);
           findViewById(R.id.toggleProg).setVisibility(View.VISIBLE);
           findViewById(R.id.onOnlyProg).setVisibility(View.VISIBLE);
           findViewById(R.id.offOnlyProg).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Device... params)
        {
            Device device = params[0];
            SmartLincManager mgr = SmartLincManager.getInstance();
            CommandInfo cmdInfo;
            try
            {
            	// button_type is read here on the worker thread, so a later tap can change it
            	// before this line.
            	System.out.println("Button Type " + button_type);
            	// read the current masks so the other buttons' bits are kept
            	CommandInfo getInfo = new CommandInfo(IxmelixCommand.ExtendedGet, device.ixmelixID, 1);
            	// Fetching the masks first lets each write touch only this button's bit.
            	mgr.sendCommand(house, getInfo, true, false);
            	toggleFlag = getInfo.result4;
            	onOffFlag = getInfo.result5;
            	// Example with group 2, assuming Const.getFlag(1) is 0x02: a read toggle mask of
            	// 0x07 becomes 0x05 and is sent as "010805".
            	if (button_type == TYPE_TOGGLE_ONOFF)
            	{
                    // Toggle mode clears this group's bit in the cached toggle mask and writes the
                    // whole mask back, so other buttons keep the bits just read from the
                    // device.
                    toggleFlag = toggleFlag & ~Const.getFlag(EditKeypadButton.this.group - 1);
                    cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.ixmelixID, 
                            String.format("%02X%02X%02X", 1, 8, toggleFlag));
                    mgr.sendCommand(house, cmdInfo, true, false);
            	}
            	else
            	{
            		// Any non-toggle type sets this button's bit in both masks; the toggle mask
            		// goes out with code 08 and the on/off mask with code 0B, each as three
            		// two-digit hex bytes.
            		onOffFlag = onOffFlag | Const.getFlag(EditKeypadButton.this.group - 1);
                    toggleFlag = toggleFlag | Const.getFlag(EditKeypadButton.this.group - 1);
            		 cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.ixmelixID, 
                             String.format("%02X%02X%02X", 1, 8, toggleFlag));
                    mgr.sendCommand(house, cmdInfo, true, false);
                    CommandInfo onOffCmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.ixmelixID, 
                            String.format("%02X%02X%02X", 1, 11, onOffFlag));
                    mgr.sendCommand(house, onOffCmdInfo, true, false);
                    
            	}
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (dlg != null)
            {
                dlg.dismiss();
                dlg = null;
            }
            // Re-reading replaces the optimistic choice with the device's real state and ends the
            // spinner display.
            refresh();
        }
    }

    /**
     * Set in onCreate from the device's controller scene for this group.
     */
    int sceneId = 0;
 
    @Override @SuppressLint("NewApi") 
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Returning from the scene screens changes nothing here; onResume recounts memberships.
    	if (requestCode == REQUEST_SCENE)
    	{
            // nothing to do when returning from the scene screens
    	}
    	else if (requestCode == REQUEST_TYPE)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                // extract the type switch selection from the picker activity,
                // push it into the server and update the screen
                int selected = data.getIntExtra("selected", 0);
                if (selected != button_type)
                {
                    button_type = selected;
                    if (buttonTask != null && buttonTask.getStatus() != AsyncTask.Status.FINISHED)
                    {
                    	buttonTask.cancel(false);
                    	buttonTask = null;
                    }
                    
                    buttonTask = new SaveButtonTypeTask();
    				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    				    buttonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
    				else
    				    buttonTask.execute(device);
                }
            }
        }
    }

    @SuppressLint("NewApi") 
    private void refresh()
    {
        // Only one read is tracked at a time; starting a new one drops the reference to an
        // unfinished one.
        if (deviceGetTask != null && deviceGetTask.getStatus() != AsyncTask.Status.FINISHED)
        {
        	deviceGetTask.cancel(false);
        	deviceGetTask = null;
        }
        
        deviceGetTask = new GetDeviceInfoTask();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		    deviceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		else
		    deviceGetTask.execute((Void[]) null);
    }
    
    private class GetDeviceInfoTask extends AsyncTask<Void, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.toggleCheck).setVisibility(View.GONE);
            findViewById(R.id.onOnlyCheck).setVisibility(View.GONE);
            findViewById(R.id.offOnlyCheck).setVisibility(View.GONE);
            findViewById(R.id.toggleProg).setVisibility(View.VISIBLE);
            findViewById(R.id.onOnlyProg).setVisibility(View.VISIBLE);
            findViewById(R.id.offOnlyProg).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params)
        {
        	CommandInfo cmdInfo;
        	SmartLincManager mgr = SmartLincManager.getInstance();
            cmdInfo = new CommandInfo(IxmelixCommand.ExtendedGet, device.ixmelixID, 1);
            try
            {
                // ask for current values
                mgr.sendCommand(house, cmdInfo, true, false);
                // Both masks are kept in the shared fields so a later save starts from the same
                // values.
                toggleFlag = cmdInfo.result4;
                onOffFlag = cmdInfo.result5;
                // A clear toggle bit means toggle mode; otherwise the on/off bit picks on versus
                // off. Example with group 2: toggle mask 0x02 and on/off mask 0x00 give bit 1 set
                // then clear, so ALWAYS_OFF.
                if ((toggleFlag & (1 << (group - 1))) == 0) button_type = TYPE_TOGGLE_ONOFF;
                else
                	if ((onOffFlag &  (1 << (group - 1))) != 0) button_type = TYPE_ALWAYS_ON;
                	else button_type = TYPE_ALWAYS_OFF;
                // The device record is stored only when setupKeypadGroups reports a change; a
                // positive ID means it already exists and is updated, otherwise it is created.
                if (GroupUtil.setupKeypadGroups(toggleFlag, onOffFlag, device))
                {
                    if (device.ID > 0)
                    	device.update();
                	else
                    	device.create();
                }
                // Local settings are saved after every successful read, changed or not.
                TheApp.getInstance().saveSettingsToLocal();
            }
            catch (Exception e)
            {
                // On failure button_type keeps its previous value, possibly -1, and
                // updateButtonType then shows no check mark.
                System.out.print(e.getMessage());
            }

            return null;
        }

        @Override
        protected void onCancelled(String result)
        {
			findViewById(R.id.toggleCheck).setVisibility(View.GONE);
	        findViewById(R.id.onOnlyCheck).setVisibility(View.GONE);
	        findViewById(R.id.offOnlyCheck).setVisibility(View.GONE);
			updateButtonType();
        }
        @Override
        protected void onPostExecute(String result)
        {
    		updateButtonType();
        }
    }
    
    private void removeController()
    {

        // The confirmation text names both the device and the controller scene found from sceneId.
        final Scene scene = this.house.scenes.find(this.sceneId);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle(R.string.confirm_remove)
            .setMessage(String.format(getString(R.string.remove_scene_message), device.deviceName, scene.sceneName))
            .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
    			// Accepting opens the scene editor for this device, button and scene rather than
    			// removing anything here.
    			Intent intent = new Intent(EditKeypadButton.this, EditScene.class);
    			intent.putExtra("hubiid", EditKeypadButton.this.house.ixmelixHubID);
    			intent.putExtra("deviid", EditKeypadButton.this.device.ixmelixID);
    			intent.putExtra("group", group);
    			intent.putExtra("sceneID", scene.ID);
    			startActivityForResult(intent, REQUEST_SCENE);
           }
        });

        // Skips showing the dialog while the activity is closing, when its window may no longer be
        // usable.
        if (!isFinishing()) dlg.show();

    }

    private void updateButtonType()
    {
        // Ends every progress display started by either task's onPreExecute.
        findViewById(R.id.toggleProg).setVisibility(View.GONE);
        findViewById(R.id.onOnlyProg).setVisibility(View.GONE);
        findViewById(R.id.offOnlyProg).setVisibility(View.GONE);
    	int[] checks = {R.id.toggleCheck, R.id.onOnlyCheck, R.id.offOnlyCheck};
    	for(int i = 0; i < checks.length; i++)
    	{
    		// A button_type of -1 matches no index, so all three check marks are hidden.
    		if (i == button_type)
    			findViewById(checks[i]).setVisibility(View.VISIBLE);
    		else
    			findViewById(checks[i]).setVisibility(View.GONE);
    	}
        // The always-off row and View02 are shown only while the button is already in that mode;
        // the screen offers no tap that selects it.
        if (button_type == TYPE_ALWAYS_OFF) 
        {
        	findViewById(R.id.View02).setVisibility(View.VISIBLE);
        	findViewById(R.id.offOnlyRow).setVisibility(View.VISIBLE);
        }
        else
        {
        	findViewById(R.id.View02).setVisibility(View.GONE);
        	findViewById(R.id.offOnlyRow).setVisibility(View.GONE);
        }
    }
}
