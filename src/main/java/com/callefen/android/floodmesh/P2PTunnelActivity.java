/*
 * Opens a peer-to-peer tunnel to a device named by a UID the user enters, and maps a local port to
 * a port on the device. The UID is remembered in SharedPreferences. On click, the connect runs on
 * a worker thread, which ends the activity with RESULT_OK or RESULT_CANCELED. Tunnel state lives
 * in static fields so the static connect and disconnect helpers work after the activity is gone.
 * Setup runs Initialize, Connect, SetBufSize and PortMapping in that order, and teardown undoes
 * them in reverse.
 */
package com.callefen.android.floodmesh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.callefen.android.floodmesh.tutk.IOTC.P2PTunnelAPIs;
import com.callefen.android.floodmesh.tutk.IOTC.sP2PTunnelSessionInfo;
import com.callefen.android.smarthome.R;

import utils.SupportTools;

public class P2PTunnelActivity extends Activity implements
        P2PTunnelAPIs.IP2PTunnelCallback {

    /**
     * Static so the static p2pTunnelConnect can read the UID set by the click handler.
     */
    private static String mUID;
    private static P2PTunnelAPIs m_commApis = null;
    private static int m_nInit = -1;
    /**
     * Index of the active port mapping, -1 when none.
     */
    public static int m_nMapIndex = -1;
    private static int m_nSID = -1;
    /**
     * 200 * 2560 = 512000 bytes, applied to each session.
     */
    private static final int BUFFER_SIZE = 200 * 2560;
    /**
     * Used by p2pTunnelConnect to build P2PTunnelAPIs with this activity as the callback target,
     * and by the click handler to show progress.
     */
    private static P2PTunnelActivity mP2PActivity;
    private Button btn_connect;
    private EditText edt_uid;
    private SharedPreferences mUidFile;
    private static final String UID = "YOUR_TUTK_DEVICE_UID";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p2p);
        // Mode 0 is MODE_PRIVATE.
        mUidFile = getSharedPreferences("uid_file", 0);
        mP2PActivity = this;
        findView();
        setListenner();
        // This instance gets the callbacks until p2pTunnelConnect replaces it with a new one.
        m_commApis = new P2PTunnelAPIs(this);
        initUI();
    }

    private void initUI() {
        // Falls back to the UID constant when none has been saved.
        mUID = mUidFile.getString("UID", UID);
        edt_uid.setText(mUID);
        setTitle(getResources().getString(R.string.title_activity_p2p_tunnel));
    }

    private void findView() {
        edt_uid = (EditText) findViewById(R.id.edt_uid);
        btn_connect = (Button) findViewById(R.id.btn_connect);
    }

    private void setListenner() {
        btn_connect.setOnClickListener(btnConnectListener);
    }

    private View.OnClickListener btnConnectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mUID = edt_uid.getText().toString();
            // Only a minimum of 20 characters is checked.
            if (mUID.length() < 20) {
                SupportTools.showShortToast("Length of UID < 20");
            } else {
                // Saved only after the length check; commit writes synchronously.
                mUidFile.edit().putString("UID", mUID).commit();
                // Progress starts at 0; p2pTunnelConnect sets it to 100 on success and on failure.
                SupportTools.mProgressBarStatus = 0;
                SupportTools.showProgressBar(mP2PActivity,
                        "Connecting to tunnel...", 0);
                (new Thread(new Runnable() {
                    public void run() {
                        boolean ret = p2pTunnelConnect();
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        // The launching intent is handed back with the result; setResult and
                        // finish run on this worker thread.
                        Intent mIntent = getIntent();
                        if (ret) {
                            setResult(RESULT_OK, mIntent);
                        } else {
                            setResult(RESULT_CANCELED, mIntent);
                        }
                        finish();
                    }
                })).start();
            }
        }
    };

    /**
     * Stops the port mapping first, then disconnects, then deinitializes. m_nMapIndex goes to -1
     * so the mapping is not stopped twice; Disconnect is called even when m_nSID is -1.
     */
    public static void stopQuietly() {
        if (m_commApis != null) {
            if (m_nMapIndex >= 0) {
                m_commApis.P2PTunnelAgent_StopPortMapping(m_nMapIndex);
                m_nMapIndex = -1;
            }
            int ret = m_commApis.P2PTunnelAgent_Disconnect(m_nSID);
            System.out.println("---ret = " + ret);
            m_commApis.P2PTunnelAgentDeInitialize();
            m_nInit = -1;
        }
    }

    public static void p2pTunnelDisconnect() {
        stopQuietly();
    }

    public static boolean p2pTunnelConnect() {
        boolean result = true;
        // A new API object is made on each call, bound to the current activity.
        m_commApis = new P2PTunnelAPIs(mP2PActivity);
        m_nInit = m_commApis.P2PTunnelAgentInitialize(4);
        System.out.println("P2PTunnel m_nInit = " + m_nInit);

        String username = "YOUR_USERNAME";
        String password = "YOUR_PASSWORD";

        // username and password are each padded with '\0' to 64 characters
        if (username.length() < 64) {
            // E.g. a 5-character name gains 59 '\0's; strings already 64 or longer are left
            // unchanged, so authInfo is 128 characters only when both fit.
            while (username.length() < 64) {
                username += '\0';
            }
        }
        if (password.length() < 64) {
            while (password.length() < 64) {
                password += '\0';
            }
        }
        // Encoded with the platform default charset; for ASCII text that is one byte per
        // character.
        byte[] authInfo = (username + password).getBytes();
        int[] error = new int[1];
        // error[0] receives the error code; a negative SID means the connect failed.
        m_nSID = m_commApis.P2PTunnelAgent_Connect(mUID,
                authInfo, authInfo.length, error);
        System.out.println("P2PTunnelAgent_Connect(.) = " + m_nSID);
        System.out.println("P2PTunnelAgent_Connect(.) Error Message = "
                + error[0]);

        if (m_nSID >= 0) {
            int ret = m_commApis.P2PTunnel_SetBufSize(m_nSID, BUFFER_SIZE);
            System.out.println("P2PTunnel_SetBufSize SID[" + m_nSID
                    + "], result => " + ret);

            // set port forward
            int localPort = 50000;
            int remotePort = 32099;
            // Maps local port 50000 to remote port 32099; a negative index means the mapping
            // failed.
            m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(m_nSID,
                    localPort, remotePort);
            System.out.println("P2PTunnelAgent_PortMapping(" + localPort
                    + ", " + remotePort + ") = " + m_nMapIndex);
            System.out.println("vist: http://127.0.0.1: " + localPort);
            if (m_nMapIndex >= 0) {
                SupportTools.mProgressBarStatus = 100;
                SupportTools.showShortToast("Tunnel connect successfully!");
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        // Any failure ends the progress, shows a toast and tears down what was set up, including
        // the initialize.
        if (result == false) {
            SupportTools.mProgressBarStatus = 100;
            SupportTools.showShortToast("Tunnel connect failed!");
            p2pTunnelDisconnect();
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTunnelStatusChanged(int nErrCode, int nSID) {
        String msg = "TunnelStatusCB: SID[ " + nSID + "] " + "ErrorCode["
                + nErrCode + "]";
        Log.i("Sample_P2PTunnel", msg);
    }

    @Override
    public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo) {
        String msg = "TunnelSessionInfoCB: SID[" + sessionInfo.getSID() + "] "
                + "IP[" + sessionInfo.getRemoteIP() + "] " + "NAT["
                + sessionInfo.getNatType() + "]";
        Log.i("Sample_P2PTunnel", msg);

        // The buffer size is applied again for each session reported here.
        int ret = m_commApis.P2PTunnel_SetBufSize(sessionInfo.getSID(), BUFFER_SIZE);
        msg = "P2PTunnel_SetBufSize SID[" + sessionInfo.getSID() + "], result=>"
                + ret;
        Log.i("Sample_P2PTunnel", msg);
    }
    
    /**
     * Resets the static state only; it makes no call into the tunnel APIs.
     */
    public static void p2pInit() {
        m_commApis = null;
        m_nInit = -1;
        m_nMapIndex = -1;
        m_nSID = -1;
    }
}
