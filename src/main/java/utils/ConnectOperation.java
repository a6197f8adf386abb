/*
 * Carries a byte-framed command protocol between the app and a gateway, either as UDP datagrams
 * or, when IotActivity.mP2PMode is set, over short-lived TCP connections to a local address.
 * connectGateway must run first: it fixes the shared mDstIP and mDstPort that every later send
 * uses, and it sets IotActivity.mConnectedGw. Frames start with the ASCII bytes "iot" and carry a
 * two-byte length at offsets 3 to 4, a command type at offset 5 and data from offset 6. In file
 * reception, fileReceiveNotifyCommand is called before fileReceiveCommand, which reads from the
 * TCP stream the first call leaves open. Failures are logged and shown as a toast, and the caller
 * gets a sentinel value.
 */
package utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.util.Log;

import com.callefen.android.floodmesh.GroupAddActivity;
import com.callefen.android.floodmesh.IotActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public class ConnectOperation {
    /**
     * Gateway address shared by all sends: the source address of the UDP hello reply, or the
     * loopback address in P2P mode.
     */
    private static InetAddress mDstIP;
    private static InetAddress mP2pIp;
    /**
     * Created lazily and bound to CLIENT_PORT, then reused by every UDP exchange; only
     * disconnectGateway closes it and sets it back to null.
     */
    public static DatagramSocket mSocketUdp = null;
    /**
     * Replaced on each createTcpSocket call, and reset to null by closeTcpSocket so a later close
     * does nothing.
     */
    public static Socket mSocketTcp = null;
    /**
     * The stream pair belongs to whichever mSocketTcp was opened last, so reading dataInputStream
     * after closeTcpSocket reads a closed socket.
     */
    private static DataOutputStream dataOutputStream = null;
    private static DataInputStream dataInputStream = null;
    // ports
    public static final int SERVER_PORT = 32099;
    /**
     * Local UDP bind port, and also the TCP port of the gateway in P2P mode.
     */
    public static final int CLIENT_PORT = 50000;
    /**
     * Set to SERVER_PORT or CLIENT_PORT by connectGateway and not changed anywhere else.
     */
    public static int mDstPort = SERVER_PORT;
    /**
     * P2P mode always connects to this loopback address.
     */
    private static String mP2pIpStr = "127.0.0.1";

    // command format parameter length
    public static final int TOTAL_LENGTH = 2;
    /**
     * Field widths in bytes, used to size the seven-byte acknowledgement frame: 3 prefix + 2
     * length + 1 type + 1 status.
     */
    public static final int COMMAND_TYPE_LENGTH = 1;
    public static final int FILE_LENGTH = 2;
    public static final int FILE_CHECKSUM_LENGTH = 4;
    public static final int FILE_NAME_LENGTH = 1;
    /**
     * Every reply except a file body and a command echo is read into a buffer of this size, so
     * only bytes 0 to 7 can be examined: the header plus two data bytes.
     */
    public static final int REPLY_LENGTH = 8;
    // Gateway command definition
    public static final byte COMMAND_TYPE_SEND_FILE_NOTIFY = (byte)0x01;
    public static final byte COMMAND_TYPE_SEND_FILE = (byte)0x02;
    public static final byte COMMAND_TYPE_RECEIVE_FILE_NOTIFY = (byte)0x03;
    /**
     * Type zero marks the end of a file batch, and the callers turn it into the return value 2.
     */
    public static final byte COMMAND_TYPE_ALL_FILES_OK = (byte)0x00;
    public static final byte COMMAND_TYPE_CONNECTION = (byte)0x05;
    // Define string and bytes
    public static  final byte[] PREFIX_BYTE = {(byte)'i',(byte)'o',(byte)'t'};
    /**
     * Checked with String.startsWith on the decoded reply, so a reply that does not begin with
     * these three characters counts as a failure.
     */
    private static final String PREFIX_STR = "iot";
    private static final String HELLO_CALLEFEN = "hello acme!";
    private static final String BYE_CALLEFEN = "bye acme!";
    // Define Timeout value
    private static String mResponseStr;
    /**
     * Receive timeouts in milliseconds; when one expires, the read throws a
     * SocketTimeoutException, an IOException, and the method takes its "Timeout!" path.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int UDP_RESPONSE_TIMEOUT = 3000;
    private static final int FILE_TRANSFER_TIMEOUT = 5000;
    private static final int TCP_RESPONSE_TIMEOUT  = 5000;

    /**
     * Sends a command and does not wait for any reply. Errors are only logged, so the caller
     * cannot tell whether the command went out.
     */
    public static void sendNoReplyCommand(byte[] command) {
        // Allows network calls on the current thread, including the UI thread; each public method
        // repeats this because the policy belongs to the thread that calls it.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.
                Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            // In P2P mode each command opens a new TCP connection, closed once the command is sent.
            if (IotActivity.mP2PMode) {
                createTcpSocket();
                dataOutputStream.write(command, 0, command.length);
                dataOutputStream.flush();
                closeTcpSocket();
            }
            else {
                // UDP mode sends to mDstIP, which is valid only after connectGateway has run.
                if (mSocketUdp == null) {
                    mSocketUdp = new DatagramSocket(CLIENT_PORT);
                }
                DatagramPacket command_packet = new DatagramPacket(command,
                        command.length, mDstIP, mDstPort);
                mSocketUdp.send(command_packet);
            }
        }   catch (SocketException e) {
            Log.i("fileReceiveReplyCommand", "SocketException");
        }catch (IOException e) {
            Log.i("fileReceiveReplyCommand", "IOException");
        }
    }

    /**
     * Reads one file frame after fileReceiveNotifyCommand has returned fileLen, and returns the
     * whole buffer, header included, only if the frame type is COMMAND_TYPE_SEND_FILE; otherwise
     * it returns null.
     */
    public static byte[] fileReceiveCommand(int fileLen) {
        byte[] receiveFilePayload = null;
        int counts = 0;
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.
                Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        Log.i("fileReceiveCommand", "fileLen = " + fileLen);
        // -1 is the failure value of fileReceiveNotifyCommand, so a failed notify stops here
        // before any read.
        if (fileLen == -1) {
            SupportTools.showLongToast("Receive files failed, please re-do!");
            Log.e("fileReceiveCommand", "Receive files failed, please re-do!");
            return receiveFilePayload;
        }
        try {
            // The 60 extra bytes hold the header, the name area and the checksum; a UDP datagram
            // larger than this is cut short by receive.
            receiveFilePayload = new byte[fileLen+60];
            if (IotActivity.mP2PMode) {
                // byte 6 gives the offset of the file content after the 7-byte header
                counts = dataInputStream.read(receiveFilePayload);
                if (counts < 0) {
                    throw new IOException("Stream closed before header");
                }
                // The header offset must fit in the 60 spare bytes: with byte 6 = 10 and fileLen =
                // 100, the content starts at 17, realSize = 121 and the buffer is 160. A negative
                // byte 6 gives an offset below 7 and is rejected.
                int fileContentLocation = 7 + receiveFilePayload[6];
                int realSize = fileLen + fileContentLocation + 4; // checkSum is 4 bytes
                if (fileContentLocation < 7 || realSize > receiveFilePayload.length) {
                    throw new IOException("Invalid file content offset");
                }
                // One TCP read may return only part of the frame, so reading continues at offset
                // counts until all realSize bytes have arrived or the stream ends.
                while (realSize - counts > 0) {
                    int tmpCounts = dataInputStream.read(receiveFilePayload, counts, realSize - counts);
                    if (tmpCounts < 0) {
                        throw new IOException("Stream closed before end of file");
                    }
                    counts += tmpCounts;
                    Log.i("fileReceiveCommand", "counts = " + counts);
                }
            }
            else {
                // In UDP mode the whole frame is expected in a single datagram, so the header
                // offset is not checked on this path.
                DatagramPacket receiveFilePacket = new DatagramPacket(
                        receiveFilePayload, receiveFilePayload.length);
                mSocketUdp.setSoTimeout(FILE_TRANSFER_TIMEOUT);
                mSocketUdp.receive(receiveFilePacket);
            }
            showReceivedData(receiveFilePayload);
            mResponseStr = new String(receiveFilePayload);
            // Only the first three bytes are tested after decoding with the platform charset;
            // anything else in the buffer does not affect the check.
            if (mResponseStr.startsWith(PREFIX_STR)) {
                if (IotActivity.mP2PMode) {
                    closeTcpSocket();
                }
                // A frame with the right prefix but another type also falls through to the timeout
                // toast and returns null.
                if (receiveFilePayload[5] == COMMAND_TYPE_SEND_FILE) {
                    return receiveFilePayload;
                }
            }
        }   catch (SocketException e) {
            Log.i("fileReceiveCommand", "SocketException");
        } catch (IOException e) {
            Log.i("fileReceiveCommand", "IOException");
        }
        // Reached both on an exception and on a reply that does not match, so the toast text does
        // not tell the two apart.
        SupportTools.showShortToast("Timeout!");
        if (IotActivity.mP2PMode) {
            closeTcpSocket();
        }
        return null;
    }

    /**
     * Sends a command and reads an eight-byte reply. It returns byte 6 for a receive-notify reply,
     * the announced file length for a send-notify reply, 2 when all files are done and -1 on
     * failure. For a send-notify reply it also sends an acknowledgement on a new TCP connection
     * and leaves that connection open for fileReceiveCommand.
     */
    public static int fileReceiveNotifyCommand(byte[] command) {
        int fileLen = -1;
        int success = 1;
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.
                Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            if (IotActivity.mP2PMode) {
                createTcpSocket();
                dataOutputStream.write(command, 0, command.length);
                dataOutputStream.flush();
            }
            else {
                if (mSocketUdp == null) {
                    mSocketUdp = new DatagramSocket(CLIENT_PORT);
                }
                DatagramPacket command_packet = new DatagramPacket(command,
                        command.length, mDstIP, mDstPort);
                mSocketUdp.send(command_packet);
            }
            // A short TCP read leaves the rest of the buffer as zeros, and the check below sees
            // those zeros.
            byte[] receivePayload = new byte[REPLY_LENGTH];
            if (IotActivity.mP2PMode) {
                dataInputStream.read(receivePayload);
            }
            else {
                DatagramPacket receivePacket = new DatagramPacket(receivePayload, REPLY_LENGTH);
                mSocketUdp.setSoTimeout(FILE_TRANSFER_TIMEOUT);
                mSocketUdp.receive(receivePacket);
            }
            showReceivedData(receivePayload);
            mResponseStr = new String(receivePayload);
            if (mResponseStr.startsWith(PREFIX_STR)) {
                if (IotActivity.mP2PMode) {
                    closeTcpSocket();
                }
                // Byte 6 is sign-extended, so status values from 0x80 to 0xFF come back as
                // negative ints.
                if (receivePayload[5] == COMMAND_TYPE_RECEIVE_FILE_NOTIFY) {
                    return receivePayload[6];
                }
                else if (receivePayload[5] == COMMAND_TYPE_SEND_FILE_NOTIFY) {
                    // Little-endian 16-bit length: byte 6 = 0x34 and byte 7 = 0x12 give 0x1234 =
                    // 4660, and 0xFF 0xFF gives 65535, so the result is never negative.
                    fileLen = (receivePayload[6] & 0x00ff) + ((receivePayload[7] <<8) & 0xff00);
                    // A zero length is still acknowledged, but with status -1 (0xFF) instead of 1,
                    // and it is also returned to the caller.
                    if (fileLen <= 0) {
                        success = -1;
                    }
                    // send file allowed send back: prefix, total length, command type, status
                    byte[] okPayload = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH + 1];
                    // The length bytes 3 to 4 hold 2 in little-endian form, counting the type and
                    // status bytes that follow them.
                    System.arraycopy(PREFIX_BYTE, 0, okPayload, 0, PREFIX_BYTE.length);
                    okPayload[3] = 2;
                    okPayload[4] = 0;
                    okPayload[5] = COMMAND_TYPE_SEND_FILE_NOTIFY;
                    okPayload[6] = (byte)success;
                    // The reply socket was closed just above, so P2P mode opens a new connection
                    // for the acknowledgement. This connection is not closed here, because
                    // fileReceiveCommand reads the file body from it.
                    if (IotActivity.mP2PMode) {
                        createTcpSocket();
                        dataOutputStream.write(okPayload, 0, okPayload.length);
                        dataOutputStream.flush();
                    }
                    else {
                        if (mSocketUdp == null) {
                            mSocketUdp = new DatagramSocket(CLIENT_PORT);
                        }
                        DatagramPacket command_packet = new DatagramPacket(okPayload,
                                okPayload.length, mDstIP, mDstPort);
                        mSocketUdp.send(command_packet);
                    }
                    // Returned even when the acknowledgement carried status -1, so the caller
                    // receives 0 in that case.
                    return fileLen;
                }
                else if (receivePayload[5] == COMMAND_TYPE_ALL_FILES_OK) {
                    // if receive file finished, got GW OK
                    if (IotActivity.mP2PMode) {
                        // The gateway's all-files-OK frame is sent back to it unchanged, in all
                        // eight bytes, as the confirmation.
                        createTcpSocket();
                       dataOutputStream.write(receivePayload, 0, receivePayload.length);
                       dataOutputStream.flush();
                       closeTcpSocket();
                    }
                    else {
                        if (mSocketUdp == null) {
                            mSocketUdp = new DatagramSocket(CLIENT_PORT);
                        }
                        DatagramPacket command_packet = new DatagramPacket(receivePayload,
                                receivePayload.length, mDstIP, mDstPort);
                        mSocketUdp.send(command_packet);
                    }
                    return 2;
                }
            }
        }   catch (SocketException e) {
            Log.i("fileReceiveNotifyCmd", "SocketException");
        }catch (IOException e) {
            Log.i("fileReceiveNotifyCmd", "IOException");
        }
        SupportTools.showShortToast("Timeout!");
        if (IotActivity.mP2PMode) {
            closeTcpSocket();
        }
        return -1;
    }

    /**
     * Sends one file command and maps the eight-byte reply: 2 for all-files-OK, the signed status
     * in byte 6 for a send-notify or send-file reply, and -1 for anything else or for an I/O
     * failure.
     */
    public static int fileSendCommand(byte[] command) {
        int ret = -1;
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.
                Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            if (IotActivity.mP2PMode) {
                createTcpSocket();
                dataOutputStream.write(command, 0, command.length);
                dataOutputStream.flush();
            }
            else {
                if (mSocketUdp == null) {
                    mSocketUdp = new DatagramSocket(CLIENT_PORT);
                }
                DatagramPacket command_packet = new DatagramPacket(command,
                        command.length, mDstIP, mDstPort);
                mSocketUdp.send(command_packet);
            }
            byte[] receivePayload = new byte[REPLY_LENGTH];
            if (IotActivity.mP2PMode) {
                dataInputStream.read(receivePayload);
            }
            else {
                DatagramPacket receivePacket = new DatagramPacket(receivePayload, REPLY_LENGTH);
                mSocketUdp.setSoTimeout(FILE_TRANSFER_TIMEOUT);
                mSocketUdp.receive(receivePacket);
            }
            showReceivedData(receivePayload);
            mResponseStr = new String(receivePayload);
            if (mResponseStr.startsWith(PREFIX_STR)) {
                if (IotActivity.mP2PMode) {
                    closeTcpSocket();
                }
                if (receivePayload[5] == COMMAND_TYPE_ALL_FILES_OK) {
                    return 2;
                }
                else if (receivePayload[5] == COMMAND_TYPE_SEND_FILE_NOTIFY
                        || receivePayload[5] == COMMAND_TYPE_SEND_FILE) {
                    // Byte 6 can be 2 or -1 as well, so the caller cannot tell this status apart
                    // from the all-files-OK and failure values.
                    ret = receivePayload[6]; // return byte receiving file status
                    return ret;
                }
            }
        }   catch (SocketException e) {
            Log.i("fileSendCommand", "SocketException");
        }catch (IOException e) {
            Log.i("fileSendCommand", "IOException");
        }
        SupportTools.showShortToast("Timeout!");
        if (IotActivity.mP2PMode) {
            closeTcpSocket();
        }
        return ret;
    }

    /**
     * Sends a command and succeeds only when the peer echoes the same bytes back. It reads up to
     * three replies, so that other traffic on the UDP port can be skipped.
     */
    public static boolean sendCommandData(byte[] command) {
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.
                Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            if (IotActivity.mP2PMode) {
                createTcpSocket();
                dataOutputStream.write(command, 0, command.length);
                dataOutputStream.flush();
            }
            else {
                if (mSocketUdp == null) {
                    mSocketUdp = new DatagramSocket(CLIENT_PORT);
                }
                DatagramPacket command_packet = new DatagramPacket(command,
                        command.length, mDstIP, mDstPort);
                mSocketUdp.send(command_packet);
            }
            // The reply buffer has the length of the command, so a longer datagram is cut to that
            // length before it is compared.
            int replyLen = command.length;
            byte[] receivePayload = new byte[replyLen];
            // In UDP mode each try waits up to UDP_RESPONSE_TIMEOUT, and a timeout leaves the loop
            // through the catch block, which ends the remaining tries.
            for (int ii = 0; ii < 3; ii++) {
                if (IotActivity.mP2PMode) {
                    dataInputStream.read(receivePayload);
                }
                else {
                    DatagramPacket receiveMPacket = new DatagramPacket(receivePayload, replyLen);
                    mSocketUdp.setSoTimeout(UDP_RESPONSE_TIMEOUT);
                    mSocketUdp.receive(receiveMPacket);
                }
                showReceivedData(receivePayload);
                // Arrays.equals compares length and every byte, so an echo that differs in any
                // byte does not count.
                if (Arrays.equals(command, receivePayload)) {
                    if (IotActivity.mP2PMode) {
                        closeTcpSocket();
                    }
                    // Sets the shared flag in GroupAddActivity from 0 to 1 after any confirmed
                    // command; any other value is left unchanged.
                    if (GroupAddActivity.mNewAddGroupOK == 0) {
                        GroupAddActivity.mNewAddGroupOK = 1;
                    }
                    return true;
                }
            }
        }   catch (SocketException e) {
            Log.i("sendCommandData", "SocketException");
        }catch (IOException e) {
            Log.i("sendCommandData", "IOException");
        }
        SupportTools.showShortToast("Timeout!");
        if (IotActivity.mP2PMode) {
            closeTcpSocket();
        }
        return false;
    }

    /**
     * Finds the gateway and records where later commands go. UDP mode broadcasts the hello text to
     * SERVER_PORT and takes mDstIP from the reply's source address. P2P mode connects over TCP to
     * the loopback address on CLIENT_PORT. Success requires a prefixed reply of type
     * COMMAND_TYPE_CONNECTION within three reads.
     */
    public static  void connectGateway() {
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.
                Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            // Reset on every call, so switching from P2P to UDP mode restores the server port.
            mDstPort = SERVER_PORT;
            if (IotActivity.mP2PMode) {
                mP2pIp = InetAddress.getByName(mP2pIpStr);
                System.out.println("mP2pIp = "+mP2pIp);
                mDstPort = CLIENT_PORT;  // for direct TCP connection
                mDstIP = mP2pIp;   // for direct TCP connection
            }
            // The broadcast and local addresses are always looked up, though P2P mode sends to
            // neither.
            InetAddress broadcast_ip = getBroadcastAddress();
            System.out.println("broadcast ip is " +broadcast_ip);
            InetAddress client_ip = getLocalIpAddress();
            System.out.println("client ip is " +client_ip);
            byte[] sendMessage = HELLO_CALLEFEN.getBytes();
            if (IotActivity.mP2PMode) {
                // The hello connection is opened directly, not through createTcpSocket, and it
                // gets the longer CONNECT_TIMEOUT.
                mSocketTcp = new Socket(mDstIP, mDstPort);
                mSocketTcp.setSoTimeout(CONNECT_TIMEOUT);
                dataOutputStream = new DataOutputStream(mSocketTcp.getOutputStream());
                dataOutputStream.flush();
                dataInputStream = new DataInputStream(mSocketTcp.getInputStream());
                dataOutputStream.write(sendMessage, 0, sendMessage.length);
                dataOutputStream.flush();
            }
            else {
                if (mSocketUdp == null) {
                    mSocketUdp = new DatagramSocket(CLIENT_PORT);
                }
                DatagramPacket sendPacket = new DatagramPacket(sendMessage,
                        sendMessage.length, broadcast_ip, mDstPort);
                mSocketUdp.send(sendPacket);
            }
            byte[] receivePayload = new byte[REPLY_LENGTH];
            // Up to three replies are read; this lets a reply of the wrong kind on the shared UDP
            // port be skipped.
            for (int ii = 0; ii < 3; ii++) {
                if (IotActivity.mP2PMode) {
                    dataInputStream.read(receivePayload);
                }
                else {
                    DatagramPacket receivePacket = new DatagramPacket(receivePayload, REPLY_LENGTH);
                    mSocketUdp.setSoTimeout(CONNECT_TIMEOUT);
                    mSocketUdp.receive(receivePacket);
                    // Updated on every datagram received, so mDstIP ends up as the source of the
                    // last reply read, even if that reply is not a connection reply.
                    mDstIP = receivePacket.getAddress();
                }
                showReceivedData(receivePayload);
                mResponseStr = new String(receivePayload);
                if (mResponseStr.startsWith(PREFIX_STR)) {
                    // Only this path sets mConnectedGw to true; every other outcome falls through
                    // to reset it to false.
                    if (receivePayload[5] == COMMAND_TYPE_CONNECTION) {
                        IotActivity.mConnectedGw = true;
                        SupportTools.showShortToast("Connected gateway IP = " + mDstIP);
                        if (IotActivity.mP2PMode) {
                            closeTcpSocket();
                        }
                        return;
                    }
                }
            }
        } catch (IOException e) {
            Log.i("connectGateway", "IOException");
        }
        if (IotActivity.mP2PMode) {
            closeTcpSocket();
        }
        IotActivity.mConnectedGw = false;
        SupportTools.showShortToast("Connect timeout, please re-connect!");
    }
    
    /**
     * Sends the goodbye text, waits 300 ms, then marks the gateway as disconnected and releases
     * the socket of the current mode. The UDP path sends to the mDstIP found by connectGateway.
     */
    public static void disconnectGateway() {
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.
                Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            byte[] sendMessage = BYE_CALLEFEN.getBytes();
            if (IotActivity.mP2PMode) {
                createTcpSocket();
                dataOutputStream.write(sendMessage, 0, sendMessage.length);
                dataOutputStream.flush();
            }
            else {
                DatagramPacket sendPacket = new DatagramPacket(sendMessage,
                        sendMessage.length, mDstIP, mDstPort);
                mSocketUdp.send(sendPacket);
            }

            // The pause gives the datagram or TCP write time to leave before the socket is closed
            // below.
            Thread.sleep(300);
            Log.i("disconnectGateway", "Disconnected gateway IP = " + mDstIP);
            SupportTools.showShortToast("Disconnected gateway IP = " + mDstIP);
        } catch (InterruptedException e) {
            Log.i("disconnectGateway", "InterruptedException");
        } catch (IOException e) {
            Log.i("disconnectGateway", "IOException");
            SupportTools.showShortToast("Timeout!");
        }
        // Cleared whether or not the goodbye was sent, so the app always treats the gateway as
        // gone after this call.
        IotActivity.mConnectedGw = false;
        if (IotActivity.mP2PMode) {
            closeTcpSocket();
        } else if (mSocketUdp != null) {
            mSocketUdp.close();
            mSocketUdp = null;
        }
    }
    
    private static InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) MyApplication.mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
	    // DhcpInfo stores both values as little-endian ints, so the masking gives the same result
	    // as on dotted addresses, and ipByteArray restores the byte order.
	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    
        return InetAddress.getByAddress(ipByteArray(broadcast));
    }
    
    /**
     * Returns the same broadcast value as getBroadcastAddress, as the raw little-endian int.
     */
    private static int getIntBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) MyApplication.mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        return broadcast;
    }
    
    /**
     * Instance method that returns the broadcast address as text from InetAddress.toString, so the
     * result starts with "/" when there is no host name.
     */
    private  String getStrBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) MyApplication.mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    
	    return InetAddress.getByAddress(ipByteArray(broadcast)).toString();
    }

    /**
     * The address the device has on the current Wi-Fi connection, read from WifiInfo;
     * connectGateway only prints it.
     */
    private static InetAddress getLocalIpAddress() throws IOException {
        WifiManager wifiMan = (WifiManager) MyApplication.mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ipAddress = wifiInf.getIpAddress();

        return InetAddress.getByAddress(ipByteArray(ipAddress));
    }
    
    /**
     * Instance method that returns the Wi-Fi address as the raw little-endian int, unconverted.
     */
    private int getIntIpAddress() throws IOException {
	    WifiManager wifiMan = (WifiManager) MyApplication.mContext.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInf = wifiMan.getConnectionInfo();
	    int ipAddress = wifiInf.getIpAddress();
	    
	    return ipAddress;
    }

    /**
     * Returns the Wi-Fi address in InetAddress.toString form, with a leading "/".
     */
    private static String getStrIpAddress() throws IOException {
        WifiManager wifiMan = (WifiManager) MyApplication.mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ipAddress = wifiInf.getIpAddress();

        return InetAddress.getByAddress(ipByteArray(ipAddress)).toString();
    }

    // little-endian int address to four address bytes
    private static byte[] ipByteArray(int ipAddr) {
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // The lowest byte comes first: 0x0101A8C0 gives C0 A8 01 01, which is 192.168.1.1.
            quads[k] = (byte) ((ipAddr >> k * 8) & 0xFF);
        }
        return quads;
    }

    /**
     * Prints a received buffer as space-separated hex, for example 69 6F 74 for the prefix, with
     * the current gateway address and port; it goes to standard output, not the Android log.
     */
    private static void showReceivedData(byte[] receivePayload) {
        StringBuilder stringBuilder = new StringBuilder(receivePayload.length);
        for (int ii = 0; ii < receivePayload.length; ii++) {
            stringBuilder.append(String.format("%02X ", receivePayload[ii]));
        }
        // The whole buffer is printed, including zero bytes that a short read left unfilled.
        String msg_rcv = "Received data: " + " " + stringBuilder.toString() + "  " + mDstIP + "         " + mDstPort;
        System.out.println(msg_rcv);
    }
    
    /**
     * Closing the socket also closes its streams; the stream fields keep pointing to them until
     * createTcpSocket replaces them.
     */
    private static void closeTcpSocket() {
        if (mSocketTcp != null) {
            try {
                mSocketTcp.close();
            }   catch(IOException e) {
                    Log.i("ConnectOperation", "mSocketTcp close exception");
            }
            // Set to null even when close throws, so the next call does not close it again.
            mSocketTcp = null;
        }
    }

    /**
     * Opens a new TCP connection to the current mDstIP and mDstPort and replaces both stream
     * fields; the previous socket, if any, is not closed here. Failures are logged and rethrown,
     * so the caller's catch takes its timeout path.
     */
    private static void createTcpSocket() throws IOException {
        try {
            mSocketTcp = new Socket(mDstIP, mDstPort);
            mSocketTcp.setSoTimeout(TCP_RESPONSE_TIMEOUT);
            dataOutputStream = new DataOutputStream(mSocketTcp.getOutputStream());
            // Flushes the new stream once; nothing has been written to it yet.
            dataOutputStream.flush();
            dataInputStream = new DataInputStream(mSocketTcp.getInputStream());
        } catch (IOException e) {
            Log.i("ConnectOperation", "createTcpSocket exception");
            throw e;
        }
    }
}
