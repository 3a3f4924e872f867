package com.ixmelix;

/**
 * Description: The Command list sent to the Hub
 *
 *
 */

public enum IxmelixCommand {
	// Ixmelix Commands
	TurnOn("11", "On"),
	/**
	 * SetOnLevel and SetFanlincFanSpeed share TurnOn's value, so getValue alone cannot tell them
	 * apart; code that picks a message must compare the constant itself.
	 */
	SetOnLevel("11", "On Level"),
	SetFanlincFanSpeed("11", "Set Fan Level"),
	TurnOnFast("12", "Fast On"),
	TurnOff("13", "Off"),
	TurnOffFast("14", "Fast Off"),
	Bright("15", "Bright"),
	Dim("16", "Dim"),
	StartBright("1701", "Start Bright"),
	StartDim("1700", "Start Dim"),
	/**
	 * The Stop entries carry the same values as the Start entries above, so only the constant's
	 * identity separates them.
	 */
	StopBright("1701", "Stop Bright"),
	StopDim("1700", "Stop Dim"),
	StartBrightExtended("1701", "Start Bright"),
	StartDimExtended("1700", "Start Dim"),
	StopRamping("1800", "Stop brightening or dimming"),
	GetOnLevel("19", "Get On Level"),
	GetSensorOnLevel("19", "Get On Level"),
	GetKeypadLEDStatus("19", "Get Keypad LED Status"),
	GetIOLincSensorStatus("19", "Get IO Linc Status"),
	GetSirenArmedStatus("19", "Get Siren Armed Status"),
	GetFanlincSpeed("1903", "Get Fan Speed"),
	IDRequest("10", "IDRequest"),
	/**
	 * An empty value is returned unchanged by getValue, so a caller that adds it to a message adds
	 * nothing.
	 */
	GroupCommand("", "Send Group Command"),
	SetOnLevelWithRamp("2E", "Set On Level with Ramp Rate"),
	// Ixmelix Thermostat Commands
	GetTemperature("6B03", "Get Thermostat Temperature"),
	GetSetPoints("6A20", "Get Thermostat Set Points"),
	GetHumidity("6A60", "Get Thermostat Humidity"),
	GetMode("6B02", "Get Thermostat Mode"),
	GetFanMode("F04B", "Get Thermostat Fan Mode"),
	/**
	 * Unlike the short values above, these are complete 32-character strings, and getValue returns
	 * them unchanged.
	 */
	SetAutoMode("6B06000000000000000000000000008F", "Set Thermostat Auto Mode"),
	SetCoolMode("6B050000000000000000000000000090", "Set Thermostat Cool Mode"),
	SetHeatMode("6B040000000000000000000000000091", "Set Thermostat Heat Mode"),
	SetOffMode("6B09000000000000000000000000008C", "Set Thermostat Off Mode"),
	SetFanAuto("6B08000000000000000000000000008D", "Set Thermostat Fan Auto"),
	SetFanOn("6B07000000000000000000000000008E", "Set Thermostat Fan On Always"),
	SetThermostatCoolPoint("6C", "Set Cool Set Point"),
	SetThermostatHeatPoint("6D", "Set Heat Set point"),
	ManageAllLinkRecordDeleteFirstFound("6F80", "ALDB Delete First Found"),
	// Ixmelix Engineering Mode Commands
	// Hub Enter Linking Mode Commands
	SerialEnterLinkingModeController("3?02640100=I=3", "Enter Linking Mode as Controller"),
	SerialEnterLinkingModeResponder("3?02640000=I=3", "Enter Linking Mode as Responder"),
	SerialEnterLinkingModeEither("3?02640300=I=3", "Enter Linking Mode as Either"),
	/**
	 * All three ping variants share one value; the constant decides which form is sent.
	 */
	Ping("0F00", "Standard Ping"),
	PingExtNoPlmRetry("0F00", "Extended Ping, no PLM retry"),
	PingExtWithPlmRetry("0F00", "Extended Ping, with PLM retry"),
	// Device Direct Linking Commands for Enter Linking Mode
	DeviceEnterLinkingMode("0901", "Place device in linking"),
	DeviceEnterLinkingModeWithGroup("09", "Place device in linking with group"),
	DeviceExtendedEnterLinkingMode("0901", "Place device in extended linking"),
	DeviceExtendedEnterLinkingModeWithGroup("09", "Place device in extended linking with group"),

