package com.ixmelix.hub2.util;

import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.pubnub.api.PubnubError;

/**
 * Called with isSuccess false and a null cmd and response on channel errors, and with a response
 * but null error on a hub reply or timeout.
 */
public interface IPubNubResponseListener {
	/**
	 *
	 * @param isSuccess
	 * @param cmd
	 * @param hub2Response
	 * @param error
	 * @param <T> Actual response bean
	 */
	 <T extends Hub2Response> void onHub2Response(boolean isSuccess, Hub2Command.Cmd cmd, T hub2Response, PubnubError error);
}
