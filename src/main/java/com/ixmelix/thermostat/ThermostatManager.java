/*
 * Keeps the latest known state of one thermostat, turns user actions into command batches, and
 * reports merged readings to a listener on the main thread. Each request goes through
 * enqueueCommands, which cancels any running CommandTask, appends the status queries from
 * getStatusCommands and starts a new task. The task's updates come back through onCommandUpdate.
 * updateFlags records which readings are still wanted: setters raise bits, updateThermostatInfo
 * clears a bit when a valid value arrives, and onPostExecute queries again while bits remain.
 * settingToHeat and settingToCool hold the last requested set points so that replies which miss
 * them can be flagged as errors.
 */
package com.ixmelix.thermostat;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixmelix.CommandInfo;
import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.TheApp;
import com.ixmelix.ThermostatFan;
import com.ixmelix.ThermostatMode;

import java.util.ArrayList;
import java.util.Collections;

import com.ixmelix.ItemType;
public class ThermostatManager implements CommandTask.OnCommadTaskUpdate
{
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Device mThermostat = null;
	private boolean isIxmelix = false;

	
	public ThermostatManager(Device thermostat) throws Exception
	{
		mThermostat = thermostat;
		mInfo.isIxmelix = mThermostat.isIxmelixThermostat();
		
		// Rejects any device whose type is not THERMOSTAT.
		if (thermostat == null || thermostat.deviceType != ItemType.THERMOSTAT)
		{
			throw new Exception("Device not a thermostat");
		}
		this.isIxmelix = mThermostat.isIxmelixThermostat();
	}
	
	public void setOnThermostatUpdateListener(OnThermostatUpdateListener listener)
	{
		this.updateListener = listener;
	}
	
	public void getThermostatSettings()
	{
		ArrayList<CommandInfo> list = getStatusCommands();
		if (list.size() > 0)
		enqueueCommands(list.toArray(new CommandInfo[0]));
	}
	
	/**
	 * Bit flags for updateFlags. A set bit means that reading is still to be fetched, and
	 * UPDATE_ALL (0x1F) covers all five bits.
	 */
	private static class UpdateFlag 
	{
		public final static int TEMP_UPDATED = 1;
		public final static int HUMIDITY_UPDATED = 2;
		public final static int MODE_UPDATED = 4;
		public final static int SETPOINT_UPDATED = 8;
		public final static int FANMODE_UPDATED = 16;
		public final static int UPDATE_ALL = 0x1F;
	}
	
	private ArrayList<CommandInfo> getStatusCommands()
	{
		ArrayList<CommandInfo> list = new ArrayList<CommandInfo>();
		
		// Ixmelix devices report everything in one status command. Other devices are asked only
		// for the readings whose flags are still set.
		if (isIxmelix)
		{
			if (mInfo != null)
			mInfo.isIxmelix = true;
			
			list.add(new CommandInfo(IxmelixCommand.GetThermostatInfo, mThermostat.ixmelixID));
		}
		else
		{
			if (mInfo != null)
			mInfo.isIxmelix = false;
			// Set every time status queries are built for a non-Ixmelix device, which happens for
			// every batch because enqueueCommands appends them. onPostExecute then clears the flag
			// instead of starting a follow-up fetch.
			gettingSettings = true;
			
			if ((updateFlags & UpdateFlag.TEMP_UPDATED) != 0)
			list.add(new CommandInfo(IxmelixCommand.GetTemperature, mThermostat.ixmelixID));

			if ((updateFlags & UpdateFlag.HUMIDITY_UPDATED) != 0)
			list.add(new CommandInfo(IxmelixCommand.GetHumidity, mThermostat.ixmelixID));

			if ((updateFlags & UpdateFlag.MODE_UPDATED) != 0)
			list.add(new CommandInfo(IxmelixCommand.GetMode, mThermostat.ixmelixID));

			if ((updateFlags & UpdateFlag.SETPOINT_UPDATED) != 0)
			list.add(new CommandInfo(IxmelixCommand.GetSetPoints, mThermostat.ixmelixID));

			if ((updateFlags & UpdateFlag.FANMODE_UPDATED) != 0)
			list.add(new CommandInfo(IxmelixCommand.GetFanMode, mThermostat.ixmelixID));
		}
		
		return list;
	}
	
