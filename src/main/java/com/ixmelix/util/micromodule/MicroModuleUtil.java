/*
 * Decodes micro module status from command replies and operating flags, and builds the CommandInfo
 * requests that drive and configure the module. Timer values travel as a 16-bit count taken from
 * two user-data bytes, scaled by 0.0083333 (about 1/120) into whole seconds, and setOnDuration
 * applies the inverse scaling. Each flag reader tests one bit of the same opFlags integer, and
 * getMicroModuleSettings gathers their results into one MicroModuleSettings. Every builder targets
 * the device's ixmelixID. Settings changes go out as SetOpFlagExtened with a one-byte hex code,
 * and setSwitchType may return two commands meant to be sent in array order.
 */
package com.ixmelix.util.micromodule;

import android.content.Context;

import com.ixmelix.CommandInfo;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.DeviceUtil;

public class MicroModuleUtil extends DeviceUtil {	
    public static enum MicroSwitchType {
    	MicroSwitchTypeUnknown,
    	MicroSwitchTypeLatching,
    	MicroSwitchTypeSingleMomentary,
    	MicroSwitchTypeDualMomentary
    }

    public static enum MicroSwitchDirection {
    	MicroSwitchDirectionNormal,
    	MicroSwitchDirectionReverse
    }
    
    /**
     * The constructor does not fill calibration, so it stays 0 until setCalibration is called or
     * the field is written.
     */
    public static class MicroModuleSettings {
		public boolean threeWaySwitch;
		public boolean isThreeWayOn;
		public boolean isReverseMotor;
		public int calibration = 0;
		public MicroSwitchType switchType;
    	public MicroModuleSettings(MicroSwitchType types, boolean three, boolean threeOn, boolean reverse)
    	{
    		this.switchType = types;
    		this.threeWaySwitch = three;
    		this.isThreeWayOn = threeOn;
    		this.isReverseMotor = reverse;
    	}
    	
    	public void setCalibration(int length)
    	{
    		this.calibration = length;
    	}
    	
    	/**
    	 * Formats calibration as a whole number, so 30 gives "30 Seconds". The text is fixed
    	 * English, not a string resource.
    	 */
    	public String getFormattedCalibrationLength()
    	{
    		return String.format("%d Seconds", calibration);
    	}
    }
	
    /*
     * 	Micro module utility functions
     */
    
	public static int getDuration(CommandInfo cmdInfo)
	{
    	// Here byte 4 is the high byte and byte 5 the low byte, the reverse of
    	// getCurrentPosition's order. For example, 0x00 and 0xF0 give 240, and 240 × 0.0083333 +
    	// 0.5 = 2.49999 floors to 2 seconds, so adding 0.5 rounds to the nearest second.
    	int lowerByte = cmdInfo.getUserDataValue(5);
    	int upperByte = cmdInfo.getUserDataValue(4);
    	int timerByte = (upperByte << 8) | lowerByte;    		
    	return (int)Math.floor(0.0083333F * ((float)timerByte) +0.5F);
	}
        
	public static boolean isThreeWaySwitch(int opFlags)
	{
		// Bit 1 (value 2) is the same bit getSwitchType reads to tell momentary from latching, so
		// a three-way result here always goes with a momentary type.
		return ((opFlags & 2) == 2);
	}
	
	public static boolean isThreeWayOn(int opFlags)
	{
		// Reads bit 2 inverted: the result is true when the bit is clear, so opFlags 0 gives true
		// and 4 gives false.
		return ((opFlags & 4) != 4);
	}
	
	public static boolean isReverseMotorSwitch(int opFlags)
	{
		return ((opFlags & 8)== 8);
	}
	
