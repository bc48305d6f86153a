/*
 * Declares the Bluetooth operations the program relies on: enabling and discovery, starting a
 * server or connecting as a client, stepping through a device list, listing bonded devices as a
 * map of strings, and sending and receiving string messages.
 */
package com.common;

import java.util.Map;

public interface Bluetooth {

    void discoverable();
    void enableDiscoverability();
    boolean enabled();
    void enable();
    boolean available();
    void start();
    void create();
    void destroy();

    boolean startServer();
    void connectToServer();
    boolean canConnect();
    String getDevice();
    void switchToNextDevice();
    void switchToPrevDevice();
    boolean isFirst();
    boolean isLast();
    void connect(String address, boolean serverMode);
    boolean isConnected();
    void disconnect();

    String getTest();

    void discover();
    boolean isDiscovering();
    void stopDiscovering();
    Map<String, String> getBondedDevices();

    void sendMessage(String data);
    String getMessage();

}
