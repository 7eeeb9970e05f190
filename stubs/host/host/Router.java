// Stand-in for one router or IoT hub (a device on the home network). Its local web server answers
// /cgiapp?action=read|write and /ir-cgi/admin/irRemoteConfig.cgi (list, learn, test, clear, save,
// send) on its own loopback address (ip, port 80; reached through P2P tunnels) and at the Wi-Fi
// gateway 127.0.0.1:80 while the phone is on its Wi-Fi (Servers.joinWifi). Its CGI port 9001 takes the framed requests DEVICE_INFO_REQ, DEVICE_PAIR_REQ, DEVICE_CGIQUERY_REQ,
// DEVICE_RTSPINFO_QUERY_REQ and P2P_USER_PASSWORD_REQ: LE int32 type 1, LE int32 length, JSON and NUL.
// A file upload comes as such frames of up to 960 raw bytes each; the device keeps the file (uploads).
// A hub also holds its paired Zigbee accessories (MQTT side in Hub).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class Router {
    /** One infrared slot: the code captured by learning (not yet saved) and the saved code and name. */
    static final class Slot {
        String pending, code, name;
    }

    public final String sid, ip, model, brand = "Zenvivio", serial, firmware;
    public final boolean hub;
    public volatile String owner = "";
    public volatile boolean online = true;
    /** Whether the device's reports reach the cloud; when not, the cloud lists it offline though it is reachable. */
    public volatile boolean reports = true;
    final Slot[] slots = new Slot[15];
    /** Infrared codes this device has sent out, oldest first. */
    public final List<String> irSent = new CopyOnWriteArrayList<>();
    /** Files uploaded to the CGI port, oldest first. */
    public final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    final List<Hub.Accessory> paired = new CopyOnWriteArrayList<>(), nearby = new CopyOnWriteArrayList<>();
    volatile long pairingUntil;
    private final HttpServer web;
    /** The CGI port 9001 on ip, and the same service on a free port of 127.0.0.1 (cgiPort). */
    private final ServerSocket[] cgi = new ServerSocket[2];
    private final Thread[] acceptors = new Thread[2];

    Router(String sid, String ip, boolean hub, String model, String serial, String firmware) {
        this.sid = sid;
        this.ip = ip;
        this.hub = hub;
        this.model = model;
        this.serial = serial;
        this.firmware = firmware;
        for (int i = 0; i < slots.length; i++) slots[i] = new Slot();
        try {
            InetAddress lo = InetAddress.getByName(ip);
            web = HttpServer.create(new InetSocketAddress(lo, 80), 20);
            web.createContext("/", x -> {
                try {
                    web(x);
                } catch (Exception e) {
                    Servers.send(x, 500, "990");
                } finally {
                    x.close();
                }
            });
            web.setExecutor(Executors.newCachedThreadPool());
            web.start();
            cgi[0] = new ServerSocket(9001, 20, lo);
            cgi[1] = new ServerSocket(0, 20, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < 2; i++) {
            ServerSocket ss = cgi[i];
            acceptors[i] = new Thread(() -> acceptCgi(ss), "cgi-" + sid);
            acceptors[i].setDaemon(true);
            acceptors[i].start();
        }
    }

    void close() {
        web.stop(0);
        try {
            for (int i = 0; i < 2; i++) {
                cgi[i].close();
                acceptors[i].join(5000); // the port is free once the blocked accept has returned
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** A Zigbee accessory joins this hub. */
    Hub.Accessory pair(Hub.Accessory a) {
        nearby.remove(a);
        paired.add(a);
        return a;
    }

    public Hub.Accessory find(String zb) {
        for (Hub.Accessory a : paired)
            if (a.zb.equals(zb)) return a;
        return null;
    }

    public List<Hub.Accessory> accessories() {
        return paired;
    }

    /** An accessory not yet paired is switched on near the hub (it joins when pairing is enabled). */
    public Hub.Accessory bringNearby(String kind) {
        Hub.Accessory a = Hub.kind(kind);
        nearby.add(a);
        if (System.currentTimeMillis() < pairingUntil) Servers.hub.join(this, a);
        return a;
    }

    /** The name and saved code of infrared slot n (0-based), or null when empty. */
    public String[] slot(int n) {
        Slot s = slots[n];
        return s.code == null ? null : new String[]{s.name, s.code};
    }

    /** Slot n (0-based) holds a saved code and name, as if learned and saved on the device earlier. */
    public void saveIr(int n, String name, String code) {
        slots[n].code = code;
        slots[n].name = name;
    }

    void emit(String code) {
        irSent.add(code);
        System.out.println("-- " + sid + " sends IR " + code);
    }

    // ---- local web ----

    void web(HttpExchange x) throws Exception {
        Map<String, String> q = Servers.query(x);
        String p = x.getRequestURI().getPath();
        if (p.equals("/cgiapp")) {
            if ("read".equals(q.get("action"))) {
                Servers.send(x, 200, "Brand: " + brand + "\nModel: " + model + "\nFirmware: " + firmware
                        + "\nSerial Number: " + serial + "\nSID: " + sid + "\nUserID: " + owner + "\n");
            } else if ("write".equals(q.get("action"))) {
                String email = q.getOrDefault("value", "");
                Cloud.User u = Servers.cloud.user(email);
                if (u == null || !(owner.isEmpty() || owner.equalsIgnoreCase(email))) Servers.send(x, 200, "-1");
                else {
                    Servers.cloud.claim(sid, email, "NEW ROUTER");
                    Servers.send(x, 200, "OK");
                }
            } else Servers.send(x, 400, "990");
            return;
        }
        if (!p.equals("/ir-cgi/admin/irRemoteConfig.cgi")) {
            Servers.send(x, 404, "990");
            return;
        }
        if (owner.isEmpty() || !owner.equalsIgnoreCase(q.get("UserID"))) {
            Servers.send(x, 401, "-1");
            return;
        }
        if ("list".equals(q.get("action"))) {
            StringBuilder sb = new StringBuilder("<html><body>\n");
            for (int i = 1; i <= 15; i++) {
                Slot s = slots[i - 1];
                String name = s.name == null ? "" : s.name.replace("&", "&amp;").replace("<", "&lt;");
                sb.append("<valid").append(i).append(" id=\"valid").append(i).append("\">").append(s.code == null ? 0 : 1)
                        .append("</valid").append(i).append("><name").append(i).append(" id=\"name").append(i).append("\">")
                        .append(name).append("</name").append(i).append(">\n");
            }
            Servers.send(x, 200, sb.append("</body></html>\n").toString());
            return;
        }
        String[] ops = {"LearnIRRemote", "TestIRRemote", "ClearIRRemote", "SaveIRRemote", "SendIRRemote"};
        for (String op : ops) {
            if (!q.containsKey(op)) continue;
            int n = (int) Json.num(q.get(op));
            if (n < 1 || n > 15) break;
            Slot s = slots[n - 1];
            boolean ok = true;
            switch (op) {
                case "LearnIRRemote":
                    long secs = Math.max(1, Math.min(60, Json.num(q.getOrDefault("IRRemoteLearnTime", "15"))));
                    if ("1".equals(q.get("nowait"))) new Thread(() -> learn(s, secs)).start();
                    else ok = learn(s, secs);
                    break;
                case "TestIRRemote":
                    String c = s.pending != null ? s.pending : s.code;
                    if (ok = c != null) emit(c);
                    break;
                case "ClearIRRemote":
                    s.pending = s.code = s.name = null;
                    break;
                case "SaveIRRemote":
                    if (s.pending != null) s.code = s.pending;
                    s.pending = null;
                    if (ok = s.code != null) s.name = q.getOrDefault("IRRemoteName", "");
                    break;
                default:
                    if (ok = s.code != null) emit(s.code);
            }
            Servers.send(x, 200, ok ? "OK" : "-1");
            return;
        }
        Servers.send(x, 200, "-1");
    }

    private volatile Object learner;

    /** Learning into slot s: waits for a remote's key press. A newer learning takes over; a press the older one gets passes on. */
    private boolean learn(Slot s, long secs) {
        Object mine = new Object();
        learner = mine;
        String code = Servers.poll(secs);
        if (learner != mine) {
            if (code != null) Servers.pressRemote(code);
            return false;
        }
        s.pending = code;
        return code != null;
    }

    // ---- CGI frames ----

    /** A loopback port of 127.0.0.1 where this device's CGI service (its port 9001) answers too. */
    public int cgiPort() {
        return cgi[1].getLocalPort();
    }

    private void acceptCgi(ServerSocket cgi) {
        while (!cgi.isClosed()) {
            try {
                Socket s = cgi.accept();
                new Thread(() -> serveCgi(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveCgi(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] head = new byte[8];
            in.readFully(head);
            int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
            if (len < 0 || len > 65536) return;
            byte[] data = new byte[len];
            in.readFully(data);
            String text = new String(data, StandardCharsets.ISO_8859_1);
            int nul = text.indexOf('\0');
            JSONObject req = Json.obj(nul < 0 ? text : text.substring(0, nul));
            JSONObject reply = nul == len - 1 && req.has("CMD_ID") ? cgiReply(req) : upload(sock, in, data);
            byte[] json = (reply.toString() + "\0").getBytes(StandardCharsets.ISO_8859_1);
            ByteBuffer out = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(1).putInt(json.length).put(json);
            OutputStream o = sock.getOutputStream();
            o.write(out.array());
            o.flush();
        } catch (Exception e) {
            // the phone hung up or sent a broken frame
        }
    }

    /** A file upload: chunks of up to 960 bytes, the first already read; a shorter chunk or a pause after a full one ends it. */
    private JSONObject upload(Socket sock, DataInputStream in, byte[] chunk) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(chunk);
        byte[] head = new byte[8];
        sock.setSoTimeout(1000);
        try {
            while (chunk.length == 960) {
                in.readFully(head);
                chunk = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
                in.readFully(chunk);
                file.write(chunk);
            }
        } catch (SocketTimeoutException e) {
            // a file of whole chunks: nothing more came
        }
        uploads.add(file.toByteArray());
        return new JSONObject().put("STATUS", 0);
    }

    private JSONObject cgiReply(JSONObject req) throws Exception {
        String cmd = req.optString("CMD_ID");
        switch (cmd) {
            case "DEVICE_INFO_REQ":
                JSONArray cap = new JSONArray().put(new JSONObject().put("PTZ", new JSONArray()))
                        .put(new JSONObject().put("VIDEO_QUALITY", new JSONArray()))
                        .put(new JSONObject().put("PICTURE_ADJUSTMENT", new JSONArray()))
                        .put(new JSONObject().put("SUPPORT_NOTIFY", "yes"))
                        .put(new JSONObject().put("SUPPORT_PUSHTOTALK", "no"))
                        .put(new JSONObject().put("SUPPORT_FISHEYE", "no"));
                return new JSONObject().put("STATUS", 0).put("DeviceType", hub ? "hub" : "router").put("DeviceName", model)
                        .put("SerialNum", serial).put("HardwareVersion", "1.0").put("SoftwareVersion", firmware)
                        .put("Capability", cap);
            case "DEVICE_PAIR_REQ": {
                String account = req.optString("ACCOUNT");
                if (!owner.isEmpty() && !owner.equalsIgnoreCase(account)) return new JSONObject().put("STATUS", 2);
                if (!Servers.cloud.usePairingKey(account, req.optString("PAIR_KEY"))) return new JSONObject().put("STATUS", 1);
                Servers.cloud.claim(sid, account, "NEW ROUTER");
                return new JSONObject().put("STATUS", 0);
            }
            case "P2P_USER_PASSWORD_REQ":
            case "DEVICE_RTSPINFO_QUERY_REQ": {
                boolean p2p = cmd.startsWith("P2P");
                String user = req.optString(p2p ? "NAME" : "ACCOUNT"), pw = req.optString(p2p ? "PASSWORD" : "PWD");
                boolean ok = !owner.isEmpty() && owner.equalsIgnoreCase(user) && Servers.cloud.checkPassword(user, pw);
                JSONObject r = new JSONObject().put("STATUS", ok ? 0 : 1);
                return p2p ? r : r.put("MAX_Channels", 0).put("AliveUrl", new JSONArray());
            }
            case "DEVICE_CGIQUERY_REQ":
                return new JSONObject().put("STATUS", 0);
            default:
                return new JSONObject().put("STATUS", -1);
        }
    }
}
