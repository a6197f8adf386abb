/*
 * Screen for creating a light group: the user types a name, picks one of eight icon toggles and
 * checks node toggles laid out in table rows. onCreate builds the buttons and stores them in
 * GroupInfo's static fields. onCheckedChanged sends each toggle, by its tag, to the icon or the
 * node handler, and the menu's set action runs setGroupAdd. setGroupAdd checks the input, picks a
 * free group ID, writes the group row to the new_group table and sends the add-group command. In
 * Wi-Fi mode, hourGlass then waits on a background thread for mNewAddGroupOK before the screen
 * closes.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.callefen.android.smarthome.R;

import utils.MyApplication;
import utils.SupportTools;

public class GroupAddActivity extends Activity
        implements CompoundButton.OnCheckedChangeListener {

    private static String TAG = "GroupAddActivity";
    /**
     * Static; onCreate sets it back to 0, and so does setGroupAdd once a group has been saved.
     */
    private static int mSelectedNodeCounts = 0;
    /**
     * Acknowledgement flag for the Wi-Fi add: it is -1 before any attempt, hourGlass sets it to 0
     * while waiting, and 1 means confirmed. It is volatile so the polling thread sees a write made
     * on another thread.
     */
    public static volatile int mNewAddGroupOK = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add);
        // -1 means no icon chosen yet, and setGroupAdd refuses to save while it stays -1. It is
        // reset here because GroupInfo keeps the last value across visits.
        GroupInfo.mGroupIcon = -1;
        mSelectedNodeCounts = 0;

        GroupInfo.mGroupAddET = (EditText) findViewById(R.id.et_group_name);
        GroupInfo.mGroupToggleBtn[0] = (ToggleButton) findViewById(R.id.group_bath_button);
        GroupInfo.mGroupToggleBtn[1] = (ToggleButton) findViewById(R.id.group_living_button);
        GroupInfo.mGroupToggleBtn[2] = (ToggleButton) findViewById(R.id.group_dining_button);
        GroupInfo.mGroupToggleBtn[3] = (ToggleButton) findViewById(R.id.group_toilet_button);
        GroupInfo.mGroupToggleBtn[4] = (ToggleButton) findViewById(R.id.group_kitchen_button);
        GroupInfo.mGroupToggleBtn[5] = (ToggleButton) findViewById(R.id.group_home_button);
        GroupInfo.mGroupToggleBtn[6] = (ToggleButton) findViewById(R.id.group_garage_button);
        GroupInfo.mGroupToggleBtn[7] = (ToggleButton) findViewById(R.id.group_bed_button);

        // Group icon buttons are tagged from 100 upward to tell them apart from node buttons
        for (int i = 0; i < GroupInfo.GROUP_COUNTS; i ++) {
            // onCheckedChanged relies on every toggle carrying an Integer tag. Node tags are their
            // node index, so they stay below 100 only while there are fewer than 100 nodes.
            GroupInfo.mGroupToggleBtn[i].setTag(i + 100);
            GroupInfo.mGroupToggleBtn[i].setOnCheckedChangeListener(this);
        }

        // Get screen width and height
        DisplayMetrics dm = new DisplayMetrics();//获取当前屏幕
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;//获取当前屏幕的宽度
        int mScreenHeight = dm.heightPixels;//获取当前屏幕的高度
        Log.i(TAG, "Screen with = " + mScreenWidth + ", Height = " + mScreenHeight);

        // Get TableRow width and height
        View v = getLayoutInflater().inflate(R.layout.home_group_widget, null, false);
        // Measuring with unspecified size (0, 0) gives the widget's natural width, which is used
        // only to size the rows.
        v.measure(0, 0);
        int mButtonWidth = v.getMeasuredWidth();//获取宽度
        Log.i(TAG, "Button with = " + mButtonWidth);

        // Number of buttons in one row
        int row_num = (mScreenWidth - 15)/(mButtonWidth + 15);
        // The row count above leaves a 15 pixel edge and allows 15 pixels of gap per button; for
        // example, a 1080 pixel screen and a 200 pixel widget give 1065 / 215 = 4 buttons per row.
        Log.i(TAG, "Devices in each row: " + row_num);

        TableLayout tablelayout = (TableLayout) findViewById(R.id.group_add_layout);
        // One slot per mesh node: slot i holds node i's button, so the tag, the array index and
        // the node index are the same number.
        GroupInfo.mNodeToggleBtn =  new ToggleButton[MeshBleWifiCommon.mFloodMesh.nodeNum];

        // i advances only in the inner loop, so each pass fills one TableRow and the next row
        // resumes at the first node that did not fit.
        for (int i = 0; i < MeshBleWifiCommon.mFloodMesh.nodeNum; ) {
            TableRow tr = new TableRow(getApplicationContext());

            int mButtonsLength = 0, j = 0;
            for (; i < MeshBleWifiCommon.mFloodMesh.nodeNum; i++, j++) {
                if (j >= row_num) {
                    break;
                }

                TableRow.LayoutParams lp = new TableRow.LayoutParams();
                lp.leftMargin = 15;
                lp.rightMargin = 15;
                lp.topMargin = 15;
                lp.bottomMargin = 15;

                // Each button adds its width plus 30 for its left and right margins. A row also
                // ends once this running total passes the stored screen width; that check comes
                // before the node is inflated, so the node moves to the next row.
                mButtonsLength = MeshBleWifiCommon.mButtonWidth + mButtonsLength + 30;
                if (mButtonsLength > MeshBleWifiCommon.mScreenWidth) {
                    break;
                }

                v = getLayoutInflater().inflate(R.layout.w_node_group_widget, null, false);
                GroupInfo.mNodeToggleBtn[i] = (ToggleButton) v.findViewById(R.id.node_group_button);
                GroupInfo.mNodeToggleBtn[i].setTag(i);
                GroupInfo.mNodeToggleBtn[i].setText(MeshBleWifiCommon.mLedDevices[i].node.name);
                GroupInfo.mNodeToggleBtn[i].setTextOff(MeshBleWifiCommon.mLedDevices[i].node.name);
                GroupInfo.mNodeToggleBtn[i].setTextOn(MeshBleWifiCommon.mLedDevices[i].node.name);

                // Only nodes below mNodeCounts can be chosen, and among them any node whose name
                // starts with LED, and the node at index mRcNodeId, stay disabled. Higher indexes
                // are shown but disabled.
                if (i < MeshBleWifiCommon.mNodeCounts) {
                    // Disable RCU and LED nodes as item in add group.
                    if ((MeshBleWifiCommon.mLedDevices[i].node.name.startsWith("LED")) ||
                            (MeshBleWifiCommon.mRcNodeId == i)) {
                        GroupInfo.mNodeToggleBtn[i].setEnabled(false);
                    } else {
                        GroupInfo.mNodeToggleBtn[i].setEnabled(true);
                        GroupInfo.mNodeToggleBtn[i].setChecked(false);
                    }
                } else {
                    GroupInfo.mNodeToggleBtn[i].setEnabled(false);
                }
                // Disabled buttons get the listener too, but the user cannot toggle them, so they
                // never change the count.
                GroupInfo.mNodeToggleBtn[i].setOnCheckedChangeListener(this);
                tr.addView(v, lp);
            } // for()
            tablelayout.addView(tr);
        } // for()
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int tag = (Integer) buttonView.getTag();
        Log.i(TAG, "onCheckedChanged(" + tag + "): " + ", isChecked = " + isChecked);

        // Icon toggles act only on being checked. The uncheck events that showGroupCheckedButton
        // causes on the other icons arrive here and are ignored.
        if (tag >= 100) {
            if (isChecked) {
                showGroupCheckedButton(tag);
            }
        } else {
            showNodeCheckedButton(tag, isChecked);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_set) {
            setGroupAdd();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the icon toggles behave as a single choice: tag 103, for example, gives index 3, which
     * checks that button, unchecks the other seven and records 3 as mGroupIcon.
     */
    private void showGroupCheckedButton(int tag) {
        int temp = tag - 100;
        for (int i = 0; i < GroupInfo.GROUP_COUNTS; i ++) {
            if (temp == i) {
                GroupInfo.mGroupToggleBtn[i].setChecked(true);
                GroupInfo.mGroupIcon = i;
            } else {
                GroupInfo.mGroupToggleBtn[i].setChecked(false);
            }
        }
    }

    private void showNodeCheckedButton(int tag, boolean isChecked) {
        // Setting a button to the state it already has fires no new event, so this does not
        // recurse. The counter follows how many node toggles are checked, and stays right only
        // while every change comes through here.
        GroupInfo.mNodeToggleBtn[tag].setChecked(isChecked);
        if (isChecked) {
            mSelectedNodeCounts++;
        } else {
            mSelectedNodeCounts--;
        }
    }

    /**
     * Checks the name, then the icon, then the node count, showing a toast and staying on the
     * screen at the first one missing. The group is saved and sent only when all three are
     * present.
     */
    private void setGroupAdd() {
        GroupInfo.mNewGroupName = GroupInfo.mGroupAddET.getText().toString();

        if (GroupInfo.mNewGroupName.equals("")) {
            SupportTools.showShortToast(getResources().getString(R.string.group_name));
        } else {
            System.out.println("Group icon: " + GroupInfo.mGroupIcon);
            if (GroupInfo.mGroupIcon == -1) {
                SupportTools.showShortToast(getResources().getString(R.string.group_icon));
            } else {
                System.out.println("mSelectedNodeCounts = " + mSelectedNodeCounts);
                if (mSelectedNodeCounts == 0) {
                    SupportTools.showShortToast(getResources().getString(R.string.nodes_selection));
                } else {
                    MyApplication.mDb = MyApplication.mHelper.getReadableDatabase();
                    Cursor cursor = MyApplication.mDb.query("new_group",
                            null, null, null, null, null, null);
                    int num = cursor.getCount();
                    cursor.close();
                    // The search starts at the default number minus the number of stored groups;
                    // for example, with D as MESH_NEW_GROUP_DEFAULT_NUM and two rows stored, the
                    // first ID tried is D - 2.
                    GroupInfo.mNewGroupID = MeshBleWifiCommon.MESH_NEW_GROUP_DEFAULT_NUM - num;

                    // Find the first group ID that is not stored yet
                    while (GroupInfo.mNewGroupID <= MeshBleWifiCommon.MESH_NEW_GROUP_DEFAULT_NUM) {
                        // Each ID already in new_group moves the search up by one. If every ID up
                        // to the default number is taken, the loop ends at the default plus one.
                        if (MyApplication.queryDbRecord("new_group", String.valueOf(GroupInfo.mNewGroupID))) {
                            GroupInfo.mNewGroupID++;
                        } else {
                            break;
                        }
                    }

                    GroupInfo.mGroupNodeCounts = mSelectedNodeCounts;
                    // The array is sized from the counter, and the loop below fills it with the
                    // index of every checked node in ascending order.
                    GroupInfo.mGroupNodeIds = new byte[GroupInfo.mGroupNodeCounts];

                    String groupNodeStr = "";
                    int j = 0;
                    for (int i = 0; i < MeshBleWifiCommon.mFloodMesh.nodeNum; i++) {
                        if (GroupInfo.mNodeToggleBtn[i].isChecked()) {
                            GroupInfo.mGroupNodeIds[j] = (byte) i;
                            // The stored node list is each index followed by a colon; checked
                            // nodes 1 and 3 give "1:3:".
                            groupNodeStr += GroupInfo.mGroupNodeIds[j] + ":";
                            j++;
                        }
                    }

                    MyApplication.updateNewGroupDb(String.valueOf(GroupInfo.mNewGroupID), GroupInfo.mNewGroupName,
                            GroupInfo.mGroupIcon, mSelectedNodeCounts, groupNodeStr);

                    // Clear buffer
                    mSelectedNodeCounts = 0;
                    // Both modes send the same command, with the low eight bits of mNewGroupID as
                    // the group ID. Only Wi-Fi mode waits for an acknowledgement; the other mode
                    // reports RESULT_OK and closes at once.
                    if (MeshBleWifiCommon.mWifiMode) {
                        hourGlass();
                        MeshBleWifiCommon.sendAddGroupCommand((byte) (GroupInfo.mNewGroupID & 0xff),
                                (byte) GroupInfo.mGroupNodeCounts, GroupInfo.mGroupNodeIds);
                    } else {
                        MeshBleWifiCommon.sendAddGroupCommand((byte) (GroupInfo.mNewGroupID & 0xff),
                                (byte) GroupInfo.mGroupNodeCounts, GroupInfo.mGroupNodeIds);

                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    }

    // Waits up to six seconds for the add-group acknowledgement in Wi-Fi mode
    private void hourGlass() {
        final ProgressDialog dialog = new ProgressDialog( GroupAddActivity.this );
        dialog.setMessage("Waiting...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        // The flag is set to 0 before the thread starts so that the loop waits. Any other value
        // written elsewhere ends the wait early, and only 1 counts as success.
        mNewAddGroupOK = 0;
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                int count = 0;
                // Polls once a second for at most six passes. An interrupted sleep does not count
                // as a pass, so the wait can run longer than six seconds.
                while(count < 6 && mNewAddGroupOK == 0) {
                    try {
                        Thread.sleep(1000);
                        count++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();
                // Without an acknowledgement the dialog closes and the screen stays open, with the
                // unconfirmed group's row dropped and the checked nodes counted again.
                if (mNewAddGroupOK == 1) {
                    Intent intent = getIntent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    MyApplication.deleteDbRecord("new_group", String.valueOf(GroupInfo.mNewGroupID));
                    mSelectedNodeCounts = GroupInfo.mGroupNodeCounts;
                }
            }
        }).start();
    }
}
