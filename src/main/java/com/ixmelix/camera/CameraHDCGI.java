/*
 * Wraps a camera's CGI web interface as typed Java calls for accounts, ports, network, Wi-Fi,
 * image, stream and pan-tilt control. Each command method builds an optional sorted parameter map
 * and passes it to one of the two sendCameraCommand overloads. Those overloads build a GET URL to
 * CGIProxy.fcgi on a chosen host, append the camera's stored user name and password, and fetch the
 * reply. XmlHandler flattens the reply XML into a map of element names to text, and getResult
 * turns its result code into a ResultCode. Callers then turn SUCCESS into a boolean, or pick typed
 * fields out of the map and return false, null or a sentinel when the call failed.
 */
package com.ixmelix.camera;

import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.TheApp;
import com.ixmelix.comm.HttpUtil;
import com.jallevan.sdk.UtilLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every request reads the inherited camera's url, port, username and password, so those must be
 * set before any command is sent.
 */
public class CameraHDCGI extends CameraCGI {
    // CGI command tokens below
    private static final String ADD_ACCOUNT = "addAccount";
    private static final String DELETE_ACCOUNT = "delAccount";
    private static final String CHANGE_PASSWORD = "changePassword";
    private static final String CHANGE_USERNAME = "changeUserName";
    ;
    private static final String GET_PORT_INFO = "getPortInfo";
    private static final String SET_PORT_INFO = "setPortInfo";
    private static final String SET_UPNP_CONFIG = "setUPnPConfig";
    private static final String LOGIN = "logIn";
    private static final String LOGINOUT = "logOut";
    private static final String GET_USER_LIST = "getUserList";
    private static final String SET_WIFI_SETTING = "setWifiSetting";
    private static final String GET_MAIN_STREAM_TYPE = "getMainStreamType";
    private static final String GET_PTZ_SPEED = "getPTZSpeed";
    private static final String GET_VIDEO_STREAM_PARAM = "getVideoStreamParam";
    private static final String GET_IP_INFO = "getIPInfo";
    private static final String SET_IP_INFO = "setIpInfo";
    private static final String SET_BRIGHTNESS = "setBrightness";
    private static final String SET_CONTRAST = "setContrast";
    private static final String SET_MIRROR_VIDEO = "mirrorVideo";
    private static final String SET_FLIP_VIDEO = "flipVideo";
    private static final String REBOOT_SYSTEM = "rebootSystem";
    private static final String GET_MIRROR_AND_FLIP_SETTING = "getMirrorAndFlipSetting";
    private static final String GET_IMAGE_SETTING = "getImageSetting";
    private static final String PTZ_MOVE_LEFT = "ptzMoveLeft";
    private static final String PTZ_MOVE_RIGHT = "ptzMoveRight";
    private static final String PTZ_MOVE_UP = "ptzMoveUp";
    private static final String PTZ_MOVE_DOWN = "ptzMoveDown";
    private static final String PTZ_STOP_RUN = "ptzStopRun";

    /**
     * Returned by getMainStreamType when no reply map exists; it sits well outside the -1 to -5
     * codes getResult knows, so callers can tell a lost connection from a camera-side refusal.
     */
    public static final int ERROR_CONNECT = -100;

    /**
     * Holds the parameter names addAccount sends; only the three parameter names and the privilege
     * enum are read by the outer class.
     */
    private static class AddAccount {
        public static final String COMMAND = "addAccount";

        public static final String USER_NAME = "usrName";
        public static final String USER_PASSWORD = "usrPwd";
        public static final String PRIVILEGE = "privilege";

        // privilege values...
        public static enum Privilege {
            /**
             * addAccount sends the ordinal of the chosen value as the privilege number, so VISITOR
             * is 0, OPERATOR 1 and ADMINISTRATOR 2; reordering these constants changes what the
             * camera receives.
             */
            VISITOR,
            OPERATOR,
            ADMINISTRATOR
        }
    }

    /**
     * Parameter names and value enums for setWifiSettings; getEncryptType maps a Wi-Fi manager's
     * security text onto EncryptType.
     */
    public static class SetWifiSetting {
        public static final String COMMAND = "setWifiSetting";
        public static final String SSID = "ssid";
        public static final String NET_TYPE = "netType";
        public static final String ENCRYPT_TYPE = "encryptType";
        public static final String PRE_SHARED_KEY = "psk";
        public static final String AUTH_MODE = "authMode";
        public static final String KEY_FORMAT = "keyFormat";
        public static final String DEFAULT_KEY = "defaultKey";

        public static enum NetType {
            INFRASTRUCTURE
        }

        /**
         * setWifiSettings sends the ordinal as encryptType, so OPEN_MODE is 0, WEP 1, WPA 2, WPA2
         * 3 and WPA_WPA2 4; the order is part of the wire format.
         */
        public static enum EncryptType {
            OPEN_MODE,
            WEP,
            WPA,
            WPA2,
            WPA_WPA2
        }

