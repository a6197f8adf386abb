/*
 * Listens for battery broadcasts and copies each ACTION_BATTERY_CHANGED reading into public static
 * fields as display strings. It starts a looping beep on a background thread when the temperature
 * passes the stored limit. The receiver is registered in onCreate and removed in onDestroy; after
 * each reading it checks the alert and then calls BatteryChargeAlert.updateBatteryState to redraw
 * the main screen. BatteryChargeAlert and BatteryInfo read the static fields, and the unit and
 * limit come from BatteryChargeAlert.mBatterySettings, which that activity assigns before it binds
 * this service.
 */
package com.callefen.android.batteryalert;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;

import com.callefen.android.smarthome.R;

public class BatteryAlertService extends Service
{
	/**
	 * Application context set in onCreate; the sound thread passes it to MediaPlayer.create.
	 */
	private static Context mContext;

	public static String mLevel = null;
	/**
	 * Raw EXTRA_TEMPERATURE value in tenths of a degree Celsius, e.g. 415 for 41.5 °C; each reader
	 * converts it to its own unit.
	 */
	public static int mTemperature = 0;
	public static String mTechnology = null;
	public static String mCharging = null;
	public static String mPlugged = null;
	public static String mHealth = null;

	/**
	 * ALERT_ENABLE keeps the sound thread looping; enter_alert records that the limit is already
	 * exceeded, so only the first crossing starts a thread. A sound thread also ends once a later
	 * crossing has started another.
	 */
	private static volatile boolean ALERT_ENABLE = false;
	private static boolean enter_alert = false;
	private static volatile Thread mAlertThread = null;
	private static final byte ALARM_SOUND = 1;
	private static final byte NOTIFICATION_SOUND = 2;
	
	private final IBinder mBinder = new LocalBinder();
	/**
	 * onBind returns this, so a client in the same process can cast the IBinder and reach the
	 * service instance directly.
	 */
	public class LocalBinder extends Binder
	{
		public BatteryAlertService getService()
		{
			return BatteryAlertService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		mContext = getApplicationContext();
		
		registerReceiver(batteryAlertReceiver, batteryAlertIntentFilter());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		unregisterReceiver(batteryAlertReceiver);
		// No reading reaches the alert any more, so it ends with the service.
		ALERT_ENABLE = false;
		enter_alert = false;
	}
	
    /**
     * onReceive handles only ACTION_BATTERY_CHANGED; the LOW and OKAY broadcasts reach the
     * receiver and are ignored.
     */
    private static IntentFilter batteryAlertIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        return intentFilter;
    }
     
    private final BroadcastReceiver batteryAlertReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				// When the scale extra is absent, the default of 100 keeps the percentage division
				// below from dividing by zero.
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100); // maximum battery level

				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

				String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
				
				// Multiplying before dividing keeps the integer result from truncating to 0: level
				// 7 with scale 10 gives 7 * 100 / 10 = 70, stored as "70%".
				mLevel = level * 100 / scale + "%";
				System.out.println("+++Battery level = " + mLevel);
				
				mTemperature = temperature;				
				// checkTemperatureAlert reads mTemperature rather than taking a parameter, so the
				// field must be updated first.
				checkTemperatureAlert();
				System.out.println("Temperature: " + String.format("%.01f", temperature * 0.1) + "\u00B0" + "C");
				
				mTechnology = technology;
				System.out.println("Technology: " + mTechnology);
				
				// This default covers 0 and any source value not matched below.
				mPlugged = "On Battery";
				// Plugged Source
				switch (plugged)
				{
				case BatteryManager.BATTERY_PLUGGED_WIRELESS:
					mPlugged = "WIRELESS";
					break;
				case BatteryManager.BATTERY_PLUGGED_AC:
					mPlugged = "AC";
					break;
				case BatteryManager.BATTERY_PLUGGED_USB:
					mPlugged = "USB";
					break;
				}
				System.out.println("Plugged: " + mPlugged);
				
				// Charging status
				switch (status)
				{
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					mCharging = "UNKNOWN";
					break;
				case BatteryManager.BATTERY_STATUS_CHARGING:
					mCharging = "CHARGING";
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					mCharging = "DISCHARGING";
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					mCharging = "NOT_CHARGING";
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					mCharging = "FULL";
					break;
				}
				// A status outside these cases leaves mCharging at its previous value, or null
				// before the first match; mHealth below behaves the same way.
				System.out.println("Charging Status: " + mCharging);
				
				// Health status
				switch (health) {
				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					mHealth = "UNKNOWN";
					break;
				case BatteryManager.BATTERY_HEALTH_GOOD:
					mHealth = "GOOD";
					break;					
				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					mHealth = "OVERHEAT";
					break;
				case BatteryManager.BATTERY_HEALTH_DEAD:
					mHealth = "DEAD";
					break;
				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					mHealth = "OVER_VOLTAGE";
					break;
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					mHealth = "UNSPECIFIED_FAILURE";
					break;
				}
				System.out.println("Health: " + mHealth);
				
				// This relies on BatteryChargeAlert.mBatteryChargeAlert having been assigned.
				BatteryChargeAlert.updateBatteryState();				
			}
		}    	
    };

    /**
     * Converts the stored tenths to the saved unit and compares them with the saved limit in that
     * same unit: 415 gives 41.5 in Celsius, or 1.8 * 41.5 + 32 = 106.7 in Fahrenheit, both above
     * the default of 40. Only the reading that first crosses the limit starts a sound thread.
     * While readings stay above it, enter_alert blocks further threads; a reading at or below the
     * limit clears both flags, which ends the loop. BatteryChargeAlert also calls this after a
     * settings change.
     */
    public static void checkTemperatureAlert()
    {			
		String tempUnit = BatteryChargeAlert.mBatterySettings.getString("TEMPERATURE_UNIT", "\u00B0C");
		int limit = BatteryChargeAlert.mBatterySettings.getInt("TEMPERATURE_DEGREE", 40);

		float temperature;
		if (tempUnit.equals("\u00B0F"))
		{
			// In Fahrenheit
			temperature = 1.8f * mTemperature * 0.1f + 32.0f;
		}
		else
		{
			// In Celsius
			temperature = mTemperature * 0.1f;
		}
		
		if (temperature > limit)
		{
			if (!enter_alert)
			{
				ALERT_ENABLE = true;
				playAlertSound(mContext);
			}
			enter_alert = true;
		}
		else
		{
			ALERT_ENABLE = false;
			enter_alert = false;
		}
    }
   
    /**
     * Each round creates a looping MediaPlayer, sleeps for its duration plus 100 ms and releases
     * it. The flags are checked only between rounds, so the sound stops at most one round after
     * ALERT_ENABLE is cleared.
     */
    private static void playAlertSound(final Context context)
    {
		Thread t = new Thread()
		{
            @Override
            public void run()
            {
                while(ALERT_ENABLE && mAlertThread == this)
                {
	 				MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.beep);
	 				mediaPlayer.setLooping(true);
	 				mediaPlayer.setVolume(1, 1);
	 				mediaPlayer.start();
	 				try
					{
	 					// Wait for previous sound to finish
						sleep(mediaPlayer.getDuration() + 100); 
						mediaPlayer.release();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
                }
            }
        };
        // mAlertThread is assigned before start so the loop's first check sees this thread as
        // current; a later call overwrites it, and the older thread then leaves its loop.
        mAlertThread = t;
        t.start();
    }
}
