/*
 * Drives a blinking alert on one mesh LED node, keeping all state in static fields shared by the
 * phone-alert path and the alarm-alert path. alertCycle and alarmAlertCycle each send a timed
 * series of rounds that toggle an on/off flag. The first round after arming sends an alert command
 * and later rounds send color commands. Each round reads the node's stored color from
 * MyApplication.lightSettingDb. The RUN_THREAD flags, set elsewhere, decide whether later rounds
 * go out, and mServiceConnection records the bound IntentService.
 */
package com.callefen.android.floodmesh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import utils.MyApplication;
import utils.SupportTools;

public class AlertInfo {
	/**
	 * Set by mServiceConnection when the service connects and cleared to null when it disconnects.
	 */
	public static IntentService mIntentService;
    public static boolean mAlertFlag;
    public static boolean mAlarmAlertFlag;
    /**
     * Milliseconds. alertCycle waits 4+1+2+1+2+2 = 12 intervals in all, so a full cycle takes 6000
     * ms with the default 500.
     */
    public static int mInterval = 500;
    public static int mRepeatTimes = 2;
    public static int mAlarmInterval = 500;
    public static int mAlarmRepeatTimes = 0;
    public static int mGroupSelectItem = 0;
    public static Boolean mPhoneAlert = true;
    public static Boolean mAlarmAlert = true;
	/**
	 * Node id used to index MeshBleWifiCommon.mLedDevices and the color store. It is sent as
	 * (byte)(id & 0xff), so the default 255 goes out as -1.
	 */
	public static int mAlertID = 255;
	public static int mAlarmAlertID = 255;
	public static Thread mThreadPhone = null;
	public static Thread mThreadAlarm = null;
	/**
	 * Checked by alertCycle only between rounds, so clearing it takes effect once the current
	 * sleep ends, never in the middle of a round.
	 */
	public static boolean RUN_THREAD = false;	
	public static boolean RUN_THREAD_ALARM = false;
	public static byte mAlertMutual = 0;
	public static int FOREVER_TIMES = 100;
	/**
	 * When true, the next alertRoundStart sends the alert command instead of a color command and
	 * clears this flag, so one round per arming does so.
	 */
	public static boolean mFirstAlertCycle = false;
	public static boolean mFirstAlarmAlertCycle = false;	
	public final static String ACTION_PHONE_INTERCEPT = "android.intent.action.PHONE_STATE";
	public final static String ALARM_ALERT_ACTION = "com.android.deskclock.ALARM_ALERT";
	public final static String ALARM_SNOOZE_ACTION = "com.android.deskclock.ALARM_SNOOZE";
	public final static String ALARM_DISMISS_ACTION = "com.android.deskclock.ALARM_DISMISS";
	public final static String ALARM_DONE_ACTION = "com.android.deskclock.ALARM_DONE";

    /**
     * Blocks the calling thread for the whole pattern. The first round always goes out, and each
     * later round needs RUN_THREAD to still be true.
     */
    public static void alertCycle(){
    	SupportTools.setAlertGroup();
    	// The starting flag is the opposite of the node's button state. After five toggles a full
    	// cycle ends on the button state: checked gives false, true, false, true, false, true.
    	if(MeshBleWifiCommon.mLedDevices[mAlertID].button.isChecked())
			mAlertFlag = false;
		else
			mAlertFlag = true;

	    try {    	
	       alertRoundStart();
	       Thread.sleep((mInterval * 4));
	       if(RUN_THREAD) {
		       mAlertFlag = !mAlertFlag; 
		       alertRoundStart();
		       Thread.sleep(mInterval);    	
		       if(RUN_THREAD) {
			       mAlertFlag = !mAlertFlag;   	     
			       alertRoundStart();
			       Thread.sleep(mInterval * 2);  
			       if(RUN_THREAD) {
				       mAlertFlag = !mAlertFlag;   	    
				       alertRoundStart();	
				       Thread.sleep(mInterval);
				       if(RUN_THREAD) {
					       mAlertFlag = !mAlertFlag;  	 
					       alertRoundStart();	
					       Thread.sleep(mInterval * 2);
					       if(RUN_THREAD) {
						       mAlertFlag = (mAlertFlag == true)?false:true;   
						       alertRoundStart();	
						       Thread.sleep(mInterval * 2);  		       
					       }
				       }	 				       
			       }
		       }	        
	       } 
	    } catch (InterruptedException e) {
		    // An interrupt ends the cycle at whichever sleep it hits. The remaining rounds are
		    // skipped and no stop command is sent here.
		    e.printStackTrace();
	    }	    
    }
    
