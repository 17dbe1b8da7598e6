/*
 * Wraps the system Bluetooth adapter for low-energy scanning. The instance registers itself as the
 * scan listener and forwards each advertisement (device, signal strength and raw record) to the
 * ICallBack given to setCallBack. checkBlueToothstatus opens the system enable prompt when the
 * adapter is off, and bytesToString renders bytes as uppercase hex.
 */
package com.Ryatek.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

public class BlueToothConfig implements BluetoothAdapter.LeScanCallback {

	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private ICallBack mCallBack;

	public interface ICallBack {
		void execute(BluetoothDevice device, int rssi, byte[] scanRecord);
	}

	public BlueToothConfig(Context context) {
		mContext = context;
		mBluetoothAdapter = ((BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/**
	 * Asks the user to turn Bluetooth on when it is off
	 */
	public void checkBlueToothstatus() {
		if (!mBluetoothAdapter.isEnabled()) {
			mContext.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
	}

	public void setCallBack(ICallBack callBack) {
		mCallBack = callBack;
	}

	public void startBleScan() {
		// Call setCallBack first, because onLeScan calls mCallBack without a null check.
		mBluetoothAdapter.startLeScan(this);
	}

	public void stopBleScan() {
		mBluetoothAdapter.stopLeScan(this);
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		mCallBack.execute(device, rssi, scanRecord);
	}

	/**
	 * Hex text of the first n bytes
	 */
	public static String bytesToString(byte[] bytes, int n) {
		StringBuilder sb = new StringBuilder();
		// n must not exceed bytes.length; for {0x0A, (byte) 0xFF} and n = 2 the result is "0AFF".
		for (int i = 0; i < n; i++) {
			sb.append(String.format("%02X", bytes[i]));
		}
		return sb.toString();
	}
}
