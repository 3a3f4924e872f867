/*
 * Reads device status from the hub by sending ListBXML and GetBXML commands through the shared
 * PubNubHelper and decoding the B entries that come back. readStatus turns each device into one or
 * more dotted addresses and pages through ListBXML batches from slot 1 to find each address's flag
 * value and slot. It then applies per-type rules through updateDeviceStatusItem to set status,
 * alert, used, page and index on the caller's items. readAt fetches one slot by page and index,
 * and findNextAvailableEntry walks the same batches to find the first free slot. Slots are 1-based
 * and map to 16-slot pages through pageFromGroup, indexFromGroup and groupFromPage.
 */
package com.ixmelix.hub2.status;

import android.util.Log;
import android.util.Pair;

import com.ixmelix.CommException;
import com.ixmelix.DeviceStatus.DeviceStatusItem;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.response.Hub2GetBXMLResponse;
import com.ixmelix.hub2.bean.response.Hub2ListBXMLResponse;
import com.ixmelix.hub2.services.IFHMessageFactory;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.hub2.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Keeps no state between calls: the base URI, authorization and reset hooks do nothing, and each
 * read builds its own maps and sends its requests synchronously.
 */
public class IFHHubTwoDeviceStatusReader implements IDeviceStatusReader {

    private static final String TAG = "IFHHubTwoDeviceStatusReader";

    /**
     * One decoded B entry: val holds the flag bits, grp the entry's slot number in the hub's list,
     * and id the eight hex digits of the address with its dots removed. In readStatus a
     * placeholder with val 0 marks an address that has not been found.
     */
    private static class QueryItem {
        private int val;
        private int grp;
        private String id;

        public QueryItem(int val, int grp) {
            this.val = val;
            this.grp = grp;
        }

        public QueryItem(String id, int val, int grp) {
            this.val = val;
            this.grp = grp;
            this.id = id;
        }

        public int getVal() {
            return val;
        }

        public void setVal(int val) {
            this.val = val;
        }

        public int getGrp() {
            return grp;
        }

