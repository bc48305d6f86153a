/*
 * Carries the device name, posted just before an outgoing connect attempt blocks.
 */
package com.syvolin.events;

public class ConnectingEvent {
    private String deviceName;

    public ConnectingEvent(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
