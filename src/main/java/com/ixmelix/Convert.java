package com.ixmelix;

public class Convert {
	/**
	 * An Insteon on-level (0 to 255) as a rounded percentage.
	 */
	public static int getOnLevelPercent(int onLevel) {
		// The multiply is done in int before the float divide; 128 gives 50.2, rounded to 50.
		return (int) Math.floor((onLevel * 100 / 255f) + .5);
	}
}