	// Device Direct Linking Commands for Enter Unlinking Mode
	DeviceExtendedEnterUnlinkingModeWithGroup("0A", "Place device in extended unlinking with group"),
	DeviceEnterUnlinkingModeWithGroup("0A", "Place device in unlinking with group"),
	DeviceEnterUnlinkingMode("0A01", "Place device in unlinking"),

	// Device Direct Linking Commands for Exit Linking Mode
	DeviceExitLinkingMode("0800", "Tell device to exit linking mode"),
	DeviceExtendedExitLinkingMode("0800", "Tell device to exit linking mode"),
	// Get Command Type
	DeviceCommandType("0D00", "Device CMD Type"),
	// Get Thermostat Flags Byte (Temperature Format)
	GetThermostatFlagsByte("2E", "Get Thermostat Flags Byte"),
	// Set Thermostat Flags Byte (Temperature Format)
	SetThermostatFlagsByte("2E", "Set Thermostat Flags Byte"),
	// Get Thermostat Info
	GetThermostatInfo("", "Get Thermostat Information"),
	// Set Group
	SetX10Group("", "Set X10 Group"),
	// Turn On X10
	TurnOnX10("280", "Turn On X10"),
	// Turn Off X10
	TurnOffX10("380", "Turn Off X10"),
	// Bright X10
	BrightX10("580", "Turn On X10"),
	// Dim X10
	DimX10("480", "Turn Off X10"),
	// Get DataBase Information
	GetDataBaseInfo("1900", "Get On Level"),
	// Set Motion Sensor to stay awake
	MotionSensorStayAwake("2018", "Motion Sensor Stay Awake"),
	// Set Motion Sensor to sleep
	MotionSensorSleep("2019", "Motion Sensor Sleep"),
	// Motion Sensor properties
	MotionSensorProperties("2E0000", "Motion Sensor Properties"),
	// Get the Engine Version
	EngineVersion("0D00", "IXMELIX Engine Version"),
	// Get the i/o Linc properties
	IOLincProperties("1F00", "I/O Linc Operation Flags"),
	// Set an i/o Linc property
	IOLincSetProperty("20", "I/O Linc Set Property"),
	// Set an i/o Linc property (i2)
	IOLincSetPropertyi2("20", "I/O Linc Set Property i2"),
	// Set the i/o Linc delay
	IOLincSetDelay("2E0000", "I/O Linc Set Delay"),
	// Get the i/o Linc delay
	IOLincGetDelay("2E0000", "I/O Linc Get Delay"),
	// Get the Hub PLM Version
	HubPLMVersion("", "Get Hub PLM Version"),
	// Delete All Devices from the Hub
	HubClearDevices("", "Clear All Hub Devices"),
	// Add Device/Scene to the Hub Link Database
	HubAddRawDevice("", "Add Device to Link Table"),
	HubAddRawScene("", "Add Scene to Link Table"),
	// Extended Get from Device
	ExtendedGet("2E00", "Extended Get Device Properties"),
	// Extended Get MicroModule Runtime
	ExtendedGetMicroModuleRuntime("2E00010004", "Get MicroModule Runtime"),
	// Get Operating Flags
	GetOpFlags("1F", "Get Device Operating Flags"),
	// Set Operating Flags Byte
	SetOpFlag("20", "Set Device Operating Flags"),
	// Set Extended Operating Flags
	SetOpFlagExtened("20", "Set Extended Operating Flags"),
	// Extended Set to Device
	ExtendedSet("2E00", "Extended Set Device Properties"),
	// Get Changes
	GetDelta("1900", "Get Data Base Delta"),
	// Get Sensor Changes
	GetSensorDelta("1F01", "Get Sensor Data Base Delta"),
	// Direct Group On
	DirectGroupOn("32", "Send 'Direct Group On' Command to Device"),
	// Direct Group Off
	DirectGroupOff("33", "Send 'Direct Group Off' Command to Device"),
	// Unknown
	Unknown("", "Unknown");
	/**
	 * Enum constants are single shared instances, so these fields belong to one object per
	 * constant for the whole process.
	 */
	private String command;
	private String name;
	private String param;
	/**
	 * No constant passes a third argument, so param stays null until setParam is called.
	 */
	IxmelixCommand(String command, String name) {
		this.command = command;
		this.name = name;
		this.param = param;
	}
	IxmelixCommand(String command, String name, String param) {
		this.command = command;
		this.name = name;
		this.param = param;
	}
	public String getValue() {
		return this.command;
	}
	public String getName() {
		return this.name;
	}
	/**
	 * This changes the param for every holder of this constant, not just the caller's copy.
	 */
	public void setParam(String param) {
		this.param = param;
	}
	public String getParam() {
		return this.param;
	}
}
