package com.lanvavik.bleinterface;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the robot, which can't be had here: one BLE peripheral with one service and one
 * writable, notifying characteristic, played on Robolectric's Bluetooth shadows. It also switches
 * the phone's adapter state as Android would.
 */
public class RobotPeripheral
{
	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	private final BluetoothDevice mDevice;
	private final BluetoothGattService mService;
	private final BluetoothGattCharacteristic mCharacteristic;
	private BluetoothGatt mGatt;

	public RobotPeripheral(Context context, String address, String serviceUUID, String characteristicUUID)
	{
		mContext = context;
		mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		mDevice = mAdapter.getRemoteDevice(address);
		mService = new BluetoothGattService(UUID.fromString(serviceUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(characteristicUUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		mCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		mService.addCharacteristic(mCharacteristic);
	}

	/** Reaches only the LE scans running on the adapter now. */
	public void advertise()
	{
		List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks());
		for (BluetoothAdapter.LeScanCallback callback : callbacks)
		{
			callback.onLeScan(mDevice, -50, new byte[0]);
		}
	}

	/** Accepts the newest connection asked of this device. */
	public void acceptConnection()
	{
		List<BluetoothGatt> gatts = shadowOf(mDevice).getBluetoothGatts();
		mGatt = gatts.get(gatts.size() - 1);
		ShadowBluetoothGatt shadowGatt = shadowOf(mGatt);
		shadowGatt.addDiscoverableService(mService);
		shadowGatt.allowCharacteristicNotification(mCharacteristic);
		shadowGatt.notifyConnection(mDevice.getAddress());
	}

	public byte[] getWrittenBytes()
	{
		return shadowOf(mGatt).getLatestWrittenBytes();
	}

	/** Reaches the phone only while its GATT handle is open, as Android delivers no callback after close. */
	public void sendNotification(byte[] value)
	{
		mCharacteristic.setValue(value);
		if (!shadowOf(mGatt).isClosed())
		{
			shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mCharacteristic);
		}
	}

	public void refuseWrite()
	{
		shadowOf(mGatt).getGattCallback().onCharacteristicWrite(mGatt, mCharacteristic, BluetoothGatt.GATT_FAILURE);
	}

	/** Sets the adapter's state and sends the broadcast that Android sends for it. */
	public void setAdapterState(int state)
	{
		shadowOf(mAdapter).setState(state);
		mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
