package com.callefen.android.smartplug;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the app's one GATT link: the smart plug, or a mesh node during its firmware update.
 * Connection events and the plug's one-byte replies (relay state, reset and restore results) are
 * broadcast. Readings, history records and firmware update replies go straight to the fields and
 * methods the waiting screens poll.
 *
 * The plug sends while a notification is on: the live reading (20 bytes) and the history and
 * 60-minute records (4-byte record count, then 4-byte little-endian records). It answers its relay
 * command, and notifying the relay on, with the relay state, and its reset and restore commands
 * with 1 when done.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	public final static UUID UUID_SERVICE_POWER_METER = UUID.fromString("c1e10000-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_POWER_METER_REAL_DATA = UUID.fromString("c1e10001-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_POWER_METER_HISTORY = UUID.fromString("c1e10002-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_POWER_METER_LATEST60M = UUID.fromString("c1e10003-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_RELAY_ONOFF = UUID.fromString("c1e10004-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_DATA_RESET = UUID.fromString("c1e10005-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_DATA_RESTORE = UUID.fromString("c1e10006-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_SYSTEM_TIME = UUID.fromString("c1e10007-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_TIMER = UUID.fromString("c1e10008-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	// The firmware upgrade service of both the plug and the mesh nodes.
	public final static UUID UUID_SERVICE_UPGRADE = UUID.fromString("c1e10100-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_UPGRADE_CONTROL_POINT = UUID.fromString("c1e10101-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CHAR_UPGRADE_DATA = UUID.fromString("c1e10102-5a0f-4d2b-9b7e-3f6a8d2e1c00");
	public final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Command bytes, the same codes the gateway uses for the plug.
	public final static byte COMMAND_DATA_RESET = 0x22;
	public final static byte COMMAND_RELAY_ONOFF = 0x24;
	public final static byte COMMAND_DATA_RESTORE = 0x25;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	public static BluetoothGatt mBluetoothGatt;

	/**
	 * Set just before the relay state is broadcast, so the receiver reads the byte as that state.
	 */
	public static boolean mRelayOnOff = false;
	/**
	 * True once the connected device shows both upgrade characteristics.
	 */
	public static boolean mConnReady = false;
	/**
	 * The control point answers a command with a status byte (0 = OK). It is kept as command << 4 |
	 * status, so OK after prepare, download and verify reads 16, 32 and 48. A data chunk written
	 * without error reads 0.
	 */
	public volatile int mOtaWriteStatus = -101;
	private byte mOtaCommand;

	/**
	 * GATT takes one write at a time: each waits here for the callback of the one before, and all
	 * wait until the services are discovered. An entry is {characteristic, value, is CCCD write}.
	 */
	private final LinkedList<Object[]> mRequests = new LinkedList<Object[]>();
	private boolean mRequestBusy = false;
	private boolean mServicesDiscovered = false;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				broadcastUpdate(ACTION_GATT_CONNECTED);
				Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				clearRequests();
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				return;
			}
			mConnReady = checkConnUUID(UUID_SERVICE_UPGRADE, UUID_CHAR_UPGRADE_CONTROL_POINT) != null
					&& checkConnUUID(UUID_SERVICE_UPGRADE, UUID_CHAR_UPGRADE_DATA) != null;
			if (mConnReady) {
				setNotification(UUID_SERVICE_UPGRADE, UUID_CHAR_UPGRADE_CONTROL_POINT, true);
			}
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			synchronized (BluetoothLeService.this) {
				mServicesDiscovered = true;
				nextRequest();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				int status) {
			if (UUID_CHAR_UPGRADE_DATA.equals(characteristic.getUuid())) {
				mOtaWriteStatus = status;
			}
			requestDone();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			requestDone();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				byte[] value) {
			UUID uuid = characteristic.getUuid();
			if (UUID_CHAR_POWER_METER_REAL_DATA.equals(uuid)) {
				RealViewActivity.mRealData = value;
				RealViewActivity.mRealFlag = 1;
			} else if (UUID_CHAR_POWER_METER_HISTORY.equals(uuid)) {
				DeviceControlActivity.retrieveHistoryData(value);
			} else if (UUID_CHAR_POWER_METER_LATEST60M.equals(uuid)) {
				DeviceControlActivity.retrieveLatest60mData(value);
			} else if (UUID_CHAR_RELAY_ONOFF.equals(uuid)) {
				mRelayOnOff = true;
				broadcastUpdate(ACTION_DATA_AVAILABLE, value[0]);
			} else if (UUID_CHAR_DATA_RESET.equals(uuid) || UUID_CHAR_DATA_RESTORE.equals(uuid)) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, value[0]);
			} else if (UUID_CHAR_UPGRADE_CONTROL_POINT.equals(uuid)) {
				mOtaWriteStatus = mOtaCommand << 4 | (value[0] & 0xFF);
			}
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	private void broadcastUpdate(final String action, byte data) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, data);
		sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The link is closed once no screen is bound.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Returns false when the device has no Bluetooth.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Connects to the device at address. The link to the same device is reused; any other link is
	 * closed first. The result comes as ACTION_GATT_CONNECTED.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			return mBluetoothGatt.connect();
		}
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void close() {
		clearRequests();
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mBluetoothDeviceAddress = null;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	/**
	 * The connected device's characteristic, or null when it has no such service or characteristic.
	 */
	public static BluetoothGattCharacteristic checkConnUUID(UUID serviceUuid, UUID characteristicUuid) {
		if (mBluetoothGatt == null)
			return null;
		BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
		if (service == null)
			return null;
		return service.getCharacteristic(characteristicUuid);
	}

	public void relayOnOffNotify(boolean enable) {
		setNotification(UUID_SERVICE_POWER_METER, UUID_CHAR_RELAY_ONOFF, enable);
	}

	public void relayOnOff() {
		writeCharacteristic(UUID_SERVICE_POWER_METER, UUID_CHAR_RELAY_ONOFF, new byte[] { COMMAND_RELAY_ONOFF });
	}

	/**
	 * true turns the reply on and sends the reset; false turns the reply off.
	 */
	public void deviceDataReset(boolean enable) {
		setNotification(UUID_SERVICE_POWER_METER, UUID_CHAR_DATA_RESET, enable);
		if (enable)
			writeCharacteristic(UUID_SERVICE_POWER_METER, UUID_CHAR_DATA_RESET, new byte[] { COMMAND_DATA_RESET });
	}

	public void deviceDataRestore(boolean enable) {
		setNotification(UUID_SERVICE_POWER_METER, UUID_CHAR_DATA_RESTORE, enable);
		if (enable)
			writeCharacteristic(UUID_SERVICE_POWER_METER, UUID_CHAR_DATA_RESTORE, new byte[] { COMMAND_DATA_RESTORE });
	}

	/**
	 * time: year - 2000, month, day, hour, minute, second (SupportTools.getSystemTime).
	 */
	public void systemTimeSync(byte[] time) {
		writeCharacteristic(UUID_SERVICE_POWER_METER, UUID_CHAR_SYSTEM_TIME, time);
	}

	/**
	 * One 20-byte piece of the 85-byte timer frame, or the one-byte cancel.
	 */
	public void timerSet(byte[] data) {
		writeCharacteristic(UUID_SERVICE_POWER_METER, UUID_CHAR_TIMER, data);
	}

	public void getPMHistoryData(boolean enable) {
		setNotification(UUID_SERVICE_POWER_METER, UUID_CHAR_POWER_METER_HISTORY, enable);
	}

	public void getPMLatest60mData(boolean enable) {
		setNotification(UUID_SERVICE_POWER_METER, UUID_CHAR_POWER_METER_LATEST60M, enable);
	}

	public void readRealData(boolean enable) {
		setNotification(UUID_SERVICE_POWER_METER, UUID_CHAR_POWER_METER_REAL_DATA, enable);
	}

	/**
	 * Byte 0 is the command; the reply status lands in mOtaWriteStatus.
	 */
	public void otaCommand(byte[] data) {
		mOtaCommand = data[0];
		writeCharacteristic(UUID_SERVICE_UPGRADE, UUID_CHAR_UPGRADE_CONTROL_POINT, data);
	}

	public void OTAProgram(byte[] data) {
		writeCharacteristic(UUID_SERVICE_UPGRADE, UUID_CHAR_UPGRADE_DATA, data);
	}

	private void setNotification(UUID serviceUuid, UUID characteristicUuid, boolean enable) {
		request(serviceUuid, characteristicUuid, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, true);
	}

	private void writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
		// Copied, as callers refill their buffer for the next piece.
		request(serviceUuid, characteristicUuid, value.clone(), false);
	}

	private synchronized void request(UUID serviceUuid, UUID characteristicUuid, byte[] value, boolean cccd) {
		mRequests.add(new Object[] { serviceUuid, characteristicUuid, value, cccd });
		nextRequest();
	}

	private synchronized void requestDone() {
		mRequestBusy = false;
		nextRequest();
	}

	private synchronized void clearRequests() {
		mRequests.clear();
		mRequestBusy = false;
		mServicesDiscovered = false;
		mConnReady = false;
	}

	private synchronized void nextRequest() {
		while (!mRequestBusy && mServicesDiscovered && !mRequests.isEmpty()) {
			Object[] request = mRequests.poll();
			BluetoothGattCharacteristic characteristic = checkConnUUID((UUID) request[0], (UUID) request[1]);
			byte[] value = (byte[]) request[2];
			if (characteristic == null) {
				Log.w(TAG, "No characteristic " + request[1]);
				continue;
			}
			// Set before the write, whose callback may come before it returns.
			mRequestBusy = true;
			boolean started;
			if ((Boolean) request[3]) {
				mBluetoothGatt.setCharacteristicNotification(characteristic, value[0] != 0);
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
				started = descriptor != null && descriptor.setValue(value) && mBluetoothGatt.writeDescriptor(descriptor);
			} else {
				characteristic.setValue(value);
				started = mBluetoothGatt.writeCharacteristic(characteristic);
			}
			if (!started) {
				Log.w(TAG, "Write failed: " + request[1]);
				mRequestBusy = false;
			}
		}
	}
}
