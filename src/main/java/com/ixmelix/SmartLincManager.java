/*
 * Drives a home-automation hub through one shared manager: houses with hubType 1 or less are
 * reached with hand-written HTTP/1.0 requests over sockets, while larger hubType values go through
 * SmartLincCommandFactory or PubNubHelper. Device commands are encoded as hex strings by
 * buildCommandString, sent by sendCommand or the sx.xml route in sendCommandXML, and answered by
 * getCommandResult, which matches the hub's reply buffer against a per-command pattern and writes
 * results into the CommandInfo. Network failures become CommException with an ErrorCode, often
 * after a connectToSmartLinc retry. Schedule, alert, credential and conflict helpers build hub
 * form strings from House, Device and Scene fields.
 */
package com.ixmelix;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixmelix.DeviceStatus.DeviceStatusItem;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.NetLinc;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.comm.ConnectionTest;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.bean.response.Hub2StandCommandResponse;
import com.ixmelix.hub2.bean.response.Hub2UpdateConfigItem;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.status.IDeviceStatusReader;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.hub2.util.StringUtil;
import com.ixmelix.thermostat.ThermostatInfo;
import com.ixmelix.util.Base64;
import com.jallevan.sdk.UtilLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.xml.sax.SAXException;

/**
 * Class for communicating with and controlling devices on the Hub. Provides
 * utility methods for retrieving device information from the Hub.
 *
 */

public class SmartLincManager {

    /**
     * Extra sends the buffer-route sendCommand makes after the first when retryCommand is true;
     * its loop test attempt++ < retries lets attempts 0 through 3 run, so up to four sends in all.
     */
    private static final int COMMAND_RETRIES = 3;
    private static final String TAG = "SmartLincManager";
    /**
     * Created when the class loads, so getInstance normally hands back this object without
     * building a new one.
     */
    private static SmartLincManager theMgr = new SmartLincManager();
    /**
     * Connect timeout in milliseconds used by the convenience wrappers and by the command senders
     * that take no timeout of their own.
     */
    private static final int HTTP_DEFAULT_TIMEOUT = 10000;
    private static final int CONNECT_SHORT_TIMEOUT = 1000;
    private static final int CONNECT_LONG_TIMEOUT = 10000;
    /**
     * Only stored and returned by setShowHelp and shouldShowHelp; none of the network code reads
     * it.
     */
    private boolean showHelp;

    /**
     * Starts true; once setConnectivityStatus clears it, connect throws NoConnectivity before
     * touching the network. The other senders do not consult it.
     */
    private boolean hasConnectivity;
    private boolean appRunning;

    /**
     * onAppShutdown interrupts this thread if it is set and still alive.
     */
    private Thread thermoThread = null;
    private AutoResetEvent getTemperatureEvent = null;
    /**
     * Shared switch between the two reply routes. While false, the listed commands go through
     * sendCommandXML; an unusable sx.xml reply sets it true, which sends every such command to the
     * buffstatus route until a buffer-route send succeeds and clears it again. All commands on
     * this manager share the one flag.
     */
    private boolean xmlStatusFailed = false;

    public boolean skipEnableRooms = false;
    /**
     * Public flag reset to false at the start of each connectToSmartLinc call.
     */
    public boolean cancel = false;

    /**
     * Connectivity is assumed until setConnectivityStatus reports otherwise.
     */
    private SmartLincManager() {
        hasConnectivity = true;
        appRunning = true;
    }

    /**
     * Not synchronized; because theMgr is filled at class load, the null branch only runs if the
     * field has been cleared.
     */
    public static SmartLincManager getInstance() {
        if (theMgr == null)
            theMgr = new SmartLincManager();

        return theMgr;
    }

    /**
     * Shorthand that treats a failed test as a real connection loss, so the connection-changed
     * broadcast is sent.
     */
    public ErrorCode connectToSmartLinc(House house) {
        return connectToSmartLinc(house, false);
    }

    /**
     * Synchronized, so reconnects started by several timed-out senders run one at a time. A null
     * house yields NoSmartLinc without any test; a passing ConnectionTest yields None and saves
     * the settings; a failing one returns the test's own error, after broadcasting a connection
     * change unless connectTest is true.
     */
    public synchronized ErrorCode connectToSmartLinc(House house, boolean connectTest) {
        ErrorCode ret = ErrorCode.Unknown;
        this.cancel = false;

        if (house == null) {
            ret = ErrorCode.NoSmartLinc;
        } else {
            // A fresh ConnectionTest per call, so no result is carried over between attempts.
            ConnectionTest connTest = new ConnectionTest(house);

            if (connTest.beginTest()) {
                ret = ErrorCode.None;

                // Hub is online, save the connection settings locally
                TheApp.getInstance().saveSettingsToLocal();
            } else {
                if (!connectTest) {
                    // Receivers must register for this exact action string; as an ordered
                    // broadcast it is delivered to them one at a time in priority order.
                    Intent intent = new Intent("com.ixmelix.CONNECTION_CHANGED");

                    // report whether Wifi connection info is available
                    WifiManager mgr = (WifiManager) TheApp.getInstance().getSystemService("wifi");
                    // isWifi only records whether getConnectionInfo returned an object; it does
                    // not test whether that object describes a connected network.
                    WifiInfo info = mgr.getConnectionInfo();
                    if (info != null)
                        intent.putExtra("isWifi", true);
                    else
                        intent.putExtra("isWifi", false);

                    // Sent with no receiver permission, so any receiver registered for the action
                    // gets it.
                    TheApp.getInstance().sendOrderedBroadcast(intent, null);
                }

                // return the error of the connection test
                ret = connTest.getError();
            }
        }

        return ret;
    }

    /**
     * Doubles as a credential probe: for hub1 houses it POSTs 1?XB=M=1 with checkStatus true, so a
     * 401 surfaces as an Unauthorized CommException and any other non-200 status as NoResponse.
     * secureHub relies on that to find out whether factory-default credentials still work.
     */
    public void connect(String host, int port, String authentication, int timeout) throws CommException {
        if (!hasConnectivity)
            throw new CommException("No connectivity", ErrorCode.NoConnectivity);

        // The house comes from the Account rather than the arguments, so host, port and
        // authentication play no part when that house has hubType above 1.
        House house = Account.getInstance().getHouse(null);

        if (house != null && house.hubType > 1) {
            // Hub2 houses get a ResetBuff command through the synchronous PubNubHelper channel;
            // its response is not checked.
            PubNubHelper.getInstance().sendSync(new Hub2Command(Hub2Command.Cmd.ResetBuff));
        } else {
            httpRequest(host, port, String.format("1?XB=M=1"), "POST", null, authentication, true, timeout);
        }
    }

