/*
 * Keeps the flood-mesh and per-slot LED state in static fields, saves it to an app-private text
 * file, and builds command packets for the nodes. saveMeshInfo writes a header line, then node
 * lines through saveNode, then one group line. initMeshInfo reads the same lines in the same order
 * and falls back to a reset mesh on any exception. restoreButtonState re-checks toggle buttons
 * from the restored ledOn flags on the UI thread. Each send method fills a byte buffer and routes
 * it to IotActivity or FloodMeshActivity according to mWifiMode, and autoDemo uses them to cycle
 * colours until autoDemoFlag is cleared.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import com.callefen.android.smarthome.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import utils.MyApplication;
import utils.SupportTools;

/**
 * Mesh state, file persistence and command packets shared by the BLE and Wi-Fi modes.
 */
public class MeshBleWifiCommon {
	private static String TAG = "BleWifiCommon";
	public static final int INTERVAL = 15;
	public static final String MESH_DATA_FILE_NAME = "flood_mesh.txt";
	/**
	 * Opcode bytes placed right after the target id in every packet built below; the two 0xE0/0xE1
	 * values are used by autoDemo to save and later recover node colour state.
	 */
	public static final byte NODE_CMD_RESET = (byte)0xFF;
	public static final byte NODE_ADD_GROUP = (byte)0xFE;						
	public static final byte NODE_PROXIMITY_ENABLE = (byte)0xFD;
	public static final byte NODE_FOUR_BYTE_COLOR = (byte)0xFC;
	public static final byte NODE_DELETE_GROUP = (byte)0xFB;
	public static final byte RC_NODE_GROUP_MAPPING = (byte)0xFA;
	public static final byte RC_BATTERY_STATUS = (byte)0xF9;
	public static final byte NODE_SAVE_COLOR_STATE = (byte)0xE0;
	public static final byte NODE_RECOVER_COLOR_STATE = (byte)0xE1;

	/**
	 * First byte of every outgoing packet; the second byte is the count of bytes that follow it,
	 * and the third is always 0x02.
	 */
	public static final byte PKT_PTR_TO_MULTI_PTR = 0x02;

	public static final int REQUEST_COLOR_PICKER_STATUS = 3;

	public static final String ACTION_DATA_AVAILABLE =
			"com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

	public static int mScreenWidth = 0;
	public static int mButtonWidth = 0;
	public static boolean mWifiMode = false;
	public static boolean mChangeMode = false;
	public static int mNodeCounts = -1;
	/**
	 * Volatile because autoDemo polls it in its loop while another thread is expected to clear it
	 * to end the demo.
	 */
	public static volatile boolean autoDemoFlag = false;
	public static final FloodMesh mFloodMesh = new FloodMesh();
	
	public static boolean mRestoreBtn = false;
	public static boolean AUTO_SAVE_SETTING = true;
	public static int mRcNodeId = -1;
	
	/**
	 * Slot counts for mLedDevices: ids 252..255 are the default groups that restoreButtonState
	 * walks, so node and new-group ids must stay below 252 to avoid sharing a slot.
	 */
	public static int MESH_MAX_NODES = 256;
	public static int MESH_NODE_MAX_NUM = 255;
	public static int MESH_DEFAULT_GROUP_MIN_NUM = 252;
	public static int MESH_NEW_GROUP_DEFAULT_NUM = 251;
	
	public static final String DB_FILE = "floodmesh.sqlite";
	public static final String REMOTE_CONTROLLER = "RC";
	
	public static final byte DEFAULT_COLOR_VALUE = 10;
	public static String mBatteryLevel = "No data!";
	
	/**
	 * One per slot of mLedDevices: slots 0..nodeNum-1 hold nodes in file order, and group ids (new
	 * groups and 252..255) index the same array so their ledOn and button live there too.
	 */
	public static class LedDevice {
		BluetoothDevice btDevice;
		public FloodMeshNode node;
		public ToggleButton button;
		boolean supportProxy;
		boolean ledOn;
		int rssi;
		boolean isProxy;
		int updateBtn;
	}
	
