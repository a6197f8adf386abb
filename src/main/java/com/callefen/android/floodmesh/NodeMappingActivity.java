/*
 * Lets the user map one remote-control button to a single target, shown as a grid of toggle
 * buttons: a mesh node, one of four built-in groups, or a group row from the new_group table.
 * onCreate builds the grid from the intent's title and button id, the mesh node list and the
 * table, then rechecks the tag saved earlier for that title. Taps go through onCheckedChanged into
 * showCheckedButton, which checks only buttons sharing one tag and records it in the static
 * selection fields. The Set menu item calls setMappingOK, which saves the tag, sends the mapping
 * command to the remote node and finishes with RESULT_OK on success.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.callefen.android.smarthome.R;

import utils.MyApplication;
import utils.SupportTools;

public class NodeMappingActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

    private static String TAG = "NodeMappingActivity";
    /**
     * Index of the remote button being mapped, from the BUTTON_ID extra (0 if absent); it is
     * narrowed to a byte when sent.
     */
    private static int mBtnId;
    /**
     * Shown as the screen title and also used as the preference key for the saved tag.
     */
    private static String mTitleName;
    /**
     * Holds the saved tag right after it is read in onCreate, then the array index of the checked
     * button once showCheckedButton has run.
     */
    private static int mPosition;
    private static int mTotalMappingNodes;
    /**
     * Array index ranges: 0 to nodeNum-1 are mesh nodes, the next four are the built-in groups,
     * and the rest are table groups in query order.
     */
    private static ToggleButton mNodeToggleBtn[];
    /**
     * Tag of the selected target, or -1 before any selection; this is the value saved and sent.
     */
    private int mMappingNode = -1;
    /**
     * Static, so it outlives an instance; onCreate resets it so a previous screen's selection does
     * not enable Set.
     */
    private static boolean mSelectedNode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_node_mapping);
        mSelectedNode = false;

        int nodes_w, nodes_h;

        Intent data = getIntent();
        // The title doubles as the key under which the chosen tag is stored.
        mTitleName = data.getStringExtra("BUTTON_MAPPING");
        setTitle(mTitleName);
        mBtnId = data.getIntExtra("BUTTON_ID", 0);

        SharedPreferences mappingNodeFile = getSharedPreferences("mappingNodeFile", 0);
        // -1 means nothing was saved for this title, so no button is prechecked.
        mPosition = mappingNodeFile.getInt(mTitleName, -1);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nodes_w = dm.widthPixels;
        nodes_h = dm.heightPixels;
        Log.i(TAG, "Screen with = "+nodes_w+", Height = "+nodes_h);

        LayoutInflater inflater = getLayoutInflater();
        // A sample widget is measured with no constraints to get its natural width, which sets how
        // many buttons fit in a row.
        View btnView = inflater.inflate(R.layout.home_group_widget, null, false);
        btnView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = btnView.getMeasuredWidth();
        Log.i(TAG, "Button with = "+w);

        int blanks = 15;
        // Example: a 1080 px wide screen and a 200 px button give (1080-15)/(200+15) = 1065/215 =
        // 4 buttons per row.
        int perRow = (nodes_w-blanks)/(w+blanks);
        Log.i(TAG, "Devices in each row: "+perRow);

        TableLayout deviceLayout = (TableLayout)findViewById(R.id.node_mapping_layout);

        // Only the row count is needed now; the cursor stays open after the database is closed and
        // is read row by row in the user-group loop.
        MyApplication.mDb = MyApplication.mHelper.getReadableDatabase();
        //查询所有用户组信息列表
        Cursor cursor = MyApplication.mDb.query("new_group", null, null, null, null, null, null);
        int count = cursor.getCount();
        MyApplication.mDb.close();
        // Four extra slots hold the built-in groups, so the array holds every node, built-in group
        // and table group.
        mTotalMappingNodes =  count + MeshBleWifiCommon.mFloodMesh.nodeNum + 4;
        mNodeToggleBtn = new ToggleButton[mTotalMappingNodes];

        //Set the four default group icons
        for(int i = MeshBleWifiCommon.mFloodMesh.nodeNum, maxNodes = MeshBleWifiCommon.mFloodMesh.nodeNum+4; i < maxNodes; )
        {
            // Each outer pass builds one TableRow; the inner loop stops at perRow buttons or when
            // the running width of buttons plus both margins passes mScreenWidth.
            TableRow row = new TableRow(getApplicationContext());
            int len = 0;
            int count_row = 0;
            for(; i < maxNodes && count_row<perRow; i++, count_row++){
                TableRow.LayoutParams trParams = new TableRow.LayoutParams();
                trParams.leftMargin = blanks;
                trParams.rightMargin = blanks;
                trParams.topMargin = blanks;
                trParams.bottomMargin = blanks;
                len = len + MeshBleWifiCommon.mButtonWidth + blanks + blanks;
                // The break leaves i unchanged, so the button that did not fit opens the next row.
                if(len > MeshBleWifiCommon.mScreenWidth){
                    break;
                }
                // This default is always replaced, since i only reaches nodeNum to nodeNum+3 and
                // each of those has a branch.
                int gID = MeshBleWifiCommon.MESH_NODE_MAX_NUM;
                if(i == MeshBleWifiCommon.mFloodMesh.nodeNum+0)
                {
                    btnView = inflater.inflate(R.layout.w_home_group_widget, null, false);
                    mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.home_group_button);
                    gID = 0xff;
                }
                else if(i == MeshBleWifiCommon.mFloodMesh.nodeNum+1)
                {
                    btnView = inflater.inflate(R.layout.w_bed_group_widget, null, false);
                    mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.bed_group_button);
                    gID = 0xfe;
                }
                else if(i == MeshBleWifiCommon.mFloodMesh.nodeNum+2)
                {
                    btnView = inflater.inflate(R.layout.w_kitchen_group_widget, null, false);
                    mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.kitchen_group_button);
                    gID = 0xfd;
                }
                else if(i == MeshBleWifiCommon.mFloodMesh.nodeNum+3)
                {
                    btnView = inflater.inflate(R.layout.w_dining_group_widget, null, false);
                    mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.dining_group_button);
                    gID = 0xfc;
                }
                mNodeToggleBtn[i].setTag(gID);
                // The name index is MESH_NODE_MAX_NUM minus the tag, so the tags 0xff down to 0xfc
                // pick four consecutive entries of GROUP_NAME.
                mNodeToggleBtn[i].setText(FloodMesh.GROUP_NAME[MeshBleWifiCommon.MESH_NODE_MAX_NUM-gID]);
                mNodeToggleBtn[i].setTextOff(FloodMesh.GROUP_NAME[MeshBleWifiCommon.MESH_NODE_MAX_NUM-gID]);
                mNodeToggleBtn[i].setTextOn(FloodMesh.GROUP_NAME[MeshBleWifiCommon.MESH_NODE_MAX_NUM-gID]);
                mNodeToggleBtn[i].setEnabled(true);
                mNodeToggleBtn[i].setChecked(false);
                mNodeToggleBtn[i].setOnCheckedChangeListener(this);
                row.addView(btnView, trParams);
            }
            deviceLayout.addView(row);
        }

        //Set user-created group icons
        for(int i = MeshBleWifiCommon.mFloodMesh.nodeNum + 4; i < mTotalMappingNodes; )
        {
            // Same row filling as the built-in groups, for the groups read from the table.
            TableRow row = new TableRow(getApplicationContext());
            int len = 0;
            int count_row = 0;
            for(; i<mTotalMappingNodes && count_row<perRow; i++, count_row++){
                TableRow.LayoutParams trParams = new TableRow.LayoutParams();
                trParams.leftMargin = blanks;
                trParams.rightMargin = blanks;
                trParams.topMargin = blanks;
                trParams.bottomMargin = blanks;
                len = len + MeshBleWifiCommon.mButtonWidth + blanks + blanks;
                if(len > MeshBleWifiCommon.mScreenWidth){
                    break;
                }
                // The cursor moves only after the width check, so a button pushed to the next row
                // reads the same table row; row k therefore lands at index nodeNum+4+k.
                cursor.moveToNext();
                String groupName = cursor.getString(1);
                int groupIcon = cursor.getInt(2);
                // Column 0 is the group id used as the tag, column 1 the name, and column 2 an
                // icon code from 0 to 7 that picks the layout.
                int gID = cursor.getInt(0);
                switch (groupIcon){
                    case 0:
                        btnView = inflater.inflate(R.layout.w_bath_group_widget, null, false);
                        mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.bath_group_button);
                        break;
                    case 1:
                        btnView = inflater.inflate(R.layout.w_living_group_widget, null, false);
                        mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.living_group_button);
                        break;
                    case 2:
                        btnView = inflater.inflate(R.layout.w_dining_group_widget, null, false);
                        mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.dining_group_button);
                        break;
                    case 3:
                        btnView = inflater.inflate(R.layout.w_toilet_group_widget, null, false);
                        mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.toilet_group_button);
                        break;
                    case 4:
                        btnView = inflater.inflate(R.layout.w_kitchen_group_widget, null, false);
                        mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.kitchen_group_button);
                        break;
                    case 5:
                        btnView = inflater.inflate(R.layout.w_home_group_widget, null, false);
                        mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.home_group_button);
                        break;
                    case 6:
                        btnView = inflater.inflate(R.layout.w_garage_group_widget, null, false);
                        mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.garage_group_button);
                        break;
                    case 7:
                        btnView = inflater.inflate(R.layout.w_bed_group_widget, null, false);
                        mNodeToggleBtn[i] = (ToggleButton)btnView.findViewById(R.id.bed_group_button);
                        break;
                }
                mNodeToggleBtn[i].setTag(gID);
                mNodeToggleBtn[i].setText(groupName);
                mNodeToggleBtn[i].setTextOff(groupName);
                mNodeToggleBtn[i].setTextOn(groupName);
                mNodeToggleBtn[i].setEnabled(true);
                mNodeToggleBtn[i].setChecked(false);
                mNodeToggleBtn[i].setOnCheckedChangeListener(this);
                row.addView(btnView, trParams);
            }
            deviceLayout.addView(row);
        }
        // Closed only here, after every table row has been turned into a button.
        cursor.close();

        //Set node icons
        for(int i=0; i < MeshBleWifiCommon.mFloodMesh.nodeNum; )
        {
            TableRow row = new TableRow(getApplicationContext());
            int len = 0;
            int count_row = 0;
            for(; i<MeshBleWifiCommon.mFloodMesh.nodeNum && count_row<perRow; i++, count_row++){
                TableRow.LayoutParams trParams = new TableRow.LayoutParams();
                trParams.leftMargin = blanks;
                trParams.rightMargin = blanks;
                trParams.topMargin = blanks;
                trParams.bottomMargin = blanks;
                len = len + MeshBleWifiCommon.mButtonWidth + blanks + blanks;
                if(len > MeshBleWifiCommon.mScreenWidth){
                    break;
                }
                // Node buttons are tagged with their own array index, so node tags run from 0 to
                // nodeNum-1.
                btnView = inflater.inflate(R.layout.w_node_group_widget, null, false);
                mNodeToggleBtn[i] =(ToggleButton)btnView.findViewById(R.id.node_group_button);
                mNodeToggleBtn[i].setTag(i);
                mNodeToggleBtn[i].setText(MeshBleWifiCommon.mLedDevices[i].node.name);
                mNodeToggleBtn[i].setTextOff(MeshBleWifiCommon.mLedDevices[i].node.name);
                mNodeToggleBtn[i].setTextOn(MeshBleWifiCommon.mLedDevices[i].node.name);
                // A node is selectable only if it is within mNodeCounts, its name does not start
                // with "LED" and it is not the remote itself; disabled buttons still show and can
                // be checked by code.
                if (i < MeshBleWifiCommon.mNodeCounts){
                    if (!MeshBleWifiCommon.mLedDevices[i].node.name.startsWith("LED") && MeshBleWifiCommon.mRcNodeId != i) {
                        mNodeToggleBtn[i].setEnabled(true);
                        mNodeToggleBtn[i].setChecked(false);
                    }else {
                        mNodeToggleBtn[i].setEnabled(false);
                    }
                }else{
                    mNodeToggleBtn[i].setEnabled(false);
                }
                mNodeToggleBtn[i].setOnCheckedChangeListener(this);
                row.addView(btnView, trParams);
            }
            deviceLayout.addView(row);
        }
        // mPosition is read as the tag saved under the title, so the same node or group is
        // checked again after buttons are added or removed. Checking it restores mMappingNode,
        // mSelectedNode and the array index, so Set works without a new tap.
        if(mPosition != -1){
            showCheckedButton(mPosition);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){

        // Every tag is set as an int in onCreate, so the cast recovers the node index, built-in
        // group tag or table id.
        int i = (int)buttonView.getTag();

        Log.i(TAG, "onCheckedChanged("+i+"): , isChecked = "+isChecked);
        if (!isChecked){
            // Only unchecking the current selection clears it; buttons unchecked by
            // showCheckedButton carry other tags and leave the selection alone.
            if(mMappingNode == i){
                mSelectedNode = false;
            }
        }else{
            // setChecked(true) inside showCheckedButton fires this listener again, but the nested
            // pass ends because rechecking an already checked button fires no callback.
            showCheckedButton(i);
        }
    }

    @Override
    protected void onResume(){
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
        boolean result;

        int id = item.getItemId();

        // Set is the only item handled here; others go to the default handling.
        if (id == R.id.action_set) {
            setMappingOK();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Radio-style selection. Checks every button whose tag equals index and unchecks the rest.
     * mMappingNode keeps the tag, which is saved, and mPosition keeps the array index.
     */
    private void showCheckedButton(int index){
        // Scans the whole array, so buttons of every kind are unchecked when another tag is
        // chosen.
        for(int i=0; i<mTotalMappingNodes; i++){
            if(index == (int)mNodeToggleBtn[i].getTag()) {
                mNodeToggleBtn[i].setChecked(true);
                mMappingNode = index;
                mSelectedNode = true;
                mPosition = i;
            }
            else{
                mNodeToggleBtn[i].setChecked(false);
            }
        }
    }

    private void setMappingOK()
    {
        // Also reached when the user has unchecked the only selected button, since
        // onCheckedChanged clears the flag.
        if(mSelectedNode == false){
            SupportTools.showShortToast("Please select one icon at least!");
        }else {
            System.out.println("+++mMappingNode = "+ mMappingNode);
            SharedPreferences mappingNodeFile = getSharedPreferences("mappingNodeFile", 0);
            // Keyed by the button title, so two remote buttons with the same title share one saved
            // tag.
            mappingNodeFile.edit().putInt(mTitleName, mMappingNode).apply();
            // All three values are narrowed to bytes, so tag 0xfc goes out as byte -4 with the
            // same low eight bits; the tag is saved before sending, so a failed send still keeps
            // the new selection.
            boolean check = MeshBleWifiCommon.sendRcMappingNodeCommand((byte) MeshBleWifiCommon.mRcNodeId, (byte) mBtnId, (byte) mMappingNode);
            if(!check){
                SupportTools.showShortToast("Failure! please re-try.");
            }else {
                SupportTools.showShortToast(mTitleName + " is finished!");
                // The original intent is returned with RESULT_OK only after a successful send; on
                // failure the screen stays open for a retry.
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                this.finish();
            }
        }
    }
}
