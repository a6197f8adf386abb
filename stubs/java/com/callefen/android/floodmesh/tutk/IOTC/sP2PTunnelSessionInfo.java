// Stand-in: session info of the P2P tunnel SDK stand-in.
package com.callefen.android.floodmesh.tutk.IOTC;

/**
 * Stand-in for the session info of the P2P tunnel SDK, whose native library and relay servers
 * can't be had. P2PTunnelAPIs (the stand-in beside it) hands one to the callback when a session
 * to the gateway is open.
 */
public class sP2PTunnelSessionInfo {
    private final int sid;
    private final String remoteIp;
    private final int natType;

    sP2PTunnelSessionInfo(int sid, String remoteIp, int natType) {
        this.sid = sid;
        this.remoteIp = remoteIp;
        this.natType = natType;
    }

    public int getSID() {
        return sid;
    }

    public String getRemoteIP() {
        return remoteIp;
    }

    public int getNatType() {
        return natType;
    }
}
