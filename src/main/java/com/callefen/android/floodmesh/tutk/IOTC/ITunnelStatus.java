/*
 * Callback for P2P tunnel events: session details, and per-session status codes.
 */
package com.callefen.android.floodmesh.tutk.IOTC;

public interface ITunnelStatus {
    void onTunnelSessionInfo(sP2PTunnelSessionInfo sessionInfo);

    void onTunnelStatus(int sessionId, int errorCode);
}
