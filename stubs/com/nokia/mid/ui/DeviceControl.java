package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI DeviceControl, which no registry serves: the vibra motor is
 * the device's, so this only tells whether it would be running.
 */
public class DeviceControl {

    public static boolean vibrating = false;

    public static void startVibra(int frequency, long duration) {
        vibrating = frequency > 0;
    }

    public static void stopVibra() {
        vibrating = false;
    }
}
