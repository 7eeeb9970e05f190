// Stand-in for everything the app reaches outside the phone: the cloud (account, sign-in, router and
// IoT, automation APIs), the MQTT broker with the hubs behind it, the routers' local web and CGI
// ports and the P2P rendezvous. All on loopback; host names reach it through stubs/host/hosts.
//
// Start: Servers.startAll() (idempotent; call it first in every test, it also re-homes the servers
// when a test runs in another Robolectric class loader). Ports: 443 (https, all cloud names, by Host
// header), 80 (the router at the Wi-Fi gateway 127.0.0.1, plus any name added with route()), 1883
// (MQTT), 7600 (P2P rendezvous). Each device also answers on its own loopback address (Router.ip,
// 127.0.0.11 and up) on ports 80 and 9001, where P2P tunnels reach it. Other web APIs can share
// 80/443 under their host name: route(host, h). The world: seeded account USER/PASSWORD owning a
// router and a hub (lamp, door sensor, outlet paired; a motion sensor nearby), an unowned router;
// reset() restores it. Tests act on it with joinWifi, pressRemote, setOnline, Hub.sense,
// Router.bringNearby, Router.reports, Cloud.confirmEmail, Automation.tick and read Router.irSent, User.pushes.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    /** The seeded account, confirmed, owning ROUTER_SID and HUB_SID. */
    public static final String USER = "user@example.com", PASSWORD = "secret1";
    /** A plain router (model type 0) and an IoT hub (model type 1) of the seeded account. */
    public static final String ROUTER_SID = "A0B1C2D3E4F5", HUB_SID = "B0C1D2E3F4A5";
    /** A router nobody owns yet (join its Wi-Fi with joinWifi to add it). */
    public static final String NEW_ROUTER_SID = "C0D1E2F3A4B5";
    /** The client key the app sends as Zenvivio-CTK (AccountManager.clientKey). */
    static final String CLIENT_KEY = "MTRiODAxZjg0NGY0YjE5NWNiODE3MzVkYjY1OWZhNWY2MzRiN2Q3YzQzODNiOWM2MDBlZjBiNmE0ZjVhNTFjOQ==";

    static Cloud cloud;
    static Automation automation;
    static Broker broker;
    static Hub hub;
    static Rendezvous rendezvous;
    static final Map<String, Router> devices = new ConcurrentHashMap<>();
    /** Infrared key presses of a remote pointed at the devices; a learning device takes the next one. */
    static final LinkedBlockingQueue<String> remotePresses = new LinkedBlockingQueue<>();
    /** How many devices are learning (waiting for a press) now. */
    private static final AtomicInteger learners = new AtomicInteger();
    private static final Map<String, Api> routes = new ConcurrentHashMap<>();
    static volatile Router gateway;
    private static HttpServer web;
    private static HttpsServer webs;
    private static boolean started;
    /** This class loader's keeper of the ports (a restart here after stopAll leaves it be). */
    private static Thread keeper;

    private Servers() {
    }

    public static synchronized void startAll() {
        if (started) return;
        // Another class loader (another Robolectric sandbox) may hold the ports: stop its servers.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("host.Servers") && t != keeper) {
                t.interrupt();
                try {
                    t.join(10000);
                } catch (InterruptedException ignored) {
                }
            }
        try {
            InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            cloud = new Cloud();
            automation = new Automation();
            broker = new Broker();
            hub = new Hub();
            broker.listeners.add(hub);
            broker.listeners.add(cloud);
            broker.listeners.add(automation);
            seed();
            broker.start();
            rendezvous = new Rendezvous();
            web = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            web.createContext("/", x -> dispatch(x, false));
            web.setExecutor(Executors.newCachedThreadPool());
            web.start();
            webs = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            webs.setHttpsConfigurator(new HttpsConfigurator(tls()));
            webs.createContext("/", x -> dispatch(x, true));
            webs.setExecutor(Executors.newCachedThreadPool());
            webs.start();
            // The IR database web API shares ports 80 and 443.
            IrWebApi.register(web);
            IrWebApi.register(webs);
            routes.put("cloud.example", cloud::account);
            routes.put("signin.example", cloud::signin);
            routes.put("auth.service.example", cloud::signin);
            routes.put("api.router.example", cloud::iot);
            routes.put("automation.example", automation::handle);
            automation.startClock();
        } catch (Exception e) {
            stopAll();
            throw new IllegalStateException("stand-in servers did not start", e);
        }
        started = true;
        if (keeper != null && keeper.isAlive()) return;
        // Holds the ports for this class loader until another one asks for them (interrupt).
        keeper = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                stopAll();
            }
        }, "host.Servers");
        keeper.setDaemon(true);
        keeper.start();
    }

    public static synchronized void stopAll() {
        if (web != null) web.stop(0);
        if (webs != null) webs.stop(0);
        if (broker != null) broker.stop();
        if (rendezvous != null) rendezvous.stop();
        if (automation != null) automation.stopClock();
        for (Router r : devices.values()) r.close();
        devices.clear();
        web = null;
        webs = null;
        started = false;
    }

    /** Puts every party back to the seeded world (the servers keep running). */
    public static synchronized void reset() {
        startAll();
        for (Router r : devices.values()) r.close();
        devices.clear();
        remotePresses.clear();
        cloud.clear();
        automation.clear();
        seed();
    }

    private static void seed() {
        cloud.addUser(USER, PASSWORD, "Demo", true);
        Router router = add(new Router(ROUTER_SID, "127.0.0.11", false, "G10", "RT1", "2.0.5"));
        Router hubDev = add(new Router(HUB_SID, "127.0.0.12", true, "X10", "HB1", "3.1.2"));
        add(new Router(NEW_ROUTER_SID, "127.0.0.13", false, "G10", "RT2", "2.0.5"));
        cloud.claim(ROUTER_SID, USER, "Living room router");
        cloud.claim(HUB_SID, USER, "Home hub");
        Hub.Accessory lamp = hubDev.pair(Hub.kind("lamp"));
        Hub.Accessory door = hubDev.pair(Hub.kind("door"));
        Hub.Accessory plug = hubDev.pair(Hub.kind("outlet"));
        hubDev.nearby.add(Hub.kind("motion"));
        cloud.addIot(USER, HUB_SID, "Desk lamp", lamp);
        cloud.addIot(USER, HUB_SID, "Front door", door);
        cloud.addIot(USER, HUB_SID, "Outlet", plug);
        gateway = router;
    }

    private static Router add(Router r) {
        devices.put(r.sid, r);
        return r;
    }

    // ---- accessors for tests and the phone stand-in ----

    public static Cloud cloud() {
        return cloud;
    }

    public static Automation automation() {
        return automation;
    }

    /** A router or hub by its SID (the app's RouterInfo.mac). */
    public static Router device(String sid) {
        return devices.get(sid);
    }

    /** The phone joins the Wi-Fi of this device: it answers at the gateway 127.0.0.1:80. */
    public static void joinWifi(String sid) {
        gateway = sid == null ? null : devices.get(sid);
    }

    /** The device goes off line (or back): its cloud status, MQTT side and P2P sessions follow. */
    public static void setOnline(String sid, boolean online) {
        Router r = devices.get(sid);
        r.online = online;
        if (!online) rendezvous.drop(sid);
    }

    /** An accessory of that kind, paired to the seeded hub before and added to the account under name. */
    public static Hub.Accessory addAccessory(String kind, String name) {
        Hub.Accessory a = devices.get(HUB_SID).pair(Hub.kind(kind));
        cloud.addIot(USER, HUB_SID, name, a);
        return a;
    }

    /** The MQTT link breaks: the broker drops every client connected to it. */
    public static void dropMqtt() {
        broker.dropClients();
    }

    /** A remote control's key is pressed in front of the devices; a learning device records it. */
    public static void pressRemote(String code) {
        remotePresses.add(code);
    }

    /** Whether a router or hub is learning: IR sent while none is, is gone. */
    public static boolean learning() {
        return learners.get() > 0;
    }

    /** Serves handler h for host name host on ports 80 and 443. */
    public static void route(String host, HttpHandler h) {
        routes.put(host.toLowerCase(), h::handle);
    }

    interface Api {
        void handle(HttpExchange x) throws Exception;
    }

    // ---- web front ----

    private static void dispatch(HttpExchange x, boolean tls) {
        try {
            String host = x.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            Api h = routes.get(host);
            if (h != null) h.handle(x);
            else if (!tls && gateway != null) gateway.web(x);
            else send(x, 404, "not found");
        } catch (java.io.IOException e) {
            // the caller hung up before the answer (e.g. its read timed out while a router was learning)
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(x, 500, String.valueOf(t));
            } catch (Exception ignored) {
            }
        } finally {
            x.close();
        }
    }

    private static SSLContext tls() throws Exception {
        String file = System.getProperty("javax.net.ssl.trustStore", "target/host/keystore.p12");
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "hostpass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Build one engine now: the JDK's TLS classes then set up their curves with the JDK's
        // providers, before Robolectric puts Conscrypt first (it cannot take some of them).
        ctx.createSSLEngine();
        return ctx;
    }

    // ---- small HTTP helpers shared by the parties ----

    static String body(HttpExchange x) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        x.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange x, int code, String body) throws java.io.IOException {
        boolean json = body.startsWith("{") || body.startsWith("[");
        x.getResponseHeaders().set("Content-Type", json ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    static String poll(long seconds) {
        learners.incrementAndGet();
        try {
            return remotePresses.poll(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        } finally {
            learners.decrementAndGet();
        }
    }
}
