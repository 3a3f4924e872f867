/*
 * Drives the hub on a device's behalf and reports which settings a device supports.
 * linkDeviceToHub leaves link mode, reads the engine level through getIxmelixEngineLevel (which
 * may ask the hub and save the answer), re-enters link mode and sends the linking command for that
 * level. setDeviceDevCatSubCatFirmware asks the hub for category and firmware data and saves them.
 * DeviceUtilTask runs one of these three operations in the background, picked by the constants
 * below. isRelay, alertsSupported and the is...Supported checks read only stored device fields and
 * return false for a null device or one whose devCat and subCat are both 0.
 */
package com.ixmelix.util;

import android.os.AsyncTask;
import android.os.Looper;

import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Alert;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.command.SmartLincCommandFactory;

import java.util.Timer;
import java.util.TimerTask;

import com.ixmelix.ItemType;
public class DeviceUtil
{
    /**
     * Operation codes carried by DeviceUtilParam and switched on in DeviceUtilTask.
     */
    public static final int LINK_DEVICE = 0;
    public static final int UPDATE_DEVCAT_SUBCAT = 1;
    public static final int UPDATE_ENGINE_LEVEL = 2;

    /**
     * Returns true only when the device accepted its linking command and, for a controller, a
     * second one as well. A CommException from any hub call is printed and ends the sequence, and
     * the method returns whatever succeeded held at that moment. When no exception occurs, a
     * one-shot timer leaves link mode once more 600 ms after the final sleep.
     */
    public static boolean
    linkDeviceToHub(House house, Device device)
    {
        boolean succeeded = false;

        SmartLincManager smartLincManager = SmartLincManager.getInstance();
        try {
            // Leaving link mode first means the engine-level query below, which may send its own
            // command, runs with the hub out of link mode.
            SmartLincCommandFactory.exitLinkMode(house);

            // The stored level is returned when already known; otherwise the hub is asked, and the
            // device is saved on a first positive answer.
            int ixmelixEngine = getIxmelixEngineLevel(device);

            SmartLincCommandFactory.enterLinkMode(house);

            CommandInfo cmdInfo = null;
            // Any engine level other than 0, 1, 2 or 255 leaves cmdInfo null, and the link is
            // then reported as failed.
            switch (ixmelixEngine) {
                case 0:
                    // Engine level 0 also uses the extended command
                case 2:
                case 255:
                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, device.ixmelixID, "");
                    smartLincManager.sendCommand(house, cmdInfo, true, true);
                    break;

                case 1:
                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, device.ixmelixID, "");
                    smartLincManager.sendCommand(house, cmdInfo, true, true);
                    break;
            }

            // Success is read from the same CommandInfo after sendCommand has run.
            succeeded = cmdInfo != null && cmdInfo.succeeded;
            try {
                Thread.sleep(300);
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            // Set on every run that reaches this point; it is false after a successful first
            // command.
            device.failedAdding = !succeeded;

            if(device.isController() && succeeded){
                // Controllers are put into linking mode a second time, then the hub becomes responder
                switch (getIxmelixEngineLevel(device)) {
                    case 0:
                    case 2:
                    case 255:
                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, device.ixmelixID, "");
                        smartLincManager.sendCommand(house, cmdInfo, true, true);
                        break;

                    case 1:
                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, device.ixmelixID, "");
                        smartLincManager.sendCommand(house, cmdInfo, true, true);
                        break;
                }

                try {
                    Thread.sleep(300);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                // After the second command succeeds, the hub leaves link mode and is put into
                // responder linking mode; that last command is sent with both flags false and its
                // outcome is not checked.
                if(cmdInfo.succeeded){
                    SmartLincCommandFactory.exitLinkMode(house);

                    CommandInfo cinfo = new CommandInfo(IxmelixCommand.SerialEnterLinkingModeResponder, "", "");
                    smartLincManager.sendCommand(house, cinfo, false,false);
                }else{
                    // A controller that fails the second command is reported as not linked;
                    // failedAdding reflects only the first command.
                    succeeded = false;
                }
            }