        public void setGrp(int grp) {
            this.grp = grp;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    @Override
    public void setBaseUri(String baseUri) {
        /* Do nothing */
    }

    @Override
    public void setAutho(String autho) {
        /* Do nothing */
    }

    @Override
    public void reset() {
        /* Do nothing */
    }

    /**
     * Returns false only for a null list. Otherwise it returns true even when some addresses were
     * never found; items whose groups are all missing or fail the flag checks stay PENDING.
     */
    @Override
    public boolean readStatus(ArrayList<DeviceStatusItem> items)
            throws ParserConfigurationException, SAXException, IOException, CommException {
        Log.i(TAG, "readStatus");
        boolean retval = false;

        if (items == null) {
            return false;
        }

        /* Dictionary to store the results of querying each device address type */
        Map<String, QueryItem> queryBIDs = new HashMap<>();
        // Holds entries seen while searching for another address, keyed by dotless id, so a later
        // address that was already seen is answered without more requests. Only the first copy of
        // an id is kept.
        Map<String, QueryItem> cache = new HashMap<>();

        // for all devices in the list collect the B entry IDs that need to be queried for their device type
        for (DeviceStatusItem item : items) {
            // Every item starts as PENDING, so one whose groups never match keeps that status
            // after the second pass.
            item.status = DeviceStatusItem.DeviceStatus.PENDING;

            // Each type needs a fixed set of groups; for example, a smoke sensor at address
            // 0x1A2B3C queries 1A.2B.3C.01 through 1A.2B.3C.05. Items that share an address and
            // group share one map key, so that key is searched for once. Values start as
            // QueryItem(0, 0), which updateDeviceStatusItem treats as not found.
            switch(item.deviceType) {
                case OPEN_CLOSE: {
                    // Open/Close Sensor:
                    queryBIDs.put(formatAddress(item.device, 1), new QueryItem(0, 0));
                    queryBIDs.put(formatAddress(item.device, 2), new QueryItem(0 ,0));
                    break;
                }

                case LEAK: {
                    // Leak Sensor:
                    queryBIDs.put(formatAddress(item.device, 1), new QueryItem(0 ,0));
                    queryBIDs.put(formatAddress(item.device, 2), new QueryItem(0 ,0));
                    queryBIDs.put(formatAddress(item.device, 4), new QueryItem(0 ,0));
                    break;
                }

                case DOOR: {
                    // Door sensor
                    queryBIDs.put(formatAddress(item.device, 1), new QueryItem(0 ,0));
                    queryBIDs.put(formatAddress(item.device, 2), new QueryItem(0 ,0));
                    queryBIDs.put(formatAddress(item.device, 4), new QueryItem(0 ,0));
                    break;
                }

                case SMOKE: {
                    // smoke sensor
                    queryBIDs.put(formatAddress(item.device, 1), new QueryItem(0 ,0));
                    queryBIDs.put(formatAddress(item.device, 2), new QueryItem(0 ,0));
                    queryBIDs.put(formatAddress(item.device, 3), new QueryItem(0 ,0));
                    queryBIDs.put(formatAddress(item.device, 4), new QueryItem(0 ,0));
                    queryBIDs.put(formatAddress(item.device, 5), new QueryItem(0 ,0));
                    break;
                }

                case MOTION: {
                    // motion sensor
                    queryBIDs.put(formatAddress(item.device, 1), new QueryItem(0 ,0));
                    break;
                }

                default: {
                    // pick the specified group for all others
                    queryBIDs.put(formatAddress(item.device, item.group), new QueryItem(0 ,0));
                    break;
                }
            }
        }

        // Keys are copied into a list and visited in HashMap order, so that order decides which
        // addresses end up answered from the cache.
        List<String> keys = new ArrayList<>(queryBIDs.keySet());

        for (String queryBID : keys) {
            int listBStartGroup = 1;
            // The loop continues only while a batch is full at 15 entries; a shorter batch is
            // taken as the end of the list. Each full batch moves the start slot forward by 15,
            // e.g. 1, 16, 31.
            int bMessageCount = 0;
            boolean found = false;
            int count = 0;
            // Caps the requests for one address at 20. This also ends the loop when a null
            // response leaves bMessageCount at 15 and the start slot unchanged, which would
            // otherwise repeat the same request.
            int maxCount = 20;

            /* Handle previous cached values and skip any querying */
            String cachedBID = queryBID.replace(".", "");
            // cachedBID is the address without dots, the same form as an entry id; for example,
            // 1A.2B.3C.02 becomes 1A2B3C02.
            if (cache.containsKey(cachedBID) && cache.get(cachedBID) != null) {
                queryBIDs.put(queryBID, cache.get(cachedBID));
                continue;
            }

            do {
                Map<String, String> dict = IFHMessageFactory.listBXMLMessageWithStartingGoup(listBStartGroup);
                /* Retrieve the device by performing a BXML query command */
                Hub2Command hub2Cmd = new Hub2Command(Hub2Command.Cmd.ListBXML, dict);

                // count goes up before the send, so null responses also count toward maxCount.
                count++;
                Hub2ListBXMLResponse response = (Hub2ListBXMLResponse) PubNubHelper.getInstance().sendSync(hub2Cmd);

                if (response != null) {
                    // Tn is the hex count of entries in this batch. An absent, empty or literal
                    // "null" value leaves the previous count in place, which is 0 on the first
                    // request and so ends the loop.
                    if (response.getTn() != null && !"".equals(response.getTn()) && !"null".equals(response.getTn())) {
                        bMessageCount = Integer.parseInt(response.getTn(), 16);
                    }

                    String strBItems = response.getP();
                    // A payload shorter than six characters is skipped, and the start slot does
                    // not move.
                    if (!StringUtil.isEmpty(strBItems) && strBItems.length() >= 6) {
                        // unpack this mess
                        List<QueryItem> bItems = unpackBEntrieFromPayload(strBItems);
                        // match the entries returned to the addresses we want
                        for (QueryItem bItem: bItems) {
                            // Only the first entry with this id is taken. Later duplicates and all
                            // other ids fall through to the cache.
                            if (queryBID.replace(".", "").equals(bItem.getId()) && !found) {
                                queryBIDs.put(queryBID, new QueryItem(bItem.getVal(), bItem.getGrp()));
                                found = true;
                            } else {
                                /* Store any possible items into the cache */
                                if (!cache.containsKey(bItem.getId()) || cache.get(bItem.getId()) == null) {
                                    cache.put(bItem.getId(), new QueryItem(bItem.getVal(), bItem.getGrp()));
                                }
                            }
                        }

                        // increment the index of the bentrie that we are starting at
                        listBStartGroup += bMessageCount;
                    }
                }
            } while (bMessageCount == 15 && !found && count < maxCount);
        }

        // for all items examine the retrieved values of the queried groups and set their status

        for (DeviceStatusItem item : items) {

            // Groups are tried in a fixed order per type. Each call overwrites item.flags with
            // that group's value even when it returns false, so item.flags ends as the value of
            // the last group tried.
            switch (item.deviceType) {
                case OPEN_CLOSE: {
                    // Open/Close Sensor
                    if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 2), true)) {
                        // A used and active group 2 forces OFF, replacing whatever its flags
                        // decoded to. Otherwise group 1 sets the status from its own flags,
                        // without the active requirement.
                        item.status = DeviceStatusItem.DeviceStatus.OFF;
                    } else {
                        // no on/off logic for open/close sensor
                        if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 1), false)) {

                        }
                    }
                    break;
                }
                case LEAK: {
                    // LEAK Sensor
                    if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 1), true)) {
                        // An active group 1 means OFF and an active group 2 means ON, whatever
                        // their own ON and OFF bits say.
                        item.status = DeviceStatusItem.DeviceStatus.OFF;
                    } else if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 2), true)) {
                        item.status = DeviceStatusItem.DeviceStatus.ON;
                    } else if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 4), false)) {
                        // for leak sensor use the 4th group as the on/off toggle
                        if (item.status == DeviceStatusItem.DeviceStatus.ON) {
                            // Group 4 is read with inverted sense: a decoded ON becomes OFF and
                            // OFF becomes ON, while PENDING stays.
                            item.status = DeviceStatusItem.DeviceStatus.OFF;

                        } else if (item.status == DeviceStatusItem.DeviceStatus.OFF) {
                            item.status = DeviceStatusItem.DeviceStatus.ON;
                        }
                    }
                    break;
                }

                case DOOR: {
                    // Window/Door Sensor
                    if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 2), true)) {
                        // Applies the same group 2 override as the open/close sensor. Groups 1 and
                        // 4 are then tried in turn and keep the status their flags decode to.
                        item.status = DeviceStatusItem.DeviceStatus.OFF;
                    } else if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 1), true)) {

                    } else if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 4), false)) {

                    }
                    break;
                }

                case SMOKE: {
                    // Groups 1, 2 and 4, when used and active, keep their decoded status. Groups 3
                    // and 5 are inverted in the same way as the leak sensor's group 4.
                    if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 1), true) ||
                        updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 2), true)) {

                    } else if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 3), true)) {
                        if (item.status == DeviceStatusItem.DeviceStatus.ON) {
                            item.status = DeviceStatusItem.DeviceStatus.OFF;

                        } else if (item.status == DeviceStatusItem.DeviceStatus.OFF) {
                            item.status = DeviceStatusItem.DeviceStatus.ON;
                        }

                    } else if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 4), true)) {

                    } else if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 5), false)) {
                        // for smoke sensor use the 5th group as the on/off toggle
                        if (item.status == DeviceStatusItem.DeviceStatus.ON) {
                            item.status = DeviceStatusItem.DeviceStatus.OFF;

                        } else if (item.status == DeviceStatusItem.DeviceStatus.OFF) {
                            item.status = DeviceStatusItem.DeviceStatus.ON;
                        }
                    } else {
                        // nothing matched, fall back to the window/door sensor groups
                        if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 2), true)) {
                            // A matching group 2 forces OFF here. Group 4 is tried again without
                            // the active requirement.
                            item.status = DeviceStatusItem.DeviceStatus.OFF;
                        } else if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 1), true)) {

                        } else if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 4), false)) {

                        }
                    }
                    break;
                }

                // Uses group 1 without the active requirement, so a used entry alone sets the
                // status.
                case MOTION: {
                    // Motion Sensor
                    if (updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, 1), false)) {

                    }
                    break;
                }

                // Other types look up the single group stored on the item.
                default: {
                    // pick the specified group
                    updateDeviceStatusItem(item, queryBIDs, formatAddress(item.device, item.group), false);
                    break;
                }
            }
        }

        retval = true;
        return retval;
    }

    /**
     * Applies one looked-up address to the item. It matches only when the key is present, the
     * value is nonzero, USED is set and, if requireFamActive, ACTIVE is set. On a match it fills
     * page, index, status, alert, used and group and returns true. item.flags is written before
     * these checks.
     */
    private boolean updateDeviceStatusItem(DeviceStatusItem item, Map<String, QueryItem> dict, String ID, boolean requireFamActive) {
        boolean retval = false;

        if (dict.containsKey(ID) && dict.get(ID) != null ) {
            QueryItem bDict = dict.get(ID);

            int flags = bDict.getVal();

            Log.w("Hub2 Status", ID + " , " + bDict.getVal() + " , " + bDict.getGrp());

            item.flags = flags;

            // A zero value is the placeholder for an address that was not found.
            if (flags != 0) {
                // Example: flags 0x13 (USED 16, ON 2, ACTIVE 1) decode to ON, while 0x16 has both
                // ON and OFF set and decodes to PENDING.
                if ((flags & USED_FLAG) != 0) {
                    if (!requireFamActive || (flags & ACTIVE_FLAG) != 0) {
                        // Page and index come from the entry's slot number, not from the address;
                        // for example, slot 19 gives page 2, index 3.
                        item.page = pageFromGroup(bDict.getGrp());
                        item.index = indexFromGroup(bDict.getGrp());

                        // set the status here from the flag value
                        if(((flags & ON_FLAG) != 0) && ((flags & OFF_FLAG) == 0)) {
                            // this is ON
                            item.status = DeviceStatusItem.DeviceStatus.ON;
                        } else if (((flags & OFF_FLAG) != 0) && ((flags & ON_FLAG) == 0)) {
                            // this is OFF
                            item.status = DeviceStatusItem.DeviceStatus.OFF;
                        } else if (((flags & ON_FLAG) == 0) && ((flags & OFF_FLAG) == 0)) {
                            // neither ON nor OFF is set
                            item.status = DeviceStatusItem.DeviceStatus.PENDING;
                        } else {
                            // both ON and OFF are set
                            item.status = DeviceStatusItem.DeviceStatus.PENDING;
                        }

                        // alert status
                        item.isAlert = (flags & ALERT_FLAG) != 0;
                        // isUsed is always true here because USED was checked above. The group is
                        // then read from the last two hex digits of the key; for example,
                        // 1A.2B.3C.05 gives 5.
                        item.isUsed = (flags & USED_FLAG) != 0;

                        // parse the group here
                        item.group = Integer.parseInt(ID.substring(9), 16);

                        retval = true;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Inverse of pageFromGroup and indexFromGroup for a 1-based index: page 2, index 3 gives (2 -
     * 1) * 16 + 3 = 19. A page of 0 or less is treated as page 1, and the index is used unchanged.
     */
    private int groupFromPage(int page, int index) {
        // zero based pages
        if (page <= 0) {
            page = 1;
        }

        return ((page - 1) * MAX_ITEMS_PER_PAGE) + index;
    }

    /**
     * Sends GetBXML for one slot and waits for the reply. The slot is sent as four uppercase hex
     * digits, so 19 becomes 0013.
     */
    private Hub2GetBXMLResponse synchronousBXMLQueryForGroup(int group) {
        Hub2GetBXMLResponse ret = null;

        // perform the BXML query command
        Map<String, String> dict = new HashMap<>();
        dict.put("grp", String.format("%04X", group));
        Hub2Command hub2Cmd = new Hub2Command(Hub2Command.Cmd.GetBXML, dict);

        Object oResult = PubNubHelper.getInstance().sendSync(hub2Cmd);
        ret = (Hub2GetBXMLResponse) oResult;
        return ret;
    }

    /**
     * Reads one slot directly. The entry id must look like AA.BB.CC.GG, with eleven characters and
     * dots at positions 2, 5 and 8, or null is returned. Status is decoded without checking USED
     * or ACTIVE.
     */
    @Override
    public DeviceStatusItem readAt(int page, int index) throws ParserConfigurationException, SAXException, IOException, CommException  {
        Log.i(TAG, "readAt");
        Hub2GetBXMLResponse result = synchronousBXMLQueryForGroup(groupFromPage(page, index));

        /* This particular item needs to be validated for type and length conditions */
        String bID = result.getId();
        // The value is parsed as hex before the id is checked, so a value that is not hex throws
        // NumberFormatException even when the id is malformed.
        int value = Integer.parseInt(result.getVal(), 16);
        DeviceStatusItem retItm = null;

        boolean bIDValid = false;

        // check that the format of the BID is correct
        if (bID.length() == 11) {
            if (( bID.charAt(2) == '.' ) && ( bID.charAt(5) == '.' ) && ( bID.charAt(8) == '.' )) {
                bIDValid = true;
            }
        }

        // check that the BID is even valid
        if (bIDValid) {
            String oID1 = bID.substring(0, 2), oID2 = bID.substring(3, 5), oID3 = bID.substring(6, 8), oID4 = bID.substring(9, 11);

            int o1 = Integer.parseInt(oID1, 16),
                o2 = Integer.parseInt(oID2, 16),
                o3 = Integer.parseInt(oID3, 16),
                o4 = Integer.parseInt(oID4, 16);

            // The first three octets rebuild the 24-bit device address and the fourth is the
            // group. For example, 1A.2B.3C.04 gives address 0x1A2B3C and group 4, reversing
            // formatAddress.
            retItm = new DeviceStatusItem((o1 << 16) | (o2 << 8) | o3, o4);
            int flags = value;

            // set the status here from the flag value
            if(((flags & ON_FLAG) != 0) && ((flags & OFF_FLAG) == 0)) {
                // this is ON
                retItm.status = DeviceStatusItem.DeviceStatus.ON;
            } else if (((flags & OFF_FLAG) != 0) && ((flags & ON_FLAG) == 0)) {
                // this is OFF
                retItm.status = DeviceStatusItem.DeviceStatus.OFF;
            } else if (((flags & ON_FLAG) == 0) && ((flags & OFF_FLAG) == 0)) {
                // neither ON nor OFF is set
                retItm.status = DeviceStatusItem.DeviceStatus.PENDING;
            } else {
                // both ON and OFF are set
                retItm.status = DeviceStatusItem.DeviceStatus.PENDING;
            }

            // alert status
            retItm.flags = flags;
            retItm.isAlert = (flags & ALERT_FLAG) != 0;
            retItm.isUsed = (flags & USED_FLAG) != 0;
            // Page and index are stored as passed in, so a page of 0 stays 0 here even though the
            // query used page 1.
            retItm.page = page;
            retItm.index = index;
        }

        return retItm;
    }

    /**
     * Find the next free entry in the B entry BXML array
     */
    @Override
    public Pair<Integer, Integer> findNextAvailableEntry() throws ParserConfigurationException, SAXException, IOException, CommException {
        Log.i(TAG, "findNextAvailableEntry");
        Pair<Integer, Integer> ret = null;
        // Scans the list in batches from slot 1. The gap search compares each entry's slot with
        // its expected position, so it depends on entries arriving in ascending slot order.
        int listBStartGroup = 1;

        boolean found = false;
        int foundGroup = 0;

        do {
            Map<String, String> dict = IFHMessageFactory.listBXMLMessageWithStartingGoup(listBStartGroup);
            Hub2Command hub2Cmd = new Hub2Command(Hub2Command.Cmd.ListBXML, dict);

            Hub2ListBXMLResponse response = (Hub2ListBXMLResponse) PubNubHelper.getInstance().sendSync(hub2Cmd);

            // The batch count is hex. A count of 15 or more moves on to the next batch.
            int bMessageCount = Integer.parseInt(response.getTn(), 16);
            String packedBResponse = response.getP();

            // A null or empty list, such as one from an empty payload, means the start slot itself
            // is free.
            List<QueryItem> list = unpackBEntrieFromPayload(packedBResponse);

            // look for the next entry
            if (list == null || list.size() <= 0) {
                // if the list is empty then there is a free spot right here
                found = true;
                // the first group should be pointed to the group starting position
                foundGroup = listBStartGroup;
                break;
            }

            // In a short batch, the first entry whose slot differs from the start plus its
            // position marks the gap: start 1 with slots 1, 2, 4 finds 3. indexOf gives that
            // position because QueryItem does not override equals.
            if (bMessageCount < 15) {
                // loop through the list looking for the missing point in the list
                for (QueryItem item : list) {
                    // if the current position and the index from the iteration don't line up
                    if (item.grp != listBStartGroup + list.indexOf(item)) {
                        // the index from the iteration is the first available point
                        found = true;
                        foundGroup = listBStartGroup + list.indexOf(item);
                        break;
                    }
                }

                // if nothing has been found then the group after the last entry is free
                if (!found && bMessageCount != 15) {
                    found = true;
                    // With no gap, the slot after the last entry is free: slots 1, 2, 3 give 4.
                    foundGroup = list.get(list.size() - 1).grp + 1;
                    break;
                }
            } else {
                // nothing found in this batch, so advance the list index
                listBStartGroup += bMessageCount;
            }

        } while (found == false);

        // convert the found group into page and index return values
        if (!found) {
            ret = null;
        } else {
            // For example, slot 4 gives page 1, index 4, and slot 17 gives page 2, index 1.
            int ppage = pageFromGroup(foundGroup);
            int pitem = indexFromGroup(foundGroup);
            ret = new Pair<>(ppage, pitem);
        }

        return ret;
    }

    /**
     * Maps a 1-based slot to a 1-based page of 16, with integer division doing the rounding: slot
     * 16 gives 15 / 16 + 1 = 1, and slot 17 gives 2.
     */
    private static int pageFromGroup(int group) {
        int pageNum = (int)(Math.floor((group - 1) / MAX_ITEMS_PER_PAGE) + 1);

        return pageNum;
    }

    /**
     * Gives the 1-based position within the page: slot 16 gives 15 % 16 + 1 = 16, and slot 17
     * gives 1.
     */
    private int indexFromGroup(int group) {
        int pageIndx = ((group-1) % MAX_ITEMS_PER_PAGE) + 1;

        return pageIndx;
    }

    /**
     * Builds the lookup key from the low 24 bits of the address plus the group, in uppercase hex:
     * address 0x1A2B3C with group 2 gives 1A.2B.3C.02. Bits above 24 are dropped, and %02X pads
     * each part to at least two digits.
     */
    private String formatAddress(int address, int group) {
        int o1 = (address & 0x00ff0000) >> 16,
                o2 = (address & 0x0000ff00) >> 8,
                o3 = (address & 0x000000ff);

        return String.format("%02X.%02X.%02X.%02X", o1, o2, o3, group);
    }

    /**
     * Parses a ListBXML payload into entries and returns null for an empty payload.
     */
    private static List<QueryItem> unpackBEntrieFromPayload(String strBItems) {
        List<QueryItem> ret = null;

        if (StringUtil.isEmpty(strBItems)) {
            ret = null;
        } else {
            ret = new ArrayList<QueryItem>();
            try {
                // split the payload into chunks of up to 14 characters, one per B entry
                Pattern pattern = Pattern.compile(".{1,14}");
                // Each 14-character chunk is one entry. Character 0 is skipped, characters 1 to 3
                // are the slot in hex, 4 to 11 are the dotless id, and 12 onward are the flag
                // value in hex. For example, 0013AABBCC0213 gives slot 19, id AABBCC02 and flags
                // 0x13.
                Matcher matcher = pattern.matcher(strBItems);

                while (matcher.find()) {
                    // Chunks under 12 characters, such as a short remainder at the end, are
                    // skipped.
                    String bEntry = matcher.group(0);

                    if (!StringUtil.isEmpty(bEntry) && bEntry.length() >= 12) {
                        // unpack the B entry
                        int group = Integer.parseInt(bEntry.substring(1, 4), 16);
                        String bID = bEntry.substring(4, 12);
                        // A chunk of exactly 12 characters leaves an empty value string, which
                        // makes parseInt throw. The catch below then ends parsing, and the entries
                        // collected so far are returned.
                        int bVal = Integer.parseInt(bEntry.substring(12), 16);

                        QueryItem queryItem = new QueryItem(bID, bVal, group);
                        ret.add(queryItem);
                    }
                }
            } catch (Exception exc) {

            }
        }

        return ret;
    }
}
