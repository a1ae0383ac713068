/*
 * UhfDevice.getBatteryInfo fills this from four little-endian integers and divides the raw
 * temperature by ten.
 */
package com.brivavio.sleduhf;

/**
 * The sled's battery figures: level in percent, voltage in mV, current in mA, temperature.
 */
public class BatteryInfo
{
    public int level;
    public int voltage;
    public int current;
    public float temperature;
}