	public void setThermostatMode(ThermostatMode mode)
	{
		// A mode change drops any pending set-point targets, so later replies are not compared
		// against old values.
		settingToHeat = -1;
		settingToCool = -1;
		
		CommandInfo cmdInfo = null;
		
		switch (mode)
		{
		case Auto:
			cmdInfo = new CommandInfo(IxmelixCommand.SetAutoMode, mThermostat.ixmelixID);
			break;
		case Cool:
			cmdInfo = new CommandInfo(IxmelixCommand.SetCoolMode, mThermostat.ixmelixID);
			break;
		case Heat:
			cmdInfo = new CommandInfo(IxmelixCommand.SetHeatMode, mThermostat.ixmelixID);
			break;
		case Off:
			cmdInfo = new CommandInfo(IxmelixCommand.SetOffMode, mThermostat.ixmelixID);
			break;
		default:
			break;
		}
		
		if (cmdInfo != null)
		{
			// Starts from a fresh snapshot with every reading wanted. getStatusCommands, reached
			// through enqueueCommands, then sets isIxmelix on the new object.
			mInfo = new ThermostatInfo();
			updateFlags = UpdateFlag.UPDATE_ALL;
			enqueueCommands(cmdInfo);
		}
	}
	
	public boolean setThermostatHeatPoint(int heatPoint)
	{

		TheApp.getInstance().trackEvent("THERMOSTAT", "Set Heating Point - " + heatPoint);
		settingToHeat = heatPoint;
		updateFlags |= UpdateFlag.SETPOINT_UPDATED;
		// The device takes set points at twice the degree value; for example, 72 is sent as 144.
		enqueueCommands(new CommandInfo(IxmelixCommand.SetThermostatHeatPoint, mThermostat.ixmelixID, heatPoint * 2));
		return true;
	}

	public boolean setThermostatCoolPoint(int coolPoint)
	{
		TheApp.getInstance().trackEvent("THERMOSTAT", "Set Cooling Point - " + coolPoint);
		settingToCool = coolPoint;
		updateFlags |= UpdateFlag.SETPOINT_UPDATED;
		enqueueCommands(new CommandInfo(IxmelixCommand.SetThermostatCoolPoint, mThermostat.ixmelixID, coolPoint * 2));
		return true;
	}
	
	public boolean setThermostatSetPoints(int heatPoint, int coolPoint)
	{
		TheApp.getInstance().trackEvent("THERMOSTAT", "Set Heating Point - " + heatPoint);
		TheApp.getInstance().trackEvent("THERMOSTAT", "Set Cooling Point - " + coolPoint);
		updateFlags |= UpdateFlag.SETPOINT_UPDATED;
		settingToCool = coolPoint;
		settingToHeat = heatPoint;
		// The cool point is written before the heat point, and the status queries that
		// enqueueCommands appends follow both.
		CommandInfo cool = new CommandInfo(IxmelixCommand.SetThermostatCoolPoint, mThermostat.ixmelixID, coolPoint * 2);
		CommandInfo heat = new CommandInfo(IxmelixCommand.SetThermostatHeatPoint, mThermostat.ixmelixID, heatPoint * 2);
		
		enqueueCommands(cool, heat);
		return true;
	}
	
