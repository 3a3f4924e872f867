/*
 * Maps each update command to its command string and tests a string against them. isUpdateHub2Cmd
 * loops over values(), so a constant added to the enum is matched with no other change.
 */
package com.ixmelix.hub2.command;

import com.ixmelix.hub2.util.StringUtil;

/***
 * update command types
 */
public enum Hub2UpdateType {

    UpdateFirm("up_firm"),
    UpdateBin("up_bin"),
    UpdatePLM("up_plm");

    public static final int NEWUPDATE = 0x101;
    public static final int FORCEUPDATE = 0x102;

    private String value;
    Hub2UpdateType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /***
     * return true if it is update related
     */
    public static boolean isUpdateHub2Cmd(String cmd) {
        // Input that StringUtil.isEmpty reports as empty gives false. Otherwise case is ignored,
        // so "UP_BIN" matches UpdateBin.
        if (!StringUtil.isEmpty(cmd)) {
            for (Hub2UpdateType item : Hub2UpdateType.values()) {
                if (item.getValue().equalsIgnoreCase((cmd))) {
                    return true;
                }
            }
        }
        return false;
    }
}