	/**
	 * Used as loop counters by the runnables in restoreButtonState; being static, they are shared
	 * with any other code reading them.
	 */
	public static int mBtnIndex;
	public static View mBtnView;
	public static int mGId;
	
	public static final LedDevice[] mLedDevices = new LedDevice[MESH_MAX_NODES];
	
	/**
	 * Writes one node line: id, type, name, address, ledOn, group count, 8 iv bytes and 16 key
	 * bytes, all joined by "##". A node with groups gets a second line of name##id##ledOn triples.
	 * initMeshInfo reads these fields back by position, so their order must not change.
	 */
	public static void saveNode(FloodMeshNode node, FileOutputStream fos) throws IOException { 
    	String saveString; 
    	// The id is written as a signed byte value and masked with 0xFF for indexing, so a node id
    	// of 200 is written as -56 but reads slot 200.
    	saveString = (int) node.id + "##" + node.type + "##" + node.name + "##" + node.bdAddr + "##" + mLedDevices[node.id & 0xFF].ledOn + "##" + node.groups.size();
        for (int i = 0; i < 8; i++) {
        	saveString += "##" + (int) node.iv[i];
        }
        for (int i = 0; i < 16; i++) {
        	saveString += "##" + (int) node.key[i];
        }
    	fos.write(saveString.getBytes());
    	fos.write('\n');
    	if (node.groups.size() > 0) {
        	saveString = null;
    		Iterator it = node.groups.entrySet().iterator();
    		while(it.hasNext()) {
    			Map.Entry pairs = (Map.Entry)it.next();
    			if (saveString == null) {
    				saveString = pairs.getKey() + "##" + pairs.getValue();
    			} else {
    				saveString += "##" + pairs.getKey() + "##" + pairs.getValue();
    			}  
    			// The group id arrives as a signed byte string; for example "-1" parses to -1 and
    			// -1 & 0xFF gives slot 255, the ALL group.
    			int gId = Integer.parseInt(pairs.getValue().toString());
    			saveString += "##" + mLedDevices[gId & 0xFF].ledOn;
    		}
        	fos.write(saveString.getBytes());
        	fos.write('\n');
    	}
	}
	
	/**
	 * Requires mLedDevices[0..nodeNum-1] and their nodes to be filled, plus slot 0xFF and every
	 * new_group id slot. Any exception is only logged, which can leave a partly written file that
	 * initMeshInfo will then reject.
	 */
	public static void saveMeshInfo(Activity activity, String filePath) {
		int k;
		
    	MyApplication.mDb = MyApplication.mHelper.getReadableDatabase();
    	Cursor cursor = MyApplication.mDb.query("new_group", null, null, null, null, null, null);
    	int groupCounts = cursor.getCount();
    	
	    try{    		
	    	FileOutputStream fos = activity.openFileOutput(filePath, Context.MODE_PRIVATE);    	
	    	String saveString; 
	    	
	    	// write mesh basic info
	    	saveString = mFloodMesh.name + "##" + mFloodMesh.maxNodeNum + "##" + mFloodMesh.nodeNum + "##" + groupCounts; // store group counts
	        for (k = 0; k < 8; k++) {
	        	saveString += "##" + (int) mFloodMesh.iv[k];
	        }
	        for (k = 0; k < 16; k++) {
	        	saveString += "##" + (int) mFloodMesh.key[k];
	        }

	    	fos.write(saveString.getBytes());
	    	fos.write('\n');
	    	
	    	// write all node info one by one
	    	for (k=0; k < mFloodMesh.nodeNum; k++) {
	    		// Nodes are saved by array position, and initMeshInfo loads them back into the
	    		// same positions.
	    		saveNode(mLedDevices[k].node, fos);    		
	    	}
	    	
	    	// The group line always starts with the ALL group (written as -1). Each new_group row
	    	// then adds name##id##ledOn, with the id cast to byte. For example, 251 is written as
	    	// -5, and -5 & 0xFF restores slot 251.
	    	saveString = FloodMesh.GROUP_NAME[0] + "##" + (byte) 0xFF + "##" + mLedDevices[0xFF].ledOn; // default group ID ALL
	    	// Column 0 of new_group is read as the numeric id and column 1 as the name.
	    	while(cursor.moveToNext()) {
        		String name = cursor.getString(1);
        		String id = cursor.getString(0);
        		int groupId = Integer.parseInt(id);
        		saveString += "##" + name + "##" + (byte) groupId + "##" + mLedDevices[groupId].ledOn;
        	}
	    	
	    	fos.write(saveString.getBytes());
	    	fos.write('\n');
	    	
	    	fos.close();
	    }
	    catch (Exception e){
		    Log.e("saveMeshInfo", "saveMeshInfo exception: " + e);  
	    }   	
	    // The cursor is closed even when writing failed, because this line sits outside the try
	    // block.
	    cursor.close();
	}
	
