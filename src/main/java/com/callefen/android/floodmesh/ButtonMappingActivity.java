/*
 * Shows four remote-control buttons, S1 to S4, whose icons reflect booleans saved in a private
 * preferences file. Tapping a button opens NodeMappingActivity for that button, and a RESULT_OK
 * return saves the flag and switches the icon to rc_set. While the activity is resumed, a receiver
 * rebuilds the options menu whenever data arrives, so its title shows
 * MeshBleWifiCommon.mBatteryLevel. A background thread asks the remote for its battery level.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.callefen.android.smarthome.R;

public class ButtonMappingActivity extends Activity {

	SharedPreferences mMappingNodeFile;
	/**
	 * Request codes 1 to 4 equal the BUTTON_ID extras sent for S1 to S4. onActivityResult uses
	 * them to pick which flag and icon to update.
	 */
	private static final int S1_MAPPING_OK = 1;
	private static final int S2_MAPPING_OK = 2;
	private static final int S3_MAPPING_OK = 3;
	private static final int S4_MAPPING_OK = 4;
	private ImageButton mImBtn1, mImBtn2, mImBtn3, mImBtn4;
	/**
	 * Static so the polling thread can read it; onPause and onDestroy clear it.
	 */
	private static boolean mBatteryStatus = false;
	/** Counts polling threads started; each one ends once a later one has started. */
	private static volatile int mPollsStarted = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_button_mapping);
		// Reset on every create, so the menu title shows this placeholder until a reading arrives
		// and the receiver refreshes the menu.
		MeshBleWifiCommon.mBatteryLevel = "No data!";
		// Each button's state is stored under the key S<n>_mapping_YES. A missing key reads as
		// false, which shows rc_not_set.
		mMappingNodeFile = getSharedPreferences("mappingNodeFile", Context.MODE_PRIVATE);
		boolean s1Mapping = mMappingNodeFile.getBoolean("S1_mapping_YES", false);
		boolean s2Mapping = mMappingNodeFile.getBoolean("S2_mapping_YES", false);
		boolean s3Mapping = mMappingNodeFile.getBoolean("S3_mapping_YES", false);
		boolean s4Mapping = mMappingNodeFile.getBoolean("S4_mapping_YES", false);

		mImBtn1 = (ImageButton) findViewById(R.id.s1);
		mImBtn2 = (ImageButton) findViewById(R.id.s2);
		mImBtn3 = (ImageButton) findViewById(R.id.s3);
		mImBtn4 = (ImageButton) findViewById(R.id.s4);

		if (s1Mapping)
			mImBtn1.setImageDrawable(getResources().getDrawable(R.drawable.rc_set));
		else
			mImBtn1.setImageDrawable(getResources().getDrawable(R.drawable.rc_not_set));

		if (s2Mapping)
			mImBtn2.setImageDrawable(getResources().getDrawable(R.drawable.rc_set));
		else
			mImBtn2.setImageDrawable(getResources().getDrawable(R.drawable.rc_not_set));

		if (s3Mapping)
			mImBtn3.setImageDrawable(getResources().getDrawable(R.drawable.rc_set));
		else
			mImBtn3.setImageDrawable(getResources().getDrawable(R.drawable.rc_not_set));

		if (s4Mapping)
			mImBtn4.setImageDrawable(getResources().getDrawable(R.drawable.rc_set));
		else
			mImBtn4.setImageDrawable(getResources().getDrawable(R.drawable.rc_not_set));
	}

	/**
	 * Passes the key prefix and numeric id to NodeMappingActivity. S2 to S4 differ only in these
	 * values and in the request code.
	 */
	public void onClickS1(View view) {
		Intent intent = new Intent(ButtonMappingActivity.this, NodeMappingActivity.class);
		intent.putExtra("BUTTON_MAPPING", "S1_mapping");
		intent.putExtra("BUTTON_ID", 1);
		startActivityForResult(intent, S1_MAPPING_OK);
	}

	public void onClickS2(View view) {
		Intent intent = new Intent(ButtonMappingActivity.this, NodeMappingActivity.class);
		intent.putExtra("BUTTON_MAPPING", "S2_mapping");
		intent.putExtra("BUTTON_ID", 2);
		startActivityForResult(intent, S2_MAPPING_OK);
	}

	public void onClickS3(View view) {
		Intent intent = new Intent(ButtonMappingActivity.this, NodeMappingActivity.class);
		intent.putExtra("BUTTON_MAPPING", "S3_mapping");
		intent.putExtra("BUTTON_ID", 3);
		startActivityForResult(intent, S3_MAPPING_OK);
	}

	public void onClickS4(View view) {
		Intent intent = new Intent(ButtonMappingActivity.this, NodeMappingActivity.class);
		intent.putExtra("BUTTON_MAPPING", "S4_mapping");
		intent.putExtra("BUTTON_ID", 4);
		startActivityForResult(intent, S4_MAPPING_OK);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK changes anything, so a cancelled mapping leaves the flag and icon as they
		// were. Nothing in this class sets a flag back to false.
		if (resultCode == RESULT_OK) {
			if (requestCode == S1_MAPPING_OK) {
				// apply writes in the background; the icon changes at once without waiting for the
				// write.
				mMappingNodeFile.edit().putBoolean("S1_mapping_YES", true).apply();
				mImBtn1.setImageDrawable(getResources().getDrawable(R.drawable.rc_set));
			} else if (requestCode == S2_MAPPING_OK) {
				mMappingNodeFile.edit().putBoolean("S2_mapping_YES", true).apply();
				mImBtn2.setImageDrawable(getResources().getDrawable(R.drawable.rc_set));
			} else if (requestCode == S3_MAPPING_OK) {
				mMappingNodeFile.edit().putBoolean("S3_mapping_YES", true).apply();
				mImBtn3.setImageDrawable(getResources().getDrawable(R.drawable.rc_set));
			} else if (requestCode == S4_MAPPING_OK) {
				mMappingNodeFile.edit().putBoolean("S4_mapping_YES", true).apply();
				mImBtn4.setImageDrawable(getResources().getDrawable(R.drawable.rc_set));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so menu refreshes happen only while the
		// activity is in the foreground.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		FloodMeshActivity.showBatteryStatus(true);
		mBatteryStatus = true;
		// Polling thread: it requests a battery reading 100 ms after starting and then every 60 s.
		// mBatteryStatus is static and is checked only after each 60 s sleep, so a thread may run
		// for up to a minute after onPause; one that a later resume has replaced sends no more.
		final int started = ++mPollsStarted;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both conditions are tested before each pass. For example, the thread started as
				// number 3 exits at its next check once a resume has made mPollsStarted 4, even if
				// mBatteryStatus is true again.
				while (mBatteryStatus && started == mPollsStarted) {
					try {
						Thread.sleep(100);
						MeshBleWifiCommon.sendRcBatteryReadCommand((byte) MeshBleWifiCommon.mRcNodeId);
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						// An interrupt only cuts short the current pass; the loop rechecks its
						// conditions and continues.
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(mGattUpdateReceiver);
		mBatteryStatus = false;
		FloodMeshActivity.showBatteryStatus(mBatteryStatus);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mBatteryStatus = false;
		FloodMeshActivity.showBatteryStatus(mBatteryStatus);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_battery_level, menu);
		// The title is whatever mBatteryLevel holds when the menu is built. invalidateOptionsMenu
		// in the receiver makes the system rebuild the menu to pick up a new value.
		menu.findItem(R.id.menu_battery_level).setTitle(MeshBleWifiCommon.mBatteryLevel);
		return true;
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Any data-available broadcast refreshes the menu, whatever its extras hold.
			if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				invalidateOptionsMenu();

			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

}
