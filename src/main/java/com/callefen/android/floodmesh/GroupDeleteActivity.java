/*
 * Screen for deleting light groups: onCreate reads every row of the new_group table and shows one
 * toggle per row, labelled with the group's name and drawn with the layout that matches its stored
 * icon. onCheckedChanged counts the checked toggles, and the menu's set action runs
 * setGroupDelete. For each checked button, setGroupDelete queries the table again, removes the
 * group's new_group and light_setting records and sends the delete-group command, then closes the
 * screen with RESULT_OK. Button index and cursor position must line up, since the second query is
 * read by position.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.callefen.android.smarthome.R;

import utils.MyApplication;
import utils.SupportTools;

public class GroupDeleteActivity extends Activity
        implements CompoundButton.OnCheckedChangeListener {

    private static String TAG = "GroupDeleteActivity";
    /**
     * Static; onCreate sets it back to 0 for each visit of this screen.
     */
    private static int mSelectedGroupCounts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_delete);
        // Reset on each visit because the field is static and would otherwise carry the count over
        // from an earlier screen.
        mSelectedGroupCounts = 0;

        // Get screen width and height
        DisplayMetrics dm = new DisplayMetrics();//获取当前屏幕
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;//获取当前屏幕的宽度
        int mScreenHeight = dm.heightPixels;//获取当前屏幕的高度
        Log.i(TAG, "Screen with = " + mScreenWidth + ", Height = " + mScreenHeight);

        // Get TableRow width and height
        MeshBleWifiCommon.mBtnView = getLayoutInflater().inflate(R.layout.home_group_widget, null, false);
        // The measured home widget width serves only to work out the number of buttons per row.
        MeshBleWifiCommon.mBtnView.measure(0, 0);
        int mButtonWidth = MeshBleWifiCommon.mBtnView.getMeasuredWidth();//获取宽度
        Log.i(TAG, "Button with = " + mButtonWidth);

        // Number of buttons in one row
        int row_num = (mScreenWidth - 15)/(mButtonWidth + 15);
        // Same sizing as the add screen: a 720 pixel screen and a 200 pixel widget give 705 / 215
        // = 3 buttons per row.
        Log.i(TAG, "Devices in each row: " + row_num);

        TableLayout tablelayout = (TableLayout) findViewById(R.id.group_delete_layout);
        MyApplication.mDb = MyApplication.mHelper.getReadableDatabase();

        Cursor cursor = MyApplication.mDb.query("new_group",
                null, null, null, null, null, null);

        int mGCounts = cursor.getCount();
        // One toggle per stored group; index i is both the button's tag and the cursor position of
        // its row.
        GroupInfo.mGroupDeleteToggleBtn =  new ToggleButton[mGCounts];

        // i advances only in the inner loop, so each pass fills one TableRow. A row ends at
        // row_num buttons or when the running width passes the stored screen width.
        for (int i = 0; i < mGCounts; ) {
            TableRow tr = new TableRow(getApplicationContext());

            int mButtonsLength = 0, j = 0;
            for (; i < mGCounts; i++, j++) {
                if (j >= row_num) {
                    break;
                }

                TableRow.LayoutParams lp = new TableRow.LayoutParams();
                lp.leftMargin = 15;
                lp.rightMargin = 15;
                lp.topMargin = 15;
                lp.bottomMargin = 15;

                mButtonsLength = MeshBleWifiCommon.mButtonWidth + mButtonsLength + 30;
                if (mButtonsLength > MeshBleWifiCommon.mScreenWidth) {
                    break;
                }

                // The cursor moves one row per button placed, after the row-full checks, so it
                // advances exactly when i does and stays on row i.
                cursor.moveToNext();
                // Name and icon are looked up by the row's first column, the same value used later
                // as the record key and group number. They are written into GroupInfo's shared
                // fields as scratch values.
                GroupInfo.mNewGroupName = MyApplication.queryNewGroupDbName(cursor.getString(0), "group");

                GroupInfo.mGroupIcon =
                        MyApplication.queryNewGroupDbIcon(cursor.getString(0), 0);

                // Icon numbers follow the add screen's toggle order, 0 bath through 7 bed, so each
                // group is drawn with the icon it was created with.
                switch (GroupInfo.mGroupIcon) {
                    case 0:
                        MeshBleWifiCommon.mBtnView = getLayoutInflater().
                                inflate(R.layout.bath_group_widget, null, false);
                        GroupInfo.mGroupDeleteToggleBtn[i] =
                                (ToggleButton) MeshBleWifiCommon.mBtnView.findViewById(R.id.bath_group_button);
                        break;
                    case 1:
                        MeshBleWifiCommon.mBtnView = getLayoutInflater().
                                inflate(R.layout.living_group_widget, null, false);
                        GroupInfo.mGroupDeleteToggleBtn[i] =
                                (ToggleButton) MeshBleWifiCommon.mBtnView.findViewById(R.id.living_group_button);
                        break;
                    case 2:
                        MeshBleWifiCommon.mBtnView = getLayoutInflater().
                                inflate(R.layout.dining_group_widget, null, false);
                        GroupInfo.mGroupDeleteToggleBtn[i] =
                                (ToggleButton) MeshBleWifiCommon.mBtnView.findViewById(R.id.dining_group_button);
                        break;
                    case 3:
                        MeshBleWifiCommon.mBtnView = getLayoutInflater().
                                inflate(R.layout.toilet_group_widget, null, false);
                        GroupInfo.mGroupDeleteToggleBtn[i] =
                                (ToggleButton) MeshBleWifiCommon.mBtnView.findViewById(R.id.toilet_group_button);
                        break;
                    case 4:
                        MeshBleWifiCommon.mBtnView = getLayoutInflater().
                                inflate(R.layout.kitchen_group_widget, null, false);
                        GroupInfo.mGroupDeleteToggleBtn[i] =
                                (ToggleButton) MeshBleWifiCommon.mBtnView.findViewById(R.id.kitchen_group_button);
                        break;
                    case 5:
                        MeshBleWifiCommon.mBtnView = getLayoutInflater().
                                inflate(R.layout.home_group_widget, null, false);
                        GroupInfo.mGroupDeleteToggleBtn[i] =
                                (ToggleButton) MeshBleWifiCommon.mBtnView.findViewById(R.id.home_group_button);
                        break;
                    case 6:
                        MeshBleWifiCommon.mBtnView = getLayoutInflater().
                                inflate(R.layout.garage_group_widget, null, false);
                        GroupInfo.mGroupDeleteToggleBtn[i] =
                                (ToggleButton) MeshBleWifiCommon.mBtnView.findViewById(R.id.garage_group_button);
                        break;
                    case 7:
                        MeshBleWifiCommon.mBtnView = getLayoutInflater().
                                inflate(R.layout.bed_group_widget, null, false);
                        GroupInfo.mGroupDeleteToggleBtn[i] =
                                (ToggleButton) MeshBleWifiCommon.mBtnView.findViewById(R.id.bed_group_button);
                        break;
                } // switch()

                // The tag lets onCheckedChanged map the event back to this index.
                GroupInfo.mGroupDeleteToggleBtn[i].setTag(i);
                GroupInfo.mGroupDeleteToggleBtn[i].setText(GroupInfo.mNewGroupName);
                GroupInfo.mGroupDeleteToggleBtn[i].setTextOff(GroupInfo.mNewGroupName);
                GroupInfo.mGroupDeleteToggleBtn[i].setTextOn(GroupInfo.mNewGroupName);
                GroupInfo.mGroupDeleteToggleBtn[i].setEnabled(true);
                GroupInfo.mGroupDeleteToggleBtn[i].setChecked(false);
                GroupInfo.mGroupDeleteToggleBtn[i].setOnCheckedChangeListener(this);
                // mBtnView now holds the widget inflated for this group, so the whole widget is
                // added, not just its toggle.
                tr.addView(MeshBleWifiCommon.mBtnView, lp);
            }
            tablelayout.addView(tr);
        } // for()
        cursor.close();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int tag = (Integer) buttonView.getTag();
        Log.i(TAG, "onCheckedChanged(" + tag + "): " + ", isChecked = " + isChecked);

        // Every toggle on this screen is a group button, so no tag range test is needed as on the
        // add screen.
        showGroupCheckedButton(tag, isChecked);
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
            setGroupDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGroupCheckedButton(int tag, boolean isChecked) {
        // Setting the same state fires no new event, so the counter changes once per user toggle.
        GroupInfo.mGroupDeleteToggleBtn[tag].setChecked(isChecked);
        if (isChecked) {
            mSelectedGroupCounts++;
        } else {
            mSelectedGroupCounts--;
        }
    }

    /**
     * With nothing checked, a toast is shown and the screen stays open; otherwise the screen
     * always closes with RESULT_OK.
     */
    private void setGroupDelete() {
        System.out.println("mSelectedGroupCounts = " + mSelectedGroupCounts);

        if (mSelectedGroupCounts == 0) {
            SupportTools.showShortToast(getResources().getString(R.string.group_delete));
        } else {
            MyApplication.mDb = MyApplication.mHelper.getReadableDatabase();
            Cursor cursor = MyApplication.mDb.query("new_group",
                    null, null, null, null, null, null);
            int mGCounts = cursor.getCount();
            // Button i is matched to row i by position, so this relies on the fresh query
            // returning the same rows in the same order as in onCreate.
            for (int i = 0; i < mGCounts; i++) {
                if (GroupInfo.mGroupDeleteToggleBtn[i].isChecked()) {
                    cursor.moveToPosition(i);
                    String nodeStr = cursor.getString(0);

                    MyApplication.deleteDbRecord("new_group",
                            nodeStr);
                    MyApplication.deleteDbRecord("light_setting",
                            nodeStr);
                    // The key is parsed as a decimal integer, and a non-numeric key makes parseInt
                    // throw NumberFormatException. Only the low eight bits go into the command;
                    // 260, for example, is sent as 4.
                    int groupNode = Integer.parseInt(nodeStr);
                    MeshBleWifiCommon.sendDeleteGroupCommand((byte) (groupNode & 0xff));
                } // if
            } // for()
            cursor.close();

            Intent i_group_delete = getIntent();
            setResult(RESULT_OK, i_group_delete);
            finish();
        }
    }
}
