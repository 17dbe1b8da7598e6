/*
 * Bridges JavaScript calls from an H5+ page to Android Bluetooth LE, GPS, sharing and login
 * helpers. init_ble stores the webview, binds BluetoothLeService and registers
 * mGattUpdateReceiver. Later calls such as calibrate_ble_pm25, setOfficalAccountBind and
 * setIbeacon ask the service to connect and leave a command or major/minor in fields, and the
 * receiver writes these when the service broadcasts that services were discovered. Results from
 * the receiver, the scan, GPS and login callbacks are posted to handler, which calls a page
 * JavaScript function whose argument toJsArgument encodes. init_ble must run before the other
 * Bluetooth methods, and init_gps before start_gps and destroy, because they fill the fields those
 * methods use.
 */
package com.example.H5PlusPlugin;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.Ryatek.ble.BlueToothConfig;
import com.Ryatek.ble.BlueToothPara;
import com.Ryatek.ble.BluetoothLeService;
import com.Ryatek.ble.GPSLocation;
import com.Ryatek.ble.Share;
import com.Ryatek.ble.wechatLogin;

import io.dcloud.DHInterface.IWebview;
import io.dcloud.DHInterface.StandardFeature;
import io.dcloud.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BluetoothPlugin extends StandardFeature {
	
	/**
	 * 定义成员变量
	 */
	private static final String TAG = "BLUETOOTHPLUGIN";
	/**
	 * Sent in place of the caller's address by cancelOfficalAccountBind, in the same colon-free
	 * form that setOfficalAccountBind produces.
	 */
	private static final String RYATEK_DEFAULT_MAC = "78A504698D10";
	BlueToothConfig mBlueToothConfig;
	GPSLocation gpslocation;
	IWebview mIWebview;
	/**
	 * Addresses already reported in the current scan, so each device is reported at most once
	 * until ble_scan clears the list.
	 */
	List<String> bleDeviceList;
	private WebSettings webSettings;
	/**
	 * 蓝牙交互
	 */
	public static final int CALIBRATE = 0;
	public static final int BINDOFFICAILACCOUNT = 1;
	public static final int CANCELOFFICAILACCOUNT = 2;
	/**
	 * Stays null until onServiceConnected runs, so connect and disconnect calls need init_ble's
	 * binding to have completed.
	 */
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Set by calibrate_ble_pm25 and the two account-bind methods just after they request a
	 * connection; the receiver reads it only when the discovery broadcast arrives.
	 */
	private String ATCmd;
	/**
	 * Decimal text stored by setIbeacon and parsed by the receiver once iBeacon services are
	 * discovered.
	 */
	private String major;
	private String minor;

	/**
	 * 定义内部类
	 */

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		// Fetches the service through its local binder and finishes the hosting activity when
		// initialize() fails, because every later Bluetooth call goes through this instance.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			Log.w(TAG, "start BluetoothLeService");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				mIWebview.getActivity().finish();
			}
			Log.w(TAG, "mBluetoothLeService is okay");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	/**
	 * Handles only three actions, even though the filter lists more: the others reach onReceive
	 * and are ignored.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.w("111", "BroadcastReceiver() action is " + action);
			// Pauses one second, then writes the pending AT command to the connected device.
			if ("action_gatt_services_discovered".equals(action)) {
				try {
					Thread.sleep(1000);
					mBluetoothLeService.writeValue(ATCmd);// ATCmd is dependent
															// on bluetooth
															// callback type,
															// its value can be
															// "AT+xxxxx" or
															// ""
				} catch (InterruptedException e) {						
					e.printStackTrace();
				}
			} else if ("action_data_over".equals(action)) {
				Log.d("test", "112345");
				// The device signalled the end of the exchange, so the page's calibrateCallback
				// gets code 1006 with a success object and the link is closed.
				Message msg = handler.obtainMessage();
				msg.what = 1006;
				msg.obj = "{success: \"success\"}";
				handler.sendMessage(msg);
				mBluetoothLeService.disconnect();
			} else if ("action_gatt_ibeacon_services_discovered".equals(action)) {
				/*
				 * ibeacon solution
				 */
				try {
					Thread.sleep(1000);
					// major must be decimal text. Empty or non-numeric major or minor drops the
					// connection without reporting success.
					// The value is written low byte first: 1000 gives {1000 % 256 = 232, 1000 /
					// 256 = 3}, logged as "-243" because byte is signed.
					int majornum = Integer.valueOf(major);// major mod 256 and devision
					byte[] majorbyte = new byte[2];
					majorbyte[0] = (byte) (majornum % 256);
					majorbyte[1] = (byte) (majornum / 256);
					Log.d("major", String.valueOf(majorbyte[0])
							+ String.valueOf(majorbyte[1]));
					mBluetoothLeService.writeMajor(majorbyte);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				} catch (NumberFormatException e) {
					mBluetoothLeService.disconnect();
					return;
				}
				// Minor is encoded like major. A bad minor disconnects after major has already
				// been written, with nothing reported to the page.
				try {
					Thread.sleep(1000);
					int minornum = Integer.valueOf(minor);// minor mod 256 and devision
					byte[] minorbyte = new byte[2];
					minorbyte[0] = (byte) (minornum % 256);
					minorbyte[1] = (byte) (minornum / 256);
					Log.d("minor", String.valueOf(minorbyte[0])
							+ String.valueOf(minorbyte[1]));
					mBluetoothLeService.writeMinor(minorbyte);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				} catch (NumberFormatException e) {
					mBluetoothLeService.disconnect();
					return;
				}
				mBluetoothLeService.disconnect();
				/*
				 * ibeacon solution over
				 */
				Log.d("test", "112345");
				// After both values are written, success is reported through the same 1006 code as
				// the AT-command path.
				Message msg = handler.obtainMessage();
				msg.what = 1006;
				msg.obj = "{success: \"success\"}";
				handler.sendMessage(msg);
				mBluetoothLeService.disconnect();
			}

		}
	};

	/**
	 * The no-argument Handler runs on the looper of the thread that creates the plugin. Receiver,
	 * scan, GPS and login callbacks hand results here, and each code maps to one page function:
	 * 1004 and 1008 scan data, 1005 location, 1006 command done, 1007 login. Other codes are
	 * ignored.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
            switch (msg.what) {
                case 1004:
                    /*
                     *  @function : get the BLE pm2.5 data
                     */
                    mIWebview.loadUrl("javascript:bledataCallBack(" + toJsArgument(msg.obj) + ")");
                    break;

                case 1005:
                    /*
                     * get gps information
                     */
                    mIWebview.loadUrl("javascript:gpsCallback(" + toJsArgument(msg.obj) + ")");
                    break;

                case 1006:
                    Log.w("111", "calibrate");
                    mIWebview.loadUrl("javascript:calibrateCallback(" + toJsArgument(msg.obj) + ")");
                    break;

                case 1007:
                    Log.w("111", "wechatcallback");
                    mIWebview.loadUrl("javascript:wechatCallback(" + toJsArgument(msg.obj) + ")");
                    break;

                case 1008:
                    Log.w("111", "calibrate");
                    mIWebview.loadUrl("javascript:calbledataCallBack(" + toJsArgument(msg.obj) + ")");
                    break;

                default:
                    break;
            }
		}
	};

	/**
	 * Makes a value safe to splice into a javascript: URL. Text is parsed with JSONTokener first,
	 * so "12" becomes the number 12 and is emitted as 12, while text that fails to parse is
	 * emitted as a quoted JSON string.
	 */
	private static String toJsArgument(Object obj) {
		Object value = obj;
		if (!(obj instanceof JSONObject) && !(obj instanceof JSONArray)) {
			try {
				value = new JSONTokener(String.valueOf(obj)).nextValue();
			} catch (JSONException e) {
				value = String.valueOf(obj);
			}
		}
		String json;
		if (value instanceof JSONObject || value instanceof JSONArray
				|| value instanceof Number || value instanceof Boolean) {
			json = String.valueOf(value);
		} else {
			json = JSONObject.quote(String.valueOf(value));
		}
		return json.replace("%", "\\u0025").replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}
	
    @Override
    public void onResume() {
            super.onResume();
            Log.w("test", "onResume test 11123");
    }

	/**
	 * 自定义的方法
	 */
	private void startBleService() {
		final Intent gattServiceIntent = new Intent(mIWebview.getContext(),BluetoothLeService.class);
		if (gattServiceIntent == null) {
			Log.d(TAG, "gattservice is null");
		}
		// Binding is asynchronous, and mBluetoothLeService is filled later by onServiceConnected.
		mIWebview.getContext().bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		// Registered together with the binding so that destroy can undo both.
		mIWebview.getContext().registerReceiver(mGattUpdateReceiver,
				makeGattUpdateIntentFilter());
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_gatt_connected");
		intentFilter.addAction("action_gatt_disconnected");
		intentFilter
				.addAction("action_gatt_services_discovered");
		intentFilter.addAction("action_data_ble_version");
		intentFilter.addAction("action_data_pm25");
		intentFilter.addAction("action_data_tehu");
		intentFilter.addAction("action_data_battery");
		intentFilter.addAction("action_data_over");
		intentFilter
				.addAction("action_gatt_ibeacon_services_discovered");
		return intentFilter;
	}

	/**
	 * Returns an object with osinfo ("android" followed by the release string) and device_mac.
	 * putOpt skips a null value, so device_mac is absent when no Wi-Fi info is available.
	 */
	public String init_ble(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "init_ble");
		mIWebview = pWebview;
		bleDeviceList = new ArrayList<String>();
		/**
		 * 初始化蓝牙并检查蓝牙状态
		 */
		mBlueToothConfig = new BlueToothConfig(mIWebview.getContext());
		mBlueToothConfig.checkBlueToothstatus();
		/**
		 * 开启BLE
		 */
		startBleService();
		/**
		 * 获取手机信息并返回
		 */
		String os = Build.VERSION.RELEASE;
		WifiManager wifiMgr = (WifiManager) pWebview.getContext().getSystemService(   
                Context.WIFI_SERVICE);   
		WifiInfo wifiInfo = (wifiMgr == null ? null : wifiMgr.getConnectionInfo());   
		String macString = (wifiInfo == null ? null : wifiInfo.getMacAddress());   
		Log.d(TAG, "os:" + os + " mac:" + macString);
		JSONObject retJSONObj = null;
		try {
			retJSONObj = new JSONObject();
			retJSONObj.putOpt("device_mac", macString);
			retJSONObj.putOpt("osinfo", ("android" + os));
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		return JSUtil.wrapJsVar(retJSONObj);
	}

	/**
	 * Loads the URL from argument 0 in a new JavaScript-enabled WebView, which is added as a child
	 * of the calling page's WebView.
	 */
	public String openAdv(IWebview pWebview, JSONArray array) {
		String addr = array.optString(0);
		WebView advView = new WebView(pWebview.getContext());
        webSettings = advView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 支持JavaScript
        advView.loadUrl(addr);
		pWebview.obtainWebview().addView(advView);
		return JSUtil.wrapJsVar("android", true);
	}

	/**
	 * Only sends a broadcast with the changeAdv action; it does not touch the view that openAdv
	 * added.
	 */
	public String removeAdv(IWebview pWebview, JSONArray array) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.changeAdv");
		intent.putExtra("msg", "hello receiver.");
		pWebview.getActivity().sendBroadcast(intent);
		return JSUtil.wrapJsVar("android", true);
	}

	/**
	 * Each location fix is posted as code 1005 with latitude and longitude strings. Scanning
	 * starts only when start_gps is called.
	 */
	public String init_gps(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "init gps");
		gpslocation = new GPSLocation(pWebview.getContext());
		gpslocation.setCallBack(new GPSLocation.ICallBack() {
			public void execute(String longitude, String latitude) {
				JSONObject retJSONObj = new JSONObject();
				try {
					retJSONObj.putOpt("latitude", latitude);
					retJSONObj.putOpt("longitude", longitude);
				} catch (JSONException e) {					
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 1005;
				msg.obj = retJSONObj;
				handler.sendMessage(msg);
			}
		});
		return JSUtil.wrapJsVar("android", true);
	}

	/**
	 * Requires init_gps to have created gpslocation.
	 */
	public String start_gps(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "startScan");
		gpslocation.startScan();
		return JSUtil.wrapJsVar("android", true);
	}

	public String jsLog(IWebview pWebview, JSONArray array) {
		Log.d(TAG, array.optString(0));
		return JSUtil.wrapJsVar("android", true);
	}

	public String getplatform(IWebview pWebview, JSONArray array) {
		return JSUtil.wrapJsVar("android", true);
	}

	/**
	 * Uses the webview and fields set by init_ble and init_gps rather than pWebview, so both must
	 * have run first.
	 */
	public String destroy(IWebview pWebview, JSONArray array) {
		mIWebview.getContext().unbindService(mServiceConnection);
		mIWebview.getContext().unregisterReceiver(mGattUpdateReceiver);
		gpslocation.destroy();
		return JSUtil.wrapJsVar("android", true);
	}

	public String share(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "share function");
		Share mShare = new Share(pWebview.getContext());
		mShare.SharePic(pWebview.obtainWebview());
		return JSUtil.wrapJsVar("android", true);
	}

	/**
	 * Arguments are major, minor and the beacon's address. Connection mode 1 is used here, while
	 * the AT-command methods pass 2.
	 */
	public String setIbeacon(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "setIbeacon function");
		/*
		 * major(0), minor(1), macString(2), beacon's mac address
		 */
		this.major = array.optString(0);
		this.minor = array.optString(1);
		String macString = array.optString(2);
		Log.d(TAG, "major:" + major + " minor:" + minor + " mac:" + macString);
		mBluetoothLeService.connect(macString, 1);
		return JSUtil.wrapJsVar("android", true);
	}

	public String calibrate_ble_pm25(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "calibrate_ble_pm25:" + array.optString(1));
		String macString = array.optString(0);
		String dataString = array.optString(1);
		// Single characters are zero-padded: "5" gives "AT+MDAT1[05]", "12" gives "AT+MDAT1[12]",
		// and an empty argument gives "AT+MDAT1[]".
		if (dataString.length() == 1) {// calibrate the pm2.5 number
			dataString = "0" + dataString;
		}
		Log.d(TAG, macString);
		mBluetoothLeService.connect(macString, 2);
		this.ATCmd = "AT+MDAT1[" + dataString + "]";
		Log.d(TAG, this.ATCmd);
		return JSUtil.wrapJsVar("android", true);
	}

	public String disconnect(IWebview pWebview, JSONArray array) {
		mBluetoothLeService.disconnect();
		return JSUtil.wrapJsVar("android", true);
	}

	/**
	 * Connects to the address in argument 0 and queues the argument 1 address with its colons
	 * removed, so "AA:BB:CC:DD:EE:FF" becomes "AT+MAC[AABBCCDDEEFF]".
	 */
	public String setOfficalAccountBind(IWebview pWebview, JSONArray array) {
		String default_macString = array.optString(0);
		String true_macString = array.optString(1);
		true_macString = true_macString.replaceAll(":", "");
		Log.d(TAG, "true_mac:" + true_macString);
		mBluetoothLeService.connect(default_macString, 2);
		this.ATCmd = "AT+MAC[" + true_macString + "]";
		return JSUtil.wrapJsVar("android", true);
	}

	/**
	 * Argument 1 is only logged. The command always carries RYATEK_DEFAULT_MAC, sent to the
	 * address in argument 0.
	 */
	public String cancelOfficalAccountBind(IWebview pWebview, JSONArray array) {
		Log.d("test", "cancelofficalaccountbind");
		String default_macString = array.optString(0);
		String true_macString = array.optString(1);
		Log.d("test", true_macString);
		mBluetoothLeService.connect(default_macString, 2);
		this.ATCmd = "AT+MAC[" + RYATEK_DEFAULT_MAC + "]";
		return JSUtil.wrapJsVar("android", true);
	}

	/**
	 * Argument 0 picks the parse mode: "airsync", in any case, gives 2 and anything else gives 1.
	 * Argument 1 picks the callback: "calibrate" routes results to code 1008, anything else to
	 * 1004.
	 */
	public String ble_scan(IWebview pWebview, JSONArray array) {
		final String searchmode = array.optString(0);
		final String pageString = array.optString(1);
		Log.d("special", searchmode + " " + pageString);
		bleDeviceList.clear();
		mBlueToothConfig.setCallBack(new BlueToothConfig.ICallBack() {
			public void execute(BluetoothDevice device, int rssi, byte[] scanRecord) {
				Log.d(TAG, BlueToothConfig.bytesToString(scanRecord,
						scanRecord.length));
				// Scan callbacks repeat for the same device, so only the first sighting per scan
				// is parsed and reported.
				if (!bleDeviceList.contains(device.getAddress())) {
					bleDeviceList.add(device.getAddress());
					try {
						JSONObject retJSONObj = new JSONObject();
						retJSONObj.putOpt("DeviceAddr", device.getAddress());
						retJSONObj.putOpt("RSSI", rssi);
						retJSONObj.putOpt("scanRecord",Base64.encodeToString(scanRecord, Base64.DEFAULT));
						BlueToothPara mBlueToothPara = new BlueToothPara(device.getAddress());
						if (searchmode.equalsIgnoreCase("airsync")) {
							mBlueToothPara.SetSearchMode(2);
						} else {
							mBlueToothPara.SetSearchMode(1);
						}						
						// Records that putdata rejects are only logged, and the page hears nothing
						// about them.
						if (mBlueToothPara.putdata(scanRecord)) {		
							Message msg = handler.obtainMessage();
							Log.d(TAG, searchmode + " " + pageString);
							if(pageString.equals("calibrate")){
								msg.what = 1008;
							}else {
								msg.what = 1004;
							}
							msg.obj = mBlueToothPara.blejson();
							handler.sendMessage(msg);
						} else {
							Log.d(TAG, "scanRecord is wrong format");
						}
					} catch (JSONException e) {						
						e.printStackTrace();
					}
				}
			}
		});
		mBlueToothConfig.startBleScan();
		return JSUtil.wrapJsVar("success", true);
	}

	public String stopBleScan(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "stopBleScan function");
		mBlueToothConfig.stopBleScan();
		return JSUtil.wrapJsVar("success", true);
	}

	/**
	 * Same behaviour as jsLog: argument 0 goes to the debug log.
	 */
	public String Log(IWebview pWebview, JSONArray array) {
		Log.d(TAG, array.optString(0));
		return JSUtil.wrapJsVar("android", true);
	}

	/**
	 * Only passes argument 1 back to the JavaScript callback whose id is argument 0, with OK
	 * status. Nothing in it closes the app.
	 */
	public void closeApp(IWebview pWebview, JSONArray array) {

		String CallBackID = array.optString(0);
		String value = array.optString(1);
		JSUtil.execCallback(pWebview, CallBackID, value,
				JSUtil.OK, false);

	}
	
	/**
	 * The login result string is posted as code 1007, and toJsArgument turns it into a JSON value
	 * when it parses as one.
	 */
	public String wechat_login(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "enter the wechatlogin function");
		wechatLogin wl = new wechatLogin(pWebview.getContext());
		wl.setCallBack(new wechatLogin.ICallBack() {
			public void execute(String json) {
				/*
				 * msg.what = 1007 is the wechat login callback 
				 */
				Message msg = handler.obtainMessage();
				msg.what = 1007;
				msg.obj = json;
				handler.sendMessage(msg);
				Log.d("test", "step2");
			}
		});
		/*
		 * get the wechat authorization for login
		 */
		wl.startLogin();
		Log.d("test", "step2");
		return JSUtil.wrapJsVar("android", true);
	}
	
	/**
	 * Same 1007 callback as wechat_login, but it calls start() instead of startLogin().
	 */
	public String wechat_init(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "enter the wechat_init function");
		wechatLogin wl = new wechatLogin(pWebview.getContext());
		wl.setCallBack(new wechatLogin.ICallBack() {
			public void execute(String json) {
				/*
				 * msg.what = 1007 is the wechat login callback 
				 */
				Message msg = handler.obtainMessage();
				msg.what = 1007;
				msg.obj = json;
				handler.sendMessage(msg);
				Log.d("test", "step2");
			}
		});
		wl.start();
		return JSUtil.wrapJsVar("android", true);
	}
	
	public String cancel_login(IWebview pWebview, JSONArray array) {
		Log.d(TAG, "enter the cancel_login function");
		// A new instance is created just to call cancelLogin; it shares nothing with the instances
		// made by the two methods above.
		wechatLogin wl = new wechatLogin(pWebview.getContext());
		wl.cancelLogin();
		return JSUtil.wrapJsVar("android", true);
	}
	/*
	 * convert hexstring to string
	 */
	public static String hexStr2Str(String hexStr) {
		// Turns each pair of uppercase hex digits into one byte and decodes the bytes with the
		// platform charset, so "4142" gives bytes 65 and 66, which decode to "AB". An odd trailing
		// digit is dropped by the length / 2.
		String str = "0123456789ABCDEF";
		char[] hexs = hexStr.toCharArray();
		byte[] bytes = new byte[hexStr.length() / 2];
		int n;
		for (int i = 0; i < bytes.length; i++) {
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			bytes[i] = (byte) (n & 0xff);
		}
		return new String(bytes);
	}
}