	/**
	 * Expects each mLedDevices slot it touches to already hold a LedDevice with a node. A missing
	 * file, a missing line (readLine returns null), a bad number or a bad Bluetooth address all
	 * throw into the catch, which resets only mFloodMesh.
	 */
	public static void initMeshInfo(Activity activity, String filePath) {
        String [] values;
        String saveString;     
	    try{
	    	FileInputStream fin = activity.openFileInput(filePath);
	    		    	
	        BufferedReader br = new BufferedReader(new InputStreamReader(fin));	        
        	Log.i(TAG, "########################################################");
        	Log.i(TAG, "Initialize mesh from database file [" + filePath + "]...");
        	Log.i(TAG, "########################################################");

        	saveString = br.readLine();
        	// Limit 28 equals the 4 header fields plus 8 iv and 16 key bytes.
        	values = saveString.split("##", 28);
        	mFloodMesh.name = values[0]; 
        	mFloodMesh.maxNodeNum = Integer.parseInt(values[1]);
        	mFloodMesh.nodeNum = Integer.parseInt(values[2]);
        	// iv starts at field 4 because field 3 holds the group count, which is read separately
        	// below.
        	int j = 4;
            for (int i = 0; i < 8; i++) {
            	mFloodMesh.iv[i] = Byte.parseByte(values[j++]);
            }
            for (int i = 0; i < 16; i++) {
            	mFloodMesh.key[i] = Byte.parseByte(values[j++]);
            }
            
            int groupCounts = Integer.parseInt(values[3]);
        	for (int k = 0; k < mFloodMesh.nodeNum; k++) {
            	saveString = br.readLine();
            	// A node line has 30 fields (6 fixed, 8 iv, 16 key), so limit 32 keeps them all
            	// separate.
            	values = saveString.split("##", 32);
            	mLedDevices[k].node.id = Byte.parseByte(values[0]);
            	mLedDevices[k].node.type = Integer.parseInt(values[1]);
            	mLedDevices[k].node.name = values[2];
            	mLedDevices[k].node.bdAddr = values[3];
            	
            	System.out.println("+++mLedDevices[i].ledOn = " + values[4]);
            	boolean btnChecked = false;
            	// Any text other than exactly "true" restores as off.
            	if (values[4].equals("true")) {
            		btnChecked = true;
            	}
            	mLedDevices[k].ledOn = btnChecked;
            	
        		int groups = Integer.parseInt(values[5]);
        		j = 6;
                for (int i = 0; i < 8; i++) {
                	mLedDevices[k].node.iv[i] = Byte.parseByte(values[j++]);
                }
                for (int i = 0; i < 16; i++) {
                	mLedDevices[k].node.key[i] = Byte.parseByte(values[j++]);
                }
                if (groups > 0) {
                	saveString = br.readLine();
                	// Each group entry is a name, id and ledOn triple. With 2 groups the limit is
                	// 6, exactly the field count.
                	values = saveString.split("##", groups * 3);
                	for (int i = 0; i < groups; i++) {
                    	mLedDevices[k].node.groups.put(values[i * 3], Byte.parseByte(values[i * 3 + 1]));
                    	boolean btnGroupChecked = false;
                    	if (values[i * 3 + 2].equals("true")) {
                    		btnGroupChecked = true;
                    	}
                    	// This sets the group slot's ledOn from the node's copy of the group line;
                    	// the final group line read below can overwrite it.
                    	mLedDevices[Byte.parseByte(values[i * 3 + 1]) & 0xFF].ledOn = btnGroupChecked;
                	}
                }
                if ( !mWifiMode) {
                	// getRemoteDevice throws IllegalArgumentException on a malformed address,
                	// which sends the whole load into the fallback path.
                	mLedDevices[k].btDevice = FloodMeshActivity.mBluetoothAdapter.getRemoteDevice(mLedDevices[k].node.bdAddr);
                }
        	}
        	saveString = br.readLine();
        	// Incremented to count the ALL group that saveMeshInfo puts ahead of the new_group
        	// rows.
        	groupCounts++;
        	values = saveString.split("##", groupCounts * 3);
        	for (int i = 0; i < groupCounts; i++) {
        		boolean btnGroupChecked = false;
        		if (values[i * 3 + 2].equals("true")) {
        			btnGroupChecked = true;
        		}
                byte groupId = Byte.parseByte(values[i * 3 + 1]);
                mLedDevices[groupId & 0xFF].ledOn = btnGroupChecked;
        	}

	        fin.close();	        
	    }   
	    catch(Exception e) {
        	Log.e(TAG, "###############################################");
	    	Log.e(TAG, "initMeshInfo exception: " + e);
        	Log.e(TAG, "Initialize mesh from scratch...");
        	Log.e(TAG, "###############################################");

	    	// fall back to a fresh mesh
	    	mFloodMesh.reset();
	    	// After a reset the mesh name comes from the app_name string resource.
	    	mFloodMesh.name = activity.getResources().getString(R.string.app_name);
	    }
	}	
	
