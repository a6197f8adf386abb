/*
 * Runs the OTA screen against the plug's upgrade service. setUp opens the control screen, leaves
 * it through the home item to reach OtaActivity, and waits for the plug. Tests pick an image file
 * or the bundled one, start programming and wait for the screen's message, then compare the bytes
 * the plug stored. Others check that abort, leaving the screen or a lost service stop the
 * transfer. Methods run in name order, which the letter prefixes fix.
 */
package com.callefen.android.smartplug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.os.Environment;
import android.widget.TextView;

import com.callefen.android.floodmesh.FloodMeshActivityTest;
import com.callefen.android.smarthome.R;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OtaActivityTest {
	private FakeBleDevice plug;
	private ActivityController<OtaActivity> controller;
	private OtaActivity ota;

	@Before
	public void setUp() throws Exception {
		plug = FakeBleDevice.install(true);
		DeviceControlActivity control = plug.openControl().get();
		// The home item on the control screen starts the OTA screen, which is built from the next
		// started intent.
		control.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		controller = Robolectric.buildActivity(OtaActivity.class, shadowOf(control).getNextStartedActivity()).setup();
		ota = controller.get();
		plug.settle();
	}

	private String message() {
		return ((TextView) ota.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void aPickedFileIsSentAndVerified() throws Exception {
		byte[] image = new byte[40];
		new Random(1).nextBytes(image);
		// With storage removed, selecting a file only shows a toast and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ota.findViewById(R.id.select_file).performClick();
		assertEquals("Not found external storage!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(ota).getNextStartedActivity());
		FakeBleDevice.pickFile(ota, image);
		ota.onClickOTAProgram(null);
		FakeBleDevice.await(() -> message().equals("Programming OTA is successful."));
		// The plug keeps only chunks whose check passed, so equal bytes mean every chunk arrived
		// intact.
		assertArrayEquals(image, plug.image.toByteArray());
	}

	@Test
	public void bTheBundledImageIsSentAndVerified() throws Exception {
		// Home on this screen selects the image bundled in the app's assets, instead of a picked
		// file.
		ota.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ota.onClickOTAProgram(null);
		FakeBleDevice.await(() -> message().equals("Programming OTA is successful."));
		InputStream in = ota.getAssets().open("smart_plug-320b101.ota.bin");
		assertArrayEquals(in.readAllBytes(), plug.image.toByteArray());
	}

	@Test
	public void cLeavingTheScreenStopsTheTransfer() throws Exception {
		// Collects any exception thrown on another thread while the screen is torn down in the
		// middle of a transfer.
		List<Throwable> thrown = FloodMeshActivityTest.uncaughtDuring(() -> {
			FakeBleDevice.pickFile(ota, new byte[4000]);
			ota.onClickOTAProgram(null);
			controller.pause().stop().destroy();
			FakeBleDevice.await(() -> !ShadowDialog.getLatestDialog().isShowing());
			int sent = plug.image.size();
			// No further chunks may arrive in the 200 ms after the dialog closed.
			Thread.sleep(200);
			assertEquals(sent, plug.image.size());
		});
		assertTrue(thrown.isEmpty());
	}

	@Test
	public void dAHandshakeWithoutTheServiceFails() throws Exception {
		FakeBleDevice.pickFile(ota, new byte[40]);
		List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
		// Disconnects the most recently bound service connection before programming starts.
		bound.get(bound.size() - 1).onServiceDisconnected(null);
		ota.onClickOTAProgram(null);
		FakeBleDevice.await(() -> message().equals("Programming OTA failed."));
	}

	@Test
	public void zAbortStopsTheTransferBeforeVerify() throws Exception {
		FakeBleDevice.pickFile(ota, new byte[4000]);
		ota.onClickOTAProgram(null);
		ota.onClickOTAAbort(null);
		assertEquals("OTA action canceled!", message());
		List<byte[]> commands = plug.written(BluetoothLeService.UUID_CHAR_UPGRADE_CONTROL_POINT);
		// The last control command starts with 7 and no command 3 was sent, so the image was never
		// verified.
		assertEquals(7, commands.get(commands.size() - 1)[0]);
		for (byte[] command : commands)
			assertTrue(command[0] != 3);
		// Fewer than all 4000 bytes were stored.
		assertTrue(plug.image.size() < 4000);
		FakeBleDevice.await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
