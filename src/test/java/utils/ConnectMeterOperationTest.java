/*
 * Robolectric tests of how ConnectMeterOperation handles the gateway's replies over the P2P
 * tunnel: a malformed meter list, record counts it refuses, and disconnect or rejection replies.
 * @Before fakes Wi‑Fi DHCP info, hands PlugBleWifiCommon its stores and turns P2P mode on. Each
 * test then calls serve() with its replies in order before making any call, since every request
 * opens a new connection that takes the next reply. @After turns the mode off and closes the
 * server so the next test can bind the port.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.callefen.android.smartplug.DeviceScanActivity;
import com.callefen.android.smartplug.MeterControlActivity;
import com.callefen.android.smartplug.PlugBleWifiCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The reply rules of ConnectMeterOperation, with replies a test gateway crafts. It answers in P2P
 * mode, on the tunnel's local TCP port, one reply a connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectMeterOperationTest {
	/**
	 * Bound by serve(); every test calls it, since close() closes this without a null check.
	 */
	private ServerSocket mServer;

	@Before
	public void tunnelMode() {
		Context app = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		PlugBleWifiCommon.mTempDataStore = app.getSharedPreferences("TEMP_DATA_STORE", Context.MODE_PRIVATE);
		// The per-plug store, named after the address that meterList's six address bytes form.
		PlugBleWifiCommon.mDeviceSetting = app.getSharedPreferences("11:12:13:14:15:16", Context.MODE_PRIVATE);
		// P2P mode makes ConnectMeterOperation connect over TCP to CLIENT_PORT, where serve()
		// listens.
		DeviceScanActivity.mP2PMode = true;
	}

	@After
	public void close() throws IOException {
		DeviceScanActivity.mP2PMode = false;
		// Static and set by connectGateway, so it is cleared for the next test.
		DeviceScanActivity.mConnectedGw = false;
		mServer.close();
	}

	@Test
	public void malformedMeterListIsDropped() throws Exception {
		// Two meters announced, but the second entry's size byte is 0.
		serve(meterList(2, "Desk"));
		ConnectMeterOperation.connectGateway();
		// The whole list is refused: no connection flag, and no names or addresses kept.
		assertFalse(DeviceScanActivity.mConnectedGw);
		assertTrue(ConnectMeterOperation.mDeviceNames.isEmpty());
		assertTrue(ConnectMeterOperation.mDeviceAddrs.isEmpty());
	}

	@Test
	public void recordCountsOverTheLimitsAreRefused() throws Exception {
		// Record counts of 169 hours and 61 minutes, which the two downloads refuse.
		serve(meterList(1, "Desk"), count(169), count(61));
		ConnectMeterOperation.connectGateway();
		assertTrue(DeviceScanActivity.mConnectedGw);
		// Formed from the bytes 0x11 to 0x16 that meterList puts after the name.
		assertEquals("11:12:13:14:15:16", ConnectMeterOperation.mDeviceAddrs.get(0));

		PlugBleWifiCommon.mPMHistoryDownload = 1;
		ConnectMeterOperation.getPMHistoryData();
		// Left at 1: a refused count doesn't change the download status.
		assertEquals(1, PlugBleWifiCommon.mPMHistoryDownload);
		PlugBleWifiCommon.mPMLatest60mDownload = 1;
		ConnectMeterOperation.getPMLatest60mData();
		assertEquals(1, PlugBleWifiCommon.mPMLatest60mDownload);
	}

	@Test
	public void disconnectReplyClosesThePlugScreen() throws Exception {
		byte[] selected = { 0x6D, 0x65, 0x74, 0x65, 0x72, 2, 0, (byte) 0x82, 1 };
		byte[] disconnected = { 0x6D, 0x65, 0x74, 0x65, 0x72, 2, 0, (byte) 0x81, (byte) 0xFF };
		serve(meterList(1, "Desk"), selected, disconnected);
		ConnectMeterOperation.connectGateway();
		Intent intent = new Intent().putExtra(MeterControlActivity.EXTRAS_DEVICE_ADDRESS, "11:12:13:14:15:16");
		// Built after connectGateway has taken the meter list; the screen is still open at this
		// point.
		MeterControlActivity plug = Robolectric.buildActivity(MeterControlActivity.class, intent).setup().get();
		assertFalse(plug.isFinishing());

		PlugBleWifiCommon.mPMLatest60mDownload = 0;
		// With the download not done, waitDownload60m meets a disconnect reply, returns false and
		// finishes the plug screen.
		assertFalse(MeterControlActivity.waitDownload60m());
		assertTrue(plug.isFinishing());
	}

	@Test
	public void rejectedTimerIsSentOnceMore() throws Exception {
		byte[] rejected = { 0x6D, 0x65, 0x74, 0x65, 0x72, 2, 0, (byte) 0xA6, 0 };
		// Two rejections, then a one-byte reply. timerSet takes both rejections, sending its
		// command a second time after the first.
		serve(meterList(1, "Desk"), rejected, rejected, new byte[] { 1 });
		ConnectMeterOperation.connectGateway();
		ConnectMeterOperation.timerSet(new byte[] { 0 });
		// the next reply goes to the next command
		assertTrue(ConnectMeterOperation.deviceDataRestore());
	}

	@Test
	public void disconnectReplyToRestoreOrResetIsTold() throws Exception {
		byte[] disconnected = { 0x6D, 0x65, 0x74, 0x65, 0x72, 2, 0, (byte) 0x81, (byte) 0xFF };
		serve(meterList(1, "Desk"), disconnected, disconnected);
		ConnectMeterOperation.connectGateway();
		// Each call meets a disconnect reply, returns false and shows the re-select toast.
		assertFalse(ConnectMeterOperation.deviceDataRestore());
		assertEquals("Device is disconnected, please re-select device to connect.", toast());
		assertFalse(ConnectMeterOperation.deviceDataReset());
		assertEquals("Device is disconnected, please re-select device to connect.", toast());

		// The tunnel is gone, and no stream is left from an earlier connection, as at the app's start.
		mServer.close();
		// Cleared by reflection because the field is private and static; with the server closed as
		// well, the reset can't reach the tunnel and ends with the timeout toast.
		Field out = ConnectMeterOperation.class.getDeclaredField("dataOutputStream");
		out.setAccessible(true);
		out.set(null, null);
		assertFalse(ConnectMeterOperation.deviceDataReset());
		assertEquals("Timeout!", toast());
	}

	private static String toast() {
		// Runs the main looper so a toast posted by the call is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Toast t = ShadowToast.getLatestToast();
		// The toast's text is the first child of its view; an empty string is returned when no
		// toast was shown.
		return t == null ? "" : ((TextView) ((ViewGroup) t.getView()).getChildAt(0)).getText().toString();
	}

	private static byte[] meterList(int counts, String name) {
		// Bytes 0-4 are the prefix, bytes 5-6 stay 0, byte 7 is 0x80, byte 8 is the meter count
		// and byte 9 the entry size, followed by the name and 6 address bytes. For "Desk" the
		// reply is 20 bytes with an entry size of 10.
		byte[] reply = new byte[16 + name.length()];
		System.arraycopy(ConnectMeterOperation.PREFIX_BYTE, 0, reply, 0, 5);
		reply[7] = (byte) 0x80;
		reply[8] = (byte) counts;
		reply[9] = (byte) (name.length() + 6);
		System.arraycopy(name.getBytes(), 0, reply, 10, name.length());
		for (int i = 0; i < 6; i++)
			reply[10 + name.length() + i] = (byte) (0x11 + i);
		return reply;
	}

	// A record count header followed by that many zero records.
	private static byte[] count(int records) {
		// A 4-byte little-endian count, then 4 zero bytes for each record; count(169) is 680
		// bytes.
		byte[] reply = new byte[4 + records * 4];
		System.arraycopy(SupportTools.intTobyteArrayLittle(records), 0, reply, 0, 4);
		return reply;
	}

	private void serve(final byte[]... replies) throws IOException {
		// Backlog 5, on loopback; binding would fail while an earlier test's server still held the
		// port, hence close() in @After.
		mServer = new ServerSocket(ConnectMeterOperation.CLIENT_PORT, 5, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			public void run() {
				try {
					for (byte[] reply : replies) {
						// One connection per reply, in order; the thread ends once all replies are
						// used.
						Socket client = mServer.accept();
						// A single read takes the request; its content isn't checked.
						client.getInputStream().read(new byte[512]);
						client.getOutputStream().write(reply);
						client.close();
					}
				} catch (IOException e) {
					// closed by the test
				}
			}
		}).start();
	}
}