	public boolean setFanMode(boolean auto)
	{
		if (auto)
		{
			TheApp.getInstance().trackEvent("THERMOSTAT", "Set Fan - Auto");
		}
		else
		{
			TheApp.getInstance().trackEvent("THERMOSTAT", "Set Fan - On");
		}
		
		updateFlags |= UpdateFlag.FANMODE_UPDATED;
		
		if (auto)
		enqueueCommands(new CommandInfo(IxmelixCommand.SetFanAuto, mThermostat.ixmelixID));
		else
		enqueueCommands(new CommandInfo(IxmelixCommand.SetFanOn, mThermostat.ixmelixID));
		
		return false;
	}
	
	/**
	 * Returns the given commands followed by the current status queries, so each write is read
	 * back in the same batch.
	 */
	private CommandInfo[] addGetInfoCommand(CommandInfo... cmds)
	{
		ArrayList<CommandInfo> comms = new ArrayList<CommandInfo>();
		
		Collections.addAll(comms, cmds);
		comms.addAll(getStatusCommands());
		
		CommandInfo results[] = comms.toArray(new CommandInfo[0]);
		
		return results;
	}
	
	private void enqueueCommands(CommandInfo... params)
	{
		enqueueCommands(true, params);
	}
	
	@SuppressLint("NewApi")
	private void enqueueCommands(boolean getInfo, CommandInfo... params)
	{
		// cancel(false) does not interrupt the running task; it stops at its next isCancelled
		// check. AsyncTask calls onCancelled instead of onPostExecute for it, so it starts no
		// follow-up fetch.
		if (commandTask != null)
		{
			commandTask.cancel(false);
		}
		
		commandTask = new CommandTask(mThermostat, this)
		{
			@Override
			protected void onPostExecute(Boolean result) 
			{
				// A failed batch triggers no follow-up.
				if (result)
				{
					// Fetches again while any updateFlags bit remains, unless gettingSettings is
					// set; in that case the flag is only cleared.
					if (!gettingSettings && (updateFlags & UpdateFlag.UPDATE_ALL) != 0)
					{
						getThermostatSettings();
					}
					
					if (gettingSettings)
					{
						gettingSettings = false;
					}
				}
			}			
		};

		if (getInfo)
		{
			params = addGetInfoCommand(params);
		}
		
		// From API 11 on, the task runs on the shared thread pool, so it does not wait behind
		// other AsyncTasks on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			commandTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
		else
		{
			commandTask.execute(params);
		}
	}
	
	
	private CommandTask commandTask = null;
	/**
	 * Starts with every reading wanted.
	 */
	private int updateFlags = UpdateFlag.UPDATE_ALL;
	
	private ThermostatInfo mInfo = new ThermostatInfo();
	
	private OnThermostatUpdateListener updateListener = null;

	
	@Override
	public void onCommandUpdate(final ThermostatInfo info) 
	{
		// State is merged at once on the thread that delivered the update; only the listener call
		// is posted.
		updateThermostatInfo(info);
		
		if (updateListener != null)
		{
			mHandler.post(new Runnable()
			{

				@Override
				public void run() 
				{
					
					// A reported cool point more than 2 degrees from the last requested value
					// becomes ERROR_HEATPOINT. For example, a request of 74 with a report of 70
					// differs by 4.
					if (info.coolPoint != -1 && info.coolPoint != ThermostatInfo.ERROR_HEATPOINT && settingToCool != -1)
					{
						if (Math.abs(settingToCool - info.coolPoint) > 2)
						{
							info.coolPoint = ThermostatInfo.ERROR_HEATPOINT;
						}
					}
					
					if (info.heatPoint != -1 && info.heatPoint != ThermostatInfo.ERROR_HEATPOINT && settingToHeat != -1)
					{
						if (Math.abs(settingToHeat - info.heatPoint) > 2)
						{
							info.coolPoint = ThermostatInfo.ERROR_HEATPOINT;
						}
					}

					
					// When either point carries the sentinel, both are reported as
					// ERROR_HEATPOINT. All other values come from the merged mInfo, not from the
					// update itself.
					if (info.coolPoint == ThermostatInfo.ERROR_HEATPOINT || info.heatPoint == ThermostatInfo.ERROR_HEATPOINT)
					{
						updateListener.infoReceived(mInfo.getThermostatMode(), mInfo.getThermostatFan(), mInfo.getTemperature(), ThermostatInfo.ERROR_HEATPOINT, ThermostatInfo.ERROR_HEATPOINT, mInfo.humidity, mInfo);
					}
					else
					{
						updateListener.infoReceived(mInfo.getThermostatMode(), mInfo.getThermostatFan(), mInfo.getTemperature(), mInfo.getHeatPoint(), mInfo.getCoolPoint(), mInfo.humidity, mInfo);
					}
					
				}
				
			});
		}
	}

