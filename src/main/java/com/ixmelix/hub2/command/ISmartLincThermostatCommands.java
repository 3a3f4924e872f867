package com.ixmelix.hub2.command;

/**
 * SmartLinc Thermostat Commands.
 */

public interface ISmartLincThermostatCommands {
    /**
     * Values are cmd1 or cmd2 bytes; some repeat across interfaces, such as 0x09 here and in the
     * invalid cmd1 list.
     */
    int SmartLincThermostatCommandsGetFan = 0X4B;
    int SmartLincThermostatCommandGetTemp = 0x03;

    int SmartLincThermostatCommandsGetHumidity = 0X60;

    // Get Thermostat Mode
    int SmartLincThermostatCommandGetMode = 0x02;

    //0x00000004 Set Mode to Heat
    int SmartLincThermostatCommandModeHeat = 0x04;

    //0x00000005 Set Mode to Cool
    int SmartLincThermostatCommandModeCool = 0x05;

    //0x00000006 Set Mode to Auto
    int SmartLincThermostatCommandModeAuto = 0x06;

    //0x00000007  Set Fan on
    int SmartLincThermostatCommandFanOn = 0x07;

    // 0x00000008  Set Fan Auto
    int SmartLincThermostatCommandFanOff = 0x08;

    // 0x00000009  Turn off Thermostat
    int SmartLincThermostatCommandOff = 0x09;

    //Get heating and cooling setpoints
    int SmartLincThermostatCommandGetHeatingCoolingPoints = 0X20;
}
