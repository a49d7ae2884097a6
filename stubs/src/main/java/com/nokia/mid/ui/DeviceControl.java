/*
 * Stand-in for the Nokia UI API's DeviceControl, which MicroEmulator lacks. The backlight is a
 * device: this only keeps the light and level it was last told.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int light;
    public static int level;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        DeviceControl.light = num;
        DeviceControl.level = level;
    }
}
