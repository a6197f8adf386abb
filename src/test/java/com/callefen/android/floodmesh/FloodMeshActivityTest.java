/*
 * Drives FloodMeshActivity and the screens it opens under Robolectric, with no real radio. setUp
 * grants the Bluetooth permissions, turns the shadow adapter on and resets a static mode flag and
 * the group counter. The helpers build scan records with adv and feed them to the screen's scan
 * callbacks. linkProxy connects a shadow GATT and replaces its callback, so each packet the screen
 * writes is recorded in writes. Tests assert on those packets and on static fields of
 * MeshBleWifiCommon, FloodMeshActivity and GroupInfo, which keep their values across tests.
 * threadsIn is also imported by the battery alert test.
 */
package com.callefen.android.floodmesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.callefen.android.floodmesh.voicerecognition.VoiceRecognitionActivity;
import com.callefen.android.smarthome.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.AlertSettingsActivity;
import utils.ColorSelectDialog;
import utils.MyApplication;
import utils.ProximitySettingsActivity;

/**
 * The features started from the mesh screen; Robolectric's Bluetooth shadows play the proxy and
 * the nodes.
 */
@RunWith(RobolectricTestRunner.class)
public class FloodMeshActivityTest {
    /**
     * Device addresses; the remote-control test also adds PROXY as a second mesh node.
     */
    private static final String PROXY = "00:11:22:33:44:55";
    private static final String NODE = "00:11:22:33:44:66";
    /**
     * PTR_TO_MULTI_PTR is the first byte of every packet checked here, and FOUR_BYTE_COLOR is the
     * command byte at index 4 of a colour packet.
     */
    private static final byte PTR_TO_MULTI_PTR = 0x02, FOUR_BYTE_COLOR = (byte) 0xFC;

