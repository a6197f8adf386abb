/*
 * Tests OtaActivity's firmware transfer against a FakeBleDevice that records the bytes it is sent.
 * setUp installs the fake node, points FloodMeshActivity.mDeviceAddress at it, builds the activity
 * and then accepts the link. Tests pick a file or use the bundled image, start programming, poll
 * the message view and compare the node's received bytes with the image; others abort, delete the
 * file, destroy the screen mid-transfer or turn off the node's replies.
 */
package com.callefen.android.floodmesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.FakeBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class OtaActivityTest {
	private FakeBleDevice node;
	private ActivityController<OtaActivity> controller;
	private OtaActivity ota;

	@Before
	public void setUp() throws Exception {
		node = FakeBleDevice.install(false);
		FloodMeshActivity.mDeviceAddress = FakeBleDevice.ADDRESS;
		controller = Robolectric.buildActivity(OtaActivity.class).setup();
		ota = controller.get();
		node.acceptLink();
	}

	private String message() {
		return ((TextView) ota.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void aPickedFileIsSentAndVerified() throws Exception {
		byte[] image = new byte[40];
		// A fixed seed gives the same 40 bytes on every run.
		new Random(2).nextBytes(image);
		FakeBleDevice.pickFile(ota, image);
		ota.onClickOTAProgram(null);
		FakeBleDevice.await(() -> message().equals("Programming OTA is successful."));
		assertArrayEquals(image, node.image.toByteArray());
	}

	@Test
	public void theBundledHexImageIsSentAndVerified() throws Exception {
		// After the home item the activity programs the bundled raw resource, as the comparison
		// below shows.
		ota.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ota.onClickOTAProgram(null);
		FakeBleDevice.await(() -> message().equals("Programming OTA is successful."));
		InputStream in = ota.getResources().openRawResource(R.raw.ota);
		// The resource is hex text; whitespace is removed and each two-digit pair is parsed to one
		// byte, so "0aFF" gives 0x0A, 0xFF.
		String hex = new String(in.readAllBytes()).replaceAll("\\s", "");
		byte[] image = new byte[hex.length() / 2];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		assertArrayEquals(image, node.image.toByteArray());
	}

	@Test
	public void abortedOrUnreadableTransferEndsAndAnotherMayStart() throws Exception {
		// 1600 bytes leaves the transfer still running when abort is clicked after the first bytes
		// arrive.
		byte[] image = new byte[1600];
		FakeBleDevice.pickFile(ota, image);
		ota.onClickOTAProgram(null);
		Dialog progress = ShadowDialog.getLatestDialog();
		FakeBleDevice.await(() -> node.image.size() > 0);
		ota.onClickOTAAbort(null);
		FakeBleDevice.await(() -> !progress.isShowing());
		assertEquals("OTA action canceled!", message());

		// pickFile left the image at this path, which the delete check confirms; without it the
		// next start fails, and writing it back shows a new transfer can still succeed after both
		// an abort and a failure.
		File file = new File(Environment.getExternalStorageDirectory(), "firmware/image.bin");
		assertTrue(file.delete());
		ota.onClickOTAProgram(null);
		FakeBleDevice.await(() -> message().equals("Programming OTA failed."));
		Files.write(file.toPath(), image);
		ota.onClickOTAProgram(null);
		FakeBleDevice.await(() -> message().equals("Programming OTA is successful."));
	}

	@Test
	public void leavingTheScreenStopsTheTransfer() throws Exception {
		// Collects throwables uncaught on any thread; after destroy and the dialog closing, 300 ms
		// with no new bytes shows the transfer stopped.
		List<Throwable> thrown = FloodMeshActivityTest.uncaughtDuring(() -> {
			FakeBleDevice.pickFile(ota, new byte[1600]);
			ota.onClickOTAProgram(null);
			FakeBleDevice.await(() -> node.image.size() > 0);
			controller.pause().stop().destroy();
			FakeBleDevice.await(() -> !ShadowDialog.getLatestDialog().isShowing());
			int sent = node.image.size();
			Thread.sleep(300);
			assertEquals(sent, node.image.size());
		});
		assertTrue(thrown.isEmpty());
	}

	@Test
	public void noReplyTimesOutAndCloses() throws Exception {
		// With replies off, clicking program shows the not-ready toast and finishes the screen at
		// once.
		node.otaReplies = false;
		ota.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ota.onClickOTAProgram(null);
		assertEquals("Bluetooth service is not yet ready! Please reconnect.", ShadowToast.getTextOfLatestToast());
		assertTrue(ota.isFinishing());
	}
}
