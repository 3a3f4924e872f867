package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * sn_raw reply: only its status matters.
 */
public class Hub2RawMessageResponse extends Hub2Response {
}