            try {
                Thread.sleep(600);
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            final House fhouse = house;
            // The timer task runs on the Timer's own thread after this method has returned, leaves
            // link mode again and ignores any exception.
            final Timer t = new Timer();
            t.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    SmartLincManager.getInstance();
                    try
                    {
                        SmartLincCommandFactory.exitLinkMode(fhouse);
                    }
                    catch (Exception ignored)
                    { }
                }
            }, 600);

        }catch(CommException ex){
            ex.printStackTrace();
        }

        return succeeded;
    }

    /**
     * Uses the stored level when known and saves the device if a query finds a first positive
     * level.
     */
    public static int
    getIxmelixEngineLevel(Device device)
    {
        return getIxmelixEngineLevel(device, false, true);
    }

    /**
     * Same lookup; save decides whether a newly found level is persisted through updateDevice.
     */
    public static int
    getIxmelixEngineLevel(Device device, boolean save)
    {
        return getIxmelixEngineLevel(device, false, save);
    }

    /**
     * Returns the Ixmelix Engine level of this device. The level will either be what was stored in the Device,
     * or retrieved from the hub via command.
     */
    private static int
    getIxmelixEngineLevel(Device device, boolean forceUpdate, boolean save)
    {
        // The hub is asked only when the stored level is 0 or less, the level has not been checked
        // yet, and the device is not a SONOS_PLAYER; otherwise the stored value is returned
        // unchanged. A successful answer is stored and marks the level as checked. A failed
        // command or any exception stores 0 and leaves it unchecked, so the next call asks again.
        // Example: stored 0, hub answers 2, save true: the device is saved and 2 is returned.
        // Stored -1 with the same answer stores 2 but skips the save.
        int new_ixmelixEngine = 0;

        // Only ask the hub when the level is not known yet and has not been checked
        if ((device.ixmelixEngine <= 0)
                && (device.checkedIxmelixEngine == false)
                && (device.deviceType != ItemType.SONOS_PLAYER)) {
            SmartLincManager smartLincManager = SmartLincManager.getInstance();
            CommandInfo cmdInfo = null;
            boolean updated = false;
            try {
                cmdInfo = new CommandInfo(IxmelixCommand.EngineVersion, device.ixmelixID);
                smartLincManager.sendCommand(device.house, cmdInfo, true, false);

                if (cmdInfo.succeeded) {
                    if (cmdInfo.result1 > 0 && device.ixmelixEngine == 0) {
                        updated = true;
                    }
                    device.ixmelixEngine = cmdInfo.result1;
                    device.checkedIxmelixEngine = true;
                }
                else {
                    device.ixmelixEngine = 0;
                }

            } catch (Exception e) {
                device.ixmelixEngine = 0;
            }
            if (updated && save) {
                updateDevice(device);
            }
            // Local settings are saved after every hub query, whether or not it succeeded, and
            // before the 300 ms pause.
            TheApp.getInstance().saveSettingsToLocal();

            try {
                Thread.sleep(300);
            } catch (Exception ee) {
            }

            new_ixmelixEngine = device.ixmelixEngine;
        }
        else {
            new_ixmelixEngine = device.ixmelixEngine;
        }
        return new_ixmelixEngine;
    }

    /**
     * On the main thread the update or create runs on a new thread and this method returns at
     * once. On any other thread it runs inline before returning. A positive ID updates the stored
     * device and any other ID creates it; exceptions are only printed.
     */
    private static void
    updateDevice(Device device) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (device.ID > 0) {
                            device.update();
                        } else {
                            device.create();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        } else {
            try {
                if (device.ID > 0) {
                    device.update();
                } else {
                    device.create();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the DevCat, SubCat and firmware version for this device. A device reporting devCat 9 / subCat 13
     * is stored as devCat 5 / subCat 11.
     */
    public static boolean
    setDeviceDevCatSubCatFirmware(Device device)
    {
        // Returns false when the IDRequest command fails or anything throws; a failed command
        // leaves the device untouched. On success, result1, result2 and result3 become devCat,
        // subCat and firmwareVersion, the device type is recomputed, and both the device and the
        // local settings are saved.
        boolean succeeded = true;
        SmartLincManager smartLincManager = SmartLincManager.getInstance();
        CommandInfo cmdInfo = null;
        try
        {
            cmdInfo = new CommandInfo(IxmelixCommand.IDRequest, device.ixmelixID);
            smartLincManager.sendCommand(device.house, cmdInfo, true, false);
            if (cmdInfo.succeeded)
            {
                device.devCat = cmdInfo.result1;
                device.subCat = cmdInfo.result2;
                device.firmwareVersion = cmdInfo.result3;
                // The remap runs before setDeviceType, so the type is derived from 5/11 rather
                // than 9/13.
                if (cmdInfo.result1 == 9 && cmdInfo.result2 == 13) {
                    device.devCat = 5;
                    device.subCat = 11;
                }
                device.setDeviceType();
                updateDevice(device);
                TheApp.getInstance().saveSettingsToLocal();
            }
            else
            {
                succeeded = false;
            }
        }
        catch(Exception ignored)
        {
            succeeded = false;
        }

        return succeeded;
    }

    /**
     * Pairs a device with one of LINK_DEVICE, UPDATE_DEVCAT_SUBCAT or UPDATE_ENGINE_LEVEL; the
     * constructor overwrites both defaults.
     */
    public static class DeviceUtilParam {
        private int function = LINK_DEVICE;
        private Device device = null;

        public DeviceUtilParam(Device d, int util) {
            device = d;
            function = util;
        }
    }

    /**
     * Runs the chosen operation on AsyncTask's background thread. Results and success flags are
     * dropped, null is always returned, and a function value outside the three constants does
     * nothing.
     */
    public static class DeviceUtilTask extends AsyncTask<DeviceUtilParam, String, String>
    {
        @Override
        protected String doInBackground(DeviceUtilParam... params)
        {
            // Only the first parameter is used, so execute must be given at least one.
            DeviceUtilParam p = params[0];

            switch (p.function) {
                case LINK_DEVICE:
                    // The house is taken from the device itself.
                    linkDeviceToHub(p.device.house, p.device);
                    break;
                case UPDATE_DEVCAT_SUBCAT:
                    setDeviceDevCatSubCatFirmware(p.device);
                    break;
                case UPDATE_ENGINE_LEVEL:
                    getIxmelixEngineLevel(p.device);
                    break;
            }

            return null;
        }
    }

    /**
     * Counts alerts that have at least one notifyList entry or pnsEnabled set and whose
     * deviceState equals one of two codes: 1101 or 1102 for LEAK_SENSOR and SMOKE_SENSOR, 1101 or
     * 1301 for every other type. Example: a smoke sensor with pnsEnabled alerts in states 1101 and
     * 1301 counts 1. A null device counts 0.
     */
    public static int getAlertDisplayCount(Device device) {

        int count = 0;

        if (device != null) {
            for (int a = 0; a < device.alerts.size(); a++) {
                Alert alert = device.alerts.get(a);

                if (device.deviceType != ItemType.LEAK_SENSOR
                        && device.deviceType != ItemType.SMOKE_SENSOR) {
                    if (alert.notifyList.size() > 0 || alert.pnsEnabled) {
                        if (alert.deviceState.compareTo("1101") == 0) {
                            count++;
                        }
                        else if (alert.deviceState.compareTo("1301") == 0) {
                            count++;
                        }
                    }
                }

                // device types 1 and 3
                else {
                    if (alert.notifyList.size() > 0 || alert.pnsEnabled) {
                        if (alert.deviceState.compareTo("1101") == 0) {
                            count++;
                        }
                        else if (alert.deviceState.compareTo("1102") == 0) {
                            count++;
                        }
                    }
                }
            }
        }

        return count;
    }

    public static boolean isRelay(Device device) {
        // Both categories 0 means uncategorised and never a relay, so the devCat 0 branch only
        // sees non-zero subCats. Relays are devCat 2 with any subCat, devCat 7 with subCat 0 or 13
        // to 17, devCat 15 with subCat 6, and devCat 0 with subCat 10, 11 or 16. For example, 7/14
        // is a relay and 7/12 is not.
        if (device != null && (device.devCat != 0 || device.subCat != 0)) {
            if (device.devCat == 2)
                return true;
            else if (device.devCat == 7) {
                if (device.subCat == 0 || device.subCat == 13 || device.subCat == 14 ||
                        device.subCat == 15 || device.subCat == 16 || device.subCat == 17)
                    return true;
            }
            else if (device.devCat == 15) {
                if (device.subCat == 6)
                    return true;
            }
            else if (device.devCat == 0) {
                if (device.subCat == 10 || device.subCat == 11 || device.subCat == 16)
                    return true;
            }
        }

        return false;
    }

    /**
     * Tests run in order: relay, then sensor, then excluded types or devCat 14. Any categorised
     * device that passes all three gets true, including types not named here.
     */
    public static boolean isLocalOnLevelSupported(Device device) {

        if (device != null && (device.devCat != 0 || device.subCat != 0)) {
            // Relays
            if (isRelay(device))
                return false;

            // Sensors
            if (device.isSensor())
                return false;

            // Excluded device types and categories
            if (device.deviceType == ItemType.X10_DEVICE
                    || device.deviceType == ItemType.THERMOSTAT
                    || device.deviceType == ItemType.RANGE_EXT
                    || device.devCat == 14
                    || device.deviceType == ItemType.REMOTE)
                return false;

            return true;
        }

        return false;
    }

    /**
     * Same conditions as isLocalOnLevelSupported, kept as a separate copy, so a change to one
     * check does not carry over to the other.
     */
    public static boolean isLocalRampRateSupported(Device device) {

        if (device != null && (device.devCat != 0 || device.subCat != 0)) {
            // Relays
            if (isRelay(device))
                return false;

            // Sensors
            if (device.isSensor())
                return false;

            // Excluded device types and categories
            if (device.deviceType == ItemType.X10_DEVICE
                    || device.deviceType == ItemType.THERMOSTAT
                    || device.deviceType == ItemType.RANGE_EXT
                    || device.devCat == 14
                    || device.deviceType == ItemType.REMOTE)
                return false;

            return true;
        }

        return false;
    }

    /**
     * Starts from the type, engine-level and sensor filters. The engine level is the stored field,
     * so a level not yet read (0) fails. The else-if chain after that can only turn true into
     * false: the devCat 1, devCat 2 and devCat 14 branches keep it true, and only a REMOTE
     * matching none of them is cleared. Example at engine 2: a REMOTE with devCat 1, subCat 6
     * gives false, while a REMOTE with devCat 1, subCat 5 stays true.
     */
    public static boolean isBacklightBrightnessSupported(Device device) {

        boolean supported = false;

        if (device != null && (device.devCat != 0 || device.subCat != 0)) {
            // Excluded device types
            supported = (device.deviceType != ItemType.LED_BULB && device.deviceType != ItemType.THERMOSTAT);

            // IXMELIX Engine level must be 2 or greater
            supported = (supported && device.ixmelixEngine > 1);

            // Exclude sensors
            supported = (supported && !device.isSensor() && device.deviceType != ItemType.X10_DEVICE);

            // devCat 1 outside the listed sub-categories
            if (supported && device.devCat == 1 &&
                    (device.subCat != 0 && device.subCat != 6 && device.subCat != 7 && device.subCat != 14 && device.subCat != 34))
                supported = true;

            // devCat 2 outside the listed sub-categories
            else if (supported && device.devCat == 2 && (device.subCat != 6 && device.subCat != 9))
                supported = true;

            else if (supported && device.devCat == 14)
                supported = true;

            // Remaining devices of type 22 are excluded
            else if (supported && device.deviceType == ItemType.REMOTE)
                supported = false;
        }

        return supported;
    }

    /**
     * Same rule set as isBacklightBrightnessSupported, evaluated the same way, including the
     * REMOTE case.
     */
    public static boolean isBeepOnButtonPressSupported(Device device) {

        boolean supported = false;

        if (device != null && (device.devCat != 0 || device.subCat != 0)) {
            // Excluded device types
            supported = (device.deviceType != ItemType.LED_BULB && device.deviceType != ItemType.THERMOSTAT);

            // IXMELIX Engine level must be 2 or greater
            supported = (supported && device.ixmelixEngine > 1);

            // Exclude sensors
            supported = (supported && !device.isSensor() && device.deviceType != ItemType.X10_DEVICE);

            // devCat 1 outside the listed sub-categories
            if (supported && device.devCat == 1 &&
                    (device.subCat != 0 && device.subCat != 6 && device.subCat != 7 && device.subCat != 14 && device.subCat != 34))
                supported = true;

            // devCat 2 outside the listed sub-categories
            else if (supported && device.devCat == 2 && (device.subCat != 6 && device.subCat != 9))
                supported = true;

            else if (supported && device.devCat == 14)
                supported = true;

                // Remaining devices of type 22 are excluded
            else if (supported && device.deviceType == ItemType.REMOTE)
                supported = false;
        }

        return supported;
    }


    /**
     * Error Blink is only supported for device types 16, 17 and 18.
     * @param device to support Error blink on.
     * @return true if supported
     */
    public static boolean isErrorBlinkSupported(Device device) {

        // No engine-level check; only the three micro device types qualify, once categorised.
        boolean supported = false;

        if (device != null && (device.devCat != 0 || device.subCat != 0)) {

            if (device.deviceType == ItemType.MICRO_DIMMER
                    || device.deviceType == ItemType.MICRO_ON_OFF
                    || device.deviceType == ItemType.MICRO_OPEN_CLOSE
            )
                supported = true;
        }

        return supported;
    }

    /**
     * Programming Lock is supported if the IXMELIX Engine level is 2 or greater, except for sensors and
     * some device types.
     */
    public static boolean isProgrammingLockSupported(Device device) {

        // Engine level 255 passes the greater-than-1 test just as 2 does. The later branches only
        // clear supported, so sensors, X10_DEVICE, MORNING_LINC and REMOTE end false.
        boolean supported = false;

        if (device != null && (device.devCat != 0 || device.subCat != 0)) {
            // Excluded device types
            supported = (device.deviceType != ItemType.LED_BULB && device.deviceType != ItemType.THERMOSTAT);

            // IXMELIX Engine level must be 2 or greater
            supported = (supported && device.ixmelixEngine > 1);

            // Exclude sensors
            if (supported && device.isSensor())
                supported = false;
            else if (supported && device.deviceType == ItemType.X10_DEVICE)
                supported = false;
            else if (supported && device.deviceType == ItemType.MORNING_LINC)
                supported = false;
            else if (supported && device.deviceType == ItemType.REMOTE)
                supported = false;
        }

        return supported;
    }

    /**
     * Same rules as isProgrammingLockSupported.
     */
    public static boolean isBlinkOnTrafficSupported(Device device) {

        boolean supported = false;

        if (device != null && (device.devCat != 0 || device.subCat != 0)) {
            // Excluded device types
            supported = (device.deviceType != ItemType.LED_BULB && device.deviceType != ItemType.THERMOSTAT);

            // IXMELIX Engine level must be 2 or greater
            supported = (supported && device.ixmelixEngine > 1);

            // Exclude sensors
            if (supported && device.isSensor())
                supported = false;
            else if (supported && device.deviceType == ItemType.X10_DEVICE)
                supported = false;
            else if (supported && device.deviceType == ItemType.MORNING_LINC)
                supported = false;
            else if (supported && device.deviceType == ItemType.REMOTE)
                supported = false;
        }

        return supported;
    }

    public static boolean
    alertsSupported(Device device) {
        // Six device types are excluded, one test at a time. Unlike the other checks there is no
        // engine-level or sensor test, so a categorised sensor gets true.
        boolean supported = false;

        if (device != null && (device.devCat != 0 || device.subCat != 0)) {
            // Excluded device types
            supported = (device.deviceType != ItemType.LED_BULB && device.deviceType != ItemType.THERMOSTAT);

            if (supported)
                supported = (device.deviceType != ItemType.RANGE_EXT);

            if (supported)
                supported = (device.deviceType != ItemType.FANLINC);

            if (supported)
                supported = (device.deviceType != ItemType.MORNING_LINC);

            if (supported)
                supported = (device.deviceType != ItemType.X10_DEVICE);

            if (supported)
                supported = (device.deviceType != ItemType.REMOTE);
        }

        return supported;
    }
}
