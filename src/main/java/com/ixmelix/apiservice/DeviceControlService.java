/*
 * A bound service that lets other components send device-control requests and get replies through
 * Messengers. Messages arriving on the binder are handled on the main looper: register and
 * unregister update a map of reply Messengers keyed by client id, and commands from registered
 * clients are copied onto a background CommandThread. That thread turns each command name into two
 * level values and sends them as a standard or extended hub command through
 * SmartLincCommandFactory. Thermostat commands first send a mode message through PubNubHelper. The
 * worker then replies through the client's stored Messenger. The map is shared by both threads
 * under clientsLock, and a client whose Messenger throws RemoteException is dropped.
 */
package com.ixmelix.apiservice;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.ixmelix.CommandInfo;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.SmartLincManager;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.response.Hub2StandCommandResponse;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.PubNubHelper;

import java.util.HashMap;
import java.util.Map;

public class DeviceControlService extends Service {

    /**
     * Bundle keys that clients put in each request and that the worker reads back. Missing string
     * keys read as null and missing int keys read as 0. The temperature value uses the literal key
     * "TemperatureLevel" rather than a constant here.
     */
    public final static String KEY_MESSAGE_ID = "MessageId";
    public final static String KEY_COMMAND = "Command";
    public final static String KEY_DIM_LEVEL = "DimLevel";
    public final static String KEY_CLIENT_ID = "ClientId";
    public final static String KEY_DEVICE_ID = "DeviceId";

    /**
     * Exact, case-sensitive command names matched with compareTo in the worker. Lock and Unlock
     * map to the same on command as TurnOn, with level 0xFF and 0x00.
     */
    public final static String KEY_COMMAND_TURN_ON = "TurnOn";
    public final static String KEY_COMMAND_DIM_TO = "DimTo";
    public final static String KEY_COMMAND_TURN_OFF = "TurnOff";
    public final static String KEY_COMMAND_LOCK = "Lock";
    public final static String KEY_COMMAND_UNLOCK = "Unlock";

    /**
     * Request codes carried in Message.what. Only MSG_COMMAND is forwarded to the worker thread.
     */
    public static final int MSG_REGISTER_CLIENT		    = 1;
    public static final int MSG_UNREGISTER_CLIENT	      = 2;
    public static final int MSG_COMMAND        		      = 3;
    /**
     * MSG_RESPONSE_ERROR is used directly as the what of the invalid-parameter reply that the
     * worker sends.
     */
    public final static int MSG_RESPONSE_SUCCESS        = 4;
    public final static int MSG_RESPONSE_ERROR          = 5;

    /**
     * Error codes placed in replies. MSG_ERROR_REGISTER_INVALID_PARAM is also what the worker
     * returns when a command has a bad message id, command or device id.
     */
    public static final int MSG_ERROR_REGISTER_DUPLICATE        = 6;
    public static final int MSG_ERROR_REGISTER_INVALID_PARAM    = 7;
    public static final int MSG_ERROR_UNREGISTER_NOT_EXIST      = 8;
    public static final int MSG_ERROR_COMMAND_SERVICE_NOT_READY = 9;
    public static final int MSG_ERROR_COMMAND_INVALID_PARAM     = 10;

    NotificationManager mNM;

    /**
     * Filled lazily on the worker thread from PubNubHelper.getInstance(). While it stays null,
     * commands are answered with MSG_ERROR_COMMAND_SERVICE_NOT_READY.
     */
    PubNubHelper pubnubHelper = null;

    // Handler of incoming messages from clients.
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    final Handler mMessengerControl = new Handler(IncomingCommandHandler());

    /**
     * Maps client id to the Messenger that receives replies. Every read-modify step on the binder
     * side is done under clientsLock. A second registration with the same id replaces the earlier
     * Messenger, and a request without ClientId is stored under a null key.
     */
    private Map<String, Messenger> mClients = new HashMap<String, Messenger>();
    final Object                   clientsLock = new Object();

    /**
     * Created and started in onCreate. Its handler only exists once run() has executed, so callers
     * must check mHandler for null.
     */
    CommandThread mCommandThread = null;

