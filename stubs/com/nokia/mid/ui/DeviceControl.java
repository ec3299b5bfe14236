/*
 * Neither call checks its arguments, whereas the Nokia startVibra throws IllegalArgumentException
 * for a frequency outside 0 to 100 or a negative duration.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI DeviceControl, which no registry serves: the vibra motor is
 * the device's, so starting and stopping it does nothing here.
 */
public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
