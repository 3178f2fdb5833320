/*
 * Exercises BLEInterface against a RobotPeripheral on Robolectric's Bluetooth shadows, checking
 * returned values, thrown exceptions and the exact sequence of listener callbacks. Each listener
 * method appends a short string to mEvents, and each test compares the whole list, so both the
 * order and the count of callbacks matter. Most tests first run connect(), which scans, finds the
 * device, connects and clears the events recorded so far. Services must be discovered before any
 * write or subscribe test.
 */
package com.lanvavik.bleinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEInterfaceTest
{
	private static final String ADDRESS        = "00:11:22:33:44:55";
	private static final String SERVICE        = "0000ffe0-0000-1000-8000-00805f9b34fb";
	/**
	 * Both UUIDs are the 16-bit values ffe0 and ffe1 written out on the standard Bluetooth base
	 * UUID.
	 */
	private static final String CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";
	/**
	 * RobotPeripheral offers neither a service nor a characteristic with this UUID, so any lookup
	 * with it finds nothing.
	 */
	private static final String UNKNOWN        = "0000aaaa-0000-1000-8000-00805f9b34fb";

	private final List<String> mEvents = new ArrayList<>();
	/**
	 * Set by onScanResult; connect() relies on a scan result having arrived before it connects.
	 */
	private BluetoothDevice mFound;
	private Context mContext;
	private RobotPeripheral mRobot;
	private BLEInterface mBLE;

	private final BLEListener mListener = new BLEListener()
	{
		@Override
		public void onStateChange(int state)
		{
			mEvents.add("state " + state);
		}

		@Override
		public void onScanResult(BluetoothDevice device)
		{
			mFound = device;
			mEvents.add("scan " + device.getAddress());
		}

		@Override
		public void onConnectionStateChanged(int newState)
		{
			mEvents.add("connection " + newState);
		}

		@Override
		public void onCharacteristicChanged(String characteristicUUID, int value)
		{
			mEvents.add("changed " + characteristicUUID + " " + value);
		}

		@Override
		public void onServicesDiscovered()
		{
			mEvents.add("discovered");
		}

		@Override
		public void onSubscribe(boolean isSubscribed)
		{
			mEvents.add("subscribe " + isSubscribed);
		}

		@Override
		public void onUnsubscribe(boolean isUnsubscribed)
		{
			mEvents.add("unsubscribe " + isUnsubscribed);
		}

		@Override
		public void onCharacteristicWriteSucceeded()
		{
			mEvents.add("write succeeded");
		}

		@Override
		public void onCharacteristicWriteFailed()
		{
			mEvents.add("write failed");
		}
	};

	@Before
	public void setUp()
	{
		// A fresh peripheral and interface are built for each test, so no test sees GATT handles
		// or listeners left by another.
		mContext = RuntimeEnvironment.getApplication();
		mRobot = new RobotPeripheral(mContext, ADDRESS, SERVICE, CHARACTERISTIC);
		mBLE = new BLEInterface(mContext);
	}

	/** Finds the robot by scanning and connects to it, as a Unity script does. */
	private void connect()
	{
		mBLE.initialize(mListener);
		mBLE.startScanForPeripheral(SERVICE);
		mRobot.advertise();
		mBLE.stopScanForPeripheral();
		mEvents.clear();
		mBLE.connectToPeripheral(mFound);
		mRobot.acceptConnection();
	}

	@Test
	public void initializeReturnsAdapterStateOnceAndRefusesNullListener()
	{
		// The adapter state is set before initialize so that its return value can be checked
		// against STATE_ON.
		mRobot.setAdapterState(BluetoothAdapter.STATE_ON);
		assertThrows(IllegalArgumentException.class, () -> mBLE.initialize(null));
		assertEquals(BluetoothAdapter.STATE_ON, mBLE.initialize(mListener));
		assertThrows(IllegalStateException.class, () -> mBLE.initialize(mListener));
	}

	@Test
	public void stateBroadcastsReachListenerUntilDeinitialize()
	{
		mBLE.initialize(mListener);
		mRobot.setAdapterState(BluetoothAdapter.STATE_OFF);
		// This broadcast carries no EXTRA_STATE, and the expected list shows it reported as
		// BluetoothAdapter.ERROR. Idling the main looper delivers the queued broadcast before
		// deinitialize runs. The later STATE_ON broadcast must add nothing.
		mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		mBLE.deinitialize();
		mRobot.setAdapterState(BluetoothAdapter.STATE_ON);
		assertEquals(List.of("state " + BluetoothAdapter.STATE_OFF, "state " + BluetoothAdapter.ERROR), mEvents);
	}

	@Test
	public void deinitializeStopsScanAndNotifications()
	{
		connect();
		mBLE.startScanForPeripheral(SERVICE);
		// After deinitialize, neither the advertisement nor the notification may add an event, so
		// only the connection event from connect() remains.
		mBLE.deinitialize();
		mRobot.advertise();
		mRobot.sendNotification(new byte[] {1, 2, 0, 0});
		assertEquals(List.of("connection " + BluetoothProfile.STATE_CONNECTED), mEvents);
	}

	@Test
	public void scanReportsAdvertisementsOnlyWhileScanning()
	{
		mBLE.initialize(mListener);
		// A name that is not a UUID string is refused with an exception rather than starting a
		// scan.
		assertThrows(IllegalArgumentException.class, () -> mBLE.startScanForPeripheral("robot"));
		mBLE.startScanForPeripheral(SERVICE);
		mRobot.advertise();
		mBLE.stopScanForPeripheral();
		mRobot.advertise();
		assertEquals(List.of("scan " + ADDRESS), mEvents);
	}

	@Test
	public void connectAgainAndDisconnectCloseEachConnection()
	{
		connect();
		// The second connect makes a second GATT on the same device. Every GATT the device has
		// handed out must be closed after the disconnect, and the events show two connections
		// followed by one disconnection.
		mBLE.connectToPeripheral(mFound);
		mRobot.acceptConnection();
		mBLE.disconnectFromPeripheral();
		for (BluetoothGatt gatt : shadowOf(mFound).getBluetoothGatts())
		{
			assertTrue(shadowOf(gatt).isClosed());
		}
		assertEquals(List.of("connection " + BluetoothProfile.STATE_CONNECTED, "connection " + BluetoothProfile.STATE_CONNECTED,
				"connection " + BluetoothProfile.STATE_DISCONNECTED), mEvents);
	}

	@Test
	public void discoverServices()
	{
		connect();
		mBLE.discoverServices();
		assertEquals(List.of("connection " + BluetoothProfile.STATE_CONNECTED, "discovered"), mEvents);
	}

	@Test
	public void writeReportsSuccessAndRefusalAndSkipsUnknownService()
	{
		connect();
		mBLE.discoverServices();
		mEvents.clear();
		mBLE.writeToCharacteristic(SERVICE, CHARACTERISTIC, new byte[] {1, 2, 0, 0});
		// refuseWrite feeds GATT_FAILURE into the callback, giving "write failed". The write to
		// the unknown service adds no event and leaves the last written bytes at {1, 2, 0, 0}.
		mRobot.refuseWrite();
		mBLE.writeToCharacteristic(UNKNOWN, CHARACTERISTIC, new byte[] {9});
		assertArrayEquals(new byte[] {1, 2, 0, 0}, mRobot.getWrittenBytes());
		assertEquals(List.of("write succeeded", "write failed"), mEvents);
	}

	@Test
	public void subscribeThenNotificationGivesLittleEndianValue()
	{
		connect();
		mBLE.discoverServices();
		mEvents.clear();
		assertTrue(mBLE.subscribeToCharacteristic(SERVICE, CHARACTERISTIC));
		// The bytes are read little-endian: 1 + 2 × 256 = 513. The two-byte value {1, 2} gives the
		// same 513. The unknown characteristic makes subscribe return false without adding an
		// event.
		mRobot.sendNotification(new byte[] {1, 2, 0, 0});
		mRobot.sendNotification(new byte[] {1, 2});
		assertFalse(mBLE.subscribeToCharacteristic(SERVICE, UNKNOWN));
		assertEquals(List.of("subscribe true", "changed " + CHARACTERISTIC + " 513", "changed " + CHARACTERISTIC + " 513"), mEvents);
	}

	@Test
	public void unsubscribe()
	{
		connect();
		mBLE.discoverServices();
		mBLE.subscribeToCharacteristic(SERVICE, CHARACTERISTIC);
		mEvents.clear();
		assertTrue(mBLE.unsubscribeFromCharacteristic(SERVICE, CHARACTERISTIC));
		assertEquals(List.of("unsubscribe true"), mEvents);
	}
}