	/**
	 * Copies only fields that carry a real value, so a partial reply from one query leaves the
	 * other readings as they were. It clears the matching updateFlags bit for each field copied.
	 */
	private void updateThermostatInfo(ThermostatInfo info)
	{
		if (mInfo == null)
		{
			 mInfo = new ThermostatInfo();
		}
		
		if (info.sysMode != -1)
		{
			updateFlags &= ~UpdateFlag.MODE_UPDATED;
			mInfo.sysMode = info.sysMode;
		}
		
		if (info.fanMode != -1)
		{
			updateFlags &= ~UpdateFlag.FANMODE_UPDATED;
			mInfo.fanMode = info.fanMode;
		}
		
		if (info.temp != -1)
		{
			// A temperature outside 0 to just under 100 starts a full refetch, which cancels the
			// current task. The method then returns before set points, humidity and status flags
			// are merged.
			if (info.temp >= 0 && info.temp < 100)
			{
				updateFlags &= ~UpdateFlag.TEMP_UPDATED;
				mInfo.temp = info.temp;
			}
			else
			{
				// get all again, possible disconnect
				getThermostatSettings();
				return;
			}
		}
		
		// Sentinel set points are not stored, so mInfo keeps the last good value and the SETPOINT
		// bit stays set for a later refetch.
		if (info.heatPoint != -1 && info.heatPoint != ThermostatInfo.ERROR_HEATPOINT)
		{
			updateFlags &= ~UpdateFlag.SETPOINT_UPDATED;
			mInfo.heatPoint = info.heatPoint;
		}
		
		if (info.coolPoint != -1 && info.coolPoint != ThermostatInfo.ERROR_HEATPOINT)
		{
			updateFlags &= ~UpdateFlag.SETPOINT_UPDATED;
			mInfo.coolPoint = info.coolPoint;
		}
		
		if (info.humidity != -1)
		{
			updateFlags &= ~UpdateFlag.HUMIDITY_UPDATED;
			mInfo.humidity = info.humidity;
		}
		
		// Units and the heating and cooling flags come only from the full status reply, so they
		// are copied for Ixmelix devices alone.
		if (mInfo.isIxmelix)
		{
			mInfo.isFahrenheit = info.isFahrenheit;
			mInfo.isHeating = info.isHeating;
			mInfo.isCooling = info.isCooling;
		}
	}
	
	/**
	 * -1 means no set point is awaiting confirmation.
	 */
	private int settingToHeat = -1;
	private int settingToCool = -1;
	 
	public static interface OnThermostatUpdateListener
	{
		public void onError(ErrorCode code, THERMOSTAT_ERROR error);
		public void infoReceived(ThermostatMode mode, ThermostatFan fan, int temp, int heatPoint, int coolPoint, int humidity, ThermostatInfo info);
	}

	public static enum THERMOSTAT_ERROR
	{
		ERROR_NONE,
		ERROR_GETTING_SETTINGS,
		ERROR_SETTING_RANGE,
		ERROR_SETTING_HEAT,
		ERROR_SETTING_COOL,
		ERROR_SETTING_MODE,
		ERROR_SETTING_FAN,
		ERROR_SETTING_AWAY
	}


	private boolean gettingSettings = false; 

}
