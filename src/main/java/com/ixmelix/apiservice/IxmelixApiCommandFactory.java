/*
 * Builds the Android Message objects that carry register, unregister and device-command requests
 * and their success or error responses, each with its fields packed into a Bundle under the string
 * keys declared here. Every request builder stamps a new id from one shared static counter, while
 * the response builders take the id as a parameter so a reply can echo the request it answers. The
 * what field tells the message type, and error replies also carry a reason code and the original
 * type in arg1 and arg2. Messages are obtained with no target Handler, so the sender has to
 * deliver them itself.
 */
package com.ixmelix.apiservice;

import android.os.Bundle;
import android.os.Message;

/**
 * Builds the request and response messages exchanged with the ixmelix api service.
 */
public class IxmelixApiCommandFactory {

    /**
     * Bundle keys that the request and response builders below share, so both ends of the exchange
     * read a field under the same name.
     */
    public static final String KEY_CLIENT_ID = "ClientId";
    public static final String KEY_API_KEY = "ApiKey";
    public static final String KEY_MESSAGE_ID = "MessageId";
    public static final String KEY_DEVICE_ID      = "DeviceId";
    public static final String KEY_COMMAND = "Command";
    public final static String KEY_DIM_LEVEL = "DimLevel";
    public final static String KEY_TEMPERATURE_LEVEL = "TemperatureLevel";

    /**
     * Values stored under KEY_COMMAND. Every device command is sent with the same what value,
     * MSG_COMMAND, so this string is what tells one command from another.
     */
    public static final String VAL_COMMAND_TURN_ON = "TurnOn";
    public static final String VAL_COMMAND_DIM_TO = "DimTo";
    public static final String VAL_COMMAND_TURN_OFF = "TurnOff";
    public static final String VAL_COMMAND_LOCK = "Lock";
    public static final String VAL_COMMAND_UNLOCK = "Unlock";
    public static final String VAL_COMMAND_COOL_TO = "CoolTo";
    public static final String VAL_COMMAND_HEAT_TO = "HeatTo";

    /**
     * Values for Message.what, which tell a request from a success or error reply.
     */
    public final static int MSG_REGISTER_CLIENT		  = 1;
    public final static int MSG_UNREGISTER_CLIENT	  = 2;
    public final static int MSG_COMMAND        	      = 3;
    public final static int MSG_RESPONSE_SUCCESS        = 4;
    public final static int MSG_RESPONSE_ERROR          = 5;

    /**
     * Reason codes that makeErrorResponseMsg places in arg1 of an error reply.
     */
    public static final int MSG_ERROR_REGISTER_DUPLICATE        = 6;
    public static final int MSG_ERROR_REGISTER_INVALID_PARAM    = 7;
    public static final int MSG_ERROR_UNREGISTER_NOT_EXIST      = 8;
    public static final int MSG_ERROR_COMMAND_SERVICE_NOT_READY = 9;
    public static final int MSG_ERROR_COMMAND_FAILED            = 10;
    public static final int MSG_ERROR_COMMAND_INVALID_PARAM     = 10;


    /**
     * Shared by every request builder and read with a pre-increment, so the first id issued is 1.
     * Each request of any kind takes the next value, which makes ids unique across request types.
     */
    public static int messageId = 0;

    /**
     * Make register command message.
     */
    static Message makeRegisterCommandMsg(String clientId, String APIKey) {
        // Registration details go in the Bundle and not in arg1 or arg2, because they are strings.
        Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
        Bundle data = new Bundle();
        data.putInt(KEY_MESSAGE_ID, ++messageId);
        // A null client id or key is stored as an empty string, so a reader of this Bundle gets a
        // String back rather than null.
        data.putString(KEY_CLIENT_ID, clientId == null ? "" : clientId);
        data.putString(KEY_API_KEY, APIKey == null ? "" : APIKey);
        msg.setData(data);

        return msg;
    }

    /**
     * Make Unregister command message.
     */
    static Message makeUnRegisterCommandMsg(String clientId, String APIKey) {
        // Same layout and null handling as the register message; only the what value differs.
        Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
        Bundle data = new Bundle();
        data.putInt(KEY_MESSAGE_ID, ++messageId);
        data.putString(KEY_CLIENT_ID, clientId == null ? "" : clientId);
        data.putString(KEY_API_KEY, APIKey == null ? "" : APIKey);
        msg.setData(data);

        return msg;
    }

    /**
     * Make success response message.
     */
    static Message makeSuccessResponseMsg(int messageId, String clientId, String deviceId, String command, int dimLevel, int temperature) {
        // No new id is taken from the counter here, because a reply has to carry the id of the
        // request it answers.
        Message msg = Message.obtain(null, MSG_RESPONSE_SUCCESS);
        Bundle data = new Bundle();
        // This messageId is the parameter, which hides the static counter of the same name. For
        // example, a reply to the request stamped 5 goes out with 5.
        data.putInt(KEY_MESSAGE_ID,   messageId);
        data.putString(KEY_COMMAND, command == null ? "" : command);
        data.putString(KEY_CLIENT_ID, clientId == null ? "" : clientId);
        data.putString(KEY_DEVICE_ID, deviceId == null ? "" : deviceId);
        // Dim and temperature levels are always written, even for commands that never set them, so
        // a reply has the same keys whatever the command was.
        data.putInt(KEY_DIM_LEVEL, dimLevel);
        data.putInt(KEY_TEMPERATURE_LEVEL, temperature);
        msg.setData(data);

        return msg;
    }

