/*
 * Robolectric harness that runs the plug-in the way the H5+ runtime would and plays the PM2.5
 * sensor. start builds an activity whose content is a WebView, grants permissions, routes binding
 * to a real BluetoothLeService, and instantiates the plug-in class that the properties file
 * registers. play treats advertise, location and wechat lines as simulated events and any other
 * first word as a plug-in method. After each line, play drains the main looper and gathers started
 * activities and new broadcasts into out.
 */
package com.example.H5PlusPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.Ryatek.ble.BlueToothConfig;
import com.Ryatek.ble.BluetoothLeService;
import com.example.H5PlusPlugin.wxapi.WXEntryActivity;

import io.dcloud.DHInterface.IWebview;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Example host: does the H5+ runtime's part for the plug-in that dcloud_properties.xml registers,
 * and plays the PM2.5 sensor. Run: mvn -q test -Dtest=PluginHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
	Application app;
	Activity activity;
	WebView webView;
	BluetoothAdapter adapter;
	/**
	 * Loaded by reflection, so play finds its methods by name.
	 */
	Object plugin;
	// what the last line gave: returns, javascript: URLs, the sensor's writes, intents
	List<String> out = new ArrayList<>();
	/**
	 * Counts the app's broadcasts already reported; Robolectric keeps every broadcast, so play
	 * adds only the newer ones.
	 */
	int broadcasts;

	/**
	 * The page handed to each two-argument plug-in call; loadUrl records the URL in out before
	 * loading it.
	 */
	IWebview page = new IWebview() {
		public Context getContext() {
			return activity;
		}

		public Activity getActivity() {
			return activity;
		}

		public WebView obtainWebview() {
			return webView;
		}

		public void loadUrl(String url) {
			out.add(url);
			webView.loadUrl(url);
		}
	};

	@Before
	public void start() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		webView = new WebView(activity);
		activity.setContentView(webView);
		// Runs the pending layout so the WebView gets measured.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		// Robolectric's WebView takes no frame from layout: give it the size it measured
		webView.setRight(webView.getMeasuredWidth());
		webView.setBottom(webView.getMeasuredHeight());
		app = activity.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		// Binding to BluetoothLeService then yields the binder of a service created through its
		// lifecycle, so getService works.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		Matcher m = Pattern.compile("name=\"BluetoothPlugin\" value=\"([^\"]+)\"").matcher(
				Files.readString(Paths.get("src/main/assets/data/dcloud_properties.xml")));
		// find must succeed, or group throws IllegalStateException.
		m.find();
		// The plug-in class needs a public no-argument constructor.
		plugin = Class.forName(m.group(1)).getDeclaredConstructor().newInstance();
	}

	@Test
	public void run() throws Exception {
		// The default script is examples/calls.txt; blank lines and lines starting with # are
		// skipped.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				System.out.println("> " + line);
				play(line);
				out.forEach(s -> System.out.println("  " + s));
			}
		}
	}

	/** Plays one line of a calls file; out holds what it gave. */
	void play(String line) throws Exception {
		out.clear();
		// w keeps the arguments after the first word whole, since the JSON may hold spaces; a
		// splits every word for event lines.
		String[] w = line.trim().split(" +", 2);
		String[] a = line.trim().split(" +");
		if (w[0].equals("advertise")) {
			BluetoothDevice device = adapter.getRemoteDevice(a[1]);
			// Set at each advertise, so only addresses that have advertised connect to the
			// simulated sensor.
			shadowOf(device).setGattConnectionInterceptor(gatt -> sensor(a[1], gatt));
			// Each registered scan callback gets the record, and none does when no scan runs; a[2]
			// is the signal strength and a[3] the hex record.
			for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
				scan.onLeScan(device, Integer.parseInt(a[2]), HexFormat.of().parseHex(a[3]));
			}
		} else if (w[0].equals("location")) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(a[1]));
			fix.setLongitude(Double.parseDouble(a[2]));
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		} else if (w[0].equals("wechat")) {
			// errCode and an optional code go into the answer intent; setup runs onCreate, which
			// hands the answer over.
			Intent answer = new Intent(app, WXEntryActivity.class)
					.putExtra("errCode", Integer.parseInt(a[1]));
			Robolectric.buildActivity(WXEntryActivity.class,
					a.length > 2 ? answer.putExtra("code", a[2]) : answer).setup();
		} else {
			// Every public method with that name is called. Two-parameter methods get the page and
			// the JSON array; others get only its first element, so ["x"] passes "x".
			for (Method method : plugin.getClass().getMethods()) {
				if (method.getName().equals(w[0])) {
					JSONArray args = new JSONArray(w.length > 1 ? w[1] : "[]");
					Object ret = method.getParameterCount() == 2 ? method.invoke(plugin, page, args)
							: method.invoke(plugin, args.get(0));
					if (ret != null) {
						out.add("return " + ret);
					}
				}
			}
		}
		// Runs the tasks the line posted to the main thread, such as the connect posted by sensor.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			// Set for a chooser, whose wrapped intent and extras are printed too.
			Intent target = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
			out.add("start " + i + (target == null ? "" : " of " + target + " " + target.getExtras()));
			// the user turns Bluetooth on when asked
			if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction())) {
				adapter.enable();
			}
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++) {
			out.add("broadcast " + sent.get(broadcasts));
		}
	}

	/** The sensor accepts the connection, offers its services and acknowledges each write. */
	void sensor(String address, BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		// The service's own callback, which the wrapper below still calls after logging.
		BluetoothGattCallback client = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				client.onConnectionStateChange(g, status, state);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				client.onServicesDiscovered(g, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				UUID uuid = c.getUuid();
				// Command writes are printed as text, and major and minor as hex of their first
				// two bytes, for example E803.
				out.add("sensor " + address + " got " + (uuid.equals(BluetoothLeService.UUID_COMMAND)
						? new String(c.getValue())
						: (uuid.equals(BluetoothLeService.UUID_MAJOR) ? "major " : "minor ")
								+ BlueToothConfig.bytesToString(c.getValue(), 2)));
				client.onCharacteristicWrite(g, c, status);
			}
		});
		// Offers both services that BluetoothLeService writes to, with writable characteristics,
		// so discovery finds them.
		shadow.addDiscoverableService(service(BluetoothLeService.UUID_COMMAND_SERVICE,
				BluetoothLeService.UUID_COMMAND));
		shadow.addDiscoverableService(service(BluetoothLeService.UUID_IBEACON_SERVICE,
				BluetoothLeService.UUID_MAJOR, BluetoothLeService.UUID_MINOR));
		// Posted, so it runs on the next looper idle, after connectGatt has returned and the
		// service has stored the connection.
		new Handler(Looper.getMainLooper()).post(gatt::connect);
	}

	static BluetoothGattService service(UUID uuid, UUID... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID c : characteristics) {
			service.addCharacteristic(new BluetoothGattCharacteristic(c,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		return service;
	}
}
