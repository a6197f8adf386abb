/*
 * Runs the control screen for one selected meter. It connects by address when created, then sends
 * each button tap to a detail screen or a meter command; every handler shows a reminder toast
 * instead while mConnected is false. The history and latest-60-minute downloads share a state flag
 * in PlugBleWifiCommon. A wait method sets it to 1 and sends the request, the retrieve method
 * reads the count header and moves it to 2, and the store method writes scaled records and resets
 * it to 0; a value of -1 is treated as a disconnect. The wait methods check that flag once a
 * second for up to ten seconds. A background thread turns the history counters into a progress
 * percentage and then opens the history selection screen.
 */
package com.callefen.android.smartplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.callefen.android.batteryalert.BatteryChargeAlert;
import com.callefen.android.smarthome.R;
import com.callefen.android.smartplug.charts.LineChartActivity;

import utils.ConnectMeterOperation;
import utils.SupportTools;

public class MeterControlActivity extends Activity {
	private static final String TAG = MeterControlActivity.class.getSimpleName();

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	
	private TextView mConnState;

	/**
	 * Set to true here only after connectSelectedMeter succeeds; every action handler checks it
	 * before talking to the meter.
	 */
	public static boolean mConnected = false;

	/**
	 * Percentage shown by the history progress dialog, from 0 to 100; it is set back to 0 once the
	 * dialog closes, so the next download's loop runs again.
	 */
	private static int mProgressBarStatus = 0;
	
