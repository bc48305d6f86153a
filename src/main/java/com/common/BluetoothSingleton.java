/*
 * One shared holder, created eagerly when the class loads, whose public bluetooth field stays null
 * until it is assigned.
 */
package com.common;

/**
 * Holds the platform's Bluetooth, set by the launcher, for the shared screens.
 */
public class BluetoothSingleton {

    private static final BluetoothSingleton INSTANCE = new BluetoothSingleton();

    public Bluetooth bluetooth;

    public static BluetoothSingleton getInstance() {
        return INSTANCE;
    }
}
