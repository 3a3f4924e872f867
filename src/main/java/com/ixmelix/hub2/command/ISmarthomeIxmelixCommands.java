/*
 * Defines cmd1 codes as int constants, some written in hex and some in decimal. IFHSmartLincComms
 * sends cmd1 as hex, so 240 goes out as "F0".
 */
package com.ixmelix.hub2.command;

/**
 * General SmartHome Ixmelix Commands.
 */

public interface ISmarthomeIxmelixCommands {

    int SmartLincCommandSceneOn = 0x0B;

    int SmartLincCommandSceneFastOn = 0x0C;

    int SmartLincCommandSceneOff = 0x0D;

    int SmartLincCommandSceneFastOff = 0x0E;

    int SmartLincCommandSceneBright = 0x0F;

    /**
     * Equals the 0x10 literal that isCommandValidForHub2XML rejects, so sendCommand returns null
     * for this cmd1.
     */
    int SmartLincCommandSceneDim = 0x10;

    int SmartLincCommandSceneBrightDimToggle = 0x11;

    int SmartLincCommandStatusRequest = 0x19;

    int SmartLincCommandThermostatGetFlags = 0X2E;

    int SmartLincCommandThermostatGetFanInfo = 240;

    /**
     * This code and ThermostatControl are both rejected by isCommandValidForHub2XML.
     */
    int SmartLincCommandThermostatGetZoneInfo = 106;

    int SmartLincCommandThermostatControl = 107;

    int SmartLincCommandThermostatSetCooling = 108;

    int SmartLincCommandThermostatSetHeating = 109;
}
