// Stand-in for the P2P rendezvous server relay.example, TCP port 7600, speaking the line protocol
// documented in com.zenvivio.m2m.P2PManager: "CONNECT <sid> <type>" -> "OK <peerIp> <peerRealType>
// <p2pServerId>" (the session then stays open while the device is reachable) or "ERR <code>"
// (-5 unknown sid, -3 device offline); "HOST <sid> <hostKey>" -> "OK", then "CLIENT <status>
// <clientIp> <info>" for each client that connects to that sid. A device's peer address is its own
// loopback address (Router.ip), where its ports 80 and 9001 answer.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Rendezvous {
    static final int PORT = 7600;
    private final ServerSocket server;
    private final Thread acceptor;
    private final Map<Socket, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Socket> hosts = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    Rendezvous() throws IOException {
        server = new ServerSocket(PORT, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "rendezvous-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rendezvous");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void stop() {
        try {
            server.close();
            acceptor.join(5000);
        } catch (IOException | InterruptedException ignored) {
        }
        for (Socket s : sessions.keySet()) close(s);
    }

    /** Ends the sessions to sid (the device went offline). */
    void drop(String sid) {
        for (Map.Entry<Socket, String> e : sessions.entrySet())
            if (e.getValue().equals(sid)) close(e.getKey());
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line = in.readLine();
            String[] f = line == null ? new String[0] : line.trim().split(" ");
            if (f.length >= 3 && f[0].equals("CONNECT")) {
                Router d = Servers.devices.get(f[1]);
                Socket host = hosts.get(f[1]);
                if (host != null) {
                    write(host, "CLIENT 0 127.0.0.1 " + f[2]);
                    write(s, "OK 127.0.0.1 1 " + ids.incrementAndGet());
                } else if (d == null) {
                    write(s, "ERR -5");
                    close(s);
                    return;
                } else if (!d.online) {
                    write(s, "ERR -3");
                    close(s);
                    return;
                } else write(s, "OK " + d.ip + " " + (Servers.gateway == d ? 1 : 0) + " " + ids.incrementAndGet());
            } else if (f.length >= 2 && f[0].equals("HOST")) {
                hosts.put(f[1], s);
                write(s, "OK");
            } else {
                write(s, "ERR -1");
                close(s);
                return;
            }
            sessions.put(s, f[1]);
            s.setSoTimeout(0);
            while (in.readLine() != null) ;
        } catch (IOException ignored) {
        } finally {
            String sid = sessions.remove(s);
            if (sid != null) hosts.remove(sid, s);
            close(s);
        }
    }

    private static void write(Socket s, String line) throws IOException {
        out(s).write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out(s).flush();
    }

    private static OutputStream out(Socket s) throws IOException {
        return s.getOutputStream();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