        public static enum AuthMode {
            OPEN_MODE,
            SHARED_KEY,
            AUTO_MODE
        }

        public static enum KeyFormat {
            ASIC,
            HEX
        }

        /**
         * Classifies a security description by case-sensitive substring search. A null or
         * unmatched string yields OPEN_MODE. No input produces WPA_WPA2.
         */
        public static EncryptType getEncryptType(String wifi_mgr_encryptType) {
            EncryptType security = EncryptType.OPEN_MODE;
            if (wifi_mgr_encryptType != null) {
                // The order matters because any text containing "WPA2" also contains "WPA". For
                // example, "WPA2-PSK-AES" misses the WEP and both TKIP tests, then matches "WPA2"
                // and becomes WPA2 before the plain "WPA" test is reached.
                if (wifi_mgr_encryptType.contains("WEP"))
                    security = EncryptType.WEP;
                else if (wifi_mgr_encryptType.contains("WPA2-PSK-TKIP"))
                    security = EncryptType.WPA2;
                else if (wifi_mgr_encryptType.contains("WPA-PSK-TKIP"))
                    security = EncryptType.WPA;
                else if (wifi_mgr_encryptType.contains("WPA2"))
                    security = EncryptType.WPA2;
                else if (wifi_mgr_encryptType.contains("WPA"))
                    security = EncryptType.WPA;
            }

            return security;
        }
    }

    private static class ChangePassword {
        public static final String COMMAND = "changePassword";

        public static final String USER_NAME = "usrName";
        public static final String OLD_PASSWORD = "oldPwd";
        public static final String NEW_PASSWORD = "newPwd";
    }

    private static class ChangeUsername {
        public static final String COMMAND = "changeUserName";
    }

    /**
     * @param camera Camera object
     */
    public CameraHDCGI(Camera camera) {
        super(camera);

    }

    /**
     * Builds the camera description from explicit connection details instead of a Camera object;
     * the commands below still read everything through the inherited camera.
     */
    public CameraHDCGI(String host, int port, String username, String password) {
        super(host, port, username, password);

    }

    ;

    /**
     * Collects the user names the camera reports. Returns null when there is no reply map or the
     * camera's result is negative, and an empty list when usrCnt is 0.
     */
    public ArrayList<String> getUserList() {
        ArrayList<String> users = new ArrayList<>();
        CGICommandResult result = sendCameraCommand(GET_USER_LIST, null);
        // A null results map means the request, or the XML parsing, failed before any reply was
        // read.
        if (result.results == null || Integer.parseInt(result.results.get("result")) < 0) users = null;
        else {
            // usrCnt caps how many "usr"-prefixed entries are taken, so extra keys with that
            // prefix do not add names beyond the count.
            int usrCnt = Integer.parseInt(result.results.get("usrCnt"));
            if (usrCnt == 0) {
                return users;
            }
            //parse userlist;
            int i = 0;
            // The map is a TreeMap, so keys arrive in string order rather than numeric order; for
            // example "usr10" is visited before "usr2".
            for (String p : result.results.keySet()) {
                if (p.startsWith("usr")) {
                    users.add(result.results.get(p));
                    i++;
                    if (i >= usrCnt) break;
                }
            }
        }
        return users;
    }

