/*
 * Exercises the device list screen in each of its ways to find plugs. These are a Bluetooth LE
 * scan, a UDP link to a gateway reached over Wi-Fi, the same gateway through a P2P tunnel, and
 * plugs saved from earlier history downloads. The Wi-Fi tests point the Wi-Fi DHCP info at
 * loopback and run a Gateway on the meter port. Because replies arrive on other threads, they poll
 * the list while idling the main looper. The mode flags on DeviceScanActivity are static and carry
 * over between tests, so bleMode restores BLE mode after each test.
 */
package com.callefen.android.smartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.callefen.android.floodmesh.IotActivity;
import com.callefen.android.floodmesh.P2PTunnelActivity;
import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.charts.LineChartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import gateway.Gateway;
import utils.ConnectMeterOperation;
import utils.ConnectOperation;
import utils.ConnectOperationTest;
import utils.SupportTools;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@After
	public void bleMode() {
		// mBleMode is static and would otherwise leave the next test in Wi-Fi mode.
		DeviceScanActivity.mBleMode = true;
	}

	// The broadcast address from 127.0.0.1/255.0.0.0 reaches the gateway stand-in.
	private void wifiMode() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// Switches the scan screen away from BLE before the screen is created, so it starts in
		// Wi-Fi mode.
		DeviceScanActivity.mBleMode = false;
	}

	@Test
	public void bleScanResultIsListedAndOpensTheControlScreen() {
		// The scan and the connect need these permissions granted before the screen starts.
		shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		DeviceScanActivity activity = Robolectric.setupActivity(DeviceScanActivity.class);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan));

		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Plug");
		// Each callback the scan registered receives one result, as the adapter would deliver it.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(device, -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		// Each list item reads as the name, a newline, then the address.
		assertEquals("Plug\n00:11:22:33:44:55", list.getAdapter().getItem(0));

		list.performItemClick(null, 0, 0);
		// Choosing a plug stops the scan, which removes its callback.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceControlActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Plug", intent.getStringExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME));
		assertEquals("00:11:22:33:44:55", intent.getStringExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS));
	}

	@Test
	public void gatewayMeterListIsShownAndOpensAPlug() throws Exception {
		wifiMode();
		try (Gateway gateway = Gateway.start(ConnectMeterOperation.SERVER_PORT)) {
			// The Wi-Fi mesh screen's link to the gateway holds the UDP port that the plug list needs.
			ConnectOperation.connectGateway();
			// The mesh link is confirmed up before the scan screen takes the port.
			assertTrue(IotActivity.mConnectedGw);
			DeviceScanActivity activity = Robolectric.setupActivity(DeviceScanActivity.class);
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan));
			ListView list = (ListView) activity.findViewById(R.id.device_list);
			// Polls up to 100 × 100 ms, about ten seconds, until both plugs the gateway reports
			// are listed.
			for (int i = 0; i < 100 && list.getCount() < 2; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The scan took over the port, so the mesh screen's link is now marked down.
			assertFalse(IotActivity.mConnectedGw);
			assertEquals("Desk lamp\n00:1A:7D:DA:71:01", list.getAdapter().getItem(0));
			assertEquals("Heater\n00:1A:7D:DA:71:02", list.getAdapter().getItem(1));

			list.performItemClick(null, 1, 1);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(MeterControlActivity.class.getName(), intent.getComponent().getClassName());
			MeterControlActivity plug = Robolectric.buildActivity(MeterControlActivity.class, intent).setup().get();
			assertFalse(plug.isFinishing());
			// The plug's name from the list becomes the control screen's title.
			assertEquals("Heater", plug.getActionBar().getTitle());
			// The week of history comes from the gateway, then its progress closes on the history screen.
			plug.onClickHistoryDataSelection(null);
			// The history count is already stored when the click returns; only the opening of the
			// selection screen is polled for below.
			assertEquals(168, PlugBleWifiCommon.mTempDataStore.getInt(PlugBleWifiCommon.PM_HISTORY_RECORD_COUNTS, 0));
			for (int i = 0; i < 100 && shadowOf(plug).peekNextStartedActivity() == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(HistoryDataSelectionActivity.class.getName(),
					shadowOf(plug).getNextStartedActivity().getComponent().getClassName());

			// The gateway has lost the plug: the live view closes and shows no reading.
			ConnectMeterOperation.connectSelectedMeter("00:00:00:00:00:00");
			plug.onClickRealView(null);
			// paused as the system pauses a finishing screen
			RealViewActivity real = Robolectric.buildActivity(RealViewActivity.class,
					shadowOf(plug).getNextStartedActivity()).setup().pause().get();
			// The live screen finishes itself, and its voltage field stays empty.
			assertTrue(real.isFinishing());
			assertEquals("", ((TextView) real.findViewById(R.id.voltageText)).getText().toString());

			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_stop));
			// Waits up to five seconds for the UDP socket to be released after Stop.
			for (int i = 0; i < 50 && ConnectMeterOperation.mSocketUdp != null; i++)
				Thread.sleep(100);
			assertFalse(DeviceScanActivity.mConnectedGw);
			// Stop also empties the plug list.
			assertEquals(0, list.getCount());
		}
	}

	@Test
	public void tunnelReachesTheGatewayMeterList() throws Exception {
		wifiMode();
		try (Gateway gateway = Gateway.start(ConnectMeterOperation.SERVER_PORT)) {
			DeviceScanActivity activity = Robolectric.setupActivity(DeviceScanActivity.class);
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_p2p));
			// The tunnel screen is started for a result. The test connects it itself, then hands
			// RESULT_OK back to the scan screen.
			ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
			P2PTunnelActivity tunnel = Robolectric.buildActivity(P2PTunnelActivity.class, forResult.intent).setup().get();
			assertEquals(Activity.RESULT_OK, ConnectOperationTest.connectTunnel(tunnel));

			// Delivering RESULT_OK is what puts the scan screen into P2P mode.
			shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);
			assertTrue(DeviceScanActivity.mP2PMode);
			ListView list = (ListView) activity.findViewById(R.id.device_list);
			for (int i = 0; i < 100 && list.getCount() < 2; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Heater\n00:1A:7D:DA:71:02", list.getAdapter().getItem(1));

			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_stop));
			// mP2PMode is cleared after Stop outside the test thread, so the test polls for it.
			for (int i = 0; i < 50 && DeviceScanActivity.mP2PMode; i++)
				Thread.sleep(100);
			assertFalse(DeviceScanActivity.mConnectedGw);
		}
	}

	@Test
	public void savedPlugOpensItsHistoryOffline() {
		// A finished download saves the plug's history and the plug itself.
		SharedPreferences temp = mApp.getSharedPreferences("TEMP_DATA_STORE", Context.MODE_PRIVATE);
		temp.edit().putFloat("PMHistory 0", 5).putFloat("PMHistory 1", 7).commit();
		// saveCurrentData is called with the plug's record count, address and name in these static
		// fields.
		PlugBleWifiCommon.mTotalCounts = 2;
		PlugBleWifiCommon.mDeviceAddress = "AA:BB:CC:DD:EE:FF";
		PlugBleWifiCommon.mDeviceName = "Desk";
		SupportTools.saveCurrentData();
		// Another plug's history has replaced it since.
		temp.edit().putFloat("PMHistory 1", 99).putInt("PMHistoryCounts ", 1).commit();

		// The saved list is filled when the screen is created, so no menu action is needed.
		DeviceScanActivity activity = Robolectric.setupActivity(DeviceScanActivity.class);
		ListView saved = (ListView) activity.findViewById(R.id.saved_list);
		assertEquals("Desk\nAA:BB:CC:DD:EE:FF", saved.getAdapter().getItem(0));
		saved.performItemClick(null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The history screen is told to show saved data rather than start a fresh download.
		assertTrue(intent.getBooleanExtra("SHOW_OLD_DATA", false));

		HistoryDataSelectionActivity history = Robolectric.buildActivity(HistoryDataSelectionActivity.class, intent)
				.setup().get();
		// Opening the chart restores the saved copy into the temporary store: the count goes back
		// from 1 to 2, and record 1 from 99 to 7.
		history.onClickWeekLineChartView(null);
		intent = shadowOf(history).getNextStartedActivity();
		assertEquals(LineChartActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, temp.getInt("PMHistoryCounts ", 0));
		assertEquals(7f, temp.getFloat("PMHistory 1", 0), 0f);
		// Building the chart checks that it opens on the restored data without throwing.
		Robolectric.buildActivity(LineChartActivity.class, intent).setup();
	}
}
