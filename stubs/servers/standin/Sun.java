// Stands in for the cloud service's solar calculation (and the hub's sun table): sunrise and sunset
// from latitude and longitude with the standard sunrise equation.
package standin;

import java.util.Calendar;
import java.util.TimeZone;

public class Sun {
	/**
	 * Returns {sunrise, sunset} in minutes after local midnight for the given date, where local time
	 * is UTC + offsetHours (longitude east positive). Polar day or night gives 00:00 and 24:00 (or
	 * the same minute twice).
	 */
	public static int[] times(double latitude, double longitude, double offsetHours, int year, int month, int day) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day);
		long dayIndex = c.getTimeInMillis() / 86400000L - 10957; // days since 2000-01-01
		double mean = dayIndex + 0.0008 - longitude / 360;
		double m = Math.toRadians((357.5291 + 0.98560028 * mean) % 360);
		double center = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
		double lambda = Math.toRadians((Math.toDegrees(m) + center + 180 + 102.9372) % 360);
		double transit = mean + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
		double declination = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.44)));
		double phi = Math.toRadians(latitude);
		double cosHour = (Math.sin(Math.toRadians(-0.83)) - Math.sin(phi) * Math.sin(declination))
				/ (Math.cos(phi) * Math.cos(declination));
		double hour = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHour))));
		double noon = 720 + (transit - dayIndex) * 1440 + offsetHours * 60;
		int rise = (int) Math.round(noon - hour / 360 * 1440);
		int set = (int) Math.round(noon + hour / 360 * 1440);
		return new int[] { Math.max(0, rise), Math.min(1440, set) };
	}
}