	/**
	 * Posts two runnables to the UI thread, one for group buttons and one for node buttons. Every
	 * slot visited must have a non-null button when its ledOn is true. Buttons are only ever
	 * checked here, never unchecked, and mRestoreBtn is set to true before each setChecked.
	 */
	public static void restoreButtonState(Activity activity ) {
    	activity.runOnUiThread(new Runnable() {    		
		  public void run()  {
			// Walks the default group slots 252 through 255.
			mGId = MESH_DEFAULT_GROUP_MIN_NUM;
           	while (mGId < MESH_MAX_NODES) {
				if (mLedDevices[mGId].ledOn){
					mRestoreBtn = true;
					mLedDevices[mGId].button.setChecked(true);
				}
				mGId++;
           	}   		

           	// adjust new group buttons
           	MyApplication.mDb = MyApplication.mHelper.getReadableDatabase();   		   		
           	Cursor cursor = MyApplication.mDb.query("new_group", null, null, null, null, null, null);
   
           	while(cursor.moveToNext()) {      
       			String id = cursor.getString(0);
       			mGId = Integer.parseInt(id);

				// Each cursor row is checked again through queryDbRecord before its button is
				// restored.
				if (MyApplication.queryDbRecord("new_group", id)) {
					if (mLedDevices[mGId].ledOn) {
            			mRestoreBtn = true;
            			mLedDevices[mGId].button.setChecked(true);
					}
				}							
           	}
           	cursor.close();
           	// This closes the shared database handle, which other code reopens with
           	// getReadableDatabase before use.
           	MyApplication.mDb.close();  	
		  }
		});

    	activity.runOnUiThread(new Runnable() {   		
		  public void run()  {
           	mBtnIndex = 0;
           	while (mBtnIndex < mFloodMesh.nodeNum) {
				if (mLedDevices[mBtnIndex].ledOn){
					mRestoreBtn = true;
					mLedDevices[mBtnIndex].button.setChecked(true);
				}
				mBtnIndex++;
			}   			
		  }
		});		
	}	
	
