/*
 * StartConnectHost connects on a background thread and sends one HOST line with sid and key, then
 * reads one reply line. OK registers the host; any other reply carries the error code as its
 * second word. After OK, the same thread reads CLIENT and MSG lines until the stream ends. session
 * and generation, both guarded by this, link that thread to StopConnectHost. Stopping bumps
 * generation, so a connect still in flight is dropped, and it closes the held socket, which ends
 * the read loop.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvivio.liborbwebiot.ZenvivioP2PManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Registers this side as the host of sid at the rendezvous server (protocol in P2PManager) and
 * passes the server's events on, on the main thread. A server connection that is lost, not
 * stopped, is reported as onConnect(-1).
 */
public class P2PHostManager {
    /** The rendezvous server a host registers with. */
    static final String RDZ_SERVER = "relay.example";

    private final String sid;
    private final String hostKey;
    /**
     * Listener calls run in the order they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Socket session;
    /**
     * Bumped by each StopConnectHost. A connect started under an older value is discarded once its
     * OK arrives.
     */
    private int generation;

    public P2PHostManager(Context context, String sid, String hostKey) {
        this.sid = sid;
        this.hostKey = hostKey;
    }

    public void StartConnectHost(final ZenvivioP2PManager.P2PHost_OnEventListener listener) {
        final int gen;
        synchronized (this) {
            // The value is read before the thread starts, so a stop issued while connecting is
            // seen later.
            gen = generation;
        }
        P2PManager.background(new Runnable() {
            @Override
            public void run() {
                // -2 stands for any local failure: connecting, I/O, or a reply that cannot be
                // parsed.
                int code = -2;
                BufferedReader in = null;
                final Socket s = new Socket();
                try {
                    // The connect has a ten-second timeout. No read timeout is set, so readLine
                    // waits until a line arrives or the socket closes.
                    s.connect(new InetSocketAddress(RDZ_SERVER, P2PManager.RDZ_PORT), 10000);
                    s.getOutputStream().write(("HOST " + sid + " " + hostKey + "\n").getBytes(StandardCharsets.UTF_8));
                    in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    if (line != null && line.trim().equals("OK")) {
                        code = 0;
                        synchronized (P2PHostManager.this) {
                            // A stop came in during the connect. Throwing lands in the catch,
                            // which closes the socket and reports -2 instead of 0.
                            if (gen != generation) throw new IOException("stopped");
                            session = s;
                        }
                    } else {
                        // For example, the reply "ERR 5" gives code 5. A single word or no reply
                        // gives -2. A non-numeric second word throws NumberFormatException, which
                        // the catch also turns into -2.
                        String[] f = line == null ? new String[0] : line.trim().split(" ");
                        code = f.length > 1 ? Integer.parseInt(f[1]) : -2;
                        s.close();
                    }
                } catch (IOException | RuntimeException e) {
                    code = -2;
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
                final int result = code;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Each attempt reports its outcome here once, whether it succeeded or
                        // failed.
                        listener.onConnect(result);
                    }
                });
                // in is non-null past this point, because code 0 is only kept after the reader was
                // made.
                if (result != 0) return;
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // The limit of 4 keeps the rest of a CLIENT line as one field. For
                        // example, "CLIENT 7 abc hello there" gives 7, "abc" and "hello there".
                        // Lines of any other kind are ignored.
                        final String[] f = line.trim().split(" ", 4);
                        if (f[0].equals("CLIENT") && f.length >= 3) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onClientInComing(Integer.parseInt(f[1]), f[2], f.length > 3 ? f[3] : "");
                                }
                            });
                        } else if (f[0].equals("MSG") && f.length >= 2) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onMsg(f[1]);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                }
                synchronized (P2PHostManager.this) {
                    // A different session means StopConnectHost already took this one, so return
                    // without a report.
                    if (session != s) return;
                    session = null;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnect(-1);
                    }
                });
            }
        }, "p2p-host-" + sid);
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    public void StopConnectHost() {
        Socket s;
        // This runs under the lock, so a connect that gets OK afterwards sees the new generation
        // and gives up.
        synchronized (this) {
            s = session;
            session = null;
            generation++;
        }
        // Closing the socket makes the reader thread's blocked readLine end or throw, which stops
        // its loop.
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
