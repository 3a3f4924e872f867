package com.ixmelix.ui;

/**
 * A device's quick start guide: the web page of the "url" extra, shown as DeviceManual shows the
 * owner's manual.
 */
public class DeviceQuickStartGuide extends DeviceManual {
}
