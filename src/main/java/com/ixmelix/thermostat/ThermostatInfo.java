/*
 * Holds one snapshot of a thermostat's readings and settings, either filled field by field or
 * parsed from a hex status reply. The string constructor stores the reply, and parseInformation
 * reads it as two-character hex bytes through stringPair. It decodes clock, mode, fan, set points,
 * humidity, temperature and status flags in a fixed byte order. The getters turn the raw fields
 * into ints and enums. Static helpers convert between Celsius and Fahrenheit with half-up
 * rounding.
 */
package com.ixmelix.thermostat;

import com.ixmelix.ThermostatFan;
import com.ixmelix.ThermostatMode;

public class ThermostatInfo 
{
	public boolean isIxmelix;

	public double temp;
	public boolean isFahrenheit;
	public int sysMode;
	public int fanMode;
	public int humidity;
	public double heatPoint;
	public double coolPoint;
	public boolean isCooling;
	public boolean isHeating;
	public boolean canCool;
	public boolean canHeat;
	public boolean isOnline;
	public boolean hasCheckedUnits;
	public boolean isAway;
	public boolean hasFan;
	public boolean isNest;
	
	public int day;
	public int statusFlag;
	public int hour;
	public int minute;
	public int seconds;
	

	/**
	 * -1 marks each numeric field as not yet known, and ThermostatManager merges only fields that
	 * differ from -1.
	 */
	public ThermostatInfo()
	{
		day = -1;
		hour = -1;
		minute = -1;
		seconds = -1;
		sysMode = -1;
		fanMode = -1;
		coolPoint = -1;
		humidity = -1;
		temp = -1;
		statusFlag = -1;
		hasCheckedUnits = false;
		isFahrenheit = true;
		heatPoint = -1;
		isIxmelix = false;
		isNest = false;
		isAway = false;
	}
	
	/**
	 * Fields that parseInformation does not set keep Java's defaults of 0 or false, not the -1
	 * markers used by the no-argument constructor. When parsing stops early, this holds for every
	 * field.
	 */
	public ThermostatInfo(String result)
	{
		results = result;
		parseInformation();
		hasCheckedUnits = true;
	}
	
	public int getSysMode()
	{
		return sysMode;
	}
	
	public int getFanMode()
	{
		return fanMode;
	}
	
	public int getCoolPoint()
	{
		return (int)coolPoint;
	}
	
	public int getHeatPoint()
	{
		return (int)heatPoint;
	}
	
	public int getHumidity()
	{
		return humidity;
	}
	
	public boolean isFahrenheit()
	{
		return isFahrenheit;
	}
	
	public String getTemperatureString()
	{
		return String.valueOf(getTemperature());
	}
	
	public int getTemperature()
	{
		// For Ixmelix devices the stored temperature is converted to Fahrenheit and rounded half
		// up, e.g. 21.5 becomes 70.7, which rounds to 71.
		if (isIxmelix)
		{
			if (isFahrenheit)
			{
				double ct = temp;
				ct = ct * 1.8D + 32.0D;
				return (int)Math.floor(ct + 0.5D);		
			}
			else
			{
				return (int)Math.floor(temp);
			}
		}
		
		return (int)Math.floor(temp);
	}
	 
	
	/**
	 * Maps sysMode codes 0 to 7 onto modes, with both 0 and 4 meaning Off. Any other value,
	 * including -1, gives Unknown.
	 */
	public ThermostatMode getThermostatMode()
	{
		ThermostatMode mode = ThermostatMode.Unknown;
		
		switch (sysMode)
		{
			case 0:
				mode = ThermostatMode.Off; break;
			case 1:
				mode = ThermostatMode.Heat; break;
			case 2:
				mode = ThermostatMode.Cool; break;
			case 3:
				mode = ThermostatMode.Auto; break;
			case 4:
				mode = ThermostatMode.Off; break;
			case 5:
				mode = ThermostatMode.Program; break;
			case 6:
				mode = ThermostatMode.ProgramHeat; break;
			case 7:
				mode = ThermostatMode.ProgramCool; break;
			default:
				mode = ThermostatMode.Unknown;
		}
		
		return mode;
	}
	
	/**
	 * Fan code 0 is Auto and 1 is On. A value of -1 or anything else stays Unknown.
	 */
	public ThermostatFan getThermostatFan()
	{
		ThermostatFan fan = ThermostatFan.Unknown;
		
		switch(fanMode)
		{
		case 0: fan = ThermostatFan.Auto; break;
		case 1: fan = ThermostatFan.On; break;
		}
		
		return fan;
	}
	
