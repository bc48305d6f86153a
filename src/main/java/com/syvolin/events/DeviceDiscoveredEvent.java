/*
 * The name and address of one found device, taken from the broadcast's device by
 * BluetoothAndroid's receiver; neither changes after construction.
 */
package com.syvolin.events;

/**
 * Posted for each device that a discovery finds.
 */
public class DeviceDiscoveredEvent {
    private String deviceName;
    private String address;

    public DeviceDiscoveredEvent(String deviceName, String address) {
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