	// The shown screen, which the static download waits close on a disconnect.
	private static MeterControlActivity mActivity;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_button_text);
        mActivity = this;
        
        final Intent intent = getIntent();
        PlugBleWifiCommon.mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        PlugBleWifiCommon.mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        
        // A preferences file named after the device address holds its settings and the
        // latest-60-minute records; the shared TEMP_DATA_STORE file holds the history records.
        PlugBleWifiCommon.mDeviceSetting = getSharedPreferences(PlugBleWifiCommon.mDeviceAddress, MODE_PRIVATE);
        PlugBleWifiCommon.mTempDataStore = getSharedPreferences("TEMP_DATA_STORE", MODE_PRIVATE);
        
        // These keys end in a space and must be matched exactly; NTD and 2.1 apply when nothing
        // has been saved.
        PlugBleWifiCommon.mCurrency = PlugBleWifiCommon.mDeviceSetting.getString("Currency ", "NTD");
		PlugBleWifiCommon.mPrice = PlugBleWifiCommon.mDeviceSetting.getFloat("Price ", 2.1f);
		
		 // A failed connection closes the screen at once; mConnected is not cleared here, so it
		 // keeps any earlier value.
		 if (ConnectMeterOperation.connectSelectedMeter(PlugBleWifiCommon.mDeviceAddress)) {
			 mConnected = true;
		 }
		 else {
			 finish();
		 }
		
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		getActionBar().setTitle(PlugBleWifiCommon.mDeviceName);
        getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	private static final int REQUEST_REAL_VIEW_DATA = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the real-view screen is read as a disconnect, so this screen closes as
		// well.
		if(resultCode == RESULT_OK) {
			if(requestCode == REQUEST_REAL_VIEW_DATA) {
				SupportTools.showLongToast("Device is disconnected, please re-select device to connect.");
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onClickRealView(View v)	{
		if (mConnected) {
			// Started for a result so that a disconnect reported by that screen also closes this
			// one.
			Intent i = new Intent(this, RealViewActivity.class);
			startActivityForResult(i, REQUEST_REAL_VIEW_DATA);		
		}
		else
			connectMeterRemind();
	}

	public void onClickHistoryDataSelection(View v) {
		if (mConnected) {
			historyLatest7Download();
		}
		else
			connectMeterRemind();
	}
	
	private void showHistorySelection() {
		Intent i = new Intent(this, HistoryDataSelectionActivity.class);
		i.putExtra("SHOW_OLD_DATA", false);
		startActivity(i);
	}
	
	private void historyLatest7Download() {
		
		// waitDownload blocks until the data arrives, the wait times out or the device
		// disconnects, and it resets mTotalCounts to 0 first; so a positive count means this
		// request's header arrived. For example, a header of 24 shows the progress dialog, while a
		// timeout leaves 0 and shows nothing.
		waitDownload();
		if (PlugBleWifiCommon.mTotalCounts > 0)
			showProgressBar();
	}
	
	// Requests the history data and polls once a second, giving up after 10 tries
	public static void waitDownload() {
		if (PlugBleWifiCommon.mPMHistoryDownload <= 0) {
			PlugBleWifiCommon.mPMHistoryDownload = 1;
			// Only this request's count header may open the progress dialog.
			PlugBleWifiCommon.mTotalCounts = 0;
		
			ConnectMeterOperation.getPMHistoryData();
		
			int counter = 0;
		
			// storeHistoryData or a disconnect ends this loop by moving the flag out of the
			// positive range; an interrupted sleep skips the counter step, so that pass does not
			// count toward the ten-try limit.
			while(PlugBleWifiCommon.mPMHistoryDownload > 0) {
				
				try {
					Thread.sleep(1000);
					counter++;

					if (counter == 10)	{
						PlugBleWifiCommon.mPMHistoryDownload = 0;
						SupportTools.showShortToast("Not got data, please re-try or re-connect device!");
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			
			
			// Because this method is static, it closes the screen through mActivity.
			if (PlugBleWifiCommon.mPMHistoryDownload == -1)	{
				PlugBleWifiCommon.mPMHistoryDownload = 0;
				SupportTools.showLongToast("Device is disconnected, please re-select device to connect.");
				mActivity.finish();
			}
		} else {
			// A positive flag means a download is already running, so no second request is sent.
			SupportTools.showShortToast("History is retrieving, please wait!");
		}
	}

	public void onClickLatest60min(View v) {
		if (mConnected) {			
			if (waitDownload60m()) {
				Intent i = new Intent(this, LineChartActivity.class);
				startActivity(i);							
			}
		}
		else
			connectMeterRemind();
	}

	/**
	 * Waits for the 60-minute data the same way as waitDownload, but returns true only when the
	 * flag ends at 0 with no disconnect; it then sets PM_DATA_FLAG to LATEST60M before
	 * onClickLatest60min opens the chart.
	 */
	public static boolean waitDownload60m() {
		if (PlugBleWifiCommon.mPMLatest60mDownload <= 0) {
			PlugBleWifiCommon.mPMLatest60mDownload = 1;
		
			ConnectMeterOperation.getPMLatest60mData();
		
			int counter = 0;
		
			while(PlugBleWifiCommon.mPMLatest60mDownload > 0) {
				
				try {
					Thread.sleep(1000);
					counter++;

					if (counter == 10)	{
						PlugBleWifiCommon.mPMLatest60mDownload = 0;
						SupportTools.showShortToast("Not got data, please re-try or re-connect device!");
						return false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			
			
			if (PlugBleWifiCommon.mPMLatest60mDownload == -1)	{
				PlugBleWifiCommon.mPMLatest60mDownload = 0;
				SupportTools.showLongToast("Device is disconnected, please re-select device to connect.");
				mActivity.finish();
				return false;
			} else {
				PlugBleWifiCommon.PM_DATA_FLAG = PlugBleWifiCommon.LATEST60M;
				return true;
			}
				
		} else {
			SupportTools.showShortToast("It is running. . . .!");
			return false;
		}
	}
	
	/**
	 * Handles a response only while the flag is 1. The first 4 bytes are a little-endian record
	 * count, followed by that many 4-byte records; a count that is negative or larger than the
	 * packet can hold drops the packet and leaves the flag at 1. For example, a 12-byte packet can
	 * hold at most (12 - 4) / 4 = 2 records.
	 */
	public static void retrieveLatest60mData(byte[] data) {
		byte[] tempData = new byte[4];
		
		if (PlugBleWifiCommon.mPMLatest60mDownload == 1) {
			if (data == null || data.length < 4)
				return;
			System.arraycopy(data, 0, tempData, 0, 4);
			
			int recordCounts = SupportTools.byteArrayToIntLittle(tempData);
			if (recordCounts < 0 || recordCounts > (data.length - 4) / 4)
				return;
			PlugBleWifiCommon.m60mTempCounts = recordCounts;			
			PlugBleWifiCommon.mPMLatest60mDownload = 2;
			
			// With a count of 0 and virtual data on, 60 random values are written and the download
			// ends; otherwise the flag stays at 2 and the wait runs until it times out.
			if (PlugBleWifiCommon.m60mTempCounts == 0) {
				if (PlugBleWifiCommon.SET_VIRTUAL_DATA) {
					
					for (int j = 0; j < 60; j++) {
						int recordInt = Math.round((float) Math.random() * 100);
						PlugBleWifiCommon.mDeviceSetting.edit().putFloat("PMLatest60m " + j, recordInt).apply();
					}
					
					PlugBleWifiCommon.m60mTotalCounts = 60;
					PlugBleWifiCommon.mDeviceSetting.edit().putInt("PMLatest60mCounts ", PlugBleWifiCommon.m60mTotalCounts).apply();

					PlugBleWifiCommon.mPMLatest60mDownload = 0;
				}
				return;
			} else 
				PlugBleWifiCommon.m60mTotalCounts = PlugBleWifiCommon.m60mTempCounts; 
			
			PlugBleWifiCommon.mDeviceSetting.edit().putInt("PMLatest60mCounts ", PlugBleWifiCommon.m60mTotalCounts).apply();
			System.out.println("+++m60mTotalCounts: " + PlugBleWifiCommon.m60mTotalCounts);
			// Only the counted records are copied, so any trailing bytes are ignored.
			byte[] tempDataLine = new byte[PlugBleWifiCommon.m60mTotalCounts * 4];
	
			System.arraycopy(data, 4, tempDataLine, 0, tempDataLine.length);
			store60mData(tempDataLine);
		}		
	}
	
	/**
	 * The index is total minus remaining, so records land in order under "PMLatest60m 0",
	 * "PMLatest60m 1" and so on; with 3 records, the first uses 3 - 3 = 0 and the next 3 - 2 = 1.
	 * Each raw value is divided by ADJUST_POWER_MINUTE and rounded.
	 */
	private static void store60mData(byte[] data) {
		byte[] tempData = new byte[4];
		
		int counts = data.length / 4;
		
		for (int i = 0; i < counts; i++) {
			System.arraycopy(data, i * 4, tempData, 0, 4);
			int index = PlugBleWifiCommon.m60mTotalCounts - PlugBleWifiCommon.m60mTempCounts;
			int r = SupportTools.byteArrayToIntLittle(tempData);
			float recordFloat = (float) r / PlugBleWifiCommon.ADJUST_POWER_MINUTE;
			int recordInt = Math.round(recordFloat);
			PlugBleWifiCommon.mDeviceSetting.edit().putFloat("PMLatest60m " + index, recordInt).apply();
			PlugBleWifiCommon.m60mTempCounts--;
		}

		// Once every record is written, virtual mode pads the list up to 60 entries; in either
		// case, clearing the flag ends waitDownload60m's loop.
		if (PlugBleWifiCommon.m60mTempCounts == 0) {
			if (PlugBleWifiCommon.SET_VIRTUAL_DATA) {
				
				for (int j = PlugBleWifiCommon.m60mTotalCounts; j < 60; j++) {
					int recordInt = Math.round((float) Math.random() * 100);
					PlugBleWifiCommon.mDeviceSetting.edit().putFloat("PMLatest60m " + j, recordInt).apply();
				}
				
				PlugBleWifiCommon.m60mTotalCounts = 60;
				PlugBleWifiCommon.mDeviceSetting.edit().putInt("PMLatest60mCounts ", PlugBleWifiCommon.m60mTotalCounts).apply();

			}
			PlugBleWifiCommon.mPMLatest60mDownload = 0;
		}
	}
	
	public void onClickResetData(View v) {
		if (mConnected) {
			// The reset command is sent only after the user confirms; choosing no does nothing.
			new AlertDialog.Builder(this).setMessage("Are you sure to reset data?")
	    	.setTitle("Data Reset").setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		ConnectMeterOperation.deviceDataReset();						
	    		PlugBleWifiCommon.mResetFlag = true;
	    		}
	    	})
	    	.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    			
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    			}
	    		}).show();
		}
		else
			connectMeterRemind();
	}
	
	public void onClickDeviceSetting(View v) {
		if (mConnected) {
			Intent intent = new Intent(this, SaveSettingsActivity.class);
			startActivity(intent);
		}
		else
			connectMeterRemind();
	}
	
	public void onClickDeviceTimerSetting(View v) {
		if (mConnected) {
			Intent intent = new Intent(this, TimerSettingActivity.class);
			startActivity(intent);
		}
		else
			connectMeterRemind();
	}
	
	public void onClickRelayOnOff(View v) {
		if (mConnected) {
			ConnectMeterOperation.relayOnOff();
		}
		else
			connectMeterRemind();
	}
	
	public void onClickDataRestore(View v) {
		if (mConnected) {
			// Unlike reset, restore is sent without asking for confirmation.
			ConnectMeterOperation.deviceDataRestore();						
			PlugBleWifiCommon.mRestoreFlag = true;
		}
		else
			connectMeterRemind();
	}
	
	private void syncSystemTime() {
			SupportTools.getSystemTime();
	}
	
	public void onClickCharging(View v) {
		showBattery();
	}

	private void showBattery() {
		if (!mConnected)
			connectMeterRemind();
		else
			startActivity(new Intent(this, BatteryChargeAlert.class));
	}

	/**
	 * Uses the same header check as retrieveLatest60mData, but moves the flag to 2 only for a
	 * nonzero count; a count of 0 with virtual data off leaves it at 1 until the wait times out.
	 * Virtual mode fills 168 random entries instead.
	 */
	public static void retrieveHistoryData(byte[] data) {
		byte[] tempData = new byte[4];
		
		if (PlugBleWifiCommon.mPMHistoryDownload == 1) {
			if (data == null || data.length < 4)
				return;
			System.arraycopy(data, 0, tempData, 0, 4);
			int recordCounts = SupportTools.byteArrayToIntLittle(tempData);
			if (recordCounts < 0 || recordCounts > (data.length - 4) / 4)
				return;
			PlugBleWifiCommon.mTotalCounts = recordCounts;
			System.out.println("+++mTotalCounts: " + PlugBleWifiCommon.mTotalCounts);
			PlugBleWifiCommon.mTempCounts = PlugBleWifiCommon.mTotalCounts;

			if (PlugBleWifiCommon.mTotalCounts == 0) {
				if (PlugBleWifiCommon.SET_VIRTUAL_DATA) {					
					for (int j = PlugBleWifiCommon.mTotalCounts; j < 168; j++) {
						int recordInt = Math.round((float) Math.random() * 100);
						PlugBleWifiCommon.mTempDataStore.edit().putFloat("PMHistory " + j, recordInt).apply();
					}
					PlugBleWifiCommon.mTotalCounts = 168;
					PlugBleWifiCommon.mTempDataStore.edit().putInt("PMHistoryCounts ", PlugBleWifiCommon.mTotalCounts).apply();
					SupportTools.saveCurrentData();
					PlugBleWifiCommon.mPMHistoryDownload = 0;
				}
				return;
			}
			
			PlugBleWifiCommon.mPMHistoryDownload = 2;
			PlugBleWifiCommon.mTempDataStore.edit().putInt("PMHistoryCounts ", PlugBleWifiCommon.mTotalCounts).apply();
			byte[] tempDataLine = new byte[PlugBleWifiCommon.mTotalCounts * 4];

			System.arraycopy(data, 4, tempDataLine, 0, tempDataLine.length);
			storeHistoryData(tempDataLine);
		}		
	}
	
	/**
	 * Writes each record to the TEMP_DATA_STORE file under "PMHistory " plus its index, scaled by
	 * ADJUST_POWER_HOUR and rounded; mTempCounts falls with each record, and the progress thread
	 * reads it.
	 */
	private static void storeHistoryData(byte[] data) {
		byte[] tempData = new byte[4];
		
		int counts = data.length / 4;
		
		for (int i = 0; i < counts; i++) {
			System.arraycopy(data, i * 4, tempData, 0, 4);
			int index = PlugBleWifiCommon.mTotalCounts - PlugBleWifiCommon.mTempCounts;
			int recordRawInt = SupportTools.byteArrayToIntLittle(tempData);
			float recordFloat = (float) recordRawInt / PlugBleWifiCommon.ADJUST_POWER_HOUR;
			int recordInt = Math.round(recordFloat);
			PlugBleWifiCommon.mTempDataStore.edit().putFloat("PMHistory " + index, recordInt).apply();
			PlugBleWifiCommon.mTempCounts--;
		}

		// When the last record is in, the save time and counts are stored and saveCurrentData runs
		// before the flag is cleared, so waitDownload returns only after saving.
		if (PlugBleWifiCommon.mTempCounts == 0) {
			long currentTime = System.currentTimeMillis();
			PlugBleWifiCommon.mTempDataStore.edit().putLong("CURRENT_TIME", currentTime).apply();

			if (PlugBleWifiCommon.SET_VIRTUAL_DATA) {				
				for (int j = PlugBleWifiCommon.mTotalCounts; j < 168; j++) {
					int recordInt = Math.round((float) Math.random() * 100);
					PlugBleWifiCommon.mTempDataStore.edit().putFloat("PMHistory " + j, recordInt).apply();
				}
				PlugBleWifiCommon.mTotalCounts = 168;
				PlugBleWifiCommon.mTempDataStore.edit().putInt("PMHistoryCounts ", PlugBleWifiCommon.mTotalCounts).apply();
			}

			SupportTools.saveCurrentData();
			PlugBleWifiCommon.mPMHistoryDownload = 0;
		}
	}

	private void showProgressBar() {
		// The Handler is created on the calling thread, so the posted progress updates run there
		// rather than on the worker thread.
		final Handler progressBarHandler = new Handler();
		final ProgressDialog progressBar = new ProgressDialog(this);
		progressBar.setCancelable(true);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.setMessage("Retrieving history data...");
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setProgress(0);
		progressBar.setMax(100);		
		Drawable customDrawable = getResources().getDrawable(R.drawable.progress);
		progressBar.setProgressDrawable(customDrawable);  		
		progressBar.show();
		
		new Thread(new Runnable() {
			public void run() {				
				while (mProgressBarStatus < 100) {
					// Progress is records done times 100 divided by the total; with 24 records and
					// 6 left, that is 18 * 100 / 24 = 75.
					mProgressBarStatus = ((PlugBleWifiCommon.mTotalCounts - PlugBleWifiCommon.mTempCounts) * 100) / PlugBleWifiCommon.mTotalCounts;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					progressBarHandler.post(new Runnable(){
						@Override
						public void run() {
							progressBar.setProgress(mProgressBarStatus);
						}
					});
					// An empty remainder forces 100, which ends the loop even if integer rounding
					// fell short.
					if(PlugBleWifiCommon.mTempCounts == 0)
						mProgressBarStatus = 100;
				}

				// After one more second, the dialog closes, the status goes back to 0 for later
				// downloads, and the history selection screen opens.
				if (mProgressBarStatus >= 100) {
					try {
						Thread.sleep(1000);
						progressBar.dismiss();
						mProgressBarStatus =0;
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
		// The action-bar home button opens the OTA screen; the superclass still handles the event
		// afterward.
		if (item.getItemId() == android.R.id.home)
			otaFunction();
		return super.onOptionsItemSelected(item);
	}

	private void otaFunction() {
		if (mConnected) {
			Intent i = new Intent(this, OtaActivity.class);
			i.putExtra(EXTRAS_DEVICE_ADDRESS, PlugBleWifiCommon.mDeviceAddress);
			startActivity(i);
		}
		else
			connectMeterRemind();
	}

	private void connectMeterRemind() {
		SupportTools.showShortToast("Please first connect to meter device!");
	}
}