    /**
     * Logs in through the house-aware request path. Returns true only when the command succeeded
     * and logInResult parses to 0; a missing field, a non-numeric field or any exception gives
     * false.
     */
    public boolean loginIn(String usrName, String pwd) {
        try {
            TreeMap<String, String> params = new TreeMap<>();
            params.put("usrName", usrName);
            params.put("pwd", pwd);
            params.put("usr", usrName);
            CGICommandResult results = sendCameraCommand(LOGIN, params);
            // resultCode only reflects the transport-level "result" field, so the separate
            // logInResult field is checked as well.
            if (results != null && (results.resultCode == ResultCode.SUCCESS) &&
                    (results.results.get("logInResult") != null) &&
                    Integer.parseInt(results.results.get("logInResult").toString()) == 0)
                return true;

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Same login check as above, but sent straight to the given host with 10 passed as both HTTP
     * timeouts, bypassing the house remote-address choice.
     */
    public boolean loginIn(String usrName, String pwd, String host) {
        try {
            TreeMap<String, String> params = new TreeMap<>();
            params.put("usrName", usrName);
            params.put("pwd", pwd);
            params.put("usr", usrName);
            CGICommandResult results = sendCameraCommand(LOGIN, params, host,10);
            if (results != null && (results.resultCode == ResultCode.SUCCESS) &&
                    (results.results.get("logInResult") != null) &&
                    Integer.parseInt(results.results.get("logInResult").toString()) == 0)
                return true;

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sends a logout for the given user and remote address. Success depends only on the reply's
     * result code.
     */
    public boolean loginOut(String usrName, String pwd, String remoteip) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("usrName", usrName);
        params.put("remoteIp", remoteip);
        params.put("groupId", "673982479");
        params.put("pwd", pwd);
        params.put("usr", usrName);
        CGICommandResult results = sendCameraCommand(LOGINOUT, params);
        return (results.resultCode == ResultCode.SUCCESS);
    }

    /**
     * Creates an account with administrator privilege. The call succeeds only when the camera
     * replies with result 0.
     */
    public boolean addAccount(String username, String password) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put(AddAccount.USER_NAME, username);
        params.put(AddAccount.USER_PASSWORD, password);
        // ADMINISTRATOR has ordinal 2, so privilege=2 is sent.
        params.put(AddAccount.PRIVILEGE, String.valueOf(AddAccount.Privilege.ADMINISTRATOR.ordinal()));
        params.put("usr", "admin");
        params.put("pwd", "");
        CGICommandResult results = sendCameraCommand(ADD_ACCOUNT, params);
        return (results.resultCode == ResultCode.SUCCESS);
    }

    /**
     * Removes the named account; note the parameter key here is "userName", not the "usrName" used
     * by the other account commands.
     */
    public boolean deleteAccount(String username) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("userName", username);
        CGICommandResult results = sendCameraCommand(DELETE_ACCOUNT, params);
        return (results.resultCode == ResultCode.SUCCESS);
    }

    /**
     * Changes a user's password, using the stored camera password as the old password for the
     * check on the camera side.
     */
    public boolean changePassword(String username, String password) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put(ChangePassword.USER_NAME, username);
        // The old password comes from the camera object, not from the caller. If that field is out
        // of date, the camera is expected to refuse the change.
        params.put(ChangePassword.OLD_PASSWORD, camera.password);
        params.put(ChangePassword.NEW_PASSWORD, password);
        params.put("usr", camera.username);
        params.put("pwd", camera.password);
        CGICommandResult results = sendCameraCommand(CHANGE_PASSWORD, params);
        return (results.resultCode == ResultCode.SUCCESS);
    }

    /**
     * Renames an account, authenticating with the stored camera credentials.
     */
    public boolean changeUsername(String oldname, String newname) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("usrName", oldname);
        params.put("newUsrName", newname);
        params.put("usr", camera.username);
        params.put("pwd", camera.password);