	/**
	 * Builds a 9-byte packet: header, length 7, 0x02, node id, NODE_FOUR_BYTE_COLOR and four
	 * colour bytes. With onOff false the colour bytes are all zero, so colorData is not read and
	 * may be null.
	 */
	public static boolean sendColorCommand(byte nodeId, byte[] colorData, boolean onOff) {		
        int n = 0;
        byte[] buf; 

        Log.i("sendColorCommand", "sendColorCommand: nodeId = " + nodeId);
        buf = new byte[9];
        buf[n++] = PKT_PTR_TO_MULTI_PTR;
        buf[n++] = (byte)0x07;         
    	buf[n++] = (byte)0x02;	
		buf[n++] = nodeId;
		buf[n++] = NODE_FOUR_BYTE_COLOR;
		if (onOff) {
			buf[n++] = colorData[0];
			buf[n++] = colorData[1];
			buf[n++] = colorData[2];
			buf[n++] = colorData[3];			
		} else {
			buf[n++] = (byte)0;
			buf[n++] = (byte)0;
			buf[n++] = (byte)0;
			buf[n++] = (byte)0;
		}

		// The return value is whatever the chosen transport's sendData reports.
		if (mWifiMode)
			return IotActivity.sendData(buf);							
		else
			return FloodMeshActivity.sendData(buf);
    }	
	
	/**
	 * The buffer holds 6 + nodesCount bytes: the header and length byte, then 0x02, group id,
	 * opcode, count and the node ids. For 3 nodes the buffer is 9 bytes with length byte 7.
	 * nodeArray must hold at least nodesCount entries.
	 */
	public static boolean sendAddGroupCommand(byte groupId, byte nodesCount, byte[] nodeArray) {		
        int n = 0;
        byte[] buf; 

        Log.i(TAG, "sendAddGroupCommand: nodeId = " + groupId);
        buf = new byte[4 + nodesCount + 2];

        buf[n++] = PKT_PTR_TO_MULTI_PTR;
        buf[n++] = (byte)(nodesCount + 4);         
    	buf[n++] = (byte)0x02;	
		buf[n++] = groupId;		
		buf[n++] = NODE_ADD_GROUP;
		buf[n++] = nodesCount;
		for (int i=0; i<nodesCount; i++) {
			buf[n++] = nodeArray[i];	
		}

		if (mWifiMode)
			return IotActivity.sendData(buf);							
		else
			return FloodMeshActivity.sendData(buf);
    }	
	
	/**
	 * A 5-byte packet whose length byte 3 covers 0x02, the group id and the opcode.
	 */
	public static boolean sendDeleteGroupCommand(byte groupId) {		
        int n = 0;
        byte[] buf; 

        Log.i(TAG, "sendDeleteGroupCommand: nodeId = " + groupId);
        buf = new byte[5];
        buf[n++] = PKT_PTR_TO_MULTI_PTR;
        buf[n++] = (byte)0x03;         
    	buf[n++] = (byte)0x02;	
		buf[n++] = groupId;
		buf[n++] = NODE_DELETE_GROUP;
		
		if (mWifiMode)
			return IotActivity.sendData(buf);							
		else
			return FloodMeshActivity.sendData(buf);
    }	
	
