package com.lanvavik.bleinterface;

import android.bluetooth.BluetoothDevice;

/**
 * Callback interface to notify about changes in
 * state of Bluetooth LE devices.
 */
public interface BLEListener
{

	/**
	 * Callback indicating the Bluetooth adapter has changed state.
	 *
	 * @param state new Adapter state, as defined in
	 *              {@link android.bluetooth.BluetoothAdapter}.
	 */
	void onStateChange(int state);


	/**
	 * Callback indicating that a scanning for a particular peripheral found one.
	 *
	 * @param device {@link android.bluetooth.BluetoothDevice} describing the
	 *               peripheral found
	 */
	void onScanResult(BluetoothDevice device);

	/**
	 * newState is a BluetoothProfile connection state; the GATT status is not passed on.
	 */
	void onConnectionStateChanged(int newState);

	/**
	 * value is the first four bytes of the characteristic as an unsigned 32-bit number.
	 */
	void onCharacteristicChanged(String characteristicUUID, int value);

	void onServicesDiscovered();

	/**
	 * true when the descriptor write enabling notifications succeeded.
	 */
	void onSubscribe(boolean isSubscribed);

	void onUnsubscribe(boolean isUnsubscribed);

	void onCharacteristicWriteSucceeded();

	void onCharacteristicWriteFailed();

}
