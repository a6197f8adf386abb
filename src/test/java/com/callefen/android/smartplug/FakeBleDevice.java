/*
 * Acts as the smart plug or a mesh node for the app's BluetoothLeService under Robolectric.
 * install grants permissions, clears the app's static Bluetooth state and binds the service. It
 * also hooks the connect, so this object becomes the GATT callback and passes each event on to the
 * app's own callback. Enabling a notification or sending a command starts a thread that replies in
 * 20-byte packets, waiting delay ms before each. settle and await let a test wait for those
 * threads and then run what they posted to the main looper. Firmware chunks are checked one by
 * one, and the whole image is checked on the final command.
 */
package com.callefen.android.smartplug;

import static com.callefen.android.smartplug.BluetoothLeService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.callefen.android.smarthome.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import utils.SelectFileActivity;

/**
 * Plays the smart plug, or a mesh node, behind Robolectric's Bluetooth shadows: it offers the
 * services, keeps every write, answers from its own threads and takes a firmware image only in
 * chunks whose CRC holds, verified at the end.
 */
public class FakeBleDevice extends BluetoothGattCallback {
	public static final String ADDRESS = "00:11:22:33:44:55";

	/** What the plug sends when asked; null keeps it silent. */
	public byte[] reading, history, latest60m;
	/** Milliseconds before each reply packet; readings counts the live readings asked for. */
	public int delay = 20, readings;
	/**
	 * When false, the control point still takes commands but never answers.
	 */
	public boolean otaReplies = true;
	/**
	 * Relay state: each relay command toggles it, and enabling the relay notification sends it.
	 */
	public byte relay = 0;
	/**
	 * Payload of each chunk that passed its check, in arrival order; control command 1 resets it.
	 */
	public final ByteArrayOutputStream image = new ByteArrayOutputStream();
	/**
	 * Each written value is kept per characteristic, guarded by this object's lock.
	 */
	private final Map<UUID, List<byte[]>> writes = new HashMap<>();
	/**
	 * Reply threads started by send, for settle to join.
	 */
	private final List<Thread> replies = new ArrayList<>();
	/**
	 * The app's own callback, which every event is passed on to.
	 */
	private BluetoothGattCallback app;
	private BluetoothGatt gatt;
	/**
	 * imageSize is announced by command 2; crcXor is the XOR of the tags of all chunks accepted
	 * since command 1.
	 */
	private int imageSize, crcXor;

