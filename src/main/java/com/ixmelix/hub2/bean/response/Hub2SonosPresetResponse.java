package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * g_sonos_preset reply: title of what the player is playing
 */
public class Hub2SonosPresetResponse extends Hub2Response {
    /**
     * Gson leaves this null when the reply has no title key.
     */
    private String title;

    public String getTitle() {
        return title;
    }
}
