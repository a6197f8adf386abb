/*
 * Talks to a meter gateway over the network, using UDP to an address learned by broadcast in
 * normal mode, or a new TCP connection to the loopback address for each command when
 * DeviceScanActivity.mP2PMode is set. connectGateway sends the hello string, stores the replying
 * address in mDstIP and fills the parallel device name and address lists. The command methods then
 * build a frame of PREFIX_BYTE, a two-byte length, a command byte and an optional payload, and
 * send it to mDstIP and mDstPort. They parse a short reply and report through toasts or static
 * fields of the activity classes. All state is static and shared: sockets, streams, destination
 * and the last reply string. mDstIP is assigned only in connectGateway, so that call must come
 * first, and disconnectGateway releases the UDP socket.
 */
package utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.util.Log;

import com.callefen.android.smartplug.DeviceScanActivity;
import com.callefen.android.smartplug.MeterControlActivity;
import com.callefen.android.smartplug.PlugBleWifiCommon;
import com.callefen.android.smartplug.RealViewActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class ConnectMeterOperation {
	/**
	 * Local port for every UDP socket created here. In P2P mode it is also the TCP destination
	 * port.
	 */
	public static final int CLIENT_PORT = 50000;
	/**
	 * Destination port for the UDP broadcast and UDP commands. connectGateway writes it back into
	 * mDstPort on every call.
	 */
	public static final int SERVER_PORT = 32099;
	/**
	 * Used both as the TCP read timeout and as the UDP wait for each hello reply in
	 * connectGateway.
	 */
	private static final int CONNECT_TIMEOUT = 10000; // ms
	/**
	 * Read timeout applied to each per-command TCP connection opened by createTcpSocket.
	 */
	private static final int TCP_RESPONSE_TIMEOUT = 5000; // ms
	/**
	 * UDP reply wait used by every command method except timerSet, which sets its own value.
	 */
	private static final int FILE_TRANSFER_TIMEOUT = 5000; // ms
	/**
	 * Created on first use by whichever method needs it and reused afterwards. Only
	 * disconnectGateway closes it and sets it back to null.
	 */
	public static DatagramSocket mSocketUdp = null;
	/**
	 * Replaced by each createTcpSocket or P2P connectGateway call, and set to null by
	 * closeTcpSocket.
	 */
	public static Socket mSocketTcp = null;
	/**
	 * Wraps the output of the current mSocketTcp. closeTcpSocket does not reset it.
	 */
	private static DataOutputStream dataOutputStream = null;
	private static DataInputStream dataInputStream = null;
	/**
	 * Switched to CLIENT_PORT in P2P mode by connectGateway, otherwise SERVER_PORT.
	 */
	public static int mDstPort = SERVER_PORT;
	private static InetAddress mP2pIp;
	/**
	 * Set in P2P mode to the loopback address, otherwise to the source address of the latest
	 * datagram received in connectGateway.
	 */
	private static InetAddress mDstIP;
	private static String mP2pIpStr = "127.0.0.1";
	/**
	 * Holds the most recent reply decoded as a String in the platform charset. It is used only for
	 * the prefix test.
	 */
	private static String mResponseStr;
	/**
	 * Command bytes go at frame index 7 (PREFIX_BYTE.length + TOTAL_LENGTH). Replies carry their
	 * command byte at index 7 and a status or count at index 8.
	 */
	private static final byte COMMAND_TYPE_CONNECT = (byte) 0x80;
	private static final byte COMMAND_TYPE_DEVICE_CONNECTED = (byte) 0x82;
	private static final byte COMMAND_TYPE_DEVICE_DISCONNECT = (byte) 0x81;
	private static final byte COMMAND_TYPE_DEVICE_REAL_DATA = (byte) 0x21;
	private static final byte COMMAND_TYPE_DEVICE_RESET = (byte) 0x22;
	private static final byte COMMAND_TYPE_DEVICE_HISTORY_DATA = (byte) 0x20;
	private static final byte COMMAND_TYPE_DEVICE_LATEST60MIN = (byte) 0x23;
	private static final byte COMMAND_TYPE_DEVICE_RELAY_ONOFF = (byte) 0x24;
	private static final byte COMMAND_TYPE_DEVICE_RESTORE = (byte) 0x25;
	private static final byte COMMAND_TYPE_DEVICE_TIMER = (byte) 0x26;
	private static final byte COMMAND_TYPE_DEVICE_TIMER_REPLY = (byte) 0xA6;
	private static final byte COMMAND_TYPE_DEVICE_CONNECT = (byte) 0x02;
    private static final String HELLO_METER = "hello meter!";
	private static final String BYE_METER = "bye meter!";
	private static final String PREFIX_STR = "meter";
	/**
	 * Leads every outgoing frame. Incoming replies are matched against PREFIX_STR instead.
	 */
	public static final byte[] PREFIX_BYTE = { 0x6D, 0x65, 0x74, 0x65, 0x72 };
	/**
	 * Size of the length field. The low byte is written at index 5 and the high byte at index 6.
	 * Its value counts the command byte plus payload: 1 for bare commands, 2 for the relay
	 * command, 86 for the timer command.
	 */
	public static final int TOTAL_LENGTH = 2;
	public static final int FILE_NAME_LENGTH = 1;
	public static final int FILE_LENGTH = 2;
	public static final int FILE_CHECKSUM_LENGTH = 4;
	public static final int COMMAND_TYPE_LENGTH = 1;
	/**
	 * Equals the header size 5 + 2 + 1. It also serves as the base size of reply buffers and as
	 * the payload offset in connectSelectedMeter.
	 */
	public static final int REPLY_LENGTH_8 = 8;
	/**
	 * Size of the buffer that receives the gateway's device list.
	 */
	public static final int REPLY_BT_INFO_LENGTH = 400;
	private static final int UDP_RESPONSE_TIMEOUT = 5000; // ms
	/**
	 * Filled together by connectGateway, so index i in mDeviceNames and mDeviceAddrs describes the
	 * same device.
	 */
	public static ArrayList<String> mDeviceNames = new ArrayList<String>();
	public static ArrayList<String> mDeviceAddrs = new ArrayList<String>();
	/**
	 * Allows at most one automatic resend of a rejected timer. Only the failure path at the end of
	 * timerSet clears it.
	 */
	private static boolean mTimerCheck = false;
	
    /**
     * Sends the timer command with an 85-byte payload, or a cancel when timerData has one element.
     * It waits for a 9-byte reply and toasts the outcome, resending once if the device answers
     * with status 0.
     */
    static public void timerSet(byte[] timerData) {
		byte commandBuf[]; // For transfer command

		// permitAll lets the blocking socket calls below run on whatever thread calls this method,
		// including the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// 5 + 2 + 1 + 85 = 93 bytes. This full size is sent even in the cancel case.
		commandBuf = new byte[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH
				+ 85]; // 85 is the length of the timer data
		System.arraycopy(PREFIX_BYTE, 0, commandBuf, 0, PREFIX_BYTE.length);
		// 86 is the command byte plus the 85-byte payload.
		commandBuf[PREFIX_BYTE.length] = 86;
		commandBuf[PREFIX_BYTE.length + 1] = 0;
		commandBuf[PREFIX_BYTE.length + TOTAL_LENGTH] = COMMAND_TYPE_DEVICE_TIMER;

		// A one-element timerData is a cancel. The length drops to 2 and the first payload byte
		// (index 8) is 0, while the remaining bytes stay zero from allocation.
		if (timerData.length == 1) {
			commandBuf[PREFIX_BYTE.length] = 2;
			commandBuf[PREFIX_BYTE.length + 1] = 0;
			commandBuf[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH] = 0;
		} else {
			// Copies the payload to index 8. A timerData longer than 85 bytes makes arraycopy
			// throw IndexOutOfBoundsException, which the catch blocks below do not handle.
			System.arraycopy(timerData, 0, commandBuf, PREFIX_BYTE.length
					+ TOTAL_LENGTH + COMMAND_TYPE_LENGTH, timerData.length);
		}

		try {
			DatagramPacket command_packet;
			if (DeviceScanActivity.mP2PMode) {
				// In P2P mode each command opens its own TCP connection. Every exit path below
				// closes it again.
				createTcpSocket();
				dataOutputStream.write(commandBuf, 0, commandBuf.length);
				dataOutputStream.flush();
			} else {
				// UDP socket bound to CLIENT_PORT, created lazily and shared by all methods.
				if (mSocketUdp == null)
					mSocketUdp = new DatagramSocket(CLIENT_PORT);
				command_packet = new DatagramPacket(commandBuf,
						commandBuf.length, mDstIP, mDstPort);
				mSocketUdp.send(command_packet);
			}
			// 9 bytes: the 8-byte header plus one status byte.
			byte[] responseBuf = new byte[PREFIX_BYTE.length + TOTAL_LENGTH
					+ COMMAND_TYPE_LENGTH + 1];
			if (DeviceScanActivity.mP2PMode) {
				// A single read may fill fewer than 9 bytes. Unfilled bytes stay 0 and then fail
				// the status checks.
				dataInputStream.read(responseBuf);
			} else {
				DatagramPacket response_packet = new DatagramPacket(
						responseBuf, responseBuf.length);

				// The timer reply wait is 100000 ms, far longer than FILE_TRANSFER_TIMEOUT used
				// elsewhere.
				mSocketUdp.setSoTimeout(100000);

				mSocketUdp.receive(response_packet);
			}
			showReceivedData(responseBuf);
			mResponseStr = new String(responseBuf);
			// Success needs the prefix, reply command 0xA6 and status 1. The message then depends
			// on the first payload byte sent: 0 means cancel, anything else means setting.
			if (mResponseStr.startsWith(PREFIX_STR)
					&& (responseBuf[7] == COMMAND_TYPE_DEVICE_TIMER_REPLY)
					&& (1 == responseBuf[8])) {
				if (0 == commandBuf[8])
					SupportTools.showShortToast("Timer CANCEL is OK.");
				else
					SupportTools.showShortToast("Timer SETTING is OK.");
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				return;
			} else if (mResponseStr.startsWith(PREFIX_STR)
					&& (responseBuf[7] == COMMAND_TYPE_DEVICE_TIMER_REPLY)
					&& (0 == responseBuf[8])) {
				// The connection is closed first because the resend calls createTcpSocket and
				// opens a fresh one.
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				// The device rejected the timer: retry once
				if (!mTimerCheck) {
					// The flag is set before recursing, so a second rejection inside the nested
					// call returns without another attempt.
					mTimerCheck = true;
					timerSet(timerData);
				}
				return;
			}
		} catch (SocketException e) {
			Log.i("sendCommandData", "SocketException");
		} catch (IOException e) {
			Log.i("sendCommandData", "IOException");
		}
		// Reached after any socket exception, and also when a reply arrives that matches neither
		// status check.
		SupportTools.showShortToast("Timeout!");
		mTimerCheck = false;
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		}
	}
	
    /**
     * Sends the 8-byte restore command with no payload. Returns false with a long toast on a
     * disconnect notice, true when byte 0 of the reply is 1, and false after a "Timeout!" toast
     * otherwise.
     */
    static public boolean deviceDataRestore() {
		byte commandBuf[]; // For transfer command

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		commandBuf = new byte[PREFIX_BYTE.length + TOTAL_LENGTH
				+ COMMAND_TYPE_LENGTH];
		System.arraycopy(PREFIX_BYTE, 0, commandBuf, 0, PREFIX_BYTE.length);
		// Length 1: the command byte only.
		commandBuf[PREFIX_BYTE.length] = 1;
		commandBuf[PREFIX_BYTE.length + 1] = 0;
		commandBuf[PREFIX_BYTE.length + TOTAL_LENGTH] = COMMAND_TYPE_DEVICE_RESTORE;

		try {
			DatagramPacket command_packet;
			if (DeviceScanActivity.mP2PMode) {
				createTcpSocket();
				dataOutputStream.write(commandBuf, 0, commandBuf.length);
				dataOutputStream.flush();
			} else {
				if (mSocketUdp == null)
					mSocketUdp = new DatagramSocket(CLIENT_PORT);
				command_packet = new DatagramPacket(commandBuf,
						commandBuf.length, mDstIP, mDstPort);
				mSocketUdp.send(command_packet);
			}
			// 9-byte buffer: header plus one status byte.
			int responseLength = REPLY_LENGTH_8 + 1;
			byte[] responseBuf = new byte[responseLength];
			if (DeviceScanActivity.mP2PMode) {
				dataInputStream.read(responseBuf);
			} else {
				DatagramPacket response_packet = new DatagramPacket(
						responseBuf, responseBuf.length);
				mSocketUdp.setSoTimeout(FILE_TRANSFER_TIMEOUT);
				mSocketUdp.receive(response_packet);
			}
			mResponseStr = new String(responseBuf);
			showReceivedData(responseBuf);
			// A disconnect notice has reply command 0x81 and status byte 0xFF, which reads as -1
			// as a signed Java byte.
			if (mResponseStr.startsWith(PREFIX_STR)
					&& (responseBuf[7] == COMMAND_TYPE_DEVICE_DISCONNECT)
					&& (-1 == responseBuf[8])) {
				SupportTools
						.showLongToast("Device is disconnected, please re-select device to connect.");
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				return false;
			} else if (1 == responseBuf[0]) {
				SupportTools.showShortToast("Device data restore OK!");
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				return true;
			}
		} catch (SocketException e) {
			Log.i("sendCommandData", "SocketException");
		} catch (IOException e) {
			Log.i("sendCommandData", "IOException");
		}
		SupportTools.showShortToast("Timeout!");
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		}
		return false;
	}
	
    /**
     * Same exchange as deviceDataRestore with the reset command. Returns true only when the reply's
     * first byte is 1.
     */
    static public boolean deviceDataReset() {
		byte commandBuf[]; // For transfer command

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		commandBuf = new byte[PREFIX_BYTE.length + TOTAL_LENGTH
				+ COMMAND_TYPE_LENGTH];
		System.arraycopy(PREFIX_BYTE, 0, commandBuf, 0, PREFIX_BYTE.length);
		commandBuf[PREFIX_BYTE.length] = 1;
		commandBuf[PREFIX_BYTE.length + 1] = 0;
		commandBuf[PREFIX_BYTE.length + TOTAL_LENGTH] = COMMAND_TYPE_DEVICE_RESET;

		try {
			DatagramPacket command_packet;
			if (DeviceScanActivity.mP2PMode) {
				createTcpSocket();
				dataOutputStream.write(commandBuf, 0, commandBuf.length);
				dataOutputStream.flush();
			} else {
				if (mSocketUdp == null)
					mSocketUdp = new DatagramSocket(CLIENT_PORT);
				command_packet = new DatagramPacket(commandBuf,
						commandBuf.length, mDstIP, mDstPort);
				mSocketUdp.send(command_packet);
			}
			int responseLength = REPLY_LENGTH_8 + 1;
			byte[] responseBuf = new byte[responseLength];
			if (DeviceScanActivity.mP2PMode) {
				dataInputStream.read(responseBuf);
			} else {
				DatagramPacket response_packet = new DatagramPacket(
						responseBuf, responseBuf.length);
				mSocketUdp.setSoTimeout(FILE_TRANSFER_TIMEOUT);
				mSocketUdp.receive(response_packet);
			}
			mResponseStr = new String(responseBuf);
			showReceivedData(responseBuf);
			if (mResponseStr.startsWith(PREFIX_STR)
					&& (responseBuf[7] == COMMAND_TYPE_DEVICE_DISCONNECT)
					&& (-1 == responseBuf[8])) {
				SupportTools
						.showLongToast("Device is disconnected, please re-select device to connect.");
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				return false;
			} else if (1 == responseBuf[0]) {
				SupportTools.showShortToast("Device data reset OK!");
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				return true;
			}
		} catch (SocketException e) {
			Log.i("sendCommandData", "SocketException");
		} catch (IOException e) {
			Log.i("sendCommandData", "IOException");
		}
		SupportTools.showShortToast("Timeout!");
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		}
		return false;
	}

	// Request for the latest 60 mins PM data
	static public void getPMLatest60mData() {
		byte commandBuf[]; // For transfer command

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// 8-byte frame with length 1 and no payload.
		commandBuf = new byte[PREFIX_BYTE.length + TOTAL_LENGTH
				+ COMMAND_TYPE_LENGTH];
		System.arraycopy(PREFIX_BYTE, 0, commandBuf, 0, PREFIX_BYTE.length);
		commandBuf[PREFIX_BYTE.length] = 1;
		commandBuf[PREFIX_BYTE.length + 1] = 0;
		commandBuf[PREFIX_BYTE.length + TOTAL_LENGTH] = COMMAND_TYPE_DEVICE_LATEST60MIN;

		try {
			DatagramPacket command_packet;
			if (DeviceScanActivity.mP2PMode) {
				createTcpSocket();
				dataOutputStream.write(commandBuf, 0, commandBuf.length);
				dataOutputStream.flush();
			} else {
				if (mSocketUdp == null)
					mSocketUdp = new DatagramSocket(CLIENT_PORT);
				command_packet = new DatagramPacket(commandBuf,
						commandBuf.length, mDstIP, mDstPort);
				mSocketUdp.send(command_packet);
			}
			// 300 bytes must hold the whole reply, since only one datagram or one TCP read is
			// taken.
			int totalDataLength = 300;

			byte[] responseBuf = new byte[totalDataLength];
			if (DeviceScanActivity.mP2PMode) {
				dataInputStream.read(responseBuf);
			} else {
				DatagramPacket response_packet = new DatagramPacket(
						responseBuf, responseBuf.length);
				mSocketUdp.setSoTimeout(FILE_TRANSFER_TIMEOUT);
				mSocketUdp.receive(response_packet);
			}
			mResponseStr = new String(responseBuf);
			showReceivedData(responseBuf);

			if (mResponseStr.startsWith(PREFIX_STR)
					&& (responseBuf[7] == COMMAND_TYPE_DEVICE_DISCONNECT)
					&& (-1 == responseBuf[8])) {
				// A disconnect notice is reported only through this shared field set to -1. No
				// toast is shown on this path.
				PlugBleWifiCommon.mPMLatest60mDownload = -1;
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				return;
			} else {
				// The first 4 bytes hold the record count (little endian)
				byte[] lengthBuf = new byte[4];
				System.arraycopy(responseBuf, 0, lengthBuf, 0, 4);
				// A count of 60 or less hands the whole buffer, including the four count bytes, to
				// MeterControlActivity. A count of 61 or more falls through to the "Timeout!"
				// toast.
				int packetLength = SupportTools.byteArrayToIntLittle(lengthBuf);
				if (packetLength <= 60) {
					MeterControlActivity.retrieveLatest60mData(responseBuf);
					if (DeviceScanActivity.mP2PMode) {
						closeTcpSocket();
					}
					return;
				}
			}
		} catch (SocketException e) {
			Log.i("sendCommandData", "SocketException");
		} catch (IOException e) {
			Log.i("sendCommandData", "IOException");
		}
		SupportTools.showShortToast("Timeout!");
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		}
	}

	/**
	 * Requests history data. It follows the same send, read and check steps as getPMLatest60mData,
	 * with a 700-byte buffer and a limit of 168 records.
	 */
	static public void getPMHistoryData() {
		byte commandBuf[]; // For transfer command
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		commandBuf = new byte[PREFIX_BYTE.length + TOTAL_LENGTH
				+ COMMAND_TYPE_LENGTH];
		System.arraycopy(PREFIX_BYTE, 0, commandBuf, 0, PREFIX_BYTE.length);
		commandBuf[PREFIX_BYTE.length] = 1;
		commandBuf[PREFIX_BYTE.length + 1] = 0;
		commandBuf[PREFIX_BYTE.length + TOTAL_LENGTH] = COMMAND_TYPE_DEVICE_HISTORY_DATA;

		try {
			DatagramPacket command_packet;
			if (DeviceScanActivity.mP2PMode) {
				createTcpSocket();
				dataOutputStream.write(commandBuf, 0, commandBuf.length);
				dataOutputStream.flush();
			} else {
				if (mSocketUdp == null)
					mSocketUdp = new DatagramSocket(CLIENT_PORT);
				command_packet = new DatagramPacket(commandBuf,
						commandBuf.length, mDstIP, mDstPort);
				mSocketUdp.send(command_packet);
			}
			// 700 bytes must hold the entire history reply from a single read or datagram.
			int totalDataLength = 700;
			byte[] responseBuf = new byte[totalDataLength];
			if (DeviceScanActivity.mP2PMode) {
				dataInputStream.read(responseBuf);
			} else {
				DatagramPacket response_packet = new DatagramPacket(
						responseBuf, responseBuf.length);
				mSocketUdp.setSoTimeout(FILE_TRANSFER_TIMEOUT);
				mSocketUdp.receive(response_packet);
			}
			mResponseStr = new String(responseBuf);
			showReceivedData(responseBuf);
			if (mResponseStr.startsWith(PREFIX_STR)
					&& (responseBuf[7] == COMMAND_TYPE_DEVICE_DISCONNECT)
					&& (-1 == responseBuf[8])) {
				// Disconnect is signalled only through this field set to -1, which the caller is
				// expected to check.
				PlugBleWifiCommon.mPMHistoryDownload = -1;
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				return;
			} else {
				// The first 4 bytes hold the record count (little endian)
				byte[] lengthBuf = new byte[4];
				System.arraycopy(responseBuf, 0, lengthBuf, 0, 4);
				int packetLength = SupportTools.byteArrayToIntLittle(lengthBuf);
				// Counts up to 168 are passed to MeterControlActivity.retrieveHistoryData. Larger
				// counts end in the "Timeout!" toast.
				if (packetLength <= 168) {
					MeterControlActivity.retrieveHistoryData(responseBuf);
					if (DeviceScanActivity.mP2PMode) {
						closeTcpSocket();
					}
					return;
				}
			}

		} catch (SocketException e) {
			Log.i("sendCommandData", "SocketException");
		} catch (IOException e) {
			Log.i("sendCommandData", "IOException");
		}
		SupportTools.showShortToast("Timeout!");
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		}
	}

	/**
	 * Sends the relay command with a fixed payload byte of 1 and does not wait for any reply. The
	 * "Timeout!" toast appears only when sending throws.
	 */
	static public void relayOnOff() {
		byte commandBuf[]; // For transfer command

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// 9 bytes: header plus one payload byte, so the length field is 2.
		commandBuf = new byte[PREFIX_BYTE.length + TOTAL_LENGTH
				+ COMMAND_TYPE_LENGTH + 1];
		System.arraycopy(PREFIX_BYTE, 0, commandBuf, 0, PREFIX_BYTE.length);
		commandBuf[PREFIX_BYTE.length] = 2;
		commandBuf[PREFIX_BYTE.length + 1] = 0;
		commandBuf[PREFIX_BYTE.length + TOTAL_LENGTH] = COMMAND_TYPE_DEVICE_RELAY_ONOFF;
		commandBuf[PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH] = 1;

		try {
			DatagramPacket command_packet;
			if (DeviceScanActivity.mP2PMode) {
				createTcpSocket();
				dataOutputStream.write(commandBuf, 0, commandBuf.length);
				dataOutputStream.flush();
			} else {
				if (mSocketUdp == null)
					mSocketUdp = new DatagramSocket(CLIENT_PORT);
				command_packet = new DatagramPacket(commandBuf,
						commandBuf.length, mDstIP, mDstPort);
				mSocketUdp.send(command_packet);
			}
			// Returns straight after sending. The relay's new state is never confirmed here.
			if (DeviceScanActivity.mP2PMode) {
				closeTcpSocket();
			}
			return;
		} catch (SocketException e) {
			Log.i("sendCommandData", "SocketException");
		} catch (IOException e) {
			Log.i("sendCommandData", "IOException");
		}
		SupportTools.showShortToast("Timeout!");
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		}
	}

	/**
	 * Reads a 20-byte real-time reply into RealViewActivity.mRealData and reports through
	 * RealViewActivity.mRealFlag: -2 for a disconnect notice, 1 for any other reply, -1 on
	 * exception.
	 */
	static public void readRealData() {
		byte commandBuf[]; // For transfer command

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		commandBuf = new byte[PREFIX_BYTE.length + TOTAL_LENGTH
				+ COMMAND_TYPE_LENGTH];
		System.arraycopy(PREFIX_BYTE, 0, commandBuf, 0, PREFIX_BYTE.length);
		commandBuf[PREFIX_BYTE.length] = 1;
		commandBuf[PREFIX_BYTE.length + 1] = 0;
		commandBuf[PREFIX_BYTE.length + TOTAL_LENGTH] = COMMAND_TYPE_DEVICE_REAL_DATA;

		try {
			DatagramPacket command_packet;
			if (DeviceScanActivity.mP2PMode) {
				createTcpSocket();
				dataOutputStream.write(commandBuf, 0, commandBuf.length);
				dataOutputStream.flush();
			} else {
				if (mSocketUdp == null)
					mSocketUdp = new DatagramSocket(CLIENT_PORT);
				command_packet = new DatagramPacket(commandBuf,
						commandBuf.length, mDstIP, mDstPort);
				mSocketUdp.send(command_packet);
			}
			// 20 bytes are taken from one read or datagram. Extra bytes of a longer datagram are
			// dropped.
			int totalDataLength = 20;
			byte[] responseBuf = new byte[totalDataLength];
			if (DeviceScanActivity.mP2PMode) {
				dataInputStream.read(responseBuf);
			} else {
				DatagramPacket response_packet = new DatagramPacket(
						responseBuf, responseBuf.length);
				mSocketUdp.setSoTimeout(FILE_TRANSFER_TIMEOUT);
				mSocketUdp.receive(response_packet);
			}
			mResponseStr = new String(responseBuf);
			showReceivedData(responseBuf);
			// The buffer is published before it is checked, so even a disconnect notice ends up in
			// mRealData.
			RealViewActivity.mRealData = responseBuf;

			if (mResponseStr.startsWith(PREFIX_STR)
					&& (responseBuf[7] == COMMAND_TYPE_DEVICE_DISCONNECT)
					&& (-1 == responseBuf[8])) {
				RealViewActivity.mRealFlag = -2;
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				return;
			} else if ((RealViewActivity.mRealData != null)
					&& (RealViewActivity.mRealData.length > 0)) {
				// The buffer is never null and always 20 long, so every reply that is not a
				// disconnect notice gives flag 1.
				RealViewActivity.mRealFlag = 1;
				if (DeviceScanActivity.mP2PMode) {
					closeTcpSocket();
				}
				return;
			}
		} catch (SocketException e) {
			Log.i("sendCommandData", "SocketException");
		} catch (IOException e) {
			Log.i("sendCommandData", "IOException");
		}
		RealViewActivity.mRealFlag = -1;
		SupportTools.showShortToast("Timeout!");
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		}
	}

	/**
	 * Asks the gateway to connect to the device at meterAddress. The frame carries the device's
	 * 6-byte address and the current system time, and the method returns true only for reply
	 * command 0x82 with status 1.
	 */
	public static boolean connectSelectedMeter(String meterAddress) {
		// 8 + 6 + 6 = 20 bytes. The length field value 13 is the command byte plus 12 payload
		// bytes.
		int selectedMeterDataLength = REPLY_LENGTH_8 + 6 + 6;

		byte selectedMeterData[] = new byte[selectedMeterDataLength];

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		System.arraycopy(PREFIX_BYTE, 0, selectedMeterData, 0, PREFIX_BYTE.length);
		selectedMeterData[PREFIX_BYTE.length] = 13;
		selectedMeterData[PREFIX_BYTE.length + 1] = 0;
		selectedMeterData[PREFIX_BYTE.length + 2] = COMMAND_TYPE_DEVICE_CONNECT;
		// "meter" + Data length(Total Length)(2 bytes) + command type(1 byte)
		// + BT address(6 bytes)

		byte[] meteraddressByte = SupportTools.bdAdressToByteArray(meterAddress);
		SupportTools.showByteData(meteraddressByte);
		// The address fills bytes 8 to 13. bdAdressToByteArray must return at least 6 bytes, or
		// arraycopy throws.
		System.arraycopy(meteraddressByte, 0, selectedMeterData, REPLY_LENGTH_8 ,
				6);
		// "meter" + Data length(2 bytes) + command type(1 byte) + BT
		// address(6 bytes) + system time(6 bytes)

		byte systemTime[] = SupportTools.getSystemTime();
		// The time goes at offset 5 + 2 + 1 + 6 = 14 and fills bytes 14 to 19, the end of the
		// frame.
		System.arraycopy(
				systemTime,
				0,
				selectedMeterData,
				PREFIX_BYTE.length + TOTAL_LENGTH + COMMAND_TYPE_LENGTH
						+ 6,
				6);

		DatagramPacket command_packet;
		try {
			if (DeviceScanActivity.mP2PMode) {
				createTcpSocket();
				dataOutputStream.write(selectedMeterData, 0,
						selectedMeterData.length);
				dataOutputStream.flush();
			} else {
				if (mSocketUdp == null)
					mSocketUdp = new DatagramSocket(CLIENT_PORT);
				command_packet = new DatagramPacket(selectedMeterData,
						selectedMeterData.length, mDstIP, mDstPort);
				mSocketUdp.send(command_packet);
			}
			// 9 bytes: header plus status.
			int changeMeterReplyLength = 9;
			byte[] responseBuf = new byte[changeMeterReplyLength];
			if (DeviceScanActivity.mP2PMode) {
				dataInputStream.read(responseBuf);
			} else {
				DatagramPacket response_packet = new DatagramPacket(
						responseBuf, responseBuf.length);
				mSocketUdp.setSoTimeout(FILE_TRANSFER_TIMEOUT);
				mSocketUdp.receive(response_packet);
			}
			showReceivedData(responseBuf);
			mResponseStr = new String(responseBuf);
			if (mResponseStr.startsWith(PREFIX_STR)
					&& (responseBuf[7] == COMMAND_TYPE_DEVICE_CONNECTED)
					&& (1 == responseBuf[8])) {
				 if (DeviceScanActivity.mP2PMode) {
					 closeTcpSocket();
				 }
				return true;
			}
		} catch (SocketException e) {
			Log.i("sendCommandData", "SocketException");
		} catch (IOException e) {
			Log.i("sendCommandData", "IOException");
		}
		SupportTools.showShortToast("Timeout!");
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		}
		return false;
	}

	/**
	 * Finds the gateway and loads its device list. It sends the hello string by broadcast, or over
	 * a direct TCP connection in P2P mode, then accepts the first reply with command 0x80 and a
	 * nonzero device count. It sets mConnectedGw and shows a toast with the outcome.
	 */
	public static void connectGateway() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		int receiveByteLength = REPLY_BT_INFO_LENGTH;

		try {
			// The port is reset each call so that a previous P2P session does not leave
			// CLIENT_PORT as the destination.
			mDstPort = SERVER_PORT;
			if (DeviceScanActivity.mP2PMode) {
				mP2pIp = InetAddress.getByName(mP2pIpStr);
				System.out.println("mP2pIp = " + mP2pIp);
				mDstPort = CLIENT_PORT;
				mDstIP = mP2pIp;
			}
			// Both addresses come from the current Wi-Fi state. The broadcast address is used only
			// in UDP mode, and the local address is only printed.
			InetAddress broadcast_ip = getBroadcastAddress();
			System.out.println("broadcast ip is " + broadcast_ip);
			InetAddress client_ip = getLocalIpAddress();
			System.out.println("client ip is " + client_ip);
			byte[] helloGateway = HELLO_METER.getBytes();

			if (DeviceScanActivity.mP2PMode) {
				// P2P uses its own socket here with CONNECT_TIMEOUT, instead of createTcpSocket
				// with its shorter timeout.
				mSocketTcp = new Socket(mDstIP, mDstPort);
				mSocketTcp.setSoTimeout(CONNECT_TIMEOUT);
				dataOutputStream = new DataOutputStream(
						mSocketTcp.getOutputStream());
				dataOutputStream.flush();
				dataInputStream = new DataInputStream(
						mSocketTcp.getInputStream());
				dataOutputStream.write(helloGateway, 0, helloGateway.length);
				dataOutputStream.flush();
			} else {
				if (mSocketUdp == null)
					mSocketUdp = new DatagramSocket(CLIENT_PORT);

				// The hello is sent once. The loop below repeats only the receive, never the send.
				DatagramPacket query_packet = new DatagramPacket(helloGateway,
						helloGateway.length, broadcast_ip, mDstPort);
				mSocketUdp.send(query_packet);
			}

			byte[] responseBuf = new byte[receiveByteLength];
			// Up to three replies are examined. A receive timeout throws out of the loop into the
			// catch, so extra passes happen only for replies that arrive but fail the checks or
			// the parse.
			for (int retry_count = 0; retry_count < 3; retry_count++) {
				if (DeviceScanActivity.mP2PMode) {
					dataInputStream.read(responseBuf);
				} else {
					DatagramPacket answer_packet = new DatagramPacket(
							responseBuf, REPLY_BT_INFO_LENGTH);
					mSocketUdp.setSoTimeout(CONNECT_TIMEOUT); // ms
					mSocketUdp.receive(answer_packet);
					// The sender of each datagram becomes the destination before the reply is
					// validated.
					mDstIP = answer_packet.getAddress();
				}
				showReceivedData(responseBuf);
				mResponseStr = new String(responseBuf);
				if (mResponseStr.startsWith(PREFIX_STR)
						&& (responseBuf[7] == COMMAND_TYPE_CONNECT)
						&& (0 != responseBuf[8])) {
					int offset = 0;
					mDeviceAddrs.clear();
					mDeviceNames.clear();
					// The count is a signed byte. A value above 127 becomes negative, the loop
					// runs zero times, and the gateway counts as connected with empty lists.
					int deviceCounts = responseBuf[8];
					boolean wellFormed = true;

					for (int i = 0; i < deviceCounts; i++) {
						/*
						 * Reply layout: "meter"(0-4) + dataLength(5-6) +
						 * CMD(7) + deviceCounts(8), then for each device:
						 * size(1 byte) + name(size - 6 bytes) + BT
						 * address(6 bytes)
						 */
						if (offset + 9 >= responseBuf.length) {
							wellFormed = false;
							break;
						}
						int length = responseBuf[offset + 9];
						// The size covers the name plus 6 address bytes, and a negative signed
						// size also fails here. Example: a first entry of size 10 puts the name at
						// 10 to 13 and the address at 14 to 19, and moves offset to 11, so the
						// next size byte is read at index 20.
						if (length < 6
								|| offset + 10 + length > responseBuf.length) {
							wellFormed = false;
							break;
						}
						int nameArrayLength = length - 6;
						byte[] nameByte = new byte[nameArrayLength];
						System.arraycopy(responseBuf, offset + 10, nameByte, 0, nameArrayLength);
						String deviceNameStr = new String(nameByte);
						mDeviceNames.add(deviceNameStr);

						byte[] addrStrRaw = new byte[6];
						System.arraycopy(
								responseBuf, nameArrayLength + 10 + offset,
								addrStrRaw, 0,
								6);
						String addrStr = SupportTools.hexToBdAddress(addrStrRaw);
						mDeviceAddrs.add(addrStr);
						offset += (1 + length);

					}
					// A malformed list discards what was parsed and goes on to the next receive
					// attempt.
					if (!wellFormed) {
						mDeviceAddrs.clear();
						mDeviceNames.clear();
						continue;
					}
					DeviceScanActivity.mConnectedGw = true;
					SupportTools.showShortToast("Connected gateway IP = "
							+ mDstIP);
					if (DeviceScanActivity.mP2PMode) {
						closeTcpSocket();
					}
					return;
				}
			}
		} catch (IOException e) {
			Log.i("connectGateway", "IOException");
		}
		// Reached when three replies fail the checks, or when any IOException occurs, including a
		// receive timeout.
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		}
		DeviceScanActivity.mConnectedGw = false;
		SupportTools.showShortToast("Connect timeout, please re-connect!");
	}

	/**
	 * Sends the bye string to the current destination, waits 300 ms, then always clears
	 * mConnectedGw and releases the socket used by the current mode.
	 */
	public static void disconnectGateway() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try {
			byte[] byebye = BYE_METER.getBytes();
			DatagramPacket query_packet;

			if (DeviceScanActivity.mP2PMode) {
				createTcpSocket();
				dataOutputStream.write(byebye, 0, byebye.length);
				dataOutputStream.flush();
			} else {
				// UDP mode reuses the socket left by connectGateway or an earlier command. It is
				// not created here.
				query_packet = new DatagramPacket(byebye, byebye.length, mDstIP,
						mDstPort);
				mSocketUdp.send(query_packet);
			}

				// A short pause after sending, before the connection is torn down below.
				Thread.sleep(300);
				Log.i("disconnectGateway", "Disconnected gateway IP = " + mDstIP);
				SupportTools.showShortToast("Disconnected gateway IP = "
						+ mDstIP);
		} catch (InterruptedException e) {
			Log.i("disconnectGateway", "InterruptedException");
		} catch (IOException e) {
			Log.i("disconnectGateway", "IOException");
			SupportTools.showShortToast("Timeout!");
		}
		// Runs whether or not the bye message went out.
		DeviceScanActivity.mConnectedGw = false;
		if (DeviceScanActivity.mP2PMode) {
			closeTcpSocket();
		} else {
			// Closing frees the binding on CLIENT_PORT, so the next connectGateway can create a
			// new socket on that port.
			if (mSocketUdp != null) {
				mSocketUdp.close();
				mSocketUdp = null;
			}
		}
	}

	static private InetAddress getBroadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager) MyApplication.mContext
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		// Keeping the network bits and setting every host bit works byte by byte, so the byte
		// order of the int does not change the result.
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = ipByteArray(broadcast);
		InetAddress broadcastAddr = InetAddress.getByAddress(quads);
		return broadcastAddr;
	}

	/**
	 * Same computation as getBroadcastAddress, returned as the raw int without conversion.
	 */
	static private int getIntBroadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager) MyApplication.mContext
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		return broadcast;
	}

	/**
	 * Same computation, returned as the InetAddress string form, which starts with "/" when no
	 * host name is attached.
	 */
	private String getStrBroadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager) MyApplication.mContext
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = ipByteArray(broadcast);
		String broadcastAddrStr = InetAddress.getByAddress(quads).toString();
		return broadcastAddrStr;
	}

	/**
	 * Returns the device's Wi-Fi address from WifiInfo, converted with ipByteArray.
	 */
	static private InetAddress getLocalIpAddress() throws IOException {
		WifiManager wifiMan = (WifiManager) MyApplication.mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		int ipAddress = wifiInf.getIpAddress();
		byte[] quads = ipByteArray(ipAddress);
		InetAddress localAddr = InetAddress.getByAddress(quads);
		return localAddr;
	}

	private int getIntIpAddress() throws IOException {
		WifiManager wifiMan = (WifiManager) MyApplication.mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		int ipAddress = wifiInf.getIpAddress();
		return ipAddress;
	}

	/**
	 * String form of getLocalIpAddress's result, with the same leading "/" from
	 * InetAddress.toString.
	 */
	static private String getStrIpAddress() throws IOException {
		WifiManager wifiMan = (WifiManager) MyApplication.mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		int ipAddress = wifiInf.getIpAddress();
		byte[] quads = ipByteArray(ipAddress);
		String localAddrStr = InetAddress.getByAddress(quads).toString();
		return localAddrStr;
	}

	static private byte[] ipByteArray(int ipAddr) {

		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((ipAddr >> k * 8) & 0xFF);
		return quads;
	}

	/* show received data */
	private static void showReceivedData(byte[] receivedData) {
		StringBuilder result = new StringBuilder(receivedData.length);
		for (int i = 0; i < receivedData.length; i++) {
			result.append(String.format("%02X ", receivedData[i]));
		}
		String msg_rcv = "Received data: " + " " + result.toString() + "  "
				+ mDstIP + "         " + mDstPort;
		System.out.println(msg_rcv);
	}

	/**
	 * Can be called when no connection is open. It leaves dataOutputStream and dataInputStream
	 * pointing at the closed socket.
	 */
	private static void closeTcpSocket() {
		if (mSocketTcp != null) {
			try {
				mSocketTcp.close();
			} catch (IOException e) {
				Log.i("ConnectOperation", "mSocketTcp close exception");
			}
			mSocketTcp = null;
		}
	}

	/**
	 * Opens one TCP connection per command, with a TCP_RESPONSE_TIMEOUT read timeout. Failures are
	 * logged here and passed on to the caller.
	 */
	private static void createTcpSocket() throws IOException {
		try {
			// Connects to whatever mDstIP and mDstPort hold, so connectGateway must have set them.
			mSocketTcp = new Socket(mDstIP, mDstPort);
			mSocketTcp.setSoTimeout(TCP_RESPONSE_TIMEOUT);
			dataOutputStream = new DataOutputStream(mSocketTcp.getOutputStream());
			dataOutputStream.flush();
			dataInputStream = new DataInputStream(mSocketTcp.getInputStream());
		} catch (IOException e) {
			Log.i("ConnectOperation", "createTcpSocket exception");
			throw e;
		}
	}

}