    /**
     * Make error response message.
     */
    static Message makeErrorResponseMsg(int     errorReason,
                                        int     origMessageType,
                                        int     messageId,
                                        String  clientId,
                                        String  deviceId,
                                        String  command,
                                        int     dimLevel,
                                        int     temperature) {
        Message msg = Message.obtain(null, MSG_RESPONSE_ERROR);
        // The reason goes in arg1 and the type of the failed request in arg2. For example, a DimTo
        // that fails is replied to with what 5 and arg2 3 (MSG_COMMAND), and arg1 holds one of the
        // error codes above.
        msg.arg1 = errorReason;
        msg.arg2 = origMessageType;

        Bundle data = new Bundle();
        data.putInt(KEY_MESSAGE_ID,   messageId);
        data.putString(KEY_COMMAND, command == null ? "" : command);
        data.putString(KEY_CLIENT_ID, clientId == null ? "" : clientId);
        data.putString(KEY_DEVICE_ID, deviceId == null ? "" : deviceId);
        data.putInt(KEY_DIM_LEVEL, dimLevel);
        data.putInt(KEY_TEMPERATURE_LEVEL, temperature);
        msg.setData(data);
        return msg;
    }

    /**
     * Make TurnOn command message.
     */
    static Message makeTurnOnCommandMsg(String clientId, String deviceId) {
        Message msg = Message.obtain(null, MSG_COMMAND);
        Bundle data = new Bundle();
        // Every command message is built the same way: what set to MSG_COMMAND, the command
        // string, a new id, and the client and device ids.
        data.putString(KEY_COMMAND, VAL_COMMAND_TURN_ON);
        data.putInt(KEY_MESSAGE_ID, ++messageId);
        // Unlike the register builders, the command builders store client and device ids exactly
        // as passed, so a null stays null in the Bundle.
        data.putString(KEY_CLIENT_ID, clientId);
        data.putString(KEY_DEVICE_ID, deviceId);
        msg.setData(data);
        return msg;
    }

    /**
     * Make DimTo command message.
     */
    static Message makeDimToCommandMsg(String clientId, String deviceId, int dimLevel) {
        Message msg = Message.obtain(null, MSG_COMMAND);
        Bundle data = new Bundle();
        data.putString(KEY_COMMAND, VAL_COMMAND_DIM_TO);
        data.putInt(KEY_MESSAGE_ID, ++messageId);
        data.putString(KEY_CLIENT_ID, clientId);
        data.putString(KEY_DEVICE_ID, deviceId);
        // The dim level is stored as passed, with no range check made here.
        data.putInt(KEY_DIM_LEVEL, dimLevel);
        msg.setData(data);
        return msg;
    }

    /**
     * Make TurnOff command message.
     */
    static Message makeTurnOffCommandMsg(String clientId, String deviceId) {
        Message msg = Message.obtain(null, MSG_COMMAND);
        Bundle data = new Bundle();
        data.putString(KEY_COMMAND, VAL_COMMAND_TURN_OFF);
        data.putInt(KEY_MESSAGE_ID, ++messageId);
        data.putString(KEY_CLIENT_ID, clientId);
        data.putString(KEY_DEVICE_ID, deviceId);
        msg.setData(data);
        return msg;
    }

    /**
     * Make Lock command message
     */
    static Message makeLockCommandMsg(String clientId, String deviceId) {
        Message msg = Message.obtain(null, MSG_COMMAND);
        Bundle data = new Bundle();
        data.putString(KEY_COMMAND, VAL_COMMAND_LOCK);
        data.putInt(KEY_MESSAGE_ID, ++messageId);
        data.putString(KEY_CLIENT_ID, clientId);
        data.putString(KEY_DEVICE_ID, deviceId);
        msg.setData(data);
        return msg;
    }

    /**
     * Make Unlock command message
     */
    static Message makeUnlockCommandMsg(String clientId, String deviceId) {
        Message msg = Message.obtain(null, MSG_COMMAND);
        Bundle data = new Bundle();
        data.putString(KEY_COMMAND, VAL_COMMAND_UNLOCK);
        data.putInt(KEY_MESSAGE_ID, ++messageId);
        data.putString(KEY_CLIENT_ID, clientId);
        data.putString(KEY_DEVICE_ID, deviceId);
        msg.setData(data);
        return msg;
    }

    /**
     * Make SetCoolPoint command message
     */
    static Message makeSetCoolPointCommandMsg(String clientId, String deviceId, int temperature) {
        Message msg = Message.obtain(null, MSG_COMMAND);
        Bundle data = new Bundle();
        data.putString(KEY_COMMAND, VAL_COMMAND_COOL_TO);
        data.putInt(KEY_MESSAGE_ID, ++messageId);
        data.putString(KEY_CLIENT_ID, clientId);
        data.putString(KEY_DEVICE_ID, deviceId);
        // The target temperature goes under KEY_TEMPERATURE_LEVEL, the same key the heat command
        // uses; only the command string tells cooling from heating.
        data.putInt(KEY_TEMPERATURE_LEVEL, temperature);
        msg.setData(data);
        return msg;
    }

    /**
     * Make SetHeatPoint command message
     */
    static Message makeSetHeatPointCommandMsg(String clientId, String deviceId, int temperature) {
        Message msg = Message.obtain(null, MSG_COMMAND);
        Bundle data = new Bundle();
        // Here the id is written before the command string, but Bundle lookups go by key, so the
        // resulting message matches the other command builders.
        data.putInt(KEY_MESSAGE_ID, ++messageId);
        data.putString(KEY_COMMAND, VAL_COMMAND_HEAT_TO);
        data.putString(KEY_CLIENT_ID, clientId);
        data.putString(KEY_DEVICE_ID, deviceId);
        data.putInt(KEY_TEMPERATURE_LEVEL, temperature);
        msg.setData(data);
        return msg;
    }
}
