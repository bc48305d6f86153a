/*
 * Carries a connected device's name, posted on the EventBus as a connection is set up.
 */
package com.syvolin.events;

public class ConnectedEvent {
    private String deviceName;

    public ConnectedEvent(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