    /**
     * Static, so it is shared by every instance. It is set in onCreate and cleared in onDestroy,
     * and the worker checks it before quitting its looper.
     */
    public static boolean isRunning = false;

    @Override
    public void onCreate() {
        // The worker starts here, but its handler is assigned later on that thread. A MSG_COMMAND
        // that arrives first gets MSG_ERROR_COMMAND_SERVICE_NOT_READY.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Display a toast about us starting.
        showNotification();

        mCommandThread = new CommandThread();
        mCommandThread.start();

        isRunning = true;
    }

    private Handler.Callback IncomingCommandHandler() {
        return null;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the looper is asked to quit, so a command the worker drops
        // after this also stops the loop. quitSafely lets messages that are already due finish
        // first.
        isRunning = false;
        if (mCommandThread != null && mCommandThread.mHandler != null) {
            mCommandThread.mHandler.getLooper().quitSafely();
        }
        Toast.makeText(this, "Gesture Service stopped", Toast.LENGTH_SHORT).show();
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The handler behind this binder was built on the main thread, so registration,
        // unregistration and forwarding all run there. Device commands run on the worker thread.
        return mMessenger.getBinder();
    }

    /**
     * Show a toast telling that this service has started.
     */
    private void showNotification() {
        CharSequence text = "Gesture Service started";

        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the static flag, which reflects the last onCreate or onDestroy of any instance.
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // Message.getData() yields an empty Bundle when none was set. A request missing fields
            // therefore gets null strings and zero ints instead of failing here.
            Bundle data = msg.getData();
            String sCommand = data.getString(KEY_COMMAND);
            int    nMessageId = data.getInt(KEY_MESSAGE_ID);
            String sClientId = data.getString(KEY_CLIENT_ID);
            String sDeviceId = data.getString(KEY_DEVICE_ID);
            int    nDimLevel = data.getInt(KEY_DIM_LEVEL);
            int    nTemperatureLevel = data.getInt("TemperatureLevel");

            try {
                switch (msg.what) {
                    // Registration needs replyTo. Without it the request is ignored and no reply
                    // is sent.
                    case MSG_REGISTER_CLIENT:
                        if (msg.replyTo != null) {
                            try {
                                synchronized (clientsLock) {
                                    mClients.put(sClientId, msg.replyTo);
                                }
                                // The success reply echoes the request fields and passes 0 for the
                                // temperature.
                                Message msgResponse = IxmelixApiCommandFactory.makeSuccessResponseMsg(nMessageId,
                                                                                                      sClientId,
                                                                                                      sDeviceId,
                                                                                                      sCommand,
                                                                                                      nDimLevel,
                                                                                                      0);
                                msg.replyTo.send(msgResponse);

                            } catch (UnsupportedOperationException ex) {
                                ex.printStackTrace();
                                Message msgResponse = IxmelixApiCommandFactory.makeErrorResponseMsg(MSG_ERROR_REGISTER_INVALID_PARAM,
                                                                                                    msg.what,
                                                                                                    nMessageId,
                                                                                                    sClientId,
                                                                                                    sDeviceId,
                                                                                                    sCommand,
                                                                                                    nDimLevel,
                                                                                                    0);
                                msg.replyTo.send(msgResponse);
                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace();
                                Message msgResponse = IxmelixApiCommandFactory.makeErrorResponseMsg(MSG_ERROR_REGISTER_INVALID_PARAM,
                                                                                                    msg.what,
                                                                                                    nMessageId,
                                                                                                    sClientId,
                                                                                                    sDeviceId,
                                                                                                    sCommand,
                                                                                                    nDimLevel,
                                                                                                    0);
                                msg.replyTo.send(msgResponse);
                            }
                        }
                        break;

                    // Unregistration does not need replyTo. The outcome is only reported when one
                    // is present. Replies are sent while the lock is held.
                    case MSG_UNREGISTER_CLIENT:
                        synchronized (clientsLock) {
                            if (mClients.containsKey(sClientId) == true) {
                                mClients.remove(sClientId);
                                Message msgResponse = IxmelixApiCommandFactory.makeSuccessResponseMsg(nMessageId,
                                                                                                      sClientId,
                                                                                                      sDeviceId,
                                                                                                      sCommand,
                                                                                                      nDimLevel,
                                                                                                      0);
                                if (msg.replyTo != null) {
                                    msg.replyTo.send(msgResponse);
                                }
                            } else {
                                Message msgResponse = IxmelixApiCommandFactory.makeErrorResponseMsg(MSG_ERROR_UNREGISTER_NOT_EXIST,
                                                                                                    msg.what,
                                                                                                    nMessageId,
                                                                                                    sClientId,
                                                                                                    sDeviceId,
                                                                                                    sCommand,
                                                                                                    nDimLevel,
                                                                                                    0);
                                if (msg.replyTo != null) {
                                    msg.replyTo.send(msgResponse);
                                }
                            }
                            // The break inside the synchronized block leaves the switch, so
                            // control never falls into MSG_COMMAND.
                            break;
                        }

                    case MSG_COMMAND:
                        // A null handler means the worker has not run yet. Control then falls
                        // through to the not-ready reply below.
                        if (mCommandThread.mHandler != null) {
                            synchronized (clientsLock) {
                                if (mClients.containsKey(sClientId) == true) {
                                    // A fresh message is built instead of passing msg on, because
                                    // the main looper recycles msg once this method returns. The
                                    // Bundle fields, including the temperature, are copied one by
                                    // one.
                                    Message msgCmd = Message.obtain(null, MSG_COMMAND);
                                    Bundle dataCmd = new Bundle();
                                    dataCmd.putInt(KEY_MESSAGE_ID, nMessageId);
                                    dataCmd.putString(KEY_CLIENT_ID, sClientId);
                                    dataCmd.putString(KEY_DEVICE_ID, sDeviceId);
                                    dataCmd.putString(KEY_COMMAND, sCommand);
                                    dataCmd.putInt(KEY_DIM_LEVEL, nDimLevel);
                                    dataCmd.putInt("TemperatureLevel", nTemperatureLevel);
                                    msgCmd.setData(dataCmd);

                                    // Queued for the worker, which replies later through the
                                    // Messenger stored for this client id, not through
                                    // msg.replyTo.
                                    mCommandThread.mHandler.sendMessage(msgCmd);

                                }
                                // This break leaves the switch whenever the worker handler exists.
                                // A command from an unregistered client is therefore dropped
                                // without any reply.
                                break;
                            }
                        }
                        // Reached only when the worker handler was still null. Only registered
                        // clients are told the service is not ready.
                        synchronized (clientsLock) {
                            if (mClients.containsKey(sClientId) == true) {
                                Message msgResponse = IxmelixApiCommandFactory.makeErrorResponseMsg(MSG_ERROR_COMMAND_SERVICE_NOT_READY,
                                                                                                    msg.what,
                                                                                                    nMessageId,
                                                                                                    sClientId,
                                                                                                    sDeviceId,
                                                                                                    sCommand,
                                                                                                    nDimLevel,
                                                                                                    0);
                                if (msg.replyTo != null) {
                                    msg.replyTo.send(msgResponse);
                                }
                            }
                            break;
                        }

                    default:
                        super.handleMessage(msg);
                }
            } catch (RemoteException e) {
                Log.e("DeviceControlService", "RemoteException - client is dead");
                synchronized (clientsLock) {
                    if (mClients.containsKey(sClientId) == true) {
                        mClients.remove(sClientId);
                    }
                }
            }
        }
    }

    /**
     * Worker thread with its own Looper. Commands are processed one at a time in arrival order, so
     * a slow hub call or the heat-mode pause delays every command queued behind it.
     */
    class CommandThread extends  Thread {
        public Handler mHandler;

        public void run() {
            // Looper.prepare must run before the Handler is created so the handler binds to this
            // thread's queue rather than the main one.
            Looper.prepare();

            mHandler = new Handler() {
                public void handleMessage(Message msg) {

                    Bundle data = msg.getData();
                    String sClientId = data.getString(KEY_CLIENT_ID);
                    // A missing MessageId reads as 0, which the validation below rejects because
                    // it is below 1.
                    int    nMessageId = data.getInt(KEY_MESSAGE_ID, 0);
                    String sCommand = data.getString(KEY_COMMAND);
                    String sDeviceId = data.getString(KEY_DEVICE_ID);
                    int    nDimLevel = data.getInt(KEY_DIM_LEVEL);
                    int    nTemperature = data.getInt("TemperatureLevel");

                    Log.d("DeviceControlService", "Command received: " + (sCommand == null || sCommand.isEmpty() ? "NA" : sCommand));
                    Log.d("DeviceControlService", KEY_MESSAGE_ID + " received: " + String.valueOf(nMessageId));
                    Log.d("DeviceControlService", KEY_DEVICE_ID + " received: " + (sDeviceId == null || sDeviceId.isEmpty() ? "NA" : sDeviceId));
                    Log.d("DeviceControlService", KEY_DIM_LEVEL + " received: " + nDimLevel);
                    Log.d("DeviceControlService", "Temperature Level received: " + nTemperature);

                    // A command is dropped only when its client is unknown and no clients are
                    // registered at all. If the service has also stopped, the loop ends. A command
                    // from an unknown client while others are registered is still executed, but
                    // its reply is skipped later.
                    if (mClients.containsKey(sClientId) == false && mClients.size() == 0) {
                        if (isRunning == false) {
                            getLooper().quitSafely();
                        }
                        return;
                    }

                    switch (msg.what) {
                        case MSG_COMMAND:
                            try {

                                int Level_1 = 0x00;
                                int Level_2 = 0x00;
                                String ExCmdString = "";
                                boolean bSendExCmd = false;

                                StringBuilder err = new StringBuilder();

                                // The request needs a message id of at least 1 and non-empty
                                // command and device ids. Otherwise a plain MSG_RESPONSE_ERROR is
                                // sent with arg1 set to the message id and arg2 to the error code,
                                // without a Bundle. The break leaves the switch.
                                if (nMessageId < 1 || sCommand == null || sCommand.isEmpty() || sDeviceId == null || sDeviceId.isEmpty()) {
                                    synchronized (clientsLock) {
                                        if (mClients.containsKey(sClientId) == true) {
                                            mClients.get(sClientId).send(Message.obtain(null, MSG_RESPONSE_ERROR, nMessageId, MSG_ERROR_REGISTER_INVALID_PARAM));
                                        }
                                        break;
                                    }
                                }

                                Message responseMsg = null;

                                bSendExCmd = false;

                                // Each branch sets Level_1 by parsing the command's value as
                                // hexadecimal, so a value of "2E" would give 46. Level_2 is the
                                // level byte. Any other command string leaves both at 0 and takes
                                // the standard-command path.
                                if (sCommand.compareTo(KEY_COMMAND_TURN_ON) == 0) {
                                    String value = IxmelixCommand.TurnOn.getName();
                                    Level_1 = Integer.parseInt(IxmelixCommand.TurnOn.getValue(), 16);
                                    Level_2 = 0xFF;
                                } else if (sCommand.compareTo(KEY_COMMAND_DIM_TO) == 0) {
                                    String value = IxmelixCommand.TurnOn.getName();
                                    Level_1 = Integer.parseInt(IxmelixCommand.TurnOn.getValue(), 16);
                                    // The dim level is passed through unchanged as the second
                                    // level, with no range check here.
                                    Level_2 = nDimLevel;
                                } else if (sCommand.compareTo(KEY_COMMAND_TURN_OFF) == 0) {
                                    String value = IxmelixCommand.TurnOff.getName();
                                    Level_1 = Integer.parseInt(IxmelixCommand.TurnOff.getValue(), 16);
                                    Level_2 = 0x00;
                                } else if (sCommand.compareTo(KEY_COMMAND_LOCK) == 0) {
                                    String value = IxmelixCommand.TurnOn.getName();
                                    Level_1 = Integer.parseInt(IxmelixCommand.TurnOn.getValue(), 16);
                                    Level_2 = 0xFF;
                                } else if (sCommand.compareTo(KEY_COMMAND_UNLOCK) == 0) {
                                    String value = IxmelixCommand.TurnOn.getName();
                                    Level_1 = Integer.parseInt(IxmelixCommand.TurnOn.getValue(), 16);
                                    Level_2 = 0x00;
                                } else if (sCommand.compareTo(IxmelixApiCommandFactory.VAL_COMMAND_COOL_TO) == 0) {
                                    String value = IxmelixCommand.SetThermostatCoolPoint.getName();

                                    // sending cool mode first

                                    CommandInfo commandInfo = new CommandInfo(IxmelixCommand.SetCoolMode);

                                    commandInfo.deviceID = sDeviceId;

                                    // The built command string has the substrings "3?" and "=I=3"
                                    // removed. The rest is sent as the "d" argument of a raw hub
                                    // message.
                                    String sCommandData = SmartLincManager.buildCommandString(commandInfo);
                                    sCommandData = sCommandData.replace("3?", "");
                                    sCommandData = sCommandData.replace("=I=3", "");

                                    Map<String, String>  args = new HashMap<>();
                                    String Level1CoolMode = "6B";
                                    Integer.parseInt(Level1CoolMode, 16);
                                    Integer.parseInt("05", 16);

                                    args.put("d", sCommandData);

                                    Hub2Command hubCoolModeCmd = new Hub2Command(Hub2Command.Cmd.RawMsg, args);

                                    if (pubnubHelper == null) {
                                        pubnubHelper = PubNubHelper.getInstance();
                                    }

                                    // The mode message is skipped when no PubNubHelper instance is
                                    // available. The set-point command below is still prepared.
                                    if (pubnubHelper != null) {
                                        PubNubHelper.getInstance().sendSync(hubCoolModeCmd);
                                    }

                                    Level_1 = Integer.parseInt(IxmelixCommand.SetThermostatCoolPoint.getValue(), 16);
                                    // The set-point level is twice the requested temperature, so
                                    // 72 becomes 144 (0x90).
                                    Level_2 = nTemperature*2;

                                    int nCheckSum = SmartLincManager.getChecksum(Level_1, Level_2);
                                    // The extended payload is 26 zero characters followed by the
                                    // checksum in two uppercase hex digits. A checksum of 0x3A
                                    // gives a 28-character string ending in "3A".
                                    ExCmdString = String.format("00000000000000000000000000%02X", nCheckSum);
                                    bSendExCmd = true;

                                } else if (sCommand.compareTo(IxmelixApiCommandFactory.VAL_COMMAND_HEAT_TO) == 0) {
                                    String value = IxmelixCommand.SetThermostatHeatPoint.getName();

                                    // sending heat mode first
                                    CommandInfo commandInfo = new CommandInfo(IxmelixCommand.SetHeatMode);

                                    commandInfo.deviceID = sDeviceId;

                                    String sCommandData = SmartLincManager.buildCommandString(commandInfo);
                                    sCommandData = sCommandData.replace("3?", "");
                                    sCommandData = sCommandData.replace("=I=3", "");

                                    Map<String, String>  args = new HashMap<>();
                                    String Level1CoolMode = "6B";
                                    Integer.parseInt(Level1CoolMode, 16);
                                    Integer.parseInt("04", 16);

                                    args.put("d", sCommandData);

                                    Hub2Command hubCoolModeCmd = new Hub2Command(Hub2Command.Cmd.RawMsg, args);

                                    if (pubnubHelper == null) {
                                        pubnubHelper = PubNubHelper.getInstance();
                                    }

                                    if (pubnubHelper != null) {
                                        PubNubHelper.getInstance().sendSync(hubCoolModeCmd);
                                    }

                                    try {
                                        // The sleep blocks this worker thread, so other queued
                                        // commands wait as well. An interrupt only ends the pause
                                        // early.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    Level_1 = Integer.parseInt(IxmelixCommand.SetThermostatHeatPoint.getValue(), 16);
                                    Level_2 = nTemperature * 2;

                                    bSendExCmd = true;
                                    int nCheckSum = SmartLincManager.getChecksum(Level_1, Level_2);
                                    ExCmdString = String.format("00000000000000000000000000%02X", nCheckSum);
                                }


                                // A helper that is still missing leads to the not-ready error
                                // reply at the end rather than to any hub call.
                                if (pubnubHelper == null) pubnubHelper = PubNubHelper.getInstance();

                                if (pubnubHelper != null) {

                                    String sResponse;
                                    if (bSendExCmd) {

                                        // Extended commands count as successful only when a
                                        // response object is returned and reports success. A null
                                        // response becomes the invalid-parameter error.
                                        Hub2StandCommandResponse response = SmartLincCommandFactory.sendExCommand(sDeviceId, Level_1, Level_2, ExCmdString);
                                        if (response != null && response.isSuccessed() == true) {
                                            responseMsg = IxmelixApiCommandFactory.makeSuccessResponseMsg(nMessageId, sClientId, sDeviceId, sCommand, nDimLevel, nTemperature);
                                        } else {
                                            responseMsg = IxmelixApiCommandFactory.makeErrorResponseMsg(MSG_ERROR_COMMAND_INVALID_PARAM,
                                                    msg.what,
                                                    nMessageId,
                                                    sClientId,
                                                    sDeviceId,
                                                    sCommand,
                                                    nDimLevel, nTemperature);
                                        }
                                    } else {
                                        sResponse = SmartLincCommandFactory.sendStandCommand(sDeviceId, Level_1, Level_2);

                                        Log.d("DeviceControlService", "PubNub response:" + sResponse);

                                        // A standard-command reply is treated as failed only if it
                                        // equals "XXXXXX", ignoring case. A null reply or any
                                        // other text counts as success.
                                        if (sResponse != null && sResponse.compareToIgnoreCase("XXXXXX") == 0) {
                                            responseMsg = IxmelixApiCommandFactory.makeErrorResponseMsg(MSG_ERROR_COMMAND_INVALID_PARAM,
                                                    msg.what,
                                                    nMessageId,
                                                    sClientId,
                                                    sDeviceId,
                                                    sCommand,
                                                    nDimLevel, nTemperature);
                                        }
                                        else {
                                            responseMsg = IxmelixApiCommandFactory.makeSuccessResponseMsg(nMessageId, sClientId, sDeviceId, sCommand, nDimLevel, nTemperature);
                                        }
                                    }
                                } else {
                                    responseMsg = IxmelixApiCommandFactory.makeErrorResponseMsg(MSG_ERROR_COMMAND_SERVICE_NOT_READY,
                                            msg.what,
                                            nMessageId,
                                            sClientId,
                                            sDeviceId,
                                            sCommand,
                                            nDimLevel,
                                            nTemperature);
                                }

                                // The reply goes to the Messenger currently stored for the client
                                // id. If the client unregistered while the command ran, nothing is
                                // sent.
                                synchronized (clientsLock) {
                                    if (mClients.containsKey(sClientId) == true && responseMsg != null) {
                                        mClients.get(sClientId).send(responseMsg);
                                    }
                                    break;
                                }
                            } catch (RemoteException e) {
                                // A dead client Messenger is removed under the lock so the binder
                                // side stops forwarding its commands. The break keeps control out
                                // of the default case.
                                synchronized (clientsLock) {
                                    if (mClients.containsKey(sClientId) == true) {
                                        mClients.remove(sClientId);
                                    }
                                }
                                Log.e("DeviceControlService", "RemoteException - client is dead");
                                break;

                            }
                        // Only MSG_COMMAND is forwarded by IncomingHandler, so other codes reach
                        // here only if something else posts to this handler.
                        default:
                            super.handleMessage(msg);
                    }
                }
            };

            // Blocks and dispatches queued commands until quitSafely is called from onDestroy or
            // from the dropped-command check above.
            Looper.loop();
        }
    }

}
