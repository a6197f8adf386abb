/*
 * Drives the plug's control screen, and the screens it opens, against a FakeBleDevice plug under
 * Robolectric. Each test starts from setUp, which installs the plug, opens DeviceControlActivity
 * and completes the link, and ends in tearDown, which runs the screen down to destroy. Tests call
 * the screens' click handlers, then wait on the plug's reply threads with settle or await before
 * reading dialogs, started intents or the shared preferences the screens wrote. The plug's public
 * fields decide what it answers, so a test sets them before the click that asks.
 */
package com.callefen.android.smartplug;

import static com.callefen.android.smartplug.FakeBleDevice.ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.charts.LineChartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import utils.SupportTools;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {
	/**
	 * The plug the app talks to; its fields choose the replies and its written() shows what the
	 * app sent.
	 */
	private FakeBleDevice plug;
	private ActivityController<DeviceControlActivity> controller;
	private DeviceControlActivity control;

	@Before
	public void setUp() throws Exception {
		plug = FakeBleDevice.install(true);
		controller = plug.openControl();
		control = controller.get();
	}

	@After
	public void tearDown() {
		// Takes the control screen through pause, stop and destroy so it does not stay running
		// into the next test.
		controller.pause().stop().destroy();
	}

	/**
	 * Pops the next intent the control screen started and asserts it targets type. It then builds
	 * that screen from the same intent, so the new screen sees the extras the control screen
	 * passed.
	 */
	private <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(control).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String message() {
		// Message of the newest alert dialog; both the confirmation dialogs and the result dialogs
		// are read through here.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void confirm() throws Exception {
		// Pressing OK sends the command. Idling the main looper runs the click's posted work, and
		// settle then waits for the plug's reply threads and handles their callbacks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		plug.settle();
	}

	@Test
	public void connectingSyncsThePlugClock() {
		// openControl already reported the link as connected, so the clock write has been made by
		// now.
		assertTrue(DeviceControlActivity.mConnected);
		byte[] time = plug.written(BluetoothLeService.UUID_CHAR_SYSTEM_TIME).get(0);
		assertEquals(6, time.length);
		// Only the first three of the six bytes are compared, so the rest may differ between the
		// app's call and this one.
		assertArrayEquals(Arrays.copyOf(SupportTools.getSystemTime(), 3), Arrays.copyOf(time, 3));
	}

	@Test
	public void relayResetAndRestoreFollowThePlugReplies() throws Exception {
		// The plug's relay starts at 0, so the dialog reports OFF. Confirming writes the toggle
		// command, the plug flips relay to 1 and echoes it back, and the next press reads ON.
		control.onClickRelayOnOff(null);
		assertTrue(message().startsWith("Current state is OFF"));
		confirm();
		assertEquals(1, plug.relay);
		control.onClickRelayOnOff(null);
		assertTrue(message().startsWith("Current state is ON"));

		control.onClickResetData(null);
		confirm();
		assertEquals("Reset data is OK!", message());

		// Restore asks for no confirmation, so settle alone is enough to wait for the plug's reply
		// of 1.
		control.onClickDataRestore(null);
		plug.settle();
		assertEquals("Restore data is OK!", message());
	}

	@Test
	public void historyDownloadIsStoredThenSelectionOpens() throws Exception {
		// Two of twelve records are lost: that download ends, and the next one is taken.
		plug.history = FakeBleDevice.records(10, 360000);
		// records() puts the count in the first little-endian int. Setting its low byte to 12
		// makes the plug announce 12 records while sending only ten values.
		plug.history[0] = 12;
		control.onClickHistoryDataSelection(null);
		// The first download is over once its progress dialog exists and has been closed.
		FakeBleDevice.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		plug.history[0] = 10;
		control.onClickHistoryDataSelection(null);
		FakeBleDevice.await(() -> shadowOf(control).peekNextStartedActivity() != null);
		SharedPreferences saved = control.getSharedPreferences(ADDRESS, 0);
		assertEquals(10, saved.getInt("PMHistoryCounts ", 0));
		// Record 7 was sent as 7 × 360000 = 2520000 and is expected back as 7, so the screen
		// stores each value divided by 360000.
		assertEquals(7f, saved.getFloat("PMHistory 7", -1), 0);
		assertEquals(HistoryDataSelectionActivity.class.getName(),
				shadowOf(control).getNextStartedActivity().getComponent().getClassName());

		// A silent plug opens no selection, not even the last download's.
		plug.history = null;
		control.onClickHistoryDataSelection(null);
		// With history null the plug never answers. The three-second sleep lets the screen's wait
		// run out before the looper is idled and the test checks that no screen was started.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(control).getNextStartedActivity());
	}

	@Test
	public void latest60MinutesAreStoredThenCharted() throws Exception {
		plug.latest60m = FakeBleDevice.records(3, 6000);
		// No wait follows the click: the chart intent and the stored records are checked at once,
		// so both must already be in place when the click returns.
		control.onClickLatest60min(null);
		assertEquals(LineChartActivity.class.getName(),
				shadowOf(control).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences saved = control.getSharedPreferences(ADDRESS, 0);
		assertEquals(3, saved.getInt("PMLatest60mCounts ", 0));
		// Record 2 was sent as 2 × 6000 = 12000 and is stored as 2.
		assertEquals(2f, saved.getFloat("PMLatest60m 2", -1), 0);
	}

	@Test
	public void liveReadingIsShown() throws Exception {
		plug.reading = new byte[20];
		// Five little-endian ints fill the 20 bytes, which the plug sends as a single reply
		// packet.
		java.nio.ByteBuffer.wrap(plug.reading).order(java.nio.ByteOrder.LITTLE_ENDIAN)
				.putInt(2205).putInt(12345).putInt(998).putInt(50000).putInt(27150);
		// The first reply comes after the read gave up; a later refresh reads again.
		plug.delay = 2000;
		control.onClickRealView(null);
		RealViewActivity real = next(RealViewActivity.class);
		// The plug goes back to 20 ms only once mRealFlag is 1, so the reading checked below must
		// come from a later refresh and not from the slow first reply.
		FakeBleDevice.await(() -> RealViewActivity.mRealFlag == 1);
		plug.delay = 20;
		TextView voltage = (TextView) real.findViewById(R.id.voltageText);
		// The raw 2205 is shown as 220.50 V and 27150 as 271.50 W: the first is divided by ten,
		// the second by a hundred.
		FakeBleDevice.await(() -> voltage.getText().toString().equals("220.50 V"));
		assertEquals("271.50 W", ((TextView) real.findViewById(R.id.activePowerText)).getText().toString());
		real.onPause();
	}

	@Test
	public void liveViewResumedAtOnceRefreshesOnce() throws Exception {
		plug.reading = new byte[20];
		control.onClickRealView(null);
		ActivityController<RealViewActivity> real = Robolectric.buildActivity(RealViewActivity.class,
				shadowOf(control).getNextStartedActivity()).setup();
		// Pausing and resuming right after setup must not start a second refresh alongside the
		// first one.
		real.pause().resume();
		// readings counts each time the live-data notification is enabled. Once it reaches three,
		// the test idles the looper for another second and checks that no extra read started.
		FakeBleDevice.await(() -> plug.readings >= 3);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, plug.readings);
		real.pause();
	}

	@Test
	public void nameCurrencyAndPriceAreSaved() {
		control.onClickDeviceSetting(null);
		SaveSettingsActivity settings = next(SaveSettingsActivity.class);
		EditText name = (EditText) settings.findViewById(R.id.et_device_name);
		EditText currency = (EditText) settings.findViewById(R.id.currencyET);
		EditText price = (EditText) settings.findViewById(R.id.priceET);
		((Spinner) settings.findViewById(R.id.currencySpinner)).setSelection(1);
		// Idling lets any selection callback posted to the main looper run before the fields are
		// edited.
		shadowOf(Looper.getMainLooper()).idle();
		// Refused without a name, then without a price; the currency typed last counts.
		name.setText("");
		currency.setText("GBP");
		settings.onClickSaveSettings(null);
		name.setText("Desk lamp");
		price.setText("");
		settings.onClickSaveSettings(null);
		// Both refused saves leave the settings screen open.
		assertFalse(settings.isFinishing());
		currency.setText("EUR");
		price.setText("3.5");
		settings.onClickSaveSettings(null);
		// The name is saved in deviceNameFile under the plug's address. Currency and price go to
		// the file named by the address, under keys that end in a space.
		assertEquals("Desk lamp", control.getSharedPreferences("deviceNameFile", 0).getString(ADDRESS, null));
		SharedPreferences saved = control.getSharedPreferences(ADDRESS, 0);
		assertEquals("EUR", saved.getString("Currency ", null));
		assertEquals(3.5f, saved.getFloat("Price ", 0), 0);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void timerIsWrittenInPiecesThenCancelled() {
		control.onClickDeviceTimerSetting(null);
		TimerSettingActivity timer = next(TimerSettingActivity.class);
		// All seven days are selected, so every day block in the frame must match the same
		// pattern.
		timer.onClickSunday(null);
		timer.onClickMonday(null);
		timer.onClickTuesday(null);
		timer.onClickWednesday(null);
		timer.onClickThursday(null);
		timer.onClickFriday(null);
		timer.onClickSaturday(null);
		timer.onClickOpenCheck1(null);
		timer.onClickOpenTime1(null);
		// The time picker is started for a result. After Set, the test hands its result back to
		// the timer screen itself.
		Intent pick = shadowOf(timer).getNextStartedActivityForResult().intent;
		TimerPickerActivity picker = Robolectric.buildActivity(TimerPickerActivity.class, pick).setup().get();
		TimePicker time = (TimePicker) picker.findViewById(R.id.time_picker);
		time.setHour(6);
		time.setMinute(30);
		picker.onClickSetTime(null);
		shadowOf(timer).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		timer.onOptionsItemSelected(new RoboMenuItem(R.id.action_timer_set));

		List<byte[]> pieces = plug.written(BluetoothLeService.UUID_CHAR_TIMER);
		// The frame is rebuilt from the leading bytes of each piece: 19 + 3 × 18 + 12 = 85 bytes,
		// which is one leading byte followed by seven 12-byte day blocks.
		assertEquals(5, pieces.size());
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(pieces.get(0), 0, 19);
		for (int i = 1; i < 4; i++)
			frame.write(pieces.get(i), 0, 18);
		frame.write(pieces.get(4), 0, 12);
		byte[] data = frame.toByteArray();
		assertEquals(0x54, data[0]);
		// Every day: on at 06:30 (390 = 0x0186), the other three points unset.
		byte[] day = { 1, (byte) 0x86, 1, 0, -1, -1, 1, -1, -1, 0, -1, -1 };
		for (int i = 0; i < 7; i++)
			assertArrayEquals(day, Arrays.copyOfRange(data, 1 + 12 * i, 13 + 12 * i));

		// Cancel goes out as a sixth write holding a single zero byte.
		timer.onOptionsItemSelected(new RoboMenuItem(R.id.action_timer_cancel));
		pieces = plug.written(BluetoothLeService.UUID_CHAR_TIMER);
		assertArrayEquals(new byte[] { 0 }, pieces.get(5));
	}
}
