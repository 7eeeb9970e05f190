package com.zenvivio.m2m;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tunnel to one router, found by its sid through a rendezvous server. Each remote port of the
 * router (80, 9001, ...) is mapped to a local loopback port; a connection to the local port is
 * carried to that port of the router.
 *
 * Rendezvous protocol: TCP to the rendezvous server host on port RDZ_PORT, lines of UTF-8 text.
 *   client:  CONNECT <sid> <p2pType>
 *   server:  OK <peerIp> <peerRealType> <p2pServerId> [<remotePort>=<peerPort> ...]
 *            (peerRealType 1 = same LAN; a listed remote port is reached at peerIp:peerPort,
 *            any other at peerIp:remotePort)
 *        or  ERR <code>                                    (code < 0, e.g. -5 unknown sid)
 * After OK the server keeps the connection open while the router is reachable; closing it means
 * the connection is lost. A host (P2PHostManager) registers the same way:
 *   host:    HOST <sid> <hostKey>
 *   server:  OK  or  ERR <code>, then any number of
 *            CLIENT <status> <clientIp> <clientInfo>  and  MSG <eventCode>
 */
public class P2PManager {
    private static final String TAG = "P2PManager";
    public static final int RDZ_PORT = 7600;
    /** Local ports are taken from FIRST_LOCAL_PORT on, within LOCAL_PORT_COUNT ports. */
    static final int FIRST_LOCAL_PORT = 40001;
    static final int LOCAL_PORT_COUNT = 1000;

    public interface P2P_OnConnectionLostListener {
        void onConnectionLost(String sid, int code);
    }

    public interface ConnectResultListener {
        void onConnectComplete(boolean success, HashMap<Integer, Integer> ports, int code);
    }

    public P2P_OnConnectionLostListener mP2P_OnConnectionLostListener;
    public String clientP2PServerID;
    public String strSID;
    public int peerRealType = -1;
    public String PeerIP;
    /** remote port -> local loopback port */
    public Map<Integer, Integer> mPortMapList = new HashMap<>();
    /** remote port -> the port the peer really answers it on, when the server names one */
    private final Map<Integer, Integer> peerPorts = new HashMap<>();

    private final int p2pType;
    private final String rdzServer;
    private final List<Integer> remotePorts;
    private final Handler handler;
    private final List<ServerSocket> listeners = new ArrayList<>();
    /** the connections carried through the tunnel, both ends */
    private final List<Socket> carried = new ArrayList<>();
    private Socket session;
    private volatile boolean portMapped;

