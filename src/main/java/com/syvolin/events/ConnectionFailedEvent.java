/*
 * An immutable carrier of the failing device's name and address, set once in the constructor and
 * read through getters by bus subscribers.
 */
package com.syvolin.events;

/**
 * Posted when a connection attempt to the named device fails.
 */
public class ConnectionFailedEvent {
    private String deviceName;
    private String address;

    public ConnectionFailedEvent(String deviceName, String address) {
        this.deviceName = deviceName;
        this.address = address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }
}