        CGICommandResult result = sendCameraCommand(CHANGE_USERNAME, params);
        return (result.resultCode == ResultCode.SUCCESS);
    }

    /**
     * Sends isEnable as "1" or "0" and reports whether the camera accepted it.
     */
    public boolean setUPnPConfig(boolean isEnable) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("isEnable", isEnable ? "1" : "0");
        CGICommandResult results = sendCameraCommand(SET_UPNP_CONFIG, params);
        return (results.resultCode == ResultCode.SUCCESS);
    }

    /**
     * Returns null unless the command succeeded. Otherwise each port is parsed in turn, and any
     * field left unparsed keeps the CameraPortInfo default.
     */
    public CameraPortInfo getPortInfo() {
        CameraPortInfo cameraPorts = null;
        CGICommandResult result = sendCameraCommand(GET_PORT_INFO, null);
        if (result.resultCode == ResultCode.SUCCESS) {
            cameraPorts = new CameraPortInfo();
            // A parse failure stops the remaining assignments. For example, if webPort parses but
            // mediaPort is missing, webPort is set while mediaPort and httpsPort stay 888 and 443.
            try {
                cameraPorts.webPort = Integer.parseInt(result.results.get("webPort"));
                cameraPorts.mediaPort = Integer.parseInt(result.results.get("mediaPort"));
                cameraPorts.httpsPort = Integer.parseInt(result.results.get("httpsPort"));
            } catch (Exception e) {
            }
        }

        return cameraPorts;
    }

    /**
     * Writes all three ports in one command, plus a fixed onvifPort value; the result is true only
     * on camera result 0.
     */
    public boolean setPortInfo(int webPort, int mediaPort, int httpsPort) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("webPort", String.valueOf(webPort));
        params.put("mediaPort", String.valueOf(mediaPort));
        params.put("httpsPort", String.valueOf(httpsPort));
        params.put("onvifPort", String.valueOf("888"));
        CGICommandResult result = sendCameraCommand(SET_PORT_INFO, params);
        return result.resultCode == ResultCode.SUCCESS;
    }

    /**
     * Builds the full Wi-Fi parameter set with defaults for an open network, then overwrites the
     * key fields depending on the encryption type. The camera gets exactly one setWifiSetting
     * command.
     */
    public boolean setWifiSettings(String ssid, SetWifiSetting.EncryptType security, String wifiKey) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put(SetWifiSetting.SSID, ssid);
        params.put(SetWifiSetting.NET_TYPE, "0");
        // The enum ordinal is the wire value, so WPA2 is sent as "3".
        params.put(SetWifiSetting.ENCRYPT_TYPE, String.format("%d", security.ordinal()));
        params.put(SetWifiSetting.PRE_SHARED_KEY, "");
        params.put(SetWifiSetting.AUTH_MODE, "0");
        params.put(SetWifiSetting.KEY_FORMAT, "0");
        params.put(SetWifiSetting.DEFAULT_KEY, "1");
        params.put("key1", "");
        params.put("key2", "");
        params.put("key3", "");
        params.put("key4", "");
        params.put("key1Len", "64");
        params.put("key2Len", "64");
        params.put("key3Len", "64");
        params.put("key4Len", "64");
        params.put("isEnable", "1");
        params.put("isUseWifi", "1");
        // Open networks keep the defaults above: empty psk, empty keys and a key length of 64 for
        // each slot.
        if (security != SetWifiSetting.EncryptType.OPEN_MODE) {
            if (security == SetWifiSetting.EncryptType.WEP) {
                int KEY_FORMAT = 1;
                int KEY_LEN = 0;    // default 0 -64 bit encrypt
                byte buf[] = null;
                try {
                    buf = wifiKey.getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // 5 or 13 byte keys are taken as text, 10 or 26 character keys as hex digits
                boolean isdefined = false;
                // Text keys are detected by UTF-8 byte length, so "abcde" (5 bytes) gives format 1
                // and length 0, and a 13-byte key gives format 1 and length 1.
                if (buf != null) {
                    if (buf.length == 5) {
                        KEY_FORMAT = 1;
                        KEY_LEN = 0;
                        isdefined = true;
                    } else if (buf.length == 13) {
                        KEY_FORMAT = 1;
                        KEY_LEN = 1;
                        isdefined = true;
                    }
                }
                // Hex keys are detected by character count. For example, "0123456789" has 10
                // characters, which gives format 0 and length 0, and 26 characters give format 0
                // and length 1. Any other length keeps the initial format 1 and length 0.
                if (!isdefined) {
                    if (wifiKey.length() == 10) {
                        KEY_FORMAT = 0;
                        KEY_LEN = 0;
                    } else if (wifiKey.length() == 26) {
                        KEY_FORMAT = 0;
                        KEY_LEN = 1;
                    }
                }
                // Only slot 1 carries the WEP key; slots 2 to 4 are zeroed, overriding the
                // open-network defaults set earlier.
                params.put(SetWifiSetting.KEY_FORMAT, String.valueOf(KEY_FORMAT));
                params.put("key1", wifiKey);
                params.put("key2", "0");
                params.put("key3", "0");
                params.put("key4", "0");
                params.put("key1Len", String.valueOf(KEY_LEN));
                params.put("key2Len", "0");
                params.put("key3Len", "0");
                params.put("key4Len", "0");
            } else {
                params.put(SetWifiSetting.KEY_FORMAT, "0");
                params.put(SetWifiSetting.PRE_SHARED_KEY, wifiKey);
            }
        }
        CGICommandResult results = sendCameraCommand(SET_WIFI_SETTING, params);
        return results.resultCode == ResultCode.SUCCESS;
    }

    /**
     * Returns ERROR_CONNECT when there is no reply map, the camera's negative result code when it
     * refused, and otherwise the streamType value.
     */
    public int getMainStreamType() {
        int main = ERROR_CONNECT;
        CGICommandResult result = sendCameraCommand(GET_MAIN_STREAM_TYPE, null);
        if (result.results == null) main = ERROR_CONNECT;
        else {
            // A negative result is returned as is. For example, a result of -2 makes the method
            // return -2 instead of a stream type.
            main = Integer.parseInt(result.results.get("result"));
            if (main >= 0) {
                main = Integer.parseInt(result.results.get("streamType"));
            }
        }
        return main;
    }

    /**
     * Returns -1 when the command fails or the speed field is missing or not an integer; otherwise
     * returns the parsed speed.
     */
    public int getPTZSpeed() {
        int speed = -1;
        CGICommandResult result = sendCameraCommand(GET_PTZ_SPEED, null);
        if (result.resultCode != ResultCode.SUCCESS) speed = -1;
        else {
            try {
                String sp = result.results.get("speed");
                speed = Integer.parseInt(sp);
            } catch (Exception e) {
            }
        }
        return speed;
    }

    /**
     * Reads up to three streams from keys suffixed 0, 1 and 2, such as resolution0 and bitRate0.
     * Returns the streams that parsed, in index order, and may return an empty list.
     */
    public ArrayList<CameraStreamInfo> getVideoStreamParam() {
        CGICommandResult result = sendCameraCommand(GET_VIDEO_STREAM_PARAM, null);

        Map<String, String> kv = result.results;
        ArrayList<CameraStreamInfo> streamList = new ArrayList<>();
        // Streams are read in index order. The first index with a missing or non-numeric field
        // ends the loop, so a gap at index 1 also hides index 2.
        for (int i = 0; i < 3; i++) {
            try {
                int resolution = Integer.parseInt(kv.get("resolution" + i));
                int bitRate = Integer.parseInt(kv.get("bitRate" + i));
                int frameRate = Integer.parseInt(kv.get("frameRate" + i));
                int gop = Integer.parseInt(kv.get("GOP" + i));
                int vbr = Integer.parseInt(kv.get("isVBR" + i));

                CameraStreamInfo info = new CameraStreamInfo();
                info.resolution = getResolution(resolution);
                info.bitRate = bitRate;
                info.frameRate = frameRate;
                info.GOP = gop;
                info.isVBR = vbr == 1;
                streamList.add(info);

            } catch (Exception e) {
                e.printStackTrace();
                // A null results map also lands here, on the first lookup, which yields an empty
                // list.
                break;
            }
        }
        return streamList;
    }

    /**
     * Returns null unless the command succeeded. Otherwise it copies the address fields from the
     * reply, where the camera's keys gate and mask become gateway and subnet.
     */
    public IPInfo getIPInfo() {
        IPInfo info = new IPInfo();
        CGICommandResult results = sendCameraCommand(GET_IP_INFO, null);
        if (results.resultCode != ResultCode.SUCCESS)
            info = null;
        else {
            Map<String, String> resultValues = results.results;
            info.ip = resultValues.get("ip");
            // DHCP counts as on only when the reply value is exactly "1".
            info.isDHCP = resultValues.get("isDHCP").compareTo("1") == 0;
            info.gateway = resultValues.get("gate");
            info.subnet = resultValues.get("mask");
            info.dns1 = resultValues.get("dns1");
            info.dns2 = resultValues.get("dns2");
        }
        return info;
    }

    /**
     * Sends the addressing fields as given. Null values are skipped by sendCameraCommand rather
     * than sent empty.
     */
    public boolean setIPInfo(boolean isdhcp, String ip, String gate, String mask, String dns1, String dns2) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("isDHCP", isdhcp ? "1" : "0");
        params.put("ip", ip);
        params.put("gate", gate);
        params.put("mask", mask);
        params.put("dns1", dns1);
        params.put("dns2", dns2);
        CGICommandResult result = sendCameraCommand(SET_IP_INFO, params);
        return result.resultCode == ResultCode.SUCCESS;
    }

    /**
     * Sends brightness after clamping it to 0 to 100.
     */
    public boolean setBrightness(int value) {
        TreeMap<String, String> params = new TreeMap<>();
        // Out-of-range values are clamped rather than rejected. For example, 150 is sent as 100
        // and -5 as 0.
        if (value > 100) value = 100;
        else if (value < 0) value = 0;
        params.put("brightness", String.valueOf(value));

        CGICommandResult result = sendCameraCommand(SET_BRIGHTNESS, params);
        return result.resultCode == ResultCode.SUCCESS;
    }

    /**
     * Sends contrast after the same 0 to 100 clamp as setBrightness, then reports whether the
     * camera returned result 0.
     */
    public boolean setContrast(int value) {
        TreeMap<String, String> params = new TreeMap<>();
        if (value > 100) value = 100;
        else if (value < 0) value = 0;
        params.put("constrast", String.valueOf(value));

        CGICommandResult result = sendCameraCommand(SET_CONTRAST, params);
        return result.resultCode == ResultCode.SUCCESS;
    }

    public boolean setMirrorVideo(boolean isMirror) {
        boolean result = true;
        TreeMap<String, String> params = new TreeMap<>();
        params.put("isMirror", String.valueOf(isMirror ? 0 : 1));
        CGICommandResult cgiresult = sendCameraCommand(SET_MIRROR_VIDEO, params);
        result = cgiresult.resultCode == ResultCode.SUCCESS;
        return result;
    }

    public boolean setFlipVideo(boolean isFlip) {
        boolean result = true;
        TreeMap<String, String> params = new TreeMap<>();
        params.put("isFlip", String.valueOf(isFlip ? 0 : 1));
        CGICommandResult cgiresult = sendCameraCommand(SET_FLIP_VIDEO, params);
        result = cgiresult.resultCode == ResultCode.SUCCESS;
        return result;
    }

    /**
     * Sends the reboot command with no parameters. A reply of result 0 means the camera accepted
     * it, but the camera then becomes unreachable until it restarts.
     */
    public boolean rebootSystem() {
        TreeMap<String, String> params = new TreeMap<>();
        CGICommandResult result = sendCameraCommand(REBOOT_SYSTEM, params);
        return result.resultCode == ResultCode.SUCCESS;
    }

    /**
     * Returns null when the command fails or either flag is not an integer. A flag missing from
     * the reply leaves that MFSetting field untouched, and any nonzero value counts as true.
     */
    public MFSetting getMirrorAndFlipSetting() {
        MFSetting ret = null;
        CGICommandResult cgiresult = sendCameraCommand(GET_MIRROR_AND_FLIP_SETTING, null);
        if (cgiresult.resultCode == ResultCode.SUCCESS) {
            ret = new MFSetting();
            // One bad flag discards the whole setting object, even if the other flag parsed.
            try {
                if (cgiresult.results.containsKey("isMirror"))
                    ret.isMirror = Integer.parseInt(cgiresult.results.get("isMirror")) != 0;
                if (cgiresult.results.containsKey("isFlip"))
                    ret.isFlip = Integer.parseInt(cgiresult.results.get("isFlip")) != 0;
            } catch (Exception e) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Returns null unless the command succeeded. Each image value present in the reply is parsed
     * on its own, and the mirror and flip part is left null.
     */
    public CameraSettings getImageSetting() {
        CameraSettings ret = null;
        CGICommandResult cgiresult = sendCameraCommand(GET_IMAGE_SETTING, null);
        if (cgiresult.resultCode == ResultCode.SUCCESS) {
            ret = new CameraSettings();
            ret.mirrorFlipSettings = null;
            // A non-numeric value sets that one field to 0 without affecting the others. An absent
            // key leaves the field at whatever CameraSettings initialises it to.
            if (cgiresult.results.containsKey("brightness")) {
                try {
                    ret.brightness = Integer.parseInt(cgiresult.results.get("brightness"));
                } catch (Exception e) {
                    ret.brightness = 0;
                }
            }
            if (cgiresult.results.containsKey("contrast")) {
                try {
                    ret.contrast = Integer.parseInt(cgiresult.results.get("contrast"));
                } catch (Exception e) {
                    ret.contrast = 0;
                }
            }
            if (cgiresult.results.containsKey("hue")) {
                try {
                    ret.hue = Integer.parseInt(cgiresult.results.get("hue"));
                } catch (Exception e) {
                    ret.hue = 0;
                }
            }
            if (cgiresult.results.containsKey("saturation")) {
                try {
                    ret.saturation = Integer.parseInt(cgiresult.results.get("saturation"));
                } catch (Exception e) {
                    ret.saturation = 0;
                }
            }
            if (cgiresult.results.containsKey("sharpness")) {
                try {
                    ret.sharpness = Integer.parseInt(cgiresult.results.get("sharpness"));
                } catch (Exception e) {
                    ret.sharpness = 0;
                }
            }
            if (cgiresult.results.containsKey("denoiseLevel")) {
                try {
                    ret.denoiselevel = Integer.parseInt(cgiresult.results.get("denoiseLevel"));
                } catch (Exception e) {
                    ret.denoiselevel = 0;
                }
            }
        }
        return ret;
    }

    /**
     * Each move command is sent with no parameters and reports only whether the camera returned
     * result 0; movement continues until PTZMoveStop is sent.
     */
    public boolean PTZMoveLeft() {
        CGICommandResult result = sendCameraCommand(PTZ_MOVE_LEFT, null);
        return result.resultCode == ResultCode.SUCCESS;
    }

    public boolean PTZMoveRight() {
        CGICommandResult result = sendCameraCommand(PTZ_MOVE_RIGHT, null);
        return result.resultCode == ResultCode.SUCCESS;
    }

    public boolean PTZMoveUp() {
        CGICommandResult result = sendCameraCommand(PTZ_MOVE_UP, null);
        return result.resultCode == ResultCode.SUCCESS;
    }

    public boolean PTZMoveDown() {
        CGICommandResult result = sendCameraCommand(PTZ_MOVE_DOWN, null);
        return result.resultCode == ResultCode.SUCCESS;
    }

    /**
     * Stops any pan or tilt movement started by the move commands.
     */
    public boolean PTZMoveStop() {
        CGICommandResult result = sendCameraCommand(PTZ_STOP_RUN, null);
        return result.resultCode == ResultCode.SUCCESS;
    }

    /**
     * The defaults are what getPortInfo leaves in place for any port it could not parse.
     */
    public static class CameraPortInfo {
        public int webPort = 88;
        public int mediaPort = 888;
        public int httpsPort = 443;
    }

    public static class IPInfo {
        public boolean isDHCP;
        public String ip = "0.0.0.0";
        public String gateway = "0.0.0.0";
        public String subnet = "0.0.0.0";
        public String dns1 = "0.0.0.0";
        public String dns2 = "0.0.0.0";
    }

    /**
     * getVideoStreamParam fills resolution, bitRate, frameRate, GOP and isVBR from one indexed
     * group of reply keys.
     */
    public static class CameraStreamInfo {
        public CameraResolution resolution;
        public int iResolution;
        public int bitRate;
        public int frameRate;
        public boolean isVBR;
        public int GOP;
        public int streamType = 0;

    }

    /**
     * getResolution maps camera codes 0 to 4 onto the first five constants in this order, and any
     * other code onto RESOLUTION_UNKNOWN.
     */
    public static enum CameraResolution {
        RESOLUTION_720P,
        RESOLUTION_VGA640_480,
        RESOLUTION_QVGA320_240,
        RESOLUTION_VGA640_360,
        RESOLUTION_QVGA320_180,
        RESOLUTION_UNKNOWN
    }

    ;

    /**
     * The defaults, ERROR_UNKNOWN and no map, are what every early exit in sendCameraCommand
     * returns, so callers treat a missing reply as a failure.
     */
    private static class CGICommandResult {
        public ResultCode resultCode = ResultCode.ERROR_UNKNOWN;
        public Map<String, String> results = null;
    }

    /**
     * getResult produces every value except ERROR_FORMAT; only SUCCESS is tested by the command
     * methods.
     */
    private enum ResultCode {
        SUCCESS,
        ERROR_FORMAT,
        ERROR_USRPSWD,
        ERROR_UNAUTH,
        ERROR_CGI,
        ERROR_TIMEOUT,
        ERROR_UNKNOWN
    }

    /**
     * Never throws. A bad camera URL, an HTTP error or unparsable XML leaves the default result in
     * place.
     */
    private CGICommandResult sendCameraCommand(String cmd, TreeMap<String, String> params) {
        CGICommandResult cmdResult = new CGICommandResult();

        URL url = null;
        try {
            // If the stored camera URL cannot be parsed, nothing is sent and the caller sees
            // ERROR_UNKNOWN with a null map.
            url = new URL(camera.url);
        } catch (Exception e) {
        }

        if (url != null) {
            House house = TheApp.getInstance().getAccount().getHouse(null);
            String host = null;
            boolean isRemote = false;
            // When hubType is greater than 1, the camera's own isRemote flag decides whether to
            // connect remotely; otherwise the house-wide connectedRemote flag decides.
            if (house.hubType > 1) {
                isRemote = camera.isRemote;
            } else {
                isRemote = house.connectedRemote;
            }
            if (isRemote) host = house.Remote_IP;
            else
                host = url.getHost();
            // The port always comes from camera.port, even when the host is the house's remote IP.
            String camUrl = String.format("http://%s:%d/cgi-bin/CGIProxy.fcgi?cmd=%s", host, camera.port, cmd);

            if (params != null) {
                // TreeMap iteration puts parameters in sorted key order. Values are URL-encoded
                // but keys are not, and null values are left out entirely.
                for (String p : params.keySet()) {
                    String value = params.get(p);
                    if (value != null) {
                        camUrl += "&" + p + "=" + encodeUrlParam(value);
                    }
                }
            }
            // The stored camera credentials are appended after all other parameters on every
            // request.
            camUrl += String.format("&usr=%s&pwd=%s",
                    encodeUrlParam(camera.username), encodeUrlParam(camera.password));
            // the full URL carries credentials, so only the host and command are logged
            UtilLog.d("sendCameraCommand host=" + host + " cmd=" + cmd);

            try {
                // The request uses 10 as both timeout arguments. The body is parsed as XML, and
                // the result code is read from the parsed map.
                String response = HttpUtil.httpRequest(camUrl, "GET", null, 10, 10);
                Map<String, String> xml = parseXMLResponse(response);
                cmdResult.results = xml;
                cmdResult.resultCode = getResult(xml);
            } catch (Exception e) {
            }
        }
        return cmdResult;
    }    // sendCameraCommand

    /**
     * Same request as above, but sent to the caller's host without the remote or local choice.
     * Nothing is sent when host or cmd is null, and timeout_connect is used for both HTTP
     * timeouts.
     */
    private CGICommandResult sendCameraCommand(String cmd, TreeMap<String, String> params, String host, int timeout_connect) {
        CGICommandResult cmdResult = new CGICommandResult();
        if (host != null && cmd != null) {
            TheApp.getInstance().getAccount().getHouse(null);
            String camUrl = String.format("http://%s:%d/cgi-bin/CGIProxy.fcgi?cmd=%s", host, camera.port, cmd);

            if (params != null) {
                for (String p : params.keySet()) {
                    String value = params.get(p);
                    if (value != null) {
                        camUrl += "&" + p + "=" + encodeUrlParam(value);
                    }
                }
            }
            camUrl += String.format("&usr=%s&pwd=%s",
                    encodeUrlParam(camera.username), encodeUrlParam(camera.password));
            // the full URL carries credentials, so only the host and command are logged
            UtilLog.d("sendCameraCommand host=" + host + " cmd=" + cmd);

            try {
                // An exception during the request or parsing leaves cmdResult at its defaults, so
                // the caller sees ERROR_UNKNOWN.
                String response = HttpUtil.httpRequest(camUrl, "GET", null, timeout_connect, timeout_connect);
                Map<String, String> xml = parseXMLResponse(response);
                cmdResult.results = xml;
                cmdResult.resultCode = getResult(xml);
            } catch (Exception e) {
            }
        }
        return cmdResult;
    }    // sendCameraCommand

    /**
     * Reads the reply's "result" field. A null map, a missing field or a non-integer value all
     * give ERROR_UNKNOWN.
     */
    private ResultCode getResult(Map<String, String> results) {
        ResultCode result = ResultCode.ERROR_UNKNOWN;
        try {
            int id = Integer.parseInt(results.get("result"));
            // Both -1 and -4 map to ERROR_CGI. Codes outside 0 to -5, such as -6, fall through as
            // ERROR_UNKNOWN.
            switch (id) {
                case 0:
                    result = ResultCode.SUCCESS;
                    break;
                case -1:
                    result = ResultCode.ERROR_CGI;
                    break;
                case -2:
                    result = ResultCode.ERROR_USRPSWD;
                    break;
                case -3:
                    result = ResultCode.ERROR_UNAUTH;
                    break;
                case -4:
                    result = ResultCode.ERROR_CGI;
                    break;
                case -5:
                    result = ResultCode.ERROR_TIMEOUT;
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * For example, camera code 3 becomes RESOLUTION_VGA640_360 and code 7 becomes
     * RESOLUTION_UNKNOWN.
     */
    private CameraResolution getResolution(int r) {
        CameraResolution res = CameraResolution.RESOLUTION_UNKNOWN;
        switch (r) {
            case 0:
                res = CameraResolution.RESOLUTION_720P;
                break;
            case 1:
                res = CameraResolution.RESOLUTION_VGA640_480;
                break;
            case 2:
                res = CameraResolution.RESOLUTION_QVGA320_240;
                break;
            case 3:
                res = CameraResolution.RESOLUTION_VGA640_360;
                break;
            case 4:
                res = CameraResolution.RESOLUTION_QVGA320_180;
                break;
        }
        return res;
    }

    /**
     * Encodes with the platform default charset. For example, "a b&c" becomes "a+b%26c". If
     * encoding throws, the value is returned unchanged.
     */
    private String encodeUrlParam(String value) {
        try {
            value = URLEncoder.encode(value, Charset.defaultCharset().name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns a map of element names to trimmed text from inside CGI_Result, or null if the parser
     * cannot be built or the XML is malformed.
     */
    private Map<String, String> parseXMLResponse(String response) {
        TreeMap<String, String> result = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness is what makes SAX fill in localName, which XmlHandler matches
            // on; without it localName can arrive empty.
            spf.setNamespaceAware(true);
            // keep external entities out where the parser supports it
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
            }
            SAXParser parse = spf.newSAXParser();
            XMLReader xmlReader = parse.getXMLReader();
            XmlHandler handler = new XmlHandler();
            xmlReader.setContentHandler(handler);
            // Parsing is synchronous, so the handler's map is complete once parse returns.
            xmlReader.parse(new InputSource(new StringReader(response)));
            result = handler.result;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps only elements nested inside CGI_Result, keyed by local name. A later element with the
     * same name overwrites the earlier one.
     */
    private class XmlHandler extends DefaultHandler {
        public TreeMap<String, String> result = new TreeMap<>();

        private boolean cgiResult = false;
        /**
         * Character data can arrive in several chunks per element, so it is accumulated here and
         * cleared at element ends.
         */
        private String text = "";

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
            if (localName.equalsIgnoreCase("CGI_Result")) {
                cgiResult = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Whitespace between tags is accumulated too. For example, a newline before <result>
            // gives text "\n0", which endElement trims to "0".
            text += new String(ch, start, length);
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Leaving CGI_Result stops collection, so elements after it are discarded.
            if (localName.equalsIgnoreCase("CGI_Result")) {
                text = "";
                cgiResult = false;
            } else if (!cgiResult) {
                text = "";
            } else {
                // Elements with no accumulated text are not stored, so a present but empty element
                // looks the same as a missing one to callers.
                if (text != null && text.length() > 0) {
                    result.put(localName, text.trim());
                    text = "";
                }
            }
        }
    }

}
