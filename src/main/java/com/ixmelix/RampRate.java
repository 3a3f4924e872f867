/*
 * Turns ramp-rate codes into display text using two parallel 32-entry tables, one long ("2
 * Seconds") and one short ("2.0 s"), both indexed by the code. From code 1 upward the ramps run
 * from longest to shortest, while code 0 reads 2 seconds. Both lookups clamp any code outside
 * 0..31 to the final entry.
 */
package com.ixmelix;

public class RampRate
{
	/**
	 * 0x1F is 31, the last index in both tables.
	 */
	public final static int DEFAULT_RAMP_RATE = 0x1F;	// default to 0.1 seconds

	public static String RampRates[] =
	{
		"2 Seconds",
		"8 Minutes",
		"7 Minutes",
		"6 Minutes",
		"5 Minutes",
		"4.5 Minutes",
		"4 Minutes",
		"3.5 Minutes",
		"3 Minutes",
		"2.5 Minutes",
		"2 Minutes",
		"1.5 Minutes",
		"1 Minutes",
		"50 Seconds",
		"40 Seconds",
		"40 Seconds",
		"35 Seconds",
		"30 Seconds",
		"30 Seconds",
		"30 Seconds",
		"25 Seconds",
		"25 Seconds",
		"20 Seconds",
		"20 Seconds",
		"10 Seconds",
		"5 Seconds",
		"5 Seconds",
		"2 Seconds",
		"0.5 Seconds",
		"0.5 Seconds",
		"0.1 Seconds",
		"0.1 Seconds",
	};

	private static String ShortRampRates[] =
	{
		"2.0 s",
		"8.0 m",
		"7.0 m",
		"6.0 m",
		"5.0 m",
		"4.5 m",
		"4.0 m",
		"3.5 m",
		"3.0 m",
		"2.5 m",
		"2.0 m",
		"1.5 m",
		"1.0 m",
		"50.0 s",
		"40.0 s",
		"40.0 s",
		"35.0 s",
		"30.0 s",
		"30.0 s",
		"30.0 s",
		"25.0 s",
		"25.0 s",
		"20.0 s",
		"20.0 s",
		"10.0 s",
		"5.0 s",
		"5.0 s",
		"2.0 s",
		"0.5 s",
		"0.5 s",
		"0.1 s",
		"0.1 s",
	};

	public static String getRampRateString(int rate)
	{
		// Out-of-range codes fall through to the last entry, so getRampRateString(40) and
		// getRampRateString(-1) both return "0.1 Seconds".
		return (rate < RampRates.length && rate >= 0) ? RampRates[rate] : RampRates[RampRates.length - 1];
	}

	public static String getShortRampRateString(int rate)
	{
		return (rate < ShortRampRates.length && rate >= 0) ? ShortRampRates[rate] : ShortRampRates[ShortRampRates.length - 1];
	}
}
