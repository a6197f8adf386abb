/*
 * Screen for the proximity alert options. onCreate shows the current values stored in static
 * fields of FloodMeshActivity. The action_set menu item calls saveSettings, which copies the
 * chosen values back into those fields and into the alertSettingFile preferences, then returns
 * RESULT_OK and finishes. Leaving the screen any other way saves nothing.
 */
package utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.callefen.android.floodmesh.FloodMeshActivity;
import com.callefen.android.smarthome.R;

public class ProximitySettingsActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proximity_setting);
		
		RadioGroup proximityRG = (RadioGroup)findViewById(R.id.proximityRG); 
		RadioButton proximityDisableRB = (RadioButton)findViewById(R.id.disable_proximity);
		RadioButton proximityEnableRB = (RadioButton)findViewById(R.id.enable_proximity);
		// Checks the enable or disable button according to the shared flag.
		proximityRG.check(FloodMeshActivity.mProximityEnable? proximityEnableRB.getId(): proximityDisableRB.getId()); 
				
		Spinner groupSelection = (Spinner) findViewById(R.id.group_select);
		ArrayAdapter<CharSequence> groupList = ArrayAdapter.createFromResource(this, R.array.group_select, R.layout.spinner_text);
		groupList.setDropDownViewResource(R.layout.spinner_text);
		groupSelection.setAdapter(groupList);
		// The stored positions are used directly, so they must be valid indexes into the
		// group_select and rssi_select arrays.
		groupSelection.setSelection(FloodMeshActivity.mGroupProximitySelectItem);
		
		Spinner rssiSelection = (Spinner) findViewById(R.id.rssi_select);
		ArrayAdapter<CharSequence> rssiList = ArrayAdapter.createFromResource(this, R.array.rssi_select, R.layout.spinner_text);
		rssiList.setDropDownViewResource(R.layout.spinner_text);
		rssiSelection.setAdapter(rssiList);
		rssiSelection.setSelection(FloodMeshActivity.mRssiProximitySelectItem);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override 
	protected void onPause() {  
		super.onPause(); 
	}
	
	@Override  
	protected void onDestroy() {  
	    super.onDestroy(); 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.proximity_notify, menu);
		return true;
	}
	    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle presses on the action bar items
		boolean checkItem = false;
		// action_set saves and closes the screen. Every other item goes to the default handling.
		switch (item.getItemId()) {
		case R.id.action_set:
			saveSettings();
			checkItem = true;
			break;
		default:
			checkItem = super.onOptionsItemSelected(item);
			break;
		}
		return checkItem;
	}
	
	public void saveSettings(){

		SharedPreferences prefDeviceSetting = getSharedPreferences("alertSettingFile", MODE_PRIVATE);
		
		RadioGroup proximityRG = (RadioGroup)findViewById(R.id.proximityRG); 
		int proximityRGBtnID = proximityRG.getCheckedRadioButtonId();
		View proximityRGBtn = proximityRG.findViewById(proximityRGBtnID);
		// The choice is read by child position, not by id, so the disable button must be the first
		// child of the group. Any other index, including -1 when no child matches, enables
		// proximity.
		int proximityRGIdx = proximityRG.indexOfChild(proximityRGBtn);
		if(proximityRGIdx == 0){
			prefDeviceSetting.edit().putBoolean("PROXIMITY_ENABLE", false).apply();
			FloodMeshActivity.mProximityEnable = false;
		}
		else{
			prefDeviceSetting.edit().putBoolean("PROXIMITY_ENABLE", true).apply();
			FloodMeshActivity.mProximityEnable = true;
		}		
		
		Spinner groupSelection = (Spinner) findViewById(R.id.group_select);
		// Spinner positions are stored, not item text, so reordering an array resource changes the
		// meaning of values already saved.
		FloodMeshActivity.mGroupProximitySelectItem = groupSelection.getSelectedItemPosition();
		System.out.println("+++FloodMeshActivity.mGroupProximitySelectItem = "+FloodMeshActivity.mGroupProximitySelectItem);
		// Each edit is applied on its own. apply writes in the background, while the static fields
		// change at once.
		prefDeviceSetting.edit().putInt("GROUP_PROXIMITY_SELECT_ITEM", FloodMeshActivity.mGroupProximitySelectItem).apply();
		
		Spinner rssiSelection = (Spinner) findViewById(R.id.rssi_select);
		FloodMeshActivity.mRssiProximitySelectItem = rssiSelection.getSelectedItemPosition();
		System.out.println("+++FloodMeshActivity.mRssiProximitySelectItem = "+FloodMeshActivity.mRssiProximitySelectItem);
		prefDeviceSetting.edit().putInt("RSSI_PROXIMITY_SELECT_ITEM", FloodMeshActivity.mRssiProximitySelectItem).apply();
		
		Intent intent = getIntent();
		// Hands back the launching intent unchanged as the result data.
		setResult(Activity.RESULT_OK, intent);
		
		//close activity passively
		finish();
	}	
}
