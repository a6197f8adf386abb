/*
 * Runs the control screen for one smart plug over Bluetooth LE: it binds BluetoothLeService,
 * connects to the address passed in the launch intent, and reacts to the service's GATT
 * broadcasts. Button handlers send requests through the service and open other screens, and most
 * of them work only while mConnected is true. Power history and the last 60 minutes of data arrive
 * in packets that the static retrieve methods write into shared preferences. The download state
 * fields in PlugBleWifiCommon coordinate those methods, the waiting loops and the progress thread:
 * 0 means idle, 1 means requested and awaiting the count header, and 2 means receiving records.
 */
package com.callefen.android.smartplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.callefen.android.batteryalert.BatteryChargeAlert;
import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.charts.LineChartActivity;

import java.util.List;

import utils.SupportTools;

public class DeviceControlActivity extends Activity {
	private final static String TAG = DeviceControlActivity.class
			.getSimpleName();

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/**
	 * History progress percentage, 0 to 100. It is static and written by the progress worker
	 * thread, and every path that ends a run resets it to 0 so the next run starts fresh.
	 */
	private static int mProgressBarStatus = 0;

	/**
	 * Static, so the static download helpers and every click handler see the same link state. The
	 * receiver sets it on GATT connect and disconnect broadcasts.
	 */
	public static boolean mConnected = false;

	// Value is 0xFF should not be init
	private static byte mRelayData = (byte) 0xFF;

	/**
	 * Static, so the static download and store methods can call it. It is set when the bind
	 * completes and cleared on unbind or onDestroy.
	 */
	public static BluetoothLeService mBluetoothLeService;

