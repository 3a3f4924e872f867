/*
 * Holds the string names of Hub Two commands, plus two helpers that start request parameter maps.
 * mutableDictionaryForCommand returns a new HashMap with only the "cmd" key set, and callers add
 * further entries to it. listBXMLMessageWithStartingGoup returns a separate map that holds only
 * "grp".
 */
package com.ixmelix.hub2.services;

import java.util.HashMap;
import java.util.Map;

/**
 * Hub Two command names and message builders.
 */
public class IFHMessageFactory {

    /**
     * The sn_ prefix is shared by the five send variants: standard, extended with wait, extended,
     * raw and group.
     */
    public final static String IFHSendStandardMessageCommand = "sn_sx";

    public final static String IFHSendExtendedMessageAndWaitCommand = "sn_exw";

    public final static String IFHSendExtendedMessageCommand = "sn_ex";

    public final static String IFHSendSerialCommand = "sn_raw";

    public final static String IFHSendGroupCommand = "sn_grp";

    public final static String IFHListBXMLCommand = "l_b";

    public final static String IFHGetBXMLCommand = "g_b";

    public final static String IFHSetBXMLCommand = "s_b";

    public final static String IFHClearLabelsCommand = "c_labels";

    public final static String IFHClearBuffstatusCommand = "c_buff";

    public final static String IFHGetBuffstatusCommand = "g_buff";

    public final static String IFHEnterUnlinkingCommand = "e_u";

    public final static String IFHEnterLinkingCommand = "e_l";

    public final static String IFHEnterMultiLinkingCommand = "e_ml";

    public final static String IFHExitingLinkingCommand = "x_l";

    public final static String IFHGetLinkStatusCommand = "g_ls";

    public final static String IFHGetSunTableCommand = "g_sun";

    public final static String IFHSetSunTableCommand = "s_sun";

    public final static String IFHGetScheduleCommand = "g_schd";

    public final static String IFHSetScheduleCommand = "s_schd";

    public final static String IFHClearSchedulesCommand = "c_schds";

    public final static String IFHGetTimeCommand = "g_time";

    public final static String IFHSetTimeCommand = "s_time";

    public final static String IFHSetUtcOffsetCommand = "s_utc";

    public final static String IFHGetNetworkSettingsCommand = "g_net";

    public final static String IFHSetNetworkSettingsCommand = "s_net";

    public final static String IFHGetGeneralSettingsCommand = "g_gen";

    /**
     * The set counterpart of "g_gen" is "s_name", not "s_gen", so one name cannot be derived from
     * the other.
     */
    public final static String IFHSetGeneralSettingsCommand = "s_name";

    public final static String IFHSetAuthCommand = "s_auth";

    // HUB2_Alerts
    public  final static String IFHHubTwoAlert = "alert";

    public  final static String IFHHubTwoSonosGetPlayersCmd = "g_sonos_players";

    public  final static String IFHHubTwoSonosCmd = "s_sonos";

    /**
     * Although grouped with the Sonos commands, this name is an alert string, like IFHHubTwoAlert.
     */
    public  final static String IFHHubTwoSonosDiscoverAlert = "sonos_url";

    public  final static String IFHHubTwoSonosGetPresetCmd = "g_sonos_preset";

    public  final static String IFHHubTwoSonosGetBxmlEntryByIndexCmd = "g_sonos_bindex";

    public  final static String IFHHubTwoSonosGetGroupsCmd = "g_sonos_groups";

    public  final static String IFHHubTwoSonosGetMetaDataCmd = "g_sonos_metadata";

    /**
     * These three values equal the strings in Hub2UpdateType, whose isUpdateHub2Cmd matches them
     * ignoring case. Changing one side without the other breaks that match.
     */
    public  final static String IFHHubTwoUpdaterFirmwareUpdateCmd = "up_firm";

    public  final static String IFHHubTwoUpdaterBinUpdateCmd = "up_bin";

    public  final static String IFHHubTwoUpdaterPLMUpdateCmd = "up_plm";

    /**
     * Each call allocates a fresh map, so one caller's changes never reach another caller's map.
     */
    public static Map<String, String> mutableDictionaryForCommand(String command) {
        Map<String, String> dict = new HashMap<>();
        dict.put("cmd", command);
        return dict;
    }

    /**
     * Formats group as uppercase hex padded to four digits: 26 gives "001A" and 255 gives "00FF",
     * while values above 0xFFFF give more digits. The map carries no "cmd" key.
     */
    public static Map<String, String> listBXMLMessageWithStartingGoup(int group) {
        Map<String, String> message = new HashMap<>();
        message.put("grp", String.format("%04X", group));
        return message;
    }
}
