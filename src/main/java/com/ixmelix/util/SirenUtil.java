/*
 * Decodes a siren status integer. Bit 6 means armed home, bit 7 means armed away, and the low six
 * bits hold a countdown from 0 to 63. The arming tests need an armed bit plus a non-zero
 * countdown, so isArmed is also true while arming.
 */
package com.ixmelix.util;

public class SirenUtil {
	
	public static class SirenStatus {
		
		private static final int bitMaskArmedHome = 1 << 6;
		private static final int bitMaskArmedAway = 1 << 7;
		private static final int bitMaskDuration0 = 1;
		private static final int bitMaskDuration1 = 2;
		private static final int bitMaskDuration2 = 4;
		private static final int bitMaskDuration3 = 8;
		private static final int bitMaskDuration4 = 16;
		private static final int bitMaskDuration5 = 32;
		private static final int bitMaskCountdown = 63;
		
		public static boolean isDisarmed(int var) {
			return ((var & bitMaskArmedHome) != bitMaskArmedHome && (var & bitMaskArmedAway) != bitMaskArmedAway);
		}
		public static boolean isArmedHome(int var) {
			return (var & bitMaskArmedHome) == bitMaskArmedHome;
		}
		public static boolean isArmed(int var) {
			return isArmedHome(var) || isArmedAway(var);
		}
		public static boolean isArmedAway(int var) {
			return (var & bitMaskArmedAway) == bitMaskArmedAway;
		}
		public static boolean isArming(int var) {
			// For example, 0x45 (64 + 5) is armed home and arming home with a countdown of 5,
			// while 0x40 is armed home but not arming.
			return (var & bitMaskCountdown) > 0 && ((var & bitMaskArmedHome) == bitMaskArmedHome  || (var & bitMaskArmedAway) == bitMaskArmedAway);
		}
		public static boolean isArmingHome(int var) {
			return  (var & bitMaskCountdown) > 0 && (var & bitMaskArmedHome) == bitMaskArmedHome;
		}
		public static boolean isArmingAway(int var) {
			return    (var & bitMaskCountdown) > 0 && (var & bitMaskArmedAway) == bitMaskArmedAway;
		}
		public static int getCountdown(int var) {
			return (var & bitMaskCountdown);
		}
	}
}
