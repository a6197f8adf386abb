/*
 * Robolectric tests for the song player: colour commands sent to a mesh proxy while a song plays,
 * wrapping Next and Previous, closing when the link or a song fails, and replacing a stalled song.
 * Songs are made with MediaPlayerActivityTest.makeMusic and opened by tapping them in the list.
 * The player runs blink and seek-bar threads outside Robolectric's looper, so tests poll with real
 * sleeps and end with destroy(), which joins those threads. threadsIn and uncaughtDuring come from
 * FloodMeshActivityTest.
 */
package mediaplayer;

import static com.callefen.android.floodmesh.FloodMeshActivityTest.threadsIn;
import static com.callefen.android.floodmesh.FloodMeshActivityTest.uncaughtDuring;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.callefen.android.floodmesh.FloodMesh;
import com.callefen.android.floodmesh.FloodMeshActivity;
import com.callefen.android.floodmesh.MeshBleWifiCommon;
import com.callefen.android.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** Taps the song at position in the list and starts the player that the tap opens. */
    private static ActivityController<PlayerActivity> tapSong(MediaPlayerActivity list, int position) {
        // The intent the tap starts carries the chosen song; setup() takes the player through
        // resume.
        shadowOf(list.getListView()).performItemClick(position);
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /**
     * Destroys the player and waits for its blink and seek-bar threads: with Robolectric's clock
     * standing still they would take the stalled song for ended and act on the next test's player.
     */
    static void destroy(ActivityController<PlayerActivity> player) throws InterruptedException {
        // Destroyed first, so its threads can see the player is gone and end.
        player.destroy();
        for (Thread t : threadsIn(PlayerActivity.class)) {
            // Each thread gets up to five seconds; one still alive after that is left running.
            t.join(5000);
        }
    }

    @Test
    public void playingFromMeshMenuSendsColourCommandsToProxy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front for the mesh screen's Bluetooth scan and connection.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // setup() starts the LE scan whose callbacks are fed below.
        ActivityController<FloodMeshActivity> mesh = Robolectric.buildActivity(FloodMeshActivity.class).setup();

        // A proxy advertises; the mesh screen links to its command characteristic.
        BluetoothDevice proxy = adapter.getRemoteDevice("00:11:22:33:44:55");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            // An advertisement carrying the manufacturer-data marker and the proxy device type,
            // passed to every registered scan callback.
            callback.onLeScan(proxy, -50, new byte[]{7, FloodMesh.ADV_MANU_DATA, 0x0F, 0x00, 0x02, 0x03,
                    FloodMesh.ADV_DEVICE_TYPE_PROXY, 0});
        }
        // Runs what the callback posted to the main thread, including the connection to the proxy
        // that creates the GATT taken next.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(proxy).getBluetoothGatts().get(0);
        // The service and the writable command characteristic the mesh screen looks for once it is
        // connected.
        BluetoothGattService service = new BluetoothGattService(FloodMesh.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FloodMesh.UUID_CMD,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection makes the screen discover services and link the command
        // characteristic.
        shadowOf(proxy).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(2, FloodMeshActivity.mState);

        MediaPlayerActivityTest.makeMusic("song.mp3");
        mesh.get().onOptionsItemSelected(new RoboMenuItem(R.id.mesh_music));
        MediaPlayerActivity list = Robolectric.buildActivity(MediaPlayerActivity.class,
                shadowOf(mesh.get()).getNextStartedActivity()).setup().get();
        // Nothing has been written before a song plays.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        ActivityController<PlayerActivity> player = tapSong(list, 0);

        // The blink thread's first command: a colour for every node (0xFF).
        for (int i = 0; i < 200 && null == shadowOf(gatt).getLatestWrittenBytes(); i++) {
            Thread.sleep(10);
        }
        byte[] sent = shadowOf(gatt).getLatestWrittenBytes();
        // Only the first five bytes are compared; the colour bytes after them are not checked.
        assertArrayEquals(new byte[]{MeshBleWifiCommon.PKT_PTR_TO_MULTI_PTR, 7, 2, -1,
                MeshBleWifiCommon.NODE_FOUR_BYTE_COLOR}, Arrays.copyOf(sent, 5));
        destroy(player);
        mesh.destroy();
    }

    @Test
    public void nextAndPreviousWrap() throws Exception {
        MediaPlayerActivityTest.makeMusic("a.mp3", "b.mp3", "c.mp3");
        ActivityController<PlayerActivity> controller = tapSong(Robolectric.setupActivity(MediaPlayerActivity.class), 0);
        PlayerActivity player = controller.get();

        // Previous from the first song wraps to the last, c.mp3; Next from the last wraps back to
        // a.mp3.
        player.findViewById(R.id.btPv).performClick();
        assertEquals("c.mp3", player.getActionBar().getTitle());
        player.findViewById(R.id.btNxt).performClick();
        assertEquals("a.mp3", player.getActionBar().getTitle());

        // the replaced songs' threads end; the playing song keeps its blink and seek-bar threads
        for (int i = 0; i < 50 && threadsIn(PlayerActivity.class).size() != 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertEquals(2, threadsIn(PlayerActivity.class).size());
        destroy(controller);
    }

    @Test
    public void closingOnLostLinkStartsNoOtherSong() throws Exception {
        MediaPlayerActivityTest.makeMusic("a.mp3", "b.mp3");
        // uncaughtDuring collects whatever is thrown uncaught while the block runs; an empty list
        // means the player closed without such an error.
        List<Throwable> thrown = uncaughtDuring(() -> {
            // no proxy is linked: the first colour command fails and the player closes itself
            ActivityController<PlayerActivity> controller = tapSong(Robolectric.setupActivity(MediaPlayerActivity.class), 0);
            // The close follows the blink thread's failed write, so this waits up to one second
            // for it.
            for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
                Thread.sleep(10);
            }
            assertTrue(controller.get().isFinishing());
            destroy(controller);
        });
        assertEquals(Collections.emptyList(), thrown);
    }

    @Test
    public void stalledSongIsReleasedAndTheNextStartsOnTheMainThread() throws Exception {
        MediaPlayerActivityTest.makeMusic("a.mp3", "b.mp3");
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        // Called for each MediaPlayer created, noting whether its creation ran on the main thread.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            onMain.add(Looper.getMainLooper().isCurrentThread());
        });
        ActivityController<PlayerActivity> controller = tapSong(Robolectric.setupActivity(MediaPlayerActivity.class), 0);
        // the clock stands still, so the seek-bar thread takes the song for ended after one poll
        for (int i = 0; i < 50 && players.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first player and its replacement were both created on the main thread.
        assertEquals(Arrays.asList(true, true), onMain);
        assertEquals("b.mp3", controller.get().getActionBar().getTitle());
        // The stalled song's player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        destroy(controller);
    }

    @Test
    public void songThatCannotBeOpenedClosesThePlayer() throws Exception {
        MediaPlayerActivityTest.makeMusic("a.mp3");
        // b.mp3 exists but has no media info, so the shadow player cannot open it.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "b.mp3").createNewFile();
        MediaPlayerActivity list = Robolectric.setupActivity(MediaPlayerActivity.class);
        // Position 1 is b.mp3 in the name-sorted list.
        ActivityController<PlayerActivity> controller = tapSong(list, 1);
        assertTrue(controller.get().isFinishing());
        destroy(controller);

        // reached with Next from a song that plays
        controller = tapSong(list, 0);
        // Next from a.mp3 reaches b.mp3 as well.
        controller.get().findViewById(R.id.btNxt).performClick();
        assertTrue(controller.get().isFinishing());
        destroy(controller);
    }
}
