/*
 * Runs a batch of thermostat commands one after another on a background thread and folds each
 * reply into one ThermostatInfo, which it hands to a listener. doInBackground clears the house
 * buffer, then calls sendCommand for each command in order. sendCommand sends the command through
 * the shared SmartLincManager and publishes it. onProgressUpdate runs on the UI thread and copies
 * the result fields into thermInfo. The batch stops at the first failed send, interruption or
 * cancellation, and the result is true only when every command went through and the task was not
 * cancelled.
 */
package com.ixmelix.thermostat;

import android.os.AsyncTask;
import android.util.Log;

import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.SmartLincManager;
import com.ixmelix.ThermostatMode;

public class CommandTask extends AsyncTask<CommandInfo, CommandInfo, Boolean> 
{
	/**
	 * Accumulated state for the batch. The listener receives this same object on each update, so
	 * later replies keep changing it until a GetThermostatInfo reply replaces it.
	 */
	ThermostatInfo thermInfo = new ThermostatInfo();
	private OnCommadTaskUpdate listener = null;
	/**
	 * Once set, this stays true for the rest of the task, so every later progress call notifies
	 * the listener even when its command changed nothing.
	 */
	private boolean updateInfo = false;
	private final SmartLincManager mgr = SmartLincManager.getInstance();
	private Device device = null;
	
	public CommandTask(Device device, OnCommadTaskUpdate info)
	{
		this.device = device;
		listener = info;
		// Copied so that getTemperature on this object knows whether to convert units.
		thermInfo.isIxmelix = device.isIxmelixThermostat();
	}
	
	@Override
	protected Boolean doInBackground(CommandInfo... params) 
	{
		mgr.resetBuffer(device.house);
		for (CommandInfo cmd : params)
		{
			// Checked before each send, so a cancel from a newer task stops this batch between
			// commands rather than during one.
			if (isCancelled()) return false;
			boolean sent = sendCommand(cmd);
			
			if (!sent) 
			{
				return false;
			}
			
			try 
			{
				// A 500 ms gap between consecutive commands.
				Thread.sleep(500);
			} 
			catch (InterruptedException e) 
			{
				return false;
			}
		}

		return !isCancelled();
	}

	@Override
	protected void onProgressUpdate(CommandInfo... progress) 
	{
		CommandInfo cmd = progress[0];
		
		if (cmd.succeeded)
		{
			if (cmd.command == IxmelixCommand.GetThermostatInfo)
			{
				// A full status reply replaces the accumulated object wholesale, and any fields
				// gathered earlier in this batch are dropped.
				this.thermInfo = new ThermostatInfo(cmd.result1Text);
				updateInfo = true;
			}
			else
			{
				switch (cmd.command)
				{
					case GetTemperature:
					{
						thermInfo.temp = cmd.result1;
						updateInfo = true;
						Log.d("THERMOSTAT", "Result1: " + cmd.result1);
						Log.d("THERMOSTAT", "onProgressUpdate: GetTemperature -> " + cmd.result1Text);
					} break;
						
					case GetHumidity:
					{
						thermInfo.humidity = cmd.result1;
						updateInfo = true;
						Log.d("THERMOSTAT", "onProgressUpdate: GetHumidity -> " + cmd.result1Text);
					} break;

					case GetMode:
					{	
						thermInfo.sysMode = cmd.result1;
						updateInfo = true;
						Log.d("THERMOSTAT", String.format("GetMode -> %s mode=%s", cmd.result1Text, ThermostatMode.getMode(cmd.result1).toString()));
					} break;
					
					case GetSetPoints:
					{
						// The larger reported value is taken as the cool point and the smaller as
						// the heat point, whatever order they arrive in. For example, results 68
						// and 74 give cool 74 and heat 68.
						int cool = (cmd.result1 > cmd.result2) ? cmd.result1 : cmd.result2;
						int heat = (cmd.result1 > cmd.result2) ? cmd.result2 : cmd.result1;
						thermInfo.coolPoint = cool;
						thermInfo.heatPoint = heat;
						updateInfo = true;
						Log.d("THERMOSTAT", String.format("onProgressUpdate: GetSetPoints -> result1Text=%s result2Text=%s", cmd.result1Text, cmd.result2Text));
					} break;
	
					case GetFanMode:
					{
						thermInfo.fanMode = cmd.result1; 
						updateInfo = true;
						Log.d("THERMOSTAT", String.format("onProgressUpdate: GetFanMode -> %s mode=%d", cmd.result1Text, cmd.result1));
					} break;
	
					default:
						break;
				}
			}
		} 
		else
		{
			Log.d("THERMOSTAT", "onProgressUpdate: " + cmd.command.getName() + " FAILED");
			
			// A failed set-point write marks that point with the ERROR_HEATPOINT sentinel (-100)
			// so the manager reports an error. Other failures change nothing.
			switch (cmd.command)
			{
				case SetThermostatCoolPoint:
					thermInfo.coolPoint = ThermostatInfo.ERROR_HEATPOINT;
					updateInfo = true;
					break;
				case SetThermostatHeatPoint:
					thermInfo.heatPoint = ThermostatInfo.ERROR_HEATPOINT;
					updateInfo = true;
					break;
				default:
					break;
			}
		}
		
		if (listener != null && updateInfo)
		{
			listener.onCommandUpdate(thermInfo);
		}
		
		super.onProgressUpdate(progress);
	}
	
	private boolean sendCommand(CommandInfo cmd)
	{
		// Query commands and set-point writes ask the manager to wait for a reply. Mode and fan
		// writes are sent without waiting.
		boolean getResult = false;
		if (cmd.command == IxmelixCommand.GetTemperature ||
			cmd.command == IxmelixCommand.GetHumidity ||
			cmd.command == IxmelixCommand.GetMode ||
			cmd.command == IxmelixCommand.GetSetPoints ||
			cmd.command == IxmelixCommand.GetFanMode ||
			cmd.command == IxmelixCommand.SetThermostatHeatPoint ||
			cmd.command == IxmelixCommand.SetThermostatCoolPoint ||
			cmd.command == IxmelixCommand.GetThermostatInfo)
		{
			getResult = true;
		}
		
		try
		{
			// Only set-point writes are sent with retry enabled.
			boolean retry = false;
			if (cmd.command == IxmelixCommand.SetThermostatCoolPoint ||
				cmd.command == IxmelixCommand.SetThermostatHeatPoint)
			{
				retry = true;
			}
			
			
			mgr.sendCommand(device.house, cmd, getResult, false, retry);
		}
		catch (CommException ex)
		{
			ex.printStackTrace();
			return false;
		}
		
		// Published only after a send that did not throw. The succeeded flag and the result fields
		// are read from the CommandInfo as the manager left it.
		publishProgress(cmd);
		if (cmd.command == IxmelixCommand.SetHeatMode ||
			cmd.command == IxmelixCommand.SetCoolMode ||
			cmd.command == IxmelixCommand.SetAutoMode ||
			cmd.command == IxmelixCommand.SetOffMode ||
			cmd.command == IxmelixCommand.SetFanAuto ||
			cmd.command == IxmelixCommand.SetFanOn)
		{
			// Mode and fan writes get an extra 2 s pause, on top of the 500 ms gap, before the
			// next command is sent.
			try 
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e) 
			{
				return false;
			}			
		}
		
		return true;
	}

	public interface OnCommadTaskUpdate
	{
		public void onCommandUpdate(ThermostatInfo info);
	}
}
