/*
 * Shows six battery fields copied from BatteryAlertService's static strings and refreshes them
 * every three seconds while the screen is in the foreground. onResume draws once and starts a
 * background thread that sleeps and then posts batteryInfo to the UI thread. onPause and onDestroy
 * clear mRefreshFlag, and mRefreshStarted makes an older thread exit once a newer one starts. The
 * temperature is shown in BatteryChargeAlert.mTemperatureUnit.
 */
package com.callefen.android.batteryalert;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.callefen.android.smarthome.R;

public class BatteryInfo extends Activity
{
	private TextView mPluggedTV;
	private TextView mLevelTV;
	private TextView mTemperatureTV;
	private TextView mTechnologyTV;
	private TextView mChargingTV;
	private TextView mHealthTV;
	
	private static final int REFRESH_PERIOD = 3000; // milli-seconds	
	/**
	 * True only between onResume and onPause; each refresh thread checks it both before and after
	 * its sleep.
	 */
	private volatile boolean mRefreshFlag = false;
	/**
	 * Counts the refresh threads started; one whose start is no longer the latest ends.
	 */
	private volatile int mRefreshStarted = 0;
	
	private String mTemperatureInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_info);

		mPluggedTV = (TextView) findViewById(R.id.battery_plugged);
		mLevelTV = (TextView) findViewById(R.id.battery_level);
		mTemperatureTV = (TextView) findViewById(R.id.battery_temperature);
		mTechnologyTV = (TextView) findViewById(R.id.battery_technology);
		mChargingTV = (TextView) findViewById(R.id.battery_charging);
		mHealthTV = (TextView) findViewById(R.id.battery_health);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		batteryInfo();
		
		mRefreshFlag = true;
		// Each thread keeps its own start number. Resume gives 1; a pause and resume within 3000
		// ms gives 2, so thread 1 wakes, sees 1 != 2 and breaks instead of running a second
		// refresh stream.
		final int started = ++mRefreshStarted;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (mRefreshFlag && started == mRefreshStarted)
				{				
					try
					{
						Thread.sleep(REFRESH_PERIOD);
						// Checked again after the sleep so that a pause (or a pause and resume) during
						// the wait posts no further update from this thread.
						if (mRefreshFlag && started == mRefreshStarted)
						{
							runOnUiThread(new Runnable()
							{								
								@Override
								public void run()
								{
									batteryInfo();
								}
							});							
						} else
						{
							break;
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mRefreshFlag = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mRefreshFlag = false;
	}
	
    /**
     * Reads the service's static strings as they stand, so a field shows "null" until the service
     * has filled it.
     */
    private void batteryInfo()
    {
		updateTemperatureInfo();
		    	
    	String plugInfo = getResources().getString(R.string.battery_plugged) + " "
    			+ BatteryAlertService.mPlugged;
    	mPluggedTV.setText(plugInfo);
    	
    	String levelInfo = getResources().getString(R.string.battery_level) + " "
    			+ BatteryAlertService.mLevel;
    	mLevelTV.setText(levelInfo);
    	    	
    	String temperatureInfo = getResources().getString(R.string.battery_temperature) + " "
    			+ mTemperatureInfo;
    	mTemperatureTV.setText(temperatureInfo);
    	
    	String technologyInfo = getResources().getString(R.string.battery_technology) + " "
    			+ BatteryAlertService.mTechnology;
    	mTechnologyTV.setText(technologyInfo);

    	String chargingInfo = getResources().getString(R.string.battery_charging) + " "
    			+ BatteryAlertService.mCharging;
    	mChargingTV.setText(chargingInfo);
    	
    	String healthInfo = getResources().getString(R.string.battery_health) + " "
    			+ BatteryAlertService.mHealth;
    	mHealthTV.setText(healthInfo);
    }
	  
    /**
     * Uses the same tenths-to-unit conversion as the main screen, e.g. 415 becomes "41.5°C", or
     * "106.7°F" when the unit is Fahrenheit.
     */
    private void updateTemperatureInfo()
    {
		float temp;
		if (BatteryChargeAlert.mTemperatureUnit.equals("\u00B0F"))
		{
			// In Fahrenheit
			temp = 1.8f * BatteryAlertService.mTemperature * 0.1f + 32.0f;
		}
		else
		{
			// In Celsius
			temp = BatteryAlertService.mTemperature * 0.1f;
		}

    	mTemperatureInfo = String.format("%.1f", temp) + BatteryChargeAlert.mTemperatureUnit;
    }    
}
