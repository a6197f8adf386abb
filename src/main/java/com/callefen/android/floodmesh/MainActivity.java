/*
 * Launch router that reads the saved mode flag from private preferences and copies it into
 * MeshBleWifiCommon.mWifiMode, which IntentService also reads. It then opens IotActivity when the
 * flag is true or FloodMeshActivity when it is false, and finishes itself so it does not stay on
 * the back stack.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MainActivity extends Activity {
	public static final String MODE_FILE = "mode_file";
	public static final String MODE_CHECK = "mode_check";

	public static final String CHANGE_CHECK = "change_check";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences modePref = getSharedPreferences(MODE_FILE, MODE_PRIVATE);
		// A missing preference defaults to false, so a first run opens FloodMeshActivity.
		boolean mWifiMode = modePref.getBoolean(MODE_CHECK, false);
		MeshBleWifiCommon.mWifiMode = mWifiMode;
		
		Intent intent;
		if(!MeshBleWifiCommon.mWifiMode){
			intent = new Intent(this, FloodMeshActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}else {			
			intent = new Intent(this, IotActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}	
	}
}
