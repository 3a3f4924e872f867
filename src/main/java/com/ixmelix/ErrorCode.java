package com.ixmelix;

/**
 * Results of hub, camera and web service calls. Callers compare by identity; the camera code
 * passes ordinal() through a Message.
 */
public enum ErrorCode {
	/**
	 * The camera code sends ordinal() through a Message, so add new constants only at the end and
	 * never reorder.
	 */
	None,
	Unknown,
	InvalidRequest,
	InvalidLogin,
	NoResponse,
	NoConnectivity,
	NoSmartLinc,
	Timeout,
	Unauthorized,
	TaskCanceled,
	HubInUse,
	AccountTaken,
	PortForwardFailed,
	RouterNotFound,
	StreamingFailed,
	TooManyRequests,
	TooManyRedirects,
	ThermostatHasNoFan,
	ThermostatCannotHeat,
	ThermostatCannotCool
}
