/*
 * Drives the mesh screen in Wi-Fi mode under Robolectric, reached through MainActivity with the
 * stored mode set, against a Gateway listening on the app's server port on loopback. setUp fakes
 * the DHCP info, stores Wi-Fi mode, writes a one-node mesh file and captures System.out so tests
 * can check the lines the Gateway prints. Tests connect through menu items, poll static flags with
 * await while idling the main looper, and assert on toasts, printed gateway lines, database
 * records and result intents. tearDown undoes the static state these tests share (gateway link,
 * tunnel, P2P flag, UDP socket, stdout, Gateway), since it outlives each test.
 */
package com.callefen.android.floodmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.callefen.android.smarthome.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import gateway.Gateway;
import utils.ConnectOperation;
import utils.ConnectOperationTest;
import utils.MyApplication;

/**
 * The mesh screen in Wi-Fi mode, from MainActivity, against the gateway stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class IotActivityTest {
    /**
     * Null until a test starts one; some tests close it partway through so requests get no echo,
     * then set it null or start a new one.
     */
    private Gateway gateway;
    /**
     * The real System.out, put back in tearDown.
     */
    private PrintStream stdout;
    /**
     * Gathers everything printed during one test and is never cleared, so each contains check sees
     * all output since setUp.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // With MODE_CHECK true, MainActivity goes on to IotActivity, which startIot asserts;
        // commit writes synchronously, so the value is stored before any activity reads it.
        app.getSharedPreferences(MainActivity.MODE_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.MODE_CHECK, true).commit();
        // a mesh of one node, "Lamp"
        String keys = "##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0##0";
        // MODE_PRIVATE replaces any earlier file; the three lines give a mesh line, a node line
        // for Lamp and a line for Home.
        try (FileOutputStream fos = app.openFileOutput(MeshBleWifiCommon.MESH_DATA_FILE_NAME, Context.MODE_PRIVATE)) {
            fos.write(("Mesh##255##1##0" + keys + "\n0##0##Lamp##00:11:22:33:44:55##false##0" + keys
                    + "\nHome##-1##false\n").getBytes());
        }
        // the gateway stand-in prints what it did with each request
        stdout = System.out;
        // Autoflush is on, so lines printed from background threads reach the buffer as soon as
        // they are written.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnect only after a successful connect; the flag is static and would otherwise carry
        // into the next test.
        if (IotActivity.mConnectedGw) {
            ConnectOperation.disconnectGateway();
        }
        // Called in every case, along with clearing the static P2P flag, so a tunnel test leaves
        // nothing behind.
        P2PTunnelActivity.p2pTunnelDisconnect();
        IotActivity.mP2PMode = false;
        // free the app's UDP port for the next test class
        if (ConnectOperation.mSocketUdp != null) {
            ConnectOperation.mSocketUdp.close();
            // Nulled after closing so a later test or class opens a fresh socket instead of
            // reusing a closed one.
            ConnectOperation.mSocketUdp = null;
        }
        System.setOut(stdout);
        if (gateway != null) {
            gateway.close();
        }
    }

    /**
     * Builds MainActivity, takes the intent it started, checks that it targets IotActivity and
     * builds IotActivity from that same intent so it gets whatever extras MainActivity added.
     */
    private IotActivity startIot() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IotActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(IotActivity.class, next).setup().get();
    }

    /**
     * Checks the condition before each 50 ms sleep and idles the main looper after it, so posted
     * handlers such as toasts and flag updates run; on timeout it just returns and the caller's
     * assertion reports the failure.
     */
    private static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** SupportTools shows its text in a TextView of its own toast view. */
    static String toast() {
        // Idles first so toasts posted from background threads are shown; returns an empty string
        // when no toast exists.
        shadowOf(Looper.getMainLooper()).idle();
        Toast t = ShadowToast.getLatestToast();
        return t == null ? "" : ((TextView) ((ViewGroup) t.getView()).getChildAt(0)).getText().toString();
    }

    private IotActivity startConnected() throws Exception {
        // The Gateway has to be listening before the connect item is clicked, or the connect times
        // out as in noGatewayTimesOutAndCommandsWaitForAConnect.
        gateway = Gateway.start(ConnectOperation.SERVER_PORT);
        IotActivity iot = startIot();
        shadowOf(iot).clickMenuItem(R.id.iot_connect);
        await(() -> IotActivity.mConnectedGw, 10000);
        assertTrue(IotActivity.mConnectedGw);
        return iot;
    }

    @Test
    public void connectsByBroadcastAndDisconnects() throws Exception {
        IotActivity iot = startConnected();
        assertFalse(IotActivity.mP2PMode);
        // The leading slash is the form InetAddress.toString gives for an address with no host
        // name.
        assertEquals("Connected gateway IP = /127.0.0.1", toast());

        shadowOf(iot).clickMenuItem(R.id.iot_disconnect);
        await(() -> !IotActivity.mConnectedGw, 5000);
        assertFalse(IotActivity.mConnectedGw);
        // The Gateway prints this line when it gets the disconnect request.
        assertTrue(printed.toString().contains("gateway: bye acme!"));
    }

    @Test
    public void connectsThroughTheTunnelWithAUid() throws Exception {
        gateway = Gateway.start(ConnectOperation.SERVER_PORT);
        IotActivity iot = startIot();
        shadowOf(iot).clickMenuItem(R.id.iot_connect_p2p);
        // The P2P item starts P2PTunnelActivity for a result; the test builds it from that
        // request, connects it through the ConnectOperationTest helper and hands its result intent
        // back to IotActivity.
        ShadowActivity.IntentForResult request = shadowOf(iot).getNextStartedActivityForResult();
        P2PTunnelActivity tunnel = Robolectric.buildActivity(P2PTunnelActivity.class, request.intent).setup().get();
        assertEquals(Activity.RESULT_OK, ConnectOperationTest.connectTunnel(tunnel));

        shadowOf(iot).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(tunnel).getResultIntent());
        await(() -> IotActivity.mConnectedGw, 10000);
        assertTrue(IotActivity.mP2PMode);
        // commands go through the tunnel too
        MeshBleWifiCommon.mLedDevices[0].button.performClick();
        assertTrue(printed.toString().contains("gateway: target 0 -> light 0 colour"));

        shadowOf(iot).clickMenuItem(R.id.iot_disconnect);
        // m_nMapIndex returns to -1 once the tunnel mapping is released, which happens after the
        // disconnect flag drops.
        await(() -> P2PTunnelActivity.m_nMapIndex == -1, 5000);
        assertFalse(IotActivity.mConnectedGw);
        assertEquals(-1, P2PTunnelActivity.m_nMapIndex);
    }

    @Test
    public void toggleReachesTheGateway() throws Exception {
        startConnected();
        MeshBleWifiCommon.mLedDevices[0].button.performClick();
        assertTrue(printed.toString().contains("gateway: target 0 -> light 0 colour 00 00 00 0A"));
        // The first click sends a colour and the second sends off, so the button toggles; the last
        // check shows neither command ran out of time waiting for its echo.
        MeshBleWifiCommon.mLedDevices[0].button.performClick();
        assertTrue(printed.toString().contains("gateway: target 0 -> light 0 off"));
        assertFalse(toast().equals("Timeout!"));
    }

    @Test
    public void addedGroupWaitsForTheGatewayEcho() throws Exception {
        IotActivity iot = startConnected();
        shadowOf(iot).clickMenuItem(R.id.mesh_add_group);
        ShadowActivity.IntentForResult request = shadowOf(iot).getNextStartedActivityForResult();
        GroupAddActivity add = Robolectric.buildActivity(GroupAddActivity.class, request.intent).setup().get();
        GroupInfo.mGroupAddET.setText("Porch");
        GroupInfo.mGroupToggleBtn[1].setChecked(true);
        GroupInfo.mNodeToggleBtn[0].setChecked(true);
        shadowOf(add).clickMenuItem(R.id.action_set);
        // Checked right after the click, without waiting; only the finish waits for the Gateway's
        // echo.
        assertTrue(printed.toString().contains("gateway: group 251 = nodes 00"));
        await(add::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Feeding the OK result back adds the group to the mesh screen, and the assertion expects
        // its button at index 251 labelled Porch.
        shadowOf(iot).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("Porch", MeshBleWifiCommon.mLedDevices[251].button.getText().toString());
    }

    @Test
    public void groupWithoutEchoIsDroppedAndCanBeSavedAgain() throws Exception {
        IotActivity iot = startConnected();
        // With the Gateway closed the group request gets no echo, so the pending new_group record
        // for 251 is dropped and GroupAddActivity stays open; a second save after restarting the
        // Gateway then succeeds.
        gateway.close();
        shadowOf(iot).clickMenuItem(R.id.mesh_add_group);
        GroupAddActivity add = Robolectric.buildActivity(GroupAddActivity.class,
                shadowOf(iot).getNextStartedActivityForResult().intent).setup().get();
        GroupInfo.mGroupAddET.setText("Porch");
        GroupInfo.mGroupToggleBtn[1].setChecked(true);
        GroupInfo.mNodeToggleBtn[0].setChecked(true);
        shadowOf(add).clickMenuItem(R.id.action_set);
        await(() -> !MyApplication.queryDbRecord("new_group", "251"), 10000);
        assertFalse(MyApplication.queryDbRecord("new_group", "251"));
        assertFalse(add.isFinishing());

        gateway = Gateway.start(ConnectOperation.SERVER_PORT);
        shadowOf(add).clickMenuItem(R.id.action_set);
        await(add::isFinishing, 5000);
        assertTrue(printed.toString().contains("gateway: group 251 = nodes 00"));
    }

    @Test
    public void restartedWithoutMainActivityKeepsTheMesh() {
        // as when Android rebuilds the screen after the process was killed
        MeshBleWifiCommon.mWifiMode = false;
        // No MainActivity and mWifiMode false, so IotActivity has to load the mesh file itself;
        // one node named Lamp shows it did.
        Robolectric.buildActivity(IotActivity.class).setup();
        assertEquals(1, MeshBleWifiCommon.mFloodMesh.nodeNum);
        assertEquals("Lamp", MeshBleWifiCommon.mLedDevices[0].node.name);
    }

    @Test
    public void backToBleModeSavesTheMode() {
        IotActivity iot = startIot();
        // the Wi-Fi items in place of the BLE ones
        Menu menu = shadowOf(iot).getOptionsMenu();
        // The Wi-Fi menu leaves out these BLE items but keeps group adding.
        assertNull(menu.findItem(R.id.mesh_wifi_mode));
        assertNull(menu.findItem(R.id.mesh_add_devices));
        assertNotNull(menu.findItem(R.id.mesh_add_group));
        // Switching back stores MODE_CHECK false, clears mWifiMode, starts FloodMeshActivity and
        // finishes this screen.
        shadowOf(iot).clickMenuItem(R.id.iot_ble_mode);
        assertFalse(iot.getSharedPreferences(MainActivity.MODE_FILE, Context.MODE_PRIVATE)
                .getBoolean(MainActivity.MODE_CHECK, true));
        assertFalse(MeshBleWifiCommon.mWifiMode);
        assertEquals(FloodMeshActivity.class.getName(),
                shadowOf(iot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(iot.isFinishing());
    }

    @Test
    public void noGatewayTimesOutAndCommandsWaitForAConnect() throws Exception {
        IotActivity iot = startIot();
        shadowOf(iot).clickMenuItem(R.id.iot_connect);
        // No Gateway was started, so the connect gives up with this toast; up to 15 s is allowed.
        await(() -> toast().equals("Connect timeout, please re-connect!"), 15000);
        assertEquals("Connect timeout, please re-connect!", toast());
        assertFalse(IotActivity.mConnectedGw);

        // A command while not connected is refused at once with the not-connected string.
        MeshBleWifiCommon.mLedDevices[0].button.performClick();
        assertEquals(iot.getString(R.string.iot_not_connected), toast());
    }

    @Test
    public void commandWithoutEchoTimesOut() throws Exception {
        startConnected();
        // mConnectedGw stays true after the close, so the click sends and waits for an echo that
        // never comes; nulling the field keeps tearDown from closing it again.
        gateway.close();
        gateway = null;
        MeshBleWifiCommon.mLedDevices[0].button.performClick();
        assertEquals("Timeout!", toast());
    }
}
