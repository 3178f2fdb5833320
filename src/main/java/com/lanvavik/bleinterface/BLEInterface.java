/*
 * Wraps the Android Bluetooth adapter and one GATT connection, and forwards every adapter, scan
 * and GATT event to a single BLEListener. initialize must run first: it gets the adapter,
 * registers a receiver for adapter state changes and returns the current state. The other public
 * methods use the adapter or the GATT handle, so the usual order is scan, connect to a device from
 * onScanResult, discover services, then subscribe or write. Results of GATT operations arrive
 * later on the callback object created in connectToPeripheral.
 */
package com.lanvavik.bleinterface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class BLEInterface implements BluetoothAdapter.LeScanCallback
{
	/**
	 * Tag for all log output of this class.
	 */
	public static final String  TAG          = "BLEInterface";
	/**
	 * Handle of the most recent connection, null until connectToPeripheral runs;
	 * getCharacteristic, writes, subscriptions, disconnectFromPeripheral and discoverServices all
	 * dereference it.
	 */
	private        BluetoothGatt     mBluetoothGATT;
	/**
	 * Set in initialize and cleared by deinitialize; every adapter, scan and GATT event is passed
	 * to it.
	 */
	private        BLEListener       mListener;

	/**
	 * Set once initialize succeeds and never reset, so a second initialize throws.
	 */
	private boolean mInitialized = false;


	/**
	 * Registered in initialize and unregistered in deinitialize, so adapter on and off transitions
	 * reach the listener only between the two.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// BluetoothAdapter.ERROR is the fallback when the intent has no state extra;
				// otherwise the value is a BluetoothAdapter STATE_ constant.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				Log.d(TAG, "BL adapter state changed: " + state);
				mListener.onStateChange(state);
			}
		}
	};

	private BluetoothAdapter  mBluetoothAdapter;
	/**
	 * Used to get the Bluetooth system service, register the receiver and open GATT connections.
	 */
	private final Context mApplicationContext;


	public BLEInterface(Context applicationContext)
	{
		Log.e(TAG, "BLEInterface starting");
		mApplicationContext = applicationContext;
	}


	/**
	 * Both checks run before any field changes, so a rejected call leaves the instance as it was.
	 * The returned state, for example BluetoothAdapter.STATE_ON, tells the caller whether to wait
	 * for onStateChange.
	 */
	public int initialize(BLEListener listener)
	{
		Log.e(TAG, "initialize android");

		if (listener == null)
		{
			throw new IllegalArgumentException("BLEListener must not be null.");
		}
		if (mInitialized)
		{
			throw new IllegalStateException("Initialize already called.");
		}

		mListener = listener;

		final BluetoothManager bluetoothManager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);

		this.mBluetoothAdapter = bluetoothManager.getAdapter();
		registerBroadcastReceiver();
		// Set only after the receiver is registered.
		mInitialized = true;
		return getAdapterState();
	}


	public int getAdapterState()
	{
		// Reads the live adapter state on each call rather than a cached value.
		return mBluetoothAdapter.getState();
	}


	/**
	 * Clears the listener but leaves mInitialized set, so initialize cannot be called again on
	 * this instance. Unregistering a receiver that is not registered throws, so a second call
	 * fails. It also stops the scan and closes the GATT connection, so that none of their
	 * callbacks reaches the cleared listener.
	 */
	public void deinitialize()
	{
		if (mListener != null)
		{
			mListener = null;
		}
		unregisterBroadcastReceiver();
		mBluetoothAdapter.stopLeScan(this);
		if (mBluetoothGATT != null)
		{
			mBluetoothGATT.close();
		}
	}

	private void registerBroadcastReceiver()
	{
		final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		mApplicationContext.registerReceiver(mReceiver, filter);
	}

	private void unregisterBroadcastReceiver()
	{
		mApplicationContext.unregisterReceiver(mReceiver);
	}


	public void startScanForPeripheral(String serviceUUID)
	{
		Log.e(TAG, "startScanForPeripheral: " + serviceUUID);
		// The scan is filtered to devices advertising this one service. UUID.fromString throws
		// IllegalArgumentException for a malformed string.
		UUID[] serviceUUIDList = {UUID.fromString(serviceUUID)};
		mBluetoothAdapter.startLeScan(serviceUUIDList, this);
	}


	public void stopScanForPeripheral()
	{
		Log.e(TAG, "stopScanForPeripheral");
		// The scan to stop is identified by this callback object, the same one passed to
		// startLeScan.
		mBluetoothAdapter.stopLeScan(this);
	}


	/**
	 * A missing service or characteristic makes this a no-op. Otherwise the write is asynchronous
	 * and its outcome arrives in onCharacteristicWrite.
	 */
	public void writeToCharacteristic(String serviceUUID, String characteristicUUID, byte[] writeBuffer)
	{
		Log.v(TAG,
		      "writeToCharacteristic() called with: serviceUUID = [" + serviceUUID + "], characteristicUUID = [" + characteristicUUID + "]");
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic != null)
		{
			characteristic.setValue(writeBuffer);
			// A false result means the write was not started; it is only logged, and the listener
			// is not told.
			boolean init = mBluetoothGATT.writeCharacteristic(characteristic);
			Log.d(TAG, "characteristic write init: " + init);
		}
	}

	/**
	 * Enabling notification locally is not enough; the peripheral only sends notifications once
	 * the client configuration descriptor is written. Returns false when the characteristic or
	 * that descriptor is missing or its value cannot be set, and otherwise whether the write was queued.
	 * The outcome is reported later in onDescriptorWrite.
	 */
	private boolean subscribeToCharacteristic(String serviceUUID, String characteristicUUID, boolean subscribe)
	{
		Log.d(TAG,
		      "subscribeToCharacteristic() called with: serviceUUID = [" + serviceUUID + "], characteristicUUID = [" + characteristicUUID + "], subscribe = [" + subscribe + "]");

		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic != null)
		{
			Log.e(TAG, "characteristic to subscribe / unsubscribe to found");
			// Registers locally so that onCharacteristicChanged is delivered for this
			// characteristic.
			mBluetoothGATT.setCharacteristicNotification(characteristic, subscribe);
			// Client Characteristic Configuration descriptor
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));

			// The short-circuit keeps setValue from being called on a null descriptor.
			boolean setValue = descriptor != null && descriptor.setValue(subscribe ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			if (setValue)
			{
				return mBluetoothGATT.writeDescriptor(descriptor);
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * True only means the descriptor write was queued; whether the subscription took effect
	 * arrives in onSubscribe.
	 */
	public boolean subscribeToCharacteristic(String serviceUUID, String characteristicUUID)
	{
		Log.d(TAG, "subscribeToCharacteristic() called with: serviceUUID = [" + serviceUUID + "], characteristicUUID = [" + characteristicUUID + "]");
		boolean isSubscribed = subscribeToCharacteristic(serviceUUID, characteristicUUID, true);
		Log.e(TAG, "subscribing to characteristic: " + isSubscribed);
		return isSubscribed;
	}

	/**
	 * True only means the descriptor write was queued; the result arrives in onUnsubscribe.
	 */
	public boolean unsubscribeFromCharacteristic(String serviceUUID, String characteristicUUID)
	{
		Log.d(TAG,
		      "unsubscribeFromCharacteristic() called with: serviceUUID = [" + serviceUUID + "], characteristicUUID = [" + characteristicUUID + "]");
		boolean isUnsubscribed = subscribeToCharacteristic(serviceUUID, characteristicUUID, false);
		Log.e(TAG, "unsubscribing to characteristic: " + isUnsubscribed);
		return isUnsubscribed;
	}

	/**
	 * Returns null when the handle knows neither the service nor the characteristic. Both UUID
	 * strings are parsed on every call.
	 */
	private BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String characteristicUUID)
	{

		BluetoothGattService service = mBluetoothGATT.getService(UUID.fromString(serviceUUID));
		BluetoothGattCharacteristic characteristic = null;
		if (service != null)
		{
			characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
		}
		return characteristic;
	}


	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		Log.d(TAG, "onLeScan() called with: device = [" + device + "], rssi = [" + rssi + "], scanRecord = [" + scanRecord + "]");

		// Only the device is passed on; the rssi and the scan record are logged and dropped.
		mListener.onScanResult(device);
	}

	public void connectToPeripheral(BluetoothDevice device)
	{
		Log.d(TAG, "connectToPeripheral() called with: device = [" + device + "]");
		// Closes any earlier GATT handle and replaces it; later calls act on the newest
		// connection. autoConnect is false, so a direct connection is attempted once.
		if (mBluetoothGATT != null)
		{
			mBluetoothGATT.close();
		}
		// This callback belongs to this one connection, and each result for the handle is reported
		// through it.
		mBluetoothGATT = device.connectGatt(mApplicationContext, false, new BluetoothGattCallback()
		{
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
			{
				Log.d(TAG, "onConnectionStateChange() called with: gatt = [" + gatt + "], status = [" + status + "], newState = [" + newState + "]");
				// The listener gets newState as a BluetoothProfile STATE_ constant; status is only
				// logged.
				mListener.onConnectionStateChanged(newState);
				// A connection that has ended is not reused, so its client registration is released.
				if (newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					// mBluetoothGATT still refers to this closed handle until the next
					// connectToPeripheral.
					gatt.close();
				}
			}


			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
			{
				Log.v(TAG,
				      "onCharacteristicChanged() called with: gatt = [" + gatt + "], characteristic = [" + characteristic + "]");
				// Reads the first four bytes as an unsigned 32-bit little-endian value, a shorter
				// payload padded with zeros; for example bytes 01 02 00 00, or 01 02, give 513.
				int value = ByteBuffer.wrap(Arrays.copyOf(characteristic.getValue(), Integer.BYTES)).order(ByteOrder.LITTLE_ENDIAN).getInt();
				mListener.onCharacteristicChanged(characteristic.getUuid().toString(), value);
			}


			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status)
			{
				Log.d(TAG, "onServicesDiscovered() called with: gatt = [" + gatt + "], status = [" + status + "]");
				// The listener is told regardless of status and receives no status value.
				mListener.onServicesDiscovered();
			}


			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
			{
				Log.d(TAG, "onDescriptorWrite() called with: gatt = [" + gatt + "], descriptor.uuid = [" + descriptor.getUuid() + "], status = [" + status + "]");


				// The value written picks the callback: enable goes to onSubscribe, disable goes
				// to onUnsubscribe. A descriptor with any other value produces no callback.
				if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
				{
					Log.d(TAG, "onDescriptorWrite: ENABLE_NOTIFICATION");
					mListener.onSubscribe(status == BluetoothGatt.GATT_SUCCESS);
				}
				else if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
				{
					Log.d(TAG, "onDescriptorWrite: DISABLE_NOTIFICATION");
					mListener.onUnsubscribe(status == BluetoothGatt.GATT_SUCCESS);
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
			{
				Log.d(TAG, "onCharacteristicWrite() called with: gatt = [" + gatt + "], characteristic = [" + characteristic + "], status = [" + status + "]");
				// Only GATT_SUCCESS and GATT_FAILURE reach the listener; any other status is only
				// logged.
				if(status == BluetoothGatt.GATT_SUCCESS)
				{
					mListener.onCharacteristicWriteSucceeded();
				}
				else if(status == BluetoothGatt.GATT_FAILURE)
				{
					mListener.onCharacteristicWriteFailed();
				}

			}
		});
	}

	public void disconnectFromPeripheral()
	{
		Log.d(TAG, "disconnectFromPeripheral() called with: " + "");
		// Asynchronous: completion arrives as onConnectionStateChange with STATE_DISCONNECTED,
		// which then closes the handle.
		mBluetoothGATT.disconnect();
	}

	public void discoverServices()
	{
		// The boolean result is dropped; completion is reported through onServicesDiscovered.
		mBluetoothGATT.discoverServices();
	}
}
