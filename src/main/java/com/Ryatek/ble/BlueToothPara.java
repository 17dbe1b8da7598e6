package com.Ryatek.ble;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sensor's advertisement. Mode 1: manufacturer data with company id, PM2.5 (low byte
 * first), temperature, humidity and battery. Mode 2 (WeChat AirSync): service 0xFEE7, and
 * manufacturer data ending with the sensor's MAC.
 */
public class BlueToothPara {

	private String address;
	private int mode = 1;
	private int pm25, temperature, humidity, battery;
	private String mac;

	public BlueToothPara(String address) {
		this.address = address;
	}

	public void SetSearchMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Reads the AD structures [length][type][data]; false when the parts of the mode are missing
	 */
	public boolean putdata(byte[] data) {
		byte[] manu = null;
		boolean airsync = false;
		for (int i = 0; i < data.length && data[i] != 0; i += (data[i] & 0xff) + 1) {
			int end = i + (data[i] & 0xff);
			if (end >= data.length) {
				return false;
			}
			int type = data[i + 1] & 0xff;
			if (type == 0xFF) {
				manu = Arrays.copyOfRange(data, i + 2, end + 1);
			} else if (type == 0x02 || type == 0x03) {
				for (int j = i + 2; j < end; j += 2) {
					airsync |= data[j] == (byte) 0xE7 && data[j + 1] == (byte) 0xFE;
				}
			}
		}
		if (mode == 2) {
			if (!airsync || manu == null || manu.length < 8) {
				return false;
			}
			mac = BlueToothConfig.bytesToString(
					Arrays.copyOfRange(manu, manu.length - 6, manu.length), 6);
			return true;
		}
		if (manu == null || manu.length < 7) {
			return false;
		}
		pm25 = (manu[2] & 0xff) | (manu[3] & 0xff) << 8;
		temperature = manu[4];
		humidity = manu[5] & 0xff;
		battery = manu[6] & 0xff;
		return true;
	}

	public JSONObject blejson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("DeviceAddr", address);
		if (mode == 2) {
			return json.put("mac", mac);
		}
		return json.put("pm25", pm25).put("temperature", temperature)
				.put("humidity", humidity).put("battery", battery);
	}
}
