/*
 * Stand-in for the phone's Nokia UI DeviceControl. The emulator has no backlight, so setting the
 * lights does nothing visible.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
    }
}