	/** The plug (with its power meter) or a node, at ADDRESS, reached by the app's BluetoothLeService. */
	public static FakeBleDevice install(boolean plug) {
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// These statics would otherwise carry an earlier test's link and connection flag into this
		// one.
		BluetoothLeService.mBluetoothGatt = null;
		DeviceControlActivity.mBluetoothLeService = null;
		DeviceControlActivity.mConnected = false;
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// When a screen binds to BluetoothLeService, it then receives this instance's binder.
		shadowOf(context).setComponentNameAndServiceForBindService(
				new ComponentName(context, BluetoothLeService.class), service.onBind(null));
		FakeBleDevice device = new FakeBleDevice();
		List<BluetoothGattService> services = new ArrayList<>();
		// Both kinds of device offer the upgrade service; only the plug adds the power meter
		// service and its characteristics.
		services.add(service(UUID_SERVICE_UPGRADE, UUID_CHAR_UPGRADE_CONTROL_POINT, UUID_CHAR_UPGRADE_DATA));
		if (plug)
			services.add(service(UUID_SERVICE_POWER_METER, UUID_CHAR_POWER_METER_REAL_DATA,
					UUID_CHAR_POWER_METER_HISTORY, UUID_CHAR_POWER_METER_LATEST60M, UUID_CHAR_RELAY_ONOFF,
					UUID_CHAR_DATA_RESET, UUID_CHAR_DATA_RESTORE, UUID_CHAR_SYSTEM_TIME, UUID_CHAR_TIMER));
		shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS))
				.setGattConnectionInterceptor(gatt -> {
					device.gatt = gatt;
					device.app = shadowOf(gatt).getGattCallback();
					shadowOf(gatt).setGattCallback(device);
					for (BluetoothGattService s : services)
						shadowOf(gatt).addDiscoverableService(s);
				});
		return device;
	}

	private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID c : characteristics) {
			// Each characteristic can be written and can notify, and carries the client
			// configuration descriptor that onDescriptorWrite watches.
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			ch.addDescriptor(new BluetoothGattDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG,
					BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(ch);
		}
		return service;
	}

	/** Opens the plug's screen with the extras the scan screen passes; the plug accepts the link. */
	public ActivityController<DeviceControlActivity> openControl() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class)
				.putExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME, "Plug")
				.putExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS, ADDRESS);
		ActivityController<DeviceControlActivity> controller = Robolectric.buildActivity(
				DeviceControlActivity.class, intent).setup();
		// setup has run the screen's connect, so acceptLink can now report the link as up.
		acceptLink();
		return controller;
	}

	public void acceptLink() throws InterruptedException {
		// Idling first runs the work the screen posted, such as the bind and connect, so gatt is
		// set before the state change is sent with it.
		shadowOf(Looper.getMainLooper()).idle();
		onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		settle();
	}

	/** Waits for every reply sent so far, then for the main thread to handle it. */
	public void settle() throws InterruptedException {
		// Iterates a copy taken now, so only the replies sent so far are joined.
		for (Thread t : new ArrayList<>(replies))
			t.join();
		// Callbacks from the reply threads post work to the main looper, which runs here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 20 ms, about 20 seconds, idling the main looper each round; the
		// final assert fails the test if done never holds.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Saves image as a .bin under external storage and picks it for the OTA screen. */
	public static void pickFile(Activity ota, byte[] image) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "firmware");
		dir.mkdirs();
		Files.write(new File(dir, "image.bin").toPath(), image);
		// A second file with the same bytes but another extension lets the count check below show
		// that only the .bin is listed.
		Files.write(new File(dir, "notes.txt").toPath(), image);
		ota.findViewById(R.id.select_file).performClick();
		Intent pick = shadowOf(ota).getNextStartedActivityForResult().intent;
		SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, pick).setup().get();
		assertEquals(1, select.getListView().getCount());
		assertTrue(shadowOf(select.getListView()).performItemClick(0));
		// Hands the pick result back to the OTA screen, as the system would when the picker
		// returns.
		shadowOf(ota).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	public synchronized List<byte[]> written(UUID characteristic) {
		List<byte[]> list = writes.get(characteristic);
		// Returns a copy, empty when nothing was written, so later writes do not change the list a
		// test is checking.
		return list == null ? new ArrayList<byte[]>() : new ArrayList<>(list);
	}

	/** Records of the plug: a 4-byte count, then value i * unit for i = 0..count-1, little-endian. */
	public static byte[] records(int count, int unit) {
		// For example, records(3, 6000) gives 16 bytes holding 3, 0, 6000 and 12000.
		ByteBuffer buffer = ByteBuffer.allocate(4 + 4 * count).order(ByteOrder.LITTLE_ENDIAN).putInt(count);
		for (int i = 0; i < count; i++)
			buffer.putInt(i * unit);
		return buffer.array();
	}

	private void send(UUID uuid, byte[] data) {
		if (data == null)
			return;
		// The upgrade control point lives in the upgrade service; every other reply comes from the
		// power meter service.
		BluetoothGattCharacteristic ch = checkConnUUID(uuid.equals(UUID_CHAR_UPGRADE_CONTROL_POINT)
				? UUID_SERVICE_UPGRADE : UUID_SERVICE_POWER_METER, uuid);
		Thread t = new Thread(() -> {
			// Splits the reply into 20-byte packets, each sent after delay ms: a 44-byte
			// records(10, …) goes out as 20, 20 and 4 bytes.
			for (int i = 0; i < data.length; i += 20) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					// An interrupt ends the reply without sending the remaining packets.
					return;
				}
				app.onCharacteristicChanged(gatt, ch, Arrays.copyOfRange(data, i, Math.min(i + 20, data.length)));
			}
		});
		synchronized (this) {
			replies.add(t);
		}
		// The thread is registered before it starts, so a settle that runs after this call joins
		// it.
		t.start();
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
		app.onConnectionStateChange(g, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		app.onServicesDiscovered(g, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
		app.onDescriptorWrite(g, d, status);
		UUID c = d.getCharacteristic().getUuid();
		// A first byte of 0 turns notifications off and gets no reply; any other value counts as
		// enabling them.
		if (d.getValue()[0] == 0)
			return;
		if (c.equals(UUID_CHAR_POWER_METER_REAL_DATA)) {
			// Counts the live-data request even when reading is null and nothing is sent.
			readings++;
			send(c, reading);
		}
		else if (c.equals(UUID_CHAR_POWER_METER_HISTORY))
			send(c, history);
		else if (c.equals(UUID_CHAR_POWER_METER_LATEST60M))
			send(c, latest60m);
		else if (c.equals(UUID_CHAR_RELAY_ONOFF))
			send(c, new byte[] { relay });
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
		UUID c = ch.getUuid();
		byte[] v = ch.getValue();
		synchronized (this) {
			if (!writes.containsKey(c))
				writes.put(c, new ArrayList<byte[]>());
			writes.get(c).add(v);
		}
		if (c.equals(UUID_CHAR_UPGRADE_DATA)) {
			// Each chunk is its payload followed by a 4-byte little-endian tag.
			int n = v.length - 4;
			CRC32 crc = new CRC32();
			crc.update(v, 0, n);
			int tag = ByteBuffer.wrap(v, n, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			// The tag is the CRC-32 before its final reflection and inversion.
			boolean good = ~Integer.reverse(tag) == (int) crc.getValue();
			// A chunk that fails the check is not stored and is reported to the app as
			// GATT_FAILURE.
			if (good) {
				image.write(v, 0, n);
				crcXor ^= tag;
			}
			app.onCharacteristicWrite(g, ch, good ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
			return;
		}
		// Other writes are reported with the status they came with, before any reply is started.
		app.onCharacteristicWrite(g, ch, status);
		if (c.equals(UUID_CHAR_RELAY_ONOFF) && v[0] == COMMAND_RELAY_ONOFF) {
			relay ^= 1;
			send(c, new byte[] { relay });
		} else if (c.equals(UUID_CHAR_DATA_RESET) && v[0] == COMMAND_DATA_RESET
				|| c.equals(UUID_CHAR_DATA_RESTORE) && v[0] == COMMAND_DATA_RESTORE) {
			send(c, new byte[] { 1 });
		} else if (c.equals(UUID_CHAR_UPGRADE_CONTROL_POINT) && otaReplies) {
			byte result = 0;
			// Command 1 starts a new image. Command 2 gives its size as a little-endian 16-bit
			// value in bytes 1 and 2; for example, 40 and 0 announce a 40-byte image.
			if (v[0] == 1) {
				image.reset();
				crcXor = 0;
			} else if (v[0] == 2) {
				imageSize = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
			} else if (v[0] == 3 && (image.size() != imageSize
					|| ByteBuffer.wrap(v, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != ~Integer.reverse(crcXor))) {
				// Reached on command 3 when the stored image differs from the announced size, or
				// bytes 1–4 differ from the inverted, bit-reversed XOR of the accepted tags. Every
				// other case answers 0.
				result = 3;
			}
			send(c, new byte[] { result });
		}
	}
}
