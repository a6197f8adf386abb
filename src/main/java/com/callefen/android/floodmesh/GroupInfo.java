/*
 * Static state shared by the group add and delete screens: the group being built, its icon index,
 * its node IDs and the toggle buttons each screen creates. groupDeleteFunction walks a cursor of
 * group rows, dropping each one's light_setting record and sending the delete-group command, then
 * calls deleteDbRecord on new_group with a null key.
 */
package com.callefen.android.floodmesh;

import android.database.Cursor;
import android.util.Log;
import android.widget.EditText;
import android.widget.ToggleButton;

import utils.MyApplication;

public class GroupInfo {

    public static final int REQUEST_GROUP_ADD = 1;
    public static final int REQUEST_GROUP_DELETE = 11;

    public static int mGroupIcon = -1;
    public static int mNewGroupID;
    public static String mNewGroupName;
    public static final int GROUP_COUNTS = 8;   // "LIVING", "DINING", "KITCHEN", "BATH", "BED", "HOME", "GARAGE", "TOILET"
    public static int mGroupNodeCounts;
    public static byte[] mGroupNodeIds;

    public static EditText mGroupAddET;
    public static ToggleButton mGroupToggleBtn[] = new ToggleButton[GroupInfo.GROUP_COUNTS];
    public static ToggleButton mNodeToggleBtn[];

    public static ToggleButton mGroupDeleteToggleBtn[];

    public static void groupDeleteFunction(Cursor cursor) {

        // Column 0 serves both as the light_setting key and, parsed as a decimal integer, as the
        // group number whose low eight bits are sent.
        while (cursor.moveToNext()) {
            String nodeStr = cursor.getString(0);
            Log.i("groupDeleteFunction", "groupDelete = " + nodeStr);

            MyApplication.deleteDbRecord("light_setting", nodeStr);
            int groupNode = Integer.parseInt(nodeStr);
            MeshBleWifiCommon.sendDeleteGroupCommand((byte) (groupNode & 0xff));
        } // while()

        MyApplication.deleteDbRecord("new_group", null);
    }
}
