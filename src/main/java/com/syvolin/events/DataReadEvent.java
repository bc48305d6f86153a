/*
 * Holds one received line, newline removed, with the sender's name; each line of a read chunk gets
 * its own event.
 */
package com.syvolin.events;

public class DataReadEvent {
    private String deviceName;
    private String data;
    public DataReadEvent(String device, String data) {
        this.deviceName = device;
        this.data = data;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getData() {
        return data;
    }
}
