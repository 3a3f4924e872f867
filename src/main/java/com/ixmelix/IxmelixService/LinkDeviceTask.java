/*
 * Puts the house hub into linking mode for one group on a background thread and waits for a device
 * to link. It polls the link status once a second. When a six-character device ID comes back, it
 * finds or adds that device on the house, saves it to the service and returns it. Null comes back
 * if the house is null, a CommException occurs first, or the task is cancelled before a device
 * appears.
 */
package com.ixmelix.IxmelixService;

import android.os.AsyncTask;
import android.util.Log;

import com.ixmelix.CommException;
import com.ixmelix.SmartLincManager;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.StringUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class LinkDeviceTask extends AsyncTask<House, Void, Device> 
{
	protected int group;
 
    public LinkDeviceTask(int group)
    {
    	this.group = group;
    }

    @Override
    protected Device doInBackground(House... params) 
    {
		House house = params[0];
		Device device = null;
		
		if (house != null)
		{
			SmartLincManager.getInstance();
			try
			{
				boolean keepChecking = true;

				SmartLincCommandFactory.exitLinkMode(house); // send an exit linking command before entering linking mode

				SmartLincCommandFactory.enterLinkMode(house, group);
						
				// Polls once a second with no limit and stops when a six-character ID arrives
				// or the task is cancelled.
				do 
				{
					String deviceID = SmartLincCommandFactory.getDeviceIdFromLinkStatus(house);
					
					if (!StringUtil.isEmpty(deviceID) && deviceID.length() == 6)
					{
						keepChecking = false; // exit loop

						// A device the house already knows is reused with its fields unchanged;
						// only a new one gets the default name, this task's group and the favorite
						// flag.
						device = house.getDevice(deviceID);
						if (device == null)
						{
							device = house.addDevice();
							device.ixmelixID = deviceID;
							// For example, if house.devices holds 4 entries at this point, the new
							// device is named "Device 4".
							device.deviceName = "Device " + house.devices.size();
							device.icon = 0;
							device.favorite = true;
							device.alertsEnabled = false;
							device.group = group;
						}			

						try
						{		
							// A positive ID means the record already exists on the service. Save
							// errors are only logged, so the device is still returned.
							if(device.ID > 0) 
							{
								device.update();
							} 
							else 
							{
								device.create();
							}
						}
						catch (JSONException ex)
						{
							Log.e("saving device - JSONException", ex.toString());
						}
						catch(IOException ex)
						{
							Log.e("saving device - IOException", ex.toString());
						}
					}
					
					if (keepChecking)
					{
						try { Thread.sleep(1000L); } catch (InterruptedException ex) {}
					}
				}
				while (keepChecking && !isCancelled());
			}
			catch(CommException ex)
			{
				Log.e("LinkDeviceTask - Exception", ex.getMessage());
			}
		}
		
		return device;
    }

    /**
     * Returns the first run of six hex digits, so "ID=1A2B3c OK" gives "1A2B3c" and text with no
     * such run gives "".
     */
    public static String extractIID(String content) 
    {
		Pattern p = Pattern.compile("[0-9A-Fa-f]{6}",Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(content);
		return (m.find()) ? m.group() : "";
	}    
}
