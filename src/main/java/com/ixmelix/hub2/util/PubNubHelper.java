/*
 * Keeps one shared PubNub client for a hub, sends it commands and routes its replies to registered
 * listeners. load fetches the hub's channel info from the web service, builds the subscribe
 * callback and calls connect, which creates the client and subscribes to the two reply channels.
 * send publishes a command as JSON and arms a 30-second timer keyed by its serial number; a reply
 * carrying that serial cancels it, otherwise the command is resent once and then reported as
 * failed with an empty response. sendSync wraps this in a polling wait. Connection state,
 * credentials and the hub id are static and shared by every caller.
 */
package com.ixmelix.hub2.util;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.ixmelix.Const;
import com.ixmelix.IxmelixService.Credentials;
import com.ixmelix.IxmelixService.WebMethodAdapter;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2ChannelInfo;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Command.Cmd;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.command.Hub2UpdateType;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.NetworkStatus;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * the helper of PubNub
 * 
 */

public class PubNubHelper extends WebMethodAdapter {

	/**
	 * the unique tag for logging
	 */
	private final static String TAG = PubNubHelper.class.getName();

	/**
	 * Created eagerly at class load, so getInstance always returns the same object, and load and
	 * connect work on this object.
	 */
	private static final PubNubHelper instance = new PubNubHelper();

	private PubNubHelper() {
	}

	/**
	 * Static, so every caller sees one state; connect moves it to Connecting, then to Connected,
	 * or back to NotConnected when subscribing fails.
	 */
	static HubConnectedState hubConnectedState = HubConnectedState.NotConnected;

	public HubConnectedState getState() {
		return hubConnectedState;
	}

	public void setState(HubConnectedState hubConnectedState) {
		// Writes the static field through the instance, so the change is visible to all callers.
		this.hubConnectedState = hubConnectedState;
	}
	
	/**
	 * the callback of the subscribed channels
	 */
	private Callback callback;

	/**
	 * the instance of pubnub
	 */
	private Pubnub pubnub = null;

	/**
	 * the info of pubnub channel
	 */
	private Hub2ChannelInfo channelInfo = null;

	/**
	 * the current message count , will be increased since message been sent
	 */
	private int msgCount;

	/**
	 * hub respond request listener list
	 */
	private List<IPubNubResponseListener> hubRespListenerList;

	/**
	 * Pending reply timers keyed by command serial number; connect creates the map, send adds to
	 * it, stopTask cancels and removes entries.
	 */
	private Map<String, Timer> timerMap;

	/**
	 * the current ixmelix id, set by {@link #load(String, Credentials)}
	 */
	private static String mIxmelixID = null;
	
	/**
	 * Kept for connect, which requests the channel info again with these when it has none.
	 */
	private static Credentials mCredentials = null;

	public synchronized static PubNubHelper getInstance() {
		return instance;
	}

	/**
	 * Publish key retry per ixmelix channel info
	 * @return publish key 
	 */
	public static String getPublishKey() {
		// Stays empty if none of the branches below matches; otherwise the key is read from string
		// resources.
		String publishKey = "";
		Resources resources = TheApp.getInstance().getResources();
		if ("PRODUCTION".compareToIgnoreCase("PRODUCTION") == 0) {
			publishKey = resources.getString(R.string.publish_key_production);
		} else if ("PRODUCTION".compareToIgnoreCase("STAGE") == 0) {
			publishKey = resources.getString(R.string.publish_key_stage);
		} else if ("PRODUCTION".compareToIgnoreCase("DEV") == 0) {
			publishKey = resources.getString(R.string.publish_key_stage);
		}
		return publishKey;
	}

	/**
	 * Subscribe key retry per ixmelix channel info
	 * @return subscribe key
	 */
	public static String getSubscribeKey() {
		// Picked the same way as the publish key, from the matching subscribe key resource.
		String subscribeKey = "";
		Resources resources = TheApp.getInstance().getResources();
		if ("PRODUCTION".compareToIgnoreCase("PRODUCTION") == 0) {
			subscribeKey = resources.getString(R.string.subscribe_key_production);
		} else if ("PRODUCTION".compareToIgnoreCase("STAGE") == 0) {
			subscribeKey = resources.getString(R.string.subscribe_key_stage);
		} else if ("PRODUCTION".compareToIgnoreCase("DEV") == 0) {
			subscribeKey = resources.getString(R.string.subscribe_key_stage);
		}
		return subscribeKey;
	}

