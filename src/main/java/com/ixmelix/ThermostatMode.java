/*
 * Thermostat modes, each carrying a numeric code and a display label. getMode maps codes 0..7 to
 * the matching constant and any other value to Unknown. The constructor forces any code outside
 * 0..7, such as Unknown's -1, to -1 with the label "Unknown".
 */
package com.ixmelix;

public enum ThermostatMode {
	Off(0, "Off"),
	Heat(1, "Heat"),
	Cool(2, "Cool"),
	Auto(3, "Auto"),
	Fan(4, "Off"),
	Program(5, "Program"),
	ProgramHeat(6, "Program Heat"),
	ProgramCool(7, "Program Cool"),
	Unknown(-1, "Unknown");

	private int mode;
	private String display;

	private ThermostatMode(int m, String disp)
	{
		if (m < 0 || m >= 8)
		{
			mode = -1;
			display = "Unknown";
		}
		else
		{
			mode = m;
			display = disp;
		}
	}

	public int getModeValue()
	{
		return mode;
	}

	public String getModeDisplay() { return display; }

	public static ThermostatMode getMode(int modeVal) {

		ThermostatMode tmode;
		switch (modeVal) {
			case 0:
				tmode = Off;
				break;
			case 1:
				tmode = Heat;
				break;
			case 2:
				tmode = Cool;
				break;
			case 3:
				tmode = Auto;
				break;
			case 4:
				tmode = Fan;
				break;
			case 5:
				tmode = Program;
				break;
			case 6:
				tmode = ProgramHeat;
				break;
			case 7:
				tmode = ProgramCool;
				break;
			default:
				tmode = Unknown;
		}

		return tmode;
	}
}