    public static void alarmAlertCycle(){
    	SupportTools.setAlertGroup();
		// Copied after setAlertGroup runs, so the alarm rounds and alarmAlertRoundStop keep
		// targeting that node even if mAlertID changes later.
		mAlarmAlertID = mAlertID;
		if(MeshBleWifiCommon.mLedDevices[mAlarmAlertID].button.isChecked())
			mAlarmAlertFlag = false;
		else
			mAlarmAlertFlag = true;
	    try {    	
	       alarmAlertRoundStart();
	       Thread.sleep((mAlarmInterval * 4));
	       if(RUN_THREAD_ALARM) {
		       mAlarmAlertFlag = !mAlarmAlertFlag; 
		       alarmAlertRoundStart();
		       Thread.sleep(mAlarmInterval);    	
		       if(RUN_THREAD_ALARM) {
			       mAlarmAlertFlag = !mAlarmAlertFlag;   	     
			       alarmAlertRoundStart();
			       Thread.sleep(mAlarmInterval * 2);  
			       if(RUN_THREAD_ALARM) {
				       mAlarmAlertFlag = !mAlarmAlertFlag;   	    
				       alarmAlertRoundStart();	
				       Thread.sleep(mAlarmInterval);
				       if(RUN_THREAD_ALARM) {
					       mAlarmAlertFlag = !mAlarmAlertFlag;  	 
					       alarmAlertRoundStart();	
					       Thread.sleep(mAlarmInterval * 2);
					       if(RUN_THREAD_ALARM) {
						       mAlarmAlertFlag = (mAlarmAlertFlag == true)?false:true;   
						       alarmAlertRoundStart();	
						       Thread.sleep(mAlarmInterval * 2);  		       
					       }
				       }	 				       
			       }
		       }	        
	       } 
	    } catch (InterruptedException e) {
		    e.printStackTrace();
	    }	    
    }
   
    /**
     * Reads the stored color, falling back to DEFAULT_COLOR_VALUE, and sends the alert command
     * with code -31 and the current mAlertFlag. It does not look at mFirstAlertCycle.
     */
    public static void alertRoundStop(){
		int color = MyApplication.lightSettingDb(String.valueOf(mAlertID), MeshBleWifiCommon.DEFAULT_COLOR_VALUE, MyApplication.DB_QUERY);
		byte[] colorData = SupportTools.intTobyteArray(color);
		MeshBleWifiCommon.sendAlertCommand((byte) (mAlertID & 0xff), colorData, mAlertFlag, (byte) -31);
    }
        	
    /**
     * Each round rereads the stored color, so a color change made during a cycle shows from the
     * next round.
     */
    private static void alertRoundStart(){
		int color = MyApplication.lightSettingDb(String.valueOf(mAlertID), MeshBleWifiCommon.DEFAULT_COLOR_VALUE, MyApplication.DB_QUERY);
		byte[] colorData = SupportTools.intTobyteArray(color);
	    if(mFirstAlertCycle) {//first cycle sends the alert command
        	mFirstAlertCycle = false;
        	MeshBleWifiCommon.sendAlertCommand((byte) (mAlertID & 0xff), colorData, mAlertFlag, (byte) -32);		
        }else { 
    		MeshBleWifiCommon.sendColorCommand((byte) (mAlertID & 0xff), colorData, mAlertFlag);			
        }  
    }    
    
    public static void alarmAlertRoundStop(){
		int color = MyApplication.lightSettingDb(String.valueOf(mAlarmAlertID), MeshBleWifiCommon.DEFAULT_COLOR_VALUE, MyApplication.DB_QUERY);
		byte[] colorData = SupportTools.intTobyteArray(color);
		MeshBleWifiCommon.sendAlertCommand((byte) (mAlarmAlertID & 0xff), colorData, mAlarmAlertFlag, (byte) -31);
    } 
    
    /**
     * Mirrors alertRoundStart but uses mAlarmAlertID, mAlarmAlertFlag and mFirstAlarmAlertCycle,
     * so the alarm cycle's flags are separate from the phone cycle's.
     */
    private static void alarmAlertRoundStart(){
		int color = MyApplication.lightSettingDb(String.valueOf(mAlarmAlertID), MeshBleWifiCommon.DEFAULT_COLOR_VALUE, MyApplication.DB_QUERY);
		byte[] colorData = SupportTools.intTobyteArray(color);
	    if(mFirstAlarmAlertCycle) {//first cycle sends the alert command
        	mFirstAlarmAlertCycle = false;
        	MeshBleWifiCommon.sendAlertCommand((byte) (mAlarmAlertID & 0xff), colorData, mAlarmAlertFlag, (byte) -32);		
        }else { 
    		MeshBleWifiCommon.sendColorCommand((byte) (mAlarmAlertID & 0xff), colorData, mAlarmAlertFlag);			
        }
    }       
    
	public static final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The cast requires the service to return an IntentService.LocalBinder; a binder of
			// any other type throws ClassCastException.
			mIntentService = ((IntentService.LocalBinder) iBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mIntentService = null;
		}
	};	    
}