	public static MicroSwitchType getSwitchType(int opFlags)
	{
		MicroSwitchType msType = MicroSwitchType.MicroSwitchTypeUnknown;
    	// Bit 1 set gives dual momentary with bit 0 set and single momentary with it clear; bit 1
    	// clear gives latching.
    	if(((opFlags & 2)==2) && ((opFlags & 1)==1))
    		msType = MicroSwitchType.MicroSwitchTypeDualMomentary;
    	else if(((opFlags & 2)==2) && ((opFlags & 1)!=1))
    		msType = MicroSwitchType.MicroSwitchTypeSingleMomentary;
    	else if(((opFlags & 2)!=2))
    		msType = MicroSwitchType.MicroSwitchTypeLatching;
    	return msType;
	}
		
	
	/**
	 * For example, 0x0B (bits 0, 1 and 3) gives dual momentary, three-way true, three-way-on true
	 * because bit 2 is clear, and reverse motor true.
	 */
	public static MicroModuleSettings getMicroModuleSettings(int opFlags)
	{
    	MicroSwitchType types = getSwitchType(opFlags);
    	boolean three =  isThreeWaySwitch(opFlags);
    	boolean threeOn = isThreeWayOn(opFlags);
    	boolean reverse = isReverseMotorSwitch(opFlags);
		
		return new MicroModuleSettings(types, three, threeOn, reverse);
	}
	
	
	
	public static int getCurrentPosition(CommandInfo cmdInfo)
	{
    	// Byte 6 is the low byte and byte 7 the high byte. The scaling and rounding match
    	// getDuration.
    	int lowerByte = cmdInfo.getUserDataValue(6);
    	int upperByte = cmdInfo.getUserDataValue(7);
    	int timerByte = (upperByte << 8) | lowerByte;    		
    	return (int)Math.floor(0.0083333F * ((float)timerByte) +0.5F);
	}
    
	/**
	 * MicroSwitchTypeUnknown falls to the generic unknown string. A null type throws when the
	 * switch reads it.
	 */
	public static String getModeString(Context ctx, MicroSwitchType type)
	{
		String mode = "";
		switch(type)
		{
			case MicroSwitchTypeLatching: mode = ctx.getResources().getString(R.string.micro_latching);break;
			case MicroSwitchTypeDualMomentary: mode = ctx.getResources().getString(R.string.micro_dualmomentary);break;
			case MicroSwitchTypeSingleMomentary: mode = ctx.getResources().getString(R.string.micro_singlemomentary);break;
			default:mode = ctx.getResources().getString(R.string.unknown);break;
		}
		return mode;
	}
	
	/**
	 * Uses the same mapping as getModeString but returns the resource id instead of the resolved
	 * text.
	 */
	public static int getModeResource(MicroSwitchType type)
	{
		int mode = R.string.unknown;
		switch(type)
		{
			case MicroSwitchTypeLatching: mode = R.string.micro_latching;break;
			case MicroSwitchTypeDualMomentary: mode = R.string.micro_dualmomentary;break;
			case MicroSwitchTypeSingleMomentary: mode = R.string.micro_singlemomentary;break;
			default:mode = R.string.unknown;break;
		}
		return mode;
	}
	
	/**
	 * open and close map to the fast on and off commands. startUp and startDown map to the ramp
	 * start commands, and stop maps to the ramp stop.
	 */
	public static CommandInfo open(Device device)
	{
		return new CommandInfo(IxmelixCommand.TurnOnFast, device.ixmelixID);
	}
	
	public static CommandInfo close(Device device)
	{
		return new CommandInfo(IxmelixCommand.TurnOffFast, device.ixmelixID);
	}
	
	public static CommandInfo startUp(Device device)
	{
		return new CommandInfo(IxmelixCommand.StartBright, device.ixmelixID);
	}

	public static CommandInfo startDown(Device device)
	{
		return new CommandInfo(IxmelixCommand.StartDim, device.ixmelixID);
	}

	public static CommandInfo stop(Device device)
	{
		return new CommandInfo(IxmelixCommand.StopRamping, device.ixmelixID);
	}

	public static CommandInfo getExtendedProperties(Device device)
	{
		return new CommandInfo(IxmelixCommand.ExtendedGet, device.ixmelixID);
	}