    /**
     * Fetches one hub page over a raw socket, retrying up to maxAttempt times with a fresh socket
     * each time. Errors map to Timeout, NoConnectivity or Unknown, and the CommException of the
     * final failed attempt is thrown. With maxAttempt of zero or less a single attempt is made,
     * and a failure then returns the empty string without throwing.
     */
    public static String getSmartLincPage(String hostname, int port, String authentication, String page,
                                          int maxAttempt, int timeout) throws CommException {
        String result = "";
        int attempted = 0;
        CommException commException;

        do {
            // Cleared on every pass so the loop test and the throw below see only the latest
            // attempt.
            commException = null;
            ++attempted;

            try {
                // log the page without its query, which may carry credentials
                String logPage = (page != null && page.indexOf('?') >= 0) ? page.substring(0, page.indexOf('?')) : page;
                Log.d(TAG, "=======Hub1======" + "getSmartLincPage, " + logPage);


                // Name lookup happens here, so an unresolvable host fails before any socket is
                // opened and is reported as NoConnectivity.
                InetAddress hubAddress = InetAddress.getByName(hostname);
                // This constructor connects without a connect timeout of its own; the timeout
                // argument only bounds reads, through setSoTimeout.
                Socket connSocket = new Socket(hubAddress, port);
                connSocket.setSoTimeout(timeout);
                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(connSocket.getOutputStream(), "UTF8"));

                // the first byte of the request line is sent separately
                wr.write("G");
                wr.flush();

                // Completes the request line GET /<page> HTTP/1.0 begun by the single G above;
                // page is therefore passed without a leading slash.
                wr.write("ET /" + page + " HTTP/1.0\r\n");
                // No line break is written after the header value here; the CRLF below is the only
                // one this method adds after it.
                if (authentication != null)
                    wr.write("Authorization: Basic " + authentication);

                wr.write("\r\n");
                wr.flush();
                // The reply is decoded with the platform default charset, while the request was
                // written as UTF-8.
                BufferedReader rd = new BufferedReader(new InputStreamReader(connSocket.getInputStream()));
                StringBuilder source = new StringBuilder();
                String line;

                // Lines are joined with no separator, so status line, headers and body come back
                // as one run-on string; callers such as getUnlockCodeOnHub cut values out of it
                // with extractData.
                while ((line = rd.readLine()) != null)
                    source.append(line);

                wr.close();
                rd.close();
                connSocket.close();
                result = source.toString();


            } catch (SocketTimeoutException te) {
                // Read timeouts and NoRouteToHostException both count as Timeout and are retried
                // while attempts remain.
                Log.d("getSmartLincPage", te.toString());
                commException = new CommException(te.toString(), ErrorCode.Timeout);
            } catch (NoRouteToHostException nrthe) {
                Log.d("getSmartLincPage", nrthe.toString());
                commException = new CommException(nrthe.toString(), ErrorCode.Timeout);
            } catch (UnknownHostException he) {
                // no connectivity to the host
                Log.d("getSmartLincPage", he.toString());
                commException = new CommException(he.toString(), ErrorCode.NoConnectivity);
            } catch (ConnectException ce) {
                // no connectivity since host is unreachable
                String exceptionMessage = ce.toString();
                Log.d("getSmartLincPage", exceptionMessage);
                // A failed connect counts as NoConnectivity only when its message mentions
                // unreachable; any other ConnectException is Unknown.
                commException = exceptionMessage.contains("unreachable")
                        ? new CommException(exceptionMessage, ErrorCode.NoConnectivity)
                        : new CommException(exceptionMessage, ErrorCode.Unknown);
            } catch (IOException e) {
                Log.d("getSmartLincPage", e.toString());
                commException = new CommException(e.toString(), ErrorCode.Unknown);
            } catch (Exception e) {
                Log.d("getSmartLincPage", e.toString());
                commException = new CommException(e.toString(), ErrorCode.Unknown);
            }

            if (commException == null) {
                // Only the literal text HTTP/1.1 401 anywhere in the run-on reply is taken as an
                // authentication failure, and it is thrown at once rather than retried.
                if (result.contains("HTTP/1.1 401"))
                    throw new CommException("Unauthorized", ErrorCode.Unauthorized);
                break;
            }

            // The last allowed attempt rethrows its own CommException; earlier failures go round
            // the loop again with a new socket.
            if (commException.getError() == ErrorCode.Unauthorized || attempted == maxAttempt)
                throw commException;
        } while (commException != null && attempted < maxAttempt);
        return result;
    }

    /**
     * Builds the value for an HTTP Basic Authorization header from username:password encoded as
     * UTF-8. If UTF-8 were unsupported, the empty string is returned and the error only logged.
     */
    public static String createAuthentication(String username, String password) {
        String authentication = "";

        try {
            // encode username and password (flag 4: CRLF line ending)
            String userpass = username + ":" + password;
            authentication = new String(Base64.encodeToString(userpass.getBytes("UTF-8"), 4));
        } catch (UnsupportedEncodingException e) {
            Log.e("encodeAuthentication", e.toString());
        }

        return authentication;
    }

    /**
     * Called when network state changes; connect is the only reader of the flag.
     */
    public void setConnectivityStatus(boolean online) {
        hasConnectivity = online;
    }

    /**
     * Marks the app as stopping, interrupts the thermostat thread if it is running and shuts down
     * the static PubNubHelper.
     */
    public void onAppShutdown() {
        appRunning = false;

        if (thermoThread != null && thermoThread.isAlive())
            thermoThread.interrupt();

        PubNubHelper.shutDown();
    }

    /**
     * @param cmdInfo Encoded CommInfo class
     */
    @SuppressWarnings("incomplete-switch")
    public static String buildCommandString(CommandInfo cmdInfo) {
        String command = "";
        String house_code_value = "";
        String unit_code_value = "";
        String house_code = "";
        String unit_code = "";

        int cmd1 = 0;
        int cmd2 = 0;
        int checksum = 0;

        switch (cmdInfo.command) {
            case TurnOn:
                // param is appended as given, so it must already be two hex digits, for example
                // FF.
                command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue() + cmdInfo.param + "=I=3";
                break;
            case SetOnLevel:
                command = "3?" + "0262" + cmdInfo.deviceID + "2F" + cmdInfo.command.getValue() + cmdInfo.param + "=I=3";
                break;
            case GetOnLevel:
                command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue() + "02=I=3";
                break;
            case IDRequest:
            case TurnOff:
            case TurnOnFast:
            case TurnOffFast:
            case GetIOLincSensorStatus:
                command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue() + "00=I=3";
                break;
            case GetSensorOnLevel:
                command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue() + "01=I=3";
                break;
            case GetSirenArmedStatus:
                command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue() + "03=I=3";
                break;
            case StartBrightExtended:
            case StartDimExtended:
                // checksum is never computed in this case, so the final byte always formats as 00.
                command = String.format("%s%s1F%s%s000000000000000000000000%02X%s",
                        "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(), cmdInfo.param, checksum, "=I=3");
                break;
            case GetKeypadLEDStatus:
                command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue() + "01=I=3";
                break;
            case SetHeatMode:
            case SetCoolMode:
            case SetAutoMode:
            case SetFanAuto:
            case SetFanOn:
            case SetOffMode:
                command = "3?" + "0262" + cmdInfo.deviceID + "1F" + cmdInfo.command.getValue() + "=I=3";
                break;
            case SetThermostatCoolPoint:
            case SetThermostatHeatPoint:
                // checksum calculations
                try {
                    // The whole command value and the whole param are read as hex bytes. With a
                    // value of 6C and param 48 the sum is 0xB4, and getChecksum gives 0x100 - 0xB4
                    // = 0x4C, which follows the 26 padding zeros.
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue(), 16);
                    cmd2 = Integer.parseInt(cmdInfo.param, 16);
                    checksum = SmartLincManager.getChecksum (cmd1, cmd2);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "SetThermostatPoint - Cmd: " + cmdInfo.command.getValue() + " Param: " + cmdInfo.param);
                }
                command = String.format("%s%s1F%s%s00000000000000000000000000%02X%s", "3?0262",
                        cmdInfo.deviceID, cmdInfo.command.getValue(), cmdInfo.param, checksum, "=I=3");
                break;

            case MotionSensorSleep:
            case MotionSensorStayAwake:
                try {
                    // These commands carry both bytes in the command value: the first two digits
                    // and the last two of a four-digit value are summed for the checksum.
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    cmd2 = Integer.parseInt(cmdInfo.command.getValue().substring(2, 4), 16);
                    checksum = SmartLincManager.getChecksum (cmd1, cmd2);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "MotionSensorStayWake - Cmd: " + cmdInfo.command.getValue());
                }
                command = String.format("%s%s0F%s00000000000000000000000000%02X%s", "3?0262",
                        cmdInfo.deviceID, cmdInfo.command.getValue(), checksum, "=I=3");
                break;
            case MotionSensorProperties:
                try {
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    // param supplies two more bytes, an option in digits 0-1 and a value in digits
                    // 2-3, and all three bytes feed the checksum.
                    int option = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                    int value = Integer.parseInt(cmdInfo.param.substring(2, 4), 16);
                    checksum = SmartLincManager.getChecksum (cmd1, option, value);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "MotionSensorProperties - Cmd: " + cmdInfo.command.getValue() +
                            " Params: " + cmdInfo.param);
                }
                // %022X pads the checksum to 22 hex digits, so a checksum of 0x5A becomes twenty
                // zeros followed by 5A.
                command = String.format("%s%s1F%s%s%022X%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        cmdInfo.param, checksum, "=I=3");
                break;
            case IOLincSetProperty:
                try {
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    cmd2 = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                    checksum = SmartLincManager.getChecksum (cmd1, cmd2);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "I/O Linc Set Property - Cmd: " + cmdInfo.command.getValue());
                }
                command = String.format("%s%s1F%s%s%028X%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        cmdInfo.param, checksum, "=I=3");
                break;
            case IOLincSetPropertyi2:
                try {
                    // The parsed numbers are discarded; a bad value is only logged, and the string
                    // below uses the raw value and param with no checksum.
                    Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "I/O Linc Set Property - Cmd: " + cmdInfo.command.getValue());
                }
                command = String.format("%s%s0F%s%s%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        cmdInfo.param, "=I=3");
                break;

            case IOLincGetDelay:
            case IOLincSetDelay:
                try {
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    int option = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                    int value = Integer.parseInt(cmdInfo.param.substring(2, 4), 16);
                    checksum = SmartLincManager.getChecksum (cmd1, option, value);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "IOLincDelay - Cmd: " + cmdInfo.command.getValue() +
                            " Params: " + cmdInfo.param);
                }
                command = String.format("%s%s1F%s%s%022X%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        cmdInfo.param, checksum, "=I=3");
                break;
            case GetThermostatInfo:
                // Fixed payload for every device; only the device ID varies.
                command = String.format("%s%s1F2E020000000000000000000000009296%s", "3?0262",
                        cmdInfo.deviceID, "=I=3");
                break;
            case GetThermostatFlagsByte:
                // No checksum is appended to this form.
                command = String.format("%s%s1F%s%s0000000000000000000000000000%s", "3?0262",
                        cmdInfo.deviceID, cmdInfo.command.getValue(), cmdInfo.param, "=I=3");
                break;
            case SetThermostatFlagsByte:
                try {
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue(), 16);
                    cmd2 = Integer.parseInt(cmdInfo.param, 16);
                    // The checksum covers the command byte, the fixed bytes 0x01 and 0x04, and the
                    // param byte. The string below writes a literal 2E in the command position, so
                    // the command value enters only through the checksum.
                    checksum = SmartLincManager.getChecksum (cmd1, 0x01, 0x04, cmd2);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "SetThermostatFlagsByte - Cmd: " + cmdInfo.command.getValue() +
                            " Param: " + cmdInfo.param);
                }
                // cmd2 goes in as two hex digits and %020X puts the checksum after eighteen zeros.
                command = String.format("%s%s1F2E00010400%02X%020X=I=3", "3?0262",
                        cmdInfo.deviceID, cmd2, checksum);
                break;
            case GetFanlincSpeed:
            case GetTemperature:
            case GetSetPoints:
            case GetHumidity:
            case GetMode:
            case GetFanMode:
                command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue() + "=I=3";
                break;
            case SetFanlincFanSpeed:
                // checksum is never computed here either, so the last byte always formats as 00.
                command = String.format("%s%s1F%s%s02000000000000000000000000%02X%s",
                        "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(), cmdInfo.param, checksum, "=I=3");
                break;
            case TurnOffX10:
                // The first character of the device ID is the X10 house letter, looked up in the
                // parallel Const arrays. binarySearch needs sorted input, so Const.house_codes is
                // sorted in place first; an index outside house_code_values leaves the code empty.
                house_code = cmdInfo.deviceID.substring(0, 1);

                Arrays.sort(Const.house_codes);
                int house_code_value_index = Arrays.binarySearch(Const.house_codes, house_code);
                if ((house_code_value_index >= 0) && (house_code_value_index < Const.house_code_values.length))
                    house_code_value = Const.house_code_values[house_code_value_index];

                // X10 commands use the 3?0263 prefix and carry only the house code and the command
                // value, no device address.
                command = String.format("%s%s%s%s", "3?0263", house_code_value, cmdInfo.command.getValue(), "=I=3");
                break;
            // Same lookup as TurnOffX10; only the command value differs, and the same holds for
            // the two cases that follow.
            case TurnOnX10:
                house_code = cmdInfo.deviceID.substring(0, 1);

                Arrays.sort(Const.house_codes);
                house_code_value_index = Arrays.binarySearch(Const.house_codes, house_code);
                if ((house_code_value_index >= 0) && (house_code_value_index < Const.house_code_values.length))
                    house_code_value = Const.house_code_values[house_code_value_index];

                command = String.format("%s%s%s%s", "3?0263", house_code_value, cmdInfo.command.getValue(), "=I=3");
                break;
            case BrightX10:
                house_code = cmdInfo.deviceID.substring(0, 1);

                Arrays.sort(Const.house_codes);
                house_code_value_index = Arrays.binarySearch(Const.house_codes, house_code);
                if ((house_code_value_index >= 0) && (house_code_value_index < Const.house_code_values.length))
                    house_code_value = Const.house_code_values[house_code_value_index];

                command = String.format("%s%s%s%s", "3?0263", house_code_value, cmdInfo.command.getValue(), "=I=3");
                break;
            case DimX10:
                house_code = cmdInfo.deviceID.substring(0, 1);

                Arrays.sort(Const.house_codes);
                house_code_value_index = Arrays.binarySearch(Const.house_codes, house_code);
                if ((house_code_value_index >= 0) && (house_code_value_index < Const.house_code_values.length))
                    house_code_value = Const.house_code_values[house_code_value_index];

                command = String.format("%s%s%s%s", "3?0263", house_code_value, cmdInfo.command.getValue(), "=I=3");
                break;
            case SetX10Group:
                house_code = cmdInfo.deviceID.substring(0, 1);
                // The rest of the ID is the unit number re-padded to two digits, so A3 gives unit
                // 03. A non-numeric unit throws NumberFormatException, which the five-argument
                // sendCommand turns into an InvalidRequest CommException.
                unit_code = String.format("%02d", Integer.parseInt(cmdInfo.deviceID.substring(1)));

                Arrays.sort(Const.house_codes);
                house_code_value_index = Arrays.binarySearch(Const.house_codes, house_code);
                if ((house_code_value_index >= 0) && (house_code_value_index < Const.house_code_values.length))
                    house_code_value = Const.house_code_values[house_code_value_index];

                Arrays.sort(Const.unit_codes);
                int unit_code_value_index = Arrays.binarySearch(Const.unit_codes, unit_code);
                if ((unit_code_value_index >= 0) && (unit_code_value_index < Const.unit_code_values.length))
                    unit_code_value = Const.unit_code_values[unit_code_value_index];

                // A unit selection sends only the house and unit codes; the command value is not
                // used.
                command = String.format("%s%s%s%s", "3?0263", house_code_value, unit_code_value, "=I=3");
                break;
            case SerialEnterLinkingModeController:
            case SerialEnterLinkingModeResponder:
            case SerialEnterLinkingModeEither:
                // The command value is sent as is, with no prefix or suffix.
                command = cmdInfo.command.getValue();
                break;
            case Ping:
                command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue() + "=I=3";
                break;
            case PingExtWithPlmRetry:
            case PingExtNoPlmRetry:
                // param must hold everything that follows the device ID in the message.
                command = "3?0262" + cmdInfo.deviceID + cmdInfo.param + "=I=3";
                break;
            case DeviceEnterLinkingMode:
                // These parses only validate the value; a NumberFormatException here is not caught
                // in this method.
                Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                Integer.parseInt(cmdInfo.command.getValue().substring(2, 4), 16);

                command = String.format("%s%s0F%s%s%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        cmdInfo.param, "=I=3");
                break;
            case DeviceExitLinkingMode:
                command = String.format("%s%s0F%s%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(), "=I=3");
                break;
            case DeviceExtendedEnterLinkingModeWithGroup:
                try {
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    cmd2 = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                    checksum = SmartLincManager.getChecksum (cmd1, cmd2);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "DeviceExtendedEnterLinkingMode - Cmd: " + cmdInfo.command.getValue() +
                            " Param: " + cmdInfo.param);
                }
                // The group byte from param is written right after the command value, then 26
                // zeros and the checksum over the command byte and group.
                command = String.format("%s%s1F%s%02X00000000000000000000000000%02X%s", "3?0262",
                        cmdInfo.deviceID, cmdInfo.command.getValue(), cmd2, checksum, "=I=3");
                break;
            case DeviceExtendedEnterUnlinkingModeWithGroup:
                try {
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    cmd2 = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                    checksum = SmartLincManager.getChecksum (cmd1, cmd2);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "DeviceExtendedEnterLinkingMode - Cmd: " + cmdInfo.command.getValue() +
                            " Param: " + cmdInfo.param);
                }
                // Standard-length form built from the two parsed bytes with no checksum written; a
                // failed parse leaves 00 in place of any byte not yet parsed.
                command = String.format("%s%s0F%02X%02X%s", "3?0262", cmdInfo.deviceID, cmd1, cmd2, "=I=3");
                break;
            case DeviceEnterUnlinkingModeWithGroup:
                try {
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    cmd2 = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                    checksum = SmartLincManager.getChecksum (cmd1, cmd2);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "DeviceExtendedEnterLinkingMode - Cmd: " + cmdInfo.command.getValue() +
                            " Param: " + cmdInfo.param);
                }
                command = String.format("%s%s0F%02X%02X%s", "3?0262", cmdInfo.deviceID, cmd1, cmd2, "=I=3");
                break;


            // Plain form: value and param copied as given, no checksum.
            case DeviceEnterLinkingModeWithGroup:
                command = String.format("%s%s0F%s%s%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        cmdInfo.param, "=I=3");
                break;
            // Both checksum bytes come from the four-digit command value; param is written between
            // the value and the 26 zeros, so a non-empty param lengthens the message.
            case DeviceExtendedEnterLinkingMode:
                try {
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    cmd2 = Integer.parseInt(cmdInfo.command.getValue().substring(2, 4), 16);
                    checksum = SmartLincManager.getChecksum (cmd1, cmd2);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "DeviceExtendedEnterLinkingMode - Cmd: " + cmdInfo.command.getValue() +
                            " Param: " + cmdInfo.param);
                }
                command = String.format("%s%s1F%s%s%028X%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        cmdInfo.param, checksum, "=I=3");
                break;
            case DeviceExtendedExitLinkingMode:
                try {
                    cmd1 = Integer.parseInt(cmdInfo.command.getValue().substring(0, 2), 16);
                    cmd2 = Integer.parseInt(cmdInfo.command.getValue().substring(2, 4), 16);
                    checksum = SmartLincManager.getChecksum (cmd1, cmd2);
                } catch (Exception ne) {
                    Log.d("buildCommandString", "DeviceExitExtendedLinkingMode - Cmd: " + cmdInfo.command.getValue()
                            + " Param: " + cmdInfo.param);
                }
                // As above without param; %028X again puts 26 zeros before the checksum.
                command = String.format("%s%s1F%s%028X%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        checksum, "=I=3");
                break;
            case HubPLMVersion:
                // Hub-level commands carry no device ID.
                command = "3?0260=I=3";
                break;
            case HubClearDevices:
                command = "3?0267=I=3";
                break;
            case HubAddRawDevice:
                // Digits 0-7 of param are copied in three slices, so param needs at least eight
                // hex digits or substring throws.
                command = "3?0276" + cmdInfo.param.substring(0, 4) + cmdInfo.param.substring(4, 6)
                        + cmdInfo.param.substring(6, 8) + cmdInfo.deviceID + "000000=I=3";
                break;
            case HubAddRawScene:
                // Same layout as HubAddRawDevice except digits 4-5 of param are replaced by E2 and
                // the trailing bytes differ.
                command = "3?0276" + cmdInfo.param.substring(0, 4) + "E2" + cmdInfo.param.substring(6, 8)
                        + cmdInfo.deviceID + "030000=I=3";
                break;
            case SetOpFlag:
                cmd1 = Integer.parseInt(cmdInfo.command.getValue(), 16);
                cmd2 = Integer.parseInt(cmdInfo.param, 16);
                // Passing the sum as one argument gives the same checksum as passing the two bytes
                // separately, since getChecksum only adds its arguments.
                checksum = SmartLincManager.getChecksum (cmd1 + cmd2);

                // Both bytes are re-rendered as two hex digits from their parsed values, and %028X
                // places the checksum after 26 zeros.
                command = String.format("%s%s0F%02X%02X%028X%s", "3?0262", cmdInfo.deviceID, cmd1, cmd2,
                        checksum, "=I=3");
                break;
            case SetOpFlagExtened:
                cmd1 = Integer.parseInt(cmdInfo.command.getValue(), 16);
                cmd2 = Integer.parseInt(cmdInfo.param, 16);
                checksum = SmartLincManager.getChecksum (cmd1 + cmd2);

                command = String.format("%s%s1F%02X%02X%028X%s", "3?0262", cmdInfo.deviceID, cmd1, cmd2,
                        checksum, "=I=3");
                break;
            case ExtendedGetMicroModuleRuntime:
                // command bytes
                checksum = 0x33;

                // The seed is the literal 0x33, not read from the command value; getChecksum(0x33)
                // = 0x100 - 0x33 = 0xCD.
                checksum = SmartLincManager.getChecksum (checksum);

                command = String.format("%s%s1F%s%02X%020X%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        0, checksum, "=I=3");
                break;
            case ExtendedGet:
                // param is one hex byte; with 01 the checksum is getChecksum(0x2E + 0x01) = 0x100
                // - 0x2F = 0xD1, written after 24 zeros by %026X.
                cmd2 = Integer.parseInt(cmdInfo.param, 16);
                checksum = 0x2E + cmd2;
                checksum = SmartLincManager.getChecksum (checksum);

                command = String.format("%s%s1F%s%02X%026X%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        cmd2, checksum, "=I=3");
                break;
            case ExtendedSet:
                // param holds three or four bytes. For 010203 the bytes are 1, 2 and 3, the
                // missing fourth counts as 0 and msg becomes 0300; the checksum is
                // getChecksum(0x2E + 1 + 2 + 3) = 0x100 - 0x34 = 0xCC.
                int param1 = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                int param2 = Integer.parseInt(cmdInfo.param.substring(2, 4), 16);
                int param3 = Integer.parseInt(cmdInfo.param.substring(4, 6), 16);
                // msg keeps the third and fourth bytes as text, copied verbatim, while the first
                // two are re-rendered from their parsed values.
                String msg = cmdInfo.param.substring(4, 6);

                int cs3 = 0;
                if (cmdInfo.param.length() >= 8) {
                    cs3 = Integer.parseInt(cmdInfo.param.substring(6, 8), 16);
                    msg += cmdInfo.param.substring(6, 8);
                } else {
                    msg += "00";
                }

                checksum = 0x2E + param1 + param2 + param3 + cs3;
                checksum = SmartLincManager.getChecksum (checksum);

                command = String.format("%s%s1F%s%02X%02X%s%020X%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        param1, param2, msg, checksum, "=I=3");
                break;
            case SetOnLevelWithRamp:
                // param digits 0-1 are the on level and 2-3 the ramp rate, each capped at 15.
                // Levels 15 and 15 give ((15+15)<<4) | 31 = 0x1FF, masked to FF; levels 0 and 0
                // give 0xF0 | 1 = F1.
                int on_level = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                int ramprate = Integer.parseInt(cmdInfo.param.substring(2, 4), 16);

                if (ramprate > 15)
                    ramprate = 15;

                if (on_level > 15)
                    on_level = 15;

                int ramp = ((on_level + 15) << 4) | (ramprate * 2 + 1);
                ramp = ramp & 0xFF;

                // convert back to hex string
                System.out.println(String.format("%02X", ramp));

                command = String.format("%s%s0F%s%02X%s", "3?0262", cmdInfo.deviceID, cmdInfo.command.getValue(),
                        ramp, "=I=3");

                break;
            case ManageAllLinkRecordDeleteFirstFound:
                // response should be 06 (ACK) or 15 (NAK)
                int group = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
                // The whole device ID is read as one number; because getChecksum keeps only the
                // low byte of the sum, only the device ID's last byte affects the result.
                int deviceId = Integer.parseInt(cmdInfo.deviceID, 16);
                checksum = SmartLincManager.getChecksum (0x6F, 0x80, group, deviceId);

                // This form starts 3?02 followed by the command value, instead of 3?0262.
                command = String.format("3?02%s00%02X%s000000%02X%s", cmdInfo.command.getValue(), group,
                        cmdInfo.deviceID, checksum, "=I=3");
                break;
            default:
                // Commands without their own case: param is appended when present, otherwise the
                // message ends after the command value.
                if (cmdInfo.param != null) {
                    command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue()
                            + cmdInfo.param + "=I=3";
                } else {
                    command = "3?" + "0262" + cmdInfo.deviceID + "0F" + cmdInfo.command.getValue() + "=I=3";
                }

                break;
        }

        return command;
    }

    /**
     * Spaces in the house name become %20 and nothing else is escaped; the name goes through
     * sendWebCommand as a POST with an empty body. setHubHouseName sends the same setting as a
     * URL-encoded GET.
     */
    public boolean changeHouseName(House house) throws CommException {
        boolean bReturn = false;
        String command = "";

        command = String.format("1?MY=%s=1", house.houseName.replaceAll(" ", "%20"));

        bReturn = this.sendWebCommand(house, command, "");

        return bReturn;
    }

    /**
     * Two's-complement checksum of the low byte of the sum. For 0x2E and 0x02 the sum is 0x30, and
     * (~0x30 + 1) & 0xFF = 0xD0; no arguments give 0.
     */
    public static int getChecksum (int... params) {
        int checksum = 0;

        for (int param : params)
            checksum += param;

        // checksum limited to the lowest byte and 2's complement
        checksum = checksum & 0xFF;
        checksum = ~checksum + 1;
        checksum = checksum & 0xFF;

        return checksum;

    }

    /**
     * These two wrappers use HTTP_DEFAULT_TIMEOUT and always check the status line.
     */
    public static String httpGetRequest(URL url, String authentication) throws CommException {
        return httpRequest(url, "GET", null, authentication, true, HTTP_DEFAULT_TIMEOUT);
    }

    public static String httpPostRequest(URL url, String postParam, String authentication) throws CommException {
        return httpRequest(url, "POST", postParam, authentication, true, HTTP_DEFAULT_TIMEOUT);
    }

    /**
     * Sends one HTTP/1.0 request over a fresh socket and returns the reply text after the headers.
     * Static synchronized, so requests through this overload wait on the class lock and never
     * overlap. With checkStatus true a 401 throws Unauthorized and any other non-200 throws
     * NoResponse; with false the status is only logged. The URL needs an explicit port, because
     * getPort returns -1 otherwise and InetSocketAddress rejects it.
     */
    public static synchronized String httpRequest(URL url, String method, String requestString,
                                                  String authentication, boolean checkStatus, int timeout) throws CommException {
        String result = null;
        String logPart = String.format("%s %s", method, url);
        BufferedWriter request = null;
        BufferedReader response = null;
        SocketAddress hubAddr;
        Socket connSocket = null;

        Log.d(TAG, "=====Hub1=====" + "httpRequest," + logPart);

        try {
            hubAddr = new InetSocketAddress(url.getHost(), url.getPort());
            connSocket = new Socket();
            // The timeout bounds only the connect; no read timeout is set, so reads wait for as
            // long as the hub keeps the socket open.
            connSocket.connect(hubAddr, timeout);
            if (connSocket.isConnected()) {
                request = new BufferedWriter(new OutputStreamWriter(connSocket.getOutputStream(), "UTF8"));
                String statusLine = String.format("%s %s HTTP/1.0\r\n", method, url.getFile());
                // As in the other senders, the first character of the request line is flushed on
                // its own before the rest.
                request.write(statusLine.substring(0, 1));
                request.flush();
                request.write(statusLine.substring(1));

                // Written without a line ending of its own, like the other Authorization headers
                // here.
                if (authentication != null) {
                    request.write("Authorization: Basic " + authentication);
                }

                if (requestString != null && requestString.length() > 0) {
                    // Content-Length is the character count, which equals the byte count only for
                    // ASCII bodies, since the writer encodes UTF-8.
                    request.write("Content-Length: " + requestString.length() + "\r\n");
                }

                // Sent on every request, GET included.
                request.write("Content-Type: application/x-www-form-urlencoded\r\n");
                request.write("\r\n");

                if (requestString != null && requestString.length() > 0) {
                    request.write(requestString);
                }

                request.flush();

                response = new BufferedReader(new InputStreamReader(connSocket.getInputStream()));
                String line = response.readLine();
                // Only the first line is checked; anything not starting with HTTP is an invalid
                // reply and throws NoResponse.
                if (line != null && line.startsWith("HTTP")) {
                    // parseStatus turns HTTP/1.1 200 OK into 200.
                    String status = parseStatus(line);

                    if (checkStatus) {
                        if (status.equals("200"))
                            Log.d(TAG, String.format("%s SUCCESS", logPart));
                        else {
                            String logMsg;

                            if (status.equals("401")) {
                                logMsg = String.format("%s Access Denied", logPart);
                                Log.e(TAG, logMsg);
                                throw new CommException("Access denied", ErrorCode.Unauthorized);
                            } else {
                                logMsg = String.format("%s The remote server returned status code %s", logPart, status);
                                Log.e(TAG, logMsg);
                                throw new CommException("The remote server returned status code " + status,
                                        ErrorCode.NoResponse);
                            }
                        }
                    } else {
                        Log.d(TAG, String.format("%s status=%s", logPart, status));
                    }

                    // skip empty lines; the lines after the first non-empty one form the result
                    line = response.readLine();
                    // If the reply ends right after the status line, line is null here; the
                    // NullPointerException is caught below and reported as NoResponse.
                    while (line.length() == 0) {
                        line = response.readLine();
                        if (line == null) {
                            // Only blank lines remained, so the result is still null.
                            return result;
                        }
                    }

                    StringBuilder sb = new StringBuilder();

                    // With one header line, for example a reply of the status line, Content-Type:
                    // text/xml, a blank line and <X/>, the header passes the skip loop, this read
                    // gets the blank line, and the result is CRLF followed by <X/> CRLF.
                    line = response.readLine();
                    while (line != null) {
                        sb.append(line);
                        sb.append("\r\n");
                        line = response.readLine();
                    }

                    // Each body line is re-terminated with CRLF, whatever ending it arrived with.
                    result = sb.toString();
                } else {
                    String errMsg = String.format("%s Invalid HTTP response", logPart);
                    Log.e(TAG, errMsg);
                    throw new CommException("Invalid HTTP response", ErrorCode.NoResponse);
                }
            } else {
                String errMsg = String.format("%s Unable to connect to host", logPart);
                Log.e(TAG, errMsg);
                throw new CommException("Unable to connect to host", ErrorCode.NoResponse);
            }
        } catch (UnknownHostException uhe) {
            // no connectivity
            String errMsg = String.format("%s %s", logPart, uhe.getMessage());
            // Failures are logged with method and URL and rethrown with an ErrorCode: unknown host
            // as NoConnectivity, timeouts and no-route as Timeout, other I/O errors and null
            // pointers as NoResponse.
            Log.e(TAG, errMsg);
            throw new CommException(uhe.toString(), ErrorCode.NoConnectivity);
        } catch (SocketTimeoutException ste) {
            String errMsg = String.format("%s %s", logPart, ste.getMessage());
            Log.e(TAG, errMsg);
            throw new CommException(ste.toString(), ErrorCode.Timeout);
        } catch (NoRouteToHostException nrthe) {
            String errMsg = String.format("%s %s", logPart, nrthe.getMessage());
            Log.e(TAG, errMsg);
            throw new CommException(nrthe.toString(), ErrorCode.Timeout);
        } catch (IOException ioe) {
            String errMsg = String.format("%s %s", logPart, ioe.getMessage());
            Log.e(TAG, errMsg);
            throw new CommException(ioe.toString(), ErrorCode.NoResponse);
        } catch (NullPointerException ex) {
			String errMsg = String.format("%s %s", logPart, ex.getMessage());
			Log.e(TAG, errMsg);
			throw new CommException(ex.toString(), ErrorCode.NoResponse);
		} finally {
            // Reader, writer and socket are closed here on every exit path, including the early
            // return and the throws, and close errors are ignored.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                }
            }

            if (request != null) {
                try {
                    request.close();
                } catch (IOException e) {
                }
            }

            if (connSocket != null) {
                try {
                    connSocket.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    public static String httpGetRequest(House house, String path, String authentication) throws CommException {
        return httpRequest(house, path, "GET", null, authentication, true, HTTP_DEFAULT_TIMEOUT);
    }

    public static String httpPostRequest(House house, String path, String postParam, String authentication)
            throws CommException {
        return httpRequest(house, path, "POST", postParam, authentication, true, HTTP_DEFAULT_TIMEOUT);
    }

    /**
     * House-aware request: targets house.IP and, if that fails while house.IP is the local
     * address, retries once at Remote_IP. A successful remote retry rewrites house.IP, so later
     * calls on this House go to the remote address directly; a failed one throws the remote
     * attempt's CommException.
     */
    public static String httpRequest(House house, String path, String method, String requestString,
                                     String authentication, boolean checkStatus, int timeout) throws CommException {
        String result;
        String sUrl = String.format("http://%s:%d/%s", house.IP, house.port, path);
        URL url;

        try {
            url = new URL(sUrl);
        } catch (MalformedURLException ex) {
            throw new CommException(ex.getMessage(), ErrorCode.InvalidRequest);
        }

        try {
            result = httpRequest(url, method, requestString, authentication, checkStatus, HTTP_DEFAULT_TIMEOUT);
        } catch (CommException ex) {
            if (house.IP == house.Local_IP) {
                sUrl = String.format("http://%s:%d/%s", house.Remote_IP, house.port, path);

                try {
                    url = new URL(sUrl);
                    result = httpRequest(url, method, requestString, authentication, checkStatus, HTTP_DEFAULT_TIMEOUT);
                    house.IP = house.Remote_IP;
                } catch (MalformedURLException mue) {
                    throw new CommException(mue.getMessage(), ErrorCode.InvalidRequest);
                }
            } else {
                throw ex;
            }
        }

        return result;
    }

    public static String httpGetRequest(String hostname, int port, String path, String authentication)
            throws CommException {
        return httpRequest(hostname, port, path, "GET", null, authentication, true, HTTP_DEFAULT_TIMEOUT);
    }

    public static String httpPostRequest(String hostname, int port, String path, String postParam,
                                         String authentication) throws CommException {
        return httpRequest(hostname, port, path, "POST", postParam, authentication, true, HTTP_DEFAULT_TIMEOUT);
    }

    /**
     * Hostname-based form; unlike the House form, the timeout argument is passed through
     * unchanged.
     */
    public static String httpRequest(String hostname, int port, String path, String method, String requestString,
                                     String authentication, boolean checkStatus, int timeout) throws CommException {
        String sUrl = String.format("http://%s:%d/%s", hostname, port, path);
        URL url;

        try {
            url = new URL(sUrl);
        } catch (MalformedURLException ex) {
            throw new CommException(ex.getMessage(), ErrorCode.InvalidRequest);
        }

        return httpRequest(url, method, requestString, authentication, checkStatus, timeout);
    }

    /**
     * Returns the text between the first and second spaces. HTTP/1.1 200 OK has spaces at 8 and
     * 12, giving 200; a status line with no reason phrase, such as HTTP/1.1 200, has no second
     * space and throws NoResponse.
     */
    public static String parseStatus(String statusLine) throws CommException {
        int startPos = statusLine.indexOf(' ');
        if (startPos < 0) {
            throw new CommException("Invalid HTTP response", ErrorCode.NoResponse);
        }

        int endPos = statusLine.indexOf(' ', startPos + 1);
        if (endPos < 0) {
            throw new CommException("Invalid HTTP response", ErrorCode.NoResponse);
        }

        String status = statusLine.substring(startPos + 1, endPos);
        return status.trim();
    }

    /**
     * POSTs a path and body without reading any reply, at most twice. A timeout calls
     * connectToSmartLinc: a good reconnect lets the loop try again, and a second timeout followed
     * by a good reconnect ends the loop with false instead of throwing; a failed reconnect throws
     * Timeout. params must not be null, since its length is read before any check.
     */
    public boolean sendWebCommandNoResponse(House house, String path, String params) throws CommException {
        boolean bReturn = false;
        int retry = 0;
        BufferedWriter request = null;
        Socket connSocket = null;
        SocketAddress hubAddr;

        do {
            retry++;
            try {
                // A port of 0 is treated as unset and written back to the House as 80.
                if (house.port == 0)
                    house.port = 80;

                Log.d(TAG, "======Hub1=====" + "sendWebCommandNoresponse, " + path + ", " + params);

                hubAddr = new InetSocketAddress(house.IP, house.port);
                connSocket = new Socket();
                // 30-second connect timeout; no read timeout is needed because nothing is read.
                connSocket.connect(hubAddr, 30000);
                request = new BufferedWriter(new OutputStreamWriter(connSocket.getOutputStream(), "UTF8"));
                // the first byte of the request line is sent separately
                request.write("P");
                request.flush();

                request.write("OST " + path + " HTTP/1.0\r\n");
                if (house.authentication != null)
                    request.write("Authorization: Basic " + house.authentication);

                if (params.length() > 0)
                    request.write("Content-Length: " + params.length() + "\r\n");

                request.write("Content-Type: application/x-www-form-urlencoded\r\n");
                request.write("\r\n");

                if (params.length() > 0)
                    request.write(params);

                request.flush();

                // if the local IP is being updated then tell calling method
                // that the command was sent
                if (house != null && house.newIP != null && house.newIP.length() > 0
                        && house.newIP != house.IP) {
                    bReturn = true;
                    // The socket is closed straight after the flush, so the hub's reply is never
                    // read.
                    connSocket.close();
                    break;
                }

                bReturn = true;
                connSocket.close();

            } catch (UnknownHostException he) {
                String exceptionMsg = (he != null) ? he.toString() : "Unknown host exception";
                throw new CommException(exceptionMsg, ErrorCode.NoConnectivity);
            } catch (SocketTimeoutException te) {
                // Reconnect and, on success, go to the loop test, which allows a second attempt
                // only if this was the first.
                if (house != null) {
                    SmartLincManager mgr = SmartLincManager.getInstance();
                    ErrorCode error = ErrorCode.None;
                    error = mgr.connectToSmartLinc(house);

                    if (error == ErrorCode.None)
                        continue;
                }

                String exceptionMsg = (te != null) ? te.toString() : "Socket timed out exception";
                throw new CommException(exceptionMsg, ErrorCode.Timeout);
            } catch (IOException e) {
                String exceptionMsg = (e != null) ? e.toString() : "IO exception";
                throw new CommException(exceptionMsg, ErrorCode.NoResponse);
            }
        } while (!bReturn && retry < 2);

        return bReturn;
    }

    /**
     * POSTs a path and optional form body to the hub and returns true as soon as the request is
     * written; the status only affects logging. It shares the retry rules of
     * sendWebCommandNoResponse and also retries after NoRouteToHostException.
     */
    public boolean sendWebCommand(House house, String path, String params) throws CommException {
        boolean bReturn = false;
        String line = "";
        int retry = 0;
        BufferedWriter request = null;
        BufferedReader response = null;
        Socket connSocket = null;
        SocketAddress hubAddr;

        do {
            retry++;

            if (house != null && house.hubType > 1) {
                Log.d(TAG, "=====Hub1=====" + "sendWebCommand, " + path + ", " + params);
            }

            // A null house returns false before any socket is opened.
            if (house == null)
                return false;

            try {
                if (house.port == 0)
                    house.port = 80;

                hubAddr = new InetSocketAddress(house.IP, house.port);
                connSocket = new Socket();
                connSocket.connect(hubAddr, 30000);
                request = new BufferedWriter(new OutputStreamWriter(connSocket.getOutputStream(), "UTF8"));
                // the first byte of the request line is sent separately
                request.write("P");
                request.flush();

                request.write("OST " + path + " HTTP/1.0\r\n");
                if (house.authentication != null)
                    request.write("Authorization: Basic " + house.authentication);

                if (params.length() > 0)
                    request.write("Content-Length: " + params.length() + "\r\n");

                request.write("Content-Type: application/x-www-form-urlencoded\r\n");
                request.write("\r\n");

                if (params.length() > 0)
                    request.write(params);

                request.flush();

                // if the local IP is being updated then tell calling method
                // that the command was sent however we have not received a
                // response from the Hub
                if (house != null && house.newIP != null && house.newIP.length() > 0
                        && house.newIP != house.IP) {
                    bReturn = true;
                    connSocket.close();
                    break;
                }

                response = new BufferedReader(new InputStreamReader(connSocket.getInputStream()));

                boolean statusCode200 = false;
                // With an empty body the whole reply is read and logged; with a body the reply is
                // left unread and assumed to be 200.
                if (params.length() <= 0) {
                    line = response.readLine();
                    while (line != null) {
                        Log.d(TAG, line);

                        // Any line containing 200 counts, headers and body text included.
                        if (line.contains("200")) {
                            statusCode200 = true;
                        }

                        line = response.readLine();
                    }
                } else {
                    statusCode200 = true;
                }

                if (!statusCode200)
                    Log.d(TAG, "sendWebCommand - Status code was not 200");

                bReturn = true;
                response.close();
                connSocket.close();

            } catch (UnknownHostException he) {
                String exceptionMsg = (he != null) ? he.toString() : "Unknown host exception";
                throw new CommException(exceptionMsg, ErrorCode.NoConnectivity);
            } catch (SocketTimeoutException te) {
                if (house != null) {
                    SmartLincManager mgr = SmartLincManager.getInstance();
                    ErrorCode error = ErrorCode.None;
                    error = mgr.connectToSmartLinc(house);

                    if (error == ErrorCode.None) {
                        continue;
                    }
                }

                String exceptionMsg = (te != null) ? te.toString() : "Socket timed out exception";
                throw new CommException(exceptionMsg, ErrorCode.Timeout);
            } catch (NoRouteToHostException nrthe) {
                // No route is handled like a timeout: reconnect and try again.
                if (house != null) {
                    SmartLincManager mgr = SmartLincManager.getInstance();
                    ErrorCode error = ErrorCode.None;
                    error = mgr.connectToSmartLinc(house);

                    if (error == ErrorCode.None) {
                        continue;
                    }
                }

                String exceptionMsg = (nrthe != null) ? nrthe.toString() : "Socket timed out exception";
                throw new CommException(exceptionMsg, ErrorCode.Timeout);
            } catch (IOException e) {
                String exceptionMsg = (e != null) ? e.toString() : "IO exception";
                throw new CommException(exceptionMsg, ErrorCode.NoResponse);
            }
        } while (!bReturn && retry < 2);

        return bReturn;
    }


    /**
     * Entry point for device commands. Commands in the list below use sendCommandXML while
     * xmlStatusFailed is false; everything else, and every command once that flag is set, goes to
     * the five-argument overload, where extended pings are sent only once. A NumberFormatException
     * from the XML route is recorded with Crashlytics and rethrown as InvalidRequest.
     */
    public void sendCommand(House house, CommandInfo cmdInfo, boolean getResult, boolean acceptNak) throws CommException {
        boolean retryCommand = true;
        try {

            if ((cmdInfo.command == IxmelixCommand.PingExtNoPlmRetry) || (cmdInfo.command == IxmelixCommand.PingExtWithPlmRetry)) {
                retryCommand = false;
            }

            Log.d(TAG, "sendCommand() called with: " + "cmdInfo = [" + cmdInfo.command.name() + "]DeviceID = [" + cmdInfo.deviceID + "]");
            // GetSirenArmedStatus is not in this list but is in the five-argument overload's list,
            // so while xmlStatusFailed is false it still reaches sendCommandXML one call later.
            if (cmdInfo.command == IxmelixCommand.GetOnLevel 
            		|| cmdInfo.command == IxmelixCommand.GetKeypadLEDStatus
                    || cmdInfo.command == IxmelixCommand.GetSensorOnLevel
                    || cmdInfo.command == IxmelixCommand.GetIOLincSensorStatus
                    || cmdInfo.command == IxmelixCommand.TurnOn 
                    || cmdInfo.command == IxmelixCommand.TurnOnFast 
                    || cmdInfo.command == IxmelixCommand.TurnOff 
                    || cmdInfo.command == IxmelixCommand.TurnOffFast 
                    || cmdInfo.command == IxmelixCommand.SetOnLevel
                    || cmdInfo.command == IxmelixCommand.Bright 
                    || cmdInfo.command == IxmelixCommand.Dim 
                    || cmdInfo.command == IxmelixCommand.StartBright
                    || cmdInfo.command == IxmelixCommand.StartDim 
                    || cmdInfo.command == IxmelixCommand.StopRamping
                    || cmdInfo.command == IxmelixCommand.DeviceCommandType
                    || cmdInfo.command == IxmelixCommand.EngineVersion
                    || cmdInfo.command == IxmelixCommand.IOLincProperties
                    || cmdInfo.command == IxmelixCommand.SetOnLevelWithRamp
                    || cmdInfo.command == IxmelixCommand.GetOpFlags
                    || cmdInfo.command == IxmelixCommand.GetDelta
                    || cmdInfo.command == IxmelixCommand.GetSensorDelta
                    || cmdInfo.command == IxmelixCommand.GetFanlincSpeed
                    || cmdInfo.command == IxmelixCommand.DirectGroupOn
                    || cmdInfo.command == IxmelixCommand.DirectGroupOff) {

                if (!xmlStatusFailed) {
                    boolean retryXmlCommand = true;

                    // The XML route starts with its one retry allowed and returns without using
                    // the buffer route unless its reply is unusable.
                    sendCommandXML(house, cmdInfo, getResult, acceptNak, retryXmlCommand);
                    return;
                }
            }

            // could not use XML commands so go with buffstatus.xml
            sendCommand(house, cmdInfo, getResult, acceptNak, retryCommand);
        } catch (NumberFormatException nfe) {
            String cmd1, cmd2;

            cmd1 = (cmdInfo.getCommand1().length() > 0) ? cmdInfo.getCommand1() : "";
            cmd2 = (cmdInfo.param.length() > 0) ? cmdInfo.param : "";

            // The command byte and param are stored under cmd1 and cmd2 before the exception is
            // logged, so the crash report carries the input that failed to parse.
            Crashlytics.setString("cmd1", cmd1);
            Crashlytics.setString("cmd2", cmd2);
            Crashlytics.logException(nfe);
            throw new CommException(nfe.getMessage(), ErrorCode.InvalidRequest);
        }
    }

    /**
     * Sends a listed command and reads its reply in one round trip, without the hub buffer. Hub2
     * houses send the four-digit command with sendStandCommand, others GET
     * sx.xml?<deviceID>=<command>. The reply minus its six-character device ID is decoded per
     * command into CommandInfo. A missing reply, shown as XX, is retried once by calling this
     * method again with retryCommand false.
     */
    private void sendCommandXML(House house, CommandInfo cmdInfo, boolean getResult, boolean acceptNak,
                                boolean retryCommand) throws CommException {
        String command = cmdInfo.command.getValue();
        // Only two-digit command values get a second byte; longer values are sent as they are.
        if (command.length() == 2) {
            if (cmdInfo.command == IxmelixCommand.GetSensorOnLevel || cmdInfo.command == IxmelixCommand.GetKeypadLEDStatus) {
                // Read commands get a fixed or param-derived second byte; commands without a
                // branch here get 00.
                command += "01";
            } else if (cmdInfo.command == IxmelixCommand.GetSirenArmedStatus) {
                command += "03";
            } else if (cmdInfo.command == IxmelixCommand.GetOpFlags) {
                if (cmdInfo.param == null || cmdInfo.param.length() < 2) {
                    command += "00";
                } else {
                    command += cmdInfo.param.substring(0, 2);
                }
            } else if (cmdInfo.command == IxmelixCommand.TurnOn) {
                command += cmdInfo.param;
            } else if (cmdInfo.command == IxmelixCommand.SetOpFlag) {
                command += cmdInfo.param;
            } else if (cmdInfo.command == IxmelixCommand.SetOnLevel) {
                // Re-renders param as two hex digits, so F becomes 0F.
                command += String.format("%02X", Integer.parseInt(cmdInfo.param, 16));
            } else if (cmdInfo.command == IxmelixCommand.GetOnLevel) {
                String hexlevel = cmdInfo.param;

                command += hexlevel;

            } else if (cmdInfo.command == IxmelixCommand.SetOnLevelWithRamp) {

                // Here param digits 0-1 are the ramp rate and 2-3 the on level, the reverse of
                // buildCommandString's SetOnLevelWithRamp. For 0380 the rate 3 becomes (3<<1)+1 =
                // 7, the level 0x80 keeps its high nibble 0x80, and the byte sent is 87.
                int onLevel = Integer.parseInt(cmdInfo.param.substring(2, 4), 16);
                int rampRate = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);

                rampRate = ((rampRate << 1) + 1) & 0x0F;
                onLevel = ((onLevel * 16) >> 4) & 0xF0;

                int level = onLevel | rampRate;

                command += String.format("%02X", level);
            } else if (cmdInfo.command == IxmelixCommand.DirectGroupOn || cmdInfo.command == IxmelixCommand.DirectGroupOff) {
                command += cmdInfo.param;
            } else {
                command += "00";
            }
        }

        String rawBuffer;

        // Only a four-digit command on a hub2 house goes through sendStandCommand; hub1 houses and
        // longer values use the sx.xml page.
        if (command.length() == 4 && house.hubType > 1) {

            // The two halves go as separate bytes, so 1100 becomes 0x11 and 0x00.
            int mCmd1 = Integer.parseInt(command.substring(0, 2), 16);
            int mCmd2 = Integer.parseInt(command.substring(2, 4), 16);
            rawBuffer = SmartLincCommandFactory.sendStandCommand(cmdInfo.deviceID, mCmd1, mCmd2);

            // Prefixing the dot-free device ID gives both routes the same layout, so substring(6)
            // below strips an ID either way; this needs the ID to be six characters once dots are
            // removed.
            rawBuffer = cmdInfo.deviceID.replace(".", "") + rawBuffer;
        } else {
            rawBuffer = sendCommandXML(house, String.format("sx.xml?%s=%s", cmdInfo.deviceID, command));

            // An empty, short or unrecognised sx.xml reply switches every later command to the
            // buffer route through xmlStatusFailed and reruns this one there.
            if (rawBuffer == null || rawBuffer.length() < 18 || !rawBuffer.contains("<X D=")) {
                xmlStatusFailed = true;

                sendCommand(house, cmdInfo, getResult, acceptNak, retryCommand);
                return;
            }

            // extractData keeps everything after <X D=" up to the next >, closing quote included;
            // for <X D="12"> it yields 12".
            rawBuffer = extractData(rawBuffer, "<X D=\"", ">");
        }

        // A hub1 buffer under six characters, or a hub2 buffer of six or fewer, is retried once.
        // The outer call then goes on parsing its own short buffer, which the X filler turns into
        // a no-reply result.
        if (house.hubType == 1 && rawBuffer.length() < 6) {
            if (!retryCommand) {
                return;
            }

            sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
        } else if (house.hubType > 1 && rawBuffer.length() <= 6) {
            if (!retryCommand) {
                return;
            }

            sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
            if (rawBuffer.length() <= 6) {
                rawBuffer = "XXXXXXXXXXXXXX";
            }
        }

        // Fourteen X characters; after dropping six, characters 4-5 still read XX, the no-reply
        // marker every case checks.
        String response = "XXXXXXXXXXXXXX";
        try {
            // Drops the six-character device ID; a shorter buffer throws here and leaves the
            // filler in place.
            response = rawBuffer.substring(6);
        } catch (Exception ex) {
        }

        int result = 0;
        String resultValue = "XX";
        String extraInfo;

        switch(cmdInfo.command) {
            case DirectGroupOn:
            case DirectGroupOff:
            case SetOnLevel:
            case TurnOn:
            case TurnOff:
            case TurnOnFast:
            case TurnOffFast:
            case Bright:
            case Dim:
            case StartBright:
            case StartDim:
            case StopRamping:

                if (response != null) {
                    // In the decoded reply, the first hex digit masked with 0xA flags a negative
                    // reply and characters 4-5 hold the result byte. For 2F00FF the digit 2 gives
                    // 2, so the command succeeds with result2 0xFF; a leading A or E gives 0xA.
                    resultValue = response.substring(4, 6);

                    if (!resultValue.equalsIgnoreCase("XX")) {
                        result = Integer.parseInt(response.substring(0, 1), 16) & 0xA;
                        cmdInfo.result1 = result;
                        cmdInfo.result2 = Integer.parseInt(resultValue, 16);

                        // A flagged reply still counts as success when acceptNak is true, with
                        // result1 left at 0xA for the caller to inspect.
                        if (result == 0xA && !acceptNak) {
                            cmdInfo.succeeded = false;
                        } else {
                            cmdInfo.succeeded = true;
                        }
                    } else {
                        if (retryCommand) {
                            sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
                        }
                    }
                }

                break;
            case GetOpFlags:
                // Fails only when both the 0xA flag and a result byte of FF are present; otherwise
                // result1 takes characters 4-5 and result2 characters 2-3.
                resultValue = response.substring(4, 6);

                if (!resultValue.equalsIgnoreCase("XX")) {
                    result = Integer.parseInt(response.substring(0, 1), 16) & 0x0A;
                    int opflagResults1 = Integer.parseInt(resultValue, 16);

                    if (result == 0xA && opflagResults1 == 0xFF) {
                        cmdInfo.result1 = result;
                        cmdInfo.succeeded = false;
                    } else {
                        cmdInfo.result1 = opflagResults1;
                        resultValue = response.substring(2, 4);
                        int opflagResults2 = Integer.parseInt(resultValue, 16);
                        cmdInfo.result2 = opflagResults2;
                        cmdInfo.succeeded = true;
                    }
                } else {
                    if (retryCommand) {
                        sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
                    }
                }

                break;
            case GetSensorDelta:
            case GetFanlincSpeed:
                // Only the result byte matters here; result1 takes its value with no flag check.
                extraInfo = response.substring(4, 6);

                if (!extraInfo.equalsIgnoreCase("XX")) {
                    cmdInfo.succeeded = true;
                    result = Integer.parseInt(extraInfo, 16);
                    cmdInfo.result1 = result;
                } else {
                    if (retryCommand) {
                        sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
                    }
                }
                break;
            case DeviceCommandType:
                // A flagged reply reports 2 and still counts as success; otherwise the byte is
                // capped at 2, so 05 also gives 2.
                extraInfo = response.substring(4, 6);

                if (!extraInfo.equalsIgnoreCase("XX")) {
                    result = Integer.parseInt(response.substring(0, 1), 16) & 0xA;
                    cmdInfo.succeeded = true;

                    if (result == 0xA) {
                        cmdInfo.result1 = 2;
                    } else {
                        result = Integer.parseInt(extraInfo, 16);
                        if (result > 2) {
                            result = 2;
                        }
                        cmdInfo.result1 = result;
                    }
                } else {
                    if (retryCommand) {
                        sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
                    }
                }
                break;
            case EngineVersion:
                // Same decoding as DeviceCommandType; reLinkIOLinc uses this result1 to choose
                // between the extended and plain linking commands.
                extraInfo = response.substring(4, 6);

                if (!extraInfo.equalsIgnoreCase("XX")) {
                    result = Integer.parseInt(response.substring(0, 1), 16) & 0xA;
                    cmdInfo.succeeded = true;

                    if (result == 0xA) {
                        cmdInfo.result1 = 2;
                    } else {
                        result = Integer.parseInt(extraInfo, 16);
                        if (result > 2) {
                            result = 2;
                        }
                        cmdInfo.result1 = result;
                    }
                } else {
                    if (retryCommand) {
                        sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
                    }
                }
                break;
            case GetDelta:
                // Two bytes: characters 2-3 go to result1 and 4-5 to result2, and only the first
                // is tested for XX.
                resultValue = response.substring(2, 4);
                extraInfo = response.substring(4, 6);

                if (!resultValue.equalsIgnoreCase("XX")) {
                    cmdInfo.succeeded = true;
                    result = Integer.parseInt(resultValue, 16);
                    cmdInfo.result1 = result;
                    result = Integer.parseInt(extraInfo, 16);
                    cmdInfo.result2 = result;
                } else {
                    if (retryCommand) {
                        sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
                    }
                }
                break;
            case IOLincProperties:
                extraInfo = response.substring(4, 6);

                if (!extraInfo.equalsIgnoreCase("XX")) {
                    // A flagged reply fails with result1 0xA, which is exactly the state
                    // reLinkIOLinc checks before it relinks the device.
                    result = Integer.parseInt(response.substring(0, 1), 16) & 0xA;

                    if (result == 0xA) {
                        cmdInfo.result1 = result;
                        cmdInfo.succeeded = false;
                    } else {
                        cmdInfo.succeeded = true;
                        result = Integer.parseInt(extraInfo, 16);
                        cmdInfo.result1 = result;
                        cmdInfo.result1Text = extraInfo;
                    }
                } else {
                    if (retryCommand) {
                        sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
                    }
                }
                break;
            case GetSirenArmedStatus:
            case GetOnLevel:
            case GetIOLincSensorStatus:
            case GetKeypadLEDStatus:
                // Guards the substring so a short reply counts as no reply instead of throwing.
                try {
                    resultValue = "XX";
                    if (response.length() >= 6)
                        resultValue = response.substring(4, 6);
                } catch (Exception ex) {
                }

                if (!resultValue.equalsIgnoreCase("XX")) {
                    cmdInfo.succeeded = true;
                    result = Integer.parseInt(resultValue, 16);
                    cmdInfo.result1 = result;

                    // Levels map to text: above 253 is On, below 3 is Off, anything else a rounded
                    // percentage, so 0x80 = 128 gives floor(50.2 + 0.5) = 50%.
                    if (result > 253) {
                        cmdInfo.result1Text = "On";
                    } else if (result < 3) {
                        cmdInfo.result1Text = "Off";
                    } else {
                        int dimValue = (int) Math.floor((result * 100 / 255f) + .5);
                        cmdInfo.result1Text = String.format("%d%%", dimValue);
                    }
                } else {
                    if (retryCommand) {
                        sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
                    }
                }
                break;
            case GetSensorOnLevel:
                resultValue = response.substring(4, 6);

                if (!resultValue.equalsIgnoreCase("XX")) {
                    cmdInfo.succeeded = true;
                    result = Integer.parseInt(resultValue, 16);
                    cmdInfo.result1 = result;

                    // Any non-zero level reads as Closed and zero as Opened.
                    if (result > 0)
                        cmdInfo.result1Text = "Closed";
                    else
                        cmdInfo.result1Text = "Opened";
                } else {
                    if (retryCommand) {
                        sendCommandXML(house, cmdInfo, getResult, acceptNak, false);
                    }
                }
                break;
            default:
                break;
        }

        // Logging only; a failure with its retry still allowed logs nothing here.
        if (cmdInfo.succeeded && retryCommand) {
            Log.d(TAG, String.format("command=%s SUCCEEDED %d", cmdInfo.command.getName(),cmdInfo.result1));
        } else if (cmdInfo.succeeded && !retryCommand) {
            Log.d(TAG, String.format("command=%s SUCCEEDED %d", cmdInfo.command.getName(),cmdInfo.result1));
        } else if (!cmdInfo.succeeded && !retryCommand) {
            Log.d(TAG, String.format("command=%s FAILED", cmdInfo.command.getName()));
        }
    }

    /**
     * Buffer-route sender: clears the hub buffer, sends the built command and, when getResult is
     * true, reads the reply through getCommandResult. On hub2 houses thermostat info and set
     * points go through SmartLincCommandFactory and everything else as a raw message through
     * PubNubHelper. Listed commands still go to sendCommandXML first while xmlStatusFailed is
     * false. Unexpected exceptions are reported to Crashlytics and rethrown as InvalidRequest.
     */
    public void sendCommand(House house, CommandInfo cmdInfo, boolean getResult, boolean acceptNak,
                            boolean retryCommand) throws CommException {
        try {

            if ((cmdInfo.command == IxmelixCommand.GetOnLevel || cmdInfo.command == IxmelixCommand.GetKeypadLEDStatus || cmdInfo.command == IxmelixCommand.GetSensorOnLevel
                    || cmdInfo.command == IxmelixCommand.GetIOLincSensorStatus || cmdInfo.command == IxmelixCommand.TurnOn || cmdInfo.command == IxmelixCommand.TurnOnFast
                    || cmdInfo.command == IxmelixCommand.TurnOff || cmdInfo.command == IxmelixCommand.TurnOffFast || cmdInfo.command == IxmelixCommand.SetOnLevel
                    || cmdInfo.command == IxmelixCommand.Bright || cmdInfo.command == IxmelixCommand.Dim || cmdInfo.command == IxmelixCommand.StartBright
                    || cmdInfo.command == IxmelixCommand.StartDim || cmdInfo.command == IxmelixCommand.StopRamping || cmdInfo.command == IxmelixCommand.DeviceCommandType
                    || cmdInfo.command == IxmelixCommand.EngineVersion || cmdInfo.command == IxmelixCommand.IOLincProperties
                    || cmdInfo.command == IxmelixCommand.SetOnLevelWithRamp || cmdInfo.command == IxmelixCommand.GetOpFlags || cmdInfo.command == IxmelixCommand.GetDelta
                    || cmdInfo.command == IxmelixCommand.GetSensorDelta || cmdInfo.command == IxmelixCommand.GetFanlincSpeed 
                    || cmdInfo.command == IxmelixCommand.DirectGroupOn || cmdInfo.command == IxmelixCommand.DirectGroupOff 
                    || cmdInfo.command == IxmelixCommand.GetSirenArmedStatus)) {

                if (!xmlStatusFailed) {
                    sendCommandXML(house, cmdInfo, getResult, acceptNak, retryCommand);
                    return;
                }
            }

            Log.d(TAG, String.format(
                    "sendCommand: command=%s '%s' deviceID=%s param=%s getResult=%s acceptNak=%s retryCommand=%s ...",
                    cmdInfo.command.getValue(), cmdInfo.command.getName(), cmdInfo.deviceID, cmdInfo.param,
                    Boolean.toString(getResult), Boolean.toString(acceptNak), Boolean.toString(retryCommand)));

            // Three extra attempts with retryCommand, none without it.
            int retries = 0;
            if (retryCommand)
                retries = COMMAND_RETRIES;

            // Set points get one extra attempt whatever retryCommand says, so at most two sends.
            if (cmdInfo.command == IxmelixCommand.SetThermostatCoolPoint
                    || cmdInfo.command == IxmelixCommand.SetThermostatHeatPoint)
                retries = 1;

            int attempt = 0;
            do {
                // Rebuilt on every pass; the hub2 branches strip its 3? and =I=3 wrapper or slice
                // it.
                String command = buildCommandString(cmdInfo);
                try {
                    // Clearing the buffer first means getCommandResult sees only replies to this
                    // send; resetBuffer swallows its own errors.
                    resetBuffer(house);
                    boolean sendResult = false;
                    if (house.hubType > 1 && cmdInfo.command == IxmelixCommand.GetThermostatInfo) {
                        sendResult = false;

                        // Fixed thermostat-info request; the reply counts only if it decodes to a
                        // non-zero cool or heat point, otherwise the loop tries again while
                        // attempts remain.
                        Hub2StandCommandResponse tResponse = SmartLincCommandFactory.sendExwCommand(cmdInfo.deviceID, 0x2E, 2, "0000000000000000000000009296");
                        // The reply must report success and carry non-empty text before
                        // ThermostatInfo decodes it.
                        if (tResponse != null && tResponse.isSuccessed() && !StringUtil.isEmpty(tResponse.getR())) {
                            ThermostatInfo mThermostatInfo = new ThermostatInfo(tResponse.getR());
                            UtilLog.d("GetThermostatInfo mThermostatInfo hum=" + mThermostatInfo.humidity +
                                    " mThermostatInfo.coolPoint=" + mThermostatInfo.coolPoint +
                                    " mThermostatInfo.heatPoint=" + mThermostatInfo.heatPoint);

                            if (mThermostatInfo.coolPoint > 0 || mThermostatInfo.heatPoint > 0) {
                                sendResult = true;
                            }
                        }

                        if (sendResult) {

                            cmdInfo.succeeded = true;
                            cmdInfo.result1Text = tResponse.getR();
                            // The raw reply text is handed back in result1Text and
                            // getCommandResult is skipped.
                            return;
                        }

                    } else if (house.hubType > 1 && (cmdInfo.command == IxmelixCommand.SetThermostatCoolPoint
                            || cmdInfo.command == IxmelixCommand.SetThermostatHeatPoint)) {
                        sendResult = false;


                        // Cool and heat set points map to the fixed command bytes 0x6C and 0x6D.
                        int mCmd1 = 0x0;
                        if (cmdInfo.command == IxmelixCommand.SetThermostatCoolPoint) {
                            mCmd1 = 0x6C;
                        } else if (cmdInfo.command == IxmelixCommand.SetThermostatHeatPoint) {
                            mCmd1 = 0x6D;
                        } else {
                            mCmd1 = 46;
                        }

                        String dParaString = "";
                        // Slices characters 16-43 of the unwrapped string: 0262 (4) + device ID
                        // (6) + 1F (2) + value (2) + param (2) = 16, so the slice is the 26 zeros
                        // plus the checksum, given a six-character device ID.
                        if (command.replace("3?", "").replace("=I=3", "") != null && command.replace("3?", "").replace("=I=3", "").trim().length() >= 44) {
                            dParaString = command.replace("3?", "").replace("=I=3", "").trim().substring(16,44);
                        }

                        // param is parsed as a hex byte; a non-hex param throws and ends up as
                        // InvalidRequest.
                        Hub2StandCommandResponse tResponse = SmartLincCommandFactory.sendExCommand(cmdInfo.deviceID, mCmd1, Integer.parseInt(cmdInfo.param, 16), dParaString);
                        if (tResponse != null && tResponse.isSuccessed()) {
                            sendResult = true;
                        }

                        if (sendResult) {

                            cmdInfo.succeeded = true;
                            cmdInfo.result1Text = tResponse.getR();
                            return;
                        }
                    } else if (house.hubType > 1) {
                        // Generic hub2 path: the hub1 path text minus its wrapper is sent as the d
                        // parameter of a RawMsg, and success is whatever the response reports.
                        command = command.replace("3?", "").replace("=I=3", "");
                        Map<String, String> bundle = new HashMap<String, String>();
                        bundle.put("d", command);
                        Hub2Command mCommand = new Hub2Command(Hub2Command.Cmd.RawMsg, bundle);
                        Hub2Response response = null;

                        // A missing helper leaves response null, which counts as a failed send.
                        if (PubNubHelper.getInstance() != null) {
                            response = PubNubHelper.getInstance().sendSync(mCommand);
                        }

                        sendResult = response != null && response.isSuccessed();

                    } else {
                        // Hub1 POST; a timeout followed by a good reconnect returns false, so the
                        // loop tries again.
                        sendResult = sendCommand(house, command);
                    }

                    if (sendResult) {
                        if (getResult) {
                            // Retries wait 250 ms before reading, and clearing the device table
                            // waits a further 5 seconds.
                            if (attempt > 0)
                                Thread.sleep(250);
                            if (cmdInfo.command == IxmelixCommand.HubClearDevices) {
                                Thread.sleep(5000);
                            }
                            // Reads the reply with a budget of 15 rechecks and returns straight
                            // away, so a failed reply is not resent by this loop.
                            getCommandResult(house, cmdInfo, acceptNak, 15);
                            // A completed buffer-route send re-enables the XML route for later
                            // commands.
                            xmlStatusFailed = false;
                            return;
                        } else {
                            // Without getResult, a successful send is the whole result.
                            cmdInfo.succeeded = true;
                            xmlStatusFailed = false;
                        }
                    }
                } catch (CommException e) {
                    Log.d(TAG,
                            String.format("sendCommand: command=%s '%s' deviceID=%s param=%s ERROR - %s",
                                    cmdInfo.command.getValue(), cmdInfo.command.getName(), cmdInfo.deviceID,
                                    cmdInfo.param, e.getMessage()));
                    throw e;
                } catch (InterruptedException ie) {
                    Log.d(TAG, String.format("sendCommand: command=%s '%s' deviceID=%s param=%s ERROR - %s",
                            cmdInfo.command.getValue(), cmdInfo.command.getName(), cmdInfo.deviceID, cmdInfo.param,
                            ie.getMessage()));
                    // An interrupted sleep ends the command with succeeded left as it was.
                    return;
                }
            } while (!cmdInfo.succeeded && attempt++ < retries);

            // The loop ran at most retries + 1 times, attempt++ advancing only while succeeded was
            // false; with retries 3 that is four sends.
            if (cmdInfo.succeeded) {
                Log.d(TAG,
                        String.format(
                                "sendCommand: command=%s '%s' deviceID=%s param=%s SUCCEEDED - result1=%02X result2=%02X result1Text=%s result2Text=%s",
                                cmdInfo.command.getValue(), cmdInfo.command.getName(), cmdInfo.deviceID,
                                cmdInfo.param, cmdInfo.result1, cmdInfo.result2, cmdInfo.result1Text, cmdInfo.result2Text));
            } else {
                Log.d(TAG, String.format("sendCommand: command=%s '%s' deviceID=%s param=%s FAILED", cmdInfo.command
                        .getValue(), cmdInfo.command.getName(), cmdInfo.deviceID, cmdInfo.param));
            }
        } catch (Exception ex) {
            String cmd1;
            String cmd2;

            cmd1 = (cmdInfo.getCommand1().length() > 0) ? cmdInfo.getCommand1() : "";
            cmd2 = (cmdInfo.param.length() > 0) ? cmdInfo.param : "";

            Crashlytics.setString("cmd1", cmd1);
            Crashlytics.setString("cmd2", cmd2);
            Crashlytics.logException(ex);
            throw new CommException(ex.getMessage(), ErrorCode.InvalidRequest);
        }
    }

    /**
     * POSTs a command path with status checking off. A timeout triggers connectToSmartLinc; if
     * that succeeds the method returns false instead of throwing, so the caller can try again.
     * Other errors, or a failed reconnect, rethrow the original CommException.
     */
    private boolean sendCommand(House house, String command) throws CommException {
        boolean bReturn = false;

        try {
            httpRequest(house, command, "POST", null, house.authentication, false, HTTP_DEFAULT_TIMEOUT);
            bReturn = true;
        } catch (CommException e) {
            if (e.getError() == ErrorCode.Timeout) {
                if (house != null) {
                    SmartLincManager mgr = SmartLincManager.getInstance();
                    ErrorCode error = ErrorCode.None;
                    error = mgr.connectToSmartLinc(house);

                    if (error != ErrorCode.None)
                        throw e;
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }

        return bReturn;
    }

    /**
     * GETs an sx.xml path and returns the reply text. After a Timeout, NoResponse, NoConnectivity
     * or InvalidRequest error it reconnects; a good reconnect returns null, which the caller
     * treats as an unusable reply, and a failed one rethrows.
     */
    private String sendCommandXML(House house, String command) throws CommException {
        try {
            Log.d(TAG, "----------------" + "sendCommandXML, " + command);
            String response = httpRequest(house, command, "GET", null, house.authentication,
                    false, HTTP_DEFAULT_TIMEOUT);
            return response;
        } catch (CommException e) {
            ErrorCode ec = e.getError();
            if (ec == ErrorCode.Timeout || ec == ErrorCode.NoResponse || ec == ErrorCode.NoConnectivity
                    || ec == ErrorCode.InvalidRequest) {
                if (house != null) {
                    SmartLincManager mgr = SmartLincManager.getInstance();
                    ErrorCode error = ErrorCode.None;
                    error = mgr.connectToSmartLinc(house);

                    if (error != ErrorCode.None)
                        throw e;
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }

        return null;
    }

    /**
     * Public entry with the default budget of 15 rechecks.
     */
    public void getCommandResult(House house, CommandInfo cmdInfo, boolean acceptNak) {
        getCommandResult(house, cmdInfo, acceptNak, 15);
    }

    /**
     * Polls the hub's reply buffer until a reply matching this command appears or the budget runs
     * out, then decodes it into cmdInfo. Each recheck fetches the buffer again; on hub1 it first
     * sleeps 500 ms, so a budget of 15 means up to 16 fetches and at least 8 seconds. A 151515 run
     * in the buffer instead triggers a single resend per CommandInfo. Success and values are
     * reported only through cmdInfo.
     */
    private void getCommandResult(House house, CommandInfo cmdInfo, boolean acceptNak, int iRetryCount) {
        try {
            InetAddress hubAddress = InetAddress.getByName(house.IP);

            /** Grab the status from the network, match regular expression. */
            Pattern regularExp = null;
            Pattern regularExp2 = null;

            // A reply line made only of repeated 15 pairs is handled by the final else-if as a
            // NAK.
            Pattern regularNak = Pattern.compile("^(15)+$");
            Pattern regularNakInQueue = Pattern.compile("151515");

            if (cmdInfo.command == IxmelixCommand.GetOnLevel || cmdInfo.command == IxmelixCommand.GetSensorOnLevel
                    || cmdInfo.command == IxmelixCommand.GetDelta || cmdInfo.command == IxmelixCommand.GetSensorDelta 
                    || cmdInfo.command == IxmelixCommand.GetFanlincSpeed) {
                // The device ID is inserted literally into each pattern, so it must match the
                // buffer text exactly, letter case aside.
                regularExp = Pattern.compile("0250" + cmdInfo.deviceID + "[0-9A-Fa-f]{6}2[0-9A-Fa-f]{5}",
                        Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.IDRequest) {
                regularExp = Pattern.compile("0250" + cmdInfo.deviceID + "[0-9A-Fa-f]{6}8[0-9A-Fa-f]{5}",
                        Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.GetSetPoints) {
                regularExp = Pattern.compile("0250" + cmdInfo.deviceID + "[0-9A-Fa-f]{8}6A[0-9A-Fa-f]{2}",
                        Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.DeviceCommandType) {
                regularExp = Pattern.compile("0250" + cmdInfo.deviceID + "[0-9A-Fa-f]{10}[0-9]{2}",
                        Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.GetThermostatFlagsByte) {
                regularExp = Pattern.compile("0251" + cmdInfo.deviceID + "[0-9A-Fa-f]{40}", Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.GetThermostatInfo) {
                regularExp = Pattern.compile("0251" + cmdInfo.deviceID + "[0-9A-F-a-f]{40}");

            } else if (cmdInfo.command == IxmelixCommand.SetX10Group || cmdInfo.command == IxmelixCommand.TurnOffX10
                    || cmdInfo.command == IxmelixCommand.TurnOnX10 || cmdInfo.command == IxmelixCommand.DimX10
                    || cmdInfo.command == IxmelixCommand.BrightX10) {
                regularExp = Pattern.compile("[0-9A-Fa-f]+", Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.TurnOn || cmdInfo.command == IxmelixCommand.SetOnLevel
                    || cmdInfo.command == IxmelixCommand.TurnOff || cmdInfo.command == IxmelixCommand.TurnOnFast
                    || cmdInfo.command == IxmelixCommand.TurnOffFast || cmdInfo.command == IxmelixCommand.Bright
                    || cmdInfo.command == IxmelixCommand.Dim 
                    ) {
                // No device ID here, so a 0250 message of this length from any device matches.
                regularExp = Pattern.compile("0250[0-9A-Fa-f]{22}", Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.GroupCommand || cmdInfo.command == IxmelixCommand.ExtendedSet
                    || cmdInfo.command == IxmelixCommand.SetOpFlag || cmdInfo.command == IxmelixCommand.SetOpFlagExtened) {
                // SetOpFlag also appears in the IOLincSetDelay branch below, but this earlier
                // branch catches it first. regularExp2 is read only for GroupCommand.
                regularExp = Pattern.compile("0250" + cmdInfo.deviceID + "[0-9A-Fa-f]{12}", Pattern.CASE_INSENSITIVE);
                regularExp2 = Pattern.compile("0261[0-9A-Fa-f]{8}");

            } else if (cmdInfo.command == IxmelixCommand.IOLincSetDelay || cmdInfo.command == IxmelixCommand.SetOpFlag) {
                regularExp = Pattern.compile("0250" + cmdInfo.deviceID + "[0-9A-Fa-f]{8}", Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.ExtendedGet || cmdInfo.command == IxmelixCommand.ExtendedGetMicroModuleRuntime) {
                regularExp = Pattern.compile("0251" + cmdInfo.deviceID + "[0-9A-Fa-f]{40}", Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.IOLincGetDelay) {
                regularExp = Pattern.compile("0251" + cmdInfo.deviceID + "[0-9A-Fa-f]{32}", Pattern.CASE_INSENSITIVE);

            } else if (cmdInfo.command == IxmelixCommand.DeviceExtendedEnterLinkingMode || cmdInfo.command == IxmelixCommand.DeviceEnterLinkingModeWithGroup
                    || cmdInfo.command == IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup || cmdInfo.command == IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup
                    || cmdInfo.command == IxmelixCommand.DeviceEnterLinkingMode || cmdInfo.command == IxmelixCommand.IOLincSetProperty
                    || cmdInfo.command == IxmelixCommand.IOLincSetPropertyi2) {

                if (acceptNak) {
                    // With acceptNak any 0250 reply from the device matches; otherwise only a 0253
                    // message carrying the device ID counts.
                    regularExp = Pattern.compile("0250" + cmdInfo.deviceID + "[0-9A-Fa-f]{8}", Pattern.CASE_INSENSITIVE);
                } else {
                    regularExp = Pattern.compile("0253[0-9A-Fa-f]{4}" + cmdInfo.deviceID, Pattern.CASE_INSENSITIVE);
                }
            } else if (cmdInfo.command == IxmelixCommand.HubPLMVersion || cmdInfo.command == IxmelixCommand.HubClearDevices
                    || cmdInfo.command == IxmelixCommand.HubAddRawDevice || cmdInfo.command == IxmelixCommand.HubAddRawScene) {

                regularExp = Pattern.compile("[0-9A-Fa-f]+", Pattern.CASE_INSENSITIVE);
            } else if (cmdInfo.command == IxmelixCommand.ManageAllLinkRecordDeleteFirstFound) {
                regularExp = Pattern.compile("026F80" + "[0-9A-Fa-f]{18}", Pattern.CASE_INSENSITIVE);
            } else {
                if (acceptNak) {
                    // Default: the command byte from getCommand1 must follow the device data;
                    // without acceptNak the pattern also requires the pair before it to start with
                    // 2.
                    regularExp = Pattern.compile("0250" + cmdInfo.deviceID + "[0-9A-Fa-f]{8}" + cmdInfo.getCommand1()
                            + "[0-9A-Fa-f]{2}", Pattern.CASE_INSENSITIVE);
                } else {
                    regularExp = Pattern.compile("0250" + cmdInfo.deviceID + "[0-9A-Fa-f]{6}2[0-9A-Fa-f]{1}"
                            + cmdInfo.getCommand1() + "[0-9A-Fa-f]{2}", Pattern.CASE_INSENSITIVE);
                }
            }

            String startTag = "<BS>";
            String endTag = "</BS>";

            String line = null;

            ArrayList<String> acks = new ArrayList<String>();

            if (house.hubType <= 1) {
                // Hub1 waits before reading: 500 ms normally, 1 second for set points.
                int delay = 500;
                if (cmdInfo.command == IxmelixCommand.GetSetPoints)
                    delay = 1000;

                Thread.sleep(delay);

                Log.d(TAG, "=======Hub1========" + "getCommandResult, " + String.format("GET http://%s:%d/buffstatus.xml", house.IP,
                        house.port));

                // Plain socket with no connect or read timeout; an I/O failure lands in the
                // IOException handler below, which only reconnects.
                Socket connSocket = new Socket(hubAddress, house.port);
                BufferedWriter request = new BufferedWriter(
                        new OutputStreamWriter(connSocket.getOutputStream(), "UTF8"));
                request.write("G");
                request.flush();

                request.write("ET /buffstatus.xml HTTP/1.0\r\n");
                if (house.authentication != null)
                    request.write("Authorization: Basic " + house.authentication);
                request.write("\r\n");
                request.flush();

                BufferedReader response = new BufferedReader(new InputStreamReader(connSocket.getInputStream()));
                String s;

                // Keeps the last line starting with <response><BS>, so the whole buffer must
                // arrive on one line.
                while ((s = response.readLine()) != null) {
                    if (s.startsWith("<response><BS>"))
                        line = s;
                }

                response.close();
            } else {
                // hub2
                line = startTag + SmartLincCommandFactory.getBuffStatus() + endTag;
            }

            Matcher matcher = null;
            boolean found = false;

            // Lines of 21 characters or fewer count as holding no buffer.
            if (line != null && line.length() > 21) {
                String bs = "";

                Log.d(TAG, String.format("Retries: %d - buffstatus.xml -> %s", iRetryCount, line));
                int startLocation = line.indexOf(startTag);
                int endLocation = line.indexOf(endTag);

                Log.d("StartLocation", startLocation + "");
                Log.d("EndLocation", endLocation + "");

                // the buffer is searched doubled up
                if ((startLocation != -1) && (endLocation != -1) && (endLocation > startLocation)
                        && (endLocation < line.length())) {
                    bs = line.substring(startLocation + startTag.length(), endLocation);
                    // Doubling lets a reply that runs off the end of the text and continues at its
                    // start match in one piece; it also makes every whole reply match twice, which
                    // is why acks holds duplicates.
                    matcher = regularExp.matcher(bs + bs);
                    found = matcher.find();
                }

                // With budget left and no match, a 151515 run triggers one resend, and anything
                // else another recheck with the budget reduced by one.
                if ((iRetryCount > 0) && (!found)) {
                    Matcher matcherForNak = regularNakInQueue.matcher(bs + bs);

                    if (matcherForNak.find()) {

                        // cmdRetried limits the resend to once per CommandInfo; the resend goes
                        // through the four-argument sendCommand, which on the buffer route starts
                        // a fresh read with a budget of 15. Once the flag is set, a later 151515
                        // falls through and is logged as not found.
                        if (!cmdInfo.cmdRetried == true) {
                            try {
                                Log.d("getCommandResult", "PLM NAK");
                                cmdInfo.cmdRetried = true;
                                Thread.sleep(250);
                                sendCommand(house, cmdInfo, true, acceptNak);
                            } catch (CommException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    } else {
                        getCommandResult(house, cmdInfo, acceptNak, iRetryCount - 1);
                        return;
                    }
                }

                // For GroupCommand the first regularExp2 match is added ahead of the regularExp
                // matches.
                acks.clear();
                if (cmdInfo.command == IxmelixCommand.GroupCommand) {
                    if (regularExp2 != null) {
                        Matcher match2 = regularExp2.matcher(bs + bs);
                        if (match2.find())
                            acks.add(match2.group());
                    }
                }

                // Collects every match in bs+bs; most cases decode only the last one.
                while (found) {
                    acks.add(matcher.group());
                    found = matcher.find();
                }

                int count = acks.size();
                // The flags byte is characters 46-47 of the last reply.
                if (cmdInfo.command == IxmelixCommand.GetThermostatFlagsByte && count > 0) {
                    String ackMsg = acks.get(count - 1);

                    cmdInfo.succeeded = true;
                    String opFlag = ackMsg.substring(46, 48);

                    cmdInfo.result1 = Integer.parseInt(opFlag, 16);
                } else if (count > 0) {
                    // Success is assumed here and only some cases below undo it.
                    cmdInfo.succeeded = true;

                    String ackMsg = acks.get(count - 1);
                    // cmd2 is everything from character 20 on and value its first byte; for a
                    // 22-character reply that is the last byte, and a reply of 20 characters or
                    // fewer leaves value 0.
                    String cmd2 = "0";
                    if (ackMsg.length() > 20) {
                        cmd2 = ackMsg.substring(20);
                    }

                    int value = 0;
                    try {
                        value = Integer.parseInt(cmd2.substring(0, 2), 16);
                    } catch (Exception ex) {
                    }

                    String preScaler;
                    String delay;

                    switch (cmdInfo.command) {
                        case TurnOn:
                        case SetOnLevel:
                        case TurnOff:
                        case TurnOnFast:
                        case TurnOffFast:
                        case Bright:
                        case Dim:  {
                            // 16th byte
                            String ack = ackMsg.substring(16, 17);
                            if (cmdInfo.command == IxmelixCommand.GroupCommand) {
                                value = Integer.parseInt(ack, 16) & 0x0E;
                            } else {
                                value = Integer.parseInt(ack, 16) & 0x0A;
                            }

                            cmdInfo.result1 = value;
                            if (value == 0x0A || value == 0xE) {
                                cmdInfo.succeeded = false;
                            } else {
                                cmdInfo.succeeded = true;
                            }
                            break;
                        }
                        case GetOnLevel: {
                            cmdInfo.result1 = value;

                            if (value > 253) {
                                cmdInfo.result1Text = "On";
                            } else if (value < 3) {
                                cmdInfo.result1Text = "Off";
                            } else {
                                cmdInfo.result1 = value;
                                cmdInfo.result1Text = String.format("%d%%", (int) Math.floor((value * 100 / 255f) + .5));
                            }
                            break;
                        }
                        // Characters 10-15 give three bytes; if the first two are both zero and
                        // budget remains, the buffer is reread, and that recursive call overwrites
                        // these fields.
                        case IDRequest: {
                            String devCat = ackMsg.substring(10, 12);
                            String subCat = ackMsg.substring(12, 14);
                            String firmwareVersion = ackMsg.substring(14, 16);
                            cmdInfo.result1 = Integer.parseInt(devCat, 16);
                            cmdInfo.result2 = Integer.parseInt(subCat, 16);
                            cmdInfo.result3 = Integer.parseInt(firmwareVersion, 16);

                            if (cmdInfo.result1 == 0 && cmdInfo.result2 == 0 && iRetryCount > 0) {
                                getCommandResult(house, cmdInfo, acceptNak, iRetryCount - 1);
                            }
                            break;
                        }
                        case GetTemperature: { // The temperature is
                            // returned as a single
                            // byte of hexadecimal
                            // we will make it
                            // human readable
                            cmdInfo.result1 = (int) (value * 0.5);
                            // Halved and truncated: 0x8F = 143 gives 71, shown as 71°.
                            cmdInfo.result1Text = String.format("%d°", cmdInfo.result1);
                            break;
                        }
                        case GetHumidity: {
                            // Humidity is the raw byte shown as a percentage.
                            cmdInfo.result1 = value;
                            cmdInfo.result1Text = String.format("%d%%", cmdInfo.result1);
                            break;
                        }
                        case GetMode: {
                            ThermostatMode mode = ThermostatMode.getMode(value);
                            cmdInfo.result1 = value;
                            cmdInfo.result1Text = mode.getModeDisplay();
                            break;
                        }
                        case IOLincGetDelay: {
                            // Characters 26-27 go to result2 and 28-29 to result1.
                            preScaler = ackMsg.substring(26, 28);
                            value = Integer.parseInt(preScaler, 16);
                            cmdInfo.result2 = value;

                            delay = ackMsg.substring(28, 30);
                            value = Integer.parseInt(delay, 16);
                            cmdInfo.result1 = value;
                            break;
                        }
                        case GetFanMode: {
                            cmdInfo.result1 = value;
                            // Only bit 0x10 decides: 0x10 gives Fan On with result1 1, 0x00 gives
                            // Fan Auto with result1 0.
                            if ((value & 0x10) == 0) {
                                cmdInfo.result1Text = "Fan Auto";
                                cmdInfo.result1 = 0;
                            } else {
                                cmdInfo.result1Text = "Fan On";
                                cmdInfo.result1 = 1;
                            }
                            break;
                        }
                        case GetThermostatInfo: {
                            // The whole matched reply is handed back in result1Text with result1
                            // set to 1.
                            cmdInfo.result1 = 1;
                            cmdInfo.result1Text = ackMsg;
                            break;
                        }
                        case GetSetPoints: {
                            // Each matched reply is 22 characters, so substring(20) is its last
                            // byte, halved: 0x90 = 144 gives 72°.
                            if (count == 1) {
                                cmdInfo.result1 = value / 2;
                                cmdInfo.result1Text = String.format("%d°", cmdInfo.result1);
                            } else {
                                String msg1 = acks.get(0);
                                String msg2 = acks.get(1);

                                // if both messages are equal, use the first different one
                                if (msg1.equalsIgnoreCase(msg2)) {
                                    // The doubled search puts each reply in acks twice, so the
                                    // loop looks for the next distinct reply; with only one
                                    // distinct reply msg2 stays equal to msg1.
                                    for (String msg : acks) {
                                        if (!msg.equalsIgnoreCase(msg1)) {
                                            msg2 = msg;
                                            break;
                                        }
                                    }
                                }

                                value = Integer.parseInt(msg1.substring(20), 16);
                                cmdInfo.result1 = value / 2;
                                cmdInfo.result1Text = String.format("%d°", cmdInfo.result1);

                                value = Integer.parseInt(msg2.substring(20), 16);
                                cmdInfo.result2 = value / 2;
                                cmdInfo.result2Text = String.format("%d°", cmdInfo.result2);
                            }

                            break;
                        }
                        case SetOpFlag:
                        case SetOpFlagExtened: {
                            // Fails only when the digit flag is 0xA and the byte at 20-21 is FF;
                            // otherwise the success set above stands.
                            String ack = ackMsg.substring(16, 17);
                            int result = Integer.parseInt(ack, 16) & 0x0A;

                            value = Integer.parseInt(ackMsg.substring(20, 22), 16);
                            if (result == 0x0A && value == 0xFF) {
                                cmdInfo.result1 = result;
                                cmdInfo.succeeded = false;
                            }

                            break;
                        }
                        case ManageAllLinkRecordDeleteFirstFound: {
                            // Characters 22-23 of the 24-character reply: 06 means success,
                            // anything else failure, and the byte is kept in result1.
                            String ack = ackMsg.substring(22, 24);
                            int result = Integer.parseInt(ack, 16);

                            cmdInfo.result1 = result;
                            cmdInfo.succeeded = false;
                            if (result == 0x06) {
                                cmdInfo.succeeded = true;
                            }

                            break;
                        }
                        case IOLincProperties: {
                            String ack = ackMsg.substring(20, 22);
                            int result = Integer.parseInt(ack, 16);

                            cmdInfo.result1 = result;
                            break;
                        }
                        case GetDelta: {
                            // Here result1 comes from characters 18-19 and result2 from 20-21.
                            String ack = ackMsg.substring(18, 20);
                            cmd2 = ackMsg.substring(20, 22);

                            cmdInfo.result1 = Integer.parseInt(ack, 16);
                            cmdInfo.result2 = Integer.parseInt(cmd2, 16);
                            break;
                        }
                        case GetFanlincSpeed:
                        case GetSensorDelta: {
                            String ack = ackMsg.substring(20, 22);
                            cmdInfo.result1 = Integer.parseInt(ack, 16);
                            break;
                        }
                        case ExtendedGetMicroModuleRuntime: {
                            // Fourteen bytes of user data, characters 22-49, are stored for
                            // getUserDataValue to read.
                            cmdInfo.userdata = ackMsg.substring(22, 50);
                            cmdInfo.result1 = cmdInfo.getUserDataValue(5);
                            cmdInfo.result2 = cmdInfo.getUserDataValue(4);

                            break;
                        }
                        case ExtendedGet: {

                            String ack = ackMsg.substring(16, 17);
                            int result = Integer.parseInt(ack, 16) & 0x0A;

                            value = Integer.parseInt(ackMsg.substring(20, 22), 16);
                            if (result == 0x0A && value == 0xFF) {
                                cmdInfo.result1 = result;
                                cmdInfo.succeeded = false;
                            } else {
                                // On success the user data is kept and five of its bytes are
                                // parsed, three of them also kept as text.
                                cmdInfo.userdata = ackMsg.substring(22, 50);
                                String uc = cmdInfo.getUserDataString(7);
                                value = Integer.parseInt(uc, 16);
                                cmdInfo.result1 = value;
                                cmdInfo.result1Text = uc;

                                uc = cmdInfo.getUserDataString(8);
                                value = Integer.parseInt(uc, 16);
                                cmdInfo.result2 = value;
                                cmdInfo.result2Text = uc;

                                uc = cmdInfo.getUserDataString(9);
                                value = Integer.parseInt(uc, 16);
                                cmdInfo.result3 = value;
                                cmdInfo.result3Text = uc;

                                uc = cmdInfo.getUserDataString(10);
                                value = Integer.parseInt(uc, 16);
                                cmdInfo.result4 = value;

                                uc = cmdInfo.getUserDataString(13);
                                value = Integer.parseInt(uc, 16);
                                cmdInfo.result5 = value;
                            }

                            break;
                        }
                        case ExtendedSet: {
                            String ack = ackMsg.substring(16, 17);
                            int result = Integer.parseInt(ack, 16) & 0x0A;

                            value = Integer.parseInt(ackMsg.substring(20, 22), 16);
                            if (result == 0x0A && value == 0xFF) {
                                cmdInfo.result1 = result;
                                cmdInfo.succeeded = false;
                            }

                            break;
                        }
                        case HubPLMVersion: {
                            // Characters 14-15 go to result1 and its text; 10-13 become
                            // result2Text, split into result2 and result3.
                            String ack = ackMsg.substring(14, 16);
                            value = Integer.parseInt(ack, 16);
                            cmdInfo.result1 = value;
                            cmdInfo.result1Text = ack;

                            // product information
                            String d1 = ackMsg.substring(10, 12);
                            String d2 = ackMsg.substring(12, 14);
                            cmdInfo.result2Text = ackMsg.substring(10, 14);
                            cmdInfo.result2 = Integer.parseInt(d1, 16);
                            cmdInfo.result3 = Integer.parseInt(d2, 16);
                            break;
                        }
                        case HubClearDevices: {
                            String ack = ackMsg.substring(4, 6);

                            // A reply starting 06 is reported from its first byte, any other from
                            // characters 4-5.
                            String result = ackMsg.substring(0, 2);
                            value = Integer.parseInt(result, 16);
                            if (value == 0x06) {
                                ack = ackMsg.substring(0, 2);
                            }

                            value = Integer.parseInt(ack, 16);
                            cmdInfo.result1 = value;
                            cmdInfo.result1Text = ack;
                            break;
                        }
                        case HubAddRawDevice: {
                            // Characters 24-25 of the last reply, kept as number and text.
                            String ack = ackMsg.substring(24, 26);
                            value = Integer.parseInt(ack, 16);
                            cmdInfo.result1 = value;
                            cmdInfo.result1Text = ack;
                            break;
                        }
                        case HubAddRawScene: {
                            String ack = ackMsg.substring(24, 26);
                            value = Integer.parseInt(ack, 16);
                            cmdInfo.result1 = value;
                            cmdInfo.result1Text = ack;
                            break;
                        }
                        case DeviceCommandType: {
                            // Shorter replies leave result1 untouched; a digit A at position 16
                            // gives 2, otherwise the byte at 20-21 capped at 2.
                            if (ackMsg.length() >= 22) {
                                String ack = ackMsg.substring(16, 17);
                                value = Integer.parseInt(ack, 16);
                                if (value == 0xA) {
                                    cmdInfo.result1 = 2;
                                    cmdInfo.succeeded = true;
                                } else {
                                    ack = ackMsg.substring(20, 22);
                                    value = Integer.parseInt(ack, 16);
                                    if (value > 2) {
                                        value = 2;
                                    }
                                    cmdInfo.result1 = value;
                                }
                            }
                            break;
                        }
                        case EngineVersion: {
                            String ack = ackMsg.substring(20, 22);
                            value = Integer.parseInt(ack, 16);
                            cmdInfo.result1 = value;
                            break;
                        }
                        case GroupCommand: {
                            String positiveResponse = null;
                            String negativeResponse = null;
                            // Of the first two replies the longer is taken as positive and the
                            // other as negative.
                            if (acks.size() > 1) {
                                if (acks.get(0).length() > acks.get(1).length()) {
                                    positiveResponse = acks.get(0);
                                    negativeResponse = acks.get(1);
                                } else {
                                    positiveResponse = acks.get(1);
                                    negativeResponse = acks.get(0);
                                }
                            } else {
                                // A single reply must be a 0250 message or the command fails at
                                // once.
                                if (acks.get(0).startsWith("0250"))
                                    positiveResponse = acks.get(0);

                                if (positiveResponse == null) {
                                    cmdInfo.succeeded = false;
                                    return;
                                }
                            }

                            if (negativeResponse != null) {
                                // A 15 in characters 10-11 of the negative reply fails the command
                                // with result1 0xF.
                                String ack = negativeResponse.substring(10, 12);
                                value = Integer.parseInt(ack, 16);
                                if (value == 0x15) {
                                    cmdInfo.result1 = 0xF;
                                    cmdInfo.succeeded = false;
                                    break;
                                }
                            }

                            // 16th byte
                            String ack = positiveResponse.substring(16, 17);
                            // Masked with 0x0E: 2 or A succeed, E fails.
                            int result = Integer.parseInt(ack, 16) & 0x0E;
                            cmdInfo.result1 = result;
                            if (result == 0x0E)
                                cmdInfo.succeeded = false;
                            else
                                cmdInfo.succeeded = true;

                            break;
                        }
                    }
                } else {
                    // Logged when nothing matched once the budget ran out, or after a repeated
                    // 151515; succeeded is left as it was.
                    Log.d(TAG, String.format("buffstatus.xml -> '%s' - expected response not found", line));
                }
            } else if (regularNak != null && line != null && regularNak.matcher(line).matches()) {
                Log.d(TAG, String.format("buffstatus.xml -> '%s' - NAK", line));
                // A NAK-only buffer is logged and followed by a 2-second pause; no retry is made
                // here.
                Thread.sleep(2000);
            } else {
                Log.d(TAG, String.format("buffstatus.xml -> '%s' - invalid response",
                        (line == null) ? "[empty buffer]" : line));
            }
        } catch (InterruptedException ie) {
            Log.d(TAG, String.format("buffstatus.xml -> ERROR %s", ie.getMessage()));
        } catch (IOException ie) {
            // An I/O failure reconnects and ignores the outcome; the command is not retried and
            // succeeded is left unchanged.
            if (house != null) {
                SmartLincManager mgr = SmartLincManager.getInstance();
                ErrorCode error = ErrorCode.None;
                error = mgr.connectToSmartLinc(house);
            }

            Log.d(TAG, String.format("buffstatus.xml -> ERROR %s", ie.getMessage()));
        }
    }

    /**
     * Clears the hub's reply buffer before a send: hub2 through a ResetBuff command, hub1 with GET
     * 1?XB=M=1 and no status check. Errors are only printed, so a failed clear never stops the
     * send that follows.
     */
    public void resetBuffer(House house) {
        try {
            if (house.hubType > 1) {
                if (PubNubHelper.getInstance() != null) {
                    PubNubHelper.getInstance().sendSync(new Hub2Command(Hub2Command.Cmd.ResetBuff));
                }
            } else {
                httpRequest(house, "1?XB=M=1",
                        "GET", null, house.authentication, false, HTTP_DEFAULT_TIMEOUT);
            }
        } catch (CommException ce1) {
            ce1.printStackTrace();
        }
    }

    /**
     * URL-encodes the house name, so spaces become +, and sends it with GET. Any exception makes
     * it return false.
     */
    public boolean setHubHouseName(House house) {
        boolean result = false;

        try {
            String encodedName = URLEncoder.encode(house.houseName, "UTF-8");
            String cmd = String.format("1?MY=%s=1", encodedName);

            httpRequest(house, cmd, "GET", null, house.authentication, false, HTTP_DEFAULT_TIMEOUT);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Schedules a device on its hub group. Hub1 reads the group's current entry, turns sunset and
     * sunrise into time flags 1 and 3 (plain times use 2) and writes the entry through
     * writeTimmerInfo; hub2 hands the times to SmartLincCommandFactory. A group of 0 or less does
     * nothing.
     */
    public void setDeviceSchedule(House house, Device device) throws CommException {
        IDeviceStatusReader rdr;
        DeviceStatusItem item = null;
        rdr = SmartLincCommandFactory.getDeviceStatusReader(house);
        // The reader is pointed at the active address and given the house authentication before
        // any read.
        rdr.setBaseUri(String.format("http://%s:%d", house.IP, house.port));
        rdr.setAutho(house.authentication);

        if (device.group > 0) {
            // Groups map to pages of 16: group 20 gives page 2, index 4; a multiple of 16 steps
            // back a page, so 32 gives page 2, index 16.
            int iPage = (int) ((device.group / 16.0) + 1);
            int iIndex = (int) (device.group - (16.0 * (iPage - 1)));
            if (device.group % 16 == 0) {
                iPage--;
                iIndex = 16;
            }

            try {
                // Read failures are printed and leave item null, which writes the entry with flags
                // 0 and a placeholder address.
                item = rdr.readAt(iPage, iIndex);
            } catch (ParserConfigurationException pce) {
                pce.printStackTrace();
            } catch (SAXException se) {
                se.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String onTime = "00:00";
            String offTime = "00:00";
            // Flag 2 marks a fixed time; sunset and sunrise leave the time at 00:00 and use flags
            // 1 and 3.
            int iOnFlag = 2;
            int iOffFlag = 2;

            if (device.onTime.equalsIgnoreCase("sunset"))
                iOnFlag = 1;
            else if (device.onTime.equalsIgnoreCase("sunrise"))
                iOnFlag = 3;
            else
                onTime = device.onTime;


            // Hub2 receives the time text as stored, even sunset or sunrise.
            if (house.hubType > 1)
                onTime = device.onTime;

            if (device.offTime.equalsIgnoreCase("sunset"))
                iOffFlag = 1;
            else if (device.offTime.equalsIgnoreCase("sunrise"))
                iOffFlag = 3;
            else
                offTime = device.offTime;


            if (house.hubType > 1)
                offTime = device.offTime;

            // for hub1, times that are not HH:mm fall back to 00:00
            if (house.hubType <= 1) {
                if (onTime.length() != 5)
                    onTime = "00:00";
                if (offTime.length() != 5)
                    offTime = "00:00";
            }

            if (house.hubType > 1) {
                SmartLincCommandFactory.setDeviceSchedule(device, onTime, offTime);
            } else {
                // The existing entry keeps its flags; its address is rendered as six hex digits
                // for the device plus two for the group.
                if (item != null) {
                    String alertEntry = String.format("%06X%02X", item.device, item.group);
                    writeTimmerInfo(house, device.deviceName, device.group, onTime, offTime, iOnFlag, iOffFlag,
                            device.dayMask, item.flags, alertEntry, device.ixmelixID);
                } else {
                    writeTimmerInfo(house, device.deviceName, device.group, onTime, offTime, iOnFlag, iOffFlag,
                            device.dayMask, 0, "00.00.00.00", device.ixmelixID);
                }
            }
        }
    }

    /**
     * Scene counterpart of setDeviceSchedule with the same group-to-page arithmetic; no device ID
     * is passed, so writeTimmerInfo writes a group-based custom command.
     */
    public void setSceneSchedule(House house, Scene scene) throws CommException {
        IDeviceStatusReader rdr;
        DeviceStatusItem item = null;
        rdr = SmartLincCommandFactory.getDeviceStatusReader(house);
        rdr.setBaseUri(String.format("http://%s:%d", house.IP, house.port));
        rdr.setAutho(house.authentication);

        if (scene.group > 0) {
            int iPage = (int) ((scene.group / 16.0) + 1);
            int iIndex = (int) (scene.group - (16.0 * (iPage - 1)));
            if (scene.group % 16 == 0) {
                iPage--;
                iIndex = 16;
            }

            try {
                item = rdr.readAt(iPage, iIndex);
            } catch (ParserConfigurationException pce) {
                pce.printStackTrace();
            } catch (SAXException se) {
                se.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String onTime = "00:00";
            String offTime = "00:00";
            int iOnFlag = 2;
            int iOffFlag = 2;

            if (scene.onTime.equalsIgnoreCase("sunset"))
                iOnFlag = 1;
            else if (scene.onTime.equalsIgnoreCase("sunrise"))
                iOnFlag = 3;
            else
                onTime = scene.onTime;

            if (house.hubType > 1)
                onTime = scene.onTime;

            if (scene.offTime.equalsIgnoreCase("sunset"))
                iOffFlag = 1;
            else if (scene.offTime.equalsIgnoreCase("sunrise"))
                iOffFlag = 3;
            else
                offTime = scene.offTime;


            if (house.hubType > 1)
                offTime = scene.offTime;

            // for hub1, times that are not HH:mm fall back to 00:00
            if (house.hubType <= 1) {
                if (onTime.length() != 5)
                    onTime = "00:00";
                if (offTime.length() != 5)
                    offTime = "00:00";
            }

            if (house.hubType > 1) {
                SmartLincCommandFactory.setSceneSchedule(scene, onTime, offTime);
            } else {

                if (item != null) {
                    String alertEntry = String.format("%06X%02X", item.device, item.group);
                    writeTimmerInfo(house, scene.sceneName, scene.group, onTime, offTime, iOnFlag, iOffFlag,
                            scene.dayMask, item.flags, alertEntry, null);
                } else {
                    writeTimmerInfo(house, scene.sceneName, scene.group, onTime, offTime, iOnFlag, iOffFlag,
                            scene.dayMask, 0, "00.00.00.00", null);
                }
            }
        }
    }

    /**
     * Writes an X10 custom command pair for the device's group from customOn, such as B5 giving
     * house B and unit 05. A customOn shorter than two characters, or codes not found in Const,
     * writes the -=2ff- placeholder instead.
     */
    public void X10CustomCommands(House house, Device device) throws CommException {
        IDeviceStatusReader rdr;
        rdr = SmartLincCommandFactory.getDeviceStatusReader(house);
        rdr.setBaseUri(String.format("http://%s:%d", house.IP, house.port));
        rdr.setAutho(house.authentication);

        if (device.group > 0) {
            // Entry prefix for the group's custom command; group 7 starts 2?C7=.
            StringBuilder sb = new StringBuilder("2?C" + device.group + "=");
            StringBuilder cb = new StringBuilder("0263");

            if (device.customOn.length() >= 2) {
                String house_code = device.customOn.substring(0, 1);
                String unit_code = String.format("%02d", Integer.parseInt(device.customOn
                        .substring(1)));

                // Both Const arrays are sorted in place before the binary searches, as in
                // buildCommandString.
                Arrays.sort(Const.house_codes);
                int house_code_value_index = Arrays.binarySearch(Const.house_codes, house_code);
                Arrays.sort(Const.unit_codes);
                int unit_code_value_index = Arrays.binarySearch(Const.unit_codes, unit_code);

                if (house_code_value_index >= 0 && unit_code_value_index >= 0) {
                    cb.append(Const.house_code_values[house_code_value_index] + Const.unit_code_values[unit_code_value_index]);
                    cb.append("P10263");
                    cb.append(Const.house_code_values[house_code_value_index]);
                    sb.append(cb.toString());
                    sb.append("280");
                    sb.append("=2tt");
                    sb.append(cb.toString());
                    sb.append("380");
                } else {
                    sb.append("-=2ff-");
                }
            } else {
                sb.append("-=2ff-");
            }

            Log.d("writeCustomCommands", sb.toString());
            // Sent as a POST with no body, so sendWebCommand reads and logs the reply.
            sendWebCommand(house, sb.toString(), "");
        }
    }

    /**
     * Enables or disables an alert. Hub2 goes through setAlertEnabledHub2; hub1 reads the current
     * entry, finds its slot or the next free one, keeps its flags or uses 0x10, and writes the
     * entry through writeAlertInfo.
     */
    public void setAlertEnabled(House house, String alertName, int device, int group, boolean enabled) throws IOException, CommException {
        if (house.hubType > 1) {
            setAlertEnabledHub2(house, device, group, enabled);
        } else {
            IDeviceStatusReader rdr = SmartLincCommandFactory.getDeviceStatusReader(house);
            rdr.setBaseUri(String.format("http://%s:%d", house.IP, house.port));
            rdr.setAutho(house.authentication);

            DeviceStatusItem item = getAlertItem(rdr, device, group);
            int iIndex = getAlertId(rdr, item);

            String alertEntry = String.format("%06X%02X", device, group);
            // Existing flags are kept; an entry with none gets 1 << 4, that is 0x10.
            int flags = (item.flags != 0) ? item.flags : (1 << 4);
            writeAlertInfo(house, alertName, alertEntry, flags, iIndex, enabled);
        }

    }

    /**
     * Public hub2 form that always enables the alert.
     */
    static public DeviceStatusItem setAlertEnabledHub2(House house, int device, int group) throws IOException, CommException {
        return setAlertEnabledHub2(house, device, group, true);
    }

    /**
     * Writes a hub2 alert entry: reads the status for device and group, turns its page and index
     * into a slot number or takes the next free slot, sets or clears bit 0x20 of the flags and
     * sends the result with setBXMLMessageForGroup. Errors are printed and the item is returned
     * either way.
     */
    private static DeviceStatusItem setAlertEnabledHub2(House house, int device, int group, boolean enabled) throws IOException, CommException {
        DeviceStatusItem item = new DeviceStatusItem(device, group);

        try {
            IDeviceStatusReader rdr = SmartLincCommandFactory.getDeviceStatusReader(house);
            ArrayList<DeviceStatusItem> arrayItems = new ArrayList<>();

            arrayItems.add(item);
            int iGroup = 0;
            // Device as six hex digits plus group as two, so device 0x1A2B3C and group 1 give
            // 1A2B3C01.
            String status_id = String.format("%06X", device) + String.format("%02X", group);

            int itemCount = arrayItems.size();

            String cToList = "";
            for (int i = 0; i < itemCount; i++) {
                DeviceStatusItem rgiCallTo = arrayItems.get(i);
                cToList += String.format("%06X=%d ", rgiCallTo.device, rgiCallTo.group);
            }

            int iRetryCount = 0;
            boolean fTimeout = false;

            // readStatus is called until it returns true, at most 11 times.
            do {
                fTimeout = rdr.readStatus(arrayItems);
                if (fTimeout)
                    break;
            }
            while (!fTimeout && iRetryCount++ < 10);

            if (itemCount > 0) {
                int iPage = arrayItems.get(0).page;
                int iIndex = arrayItems.get(0).index;
                cToList += String.format("%06X= ", arrayItems.get(0).device);

                // Slot number from page and index with MAX_ITEMS_PER_PAGE slots per page; page 2
                // index 3 gives MAX_ITEMS_PER_PAGE + 3.
                iGroup = (iPage - 1) * IDeviceStatusReader.MAX_ITEMS_PER_PAGE + iIndex;
            }

            // find the next available entry
            if (iGroup <= 0) {
                // A slot of 0 or less means the entry was not located, so the next free entry is
                // used and recorded in item.index.
                Pair<Integer, Integer> entry = rdr.findNextAvailableEntry();
                iGroup = (entry.first - 1) * IDeviceStatusReader.MAX_ITEMS_PER_PAGE + entry.second;
                item.index = iGroup;
            }

            DeviceStatusItem currentEntry = arrayItems.get(0);
            // Existing flags are kept, or 0x10 when none; enabling 0x10 gives 0x30, disabling 0x31
            // gives 0x11.
            int flags = (currentEntry != null && currentEntry.flags != 0) ? currentEntry.flags : 0x10;
            if (enabled)
                flags |= (1 << 5);
            else
                flags &= ~(1 << 5);

            SmartLincCommandFactory.setBXMLMessageForGroup(iGroup, status_id, String.format("%02X", flags));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }


    /**
     * Returns the slot for item, or the next free slot when item.page is 0. Parser and
     * CommException errors become IOException; a full table throws ArrayIndexOutOfBoundsException.
     */
    private int getAlertId(IDeviceStatusReader reader, DeviceStatusItem item) throws IOException {
        int iPage, iIndex;

        if (item.page == 0) {
            Pair<Integer, Integer> entry;
            try {
                entry = reader.findNextAvailableEntry();
            } catch (ParserConfigurationException pe) {
                throw new IOException(pe.getMessage());
            } catch (SAXException saxe) {
                throw new IOException(saxe.getMessage());
            } catch (CommException ce) {
                throw new IOException(ce.getMessage());
            }

            if (entry == null) {
                throw new ArrayIndexOutOfBoundsException("The alert table in the Hub is full.");
            } else {
                iPage = entry.first;
                iIndex = entry.second;
            }
        } else {
            iPage = item.page;
            iIndex = item.index;
        }

        return (iPage - 1) * IDeviceStatusReader.MAX_ITEMS_PER_PAGE + iIndex;
    }

    /**
     * Reads the hub status for one device and group and returns the filled item; reader errors
     * become IOException.
     */
    private DeviceStatusItem getAlertItem(IDeviceStatusReader reader, int device, int group) throws IOException {
        ArrayList<DeviceStatusItem> arrayItems = new ArrayList<>();
        arrayItems.add(new DeviceStatusItem(device, group));

        try {
            reader.readStatus(arrayItems);
        } catch (ParserConfigurationException pe) {
            throw new IOException(pe.getMessage());
        } catch (SAXException se) {
            throw new IOException(se.getMessage());
        } catch (CommException ce) {
            throw new IOException(ce.getMessage());
        }

        return arrayItems.get(0);
    }

    /**
     * Builds and POSTs a hub1 alert entry. Schedule fields come from a scene and then a device
     * whose group equals alertId, a matching device overriding the scene. The entry holds name,
     * times, seven day flags, four flag bits, the address, the enable pair and the two time flags.
     * A null house sends nothing.
     */
    private void writeAlertInfo(House house, String alertName, String alertEntry, int flags, int alertId,
                                boolean enabled) throws CommException {
        String onTime = "00:00";
        String offTime = "00:00";
        int weekDayMask = 0;
        int iOnFlag = 2;
        int iOffFlag = 2;

        if (house != null) {
            // The first scene with this group supplies times and days, then the loop stops.
            for (Scene scene : house.scenes) {
                if (scene == null || scene.group != alertId)
                    continue;

                if (scene.onTime.equalsIgnoreCase("sunset"))
                    iOnFlag = 1;
                else if (scene.onTime.equalsIgnoreCase("sunrise"))
                    iOnFlag = 3;
                else
                    onTime = scene.onTime;

                if (scene.offTime.equalsIgnoreCase("sunset"))
                    iOffFlag = 1;
                else if (scene.offTime.equalsIgnoreCase("sunrise"))
                    iOffFlag = 3;
                else
                    offTime = scene.offTime;

                weekDayMask = scene.dayMask;
                break;
            }

            // A device with the same group is applied after the scene and replaces its values.
            for (Device device : house.devices) {
                if (device == null || device.group != alertId)
                    continue;

                // A null device start time resets both times to 00:00 and leaves the time flags as
                // they were.
                if (device.onTime == null)
                    onTime = "00:00";
                else if (device.onTime.equalsIgnoreCase("sunset"))
                    iOnFlag = 1;
                else if (device.onTime.equalsIgnoreCase("sunrise"))
                    iOnFlag = 3;
                else
                    onTime = device.onTime;

                if (device.onTime == null)
                    offTime = "00:00";
                else if (device.offTime.equalsIgnoreCase("sunset"))
                    iOffFlag = 1;
                else if (device.offTime.equalsIgnoreCase("sunrise"))
                    iOffFlag = 3;
                else
                    offTime = device.offTime;

                weekDayMask = device.dayMask;
                break;
            }

            // alertId 5 starts the entry 2?S5=, and spaces are removed from the name.
            StringBuilder sb = new StringBuilder("2?S" + alertId + "=");
            if (alertName == "-")
                sb.append("-=2=f=");
            else
                sb.append(alertName.replaceAll(" ", "") + "=2=t=");

            // Times that are not five characters long are written as 00:00.
            if (onTime.length() != 5)
                onTime = "00:00";
            if (offTime.length() != 5)
                offTime = "00:00";

            sb.append(onTime);
            sb.append("=ff=");
            sb.append(offTime);
            sb.append("=ff=");

            // Days are bits 0-6 in order, so mask 0x41 writes t=f=f=f=f=f=t=; writeTimmerInfo
            // orders the days differently.
            for (int iIndex = 0; iIndex < 7; iIndex++) {
                if (((int) Math.pow(2, iIndex) & weekDayMask) == 0)
                    sb.append("f=");
                else
                    sb.append("t=");
            }

            // Bits 0x01, 0x02, 0x04 and 0x10 each become t= or f=.
            sb.append(((flags & 1) != 0) ? "t=" : "f=");
            sb.append(((flags & 2) != 0) ? "t=" : "f=");
            sb.append(((flags & 4) != 0) ? "t=" : "f=");
            sb.append(((flags & 0x10) != 0) ? "t=" : "f=");

            sb.append(alertEntry);
            // The enable pair comes from the enabled argument, not from flag bit 0x20 as in
            // writeTimmerInfo.
            sb.append((enabled) ? "=t=t" : "=t=f");

            // The two time flags follow as single digits: 1 for sunset, 2 for a fixed time, 3 for
            // sunrise.
            sb.append(iOnFlag);
            sb.append(iOffFlag);

            Log.d("writeAlertInfo", sb.toString());

            sendWebCommand(house, sb.toString(), "");
        }
    }

    /**
     * Sends an all-link group command. Hub2 handles only TurnOn and TurnOff through
     * SmartLincCommandFactory and returns false for anything else; hub1 POSTs the string from
     * buildGroupCommand and, when asked, reads the result through getCommandResult.
     */
    public boolean sendGroupCommand(House house, int groupId, CommandInfo cmdInfo, boolean getResult, boolean acceptNak) {
        boolean bReturn = false;
        if (house == null)
            return false;

        IxmelixCommand ixmelixCommand = cmdInfo.command;

        String command = buildGroupCommand(cmdInfo.command, groupId);
        if (house.hubType > 1) {
            switch (ixmelixCommand) {
                case TurnOn:
                    SmartLincCommandFactory.turnOnGroup(groupId);
                    cmdInfo.succeeded = true;
                    return true;
                case TurnOff:
                    SmartLincCommandFactory.turnOffGroup(groupId);
                    cmdInfo.succeeded = true;
                    return true;
            }
        } else if (command.length() > 0) {
            try {
                // False here also covers a timeout followed by a good reconnect.
                bReturn = sendCommand(house, command);
            } catch (CommException e1) {
                e1.printStackTrace();
                return false;
            }
        }

        if (bReturn) {
            if (getResult)
                getCommandResult(house, cmdInfo, acceptNak);
        }
        return bReturn;
    }

    /**
     * Sends a scene command. Hub2 houses use SmartLincCommandFactory for eight commands; any other
     * command, and every hub1 command, is sent as a string from buildSceneCommand. An empty string
     * sends nothing and returns false.
     */
    public boolean sendSceneCommand(House house, Scene scene, IxmelixCommand ixmelixCommand) {
        boolean bReturn = false;
        if (house == null || scene == null)
            return false;

        if (house.hubType > 1) {
            switch (ixmelixCommand) {
                case TurnOn:
                    SmartLincCommandFactory.turnOnScene(scene, false);
                    return true;
                case TurnOff:
                    SmartLincCommandFactory.turnOffScene(scene, false);
                    return true;
                case TurnOnFast:
                    SmartLincCommandFactory.turnOnScene(scene, true);
                    return true;
                case TurnOffFast:
                    SmartLincCommandFactory.turnOffScene(scene, true);
                    return true;
                case StartBright:
                    SmartLincCommandFactory.startBrightScene(scene);
                    return true;
                case StartDim:
                    SmartLincCommandFactory.startDimScene(scene);
                    return true;
                case StopBright:
                    SmartLincCommandFactory.stopBrightScene(scene);
                    return true;
                case StopDim:
                    SmartLincCommandFactory.stopDimScene(scene);
                    return true;
                default:
                    break;
            }
        }

        String command = buildSceneCommand(ixmelixCommand, scene);
        if (command.length() > 0) {
            try {
                bReturn = sendCommand(house, command);
            } catch (CommException e1) {
                e1.printStackTrace();
                return false;
            }
        }

        return bReturn;
    }

    private String buildSceneCommand(IxmelixCommand ixmelixCommand, Scene scene) {
        return this.buildSceneCommand(ixmelixCommand, scene.group, scene.enableCustomOn, scene.enableCustomOff);
    }

    /**
     * Scene command string keyed by group as two hex digits, so group 10 becomes 0A. Custom on or
     * off switches the prefix and suffix to 4? and =I=4, giving 4?110A=I=4 for a custom TurnOn.
     * Bright and StartBright share one string, as do Dim and StartDim; other commands yield the
     * empty string.
     */
    private String buildSceneCommand(IxmelixCommand ixmelixCommand, int groupId, boolean enableCustomOn,
                                     boolean enableCustomOff) {
        String cmdId = String.format("%02X", groupId);
        String command = "";

        switch (ixmelixCommand) {
            case TurnOn:
                if (enableCustomOn) {
                    command = "4?11" + cmdId + "=I=4";
                } else {
                    command = "0?11" + cmdId + "=I=0";
                }

                break;
            case TurnOff:
                if (enableCustomOff) {
                    command = "4?13" + cmdId + "=I=4";
                } else {
                    command = "0?13" + cmdId + "=I=0";
                }

                break;
            case TurnOnFast:
                if (enableCustomOn) {
                    command = "4?12" + cmdId + "=I=4";
                } else {
                    command = "0?12" + cmdId + "=I=0";
                }

                break;
            case TurnOffFast:
                if (enableCustomOff) {
                    command = "4?14" + cmdId + "=I=4";
                } else {
                    command = "0?14" + cmdId + "=I=0";
                }

                break;
            case Bright:
                command = "0?17" + cmdId + "=I=0=1";
                break;
            case Dim:
                command = "0?17" + cmdId + "=I=0=0";
                break;
            case StartBright:
                command = "0?17" + cmdId + "=I=0=1";
                break;
            case StartDim:
                command = "0?17" + cmdId + "=I=0=0";
                break;
            default:
                break;
        }

        return command;
    }

    /**
     * Group command string, always with the 0? prefix; TurnOffFast for group 3 gives 0?1403=I=0=0.
     * Commands without a case give the empty string, which sendGroupCommand does not send.
     */
    private String buildGroupCommand(IxmelixCommand ixmelixCommand, int groupId) {
        String cmdId = String.format("%02X", groupId);
        String command = "";

        switch (ixmelixCommand) {
            case TurnOn:
                command = "0?11" + cmdId + "=I=0=0";
                break;
            case TurnOff:
                command = "0?13" + cmdId + "=I=0=0";
                break;
            case TurnOnFast:
                command = "0?12" + cmdId + "=I=0=0";
                break;
            case TurnOffFast:
                command = "0?14" + cmdId + "=I=0=0";
                break;
            case StartBright:
                command = "0?17" + cmdId + "=I=0=1";
                break;
            case StartDim:
                command = "0?17" + cmdId + "=I=0=0";
                break;
            case StopRamping:
                command = "0?18" + cmdId + "=I=0=0";
                break;
            default:
                break;
        }

        return command;
    }

    /**
     * Hub1 only: posts /rooms.htm?Post with S1=troom01 through S15=troom15 and S16=fThermostat,
     * each followed by &. The body is non-empty, so sendWebCommand does not read the reply.
     */
    public void enableAllRooms(House house) throws CommException {
        if (house.hubType > 1) {
            Log.w("SmartLincManager", "hub2 don't need enableAllRooms");
        } else {
            StringBuilder sb = new StringBuilder("");

            for (int iRoomIndex = 1; iRoomIndex < 17; iRoomIndex++) {
                if (iRoomIndex == 16)
                    sb.append("S" + iRoomIndex + "=f" + "Thermostat" + "&");
                else
                    sb.append("S" + iRoomIndex + "=troom" + String.format("%02d", iRoomIndex) + "&");

            }

            sendWebCommand(house, "/rooms.htm?Post", sb.toString());
            Log.d("enableAllRooms", sb.toString());
        }
    }

    /**
     * Writes a hub1 schedule entry and then its custom command pair, calling enableAllRooms first
     * on every write. Days run from bit 1 to bit 6 and then bit 0, and the enable pair follows
     * flag bit 0x20, both unlike writeAlertInfo.
     */
    private void writeTimmerInfo(House house, String name, int group, String onTime, String offTime, int onTimeFlag,
                                 int offTimeFlag, int weekDayMask, int flags, String alertEntry, String ixmelixID) throws CommException {
        enableAllRooms(house);

        // Group 5 starts the entry 2?S5=; the name, spaces removed, is followed by =2=t=.
        StringBuilder sb = new StringBuilder("2?S" + group + "=");

        if (name == "-")
            sb.append("-=2=f=");
        else
            sb.append(name.replaceAll(" ", "") + "=2=t=");

        sb.append(onTime);
        sb.append("=ff=");
        sb.append(offTime);
        sb.append("=ff=");

        // Mask 0x01 therefore writes f= six times and then t=.
        for (int iIndex = 1; iIndex < 7; iIndex++) {
            if (((int) Math.pow(2, iIndex) & weekDayMask) == 0)
                sb.append("f=");
            else
                sb.append("t=");
        }

        if (((int) Math.pow(2, 0) & weekDayMask) == 0)
            sb.append("f=");
        else
            sb.append("t=");

        // Bits 0x01, 0x02, 0x04 and 0x10 become t= or f= in that order.
        sb.append(((flags & 1) != 0) ? "t=" : "f=");
        sb.append(((flags & 2) != 0) ? "t=" : "f=");
        sb.append(((flags & 4) != 0) ? "t=" : "f=");
        sb.append(((flags & 0x10) != 0) ? "t=" : "f=");

        sb.append(alertEntry);
        // Bit 0x20 of the entry's flags chooses =t=t or =t=f.
        sb.append(((flags & 0x20) != 0) ? "=t=t" : "=t=f");
        sb.append(onTimeFlag);
        sb.append(offTimeFlag);

        Log.d("writeTimmerInfo", sb.toString());

        sendWebCommand(house, sb.toString(), "");

        // With a device ID the custom pair targets that device: IO_LINC and other non-X10 types
        // use different command bytes, and X10 devices go to X10CustomCommands. Without one, the
        // pair is built from the group, so group 10 gives 2?C10=02610A110A=2tt02610A130A.
        if (ixmelixID != null) {
            // setDeviceType runs before deviceType is read, and the device is looked up again for
            // each use.
            house.devices.findDeviceByiid(ixmelixID).setDeviceType();
            if (house.devices.findDeviceByiid(ixmelixID).deviceType != ItemType.X10_DEVICE) {
                sb = new StringBuilder("2?C" + group + "=");
                if (house.devices.findDeviceByiid(ixmelixID).deviceType == ItemType.IO_LINC) {
                    sb.append("0262" + ixmelixID + "0F11FF=2tt0262" + ixmelixID + "0F13FF");
                } else {
                    sb.append("0262" + ixmelixID + "0F12FF=2tt0262" + ixmelixID + "0F14FF");
                }

                Log.d("Custom Command - ", sb.toString());
                sendWebCommand(house, sb.toString(), "");
            } else {
                // Must be X10
                X10CustomCommands(house, house.devices.findDeviceByiid(ixmelixID));
            }
        } else {
            sb = new StringBuilder("2?C" + group + "=");
            String groupId = String.format("%02X", group);
            sb.append("0261" + groupId + "11" + groupId + "=2tt0261" + groupId + "13" + groupId);

            Log.d("Custom Command - ", sb.toString());
            sendWebCommand(house, sb.toString(), "");
        }
    }

    /**
     * Sets the hub clock only while the house is using its local address. Hub2 uses
     * SmartLincCommandFactory; hub1 sends the current HH:mm and then the weekday.
     */
    public void fixSmartLincTime(House house) throws CommException {
        if(house.IP == house.Local_IP) {

            if (house.hubType > 1) {
                SmartLincCommandFactory.setInitialHubTime(house);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String hhmm = String.format("%s", sdf.format(new Date()));

                this.setSmartLincTime(house, hhmm);
                this.setSmartLincCurrentWeekDay(house);
            }
        }
    }

    /**
     * Sends the weekday as seven t/f flags starting with Monday. Wednesday has DAY_OF_WEEK 4,
     * which becomes 3, giving fftffff. Any reply line containing 401 throws Unauthorized; other
     * replies only affect logging.
     */
    public void setSmartLincCurrentWeekDay(House house) throws CommException {
        if (house != null && house.IP == house.Local_IP) {
            try {
                Log.d(TAG, "====Hub1=====" + "setSmartLincCurrentWeekDay");

                Calendar calendar = Calendar.getInstance();
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                // make Sunday the last day of the week
                if (dayOfWeek == 1) {
                    dayOfWeek = 7;
                } else

                {
                    dayOfWeek--;
                }

                StringBuilder sb = new StringBuilder("1?D=1=1=");

                for (int iDayIndex = 1; iDayIndex < 8; iDayIndex++)

                {
                    sb.append((dayOfWeek == iDayIndex) ? "t" : "f");
                }

                // Addresses Local_IP directly, and the socket has no connect or read timeout.
                InetAddress hubAddress = InetAddress.getByName(house.Local_IP);
                Socket connSocket = new Socket(hubAddress, house.port);
                BufferedWriter request = new BufferedWriter(
                        new OutputStreamWriter(connSocket.getOutputStream(), "UTF8"));

                String command = sb.toString();

                // the first byte of the request line is sent separately
                request.write("P");
                request.flush();

                request.write("OST " + command + " HTTP/1.0\r\n");
                if (house.authentication != null)
                    request.write("Authorization: Basic " + house.authentication);
                request.write("\r\n");
                request.flush();

                BufferedReader response = new BufferedReader(new InputStreamReader(connSocket.getInputStream()));
                String s;
                boolean statusCode200 = false;

                while ((s = response.readLine()) != null) {
                    // Any line with 401, header or body, throws Unauthorized at once.
                    if (s.contains("401"))
                        throw new CommException(s, ErrorCode.Unauthorized);

                    if (s.contains("200"))
                        statusCode200 = true;
                }

                if (!statusCode200)
                    Log.d(TAG, "Status code was not 200");

                response.close();
                connSocket.close();

            } catch (UnknownHostException he) {
                String exceptionMsg = (he != null) ? he.toString() : "Unknown host exception";
                throw new CommException(exceptionMsg, ErrorCode.NoConnectivity);
            } catch (IOException e) {
                String exceptionMsg = (e != null) ? e.toString() : "IO exception";
                throw new CommException(exceptionMsg, ErrorCode.NoResponse);
            }
        }
    }

    /**
     * Sets the hub time from an HH:mm string through a POST to /hnetwork.htm, with the same 401
     * handling as setSmartLincCurrentWeekDay.
     */
    public void setSmartLincTime(House house, String hhmm) throws CommException {
        if (house != null && house.IP == house.Local_IP) {
            try {
                InetAddress hubAddress = InetAddress.getByName(house.Local_IP);
                Socket connSocket = new Socket(hubAddress, house.port);
                BufferedWriter request = new BufferedWriter(
                        new OutputStreamWriter(connSocket.getOutputStream(), "UTF8"));

                String command = String.format("/hnetwork.htm?TD=%s=1=falsefalse", hhmm);

                Log.d(TAG, "====Hub1=======" + "setSmartLincTime, " + command);

                // the first byte of the request line is sent separately
                request.write("P");
                request.flush();

                request.write("OST " + command + " HTTP/1.0\r\n");
                if (house.authentication != null)
                    request.write("Authorization: Basic " + house.authentication);
                request.write("\r\n");
                request.flush();

                BufferedReader response = new BufferedReader(new InputStreamReader(connSocket.getInputStream()));
                String s;
                boolean statusCode200 = false;

                while ((s = response.readLine()) != null) {
                    if (s.contains("401"))
                        throw new CommException(s, ErrorCode.Unauthorized);

                    if (s.contains("200"))
                        statusCode200 = true;
                }

                if (!statusCode200)
                    Log.d(TAG, "Status code was not 200");

                response.close();
                connSocket.close();

            } catch (UnknownHostException he) {
                String exceptionMsg = (he != null) ? he.toString() : "Unknown host exception";
                throw new CommException(exceptionMsg, ErrorCode.NoConnectivity);
            } catch (IOException e) {
                String exceptionMsg = (e != null) ? e.toString() : "IO exception";
                throw new CommException(exceptionMsg, ErrorCode.NoResponse);
            }
        }
    }

    /**
     * Hub1 posts /3?027D80 to enable and /3?027D81 to disable; hub2 uses SmartLincCommandFactory.
     * A null house does nothing.
     */
    public void setSmartRadioEnabled(House house, boolean enabled) throws CommException {
        try {
            if (house != null) {
                if (house.hubType <= 1) {
                    Log.d(TAG, "=======Hub1=====" + "setSmartRadioEnabled");

                    InetAddress hubAddress = InetAddress.getByName(house.IP);
                    Socket connSocket = new Socket(hubAddress, house.port);
                    BufferedWriter request = new BufferedWriter(
                            new OutputStreamWriter(connSocket.getOutputStream(), "UTF8"));
                    String command = String.format("/3?027D8%d", (enabled) ? 0 : 1);

                    // the first byte of the request line is sent separately
                    request.write("P");
                    request.flush();

                    request.write("OST " + command + " HTTP/1.0\r\n");
                    if (house.authentication != null)
                        request.write("Authorization: Basic " + house.authentication);
                    request.write("\r\n");
                    request.flush();

                    BufferedReader response = new BufferedReader(
                            new InputStreamReader(connSocket.getInputStream()));
                    String s;
                    boolean statusCode200 = false;

                    while ((s = response.readLine()) != null) {
                        if (s.contains("401"))
                            throw new CommException(s, ErrorCode.Unauthorized);

                        if (s.contains("200"))
                            statusCode200 = true;
                    }

                    if (!statusCode200)
                        Log.d(TAG, "Status code was not 200");

                    response.close();
                    connSocket.close();
                } else {
                    SmartLincCommandFactory.setSmartRadioMode(house, enabled);
                }
            }
        } catch (UnknownHostException he) {
            String exceptionMsg = (he != null) ? he.toString() : "Unknown host exception";
            throw new CommException(exceptionMsg, ErrorCode.NoConnectivity);
        } catch (IOException e) {
            String exceptionMsg = (e != null) ? e.toString() : "IO exception";
            throw new CommException(exceptionMsg, ErrorCode.NoResponse);
        }
    }

    public void setShowHelp(boolean showHelp) {
        this.showHelp = showHelp;
    }

    public boolean shouldShowHelp() {
        return showHelp;
    }

    /**
     * Hub1 only: generates a new unlock code, stores it in house.hubToken and writes it as the
     * name of schedule entry 240 with every day off. The token is set before the write, so a
     * failed send still leaves it changed locally.
     */
    public void setUnLockCodeOnHub(House house) throws CommException {
        if (house == null || house.hubType > 1) {
            return;
        }
        IDeviceStatusReader rdr;
        DeviceStatusItem item = null;
        rdr = SmartLincCommandFactory.getDeviceStatusReader(house);
        rdr.setBaseUri(String.format("http://%s:%d", house.IP, house.port));
        rdr.setAutho(house.authentication);

        // the unlock code is kept in entry 240
        int iPage = (int) ((240 / 16.0) + 1);
        int iIndex = (int) (240 - (16.0 * (iPage - 1)));
        // 240 divides by 16, so page 16 index 0 becomes page 15 index 16.
        if (240 % 16 == 0) {
            iPage--;
            iIndex = 16;
        }

        try {
            item = rdr.readAt(iPage, iIndex);
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String onTime = "00:00";
        String offTime = "00:00";
        int iOnFlag = 2;
        int iOffFlag = 2;
        // A leading 1 plus 14 random characters, 15 in all.
        String unLockCode = "1" + getRandomString(14);
        house.hubToken = unLockCode;
        StringBuilder sb = new StringBuilder("2?S" + 240 + "=");
        if (unLockCode == "-")
            sb.append("-=2=f=");
        else
            sb.append(unLockCode.replaceAll(" ", "") + "=2=t=");

        if (onTime.length() != 5)
            onTime = "00:00";
        if (offTime.length() != 5)
            offTime = "00:00";

        sb.append(onTime);
        sb.append("=ff=");
        sb.append(offTime);
        sb.append("=ff=");

        // All seven days are written off.
        for (int iLoopIndex = 0; iLoopIndex < 7; iLoopIndex++) {

            sb.append("f=");
        }

        int flags = 0;
        // Placeholder address when the entry could not be read; the flags then stay 0.
        String alertEntry = "00.00.00";
        if (item != null) {
            alertEntry = String.format("%06X%02X", item.device, item.group);
            flags = item.flags;
        }

        sb.append(((flags & 1) != 0) ? "t=" : "f=");
        sb.append(((flags & 2) != 0) ? "t=" : "f=");
        sb.append(((flags & 4) != 0) ? "t=" : "f=");
        sb.append(((flags & 0x10) != 0) ? "t=" : "f=");

        sb.append(alertEntry);
        sb.append(((flags & 0x20) != 0) ? "=t=t" : "=t=f");
        sb.append(iOnFlag);
        sb.append(iOffFlag);

        Log.d("setUnLockCodeOnHub", "sending unlock code entry");

        sendWebCommand(house, sb.toString(), "");
    }

    /**
     * Reads scenes.htm?16=15=F with two attempts and a 30-second read timeout and cuts out the
     * text between MA[15] = " and ";. A null house returns null; a missing marker returns the
     * empty string.
     */
    public String getUnlockCodeOnHub(House house) throws CommException {
        String smartLincPage;

        if (house == null)
            return null;

        smartLincPage = getSmartLincPage(house.IP, house.port, house.authentication,
                "scenes.htm?16=15=F", 2, 30000);
        smartLincPage = extractData(smartLincPage, "MA[15] = \"", "\";");

        return smartLincPage;
    }

    public String getRandomPassword(int len) {
        return getRandomString(len);
    }

    /**
     * Picks each character from 62 letters and digits with SecureRandom; a length of 0 gives the
     * empty string.
     */
    private String getRandomString(int sizeOfRandomString) {
        String charset = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(charset.charAt(random.nextInt(charset.length())));

        return sb.toString();
    }

    /**
     * Returns the text between the first leadingTag and the next endingTag after it. A tag at
     * position 0, a missing tag, a missing end or a null string all give the empty string, the
     * last two through the caught exception; for a<X D="12"> with tags <X D=" and > the result is
     * 12".
     */
    public static String extractData(String string, String leadingTag, String endingTag) {
        int startPosition = -1;
        int endPosition = -1;
        String temp = "";

        try {
            startPosition = string.indexOf(leadingTag);

            if (startPosition > 0) {
                startPosition += leadingTag.length();
                endPosition = string.indexOf(endingTag, startPosition);
                temp = string.substring(startPosition, endPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Builds ConnectionInfo from the account's user info fetched through NetLinc, copying the ID
     * and the local and remote addresses and ports.
     */
    public static ConnectionInfo getSmartLincInfo(String hubiid) {
        HubInfo hub = null;
        ConnectionInfo conn = null;

        NetLinc netLinc = new NetLinc(Account.getInstance());
        hub = netLinc.getUserInfo();
        conn = getConnectionInfoFromHubInfo(hub);

        return conn;
    }

    /**
     * A null hubinfo gives a ConnectionInfo with its default field values.
     */
    private static ConnectionInfo getConnectionInfoFromHubInfo(HubInfo hubinfo) {
        ConnectionInfo connectInfo = new ConnectionInfo();

        if (hubinfo != null) {
            connectInfo.iid = hubinfo.ixmelixID;
            connectInfo.localIP = hubinfo.local_ip;
            connectInfo.localPort = hubinfo.local_port;
            connectInfo.remoteIP = hubinfo.remote_ip;
            connectInfo.remotePort = hubinfo.remote_port;
        }

        return connectInfo;
    }

    /**
     * Clears a device schedule to 00:00, 00:00 and no days, then rewrites it with
     * setDeviceSchedule. Returns true if nothing needed clearing or the write succeeded, false if
     * it threw; the device fields are reset even then.
     */
    public boolean clearDeviceSchedule(House house, Device device) {
        boolean bReturn = false;

        if (device.onTime != "00:00" || device.offTime != "00:00" || device.dayMask != 0) {
            device.onTime = "00:00";
            device.offTime = "00:00";
            device.dayMask = 0;

            try {
                setDeviceSchedule(house, device);
                bReturn = true;
            } catch (Exception e) {
            }
        } else {
            bReturn = true;
        }

        return bReturn;
    }

    /**
     * Returns true whenever scheduleConflicts reports anything, either a conflicting item or the
     * equal-times marker, checking start times only.
     */
    public static boolean canSchedule(House house, Device device) {
        Bundle result = scheduleConflicts(house, device.ID, device.onTime, device.offTime, true);
        return (result.size() > 0) ? true : false;
    }

    public static boolean canSchedule(House house, Scene scene) {
        Bundle result = scheduleConflicts(house, scene.ID, scene.onTime, scene.offTime, true);
        return (result.size() > 0) ? true : false;
    }

    /**
     * isStartTime true checks start times (type 1), false end times (type 2).
     */
    public static Bundle scheduleConflicts(House house, int id, String onTime, String offTime, boolean isStartTime) {
        Bundle response = null;

        response = scheduleConflicts(house, id, onTime, offTime, true, isStartTime ? 1 : 2);

        return response;
    }

    /**
     * Type 0 checks both times.
     */
    public static Bundle scheduleConflicts(House house, int id, String onTime, String offTime) {
        Bundle response = null;

        response = scheduleConflicts(house, id, onTime, offTime, true, 0);
        return response;
    }

    /**
     * An item whose start equals either given time stores S plus its name under onTime; one whose
     * end matches stores E plus its name under offTime. Later items overwrite earlier ones, so a
     * device starting at 18:00 with onTime 18:00 gives {18:00: S<name>} unless another item
     * replaces it.
     */
    public static HashMap<String, String> timeConflicts(House house, int id, String onTime, String offTime,
                                                        boolean includeDevice) {
        HashMap<String, String> times = new HashMap<String, String>();

        for (Device d : house.devices) {
            if (d.onTime.equalsIgnoreCase(onTime) || d.onTime.equalsIgnoreCase(offTime))
                times.put(onTime, "S" + d.deviceName);

            if (d.offTime.equalsIgnoreCase(onTime) || d.offTime.equalsIgnoreCase(offTime))
                times.put(offTime, "E" + d.deviceName);
        }

        for (Scene s : house.scenes) {
            if (s.onTime.equalsIgnoreCase(onTime) || s.onTime.equalsIgnoreCase(offTime))
                times.put(onTime, "S" + s.sceneName);

            if (s.offTime.equalsIgnoreCase(onTime) || s.offTime.equalsIgnoreCase(offTime))
                times.put(offTime, "E" + s.sceneName);
        }

        return times;
    }

    /**
     * Finds the first scene, then device, other than id whose times clash with the given ones and
     * returns its name, ID, whether it is a device and whether its start matched. 00:00 never
     * clashes. Equal non-zero start and end return only T = true and iid instead. An empty Bundle
     * means no clash.
     */
    public static Bundle scheduleConflicts(House house, int id, String onTime, String offTime, boolean includeDevice,
                                           int timeType) {
        Bundle b = new Bundle();
        boolean isConflict = false;

        // H:mm is padded, so 7:30 becomes 07:30; any other length except sunrise and sunset falls
        // back to 00:00.
        if (onTime.length() == 4 && onTime.contains(":"))
            onTime = "0" + onTime;

        if (offTime.length() == 4 && offTime.contains(":"))
            offTime = "0" + offTime;

        // times that are neither HH:mm nor sunrise/sunset are zeroed
        if (onTime.length() != 5 && !onTime.equalsIgnoreCase("sunrise") && !onTime.equalsIgnoreCase("sunset"))
            onTime = "00:00";

        if (offTime.length() != 5 && !offTime.equalsIgnoreCase("sunrise") && !offTime.equalsIgnoreCase("sunset"))
            offTime = "00:00";

        // equal start and end times are only checked when one of them is unset
        if ((offTime.equalsIgnoreCase("00:00") || onTime.equalsIgnoreCase("00:00")) || !offTime.equalsIgnoreCase(onTime))
        {
            // For scenes, type 1 compares the given start with each scene's start and end, type 2
            // the given end, type 0 both.
            for (final Scene s : house.scenes) {
                if (s.ID == id)
                    continue;

                if (timeType == 1 || timeType == 0) {
                    if (!onTime.equalsIgnoreCase("00:00")) {
                        // A scene match records whether its start or end matched, then stops the
                        // scan.
                        if (s.onTime.equalsIgnoreCase(onTime)) {
                            b.putBoolean("isDevice", false);
                            b.putBoolean("isStart", true);
                            b.putString("name", s.sceneName);
                            b.putInt("id", s.ID);
                            isConflict = true;
                            break;
                        } else if (s.offTime.equalsIgnoreCase(onTime)) {
                            b.putBoolean("isDevice", false);
                            b.putBoolean("isStart", false);
                            b.putString("name", s.sceneName);
                            b.putInt("id", s.ID);
                            isConflict = true;
                            break;
                        }
                    }
                }

                if (timeType == 2 || timeType == 0) {
                    if (!offTime.equalsIgnoreCase("00:00")) {
                        if (s.onTime.equalsIgnoreCase(offTime)) {
                            b.putBoolean("isDevice", false);
                            b.putBoolean("isStart", true);
                            b.putString("name", s.sceneName);
                            b.putInt("id", s.ID);
                            isConflict = true;
                            break;
                        } else if (s.offTime.equalsIgnoreCase(offTime)) {
                            b.putBoolean("isDevice", false);
                            b.putBoolean("isStart", false);
                            b.putString("name", s.sceneName);
                            b.putInt("id", s.ID);
                            isConflict = true;
                            break;
                        }
                    }
                }

                if (isConflict)
                    break;
            }

            if (!isConflict && includeDevice) {
                // For devices, type decides which device time is compared, start for 1 and end for
                // 2, against both given times.
                for (Device d : house.devices) {
                    if (d.ID == id)
                        continue;

                    if (!onTime.equalsIgnoreCase("00:00")) {
                        if (timeType == 1 || timeType == 0) {
                            if (d.onTime.equalsIgnoreCase(onTime)) {
                                b.putBoolean("isDevice", true);
                                b.putBoolean("isStart", true);
                                b.putString("name", d.deviceName);
                                b.putInt("id", d.ID);
                                return b;
                            }
                        }

                        if (timeType == 2 || timeType == 0) {
                            if (d.offTime.equalsIgnoreCase(onTime)) {
                                b.putBoolean("isDevice", true);
                                b.putBoolean("isStart", false);
                                b.putString("name", d.deviceName);
                                b.putInt("id", d.ID);
                                return b;
                            }
                        }
                    }

                    if (!offTime.equalsIgnoreCase("00:00")) {
                        if (timeType == 1 || timeType == 0) {
                            if (d.onTime.equalsIgnoreCase(offTime)) {
                                b.putBoolean("isDevice", true);
                                b.putBoolean("isStart", true);
                                b.putString("name", d.deviceName);
                                b.putInt("id", d.ID);
                                return b;
                            }
                        }

                        if (timeType == 2 || timeType == 0) {
                            if (d.offTime.equalsIgnoreCase(offTime)) {
                                b.putBoolean("isDevice", true);
                                b.putBoolean("isStart", false);
                                b.putString("name", d.deviceName);
                                b.putInt("id", d.ID);
                                return b;
                            }
                        }
                    }

                    if (isConflict)
                        return b;
                }
            }
        } else {
            // Same non-zero start and end: only the T marker and the caller's id are returned.
            b.putBoolean("T", true);
            b.putInt("iid", id);
        }

        return b;
    }

    // assume that device being checked has valid day mask
    public static boolean isDayConflict(int dayMask1, int dayMask2) {
        // True when the masks are equal and non-zero or share one of bits 0-6; either mask 0 gives
        // false. 0x05 and 0x06 share 0x04 and conflict; 0x01 and 0x02 do not.
        boolean isConflict = false;

        if (dayMask1 != 0 && dayMask2 != 0) {
            if (dayMask1 == dayMask2) {
                return true;
            } else {
                for (int index = 0; index < 7; index++) {
                    int day1 = (dayMask1 & (int) Math.pow(2, index));
                    int day2 = (dayMask2 & (int) Math.pow(2, index));

                    // e.g. 0x32 & 0x34 = 0x30
                    if (day1 != 0 && day2 != 0 && day1 == day2) {
                        isConflict = true;
                        break;
                    }
                } // for
            } // if
        } else {
            isConflict = false;
        }

        return isConflict;
    }

    /**
     * Relinks an IO device with the hub without a specific group link.
     */
    public void reLinkIOLinc(Device device) throws CommException {
        reLinkIOLinc(device, false);
    }

    /**
     * Relink sequence: read the engine version to choose extended or plain linking commands, then
     * read the device properties; if that read is rejected with 0xA, hub and device are put
     * through linking mode first. Then either link into device.group, or change the momentary
     * property, restore the level, link and change it back. Any CommException stops the sequence
     * at once, skipping the remaining exitLinkMode calls.
     */
    public void reLinkIOLinc(Device device, boolean groupLink) throws CommException {
        House house = device.house;
        String deviceID = device.ixmelixID.replace(".", "");

        boolean resetIOFlags = false;
        boolean isI2cs = true;
        // EngineVersion is read first; its result1 drives the command choice below.
        CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.EngineVersion, deviceID, "");
        sendCommand(house, cmdInfo, true, false);
        int cmdLevel = cmdInfo.result1;

        // result1 of 1 selects the plain linking commands; 0, 2 and any other value keep the
        // extended ones.
        switch (cmdLevel) {
            case 0:
                isI2cs = true;
                break;
            case 1:
                isI2cs = false;
                break;
            case 2:
                isI2cs = true;
                break;
            default:
        }

        int opFlags;
        // Read with acceptNak false, so a flagged reply fails with result1 0xA.
        CommandInfo cmdOpFlags = new CommandInfo(IxmelixCommand.IOLincProperties, deviceID, "");
        sendCommand(house, cmdOpFlags, true, false);

        opFlags = cmdOpFlags.result1;
        // Rejected property read: hub and device enter linking mode, the read is repeated, the
        // device is put into linking mode again without waiting for a reply, and a raw 02640000
        // message follows after 1.5 seconds.
        if (!cmdOpFlags.succeeded && cmdOpFlags.result1 == 0xA) {
            SmartLincCommandFactory.exitLinkMode(house);

            // enter linking mode on SmartLinc
            SmartLincCommandFactory.enterLinkMode(house);

            CommandInfo cmdInfo1;
            // enter linking mode on device
            if (isI2cs) {
                cmdInfo1 = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceID, "");
            } else {
                cmdInfo1 = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
            }

            sendCommand(house, cmdInfo1, true, false);

            // try again
            sendCommand(house, cmdOpFlags, true, false);
            opFlags = cmdOpFlags.result1;

            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }

            // put the device into linking mode again
            CommandInfo cmdInfo2;
            if (isI2cs) {
                cmdInfo2 = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceID, "");
            } else {
                cmdInfo2 = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
            }

            // getResult false: the linking request is sent without reading a reply.
            sendCommand(house, cmdInfo2, false, false);

            try {
                Thread.sleep(1500);
            } catch (Exception e) {
            }

            // The raw message goes through PubNubHelper on hub2 and as a POST path on hub1.
            if (house.hubType > 1) {
                Hub2Command hub2Cmd = new Hub2Command(Hub2Command.Cmd.RawMsg);
                hub2Cmd.getParams().put("d", "02640000");
                PubNubHelper.getInstance().sendSync(hub2Cmd);
            } else {
                sendWebCommand(house, "3?02640000=I=3", "");
            }
        }

        // Group link: one linking attempt into device.group, repeated once on failure, then the
        // hub leaves linking mode.
        if (groupLink) {
            SmartLincCommandFactory.exitLinkMode(house);

            CommandInfo cmdInfo1;
            SmartLincCommandFactory.enterLinkMode(house, device.group);

            // enter linking mode on device
            if (isI2cs) {
                cmdInfo1 = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceID, "");
            } else {
                cmdInfo1 = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
            }

            sendCommand(house, cmdInfo1, true, false);

            // try again
            if (!cmdInfo1.succeeded)
                sendCommand(house, cmdInfo1, true, false);

            // exit linking mode on the hub
            SmartLincCommandFactory.exitLinkMode(house);
        } else {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }

            // Mode 0 means flag 3 is clear, which is also when isMomentary below is false.
            int iorelayMode = getCurrentRelayMode(opFlags);

            if (cmdOpFlags.succeeded) {
                int tmpOpFlags = opFlags;

                // isMomentary is flag 3 of the properties value as read from the device.
                boolean isMomentary = (tmpOpFlags & Const.getFlag(3)) != 0;

                if (isMomentary) {
                    resetIOFlags = true;
                    // turn-off momentary mode
                    CommandInfo cmdOpFlags1;
                    if (isI2cs) {
                        cmdOpFlags1 = new CommandInfo(IxmelixCommand.IOLincSetProperty, device.ixmelixID,
                                String.format("%02X", 7));
                    } else {
                        cmdOpFlags1 = new CommandInfo(IxmelixCommand.IOLincSetPropertyi2, device.ixmelixID,
                                String.format("%02X", 7));
                    }

                    // acceptNak true, so a rejected property change still counts as done.
                    sendCommand(house, cmdOpFlags1, true, true);
                }

                // iorelayMode > 0 is the same test as isMomentary, so the level reset runs exactly
                // when the property change above ran.
                if (iorelayMode > 0) {
                    // restore the device level
                    CommandInfo cmdIOCmd;

                    // A device with any dim level gets FF, otherwise 00.
                    if (device.dimLevel > 0) {
                        cmdIOCmd = new CommandInfo(IxmelixCommand.SetOnLevel, deviceID, "FF");
                        sendCommand(house, cmdIOCmd, true, true);
                    } else {
                        cmdIOCmd = new CommandInfo(IxmelixCommand.SetOnLevel, deviceID, "00");
                        sendCommand(house, cmdIOCmd, true, true);
                    }
                }
            }

            // exit linking mode on the hub
            SmartLincCommandFactory.exitLinkMode(house);

            CommandInfo cmdInfo1;
            // add device to all-link group
            SmartLincCommandFactory.enterLinkMode(house, device.group);

            // enter linking mode on device
            if (isI2cs) {
                cmdInfo1 = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceID, "");
            } else {
                cmdInfo1 = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
            }

            // Linking is tried at most twice, as in the group path.
            sendCommand(house, cmdInfo1, true, false);

            // try again
            if (!cmdInfo1.succeeded)
                sendCommand(house, cmdInfo1, true, false);

            // exit linking mode on the hub
            SmartLincCommandFactory.exitLinkMode(house);

            // isOnOffToggle repeats the flag 3 test on the unchanged opFlags, so it is true
            // whenever resetIOFlags is.
            if (resetIOFlags) {
                int tmpOpFlags = opFlags;

                boolean isOnOffToggle = (tmpOpFlags & Const.getFlag(3)) != 0;

                if (isOnOffToggle) {
                    // turn-on momentary mode
                    CommandInfo cmdOpFlags1;
                    if (isI2cs) {
                        cmdOpFlags1 = new CommandInfo(IxmelixCommand.IOLincSetProperty, device.ixmelixID,
                                String.format("%02X", 6));
                    } else {
                        cmdOpFlags1 = new CommandInfo(IxmelixCommand.IOLincSetPropertyi2, device.ixmelixID,
                                String.format("%02X", 6));
                    }

                    sendCommand(house, cmdOpFlags1, true, true);
                }
            }
        }
    }

    /**
     * Four modes from flags 3, 4 and 7: flag 3 clear gives 0; with flag 3 set, flags 7 and 4 both
     * clear give 1, flag 7 clear alone gives 2, flag 7 set gives 3.
     */
    private int getCurrentRelayMode(int opFlags) {
        int iorelayMode;

        if ((opFlags & Const.getFlag(3)) == 0)
            iorelayMode = 0;
        else if (((opFlags & Const.getFlag(7)) == 0)
                && ((opFlags & Const.getFlag(4)) == 0)) {
            iorelayMode = 1;
        } else if ((opFlags & Const.getFlag(7)) == 0)
            iorelayMode = 2;
        else
            iorelayMode = 3;

        return iorelayMode;
    }

    public String getHubBaseUrl() {
        String sUrl = null;

        Account account = Account.getInstance();
        if (account != null) {
            House house = account.getHouse(null);
            if (house != null)
                sUrl = getHubUrl(house.IP, house.port);
        }

        return sUrl;
    }

    /**
     * Picks Remote_IP or Local_IP explicitly instead of the active address.
     */
    public String getHubBaseUrl(boolean fUseRemote) {
        String sUrl = null;

        Account account = Account.getInstance();
        if (account != null) {
            House house = account.getHouse(null);
            if (house != null) {
                String sIP = (fUseRemote) ? house.Remote_IP : house.Local_IP;
                sUrl = getHubUrl(sIP, house.port);
            }
        }

        return sUrl;
    }

    private String getHubUrl(String hubIP, int hubPort) {
        String sUrl = String.format("http://%s:%d/", hubIP, hubPort);

        return sUrl;
    }

    /**
     * Replaces default or empty hub credentials with random ones. Hub1 first probes the factory
     * default user admin with the hub ID as password; a failed probe with randomLockOnFailure
     * returns false. The new pair is saved locally before it is sent as 1?L=<user>=1=<password>,
     * and the old pair is restored and saved if the send fails. Returns true only when the send
     * succeeded.
     */
    public static boolean secureHub(House house, boolean randomLockOnFailure) {
        boolean result = false;

        if (house != null) {
            boolean defaultCredentials = false;
            SmartLincManager mgr = SmartLincManager.getInstance();

            if (house.hubType <= 1) {
                // check Hub credentials against user / password factory default
                try {
                    // connect POSTs with status checking, so success here means the hub accepted
                    // the default credentials; 3000 ms bounds the connect.
                    mgr.connect(house.IP, house.port, SmartLincManager.createAuthentication("admin", house.ixmelixHubID), 3000);
                    defaultCredentials = true;
                } catch (Exception cex) {
                    defaultCredentials = false;

                    if (randomLockOnFailure)
                        return false;
                }
            }

            // Credentials are replaced when the stored pair is admin plus the hub ID, when the
            // probe accepted the defaults, or when both stored fields are empty; otherwise nothing
            // changes and false is returned.
            if ((house.HubuserName.compareTo("admin") == 0 && house.Hubpassword.compareTo(house.ixmelixHubID) == 0)
                    || (defaultCredentials || ((house.HubuserName.length() == 0) && (house.Hubpassword.length() == 0)))) {
                String oldUn = house.HubuserName;
                String oldPw = house.Hubpassword;

                String[] unpw = SmartLincManager.usernamePasswordPair();
                String username = unpw[0];
                String password = unpw[1];

                boolean failed = false;

                house.HubuserName = username;
                house.Hubpassword = password;

                // save new credentials to app settings
                try {
                    // The local save comes first; if it throws, the method returns false before
                    // the hub is contacted.
                    house.update();
                    TheApp.getInstance().saveSettingsToLocal();
                } catch (Exception e) {
                    return failed;
                }

                try {
                    String cmd = String.format("1?L=%s=1=%s", username, password);

                    // The request is authorised with whichever credentials the probe found
                    // working: the defaults, or the house's current authentication.
                    if (defaultCredentials) {
                        SmartLincManager.getSmartLincPage(house.IP, house.port,
                                SmartLincManager.createAuthentication("admin", house.ixmelixHubID), cmd, 1, 3000);
                    } else {
                        SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication, cmd, 1, 3000);
                    }

                    result = true;
                } catch (Exception e) {
                    // credentials not set on Hub
                    house.HubuserName = oldUn;
                    // Restores the previous pair in memory and saves it again after a failed hub
                    // request; result stays false.
                    house.Hubpassword = oldPw;

                    try {
                        house.update();
                        TheApp.getInstance().saveSettingsToLocal();
                    } catch (Exception ex) {
                        return failed;
                    }
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Two independent 10-character strings from getRandomPassword, with a random pause of up to
     * 999 ms between them.
     */
    public static String[] usernamePasswordPair() {
        SmartLincManager mgr = SmartLincManager.getInstance();
        int sizeOfRandomString = 10;

        String username = mgr.getRandomPassword(sizeOfRandomString);

        try {
            int wait = new Random().nextInt(1000);
            Thread.sleep(wait);
        } catch (Exception ex) {
        }

        String password = mgr.getRandomPassword(sizeOfRandomString);
        String[] pair = {username, password};

        return pair;
    }

    /**
     * Downloads the hub2 update list as a JSON array, parses each element with Gson into
     * Hub2UpdateConfigItem and splits its URL at the first slash into host and path, so
     * host/dir/file gives H host and U /dir/file. Any failure, including a URL with no slash,
     * stops the loop and returns the items parsed so far.
     */
    public static List<Hub2UpdateConfigItem> getHub2UpdateInfoFromServer (House house, String url) {
        String response;
        List<Hub2UpdateConfigItem> temItems = new ArrayList<Hub2UpdateConfigItem>();
        try {
            response = HttpUtil.sendRequestCWS("GET", url, house.credentials,
                    null, null, null);

            // The whole body must be a JSON array; a parse failure returns the empty list.
            JSONArray jsonArr = new JSONArray(response);
            int count = jsonArr.length();

            GsonBuilder gsonb = new GsonBuilder();
            Gson gson = gsonb.create();

            Hub2UpdateConfigItem hubUpdateItem;
            for (int i = 0; i < count; i++) {
                hubUpdateItem = gson.fromJson(jsonArr.getString(i),
                        Hub2UpdateConfigItem.class);

                String urlstring = hubUpdateItem.getUrl();

                if (urlstring != null && !"".equals(urlstring)) {
                    hubUpdateItem.setU(urlstring.substring(urlstring.indexOf("/")));
                    hubUpdateItem.setH(urlstring.substring(0, urlstring.indexOf("/")));
                }

                temItems.add(hubUpdateItem);
            }
        } catch (Exception e) {
            UtilLog.d("Connecting" + e.toString());
        }

        return temItems;
    }
}
