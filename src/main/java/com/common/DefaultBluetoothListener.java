/*
 * Implements the empty listener type and only keeps the class given to its protected constructor.
 */
package com.common;

public class DefaultBluetoothListener implements BluetoothListener {

	private static final String LOG = DefaultBluetoothListener.class.getSimpleName();
	private Class clazz;

	protected DefaultBluetoothListener(Class clazz) {
		this.clazz = clazz;
	}

}