	/**
	 * Sentinel for a set point that failed to be written or did not match the requested value. It
	 * is used for cool points as well as heat points.
	 */
	public static final int ERROR_HEATPOINT = -100;
	
	private String results = null;
	
	// Returns the hex byte at the given position of the payload, which starts at character 24
	private String stringPair(int loc)
	{
		int begin = 24 + loc * 2;
		// A byte past the end of the reply reads as "0", so a short reply parses to zeros instead
		// of throwing.
		if (begin + 2 > results.length()) return "0";
		
		return results.substring(begin, begin + 2);
	}
	
	/**
	 * Combines two bytes as (integer * 255 + fractional) * 0.1. For example, integer 1 and
	 * fractional 16 give (255 + 16) * 0.1 = 27.1.
	 */
	private double CalculateTemperature(int calculatedFractionalPart, int calculatedIntegerPart)
	{
		double calculatedTemperature = 0;
		calculatedTemperature = (double) ((calculatedIntegerPart * 255) + calculatedFractionalPart) * 0.1D;
		return calculatedTemperature;
	}
	
	
	private void parseInformation()
    {
		int x = 0;
		
		// Bytes 7 and 8 are read first as a check: a temperature outside 1 to 100 rejects the
		// whole reply, and no field is parsed.
		int calculatedFractionalPart = Integer.parseInt(stringPair(8), 16);
        int calculatedIntegerPart = Integer.parseInt(stringPair(7), 16);
        double t = CalculateTemperature(calculatedFractionalPart, calculatedIntegerPart);
        
        if (t < 1.0 || t > 100.0)
        {
        	return;
        }
        
        // Byte order after the header: 0 day, 1 hour, 2 minute, 3 seconds, 4 mode and fan, 5 cool
        // point, 6 humidity, 7 and 8 temperature, 9 status flags, 10 heat point.
        day = Integer.parseInt(stringPair(x++), 16);
        hour = Integer.parseInt(stringPair(x++), 16);
        minute = Integer.parseInt(stringPair(x++), 16);
        seconds = Integer.parseInt(stringPair(x++), 16);
        
        int y = Integer.parseInt(stringPair(x++), 16);
        // The high nibble is the device mode and the low nibble the fan mode. For example, 0x31
        // gives raw mode 3 and fan 1.
        sysMode = (y & 0xf0) >> 4;
        fanMode = y & 0xf;
        
        // Device codes are remapped to ThermostatMode values. Codes 1 and 4 both become Auto, and
        // codes above 4 become Unknown.
        switch (sysMode)
        {		
	        case 0:
				sysMode = ThermostatMode.Off.getModeValue();
				break;
			case 1:
	        case 4:
				sysMode = ThermostatMode.Auto.getModeValue();
				break;
	        case 2:
				sysMode = ThermostatMode.Heat.getModeValue();
				break;
	        case 3:
	        	sysMode = ThermostatMode.Cool.getModeValue();
	        	break;
			default:
				sysMode = ThermostatMode.Unknown.getModeValue();
        }
        
    	coolPoint = Integer.parseInt(stringPair(x++), 16);
    	humidity = Integer.parseInt(stringPair(x++), 16);

		calculatedIntegerPart = Integer.parseInt(stringPair(x++), 16);
		calculatedFractionalPart = Integer.parseInt(stringPair(x++), 16);
		temp = CalculateTemperature(calculatedFractionalPart, calculatedIntegerPart);

		statusFlag = Integer.parseInt(stringPair(x++), 16);
		// Status bit 0x8 set means Celsius, bit 0x1 means cooling and bit 0x2 means heating. For
		// example, 0x09 reads as Celsius and cooling.
		isFahrenheit = (statusFlag & 0x8) == 0x0;
		isCooling = (statusFlag & 0x1) == 0x1;
		isHeating = (statusFlag & 0x2) == 0x2;

		heatPoint = Integer.parseInt(stringPair(x++), 16);
    }
	
	/**
	 * For example, 22.0 C gives 71.6, which rounds to 72.
	 */
	public static int ConvertCelciusToFarenheitRounded(double celciusValue)
	{
		double farenheitTemperature = ((celciusValue * 9D) / 5D) + 32D;
		
		return (int) Math.floor(farenheitTemperature + 0.5D);
	}
	
	/**
	 * For example, 70 F gives 21.11, which rounds to 21.
	 */
	public static int ConvertFarenheitToCelciusRounded(double farenheitValue)
	{
		double celciusTemperature = ((farenheitValue - 32D) * 5D) / 9D;
		
		return (int)Math.floor(celciusTemperature + 0.5D);
	}
}
