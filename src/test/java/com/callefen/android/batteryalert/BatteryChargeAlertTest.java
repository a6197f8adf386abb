/*
 * Runs the battery alert flow end to end under Robolectric. A local gateway lets the smart plug
 * screen start the charging screen, and each battery broadcast is followed by idling the main
 * looper so the screen can update its text. Settings are saved and returned as an activity result,
 * then the info screen is checked. Counting the MediaPlayers created, and the threads running
 * inside BatteryInfo and BatteryAlertService, shows when the alert sound starts and stops and that
 * only one worker thread of each kind runs.
 */
package com.callefen.android.batteryalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.callefen.android.floodmesh.FloodMeshActivityTest.threadsIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.MeterControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import gateway.Gateway;
import utils.ConnectMeterOperation;

@RunWith(RobolectricTestRunner.class)
public class BatteryChargeAlertTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void chargingButtonShowsLevelAlertsOnTemperatureAndKeepsSettings() throws Exception {
		final List<MediaPlayer> sounds = new CopyOnWriteArrayList<MediaPlayer>();
		// The beep resource is registered with a 200 ms duration and no preparation delay so the
		// shadow player can play it. The create listener records each player, and the test
		// compares the count of these players to tell whether a new sound began.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp,
				Uri.parse("android.resource://" + mApp.getPackageName() + "/" + R.raw.beep)),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				sounds.add(player);
			}
		});
		// Gives the shadowed WifiManager DHCP info before the gateway connection below is made.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

		Intent intent;
		// The gateway runs only inside this block. The intent that the plug screen starts on the
		// charging tap is kept so that the alert screen can be built from it after the gateway has
		// closed.
		try (Gateway gateway = Gateway.start(ConnectMeterOperation.SERVER_PORT)) {
			ConnectMeterOperation.connectGateway();
			intent = new Intent(mApp, MeterControlActivity.class)
					.putExtra(MeterControlActivity.EXTRAS_DEVICE_ADDRESS, ConnectMeterOperation.mDeviceAddrs.get(0));
			MeterControlActivity plug = Robolectric.buildActivity(MeterControlActivity.class, intent).setup().get();
			plug.onClickCharging(null);
			intent = shadowOf(plug).getNextStartedActivity();
			ConnectMeterOperation.disconnectGateway();
		}

		// level (40 of a scale of 50) and temperature, and the alert sound over the 40 degC limit.
		ActivityController<BatteryChargeAlert> screen = Robolectric.buildActivity(BatteryChargeAlert.class, intent).setup();
		BatteryChargeAlert alert = screen.get();
		shadowOf(Looper.getMainLooper()).idle();
		// EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 450 means 45.0°C; level 40 of
		// scale 50 shows as 80%.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 450));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("80%", BatteryChargeAlert.mPercentageBtn.getText().toString());
		assertEquals("45.0\u00B0C", BatteryChargeAlert.mTemperatureBtn.getText().toString());
		// Polls for up to 50 × 100 ms = 5 s until the alert has created a player.
		for (int i = 0; i < 50 && sounds.isEmpty(); i++)
			Thread.sleep(100);
		assertFalse(sounds.isEmpty());

		// in degF with a limit of 120, 45 degC (113 degF) is no longer an alert.
		alert.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		// Settings opens for a result, and its saved result is handed back to the alert screen.
		// The screen then shows Fahrenheit: 45 × 9/5 + 32 = 113.
		ShadowActivity.IntentForResult forResult = shadowOf(alert).getNextStartedActivityForResult();
		BatterySettings settings = Robolectric.buildActivity(BatterySettings.class, forResult.intent).setup().get();
		((RadioButton) settings.findViewById(R.id.fahrenheit)).setChecked(true);
		((TextView) settings.findViewById(R.id.degreeET)).setText("120");
		settings.onClickSaveSettings(null);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		shadowOf(alert).receiveResult(forResult.intent, Activity.RESULT_OK, null);
		assertEquals("113.0\u00B0F", BatteryChargeAlert.mTemperatureBtn.getText().toString());
		assertEquals(120, BatteryChargeAlert.mBatterySettings.getInt("TEMPERATURE_DEGREE", 0));
		// The first wait lets a sound already under way finish; if no new player appears during
		// the second, the alert has stopped.
		Thread.sleep(400);
		int played = sounds.size();
		Thread.sleep(400);
		assertEquals(played, sounds.size());

		// the details.
		alert.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
		ActivityController<BatteryInfo> info = Robolectric.buildActivity(BatteryInfo.class,
				shadowOf(alert).getNextStartedActivity()).setup();
		String level = ((TextView) info.get().findViewById(R.id.battery_level)).getText().toString();
		String temperature = ((TextView) info.get().findViewById(R.id.battery_temperature)).getText().toString();
		assertTrue(level, level.endsWith(" 80%"));
		assertTrue(temperature, temperature.endsWith(" 113.0\u00B0F"));
		// a pause and resume within one refresh period leave one refresh thread
		info.pause().resume();
		// The wait lets the refresh loop run past the quick pause and resume before the threads
		// inside BatteryInfo's inner classes are counted.
		Thread.sleep(3500);
		assertEquals(1, threadsIn(BatteryInfo.class).size());
		info.pause();

		// leaving the screen while the alert sounds ends the alert with its service.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 600));
		shadowOf(Looper.getMainLooper()).idle();
		// 60°C is 140°F, which is over the 120°F limit, so a new player must appear within 5 s.
		for (int i = 0; i < 50 && sounds.size() == played; i++)
			Thread.sleep(100);
		assertTrue(sounds.size() > played);
		// falling below the limit and rising over it again within one clip leave one sound thread
		mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
		shadowOf(Looper.getMainLooper()).idle();
		mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 600));
		shadowOf(Looper.getMainLooper()).idle();
		// 30°C (86°F) drops below the limit, and 60°C rises above it again; after 700 ms only one
		// thread may be running inside BatteryAlertService's inner classes.
		Thread.sleep(700);
		assertEquals(1, threadsIn(BatteryAlertService.class).size());
		// Once the alert screen is destroyed, the same two 400 ms waits show that no further
		// player is created.
		screen.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(400);
		played = sounds.size();
		Thread.sleep(400);
		assertEquals(played, sounds.size());
	}
}
