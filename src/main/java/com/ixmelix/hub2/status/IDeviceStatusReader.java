package com.ixmelix.hub2.status;

import android.util.Pair;

import com.ixmelix.CommException;
import com.ixmelix.DeviceStatus.DeviceStatusItem;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Interface class for the Hub2 status querying
 */

public interface IDeviceStatusReader {

    /* Page and group item presets */
    int MAX_PAGES = 16;
    /**
     * Pages and items per page are both 16, so one page spans 16 consecutive groups and a
     * page/index pair maps to a single group number.
     */
    int MAX_ITEMS_PER_PAGE = 16;

    /* BXML status flags */
    int ACTIVE_FLAG = 1;
    /**
     * Flags are single bits and combine by OR; ON and OFF are separate bits, so a value can carry
     * both, either or neither.
     */
    int ON_FLAG = 2;
    int OFF_FLAG = 4;
    /**
     * An entry counts as occupied only when this bit is set; the status reader ignores entries
     * without it.
     */
    int USED_FLAG = 16;
    int ALERT_FLAG = 32;

    /**
     * Base URI for HTTP requests
     */
    void setBaseUri(String baseUri);

    /**
     * Basic authentication key value for HTTP requests
     */
    void setAutho(String autho);

    /**
     * Reset reader state
     */
    void reset();

    /**
     * Read status of all flagged devices and store status information
     * @param list list of devices which need status info
     */
    boolean readStatus(ArrayList<DeviceStatusItem> list) throws
            ParserConfigurationException,
            SAXException,
            IOException,
            CommException;

    /**
     * Read status of a device at a specified page and index
     */
    DeviceStatusItem readAt(int page, int index) throws
            ParserConfigurationException,
            SAXException,
            IOException,
            CommException;

    /**
     * Find the next available entry in the B entry array
     */
    Pair<Integer, Integer> findNextAvailableEntry() throws
            ParserConfigurationException,
            SAXException,
            IOException,
            CommException;
}
