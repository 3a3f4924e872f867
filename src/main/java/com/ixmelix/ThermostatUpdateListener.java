package com.ixmelix;

/**
 * Callback for the end of a thermostat update.
 */
public interface ThermostatUpdateListener {
	/** Called when a thermostat update is completed */
	public void onThermostatUpdate();
}
