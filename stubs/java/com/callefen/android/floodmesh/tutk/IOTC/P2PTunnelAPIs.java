// Stand-in: the P2P tunnel SDK (native library and relay servers can't be had), tunnelling on loopback.
package com.callefen.android.floodmesh.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the P2P tunnel SDK, whose native library and relay servers can't be had. It does
 * the tunnel's work on this machine, with no relay: the gateway is reached directly at the host
 * and port named by the system property "p2ptunnel.gateway" ("host" or "host:port"; default
 * 127.0.0.1, with port 32099 for the connect check and the remote port asked for by a port
 * mapping). Connect succeeds only when the gateway accepts a TCP connection; a port mapping
 * listens on the local port and pipes each connection both ways to the gateway. Like the native
 * library, the state is shared by the whole process.
 */
public class P2PTunnelAPIs {
    public interface IP2PTunnelCallback {
        void onTunnelStatusChanged(int nErrCode, int nSID);

        void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo);
    }

    public static final String GATEWAY_PROPERTY = "p2ptunnel.gateway";
    private static final int DEFAULT_GATEWAY_PORT = 32099;
    private static final int ER_NOT_INITIALIZED = -1;
    private static final int ER_GATEWAY_NOT_ANSWERING = -2;
    private static final int ER_INVALID_SID = -3;
    private static final int ER_DISCONNECTED = -4;
    private static final int ER_LOCAL_PORT_IN_USE = -5;

    private static boolean sInitialized = false;
    private static int sNextSid = 0;
    private static final Map<Integer, Integer> sBufSizes = new HashMap<Integer, Integer>();
    private static final List<Mapping> sMappings = new ArrayList<Mapping>();

    private final IP2PTunnelCallback mCallback;

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        mCallback = callback;
    }

    /**
     * This stub ignores maxSessions and never limits how many sessions are open. The SDK uses this
     * argument as its cap on connections.
     */
    public int P2PTunnelAgentInitialize(int maxSessions) {
        sInitialized = true;
        return 0;
    }

    /**
     * This stub ignores uid, authData and authLen and reaches the gateway named by the system
     * property directly. The SDK finds the device by its UID through its servers and sends it the
     * auth data.
     */
    public int P2PTunnelAgent_Connect(String uid, byte[] authData, int authLen, int[] error) {
        if (!sInitialized) {
            error[0] = ER_NOT_INITIALIZED;
            return ER_NOT_INITIALIZED;
        }
        String host = gatewayHost();
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(host, gatewayPort(DEFAULT_GATEWAY_PORT)), 3000);
        } catch (IOException e) {
            error[0] = ER_GATEWAY_NOT_ANSWERING;
            return ER_GATEWAY_NOT_ANSWERING;
        }
        int sid;
        synchronized (P2PTunnelAPIs.class) {
            sid = sNextSid++;
            sBufSizes.put(sid, 0);
        }
        error[0] = 0;
        mCallback.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(sid, host, 0));
        return sid;
    }

    public int P2PTunnel_SetBufSize(int sid, int size) {
        synchronized (P2PTunnelAPIs.class) {
            if (!sBufSizes.containsKey(sid)) {
                return ER_INVALID_SID;
            }
            sBufSizes.put(sid, size);
        }
        return 0;
    }

    public int P2PTunnelAgent_PortMapping(int sid, int localPort, int remotePort) {
        synchronized (P2PTunnelAPIs.class) {
            if (!sBufSizes.containsKey(sid)) {
                return ER_INVALID_SID;
            }
            ServerSocket listener = null;
            try {
                listener = new ServerSocket();
                listener.setReuseAddress(true);
                listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort));
                Mapping mapping = new Mapping(sid, listener,
                        new InetSocketAddress(gatewayHost(), gatewayPort(remotePort)), sBufSizes.get(sid));
                sMappings.add(mapping);
                new Thread(mapping::accept, "P2PTunnel-map-" + localPort).start();
                return sMappings.size() - 1;
            } catch (IOException e) {
                Mapping.closeQuietly(listener);
                return ER_LOCAL_PORT_IN_USE;
            }
        }
    }

    public void P2PTunnelAgent_StopPortMapping(int mapIndex) {
        synchronized (P2PTunnelAPIs.class) {
            if (mapIndex >= 0 && mapIndex < sMappings.size()) {
                sMappings.get(mapIndex).close();
            }
        }
    }

    public int P2PTunnelAgent_Disconnect(int sid) {
        synchronized (P2PTunnelAPIs.class) {
            if (sBufSizes.remove(sid) == null) {
                return ER_INVALID_SID;
            }
            for (Mapping mapping : sMappings) {
                if (mapping.sid == sid) {
                    mapping.close();
                }
            }
        }
        mCallback.onTunnelStatusChanged(ER_DISCONNECTED, sid);
        return 0;
    }

    public void P2PTunnelAgentDeInitialize() {
        synchronized (P2PTunnelAPIs.class) {
            for (Mapping mapping : sMappings) {
                mapping.close();
            }
            sMappings.clear();
            sBufSizes.clear();
            sInitialized = false;
        }
    }

    private static String gatewayHost() {
        String value = System.getProperty(GATEWAY_PROPERTY, "127.0.0.1");
        int colon = value.lastIndexOf(':');
        return colon < 0 ? value : value.substring(0, colon);
    }

    private static int gatewayPort(int port) {
        String value = System.getProperty(GATEWAY_PROPERTY, "");
        int colon = value.lastIndexOf(':');
        return colon < 0 ? port : Integer.parseInt(value.substring(colon + 1));
    }

    /** One local listener; each accepted connection is piped both ways to the gateway. */
    private static class Mapping {
        final int sid;
        final ServerSocket listener;
        final InetSocketAddress gateway;
        final int bufSize;
        final List<Socket> open = new ArrayList<Socket>();

        Mapping(int sid, ServerSocket listener, InetSocketAddress gateway, int bufSize) {
            this.sid = sid;
            this.listener = listener;
            this.gateway = gateway;
            this.bufSize = bufSize;
        }

        void accept() {
            while (!listener.isClosed()) {
                try {
                    Socket local = listener.accept();
                    Socket remote = new Socket();
                    synchronized (this) {
                        open.add(local);
                        open.add(remote);
                    }
                    try {
                        remote.connect(gateway, 3000);
                    } catch (IOException e) {
                        local.close();
                        remote.close();
                        continue;
                    }
                    AtomicInteger done = new AtomicInteger();
                    new Thread(() -> pipe(local, remote, done), "P2PTunnel-up").start();
                    new Thread(() -> pipe(remote, local, done), "P2PTunnel-down").start();
                } catch (IOException e) {
                    // the listener was closed
                }
            }
        }

        /** Copies one way; the second direction to end closes both sockets. */
        private void pipe(Socket from, Socket to, AtomicInteger done) {
            byte[] buf = new byte[bufSize > 0 ? Math.min(bufSize, 65536) : 8192];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
                to.shutdownOutput();
                if (done.incrementAndGet() < 2) {
                    return;
                }
            } catch (IOException e) {
                // a socket was closed: the tunnel connection ends
            }
            closeQuietly(from);
            closeQuietly(to);
            synchronized (this) {
                open.remove(from);
                open.remove(to);
            }
        }

        synchronized void close() {
            closeQuietly(listener);
            for (Socket socket : open) {
                closeQuietly(socket);
            }
            open.clear();
        }

        static void closeQuietly(java.io.Closeable c) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
