/*
 * Fetches the hub's monthly sunrise/sunset table and derives today's times from it.
 * getHubSunriseSunsetTable asks hubs with hubType above 1 through a command and scrapes the
 * sun.htm page of the others. getDayHubSunRiseSunset interpolates between the current and next
 * month's entries by day of month, while getMonthHubSunRiseSunset returns one raw entry. Times
 * travel as strings in SunriseSunsetPair and are parsed and reformatted only for the daily value.
 */
package com.ixmelix.util;

import com.ixmelix.CommException;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.hub2.command.SmartLincCommandFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HubSunRiseSunSetUtil
{

    /**
     * Times are kept as text, exactly as read or formatted, and hold the labels Sunrise and Sunset
     * until set. Within this class, isDST is read only by the daily interpolation.
     */
    public static class SunriseSunsetPair {
        protected String sunrise = "Sunrise";
        protected String sunset = "Sunset";
        protected boolean fromHub = false;
        protected boolean isDST = false;
        @Override
        public String toString()
        {
            return "Sunrise: " + sunrise + " Sunset: " + sunset;
        }

        public String
        getSunrise()
        {
            return sunrise;
        }

        public void
        setSunrise(String sunrise)
        {
            this.sunrise = sunrise;
        }

        public String
        getSunset()
        {
            return sunset;
        }

        public void
        setSunset(String sunset)
        {
            this.sunset = sunset;
        }

        public void
        setDST(boolean enabled) { isDST = enabled; }

        public boolean isFromHub() {
            return fromHub;
        }

        public void setFromHub(boolean fromHub) {
            this.fromHub = fromHub;
        }

    }

    public static SunriseSunsetPair
    getDayHubSunRiseSunset(House house)
            throws CommException
    {
        // Calendar.MONTH is 0-based, with January as 0, and is used directly as the table index.
        int curMonth = GregorianCalendar.getInstance().get(GregorianCalendar.MONTH);
        return getDayHubSunRiseSunset(house, curMonth);
    }

    public static SunriseSunsetPair
    getDayHubSunRiseSunset(House house, int curMonth)
            throws CommException
    {
        // A null table gives null. curMonth must be a valid index; the next month wraps from 11 to
        // 0, so December interpolates toward January.
        ArrayList<SunriseSunsetPair> sunsetPairs = getHubSunriseSunsetTable(house);

        if (sunsetPairs == null)
            return null;

        Calendar gc = GregorianCalendar.getInstance();
        SunriseSunsetPair cur = sunsetPairs.get(curMonth);
        SunriseSunsetPair next = sunsetPairs.get((curMonth+1>11) ? 0 : curMonth+1);
        DateFormat inputFormat;

        // Hubs with hubType above 1 give times with no AM/PM marker; for the others the marker
        // follows the minutes directly, matching the pattern hh:mma.
        if (house.hubType > 1)
            inputFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
        else
            inputFormat = new SimpleDateFormat("hh:mma", Locale.getDefault());

        DateFormat outputFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

        int dstOffset = 0;
        // Only the current month's DST flag is used, and it shifts both times by one hour
        // (3,600,000 ms).
        if (cur.isDST) {
            dstOffset = 3600000;
        }

        try {
            Date curSunrise = inputFormat.parse(cur.sunrise);
            Date curSunset = inputFormat.parse(cur.sunset);
            Date nextSunrise = inputFormat.parse(next.sunrise);
            Date nextSunset = inputFormat.parse(next.sunset);

            long sunriseDelta = nextSunrise.getTime() - curSunrise.getTime();
            long sunsetDelta = nextSunset.getTime() - curSunset.getTime();

            int maxDays = gc.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
            int nowDay = gc.get(GregorianCalendar.DAY_OF_MONTH);

            // sunriseDelta/maxDays is long division, so the daily step is truncated to whole
            // milliseconds before widening. Example: a 30-minute shift (1,800,000 ms) over 31 days
            // gives 58,064 ms per day, and on day 15 sunrise moves 870,960 ms, about 14.5 minutes.
            double dailyDeltaSunrise = sunriseDelta/maxDays;
            double dailyDeltaSunset = sunsetDelta/maxDays;

            // nowDay starts at 1, so day 1 already adds one step and the last day adds close to
            // the whole monthly shift.
            curSunrise.setTime((long) (curSunrise.getTime() + (nowDay * dailyDeltaSunrise) + dstOffset));
            curSunset.setTime((long) (curSunset.getTime() + (nowDay * dailyDeltaSunset) + dstOffset));

            SunriseSunsetPair todaysPair = new SunriseSunsetPair();
            todaysPair.sunrise = outputFormat.format(curSunrise);
            todaysPair.sunset = outputFormat.format(curSunset);
            todaysPair.fromHub = true;
            return todaysPair;

        } catch (Exception e) {
            // Any parse or format error falls back to the month's raw table entry, unformatted and
            // without the DST shift.
            return sunsetPairs.get(curMonth);
        }

    }

    public static SunriseSunsetPair
    getMonthHubSunRiseSunset(House house, int month)
            throws CommException
    {
        ArrayList<SunriseSunsetPair> sunsetPairs = getHubSunriseSunsetTable(house);
        SunriseSunsetPair pair = null;

        // Gives null when the table is null or too short for month; the entry is returned raw,
        // with no interpolation or DST shift.
        if (sunsetPairs != null && sunsetPairs.size() > month)
        {
            pair = sunsetPairs.get(month);
        }

        return pair;
    }

    public static ArrayList<SunriseSunsetPair>
    getHubSunriseSunsetTable(House house)
            throws CommException
    {
        ArrayList<SunriseSunsetPair> sunsetPairs;

        // Hub types above 1 answer via commands
        if (house.hubType > 1)
            sunsetPairs = SmartLincCommandFactory.getHubSunriseSunsetTable(house);
        else {
            // Else use the data scraper
            sunsetPairs = new ArrayList<SunriseSunsetPair>();

            String script = SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication,
                                                              "sun.htm", 2, 5000);

            // The DST setting is the quoted value after the DST select marker; only "1", compared
            // ignoring case, counts as enabled.
            String dstData = SmartLincManager.extractData(script, "<SELECT id='DST'", "== i)");
            String isDST = SmartLincManager.extractData(dstData, "('", "'");
            boolean isDstEnabled = (isDST.compareToIgnoreCase("1") == 0);

            String sunData = SmartLincManager.extractData(script, "<table><tr class='cb'><td>", "</td></tr></table");
            // Always builds 12 entries, reading month i from the inputs tagged R and S with index
            // i. Month 0's sunrise is the value just before id='R0'. Later sunrises are cut
            // between id='R(i-1)' and id='R(i)', then the value attribute is taken. Sunsets are
            // cut between id='S(i-1)' and id='S(i)', with month 0 starting after id='R11'.
            // Example: i=3 reads between R2 and R3, and between S2 and S3.
            for (int i=0; i<12; i++)
            {
                String sunrise = "";
                if (i == 0) {
                    sunrise = SmartLincManager.extractData(sunData, "class='cb'value='", "' id='R0'");
                }
                else {
                    String lsunrise = String.format("id='R%d'", i-1);
                    String hsunrise = String.format("id='R%d'", i);
                    sunrise = SmartLincManager.extractData(sunData, lsunrise, hsunrise);
                    sunrise = SmartLincManager.extractData(sunrise, "class='cb'value='", "'");
                }

                String lsunset = String.format("id='S%d'", i-1);
                if (i == 0)
                    lsunset = "id='R11'";
                String hsunset = String.format("id='S%d'", i);
                String sunset = SmartLincManager.extractData(sunData, lsunset, hsunset);
                sunset = SmartLincManager.extractData(sunset, "class='cb'value='", "'");

                SunriseSunsetPair pair = new SunriseSunsetPair();
                pair.sunrise = sunrise;
                pair.sunset = sunset;
                pair.fromHub = true;
                // Every month gets the same page-wide DST flag.
                if (isDstEnabled)
                    pair.isDST = true;
                else
                    pair.isDST = false;

                sunsetPairs.add(pair);
            }
        }

        return sunsetPairs;
    }



}
