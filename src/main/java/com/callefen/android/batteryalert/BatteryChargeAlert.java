/*
 * Main screen that loads the saved temperature unit and limit into static fields and binds
 * BatteryAlertService, which starts its battery receiver. It shows the level and temperature on
 * two buttons, and the service refreshes them through updateBatteryState after each reading. The
 * options menu opens BatterySettings for a result, or BatteryInfo. A successful settings result
 * redraws the buttons in the new unit and rechecks the alert. The static fields here are the state
 * shared with the service and the other two activities.
 */
package com.callefen.android.batteryalert;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.callefen.android.smarthome.R;

public class BatteryChargeAlert extends Activity
{
	private static final String TAG = BatteryChargeAlert.class.getSimpleName();
	
	private static final int BATTERY_SETTINGS = 1;
	/**
	 * This is assigned in onCreate before the service is bound; BatteryAlertService and
	 * BatterySettings read it, so they depend on this activity having been created first.
	 */
	public static SharedPreferences mBatterySettings;
	
	public static BatteryAlertService mBatteryAlertService;
	/**
	 * This instance; the static updateBatteryState uses it to reach the UI thread.
	 */
	public static Activity mBatteryChargeAlert = null;
	public static String mTemperatureUnit;
	public static int mTemperatureDegree;
	
	public static Button mPercentageBtn;
	public static Button mTemperatureBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_charge_alert);
		
		mBatteryChargeAlert = this;
		
		mBatterySettings = getSharedPreferences("BATTERY_SETTINGS", MODE_PRIVATE);
		
		mTemperatureUnit = mBatterySettings.getString("TEMPERATURE_UNIT", "\u00B0C");
		mTemperatureDegree = mBatterySettings.getInt("TEMPERATURE_DEGREE", 40);	
		
		mPercentageBtn = (Button) findViewById(R.id.percentage);
		mTemperatureBtn = (Button) findViewById(R.id.temperature);

		Intent serviceIntent = new Intent(this, BatteryAlertService.class);
		// BIND_AUTO_CREATE creates the service if needed, and its receiver registration then gets
		// the sticky ACTION_BATTERY_CHANGED broadcast, so a first reading arrives without waiting
		// for a change.
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
		
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unbindService(mServiceConnection);
		mBatteryAlertService = null;
	}
	
	private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			mBatteryAlertService = ((BatteryAlertService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			mBatteryAlertService = null;
		}
    };
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_battery_charge_alert, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch(id)
		{
			case R.id.action_settings:
				Intent intent = new Intent(this, BatterySettings.class);
				startActivityForResult(intent, BATTERY_SETTINGS);
				return true;
			case R.id.action_info:
				batteryInfo();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
    private void batteryInfo()
    {
    	Intent intent = new Intent(this, BatteryInfo.class);
    	startActivity(intent);
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
   	 	// Check which request we're responding to
   	 	if (requestCode == BATTERY_SETTINGS)
   	 	{
   	 		// Make sure the request was successful
   	 		if (resultCode == RESULT_OK)
   	 		{
   	 			// BatterySettings has already set mTemperatureUnit and applied the preferences,
   	 			// whose in-memory values change at once, so both calls see the new unit and limit.
   	 			// For example, a 30.0 °C reading becomes 86.0 °F and, with a limit of 40, now
   	 			// starts the alert.
   	 			updateBatteryState();
   	 			BatteryAlertService.checkTemperatureAlert();
   	 		}
   	 		else
   	 		{
   	 			super.onActivityResult(requestCode, resultCode, data);
   	 		}
   	 	}
   	 	else
   	 	{
   	 		super.onActivityResult(requestCode, resultCode, data);
   	 	}
    }	
    
	/**
	 * Converts the service's tenths into mTemperatureUnit, e.g. 415 to "41.5°C" or "106.7°F", then
	 * sets both button texts on this activity's UI thread.
	 */
	public static void updateBatteryState()
	{
		float temp;
		if (mTemperatureUnit.equals("\u00B0F"))
		{
			// In Fahrenheit
			temp = 1.8f * BatteryAlertService.mTemperature * 0.1f + 32.0f;
		}
		else
		{
			// In Celsius
			temp = BatteryAlertService.mTemperature * 0.1f;
		}

		final float f = temp;

        mBatteryChargeAlert.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{	
				mPercentageBtn.setText(BatteryAlertService.mLevel);
				mTemperatureBtn.setText(String.format("%.01f", f) + mTemperatureUnit);
			}
		});		
	}
}
