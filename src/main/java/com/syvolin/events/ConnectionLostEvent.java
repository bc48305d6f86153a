/*
 * An immutable pair of name and address for the peer whose link dropped; both fields are set only
 * in the constructor.
 */
package com.syvolin.events;

/**
 * Posted when a running connection to the named device ends.
 */
public class ConnectionLostEvent {
    private String deviceName;
    private String address;

    public ConnectionLostEvent(String deviceName, String address) {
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
