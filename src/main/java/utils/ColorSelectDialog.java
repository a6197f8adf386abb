/*
 * Shows a colour picker dialog for a light node and streams the chosen colour to the hardware
 * while the sliders move. A node id whose byte value is -5 or lower stands for a list of nodes,
 * and each listed node gets the colour. onCreate reads the node id and name from the intent,
 * getColor loads the stored packed colour into mColor and mWhite, and colorDialog builds four
 * sliders. Their listeners edit those fields and call colorChanged, which repacks them and sends a
 * colour command. Save & Exit writes the packed value to the database, Exit reloads and resends
 * the stored colour, and both return RESULT_OK with COLOR_STATUS and the node id.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callefen.android.floodmesh.MeshBleWifiCommon;
import com.callefen.android.smarthome.R;

public class ColorSelectDialog extends Activity {
    /**
     * Node id text from the intent; it is static and serves as the database key for getColor and
     * for the save button.
     */
    private static String mIdStr;

    private static int DEFAULT_COLOR_VALUE = 10;
    // 0 when the light is all off, 1 otherwise
    public static int mColorStatus = 0xFFFFFFFF;

    /**
     * Displayed ARGB colour: getColor sets alpha to 0xFF so the preview is opaque, and red, green
     * and blue sit in bits 23-16, 15-8 and 7-0.
     */
    private int mColor = 0xFFFFFFFF;
    /**
     * White channel, packed into the low byte of mColorInt.
     */
    private int mWhite = 128;

    public int mNodeId = 0;

    /**
     * Per-slider counts of onProgressChanged calls, used to act only on the 1st, 4th, 7th and
     * later changes in that pattern.
     */
    private int mRflag = 0;
    private int mGflag = 0;
    private int mBflag = 0;
    private int mWflag = 0;
    /**
     * Packed colour in the database layout, holding red, green, blue and white from high byte to
     * low; Save & Exit writes this value.
     */
    private int mColorInt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mIdStr = intent.getStringExtra("DEVICE_NODE_ID");
        String deviceName = intent.getStringExtra("DEVICE_NAME");

        // Parsed before getColor runs because getColor needs mIdStr; a non-numeric extra throws
        // NumberFormatException here.
        mNodeId = Integer.parseInt(mIdStr);
        System.out.println("+++mNodeId = " + mNodeId);

        getActionBar().setTitle(deviceName);

        // getColor must run before colorDialog so that the texts and slider positions start from
        // the stored colour.
        getColor();
        colorDialog();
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

    private void colorDialog() {
        final String rString = getResources().getString(R.string.color_picker_red);
        final String gString = getResources().getString(R.string.color_picker_green);
        final String bString = getResources().getString(R.string.color_picker_blue);
        final String wString = getResources().getString(R.string.color_picker_white);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_picker, null);

        final TextView textR = (TextView) dialogView.findViewById(R.id.colorPickerTextR);
        // The mask and shift pull out one channel: for example, 0xFF112233 gives a red value of
        // 0x11, which is 17.
        textR.setText(String.format("%s(%d)", rString, (mColor & 0x00ff0000) >> 16));
        final TextView textG = (TextView) dialogView.findViewById(R.id.colorPickerTextG);
        textG.setText(String.format("%s(%d)", gString, (mColor & 0x0000ff00) >> 8));
        final TextView textB = (TextView) dialogView.findViewById(R.id.colorPickerTextB);
        textB.setText(String.format("%s(%d)", bString, mColor & 0x000000ff));
        final TextView textWhite = (TextView) dialogView.findViewById(R.id.whiteText);
        textWhite.setText(String.format("%s(%d)", wString, mWhite));

        final TextView viewer = (TextView) dialogView.findViewById(R.id.colorPickerViewer);
        viewer.setBackgroundColor(mColor);

        SeekBar seekBarR = (SeekBar) dialogView.findViewById(R.id.colorPickerSeekBarR);
        // setProgress runs before the listener is attached, so it neither triggers colorChanged
        // nor counts toward mRflag.
        seekBarR.setProgress((mColor & 0x00ff0000) >> 16);
        seekBarR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                textR.setText(String.format("%s(%d)", rString, value));
                // Clears the red byte and ORs in the new value: red 200 (0xC8) applied to
                // 0xFF112233 gives 0xFFC82233.
                mColor &= 0xff00ffff;
                mColor |= (value << 16);
                viewer.setBackgroundColor(mColor);

                colorChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The final value is always applied by onStopTrackingTouch, so a change skipped by
                // the counter is still sent when the user lets go.
                ++mRflag;
                if (mRflag % 3 == 1) {  // handle only every third change
                    int value = seekBar.getProgress();
                    textR.setText(String.format("%s(%d)", rString, value));

                    mColor &= 0xff00ffff;
                    mColor |= (value << 16);
                    viewer.setBackgroundColor(mColor);

                    colorChanged();
                }
            }
        });

        SeekBar seekBarG = (SeekBar) dialogView.findViewById(R.id.colorPickerSeekBarG);
        seekBarG.setProgress((mColor & 0x0000ff00) >> 8);
        seekBarG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                textG.setText(String.format("%s(%d)", gString, value));

                mColor &= 0xffff00ff;
                mColor |= (value << 8);
                viewer.setBackgroundColor(mColor);

                colorChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ++mGflag;
                if (mGflag % 3 == 1) {  // handle only every third change
                    int value = seekBar.getProgress();
                    textG.setText(String.format("%s(%d)", gString, value));

                    mColor &= 0xffff00ff;
                    mColor |= (value << 8);
                    viewer.setBackgroundColor(mColor);

                    colorChanged();
                }
            }
        });

        SeekBar seekBarB = (SeekBar) dialogView.findViewById(R.id.colorPickerSeekBarB);
        seekBarB.setProgress(mColor & 0x000000ff);
        seekBarB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                textB.setText(String.format("%s(%d)", bString, value));

                mColor &= 0xffffff00;
                mColor |= value;
                viewer.setBackgroundColor(mColor);

                colorChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ++mBflag;
                if (mBflag % 3 == 1) {  // handle only every third change
                    int value = seekBar.getProgress();
                    textB.setText(String.format("%s(%d)", bString, value));

                    mColor &= 0xffffff00;
                    mColor |= value;
                    viewer.setBackgroundColor(mColor);

                    colorChanged();
                }
            }
        });

        SeekBar seekBarW = (SeekBar) dialogView.findViewById(R.id.white);
        seekBarW.setProgress(mWhite);
        seekBarW.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // White needs no preview update because the viewer shows only mColor.
                mWhite = seekBar.getProgress();
                textWhite.setText(String.format("%s(%d)", wString, mWhite));

                colorChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ++mWflag;
                if (mWflag % 3 == 1) {  // handle only every third change
                    mWhite = seekBar.getProgress();
                    textWhite.setText(String.format("%s(%d)", wString, mWhite));

                    colorChanged();
                }
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(dialogView);
        alert.setPositiveButton("Save & Exit",
                new DialogInterface.OnClickListener() {

                    // mColorInt is the value last packed by colorChanged, or the value loaded by
                    // getColor if no slider moved.
                    @Override
                    public void onClick(DialogInterface dialog, int idx) {
                        // Device Db save
                        MyApplication.lightSettingDb(mIdStr, mColorInt, MyApplication.DB_UPDATE);

                        // The caller's own intent is reused as the result; it carries COLOR_STATUS
                        // and the node id truncated to a byte.
                        Intent intent = getIntent();
                        intent.putExtra("COLOR_STATUS", mColorStatus);
                        intent.putExtra("NODE_ID", (byte) mNodeId);
                        setResult(RESULT_OK, intent);
                        ColorSelectDialog.this.finish();
                    }
                });

        alert.setNegativeButton("Exit",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int idx) {
                        // Reloads the stored colour and resends it, so the light returns to its
                        // saved setting; nothing is written to the database.
                        getColor();
                        colorChanged();

                        Intent intent = getIntent();
                        intent.putExtra("COLOR_STATUS", mColorStatus);
                        intent.putExtra("NODE_ID", (byte) mNodeId);
                        setResult(RESULT_OK, intent);
                        ColorSelectDialog.this.finish();
                    }
                });

        alert.show();
    }

    /**
     * Unpacks the stored value: 0x11223344 gives white 0x44 and a colour of (0x11223300 >> 8) |
     * 0xFF000000, which is 0xFF112233. The arithmetic shift can copy the sign bit into the top
     * byte, but the OR with 0xFF000000 overwrites that byte. A stored value of 0 sets mColorStatus
     * to 0.
     */
    private void getColor() {
        int colorInt = MyApplication.lightSettingDb(mIdStr, DEFAULT_COLOR_VALUE, MyApplication.DB_QUERY);

        mWhite = colorInt & 0x000000FF;
        mColor = ((colorInt & 0xFFFFFF00) >> 8) | 0xFF000000;
        mColorInt = colorInt;
        mColorStatus = (colorInt == 0x00000000) ? 0 : 1;
    }

    private void colorChanged() {
        int r = (mColor & 0x00ff0000) >> 16;
        int g = (mColor & 0x0000ff00) >> 8;
        int b = mColor & 0x000000ff;

        // Channel bytes go in the order r, g, b, white; values above 127 become negative bytes but
        // keep their bit pattern.
        byte[] ledHueArray = new byte[]{(byte) r, (byte) g, (byte) b, (byte) mWhite};

        System.out.println("r = " + r + ", g = " + g + ", b = " + b);
        System.out.println("+++white = " + mWhite);

        // r value at 31~24, g value at 23~16, b value at 15~08, white at 07~00 bit
        mColorInt = (mColor & 0x00FFFFFF) << 8 | mWhite;

        // Status is 0 only when all four channels are 0.
        mColorStatus = (mColorInt == 0x00000000) ? 0 : 1;

        // A node id whose byte value is -5 or lower covers unsigned 128 to 251; for example, 250
        // becomes -6. The group tables then give a count and a ':'-separated list of member ids,
        // and each member is sent the same colour.
        if ((byte) mNodeId <= -5) {
            String nodeId = String.valueOf(mNodeId);
            int nodeCounts = MyApplication.queryNewGroupDbNumbers(nodeId, -1);
            System.out.println("+++nodeCounts = " + nodeCounts);

            String str = MyApplication.queryNewGroupDbIds(nodeId);
            String[] afterSplit = str.split(":", -1);

            // Walks nodeCounts entries of the split string. With "3:7:-1" and a count of 3, nodes
            // 3 and 7 receive the command and the -1 entry is skipped. The 100 ms sleep follows
            // every entry, skipped ones included.
            for (int j = 0; j < nodeCounts; j++) {
                try {
                    int selectedNodeID = Integer.parseInt(afterSplit[j]);
                    System.out.println("+++selectedNodeID = " + selectedNodeID);
                    if (selectedNodeID != -1) {
                        if (mColorInt == 0x00000000) { // all 0
                            MeshBleWifiCommon.sendColorCommand((byte) selectedNodeID, ledHueArray, false);
                        } else {
                            MeshBleWifiCommon.sendColorCommand((byte) selectedNodeID, ledHueArray, true);
                        }
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The third argument is false only when every channel is 0, the same test that sets
            // mColorStatus to 0.
            if (mColorInt == 0x00000000) { // all 0
                MeshBleWifiCommon.sendColorCommand((byte) mNodeId, ledHueArray, false);
            } else {
                MeshBleWifiCommon.sendColorCommand((byte) mNodeId, ledHueArray, true);
            }
        }
    }
}