	/**
	 * Same layout as sendColorCommand, but the opcode byte comes from cmdData instead of being
	 * fixed.
	 */
	public static boolean sendAlertCommand(byte nodeId, byte[] colorData, boolean onOff, byte cmdData) {		
        int n = 0;
        byte[] buf; 

        Log.i("sendColorCommand", "sendColorCommand: nodeId = " + nodeId);
        buf = new byte[9];
        buf[n++] = PKT_PTR_TO_MULTI_PTR;
        buf[n++] = (byte)0x07;         
    	buf[n++] = (byte)0x02;	
		buf[n++] = nodeId;
		buf[n++] = cmdData;
		if (onOff) {
			buf[n++] = colorData[0];
			buf[n++] = colorData[1];
			buf[n++] = colorData[2];
			buf[n++] = colorData[3];			
		} else {
			buf[n++] = (byte)0;
			buf[n++] = (byte)0;
			buf[n++] = (byte)0;
			buf[n++] = (byte)0;
		}

		if (mWifiMode)
			return IotActivity.sendData(buf);							
		else
			return FloodMeshActivity.sendData(buf);
    }	
	
	/**
	 * A 7-byte packet telling the remote-control node rcNodeId to map button btnId to nodeId;
	 * length 5 counts the bytes after it.
	 */
	public static boolean sendRcMappingNodeCommand(byte rcNodeId, byte btnId, byte nodeId) {		
        int n = 0;
        byte[] buf; 

        Log.i("sendRCCommand", "sendRCCommand: rcNodeId = " + rcNodeId);
        buf = new byte[7];
        buf[n++] = PKT_PTR_TO_MULTI_PTR;
        buf[n++] = (byte)0x05;         
    	buf[n++] = (byte)0x02;	
		buf[n++] = rcNodeId;
		buf[n++] = RC_NODE_GROUP_MAPPING;
		buf[n++] = btnId;
		buf[n++] = nodeId;

		if (mWifiMode)
			return IotActivity.sendData(buf);							
		else
			return FloodMeshActivity.sendData(buf);
    }
	
	/**
	 * A 5-byte packet carrying only the battery-status opcode for rcNodeId.
	 */
	public static boolean sendRcBatteryReadCommand(byte rcNodeId) {		
        int n = 0;
        byte[] buf; 

        Log.i("sendRCCommand", "sendRCCommand: rcNodeId = " + rcNodeId);
        buf = new byte[5];
        buf[n++] = PKT_PTR_TO_MULTI_PTR;
        buf[n++] = (byte)0x03;         
    	buf[n++] = (byte)0x02;	
		buf[n++] = rcNodeId;
		buf[n++] = RC_BATTERY_STATUS;

		if (mWifiMode)
			return IotActivity.sendData(buf);							
		else
			return FloodMeshActivity.sendData(buf);
    }
	
	/**
	 * Blocks the calling thread until autoDemoFlag is false, sending one colour to target 0xFF
	 * (the ALL group id in saveMeshInfo) every 2 seconds.
	 */
	public static void autoDemo() {
		byte[] colorData;
		int[] colorValue = new int[] {
			0x7f,
			0x7f << 24,
			0x7f << 16,
			0x7f << 8,
			0x3f,
			0x7f << 24 | 0x7f << 16,
			0x7f << 16 | 0x7f << 8,
			0x7f << 24 | 0x7f << 8
        };
		boolean firstStart = true;
		int index = 0;
		while (autoDemoFlag) {
			try {
				colorData = SupportTools.intTobyteArray(colorValue[index]);

				// The first step sends NODE_SAVE_COLOR_STATE along with the first colour, so nodes
				// can be restored when the demo ends.
				if (firstStart) {
					firstStart = false;
					sendAlertCommand((byte)0xFF, colorData, true, NODE_SAVE_COLOR_STATE);
				} else {
					sendColorCommand((byte)0xFF, colorData, true);
				}

				Thread.sleep(2000);

				// Wraps after the eighth colour. If sleep is interrupted, the index is not
				// advanced, so the same colour is sent again.
				index++;
				if (index == colorValue.length) {
					index = 0;
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}			
		// After the loop, NODE_RECOVER_COLOR_STATE is sent with four zero colour bytes.
		colorData = new byte[4];
		sendAlertCommand((byte)0xFF, colorData, true, NODE_RECOVER_COLOR_STATE);
	}
}
