/*
 * Declares an empty marker type for Bluetooth listeners, with no methods.
 */
package com.common;

public interface BluetoothListener {
}
