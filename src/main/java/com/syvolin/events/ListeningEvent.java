/*
 * Carries the device name, posted as a connected thread begins its read loop.
 */
package com.syvolin.events;

public class ListeningEvent {
    private String deviceName;

    public ListeningEvent(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
