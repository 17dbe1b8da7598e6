/*
 * Robolectric tests of the plug-in, run through PluginHost. Each test plays script lines, which
 * are either plug-in calls or simulated advertisements, positions and WeChat answers, and compares
 * everything that one line produced, joined by newlines.
 */
package com.example.H5PlusPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.net.Uri;
import android.webkit.WebView;

import com.Ryatek.ble.BlueToothPara;

import java.io.File;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
	static final String SENSOR = "C4:BE:84:00:00:01";
	static final String DONE = "calibrateCallback({\"success\":\"success\"})";
	PluginHost host = new PluginHost();

	/** The sensor advertises once before the page starts: init_ble's output stays in host.out. */
	@Before
	public void start() throws Exception {
		host.start();
		// No scan is running yet, so this line only installs the simulated sensor for SENSOR's
		// connections; the record 00 is never parsed.
		play("advertise " + SENSOR + " -60 00");
		play("init_ble");
	}

	String play(String line) throws Exception {
		host.play(line);
		return String.join("\n", host.out);
	}

	@Test
	public void initBleAsksForBluetoothAndBindsTheService() {
		// The first output is init_ble's page call with the system info; the second is the
		// enable-Bluetooth request, since the adapter starts off.
		assertTrue(host.out.get(0).endsWith("\"osinfo\":\"android15\"}"));
		assertTrue(host.out.get(1).contains("act=android.bluetooth.adapter.action.REQUEST_ENABLE"));
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
	}

	@Test
	public void scanReportsEachSensorOncePerScan() throws Exception {
		// Manufacturer data 52 52 0C 01 F6 4B 19 gives PM2.5 0x010C = 268, temperature byte F6 =
		// -10, humidity 0x4B = 75 and battery 0x19 = 25.
		String record = "02010608FF52520C01F64B19";
		play("ble_scan [\"normal\", \"index\"]");
		assertEquals("javascript:bledataCallBack({\"DeviceAddr\":\"" + SENSOR
				+ "\",\"pm25\":268,\"temperature\":-10,\"humidity\":75,\"battery\":25})",
				play("advertise " + SENSOR + " -60 " + record));
		// The same sensor seen again in the same scan produces nothing.
		assertEquals("", play("advertise " + SENSOR + " -60 " + record));
		// This record has only the AirSync service and no manufacturer data, so normal mode
		// rejects it.
		assertEquals("", play("advertise C4:BE:84:00:00:02 -60 0201060303E7FE"));
		play("stopBleScan");
		// After stopBleScan no scan callback is registered, so nothing reaches the page.
		assertEquals("", play("advertise C4:BE:84:00:00:03 -60 " + record));
		play("ble_scan [\"AirSync\", \"calibrate\"]");
		// A new scan reports SENSOR again; in AirSync mode the last six of its eight manufacturer
		// bytes become the MAC.
		assertEquals("javascript:calbledataCallBack({\"DeviceAddr\":\"" + SENSOR + "\",\"mac\":\"78A504698D10\"})",
				play("advertise " + SENSOR + " -60 0201060303E7FE09FF525278A504698D10"));
	}

	static boolean accepts(int mode, String record) {
		BlueToothPara para = new BlueToothPara(SENSOR);
		para.SetSearchMode(mode);
		return para.putdata(HexFormat.of().parseHex(record));
	}

	@Test
	public void advertisementsMissingTheirPartsAreRejected() {
		// Length 06 leaves only five manufacturer bytes, fewer than the seven that mode 1 needs.
		assertFalse(accepts(1, "02010606FF52522300190000"));
		// Length 09 at index 3 ends at index 12, which the 12-byte record lacks, so the record
		// counts as truncated.
		assertFalse(accepts(1, "02010609FF525223001A2D50"));
		// Mode 2 is rejected when no service list names 0xFEE7.
		assertFalse(accepts(2, "02010609FF525278A504698D10"));
		// The incomplete list (type 02) holds AAAA then E7FE; it is read two bytes at a time, so
		// the second pair sets airsync.
		assertTrue(accepts(2, "0201060502AAAAE7FE09FF525278A504698D10"));
	}

	@Test
	public void calibrateWritesTheValueThenReportsAndDisconnects() throws Exception {
		String out = play("calibrate_ble_pm25 [\"" + SENSOR + "\", \"5\"]");
		// The value 5 is written padded to two digits, and the page is answered before the
		// disconnect broadcast.
		assertTrue(out.contains("got AT+MDAT1[05]\njavascript:" + DONE));
		assertTrue(out.endsWith("act=action_gatt_disconnected }"));
		assertTrue(play("calibrate_ble_pm25 [\"" + SENSOR + "\", \"15\"]").contains("got AT+MDAT1[15]"));
	}

	@Test
	public void bindWritesTheMacWithoutColons() throws Exception {
		String out = play("setOfficalAccountBind [\"" + SENSOR + "\", \"AA:BB:CC:DD:EE:FF\"]");
		assertTrue(out.contains("got AT+MAC[AABBCCDDEEFF]\njavascript:" + DONE));
	}

	@Test
	public void cancelBindWritesTheDefaultMac() throws Exception {
		String out = play("cancelOfficalAccountBind [\"" + SENSOR + "\", \"AA:BB:CC:DD:EE:FF\"]");
		// Whatever MAC is given, cancelling writes 78A504698D10.
		assertTrue(out.contains("got AT+MAC[78A504698D10]\njavascript:" + DONE));
	}

	@Test
	public void setIbeaconWritesMajorAndMinorLowByteFirst() throws Exception {
		// 1000 = 0x03E8 is sent as E8 03, and 300 = 0x012C as 2C 01.
		String out = play("setIbeacon [\"1000\", \"300\", \"" + SENSOR + "\"]");
		assertTrue(out.contains("got major E803\nsensor " + SENSOR + " got minor 2C01\njavascript:" + DONE));
		assertTrue(out.endsWith("act=action_gatt_disconnected }"));
		// An empty major writes nothing and leaves the page unanswered, yet the connection is
		// still dropped.
		out = play("setIbeacon [\"\", \"300\", \"" + SENSOR + "\"]");
		assertFalse(out.contains("got") || out.contains(DONE));
		assertTrue(out.endsWith("act=action_gatt_disconnected }"));
	}

	@Test
	public void disconnectDropsAConnectionThatFoundNoServices() throws Exception {
		// This address never advertised, so no simulated sensor answers and no services are found;
		// the test opens the connection itself.
		String address = "C4:BE:84:00:00:09";
		play("calibrate_ble_pm25 [\"" + address + "\", \"5\"]");
		BluetoothGatt gatt = shadowOf(host.adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
		gatt.connect();
		assertTrue(play("disconnect").endsWith("broadcast Intent { act=action_gatt_disconnected }"));
		assertFalse(shadowOf(gatt).isConnected());
	}

	@Test
	public void fixesReachThePageUntilDestroy() throws Exception {
		play("init_gps");
		play("start_gps");
		assertEquals("javascript:gpsCallback({\"latitude\":\"31.5\",\"longitude\":\"121.25\"})",
				play("location 31.5 121.25"));
		// The values pass through String.valueOf of a double, so 32 becomes "32.0".
		assertEquals("javascript:gpsCallback({\"latitude\":\"32.0\",\"longitude\":\"121.0\"})",
				play("location 32 121"));
		play("destroy");
		// After destroy, positions no longer reach the page, and the service and every receiver
		// are released.
		assertEquals("", play("location 33 122"));
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void openAdvAddsAJavaScriptWebViewLoadingTheUrl() throws Exception {
		play("openAdv [\"https://example.com/adv.html\"]");
		WebView adv = (WebView) host.webView.getChildAt(0);
		assertTrue(adv.getSettings().getJavaScriptEnabled());
		assertEquals("https://example.com/adv.html", shadowOf(adv).getLastLoadedUrl());
	}

	@Test
	public void removeAdvBroadcasts() throws Exception {
		assertTrue(play("removeAdv").endsWith("broadcast Intent { act=android.intent.action.changeAdv (has extras) }"));
	}

	@Test
	public void shareOpensTheChooserWithAPictureOfThePage() throws Exception {
		String out = play("share");
		File png = new File(host.app.getExternalCacheDir(), "share.png");
		assertTrue(png.length() > 0);
		assertTrue(out.contains("act=android.intent.action.CHOOSER"));
		assertTrue(out.contains("act=android.intent.action.SEND typ=image/png"));
		assertTrue(out.endsWith("STREAM=" + Uri.fromFile(png) + "}]"));
	}

	@Test
	public void closeAppAnswersTheCallback() throws Exception {
		// Status 1 is JSUtil.OK; keepCallback false ends the page's callback.
		assertEquals("javascript:plus.bridge.callbackFromNative(\"cb1\",{\"status\":1,\"message\":\"bye\",\"keepCallback\":false})",
				play("closeApp [\"cb1\", \"bye\"]"));
	}

	@Test
	public void jsLogAndLogWriteTheText() throws Exception {
		play("jsLog [\"one\"]");
		play("Log [\"two\"]");
		String log = ShadowLog.getLogsForTag("BLUETOOTHPLUGIN").toString();
		assertTrue(log.contains("msg='one'") && log.contains("msg='two'"));
	}

	@Test
	public void getplatformIsAndroid() throws Exception {
		assertEquals("return \"android\"", play("getplatform"));
	}

	@Test
	public void hexStr2StrDecodes() {
		// Each pair of hex digits is one character: 41 42 43 gives ABC.
		assertEquals("ABC", BluetoothPlugin.hexStr2Str("414243"));
	}

	@Test
	public void wechatInitLetsAnAnswerReachThePage() throws Exception {
		play("wechat_init");
		assertEquals("javascript:wechatCallback({\"errCode\":0,\"code\":\"C1\"})", play("wechat 0 C1"));
	}

	@Test
	public void wechatLoginFailsAtOnceWithoutWechat() throws Exception {
		// sendReq fails here, so the answer with errCode -3 (ERR_SENT_FAILED) comes at once, after
		// the call's return value; the callback stays set, so a later answer still arrives.
		assertEquals("return \"android\"\njavascript:wechatCallback({\"errCode\":-3})", play("wechat_login"));
		assertEquals("javascript:wechatCallback({\"errCode\":0,\"code\":\"C2\"})", play("wechat 0 C2"));
	}

	@Test
	public void cancelLoginStopsAnswers() throws Exception {
		play("wechat_login");
		play("cancel_login");
		// cancel_login clears the callback, so this answer is dropped.
		assertEquals("", play("wechat 0 C3"));
	}
}