    public P2PManager(Context context, String sid, int p2pType, String rdzServer, List<Integer> remotePorts,
                      P2P_OnConnectionLostListener lostListener) {
        this.strSID = sid;
        this.p2pType = p2pType;
        this.rdzServer = rdzServer;
        this.remotePorts = remotePorts;
        this.mP2P_OnConnectionLostListener = lostListener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** Runs r on a daemon thread, so an open tunnel never keeps the process alive. */
    static void background(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public static int getLocalPortCount() {
        return LOCAL_PORT_COUNT;
    }

    public boolean isPortMapped() {
        return portMapped;
    }

    public int getCurrentP2PType() {
        return p2pType;
    }

    /** The local port mapped to remotePort, or -1. */
    public int getLocalPort(int remotePort) {
        Integer port = mPortMapList.get(remotePort);
        return port == null ? -1 : port;
    }

    /**
     * Asks the rendezvous server for the router, then maps every remote port. The result comes on
     * the main thread: the port map on success, else a negative code (-2 server unreachable, the
     * server's code, -6 no local port).
     */
    public void StartConnectHost(final ConnectResultListener listener) {
        background(new Runnable() {
            @Override
            public void run() {
                int code = connect();
                final boolean ok = code == 0;
                final int result = code;
                final HashMap<Integer, Integer> ports = new HashMap<>(mPortMapList);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onConnectComplete(ok, ports, result);
                    }
                });
            }
        }, "p2p-" + strSID);
    }

    private int connect() {
        final BufferedReader in;
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(rdzServer, RDZ_PORT), 10000);
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write(("CONNECT " + strSID + " " + p2pType + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            String[] f = line == null ? new String[]{"ERR", "-2"} : line.trim().split(" ");
            if (!f[0].equals("OK") || f.length < 4) {
                s.close();
                return f[0].equals("ERR") && f.length > 1 ? Integer.parseInt(f[1]) : -2;
            }
            PeerIP = f[1];
            peerRealType = Integer.parseInt(f[2]);
            clientP2PServerID = f[3];
            for (int i = 4; i < f.length; i++) {
                String[] pair = f[i].split("=");
                peerPorts.put(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
            }
            s.setSoTimeout(0);
            synchronized (this) {
                session = s;
            }
        } catch (IOException | RuntimeException e) {
            Log.v(TAG, "rendezvous: " + e);
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e2) {
                }
            }
            return -2;
        }
        for (int remote : remotePorts) {
            int local = StartPortMapping(clientP2PServerID, remote, LOCAL_PORT_COUNT);
            if (local <= 0) {
                StopConnectHost(false);
                return -6;
            }
            mPortMapList.put(remote, local);
        }
        portMapped = true;
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    while (in.readLine() != null) {
                    }
                } catch (IOException e) {
                }
                lost();
            }
        }, "p2p-session-" + strSID);
        return 0;
    }

    private void lost() {
        boolean wasMapped;
        synchronized (this) {
            wasMapped = session != null;
        }
        if (!wasMapped) return;
        StopConnectHost(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mP2P_OnConnectionLostListener != null)
                    mP2P_OnConnectionLostListener.onConnectionLost(strSID, -1);
            }
        });
    }

    /**
     * Listens on the first free local port in FIRST_LOCAL_PORT..+localPortCount and carries each
     * connection to port of the peer. Returns the local port, or -1.
     */
    public int StartPortMapping(String serverId, final int port, int localPortCount) {
        if (PeerIP == null) return -1;
        for (int p = FIRST_LOCAL_PORT; p < FIRST_LOCAL_PORT + localPortCount; p++) {
            final ServerSocket ss;
            try {
                ss = new ServerSocket(p, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                continue;
            }
            synchronized (listeners) {
                listeners.add(ss);
            }
            final String peer = PeerIP;
            final int peerPort = peerPorts.containsKey(port) ? peerPorts.get(port) : port;
            background(new Runnable() {
                @Override
                public void run() {
                    while (!ss.isClosed()) {
                        Socket local = null;
                        try {
                            local = ss.accept();
                            Socket remote = new Socket(peer, peerPort);
                            synchronized (listeners) {
                                for (int i = carried.size() - 1; i >= 0; i--)
                                    if (carried.get(i).isClosed()) carried.remove(i);
                                carried.add(local);
                                carried.add(remote);
                            }
                            pipe(local, remote);
                            pipe(remote, local);
                        } catch (IOException e) {
                            // closed, or the peer refused this connection
                            if (local != null) {
                                try {
                                    local.close();
                                } catch (IOException e2) {
                                }
                            }
                        }
                    }
                }
            }, "p2p-map-" + port);
            return p;
        }
        return -1;
    }

    /** Copies from one socket to the other; when either side ends, the connection ends on both. */
    private static void pipe(final Socket from, final Socket to) {
        background(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // the other direction closed the sockets, or the connection broke
                } finally {
                    try {
                        from.close();
                        to.close();
                    } catch (IOException e) {
                    }
                }
            }
        }, "p2p-pipe");
    }

    /** Closes every local port and the connections carried through them, and forgets the map. */
    public void resetPort() {
        portMapped = false;
        synchronized (listeners) {
            for (ServerSocket ss : listeners) {
                try {
                    ss.close();
                } catch (IOException e) {
                }
            }
            listeners.clear();
            for (Socket s : carried) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            carried.clear();
        }
        mPortMapList.clear();
    }

    /** Ends the session with the rendezvous server and closes the local ports. */
    public void StopConnectHost(boolean release) {
        Socket s;
        synchronized (this) {
            s = session;
            session = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        resetPort();
    }
}