	// code to manage service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Binding delivers the service here some time after onCreate, so the first connect
			// happens in this callback and not in onResume.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			// Connects to the device once the service is bound.
			mBluetoothLeService.connect(PlugBleWifiCommon.mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The device time is synced as soon as the link is up, before mConnected lets any
			// button send requests.
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				invalidateOptionsMenu();
				syncSystemTime();
				mConnected = true;
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				mConnected = false;
				invalidateOptionsMenu();
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				// Relay notifications are turned on only after service discovery, so the relay
				// characteristic exists before it is subscribed to.
				lookupGattServices(mBluetoothLeService
						.getSupportedGattServices());
				mBluetoothLeService.relayOnOffNotify(true);

				SupportTools.showShortToast("Device is ready.");
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// A missing extra yields 0xFF, which counts as failure in the reset and restore
				// branches and as not-off in the relay branch.
				byte data = intent
						.getByteExtra(BluetoothLeService.EXTRA_DATA, (byte) 0xFF);
				// The pending flags are tested in a fixed order: a reset reply takes the packet
				// first, then a restore reply, then a relay state. Each flag is cleared before its
				// packet is handled, so it is consumed only once.
				if (PlugBleWifiCommon.mResetFlag) {
					PlugBleWifiCommon.mResetFlag = false;
					if (data == 1) {
						SupportTools.alertBox(context, "Data Reset",
								"Reset data is OK!");
						// On a reply of 1 the same request is sent again with false, the same
						// pattern the download helpers use to stop a request once it is done.
						mBluetoothLeService.deviceDataReset(false);
					} else {
						SupportTools.alertBox(context, "Data Reset",
								"Reset data is failed!");
					}
				} else if (PlugBleWifiCommon.mRestoreFlag) {
					PlugBleWifiCommon.mRestoreFlag = false;
					if (data == 1) {
						SupportTools.alertBox(context, "Data Restore",
								"Restore data is OK!");
						mBluetoothLeService.deviceDataRestore(false);
					} else {
						SupportTools.alertBox(context, "Data Restore",
								"Restore data is failed!");
					}
				} else if (BluetoothLeService.mRelayOnOff) {
					BluetoothLeService.mRelayOnOff = false;
					Button relayBtn = (Button) findViewById(R.id.relay_onoff);
					// The last relay state is kept for onClickRelayOnOff. A value of 0 shows the
					// relayonoff_n image, and any other value shows relayonoff_r.
					mRelayData = data;
					if (data == 0)
						relayBtn.setCompoundDrawablesWithIntrinsicBounds(null,
								getResources().getDrawable(R.drawable.relayonoff_n),
								null, null);
					else
						relayBtn.setCompoundDrawablesWithIntrinsicBounds(null,
								getResources().getDrawable(R.drawable.relayonoff_r),
								null, null);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_button_text);

		final Intent intent = getIntent();
		// The device name and address go into shared static fields that onServiceConnected,
		// onResume and otaFunction read later.
		PlugBleWifiCommon.mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		PlugBleWifiCommon.mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

		// The settings file is named after the device address, so each plug keeps its own
		// currency, price and 60-minute data. History goes into the common TEMP_DATA_STORE file
		// instead.
		PlugBleWifiCommon.mDeviceSetting = getSharedPreferences(
				PlugBleWifiCommon.mDeviceAddress, Context.MODE_PRIVATE);
		PlugBleWifiCommon.mTempDataStore = getSharedPreferences(
				"TEMP_DATA_STORE", Context.MODE_PRIVATE);

		// Both keys end with a space, so any other lookup must use the exact same strings. The
		// defaults are NTD and 2.1 when nothing is saved yet.
		PlugBleWifiCommon.mCurrency = PlugBleWifiCommon.mDeviceSetting.getString(
				"Currency ", "NTD");
		PlugBleWifiCommon.mPrice = PlugBleWifiCommon.mDeviceSetting.getFloat(
				"Price ", (float) 2.1);

		// Binding GATT Service
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so broadcasts that arrive
		// while another screen is in front are not handled here.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// This is null on the first resume because binding has not finished yet. Later resumes
		// reconnect through the service that is already bound.
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService
					.connect(PlugBleWifiCommon.mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}

		getActionBar().setTitle(PlugBleWifiCommon.mDeviceName);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding and clearing the static reference stop the static helpers from using a service
		// that belongs to a destroyed screen.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}

	// Iterates through the supported GATT Services/Characteristics.
	private void lookupGattServices(List<BluetoothGattService> gattServices) {
		// A null list returns at once.
		if (gattServices == null)
			return;

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			gattService.getUuid();

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				gattCharacteristic.getUuid();
			}
		}
	}

	/**
	 * Lists the same four actions the receiver checks, so it receives every action it branches on.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	public void onClickRealView(View v) {
		if (mConnected) {
			// The mode is written to the shared flag before the real-time screen starts.
			// waitDownload60m writes LATEST60M to the same flag.
			PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.REAL_VIEW;
			Intent serverIntent = new Intent(this, RealViewActivity.class);
			startActivity(serverIntent);
		} else {
			Toast.makeText(this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickHistoryDataSelection(View v) {
		if (mConnected) {
			historyLatest7Download();
		} else {
			Toast.makeText(this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
		}
	}

	private void showHistorySelection() {
		Intent intent = new Intent(this, HistoryDataSelectionActivity.class);
		// The flag is false, so the selection screen is opened with SHOW_OLD_DATA false.
		intent.putExtra("SHOW_OLD_DATA", false);
		startActivity(intent);
	}

	private void historyLatest7Download() {
		waitDownload();
		// The dialog opens only when this request's count header set a positive total. A zero
		// total also means the progress worker's percentage would divide by zero. After a timeout
		// the total stays 0, so no dialog appears.
		if (PlugBleWifiCommon.mTotalCounts > 0) {
			showProgressBar();
		}
	}

	/**
	 * Blocks the calling thread until retrieveHistoryData, called from elsewhere, moves the state
	 * off 1. It waits only for the count header, not for all records; showProgressBar follows the
	 * rest. A state above 0 means a download is already running, so a second request is refused
	 * with a toast.
	 */
	public static void waitDownload() {
		if (PlugBleWifiCommon.mPMHistoryDownload <= 0) {
			PlugBleWifiCommon.mPMHistoryDownload = 1;
			// Only this request's count header may open the progress dialog.
			PlugBleWifiCommon.mTotalCounts = 0;
			mBluetoothLeService.getPMHistoryData(true);
			int i = 0;
			// Each pass sleeps 500 ms and the third pass gives up, so the header must arrive
			// within about 1.5 s. On timeout the request is stopped with false and the state
			// returns to idle. An interrupted sleep does not advance the counter.
			while (PlugBleWifiCommon.mPMHistoryDownload == 1) {
				try {
					Thread.sleep(500);
					i++;
					if (i == 3) {
						mBluetoothLeService.getPMHistoryData(false);
						PlugBleWifiCommon.mPMHistoryDownload = 0;
						SupportTools
								.showShortToast("Not got data, please re-try or re-connect device!");
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			SupportTools.showShortToast("History is retrieving, please wait!");
		}
	}

	public void onClickLatest60min(View v) {
		if (mConnected) {
			if (waitDownload60m()) {
				Intent serverIntent = new Intent(this, LineChartActivity.class);
				startActivity(serverIntent);
			}
		} else {
			Toast.makeText(this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike waitDownload, this waits for the whole transfer, because the state goes from 1 to 2
	 * at the header and to 0 only when store60mData has stored the last record. It returns true
	 * only if that happens before the timeout.
	 */
	public static boolean waitDownload60m() {
		boolean dataReady = false;
		if (PlugBleWifiCommon.mPMLatest60mDownload <= 0) {
			PlugBleWifiCommon.mPMLatest60mDownload = 1;
			mBluetoothLeService.getPMLatest60mData(true);
			int i = 0;
			while (PlugBleWifiCommon.mPMLatest60mDownload > 0) {
				try {
					Thread.sleep(1000);
					i++;
					// Five one-second passes give about 5 s for the full transfer. A header with a
					// zero count and no virtual data leaves the state at 2, so it always ends
					// here.
					if (i == 5) {
						mBluetoothLeService.getPMLatest60mData(false);
						PlugBleWifiCommon.mPMLatest60mDownload = 0;
						SupportTools
								.showShortToast("Not got data, please re-try or re-connect device!");
						return dataReady;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The data mode flag is set only on success, so the chart screen opens only when this
			// returns true.
			PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.LATEST60M;
			dataReady = true;
		} else {
			SupportTools.showShortToast("It is running. . . .!");
		}
		return dataReady;
	}
	
	public void onClickResetData(View v) {
		if (mConnected) {
			new AlertDialog.Builder(this)
					.setMessage("Are you sure to reset data?")
					.setTitle("Data Reset")
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mBluetoothLeService.deviceDataReset(true);
									// The flag makes the receiver read the next data packet as the
									// reset reply, not as a relay state.
									PlugBleWifiCommon.mResetFlag = true;
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} else {
			Toast.makeText(this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickDeviceSetting(View v) {
		if (mConnected) {
			Intent serverIntent = new Intent(this, SaveSettingsActivity.class);
			startActivity(serverIntent);
		} else {
			Toast.makeText(this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickDeviceTimerSetting(View v) {
		if (mConnected) {
			Intent serverIntent = new Intent(this, TimerSettingActivity.class);
			startActivity(serverIntent);
		} else {
			Toast.makeText(this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickRelayOnOff(View v) {
		if (mConnected) {
			final String relayStatus;
			// Only 0x01 is shown as ON. The initial 0xFF, or any other value, is shown as OFF.
			if (mRelayData == 0x01)
				relayStatus = "ON";
			else
				relayStatus = "OFF";
			new AlertDialog.Builder(this)
					.setMessage("Current state is " + relayStatus + ", are you sure to change the state?")
					.setTitle("Turn power switch on/off")
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Sends the toggle request only. The button image is updated
									// by the receiver when the relay packet comes back with
									// BluetoothLeService.mRelayOnOff set.
									mBluetoothLeService.relayOnOff();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} else {
			Toast.makeText(this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onClickDataRestore(View v) {
		if (mConnected) {
			// Unlike reset, restore asks for no confirmation. The flag routes the reply to the
			// restore branch of the receiver.
			mBluetoothLeService.deviceDataRestore(true);
			PlugBleWifiCommon.mRestoreFlag = true;
		} else {
			Toast.makeText(this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
		}
	}	

	/**
	 * Needs no connection; it only opens the battery alert screen.
	 */
	public void onClickCharging(View v) {
		Intent intentBattery = new Intent(this, BatteryChargeAlert.class);
		startActivity(intentBattery);
	}

	// sync system time of android to device.
	private void syncSystemTime() {
		byte[] nowByteArray = SupportTools.getSystemTime();
		mBluetoothLeService.systemTimeSync(nowByteArray);
	}

	// collect the last 7 days' history data
	public static void retrieveHistoryData(byte[] data) {
		byte[] tempData = new byte[4];

		if (PlugBleWifiCommon.mPMHistoryDownload == 1) {
			System.arraycopy(data, 0, tempData, 0, 4);
			PlugBleWifiCommon.mTotalCounts = SupportTools
					.byteArrayToIntLittle(tempData);

			System.out.println("+++mTotalCounts: " + PlugBleWifiCommon.mTotalCounts);

			PlugBleWifiCommon.mTempCounts = PlugBleWifiCommon.mTotalCounts;
			// With a zero count and no virtual data, nothing changes and the state stays 1, so
			// waitDownload times out. With virtual data, 168 random values from 0 to 100 are
			// stored and the download ends at once.
			if (PlugBleWifiCommon.mTotalCounts == 0) {
				if (PlugBleWifiCommon.SET_VIRTUAL_DATA) {
					for (int i = PlugBleWifiCommon.mTotalCounts; i < 168; i++) {
						int recordInt = Math.round((float) Math.random() * 100);
						PlugBleWifiCommon.mTempDataStore
								.edit()
								.putFloat("PMHistory " + i,
										recordInt).apply();
					}
					PlugBleWifiCommon.mTotalCounts = 168;
					PlugBleWifiCommon.mTempDataStore.edit()
							.putInt("PMHistoryCounts ",
									PlugBleWifiCommon.mTotalCounts).apply();
					SupportTools.saveCurrentData();
					PlugBleWifiCommon.mPMHistoryDownload = 0;
				}
			} else {
				// State 2 releases waitDownload, and the positive total lets showProgressBar
				// start. The count is saved for readers of the store.
				PlugBleWifiCommon.mPMHistoryDownload = 2;
				PlugBleWifiCommon.mTempDataStore.edit()
						.putInt("PMHistoryCounts ",
								PlugBleWifiCommon.mTotalCounts).apply();
				// Only the bytes after the header are records. A 4-byte packet leaves an empty
				// payload and stores nothing.
				int dataLength = data.length - 4;
				byte[] tempDataLine = new byte[dataLength];
				System.arraycopy(data, 4, tempDataLine, 0, dataLength);
				storeHistoryData(tempDataLine);
			}
		} else {
			storeHistoryData(data);
		}
	}

	private static void storeHistoryData(byte[] data) {
		byte[] tempData = new byte[4];
		// Each record is 4 bytes. Integer division drops any trailing bytes; for example, a
		// 10-byte payload stores 2 records.
		int counts = data.length / 4;
		for (int i = 0; i < counts; i++) {
			System.arraycopy(data, i * 4, tempData, 0, 4);
			// The index is derived from the countdown, so records fill slots in arrival order.
			// With a total of 168: remaining 168 gives slot 0, and after one record remaining 167
			// gives slot 1.
			int index = PlugBleWifiCommon.mTotalCounts
					- PlugBleWifiCommon.mTempCounts;
			int recordRawInt = SupportTools.byteArrayToIntLittle(tempData);
			// The raw value is scaled by ADJUST_POWER_HOUR and rounded, so each stored float holds
			// a whole number.
			float recordFloat = (float) recordRawInt / PlugBleWifiCommon.ADJUST_POWER_HOUR;
			int recordInt = Math.round(recordFloat);
			PlugBleWifiCommon.mTempDataStore.edit()
					.putFloat("PMHistory " + index, recordInt)
					.apply();
			PlugBleWifiCommon.mTempCounts--;
		}

		// When the countdown reaches zero, the request is stopped, the download time is saved,
		// virtual padding is applied if enabled, and the state returns to idle. The progress
		// worker also sees the zero and finishes.
		if (PlugBleWifiCommon.mTempCounts == 0) {
			mBluetoothLeService.getPMHistoryData(false);
			PlugBleWifiCommon.mTempDataStore.edit()
					.putLong("CURRENT_TIME", System.currentTimeMillis())
					.apply();
			if (PlugBleWifiCommon.SET_VIRTUAL_DATA) {
				for (int i = PlugBleWifiCommon.mTotalCounts; i < 168; i++) {
					int recordInt = Math.round((float) Math.random() * 100);
					PlugBleWifiCommon.mTempDataStore
							.edit()
							.putFloat("PMHistory " + i,
									recordInt).apply();
				}
				PlugBleWifiCommon.mTotalCounts = 168;
				PlugBleWifiCommon.mTempDataStore.edit()
						.putInt("PMHistoryCounts ",
								PlugBleWifiCommon.mTotalCounts).apply();
			}
			SupportTools.saveCurrentData();
			PlugBleWifiCommon.mPMHistoryDownload = 0;
		}
	}

	/**
	 * Same packet layout as retrieveHistoryData, but the records go into the per-device settings
	 * file under PMLatest60m keys. The state becomes 2 before the count is checked.
	 */
	public static void retrieveLatest60mData(byte[] data) {
		byte[] tempData = new byte[4];

		if (PlugBleWifiCommon.mPMLatest60mDownload == 1) {
			System.arraycopy(data, 0, tempData, 0, 4);
			PlugBleWifiCommon.m60mTempCounts = SupportTools
					.byteArrayToIntLittle(tempData);

			PlugBleWifiCommon.mPMLatest60mDownload = 2;

			// A zero count with no virtual data leaves the state at 2, so waitDownload60m reaches
			// its timeout.
			if (PlugBleWifiCommon.m60mTempCounts == 0) {
				if (PlugBleWifiCommon.SET_VIRTUAL_DATA) {
					for (int i = 0; i < 60; i++) {
						int recordInt = Math.round((float) Math.random() * 100);
						PlugBleWifiCommon.mDeviceSetting
								.edit()
								.putFloat("PMLatest60m " + i,
										recordInt).apply();
					}
					PlugBleWifiCommon.m60mTotalCounts = 60;
					PlugBleWifiCommon.mDeviceSetting
							.edit()
							.putInt("PMLatest60mCounts ",
									PlugBleWifiCommon.m60mTotalCounts).apply();
					PlugBleWifiCommon.mPMLatest60mDownload = 0;
				}
			} else {
				// Total and remaining start equal, so store60mData fills slots from index 0
				// upward.
				PlugBleWifiCommon.m60mTotalCounts = PlugBleWifiCommon.m60mTempCounts;
				PlugBleWifiCommon.mDeviceSetting
						.edit()
						.putInt("PMLatest60mCounts ",
								PlugBleWifiCommon.m60mTotalCounts).apply();
				System.out.println("+++m60mTotalCounts: "
						+ PlugBleWifiCommon.m60mTotalCounts);
				int dataLength = data.length - 4;
				byte[] tempDataLine = new byte[dataLength];
				System.arraycopy(data, 4, tempDataLine, 0, dataLength);
				store60mData(tempDataLine);
			}
		} else {
			store60mData(data);
		}
	}

	private static void store60mData(byte[] data) {
		byte[] tempData = new byte[4];
		int counts = data.length / 4;

		for (int i = 0; i < counts; i++) {
			System.arraycopy(data, i * 4, tempData, 0, 4);

			// Slot index is total minus remaining, just as in storeHistoryData, and each raw value
			// is scaled by ADJUST_POWER_MINUTE and rounded.
			int index = PlugBleWifiCommon.m60mTotalCounts
					- PlugBleWifiCommon.m60mTempCounts;

			int recordInt = SupportTools.byteArrayToIntLittle(tempData);
			float recordFloat = (float) recordInt / PlugBleWifiCommon.ADJUST_POWER_MINUTE;
			recordInt = Math.round(recordFloat);

			PlugBleWifiCommon.mDeviceSetting
					.edit()
					.putFloat("PMLatest60m " + index,
							recordInt).apply();
			PlugBleWifiCommon.m60mTempCounts--;
		}

		// Setting the state to 0 here is what lets waitDownload60m end its loop with a true
		// result.
		if (PlugBleWifiCommon.m60mTempCounts == 0) {
			mBluetoothLeService.getPMLatest60mData(false);
			if (PlugBleWifiCommon.SET_VIRTUAL_DATA) {
				// Padding runs only from the real total up to 60, so real records are kept and
				// only the missing slots get random values.
				for (int i = PlugBleWifiCommon.m60mTotalCounts; i < 60; i++) {
					int recordInt = Math.round((float) Math.random() * 100);
					PlugBleWifiCommon.mDeviceSetting
							.edit()
							.putFloat("PMLatest60m " + i,
									recordInt).apply();
				}
				PlugBleWifiCommon.m60mTotalCounts = 60;
				PlugBleWifiCommon.mDeviceSetting
						.edit()
						.putInt("PMLatest60mCounts ",
								PlugBleWifiCommon.m60mTotalCounts).apply();
			}
			PlugBleWifiCommon.mPMLatest60mDownload = 0;
		}
	}

	private void showProgressBar() {
		// The handler is created on the calling thread, so the posted setProgress calls run there
		// while the worker only computes and sleeps.
		final Handler progressBarHandler = new Handler();
		final ProgressDialog progressBar = new ProgressDialog(this);
		// Back can cancel the dialog, but a touch outside it cannot. Cancelling does not stop the
		// worker thread.
		progressBar.setCancelable(true);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.setMessage("Retrieving history data...");
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setProgress(0);
		progressBar.setMax(100);

		Drawable customDrawable = getResources().getDrawable(
				R.drawable.progress);
		progressBar.setProgressDrawable(customDrawable);
		progressBar.show();

		new Thread(new Runnable() {
			public void run() {
				while (mProgressBarStatus < 100) {
					int left = PlugBleWifiCommon.mTempCounts;
					// The percentage is received over total. For example, with a total of 168 and
					// 42 remaining: 126 * 100 / 168 = 75.
					mProgressBarStatus = (PlugBleWifiCommon.mTotalCounts - PlugBleWifiCommon.mTempCounts)
							* 100 / PlugBleWifiCommon.mTotalCounts;

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					progressBarHandler.post(new Runnable() {
						public void run() {
							progressBar.setProgress(mProgressBarStatus);
						}
					});

					// left holds the remaining count from before the one-second sleep, so
					// comparing it with the current count shows whether any record arrived during
					// that second.
					if (PlugBleWifiCommon.mTempCounts == 0) {
						mProgressBarStatus = 100;
					} else if (PlugBleWifiCommon.mTempCounts == left) {
						// No record came for a second: the rest is lost, so the download ends.
						PlugBleWifiCommon.mPMHistoryDownload = 0;
						mProgressBarStatus = 0;
						progressBar.dismiss();
						SupportTools.showShortToast("Not got data, please re-try or re-connect device!");
						break;
					}
				}

				// This runs only when the loop ended by completion. A one-second pause keeps 100%
				// visible, then the dialog closes and the history selection opens.
				if (mProgressBarStatus >= 100) {
					try {
						Thread.sleep(1000);
						progressBar.dismiss();
						mProgressBarStatus = 0;
						showHistorySelection();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Here the action bar's up button opens the OTA path rather than only going back. super
		// still gets the item afterwards.
		case android.R.id.home:
			otaFunction();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void otaFunction() {
		if (mConnected) {
			// The power meter service on the current GATT link marks a smart plug, so only such
			// devices get the OTA screen, which receives the same address.
			BluetoothGattService uuidService = BluetoothLeService.mBluetoothGatt.getService(BluetoothLeService.UUID_SERVICE_POWER_METER);
			if (uuidService == null) {
				SupportTools.showShortToast("The OTA is for Smart plug, please check it.");
			} else {
				Intent intent = new Intent(this, OtaActivity.class);
				intent.putExtra(EXTRAS_DEVICE_ADDRESS, PlugBleWifiCommon.mDeviceAddress);
				startActivity(intent);
			}
		} else {
			Toast.makeText(this, R.string.not_yet_connected, Toast.LENGTH_SHORT).show();
		}
	}

}
