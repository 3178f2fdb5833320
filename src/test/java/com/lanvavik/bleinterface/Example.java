/*
 * Runs BLEInterface through every call in order against a RobotPeripheral and prints each return
 * value and callback instead of asserting. Its single flow is: initialize with a printing
 * listener, set the adapter on, scan and keep the device found, then connect, discover and
 * subscribe. It then writes, echoes the written bytes back as a notification, unsubscribes,
 * disconnects and deinitializes.
 */
package com.lanvavik.bleinterface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Unity script's part: drives BLEInterface through every job against the stubs/ robot
 * and prints each call's result and each callback. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	private static final String SERVICE        = "0000ffe0-0000-1000-8000-00805f9b34fb";
	private static final String CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";

	/**
	 * Filled by onScanResult during the scan; if no scan result arrives it stays null when it is
	 * passed to connectToPeripheral.
	 */
	private BluetoothDevice mDevice;

	@Test
	public void run()
	{
		Context context = RuntimeEnvironment.getApplication();
		RobotPeripheral robot = new RobotPeripheral(context, "00:11:22:33:44:55", SERVICE, CHARACTERISTIC);
		BLEInterface ble = new BLEInterface(context);

		// initialize is called before the adapter is set on, so it prints whatever state the
		// adapter had at that point.
		System.out.println("initialize -> " + ble.initialize(new BLEListener()
		{
			@Override
			public void onStateChange(int state)
			{
				System.out.println("onStateChange(" + state + ")");
			}
			@Override
			public void onScanResult(BluetoothDevice device)
			{
				System.out.println("onScanResult(" + device + ")");
				mDevice = device;
			}
			@Override
			public void onConnectionStateChanged(int newState)
			{
				System.out.println("onConnectionStateChanged(" + newState + ")");
			}
			@Override
			public void onCharacteristicChanged(String uuid, int value)
			{
				System.out.println("onCharacteristicChanged(" + uuid + ", " + value + ")");
			}
			@Override
			public void onServicesDiscovered()
			{
				System.out.println("onServicesDiscovered()");
			}
			@Override
			public void onSubscribe(boolean isSubscribed)
			{
				System.out.println("onSubscribe(" + isSubscribed + ")");
			}
			@Override
			public void onUnsubscribe(boolean isUnsubscribed)
			{
				System.out.println("onUnsubscribe(" + isUnsubscribed + ")");
			}
			@Override
			public void onCharacteristicWriteSucceeded()
			{
				System.out.println("onCharacteristicWriteSucceeded()");
			}
			@Override
			public void onCharacteristicWriteFailed()
			{
				System.out.println("onCharacteristicWriteFailed()");
			}
		}));
		robot.setAdapterState(BluetoothAdapter.STATE_ON);
		// After setAdapterState(STATE_ON), this reads back the state that was just set.
		System.out.println("getAdapterState -> " + ble.getAdapterState());

		// The scan is started before advertise() because advertise() reaches only scans already
		// running.
		ble.startScanForPeripheral(SERVICE);
		robot.advertise();
		ble.stopScanForPeripheral();

		ble.connectToPeripheral(mDevice);
		robot.acceptConnection();
		ble.discoverServices();
		System.out.println("subscribeToCharacteristic -> " + ble.subscribeToCharacteristic(SERVICE, CHARACTERISTIC));
		ble.writeToCharacteristic(SERVICE, CHARACTERISTIC, new byte[] {1, 2, 0, 0});
		// Echoing the written {1, 2, 0, 0} back as a notification makes onCharacteristicChanged
		// print 513, the little-endian value 1 + 2 × 256.
		robot.sendNotification(robot.getWrittenBytes());
		System.out.println("unsubscribeFromCharacteristic -> " + ble.unsubscribeFromCharacteristic(SERVICE, CHARACTERISTIC));
		ble.disconnectFromPeripheral();
		ble.deinitialize();
		System.out.println("deinitialized");
	}
}
