/*
 * Voice control screen that turns a mesh lamp group on or off, or starts a web search, from speech
 * results. onCreate fills a group spinner and a locale spinner and disables speaking when no
 * recognizer is installed, and onResume restores the saved hint, locale and group from the
 * "voiceControlFile" preferences. speak stores the locale choice, splits the hint into on and off
 * words and starts the recognizer. onActivityResult compares the returned alternatives with those
 * words and hands a match to execCommand, which sets the selected group's lamp switch. The command
 * words are static and set only in speak, so a result is judged against the words of the most
 * recent speak call.
 */
package com.callefen.android.floodmesh.voicerecognition;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.callefen.android.floodmesh.MeshBleWifiCommon;
import com.callefen.android.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import utils.SupportTools;

public class VoiceRecognitionActivity extends Activity {
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;
    private EditText metTextHint;
    private ListView mlvTextMatches;
    private Spinner mLocaleSelectSp;
    /**
     * Requested result count, then replaced by the number of alternatives the recognizer actually
     * returned.
     */
    private int mNoOfMatches;
    private static String TURN_ON_COMMAND;
    private static String TURN_OFF_COMMAND;
    /**
     * Holds the last candidate examined in onActivityResult, which is shown even when nothing
     * matched.
     */
    private static String mVoiceCommand;
    private Button mbtSpeak;
    private TextView mTvMatches;
    private SharedPreferences mVoiceControlSetting;
    private int NUMBER_OF_MATCHES = 10;
    /**
     * Device ID of the group last chosen by voice; it indexes MeshBleWifiCommon.mLedDevices, so it
     * must be within that array.
     */
    public static int mVoiceRecID = 255;
    public static int mGroupSelectItem = 0;
    private Spinner mGroupSelectSp;
    /**
     * Indexed by group spinner position in execCommand, so it needs an entry for every group
     * listed.
     */
    public static int[] mVoiceRecognizeID;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_recognition);
        metTextHint = (EditText)findViewById(R.id.etTextHint);
        mTvMatches = (TextView)findViewById(R.id.tvMatches);
        mGroupSelectSp = (Spinner)findViewById(R.id.group_select);
        // Runs before the adapter below takes SupportTools.mGroupListStr as its data.
        SupportTools.setVoiceRecognizeGroup();
        ArrayAdapter<String> groupList = new ArrayAdapter<>(this,R.layout.spinner_text,SupportTools.mGroupListStr);
        groupList.setDropDownViewResource(R.layout.spinner_text);

        mGroupSelectSp.setAdapter(groupList);

        mbtSpeak = (Button) findViewById(R.id.btSpeak);
        // Must follow the lookup of mbtSpeak, since it may disable that button.
        checkVoiceRecognition();

        mLocaleSelectSp = (Spinner) findViewById(R.id.locale_select);
        ArrayAdapter<CharSequence> localeSelectList = ArrayAdapter.createFromResource(this
                ,R.array.locale_select, R.layout.spinner_text);

        localeSelectList.setDropDownViewResource(R.layout.spinner_text);

        mLocaleSelectSp.setAdapter(localeSelectList);
        mLocaleSelectSp.setOnItemSelectedListener(selectListener);

    }

    @Override
    protected void onResume() {
        String hintStr = getResources().getString(R.string.etSearchHintEng);
        // speak saves Hint and Index together, so the restored hint matches the restored locale
        // position.
        mVoiceControlSetting = getSharedPreferences("voiceControlFile", 0);
        hintStr = mVoiceControlSetting.getString("Hint", hintStr);
        metTextHint.setText(hintStr);
        int index = mVoiceControlSetting.getInt("Index", 0);
        mLocaleSelectSp.setSelection(index);
        int groupIndex = mVoiceControlSetting.getInt("groupSetting",0);
        // A saved position can outlive a shorter group list; falling back to 0 keeps setSelection
        // in range, e.g. saved 4 with 3 groups becomes 0.
        if (groupIndex >= SupportTools.mGroupListStr.size()) {
            groupIndex = 0;
        }
        mGroupSelectSp.setSelection(groupIndex);

        super.onResume();
    }

    public void checkVoiceRecognition() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // No activity handles ACTION_RECOGNIZE_SPEECH, so speak could not start a recognizer.
        if (activities.size() == 0) {
            mbtSpeak.setEnabled(false);

            Toast.makeText(this, "Voice recognizer not present",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The view argument is not used; the locale comes from the spinner's current text.
     */
    public void speak(View view) {

        String localeStr;
        String localeSelectStr = mLocaleSelectSp.getSelectedItem().toString();
        String hintStr;
        int index;
        // Matches on the spinner's text, while index records the position so onResume and
        // selectListener, which work by position, pick the same entry.
        if(localeSelectStr.equals("Chinese")) {
            localeStr = "zh_TW";
            hintStr = getResources().getString(R.string.etSearchHintCht);
            index = 1;
        }
        else if(localeSelectStr.equals("Japanese")) {
            localeStr = "ja_JP";
            hintStr = getResources().getString(R.string.etSearchHintJpn);
            index = 2;
        }
        else {
            localeStr = "en_US";
            hintStr = getResources().getString(R.string.etSearchHintEng);
            index = 0;
        }

        metTextHint.setText(hintStr);
        mVoiceControlSetting = getSharedPreferences("voiceControlFile", 0);
        mVoiceControlSetting.edit().putString("Locale", localeSelectStr).apply();
        mVoiceControlSetting.edit().putString("Hint", hintStr).apply();
        mVoiceControlSetting.edit().putInt("Index", index).apply();

        // The hint holds the "on/off" command words separated by a slash
        String[] AfterSplit = hintStr.split("/");
        TURN_ON_COMMAND = AfterSplit[0].toLowerCase().trim();
        TURN_OFF_COMMAND = AfterSplit[1].toLowerCase().trim();

        Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                metTextHint.getText().toString());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,localeStr);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // EXTRA_MAX_RESULTS is an upper bound; the recognizer may return fewer alternatives.
        mNoOfMatches = NUMBER_OF_MATCHES;
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,
                mNoOfMatches);
        startActivityForResult(intent,VOICE_RECOGNITION_REQUEST_CODE);
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Other request codes, and result codes not listed here such as a cancel, fall through to
        // super with no message.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
            if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
                showToastMessage("Audio Error");
            } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
                showToastMessage("Client Error");
            } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
                showToastMessage("Network Error");
            } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
                showToastMessage("No Match");
            } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
                showToastMessage("Server Error");
            } else if (resultCode == RESULT_OK) {

                ArrayList<String> textMatchList = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (!textMatchList.isEmpty()) {
                    // Only the top alternative is tested for "search"; any other text goes to
                    // command matching.
                    if(!textMatchList.get(0).contains("search")) {
                        // Alternatives are tried in the recognizer's order and the first exact
                        // match wins, e.g. with an off word "off", results ["of", "off"] fail at
                        // i=0 and run execCommand at i=1. Only the command words were lowercased
                        // and trimmed, so a candidate must already equal them exactly.
                        mNoOfMatches = textMatchList.size();
                        System.out.println("mNoOfMatches = " + mNoOfMatches);
                        for (int i=0;i < mNoOfMatches;i++) {
                            mVoiceCommand = textMatchList.get(i);
                            if (mVoiceCommand.equals(TURN_ON_COMMAND) || mVoiceCommand.equals(TURN_OFF_COMMAND)) {
                                System.out.println("i = " + i);
                                execCommand(mVoiceCommand);
                                mTvMatches.setText(mVoiceCommand);
                                return;
                            }
                        }

                        mTvMatches.setText(mVoiceCommand);
                    }
                    else {
                        // Every "search" becomes a space, e.g. "search weather" gives "  weather"
                        // as the query.
                        String searchQuery = textMatchList.get(0).replace("search", " ");
                        /*Run a web search for the recognized text*/
                        Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
                        search.putExtra(SearchManager.QUERY, searchQuery);
                        startActivity(search);
                    }
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void execCommand(String commandStr) {
        // The group is read when the result arrives, not when speaking started, and its position
        // and ID are saved so onResume can restore the choice.
        int index = mGroupSelectSp.getSelectedItemPosition();
        mVoiceRecID = mVoiceRecognizeID[index];
        mVoiceControlSetting.edit().putInt("groupSetting", index).apply();
        mVoiceControlSetting.edit().putInt("GROUP_SETECT_ID", mVoiceRecID).apply();
        if(commandStr.equals(TURN_ON_COMMAND)) {
            // Each runnable reads mVoiceRecID when it runs, not when it is created.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Changing the switch state is what turns the group on; the matching device
                    // entry must already exist.
                    MeshBleWifiCommon.mLedDevices[mVoiceRecID].button.setChecked(true);
                }
            });

        }
        else if(commandStr.equals(TURN_OFF_COMMAND)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MeshBleWifiCommon.mLedDevices[mVoiceRecID].button.setChecked(false);
                }
            });

        }
    }

    /**
     * Shows the hint for the chosen locale position without saving it; speak recomputes and saves
     * it from the spinner text.
     */
    private AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String hintStr;
            if(position == 1)
                hintStr = getResources().getString(R.string.etSearchHintCht);
            else if(position == 2)
                hintStr = getResources().getString(R.string.etSearchHintJpn);
            else
                hintStr = getResources().getString(R.string.etSearchHintEng);

            metTextHint.setText(hintStr);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
}
