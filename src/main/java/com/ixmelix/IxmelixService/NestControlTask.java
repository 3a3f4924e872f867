/*
 * Background task that copies Nest thermostat state from a NestCommManager's cached JSON into a
 * ThermostatInfo and reports it to a listener. For each Nest device, doInBackground reads the
 * shared and device objects keyed by its serial number. Each publishProgress call makes
 * onProgressUpdate run on the UI thread and pass the same ThermostatInfo instance to the listener.
 */
package com.ixmelix.IxmelixService;

import android.os.AsyncTask;

import com.ixmelix.NestCommManager;
import com.ixmelix.ThermostatMode;
import com.ixmelix.thermostat.ThermostatInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NestControlTask extends AsyncTask<Device, Integer, String>
{
	public interface OnCommandTaskUpdate
	{
		public void onCommandUpdate(ThermostatInfo info);
	}
	public OnCommandTaskUpdate listener;

	private Device mDevice = null;
	/**
	 * A single instance is reused for every device, so each device's values are written over the
	 * previous device's values.
	 */
	ThermostatInfo mThermostatInfo;
	private NestCommManager mNestCommManager = null;

	public NestControlTask(Device device, NestCommManager manager, OnCommandTaskUpdate info)
	{
		listener = null;
		mDevice = null;
		mNestCommManager = null;
		mThermostatInfo = new ThermostatInfo();
		mDevice = device;
		mNestCommManager = manager;
		listener = info;
	}

	@Override
	protected String doInBackground(Device... params)
	{
		// Iterates the devices passed to execute.
		int cntDevices = params.length;
		for(int i=0; i < cntDevices; i++)
		{
			// Sent for every device, Nest or not, so the listener is called before that device's
			// values are read.
			publishProgress(0);

			Device dev = params[i];
			if(dev.isNestThermostat())
			{
				try
				{
					JSONObject objControlSettings = mNestCommManager.jsonObjShared.getJSONObject(dev.serialNumber);
					JSONObject objDevice = mNestCommManager.jsonObjDevs.getJSONObject(dev.serialNumber);

					mThermostatInfo.isNest = true;
					mThermostatInfo.temp = objControlSettings.getInt("current_temperature");
					mThermostatInfo.heatPoint = objControlSettings.getInt("target_temperature");
					mThermostatInfo.coolPoint = objControlSettings.getInt("target_temperature_high");
					mThermostatInfo.heatPoint = objControlSettings.getInt("target_temperature_low");
					// Maps the target temperature type case-insensitively: OFF, HEAT and COOL go
					// to their own modes and RANGE goes to Auto; any other value leaves sysMode as
					// it was.
					String strTargetTempType = objControlSettings.getString("target_temperature_type");
					if(strTargetTempType.compareToIgnoreCase("OFF") == 0)
					{
						mThermostatInfo.sysMode = ThermostatMode.Off.getModeValue();
					}
					else if(strTargetTempType.compareToIgnoreCase("HEAT") == 0)
					{
						mThermostatInfo.sysMode = ThermostatMode.Heat.getModeValue();
					}
					else if(strTargetTempType.compareToIgnoreCase("COOL") == 0)
					{
						mThermostatInfo.sysMode = ThermostatMode.Cool.getModeValue();
					}
					else if(strTargetTempType.compareToIgnoreCase("RANGE") == 0)
					{
						mThermostatInfo.sysMode = ThermostatMode.Auto.getModeValue();
					}

					mThermostatInfo.humidity = objDevice.getInt("current_humidity");
					String strFanMode = objDevice.getString("fan_mode");
					// AUTO gives fan mode 0 and ON gives 1; any other value keeps the previous
					// fanMode.
					if(strFanMode.compareToIgnoreCase("AUTO") == 0)
					{
						mThermostatInfo.fanMode = 0;
					}
					else if(strFanMode.compareToIgnoreCase("ON") == 0)
					{
						mThermostatInfo.fanMode = 1;
					}
					String strTempScale = objDevice.getString("temperature_scale");
					mThermostatInfo.isFahrenheit = strTempScale.compareToIgnoreCase("F") == 0;
				}
				catch (JSONException e)
				{
					// A missing key stops reading this device, keeps the fields already set, and
					// lets the loop go on.
					e.printStackTrace();
				}

				// Percent of devices done: with three devices this gives 33, 66 and 100.
				publishProgress(100 * (i+1) / cntDevices);
			}
		}

		return "OK";
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (listener != null && mThermostatInfo != null)
		{
			listener.onCommandUpdate(mThermostatInfo);
		}
		super.onProgressUpdate(values);
	}
}
