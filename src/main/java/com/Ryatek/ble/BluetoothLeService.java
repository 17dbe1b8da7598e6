/*
 * Bound service that keeps one GATT connection to a sensor. connect stores the mode and opens the
 * connection; once connected, the callback starts service discovery. A successful discovery
 * broadcasts an action chosen by the mode, which tells the receiver whether to write major and
 * minor or an AT command. Every write goes through write, which finds the characteristic by
 * service and UUID. initialize must run before connect.
 */
package com.Ryatek.ble;

import java.util.UUID;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * GATT connection to the sensor: AT commands go to the command service, major and minor to the
 * iBeacon service. Each change is broadcast as an action that BluetoothPlugin receives.
 */
public class BluetoothLeService extends Service {

	public static final UUID UUID_COMMAND_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_COMMAND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_IBEACON_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_MAJOR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_MINOR = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The single open connection: connect closes the old one before replacing it, and disconnect
	 * leaves it in place for that close.
	 */
	private BluetoothGatt mBluetoothGatt;
	// 1: iBeacon, 2: AT command
	private int mMode;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent("action_gatt_connected"));
				// Discovery must finish before write can find any service through getService.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent("action_gatt_disconnected"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Mode 1 picks the iBeacon action; any other mode picks the AT-command one.
				sendBroadcast(new Intent(mMode == 1 ? "action_gatt_ibeacon_services_discovered"
						: "action_gatt_services_discovered"));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Only the command characteristic reports completion; major and minor writes broadcast
			// nothing.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& UUID_COMMAND.equals(characteristic.getUuid())) {
				sendBroadcast(new Intent("action_data_over"));
			}
		}
	};

	public boolean initialize() {
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// False when the device has no Bluetooth adapter.
		return mBluetoothAdapter != null;
	}

	public void connect(String address, int mode) {
		mMode = mode;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false,
				mGattCallback);
	}

	public void writeValue(String cmd) {
		// Sent as the bytes of the string in the platform default charset, with no terminator
		// added.
		write(UUID_COMMAND_SERVICE, UUID_COMMAND, cmd.getBytes());
	}

	public void writeMajor(byte[] value) {
		write(UUID_IBEACON_SERVICE, UUID_MAJOR, value);
	}

	public void writeMinor(byte[] value) {
		write(UUID_IBEACON_SERVICE, UUID_MINOR, value);
	}

	private void write(UUID service, UUID uuid, byte[] value) {
		// Precondition: the services-discovered broadcast has arrived and the sensor offers this
		// service; otherwise getService yields null.
		BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(service)
				.getCharacteristic(uuid);
		characteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void disconnect() {
		mBluetoothGatt.disconnect();
	}
}