	/**
	 * load hubId to pubnub
	 * 
	 * @param ixmelixID
	 *            the id of hub
	 */
	@SuppressWarnings("unused")
	public synchronized static PubNubHelper load(String ixmelixID, Credentials credentials) {
		if (instance == null) {
			return null;
		}
		mCredentials = credentials;
		// Credentials are stored before this check, so a call with an empty id still replaces the
		// stored ones.
		if (StringUtil.isEmpty(ixmelixID) || mCredentials == null) {
			return null;
		}
		// Dots are stripped, so an id such as 1A.2B.3C is sent as 1A2B3C.
		mIxmelixID = ixmelixID.replace(".", "");
		boolean result = false;
		// Any existing client is unsubscribed and shut down before new channel info is fetched.
		shutDown();
		String requestUri = "";
		String content = "";
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("insteonid", instance.mIxmelixID);
		if (Const.BASE_URL == null)
			Const.BASE_URL = Const.getWebServiceURL();
		requestUri = Const.BASE_URL + "api/ipubnub/getChannels";
		try {

			// A null body ends the load with no client created and returns null.
			content = instance.getRequest(requestUri, params ,mCredentials );
			if (content == null)
				return null;
			Log.d(TAG, instance.mIxmelixID + ", " + requestUri + " , " + mCredentials.userName +
					", response: " + "\n" + content);
			// BeanUtil swallows parse failures and returns null, leaving channelInfo null; connect
			// then requests it again.
			instance.channelInfo = BeanUtil.parseBean(content, Hub2ChannelInfo.class);
			// A new list on each load, so listeners registered before this call are dropped and
			// must register again.
			instance.hubRespListenerList = new ArrayList<IPubNubResponseListener>();

			instance.callback = new Callback() {

				// Lock object used only to serialize error callbacks.
				private Object object = new Object();

				@Override
				public void errorCallback(String channel, PubnubError error) {
					try {
						synchronized (object) {
							Log.e(TAG, "receive error: " + error);
							// Error code 100 is handled by resubscribing; any other error goes to
							// every listener with no command and no response.
							if (error.errorCode == 100)
								instance.pubnub.disconnectAndResubscribe();
							else {
								if (null != instance.hubRespListenerList) {
									for (IPubNubResponseListener listener : instance.hubRespListenerList) {
										listener.onHub2Response(false, null, null, error);
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void successCallback(String channel, Object message) {
					// Only JSON objects are handled; other payloads are ignored.
					if (message == null || (!(message instanceof JSONObject))) {
						return;
					}
					Log.w(TAG, "Message " + message + " channel=" + channel);
					try {
						Hub2Response response = null;

						JSONObject json = (JSONObject) message;

						// Both branches parse the reply into the response class tied to its cmd
						// value and skip unknown commands; only replies carrying a ser field
						// cancel a pending timer.
						if (json.has("ser")) {// type:a
							Cmd returnCmd = Cmd.getCmd(json.getString("cmd"));
							if (null != instance.hubRespListenerList && null != returnCmd) {
								response = new Gson().fromJson(json.toString(), returnCmd.getResponseClass());
								// The client UUID is random per connection and is written into
								// each sent message, so a message with that UUID is this client's
								// own publish coming back.
								if (instance.pubnub.getUUID().equalsIgnoreCase(response.getUuid())) {
									Log.w(TAG, "discard the useless information, \n" + message);
									return;
								}
								// Cancelling the timer below keeps a command already answered from
								// being resent or reported as timed out.
								Log.i(TAG, "r: " + returnCmd.getCmd() + ", " + message);
								// stop the task
								instance.stopTask(response.getSer());
								int count = instance.hubRespListenerList.size();
								IPubNubResponseListener listener;
								// Walking from the end means a listener that unregisters itself
								// during its call does not make the next one be skipped.
								for (int i = count - 1; i >= 0; i--) {
									listener = instance.hubRespListenerList.get(i);
									listener.onHub2Response(true, returnCmd, response, null);
								}
							}
						} else {// type:b
							Cmd returnCmd = Cmd.getCmd(json.getString("cmd"));
							if (null != instance.hubRespListenerList && null != returnCmd) {
								response = new Gson().fromJson(json.toString(), returnCmd.getResponseClass());
								if (instance.pubnub.getUUID().equalsIgnoreCase(response.getUuid())) {
									Log.w(TAG, "discard the useless information, \n" + message);
									return;
								}
								Log.i(TAG, "r: " + returnCmd.getCmd() + ", " + message);
								int count = instance.hubRespListenerList.size();
								IPubNubResponseListener listener;
								for (int i = count - 1; i >= 0; i--) {
									listener = instance.hubRespListenerList.get(i);
									listener.onHub2Response(true, returnCmd, response, null);
								}
							}
						}
					} catch (Exception ex) {
						// Parse or dispatch errors are printed and the message is dropped.
						ex.printStackTrace();
					}
				}
			};// end callback = new Callback()

			// The callback must exist before connect, which passes it to subscribe.
			result = connect();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the singleton only when connect succeeded.
		return result ? instance : null;
	}
	
	/***
	 * release the pubnub
	 */
	public static void killPubnub(){
		// Drops the client without unsubscribing or shutting it down; the next send then calls
		// connect for a new one.
		instance.pubnub = null;
	}
	
	/***
	 * 
	 * connect to pubnub
	 * 
	 * @return boolean
	 */
	public static boolean connect() {
		boolean result = false;
		// Without a network connection it returns false and leaves the state unchanged.
		boolean hasConnection = NetworkStatus.hasNetworkConnection(TheApp.getInstance().getApplicationContext());
		if (!hasConnection) {
			return result;
		}
		// Reached when the parse in load failed; the request repeats the one in load using the
		// stored id and credentials.
		if (instance.channelInfo == null) {
			Log.d(TAG, "instance.channelInfo == null");
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("insteonid", mIxmelixID);
			String requestUri = Const.BASE_URL + "api/ipubnub/getChannels";
			String content;
			try {
				content = instance.getRequest(requestUri, params,mCredentials);
				if (content == null) {
					return result;
				}
				instance.channelInfo = BeanUtil.parseBean(content, Hub2ChannelInfo.class);
			} catch (JSONException e) {
				e.printStackTrace();
				return result;// connect failure
			} catch (IOException e) {
				e.printStackTrace();
				return result;// connect failure
			}
		}
		// Early returns above leave the state as it was; from here it ends only at Connected or
		// NotConnected.
		hubConnectedState = HubConnectedState.Connecting;

		Resources resources = TheApp.getInstance().getResources();

		// Read the connection settings
		String publishKey = getPublishKey();
		String subscribeKey = getSubscribeKey();
		String secretKey = resources.getString(R.string.secret_key);
		String cipherKey = resources.getString(R.string.cipher_key);

		String origin = resources.getString(R.string.origin);
		// A new random UUID per connection; replies carrying it are discarded in the subscribe
		// callback.
		String uuid = UUID.randomUUID().toString();

		boolean useSSL = resources.getBoolean(R.bool.useSSL);

		// Null resource values become empty strings before the client is built.
		if (null == secretKey) {
			secretKey = "";
		}

		if (null == cipherKey) {
			cipherKey = "";
		}

		Log.d(TAG, instance.channelInfo.getCc() + ", " + instance.channelInfo.getCc_r() + ", "
				+ instance.channelInfo.getAk());
		Pubnub pubnub = new Pubnub(publishKey, subscribeKey, secretKey, cipherKey, useSSL);

		// The access key from the channel info is set as the client's auth key.
		pubnub.setAuthKey(instance.channelInfo.getAk());
		pubnub.setOrigin(origin);
		pubnub.setUUID(uuid);
		pubnub.setSubscribeTimeout(resources.getInteger(R.integer.subscribeTimeout));

		// Automatic network check recovery and message delivery.
		pubnub.setMaxRetries(resources.getInteger(R.integer.networkCheckMaxRetries));
		pubnub.setRetryInterval(resources.getInteger(R.integer.networkCheckRetryInterval));

		// Resume on reconnect as configured
		pubnub.setResumeOnReconnect(resources.getBoolean(R.bool.enableResumeOnReconnect));

		// Set this flag to false to prevent the PN Timestamp
		// to be added to this communication for this connecting client.
		pubnub.setCacheBusting(false);

		// Subscribes to the command reply channel and the update reply channel; send publishes to
		// their partner channels cc and ad.
		try {

			// Subscribe to the response channels
			pubnub.subscribe(new String[] { instance.channelInfo.getCc_r(), instance.channelInfo.getAd_r() },instance.callback);
		} catch (PubnubException e) {
			hubConnectedState = HubConnectedState.NotConnected;
			e.printStackTrace();
			return result;// connect failure
		}

		// A fresh timer map per connection; it must exist before send, which puts and looks up
		// timers in it.
		instance.timerMap = new HashMap<String, Timer>();

		// Stored only after subscribing succeeds, so a failed connect leaves the field as it was.
		instance.pubnub = pubnub;

		// connect success
		result = true;

		hubConnectedState = HubConnectedState.Connected;
		return result;
	}

	/**
	 * 
	 * send the command
	 * 
	 * @param command
	 *            the message of command
	 * 
	 */
	public void send(final Hub2Command command) {
		send(command, false);
	}

	private void send(final Hub2Command command, final boolean isResend) {
		// With no client, one connect attempt is made; if it fails the command is dropped without
		// notifying listeners.
		if (pubnub == null) {
			// re-connect pubnub
			if (!connect())
				return;
		}
		try {
			JSONObject message = new JSONObject();
			message.put("cmd", command.getCmd().getCmd());
			message.put("uuid", pubnub.getUUID());
			message.put("ser", command.getSer());
			// The message id joins seconds since the epoch with a running counter, so 1000 seconds
			// and count 4 give 1000-4.
			message.put("msgid", new Date().getTime() / 1000 + "-" + getMsgCount());

			Map<String, String> params = command.getParams();
			if (params != null) {
				Set<Entry<String, String>> entrys = params.entrySet();
				for (Entry<String, String> entry : entrys) {
					// Entries with an empty key or null value are skipped; other params are put
					// afterwards, so they can overwrite cmd, uuid, ser or msgid.
					if (StringUtil.isEmpty(entry.getKey()) || entry.getValue() == null) {
						continue;
					}
					message.put(entry.getKey(), entry.getValue());
				}

			}

			Log.i(TAG, "s: " + command.getCmd() + ", " + message);

			// Publish
			boolean isStream = Hub2UpdateType.isUpdateHub2Cmd(command.getCmd().getCmd());
			// Update commands go to the ad channel, all others to cc.
			String chn = isStream ? instance.channelInfo.getAd() : instance.channelInfo.getCc();
			pubnub.publish(chn, message, new Callback() {
				public void successCallback(String channel, Object response) {
					Log.d(TAG, "publish success: " + response.toString());
				}

				public void errorCallback(String channel, PubnubError error) {
					Log.d(TAG, "publish error: " + error.toString());
				}
			});

			// resend once on timeout, then report an empty response
			TimerTask task = new TimerTask() {
				@Override
				public synchronized void run() {
					// On the first timeout the command is sent again with isResend set, which arms
					// a second 30-second timer; on the second, each listener gets a failure with
					// an empty response of the expected class carrying the serial number.
					try {
						instance.stopTask(command.getSer());
						if (isResend) {
							Log.w(TAG, "send command timeout, " + command.getCmd() + ", serial #: " + command.getSer());
							if (null != instance.hubRespListenerList) {
								for (IPubNubResponseListener listener : instance.hubRespListenerList) {
									Hub2Response hub2Response = getNullResponse(command.getResponseClass(), command.getSer());
									listener.onHub2Response(false, command.getCmd(), hub2Response, null);
								}
							}
						} else {
							Log.w(TAG, "resend command, " + command.getCmd());
							instance.send(command, true);
						}
					} catch (Exception ex) {
					}
				}
			};

			// Cancels any earlier timer for the same serial, so a resend replaces the first timer
			// rather than adding a second.
			instance.stopTask(command.getSer());
			Timer timer = new Timer();
			// 30000 ms, so a command with no reply is reported as failed about 60 seconds after
			// the first send.
			timer.schedule(task, 30000L);
			instance.timerMap.put(command.getSer(), timer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *
	 * @param hub2Cmd
	 * @return Actual response bean
	 */
	public <T extends Hub2Response> T sendSync(final Hub2Command hub2Cmd) {
		// Holds the first matching reply; the listener adds to it from the callback thread while
		// this thread polls.
		final List<T> ts = new ArrayList<>(1);
		final IPubNubResponseListener callback = new IPubNubResponseListener() {
			@Override
			public <T2 extends Hub2Response> void onHub2Response(boolean isSuccessed, Hub2Command.Cmd cmd, T2 hub2Response, PubnubError error) {
				// Only responses whose serial matches this command's are kept; the timeout report
				// also matches, since it carries the command and an empty response with that
				// serial.
				if (cmd!=null && hub2Response!=null && hub2Cmd.getSer().equals(hub2Response.getSer())) {
					ts.add((T)hub2Response);
				}
			}
		};
		// Registration needs only the listener list created by load, so it also works before a client exists.
		registerHub2Listener(callback);
		send(hub2Cmd);
		int count = 0;
		// Polls every 500 ms up to 120 times, so the wait ends after about 60 seconds without a
		// reply.
		while (ts.size() <= 0 && count < 120) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			count++;
		}
		unRegisterHub2Listener(callback);
		// The listener is removed before returning; with no reply an empty response of the
		// command's class is returned, or null if it cannot be created.
		return ts.size() > 0 ? ts.get(0) : getNullResponse(hub2Cmd.getResponseClass(), hub2Cmd.getSer());
	}

	/***
	 * hub2 no response, let's create null response
	 */
	private <T extends Hub2Response> T getNullResponse(Class<? extends Hub2Response> responseClass, String serialNo) {
		Hub2Response response = null;
		try {
			Log.w(TAG, "hub2 no response, let's getNullResponse");
			// Needs an accessible no-argument constructor; any failure returns null instead of an
			// empty response.
			response = responseClass.newInstance();
			response.setSer(serialNo);
		} catch (Exception ex) {
			response = null;
		}
		return (T)response;
	}

	private void stopTask(final String serialNo) {
		// Empty or unknown serials are ignored; a known one has its timer cancelled and its entry
		// removed.
		if (!StringUtil.isEmpty(serialNo) && instance.timerMap.containsKey(serialNo)) {
			instance.timerMap.get(serialNo).cancel();
			instance.timerMap.remove(serialNo);
		}
	}

	/***
	 * register hub2 listener
	 * 
	 * @param listener
	 *            IHubRespListener
	 */
	public void registerHub2Listener(IPubNubResponseListener listener) {
		// Listeners are ignored before load has created the list, and each one is added at most once.
		if (instance.hubRespListenerList == null || listener == null) {
			return;
		}
		if (!instance.hubRespListenerList.contains(listener)) {
			instance.hubRespListenerList.add(listener);
		}
	}

	/***
	 * Unregister hub2 listener
	 * 
	 * @param listener
	 *            IHubRespListener
	 */
	public void unRegisterHub2Listener(IPubNubResponseListener listener) {
		if (instance.hubRespListenerList == null || listener == null) {
			return;
		}
		// Removing a listener that is not registered has no effect.
		if (instance.hubRespListenerList.contains(listener)) {
			instance.hubRespListenerList.remove(listener);
		}
	}

	/***
	 * get the message count
	 * 
	 * @return int
	 */
	private synchronized int getMsgCount() {
		// Synchronized post-increment, so concurrent sends get distinct values starting at 0.
		return instance.msgCount++;
	}

	/***
	 * shut down
	 */
	public static void shutDown() {
		if (instance == null)
			return;

		// Does nothing without a client. The reference is cleared afterwards, so the next send
		// reconnects.
		if (instance.pubnub == null)
			return;
		try {
			// Unsubscribing comes before shutdown; errors are printed and the reference is still
			// cleared below.
			instance.pubnub.unsubscribeAll();
			instance.pubnub.shutdown();
			Log.d(TAG, "...shutdown pubnub...");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		instance.pubnub = null;
	}

	public void disconnectAndResubscribe() {
		// Needs a client; after shutDown or killPubnub the field is null.
		pubnub.disconnectAndResubscribe();
	}

	/**
	 * Values of the shared state read through getState.
	 */
	public enum HubConnectedState {
		NotConnected, Connected, Connecting
	}
}
