/*
 * Stand-in for the phone maker's device API, which MicroEmulator does not have: a device (the
 * back light) that the emulator cannot drive, so setting the lights does nothing here.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int light, int level) {
    }
}
