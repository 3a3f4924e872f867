package com.ixmelix;

import android.os.AsyncTask;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.thermostat.ThermostatInfo;

/**
 * Runs one status request off the UI thread and hands the reading back on the UI thread; only the
 * first device passed is used.
 */
public class ThermostatUpdateTask extends AsyncTask<Device, CommandInfo, String> {
	private final TheApp application; 
	private final SmartLincManager mgr = SmartLincManager.getInstance();
	
	public ThermostatUpdateTask(TheApp application) {
		this.application = application;
	}
	
	@Override
	protected String doInBackground(Device... params) {
		String result = null;
		// A null device ends the task with a null result and sends nothing.
		Device currentDevice = params[0];
		
		if(currentDevice == null) {
			return result;
		}
		
		/* set up command for an ixmelix type device */
	    CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.GetTemperature, currentDevice.ixmelixID);
	    
	    /* if its an ixmelix thermostat then ask for the full thermostat info */
	    if(currentDevice.isIxmelixThermostat()) {
	        // Ixmelix thermostats are asked for the full info record, which is parsed later;
	        // others only for a temperature.
	        cmdInfo = new CommandInfo(IxmelixCommand.GetThermostatInfo, currentDevice.ixmelixID);
	    }
	    
	    try {
	        if(currentDevice.house != null) {
	    		mgr.sendCommand(currentDevice.house, cmdInfo, true, false);
	    	} else {
	    		// With no house on the device, the account's house is used; a null there is caught
	    		// below as a NullPointerException.
	    		mgr.sendCommand(application.getAccount().getHouse(null), cmdInfo, true, false);
	    	}
	    } catch(CommException e) {
	    	e.printStackTrace();
	    	// Failures return the exception message as the result, but onPostExecute ignores it.
	    	return e.getMessage();
	    } catch(NullPointerException e) {
	    	e.printStackTrace();
	    	return e.getMessage();
	    }
	    
	    /* if the update was okay then set the temperature for the current device */
	    if(cmdInfo.succeeded) {
	    	// Only a successful command reaches the UI thread.
	    	publishProgress(cmdInfo);
	    } 
		
		return result;
	}
	
	@Override
	protected void onProgressUpdate(CommandInfo... params) {
		CommandInfo ci = params[0];
		
		if(ci.command == IxmelixCommand.GetThermostatInfo) {
			// The full thermostat record arrives as text and is parsed for its temperature.
			ThermostatInfo ti = new ThermostatInfo(ci.result1Text);
			ti.isIxmelix = true;
			application.onUpdateDefaultThermostatTemperature(ti.getTemperature()); 
		} else {
			// For a plain temperature request the numeric result is used as is.
			application.onUpdateDefaultThermostatTemperature(ci.result1);
		}
		
		
	}
	
	@Override
	protected void onPostExecute(String result) {
	}
}
