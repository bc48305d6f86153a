/*
 * Carries the tapped device's name together with its address, which is what a connect call takes;
 * both fields are fixed at construction.
 */
package com.syvolin.events;

/**
 * Posted when the player taps a listed device.
 */
public class DeviceSelectedEvent {
    private String deviceName;
    private String address;

    public DeviceSelectedEvent(String deviceName, String address) {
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
