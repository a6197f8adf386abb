/*
 * Listens for phone-call and desk-clock alarm broadcasts and turns each into a repeating alert
 * loop on a background thread. The receiver, its filter and the thread logic are static, and all
 * state is shared through AlertInfo's static fields. mAlertMutual records which kind of alert owns
 * the device: 0 for none, 1 for phone, 2 for alarm. The service registers the receiver in onCreate
 * and unregisters it in onDestroy, where it also clears both run flags so any loop still running
 * stops at its next check.
 */
package com.callefen.android.floodmesh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import utils.SupportTools;

public class IntentService extends Service{

	private static final String TAG = IntentService.class.getSimpleName();
	/**
	 * Lets a client bound in the same process get this service instance directly through
	 * getService.
	 */
	public class LocalBinder extends Binder {
		public IntentService getService() {
			return IntentService.this;
		}
	}
	
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
    	// Initialize broadcast
        registerReceiver(mNewAlertReceiver, makeNewAlertIntentFilter());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and re-registers the receiver.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver was registered in onCreate, so it has to be unregistered here before the
		// service goes away.
		unregisterReceiver(mNewAlertReceiver);
		 // close thread
	    AlertInfo.RUN_THREAD =  false;
	    AlertInfo.RUN_THREAD_ALARM =  false;
	}

	/**
     * Register broadcast function to intent action to do.
     * Ex: register alert event and do algorithm thread. 
     */  
    public static final BroadcastReceiver mNewAlertReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// In Wi-Fi mode, events are dropped until IotActivity reports a gateway connection.
			// Otherwise they are dropped unless FloodMeshActivity.mState equals 2.
			if (MeshBleWifiCommon.mWifiMode) {
				if (!IotActivity.mConnectedGw) {
					Log.i("Alert", "Not yet connect to gateway.");
					return;
				}
			} else {
				if (FloodMeshActivity.mState != 2) return;
			}
			if ((TelephonyManager.ACTION_PHONE_STATE_CHANGED).equals(action)) {
				if (AlertInfo.mPhoneAlert) {
					// 2: alarm alert is running
					if (AlertInfo.mAlertMutual == 2) {
						// Any phone state change preempts a running alarm loop by clearing its
						// flag and dropping the thread reference. If the mode is 2 but no alarm
						// thread is recorded, the event is ignored.
						if (AlertInfo.mThreadAlarm != null) {
							AlertInfo.RUN_THREAD_ALARM =  false;
							AlertInfo.mThreadAlarm = null;
						} else return;
					}
					
					TelephonyManager tm = (TelephonyManager)context.getSystemService(Service.TELEPHONY_SERVICE);
					Toast toast;
					String phone_num, phone_name;
					switch (tm.getCallState()) {
					case TelephonyManager.CALL_STATE_RINGING:
						// 1: phone alert is running
						AlertInfo.mAlertMutual = 1;
						
						phone_num = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
						String str = "Incoming phone number is: " + phone_num;
						Log.i(TAG, str);
						// A ring without a number starts no alert, so the mode is set back unless
						// a phone alert of this call is running.
						if (phone_num == null) {
							if (AlertInfo.mThreadPhone == null) AlertInfo.mAlertMutual = 0;
							return;
						}
						
						phone_name = SupportTools.getContactName(phone_num);
						if (phone_name == null) { 
							toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
						} else {
							str = "Incoming phone name is: " + phone_name;
							 toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
						}
						toast.show();
						// RUN_THREAD keeps a second phone loop from starting while one runs, so a
						// repeated ring only shows the toast.
						if (!AlertInfo.RUN_THREAD) {
							AlertInfo.RUN_THREAD = true;
					        AlertInfo.mThreadPhone = new Thread() {
								@Override
								public void run() {
									int counts;
									// A repeat setting of 0 makes the loop use FOREVER_TIMES as
									// its count.
									if (AlertInfo.mRepeatTimes == 0) counts = AlertInfo.FOREVER_TIMES; 
									else counts = AlertInfo.mRepeatTimes;
									AlertInfo.mFirstAlertCycle = true;
									
							        // With counts 3, cycles run for i = 0, 1 and 2, and at i = 2
							        // the i + 1 == counts check clears RUN_THREAD and calls
							        // alertRoundStop, ending the loop. If the flag is cleared from
							        // outside during a cycle, the thread calls alertRoundStop
							        // itself and returns at once.
							        for (int i = 0; AlertInfo.RUN_THREAD; i++) {
							        	if (i < counts) {
							        		AlertInfo.alertCycle();
							        		if (!AlertInfo.RUN_THREAD) {
							        			AlertInfo.alertRoundStop();
							        			return;
							        		}
							        	}
							        	if (i + 1 == counts) {
							        		AlertInfo.RUN_THREAD = false;
							        		AlertInfo.alertRoundStop();
							        	}
							        }
								}
							};
						    AlertInfo.mThreadPhone.start();
						}
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						// Ending or answering the call stops the phone loop only if one was
						// started. The thread sees the cleared flag and finishes its own round
						// stop.
						if (AlertInfo.mThreadPhone != null) {
							AlertInfo.RUN_THREAD = false;
							AlertInfo.mThreadPhone = null;
							AlertInfo.mAlertMutual = 0;
							
							toast = Toast.makeText(context, "Phone state Idle", Toast.LENGTH_LONG);
							toast.show();
						}
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						if (AlertInfo.mThreadPhone != null) {
							AlertInfo.RUN_THREAD = false;
							AlertInfo.mThreadPhone = null;
							AlertInfo.mAlertMutual = 0;
							toast = Toast.makeText(context, "Phone state Off hook", Toast.LENGTH_LONG);
							toast.show();
						}
						break;
					}
				}
			} else if (("com.android.deskclock.ALARM_ALERT").equals(action)) {   // standard alarm clock
				if (AlertInfo.mAlarmAlert) {
					// An alarm does not interrupt a phone alert that owns the device.
					if (AlertInfo.mAlertMutual == 1) return;
					// Nor does a second alarm start another loop while one runs.
					if (AlertInfo.RUN_THREAD_ALARM) return;
					AlertInfo.mAlertMutual = 2;
					Toast.makeText(context, "Alarm event trigger! ALARM_ALERT_ACTION", Toast.LENGTH_LONG).show();
					
					AlertInfo.RUN_THREAD_ALARM = true;
					AlertInfo.mThreadAlarm = new Thread() {
						@Override
						public void run() {
							int counts;
							if (AlertInfo.mAlarmRepeatTimes == 0) counts = AlertInfo.FOREVER_TIMES; 
							else counts = AlertInfo.mAlarmRepeatTimes;
							AlertInfo.mFirstAlarmAlertCycle = true;
							
					        // Same counting as the phone loop, using mAlarmRepeatTimes and
					        // RUN_THREAD_ALARM. For example, with mAlarmRepeatTimes 2,
					        // alarmAlertCycle runs twice and then alarmAlertRoundStop is called.
					        for (int i = 0; AlertInfo.RUN_THREAD_ALARM; i++) {
					        	if (i < counts) {
					        		AlertInfo.alarmAlertCycle();
					        		if (!AlertInfo.RUN_THREAD_ALARM) {
					        			AlertInfo.alarmAlertRoundStop();
					        			return;
					        		}
					        	}
					        	if (i+1 == counts) {
					        		AlertInfo.RUN_THREAD_ALARM = false;
					        		AlertInfo.alarmAlertRoundStop();
					        	}
					        }
						}
					};
				    AlertInfo.mThreadAlarm.start();
				}
			} else if (("com.android.deskclock.ALARM_DONE").equals(action)) {
				// Done, snooze and dismiss each stop the alarm loop the same way and reset the
				// mode to 0, but only when an alarm thread is recorded.
				if ((AlertInfo.mAlarmAlert) && (AlertInfo.mThreadAlarm != null)) {
					AlertInfo.RUN_THREAD_ALARM = false;
					AlertInfo.mThreadAlarm = null;
					AlertInfo.mAlertMutual = 0;
					Toast.makeText(context, "Alarm event trigger! ALARM_DONE_ACTION", Toast.LENGTH_LONG).show();
				}
			} else if (("com.android.deskclock.ALARM_SNOOZE").equals(action)) {
				if ((AlertInfo.mAlarmAlert) && (AlertInfo.mThreadAlarm != null)) {
					AlertInfo.RUN_THREAD_ALARM = false;
					AlertInfo.mThreadAlarm = null;
					AlertInfo.mAlertMutual = 0;
					Toast.makeText(context, "Alarm event trigger! ALARM_SNOOZE_ACTION", Toast.LENGTH_LONG).show();
				}
			} else if (("com.android.deskclock.ALARM_DISMISS").equals(action)) {
				if ((AlertInfo.mAlarmAlert) && (AlertInfo.mThreadAlarm != null)) {
					AlertInfo.RUN_THREAD_ALARM = false;
					AlertInfo.mThreadAlarm = null;
					AlertInfo.mAlertMutual = 0;
					Toast.makeText(context, "Alarm event trigger! ALARM_DISMISS_ACTION", Toast.LENGTH_LONG).show();
				}
			}
		}
    };
    
    /**
     * Setting registered alerts.
     */
    public static IntentFilter makeNewAlertIntentFilter() {
        // These five actions match the branches in onReceive. An action added here without a
        // matching branch would be delivered but ignored.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        
        // Standard alarm clock event list:
        intentFilter.addAction("com.android.deskclock.ALARM_ALERT");
        intentFilter.addAction("com.android.deskclock.ALARM_DISMISS");
        intentFilter.addAction("com.android.deskclock.ALARM_SNOOZE");
        intentFilter.addAction("com.android.deskclock.ALARM_DONE");
        
        return intentFilter;
    }
}