    private Application app;
    private BluetoothAdapter adapter;
    private ActivityController<FloodMeshActivity> controller;
    private FloodMeshActivity activity;
    private BluetoothGatt proxyGatt;
    private BluetoothGattCallback meshCallback;
    /**
     * Packets written to the proxy, filled from the replaced GATT callback. The list is
     * synchronized because some writes, such as the demo's and the battery poll's, arrive while
     * the test thread polls it.
     */
    private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * Static fields keep their values from one test to the next in the same JVM, so each test
     * starts in Bluetooth mode with mNewGroupID at 0.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        MeshBleWifiCommon.mWifiMode = false;
        GroupInfo.mNewGroupID = 0;
    }

    @After
    public void tearDown() {
        // Stops a running demo through its flag, then takes the screen through pause, stop and
        // destroy before the next test.
        MeshBleWifiCommon.autoDemoFlag = false;
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(FloodMeshActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A scan record: flags, the flood mesh manufacturer data of the given type, the local name. */
    static byte[] adv(int type, String name) {
        // Builds a 31-byte record, the legacy advertising maximum, with zeros after the last
        // structure. It holds a 3-byte flags structure, then a 7-byte manufacturer structure whose
        // last byte, index 9, is the device type. From index 10 comes a Complete Local Name (type
        // 0x09) whose length byte counts the name plus its type byte, for example 5 for "Lamp". A
        // name longer than 19 characters would run past the array.
        byte[] rec = new byte[31];
        byte[] head = {2, 0x01, 0x06, 6, FloodMesh.ADV_MANU_DATA, 0x0F, 0x00, 0x02, 0x03, (byte) type};
        System.arraycopy(head, 0, rec, 0, head.length);
        if (name != null) {
            rec[10] = (byte) (name.length() + 1);
            rec[11] = 0x09;
            System.arraycopy(name.getBytes(), 0, rec, 12, name.length());
        }
        return rec;
    }

    private void scan(BluetoothDevice device, byte[] rec) {
        // The callback list is copied first because a callback may stop the scan, which removes it
        // from the live list during the loop. Every device reports an RSSI of -50.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, -50, rec);
        }
    }

    private static BluetoothGatt lastGatt(BluetoothDevice device) {
        // Each connection attempt adds a GATT to the shadow device, and the newest one is the one
        // the screen is waiting on.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The proxy's services: the mesh command and the remote controller's battery notifications. */
    private static void addMeshServices(BluetoothGatt gatt) {
        BluetoothGattService mesh = new BluetoothGattService(FloodMesh.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mesh.addCharacteristic(new BluetoothGattCharacteristic(FloodMesh.UUID_CMD,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(mesh);
        BluetoothGattService rc = new BluetoothGattService(FloodMesh.UUID_MESH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(FloodMesh.UUID_RC_BATTERY_STATUS,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor lets the screen switch battery notifications on; the
        // remote-control test reads its value back.
        battery.addDescriptor(new BluetoothGattDescriptor(FloodMesh.UUID_CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        rc.addCharacteristic(battery);
        shadowOf(gatt).addDiscoverableService(rc);
    }

    /** Plays a proxy node answering the screen's scan, then records every packet written to it. */
    private void linkProxy() {
        BluetoothDevice proxy = adapter.getRemoteDevice(PROXY);
        // Scanning the proxy record makes the screen connect at once, so a GATT exists to receive
        // the services before the connection change is simulated.
        scan(proxy, adv(FloodMesh.ADV_DEVICE_TYPE_PROXY, "Proxy"));
        proxyGatt = lastGatt(proxy);
        addMeshServices(proxyGatt);
        shadowOf(proxy).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(2, FloodMeshActivity.mState);
        assertEquals(PROXY, FloodMeshActivity.mDeviceAddress);
        // The screen's own callback is kept so tests can push notifications to it directly. After
        // the swap, the screen hears only RSSI reads, which are forwarded for proximity;
        // connection changes and other events no longer reach it.
        meshCallback = shadowOf(proxyGatt).getGattCallback();
        shadowOf(proxyGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                // The value is cloned so that later reuse of the same array cannot change a
                // recorded packet.
                writes.add(ch.getValue().clone());
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                meshCallback.onReadRemoteRssi(gatt, rssi, status);
            }
        });
    }

    private static byte[] colourPacket(int id, int r, int g, int b, int w) {
        // The second byte counts the bytes after it: 2, the id, the command and four colour bytes
        // make 7. The group packets checked below carry 5 and 3 for the same reason.
        return new byte[]{PTR_TO_MULTI_PTR, 7, 2, (byte) id, FOUR_BYTE_COLOR, (byte) r, (byte) g, (byte) b, (byte) w};
    }

    private byte[] lastWrite() {
        return writes.get(writes.size() - 1);
    }

    private void awaitWrites(int count) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s; on failure the message reports how many packets did
        // arrive.
        for (int i = 0; i < 200 && writes.size() < count; i++) {
            Thread.sleep(50);
        }
        assertTrue("packets written: " + writes.size(), writes.size() >= count);
    }

    private <T extends Activity> T openFromMenu(int itemId, Class<T> screen) {
        shadowOf(activity).clickMenuItem(itemId);
        // Peek leaves the intent queued, so returnResult can still take it with
        // getNextStartedActivity.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void returnResult(Activity screen) {
        // Delivers the opened screen's result code and intent to the mesh screen's
        // onActivityResult, as if that screen had finished.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A node in the mesh as the picker adds it. */
    private void addNode(String addr, String name) {
        // Picks a slot as the picker would, then names it and gives it the LED type; no scan or
        // GATT traffic is simulated.
        FloodMeshNode node = activity.allocateNode(addr);
        activity.addNode(node.id, name, FloodMeshNode.TYPE_LED);
    }

    @Test
    public void startOpensMeshScreenAndMenuSwitchesToWifiMode() {
        Activity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(FloodMeshActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        start();

        // Choosing Wi-Fi mode must save the choice in preferences, set the static flag, start
        // IotActivity and finish the screen. The flag is put back below because statics outlive
        // the test.
        shadowOf(activity).clickMenuItem(R.id.mesh_wifi_mode);
        assertTrue(app.getSharedPreferences(MainActivity.MODE_FILE, Context.MODE_PRIVATE)
                .getBoolean(MainActivity.MODE_CHECK, false));
        assertTrue(MeshBleWifiCommon.mWifiMode);
        assertEquals(IotActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        MeshBleWifiCommon.mWifiMode = false;
    }

    @Test
    public void pickerProvisionsScannedNodeAndSavesIt() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.mesh_add_devices);
        idle();
        BluetoothDevice node = adapter.getRemoteDevice(NODE);
        shadowOf(node).setName("Lamp");
        scan(node, adv(FloodMesh.ADV_DEVICE_TYPE_MESH, "Lamp"));
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.add_button).performClick();
        // the wait for a lone device does not end before its connection
        Thread.sleep(300);
        idle();
        assertTrue(picker.isShowing());

        // Services are added to the node's GATT before the connection change so that discovery
        // finds them.
        BluetoothGatt gatt = lastGatt(node);
        addMeshServices(gatt);
        shadowOf(node).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // node 0 is told its groups last: Bedroom (even ids) and Dining (ids 0-3)
        assertArrayEquals(new byte[]{1, 2, FloodMesh.GROUP_ID_BEDROOM, FloodMesh.GROUP_ID_DINING},
                shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(1, MeshBleWifiCommon.mFloodMesh.nodeNum);
        assertEquals("Lamp", MeshBleWifiCommon.mLedDevices[0].button.getTextOn());
        // A single read of up to 4096 bytes loads the saved mesh file; the asserted record joins
        // its fields with ##.
        byte[] saved = new byte[4096];
        int n;
        try (FileInputStream in = activity.openFileInput(MeshBleWifiCommon.MESH_DATA_FILE_NAME)) {
            n = in.read(saved);
        }
        assertTrue(new String(saved, 0, n).contains("0##1##Lamp##" + NODE + "##false"));
        // the node drops the link it was told to end, and its client is closed
        shadowOf(node).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        // the scan's adapter check ends with its thread
        for (Thread t : threadsIn(DeviceListFragment.class)) {
            // Interrupting wakes the loop, so the 2 s join can confirm that it has ended.
            t.interrupt();
            t.join(2000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void toggleSendsStoredColourAndStateSurvivesRestart() {
        start();
        linkProxy();
        // The first tap on the button at index 0xFF turns it on with white at DEFAULT_COLOR_VALUE.
        MeshBleWifiCommon.mLedDevices[0xFF].button.performClick();
        assertArrayEquals(colourPacket(0xFF, 0, 0, 0, MeshBleWifiCommon.DEFAULT_COLOR_VALUE), lastWrite());

        // The rebuilt screen restores the button as checked. Because writes is not cleared, a size
        // of 1 shows the restore sent nothing.
        controller.pause().stop().destroy();
        start();
        linkProxy();
        ToggleButton home = MeshBleWifiCommon.mLedDevices[0xFF].button;
        assertTrue(home.isChecked());
        assertEquals(1, writes.size());
        // the restored state sent nothing, and the next tap is sent
        home.performClick();
        assertArrayEquals(colourPacket(0xFF, 0, 0, 0, 0), lastWrite());
    }

    @Test
    public void colourPickedOnLongPressIsSavedAndSent() {
        start();
        linkProxy();
        ToggleButton home = MeshBleWifiCommon.mLedDevices[0xFF].button;
        // A long press opens the colour picker for a result. Moving a slider sends the colour
        // straight away, here red 200 with white kept at 10.
        home.performLongClick();
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ColorSelectDialog dialog = Robolectric.buildActivity(ColorSelectDialog.class, intent).setup().get();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.colorPickerSeekBarR)).setProgress(200);
        assertArrayEquals(colourPacket(0xFF, 200, 0, 0, 10), lastWrite());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The stored value packs red into the top byte and white into the lowest: 200 << 24 | 10 =
        // 0xC800000A, saved under the id "255".
        assertEquals(0xC800000A, MyApplication.lightSettingDb("255", 0, MyApplication.DB_QUERY));

        // Cleared so that the next packet is known to come from handing the result back.
        writes.clear();
        returnResult(dialog);
        assertTrue(home.isChecked());
        assertArrayEquals(colourPacket(0xFF, 200, 0, 0, 10), lastWrite());

        // saved again without a change: the stored colour stays
        home.performLongClick();
        // Saving without moving a slider must leave the stored value unchanged.
        Robolectric.buildActivity(ColorSelectDialog.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0xC800000A, MyApplication.lightSettingDb("255", 0, MyApplication.DB_QUERY));
    }

    @Test
    public void groupIsAddedThenDeleted() {
        start();
        linkProxy();
        addNode(NODE, "Lamp");

        GroupAddActivity add = openFromMenu(R.id.mesh_add_group, GroupAddActivity.class);
        ((EditText) add.findViewById(R.id.et_group_name)).setText("Study");
        add.findViewById(R.id.group_living_button).performClick();
        GroupInfo.mNodeToggleBtn[0].performClick();
        shadowOf(add).clickMenuItem(R.id.action_set);
        // Set sends the add-group packet addressed to the new group, id 251; the database then
        // holds node 0 for it as "0:".
        assertArrayEquals(new byte[]{PTR_TO_MULTI_PTR, 5, 2, (byte) 251, MeshBleWifiCommon.NODE_ADD_GROUP, 1, 0}, lastWrite());
        returnResult(add);
        assertEquals("Study", MeshBleWifiCommon.mLedDevices[251].button.getTextOn());
        assertEquals("0:", MyApplication.queryNewGroupDbIds("251"));

        // a later visit keeps neither the last icon nor a node checked on a visit left with Back
        int sent = writes.size();
        Robolectric.buildActivity(GroupAddActivity.class).setup();
        GroupInfo.mNodeToggleBtn[0].performClick();
        GroupAddActivity again = Robolectric.buildActivity(GroupAddActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.et_group_name)).setText("Porch");
        // Set is refused twice with a toast, first for the missing icon and then, once an icon is
        // chosen, for the missing node, so the sent count stays unchanged.
        shadowOf(again).clickMenuItem(R.id.action_set);
        assertEquals(app.getString(R.string.group_icon), IotActivityTest.toast());
        again.findViewById(R.id.group_bath_button).performClick();
        shadowOf(again).clickMenuItem(R.id.action_set);
        assertEquals(app.getString(R.string.nodes_selection), IotActivityTest.toast());
        assertEquals(sent, writes.size());

        // Deleting the first listed group sends the delete packet for 251, then removes both its
        // database record and its button, which is found by tag, from the mesh layout.
        GroupDeleteActivity delete = openFromMenu(R.id.mesh_delete_group, GroupDeleteActivity.class);
        GroupInfo.mGroupDeleteToggleBtn[0].performClick();
        shadowOf(delete).clickMenuItem(R.id.action_set);
        assertArrayEquals(new byte[]{PTR_TO_MULTI_PTR, 3, 2, (byte) 251, MeshBleWifiCommon.NODE_DELETE_GROUP}, lastWrite());
        returnResult(delete);
        assertFalse(MyApplication.queryDbRecord("new_group", "251"));
        assertNull(activity.findViewById(R.id.mesh_layout).findViewWithTag(251));

        // the next visit asks for a selection again
        GroupDeleteActivity none = Robolectric.buildActivity(GroupDeleteActivity.class).setup().get();
        shadowOf(none).clickMenuItem(R.id.action_set);
        assertFalse(none.isFinishing());
        assertEquals(app.getString(R.string.group_delete), IotActivityTest.toast());
    }

    @Test
    public void remoteButtonIsMappedAndBatteryShown() throws Exception {
        start();
        linkProxy();
        addNode(NODE, "RC remote");
        assertEquals(0, MeshBleWifiCommon.mRcNodeId);

        // Opening the mapping screen switches battery notifications on through the descriptor. A
        // background poll then asks node 0 for its battery status, which awaitWrites waits for.
        ButtonMappingActivity mapping = openFromMenu(R.id.mesh_remote_control, ButtonMappingActivity.class);
        BluetoothGattCharacteristic battery = proxyGatt.getService(FloodMesh.UUID_MESH_SERVICE)
                .getCharacteristic(FloodMesh.UUID_RC_BATTERY_STATUS);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                battery.getDescriptor(FloodMesh.UUID_CLIENT_CHARACTERISTIC_CONFIG).getValue());
        awaitWrites(1);
        assertArrayEquals(new byte[]{PTR_TO_MULTI_PTR, 3, 2, 0, MeshBleWifiCommon.RC_BATTERY_STATUS}, writes.get(0));
        // A notification carrying 80 is stored as "80%" and announced by an ACTION_DATA_AVAILABLE
        // broadcast.
        battery.setValue(new byte[]{80});
        meshCallback.onCharacteristicChanged(proxyGatt, battery);
        assertEquals("80%", MeshBleWifiCommon.mBatteryLevel);
        assertEquals(MeshBleWifiCommon.ACTION_DATA_AVAILABLE,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // The group is inserted straight into the database so the node picker has a user group to
        // show.
        MyApplication.insertNewGroupDb("251", "Study", 1, 1, "0:");
        mapping.findViewById(R.id.s1).performClick();
        Intent intent = shadowOf(mapping).getNextStartedActivityForResult().intent;
        NodeMappingActivity node = Robolectric.buildActivity(NodeMappingActivity.class, intent).setup().get();
        // a user group's button is shown with its name and tag
        assertEquals("Study", ((ToggleButton) node.getWindow().getDecorView().findViewWithTag(251)).getText().toString());
        node.getWindow().getDecorView().findViewWithTag(0xFC).performClick();
        shadowOf(node).clickMenuItem(R.id.action_set);
        assertArrayEquals(new byte[]{PTR_TO_MULTI_PTR, 5, 2, 0, MeshBleWifiCommon.RC_NODE_GROUP_MAPPING, 1, (byte) 0xFC}, lastWrite());
        // Handing the result back marks S1 as mapped in the mappingNodeFile preferences.
        shadowOf(mapping).receiveResult(intent, shadowOf(node).getResultCode(), shadowOf(node).getResultIntent());
        assertTrue(mapping.getSharedPreferences("mappingNodeFile", 0).getBoolean("S1_mapping_YES", false));

        // another button with nothing chosen is neither mapped nor sent
        int sent = writes.size();
        mapping.findViewById(R.id.s2).performClick();
        NodeMappingActivity other = Robolectric.buildActivity(NodeMappingActivity.class,
                shadowOf(mapping).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(other).clickMenuItem(R.id.action_set);
        assertEquals("Please select one icon at least!", IotActivityTest.toast());
        assertEquals(sent, writes.size());
        assertFalse(other.isFinishing());

        // S1 keeps its group when the mesh grows
        addNode(PROXY, "Lamp");
        mapping.findViewById(R.id.s1).performClick();
        NodeMappingActivity again = Robolectric.buildActivity(NodeMappingActivity.class,
                shadowOf(mapping).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(again).clickMenuItem(R.id.action_set);
        // Byte 6 carries the tag chosen earlier, 0xFC, even after the mesh has gained a node.
        assertEquals((byte) 0xFC, lastWrite()[6]);

        // after a quick pause and resume, only the newest battery poll goes on once woken
        Robolectric.buildActivity(ButtonMappingActivity.class).setup().pause().resume();
        threadsIn(ButtonMappingActivity.class).forEach(Thread::interrupt);
        Thread.sleep(300);
        assertEquals(1, threadsIn(ButtonMappingActivity.class).size());
    }

    /** Threads running code of the given class's inner classes. */
    public static List<Thread> threadsIn(Class<?> type) {
        // Thread.getAllStackTraces takes a snapshot, so threads that start after the call are
        // missed. The "$" in the prefix matches inner, anonymous and lambda classes, so a thread
        // running only the outer class's own methods is not counted.
        List<Thread> threads = new ArrayList<>();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            if (Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith(type.getName() + "$"))) {
                threads.add(t);
            }
        });
        return threads;
    }

    /** A test step that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step and returns what other threads threw, uncaught, while it ran. */
    public static List<Throwable> uncaughtDuring(Step step) throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // The previous default handler is restored in finally even if the step throws. Exceptions
        // the step throws itself propagate instead of being listed. Threads with their own
        // handler, and throws after the step returns, are not captured.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            step.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return thrown;
    }

    /** The phone's contacts: one person. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers lookups by the last path segment: one row for the one known number and an
            // empty cursor otherwise. The row holds one value, so it fits only a one-column
            // projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("5551234".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Alice"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void incomingCallNamesCallerAndAlarmBlinksAtItsInterval() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        start();
        linkProxy();
        // The phone alert is set to interval 5 and one time, on the third group entry (index 2) of
        // the spinner.
        AlertSettingsActivity settings = openFromMenu(R.id.mesh_alert_settings, AlertSettingsActivity.class);
        ((EditText) settings.findViewById(R.id.et_interval)).setText("5");
        ((EditText) settings.findViewById(R.id.et_times)).setText("1");
        ((Spinner) settings.findViewById(R.id.group_select)).setSelection(2);
        shadowOf(settings).clickMenuItem(R.id.action_set);
        assertTrue(settings.isFinishing());

        // Ringing with a number makes the screen look the caller up through the provider
        // registered above and start the phone alert thread, which is joined with a 5 s limit.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        idle();
        assertEquals("Incoming phone name is: Alice", ShadowToast.getTextOfLatestToast());
        AlertInfo.mThreadPhone.join(5000);

        // six rounds on Kitchen: alert start, five colour toggles, alert stop
        assertEquals(7, writes.size());
        // Byte 3 is the address and byte 4 the command, for the first, second and last of the
        // seven packets.
        assertEquals((byte) 0xFD, writes.get(0)[3]);
        assertEquals((byte) -32, writes.get(0)[4]);
        assertEquals(FOUR_BYTE_COLOR, writes.get(1)[4]);
        assertEquals((byte) -31, writes.get(6)[4]);

        // the call ends; an alarm blinks at the alarm's own interval, not the phone's
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        // a call with its number withheld holds back no later alarm
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // The phone interval is set to 60000, far beyond the 5 s join, so the alarm can finish in
        // time only by using its own interval of 5 with one time.
        settings = openFromMenu(R.id.mesh_alert_settings, AlertSettingsActivity.class);
        ((EditText) settings.findViewById(R.id.et_interval)).setText("60000");
        ((EditText) settings.findViewById(R.id.et_alarm_interval)).setText("5");
        ((EditText) settings.findViewById(R.id.et_alarm_times)).setText("1");
        shadowOf(settings).clickMenuItem(R.id.action_set);
        app.sendBroadcast(new Intent(AlertInfo.ALARM_ALERT_ACTION));
        idle();
        Thread alarm = AlertInfo.mThreadAlarm;
        alarm.join(5000);
        assertFalse(alarm.isAlive());
        // The alarm adds the same seven packets as the phone alert: 7 + 7 = 14.
        assertEquals(14, writes.size());
    }

    @Test
    public void proximitySwitchesChosenGroupByRssi() {
        start();
        linkProxy();
        ProximitySettingsActivity settings = openFromMenu(R.id.mesh_proximity, ProximitySettingsActivity.class);
        ((RadioButton) settings.findViewById(R.id.enable_proximity)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.group_select)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.rssi_select)).setSelection(2);
        shadowOf(settings).clickMenuItem(R.id.action_set);

        String threshold = activity.getResources().getStringArray(R.array.rssi_select)[2];
        // An RSSI equal to the threshold switches the group at 0xFE on. Advancing the main looper
        // by INTERVAL seconds runs the periodic RSSI read, whose result the recording callback
        // forwards to the screen.
        shadowOf(proxyGatt).setRssi(Integer.parseInt(threshold));
        ShadowLooper.idleMainLooper(MeshBleWifiCommon.INTERVAL, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(MeshBleWifiCommon.mLedDevices[0xFE].button.isChecked());
        assertArrayEquals(colourPacket(0xFE, 0, 0, 0, 10), lastWrite());

        // One below the threshold turns the group off and sends all zeros.
        shadowOf(proxyGatt).setRssi(Integer.parseInt(threshold) - 1);
        ShadowLooper.idleMainLooper(MeshBleWifiCommon.INTERVAL, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(MeshBleWifiCommon.mLedDevices[0xFE].button.isChecked());
        assertArrayEquals(colourPacket(0xFE, 0, 0, 0, 0), lastWrite());
    }

    @Test
    public void spokenTurnOnSwitchesChosenGroup() {
        start();
        linkProxy();
        VoiceRecognitionActivity voice = openFromMenu(R.id.mesh_voice, VoiceRecognitionActivity.class);
        // No app answers the speech intent yet, so the speak button starts disabled. Adding a
        // ResolveInfo for that intent makes a newly built screen enable the button.
        assertFalse(voice.findViewById(R.id.btSpeak).isEnabled());

        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "recognizer";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        voice = Robolectric.buildActivity(VoiceRecognitionActivity.class).setup().get();
        View speak = voice.findViewById(R.id.btSpeak);
        assertTrue(speak.isEnabled());
        ((Spinner) voice.findViewById(R.id.group_select)).setSelection(3);
        speak.performClick();
        Intent request = shadowOf(voice).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        shadowOf(voice).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("turn on"))));

        // The recognised "turn on" switches on the group chosen at spinner index 3, tag 0xFC, and
        // sends its colour with white 10.
        assertTrue(MeshBleWifiCommon.mLedDevices[0xFC].button.isChecked());
        assertArrayEquals(colourPacket(0xFC, 0, 0, 0, 10), lastWrite());
    }

    @Test
    public void demoCyclesColoursUntilStopped() throws Exception {
        start();
        linkProxy();
        shadowOf(activity).clickMenuItem(R.id.mesh_demo);
        // The demo first saves the colour state of id -1, which is the byte 0xFF, then starts
        // cycling with red 0x7F. A second menu tap stops it, and the loop waits until the last
        // command at index 4 is the recover command.
        awaitWrites(2);
        assertArrayEquals(new byte[]{PTR_TO_MULTI_PTR, 7, 2, -1, MeshBleWifiCommon.NODE_SAVE_COLOR_STATE, 0, 0, 0, 0x7F}, writes.get(0));
        assertArrayEquals(colourPacket(0xFF, 0x7F, 0, 0, 0), writes.get(1));
        shadowOf(activity).clickMenuItem(R.id.mesh_demo);
        for (int i = 0; i < 200 && lastWrite()[4] != MeshBleWifiCommon.NODE_RECOVER_COLOR_STATE; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(new byte[]{PTR_TO_MULTI_PTR, 7, 2, -1, MeshBleWifiCommon.NODE_RECOVER_COLOR_STATE, 0, 0, 0, 0}, lastWrite());
    }

    @Test
    public void advertisementsAreReadByTypeAndName() {
        start();
        byte[] mesh = adv(FloodMesh.ADV_DEVICE_TYPE_MESH, "Lamp");
        byte[] proxy = adv(FloodMesh.ADV_DEVICE_TYPE_PROXY, null);
        // The type byte at index 9 tells mesh records from proxy records, and a record without a
        // name structure gives a null name.
        assertTrue(activity.isMeshAdv(mesh));
        assertFalse(FloodMeshActivity.isProxyDevice(mesh));
        assertTrue(FloodMeshActivity.isProxyDevice(proxy));
        assertFalse(activity.isMeshAdv(proxy));
        assertEquals("Lamp", activity.getMeshDevName(mesh));
        assertNull(activity.getMeshDevName(proxy));
        byte[] otherVendor = mesh.clone();
        // Index 5 is the first byte of the manufacturer payload; changing it makes the record
        // foreign.
        otherVendor[5] = 0x4C;
        assertFalse(activity.isMeshAdv(otherVendor));
        // manufacturer data cut short by the end of the record
        assertFalse(activity.isMeshAdv(Arrays.copyOf(mesh, 9)));
    }

    @Test
    public void withoutProxyKnownNodeIsLinkedAndLostLinkScansAgain() {
        start();
        addNode(NODE, "Lamp");
        BluetoothDevice node = adapter.getRemoteDevice(NODE);
        // Without a proxy, a known node's record does not connect at once; the connection is made
        // only after the main looper has run 5 seconds on.
        scan(node, adv(FloodMesh.ADV_DEVICE_TYPE_MESH, "Lamp"));
        assertTrue(shadowOf(node).getBluetoothGatts().isEmpty());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        BluetoothGatt gatt = lastGatt(node);
        addMeshServices(gatt);
        shadowOf(node).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Connecting stops the scan, which leaves no scan callbacks.
        assertEquals(2, FloodMeshActivity.mState);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Losing the link resets the state to 0, makes sendData refuse, and starts exactly one new
        // scan.
        shadowOf(node).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(0, FloodMeshActivity.mState);
        assertFalse(FloodMeshActivity.sendData(new byte[]{1}));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void knownNodeKeepsItsSlotAndFullMeshRefusesNewOnes() {
        start();
        // allocateNode gives a known address its existing node and a new address the next id. Once
        // maxNodeNum is reached, a new address gets null while a known address still gets its
        // node.
        FloodMeshNode first = activity.allocateNode(NODE);
        assertEquals(0, first.id);
        activity.addNode(first.id, "Lamp", FloodMeshNode.TYPE_LED);
        assertSame(first, activity.allocateNode(NODE));
        assertEquals(1, activity.allocateNode(PROXY).id);

        MeshBleWifiCommon.mFloodMesh.maxNodeNum = 1;
        assertNull(activity.allocateNode(PROXY));
        assertSame(first, activity.allocateNode(NODE));
    }
}
