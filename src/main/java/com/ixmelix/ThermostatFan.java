/*
 * Thermostat fan setting: automatic, on, or unrecognised.
 */
package com.ixmelix;

public enum ThermostatFan {
	Auto,
	On,
	Unknown
}
