package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * g_sun reply: sunrise and sunset times, each a '-'-separated list
 */
public class Hub2SunsetSunriseResponse extends Hub2Response {
    /**
     * Each field is one string; split it on '-' to get the separate times.
     */
    private String sunrise;
    private String sunset;

    public String getSunrise() {
        return sunrise;
    }

    public String getSunset() {
        return sunset;
    }
}