	public static CommandInfo setOnDuration(Device device, int length)
	{
		// Clamps to 1..540 seconds before scaling, so 0 becomes 1 and 600 becomes 540. This keeps
		// the count within two bytes.
		if(length < 1)
			length = 1;
		else if(length > 540)
			length = 540;
		
		// Inverse of getDuration. For example, 2 seconds gives 2 / 0.0083333 + 0.5 ≈ 240.5, which
		// floors to 240 (0x00F0), and 540 gives 64800 (0xFD20).
		int runTimeValue = (int)Math.floor(((float)length)/0.0083333F + 0.5F);
		int upperByte= (runTimeValue >> 8) & 0xFF;
		int lowerByte = runTimeValue & 0xFF;
		// runTime only rebuilds the count for the console line below and is not sent.
		int runTime = (upperByte<<8) | lowerByte;    		
		System.out.println(String.format("High Byte: %02X, Low Byte: %02X, Run Time Bytes: %02X", upperByte, lowerByte, runTime));
		
		// The extended data is four hex bytes: 0x01, 0x10, then the count with the high byte
		// first, so 2 seconds becomes "011000F0".
		return new CommandInfo(IxmelixCommand.ExtendedSet, device.ixmelixID, String.format("%02X%02X%02X%02X", 0x01, 0x10, upperByte, lowerByte));
	}

	public static CommandInfo[] setSwitchType(Device device, MicroSwitchType switchType)
	{
		// Any type not listed returns null rather than an array, so callers must check for null
		// before sending.
		int tm = 0;
		switch(switchType)
			{
				case MicroSwitchTypeLatching: tm = 0x20; break;
				case MicroSwitchTypeSingleMomentary: tm = 0x1E; break;
				case MicroSwitchTypeDualMomentary: tm = 0x1F; break;
				default: return null;
			}
		CommandInfo[] cmdInfos= null;
		// Latching yields one element with code 0x20 and sleepMili 500. The momentary modes yield
		// 0x21 with sleepMili 250, followed by 0x1E or 0x1F with 500.
		if(switchType==MicroSwitchType.MicroSwitchTypeLatching){
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.SetOpFlagExtened, device.ixmelixID, String.format("%02X", tm));
			cmdInfo.sleepMili=500;
			cmdInfos = new CommandInfo[1];
			cmdInfos[0] = cmdInfo;
		}
		else{
			// momentary modes send 0x21 first, then the mode flag
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.SetOpFlagExtened, device.ixmelixID, String.format("%02X", 0x21));
			cmdInfo.sleepMili=250;
			CommandInfo cmdInfo1 = new CommandInfo(IxmelixCommand.SetOpFlagExtened, device.ixmelixID, String.format("%02X", tm));
			cmdInfo1.sleepMili=500;
			cmdInfos = new CommandInfo[2];
			cmdInfos[0] = cmdInfo;
			cmdInfos[1] = cmdInfo1;
		}
		return cmdInfos;
	}

	public static CommandInfo setShutterDirection(Device device, boolean shutterDirection)
	{
		// true sends 0x25 and false sends 0x24, the same codes setReverseMotor uses.
		int tm = (shutterDirection)? 0x25: 0x24;
		return new CommandInfo(IxmelixCommand.SetOpFlagExtened, device.ixmelixID, String.format("%02X", tm));
	}
	
	public static CommandInfo setThreeWay(Device device, boolean threeWay)
	{
		// true sends 0x22 and false sends 0x23.
		int tm = (threeWay)? 0x22: 0x23;
		return new CommandInfo(IxmelixCommand.SetOpFlagExtened, device.ixmelixID, String.format("%02X", tm));
	}
	
	
	
	public static CommandInfo setReverseMotor(Device device, boolean reverse)
	{
		int tm = (reverse)? 0x25: 0x24;
		return new CommandInfo(IxmelixCommand.SetOpFlagExtened, device.ixmelixID, String.format("%02X", tm));
	}
	
	public static CommandInfo setErrorBlink(Device device, boolean blinkOnError)
	{
		// true sends 0x15 and false sends 0x14.
		int tm = (blinkOnError)? 0x15: 0x14;
		return new CommandInfo(IxmelixCommand.SetOpFlagExtened, device.ixmelixID, String.format("%02X", tm));
	}
	
	public static CommandInfo setResumeDim(Device device, boolean resumeDim)
	{
		// Here the pairing runs the other way: true sends 0x04 and false sends 0x05.
		int tm = (resumeDim)? 0x04: 0x05;
		return new CommandInfo(IxmelixCommand.SetOpFlagExtened, device.ixmelixID, String.format("%02X", tm));
	}	
}
