/*
 * Robolectric tests of ConnectOperation: connecting and exchanging a file by broadcast and through
 * the tunnel, the tunnel's result when no gateway answers, and whether the app closes each tunnel
 * connection. setUp starts the test gateway on SERVER_PORT and fakes Wi‑Fi DHCP info. tearDown
 * drops the tunnel, the static UDP socket and the gateway, which must all be gone before the next
 * test binds the same ports. frame() and le() build the little-endian framed commands
 * ConnectOperation sends and reads.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.callefen.android.floodmesh.IotActivity;
import com.callefen.android.floodmesh.P2PTunnelActivity;
import com.callefen.android.smarthome.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import gateway.Gateway;

/**
 * ConnectOperation's file exchange against the gateway stand-in on loopback: by UDP broadcast, and by TCP through
 * the P2P tunnel that P2PTunnelActivity opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectOperationTest {
    /**
     * A fresh test gateway for every test.
     */
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start(ConnectOperation.SERVER_PORT);
        // Fake DHCP info, so the Wi‑Fi code has an address and a netmask; the plug tests use the
        // same values.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        WifiManager wifi = (WifiManager) MyApplication.mContext.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Static flags shared across tests: each test starts in broadcast mode and unconnected.
        IotActivity.mP2PMode = false;
        IotActivity.mConnectedGw = false;
    }

    @After
    public void tearDown() throws Exception {
        // Called even in tests that never opened a tunnel.
        P2PTunnelActivity.p2pTunnelDisconnect();
        IotActivity.mP2PMode = false;
        // The static UDP socket would otherwise keep its port bound into the next test.
        if (ConnectOperation.mSocketUdp != null) {
            ConnectOperation.mSocketUdp.close();
            ConnectOperation.mSocketUdp = null;
        }
        gateway.close();
    }

    @Test
    public void broadcastFindsGatewayThenFilesGetThrough() {
        ConnectOperation.connectGateway();
        assertTrue(IotActivity.mConnectedGw);
        exchangeFile();
    }

    @Test
    public void tunnelCarriesFilesByTcp() throws Exception {
        // The tunnel is connected before P2P mode is turned on.
        assertEquals(Activity.RESULT_OK, connectTunnel());
        IotActivity.mP2PMode = true;

        ConnectOperation.connectGateway();
        assertTrue(IotActivity.mConnectedGw);
        exchangeFile();
    }

    @Test
    public void tunnelFailsWhenGatewayDoesNotAnswer() throws Exception {
        // With the gateway closed the tunnel can't connect, and the screen finishes with
        // RESULT_CANCELED.
        gateway.close();
        assertEquals(Activity.RESULT_CANCELED, connectTunnel());
    }

    @Test
    public void tunnelConnectionsAreClosedAndEchoIsAwaited() throws Exception {
        IotActivity.mP2PMode = true;
        // Two frames of the same length that differ only in their type byte.
        byte[] command = frame((byte) 0x10, new byte[] {1, 2});
        byte[] other = frame((byte) 0x11, new byte[] {1, 2});
        // One reply holding the other frame first and the command's echo after it.
        byte[] otherThenEcho = Arrays.copyOf(other, 2 * command.length);
        System.arraycopy(command, 0, otherThenEcho, command.length, command.length);
        List<Boolean> closed = Collections.synchronizedList(new ArrayList<Boolean>());
        try (ServerSocket tunnel = new ServerSocket(ConnectOperation.CLIENT_PORT, 5, InetAddress.getLoopbackAddress())) {
            // connectGateway and the three calls after it take these five replies in order; two of
            // the replies are empty.
            Thread gw = serve(tunnel, closed, frame(ConnectOperation.COMMAND_TYPE_CONNECTION), new byte[0],
                    frame(ConnectOperation.COMMAND_TYPE_ALL_FILES_OK), new byte[0], otherThenEcho);
            ConnectOperation.connectGateway();
            ConnectOperation.sendNoReplyCommand(command);
            // An ALL_FILES_OK reply to the receive notify yields 2.
            assertEquals(2, ConnectOperation.fileReceiveNotifyCommand(frame(ConnectOperation.COMMAND_TYPE_RECEIVE_FILE_NOTIFY)));
            // True only because the echo follows the other frame within the same reply.
            assertTrue(ConnectOperation.sendCommandData(command));
            gw.join();
        }
        // The app closed each of the five connections within two seconds of getting its reply.
        assertEquals(Arrays.asList(true, true, true, true, true), closed);

        // The tunnel is gone, and no stream is left from an earlier connection, as at the app's start.
        Field out = ConnectOperation.class.getDeclaredField("dataOutputStream");
        out.setAccessible(true);
        out.set(null, null);
        // No tunnel listens and no stream is left, so the command fails.
        assertFalse(ConnectOperation.sendCommandData(command));
    }

    /**
     * Plays the gateway behind the tunnel: answers connection i's first read with replies[i], then
     * notes whether the app closed that connection within two seconds.
     */
    private static Thread serve(final ServerSocket tunnel, final List<Boolean> closed, final byte[]... replies) {
        Thread gw = new Thread(() -> {
            for (byte[] reply : replies) {
                try (Socket client = tunnel.accept()) {
                    // A connection the app leaves open hits this timeout and is recorded as false.
                    client.setSoTimeout(2000);
                    InputStream in = client.getInputStream();
                    in.read(new byte[512]);
                    client.getOutputStream().write(reply);
                    try {
                        // Reads until the app closes its side, when read returns -1.
                        while (in.read() >= 0) {
                        }
                        closed.add(true);
                    } catch (SocketTimeoutException e) {
                        closed.add(false);
                    }
                } catch (IOException e) {
                    // null marks a connection that failed outright.
                    closed.add(null);
                }
            }
        });
        gw.start();
        return gw;
    }

    /** Starts a tunnel screen, connects it and returns the result it finishes with. */
    private static int connectTunnel() throws InterruptedException {
        return connectTunnel(Robolectric.buildActivity(P2PTunnelActivity.class).setup().get());
    }

    /**
     * Clicks Connect with a 20-character UID and returns the result the tunnel screen finishes
     * with. Its progress dialog would close itself ten seconds later, in whatever test runs then:
     * it is ended here.
     */
    public static int connectTunnel(P2PTunnelActivity activity) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.edt_uid)).setText("ABCDEFGHIJKLMNOPQRST");
        activity.findViewById(R.id.btn_connect).performClick();
        // Polls for up to ten seconds, idling the main looper so the results the connect work
        // posts can run.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Set to 100 so the progress thread sees the dialog as done and ends.
        SupportTools.mProgressBarStatus = 100;
        // Joins, for up to five seconds each, the threads running code of a SupportTools inner or
        // anonymous class.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith(SupportTools.class.getName() + "$")) {
                    t.getKey().join(5000);
                    break;
                }
            }
        }
        // Runs what those threads posted, such as the dialog's dismissal, before the result code
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getResultCode();
    }

    /** Sends a file to the gateway, then takes it back, in the frames ConnectOperation reads. */
    private static void exchangeFile() {
        byte[] name = "songs.txt".getBytes();
        byte[] content = "1 Song A\n2 Song B\n".getBytes();
        // The checksum is the sum of the content's bytes taken unsigned, sent as 4 little-endian
        // bytes.
        int sum = 0;
        for (byte b : content) {
            sum += b & 0xff;
        }
        // The notify carries the content length in 2 little-endian bytes; each sending step
        // answers 1.
        assertEquals(1, ConnectOperation.fileSendCommand(
                frame(ConnectOperation.COMMAND_TYPE_SEND_FILE_NOTIFY, le(content.length, 2))));
        assertEquals(1, ConnectOperation.fileSendCommand(frame(ConnectOperation.COMMAND_TYPE_SEND_FILE,
                new byte[] {(byte) name.length}, name, content, le(sum, 4))));
        // 2 marks the end of sending.
        assertEquals(2, ConnectOperation.fileSendCommand(frame(ConnectOperation.COMMAND_TYPE_ALL_FILES_OK)));

        byte[] receiveNotify = frame(ConnectOperation.COMMAND_TYPE_RECEIVE_FILE_NOTIFY);
        int fileLen = ConnectOperation.fileReceiveNotifyCommand(receiveNotify);
        assertEquals(content.length, fileLen);
        byte[] file = ConnectOperation.fileReceiveCommand(fileLen);
        // Byte 6 of the received frame is the name length and the name starts at byte 7. For
        // songs.txt (9 bytes), the 18 content bytes start at index 16.
        int at = 7 + file[6];
        assertArrayEquals(name, Arrays.copyOfRange(file, 7, at));
        assertArrayEquals(content, Arrays.copyOfRange(file, at, at + fileLen));
        // A second notify answers 2: there are no more files.
        assertEquals(2, ConnectOperation.fileReceiveNotifyCommand(receiveNotify));
    }

    private static byte[] frame(byte type, byte[]... parts) {
        // The prefix, cut or padded to six bytes, with byte 5 then set to the command type.
        byte[] frame = Arrays.copyOf(ConnectOperation.PREFIX_BYTE, 6);
        frame[5] = type;
        for (byte[] part : parts) {
            int start = frame.length;
            frame = Arrays.copyOf(frame, start + part.length);
            System.arraycopy(part, 0, frame, start, part.length);
        }
        // Bytes 3-4 hold the frame length minus 5, little-endian; frame(0x10, {1, 2}) is 8 bytes
        // long, so they become {3, 0}.
        System.arraycopy(le(frame.length - 5, 2), 0, frame, 3, 2);
        return frame;
    }

    private static byte[] le(int value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // Takes the lowest byte first and drops any that don't fit: le(300, 2) is {44, 1}.
            b[i] = (byte) (value >> 8 * i);
        }
        return b;
    }
}
