// Stand-in for the vendor cloud: the account API (cloud.example: /1/user, /1/user/login, /1/device),
// the sign-in API (signin.example and auth.service.example: /v1.1/users/...) and the router and IoT
// API (api.router.example: /v1.1/zigbee/device..., /v1.1/logworker, /v1.1/firebase/setToken).
// In-memory accounts, login and session tokens, pairing keys, device ownership, registered Zigbee
// accessories (state read live from the hubs) and an event log fed by the hubs' MQTT reports.
// Sign-in and IoT replies use the envelope {"status":"success"|"fail","messages":...}.
// The sign-in API also keeps each account's phones (/v1.1/mobile/app/info/<platform>/<email>[/<uuid>]).
package host;

import static host.Servers.body;
import static host.Servers.send;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Cloud implements Broker.Listener {
    public static final class User {
        public final String email;
        public String password, name, pushToken;
        public boolean confirmed;
        /** Notifications sent to this user: "title\nbody". */
        public final List<String> pushes = new CopyOnWriteArrayList<>();
        /** The phones added to this account (sign-in API /v1.1/mobile/app/info), by uuid. */
        final Map<String, JSONObject> phones = new ConcurrentHashMap<>();

        User(String email) {
            this.email = email;
        }
    }

    static final class Dev {
        int id;
        String sid, owner, name, model, brand, serial, version;
        long lastActivity = System.currentTimeMillis();
    }

    static final class Iot {
        int id;
        String email, routerSid, name, zb, model, manufacturer, cluster;
    }

    static final class Log {
        long seq, time;
        String id, type, status, routerSid, name;
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> loginTokens = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
    private final Map<String, String[]> pairingKeys = new ConcurrentHashMap<>();
    private final Map<String, Dev> devs = new ConcurrentHashMap<>();
    private final List<Iot> iots = new CopyOnWriteArrayList<>();
    private final List<Log> logs = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private long nextSeq = 1;
    /** Called with {push token (may be null), title, body} for every notification sent. */
    public volatile Consumer<String[]> onPush;

    synchronized void clear() {
        users.clear();
        loginTokens.clear();
        sessions.clear();
        pairingKeys.clear();
        devs.clear();
        iots.clear();
        logs.clear();
    }

    // ---- state, also used by the devices and the automation service ----

    public User user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase());
    }

    public User addUser(String email, String password, String name, boolean confirmed) {
        User u = new User(email.trim());
        u.password = password;
        u.name = name;
        u.confirmed = confirmed;
        users.put(u.email.toLowerCase(), u);
        return u;
    }

    /** The user follows the link of the confirmation e-mail. */
    public void confirmEmail(String email) {
        User u = user(email);
        if (u != null) u.confirmed = true;
    }

    boolean checkPassword(String email, String password) {
        User u = user(email);
        return u != null && u.confirmed && u.password.equals(password);
    }

    /** The device sid is bound to the account email (the device reports its new owner). */
    synchronized void claim(String sid, String email, String name) {
        Router r = Servers.devices.get(sid);
        Dev d = devs.get(sid);
        if (d == null) {
            d = new Dev();
            d.id = nextId++;
            d.sid = sid;
            d.name = name;
            d.model = r.model;
            d.brand = r.brand;
            d.serial = r.serial;
            d.version = r.firmware;
            devs.put(sid, d);
        }
        d.owner = user(email).email;
        r.owner = d.owner;
    }

    synchronized void unclaim(String sid) {
        devs.remove(sid);
        iots.removeIf(i -> i.routerSid.equals(sid));
        Router r = Servers.devices.get(sid);
        if (r != null) r.owner = "";
    }

    /**
     * The sign-in service lets the device go: its accessories are dropped and the device has no owner. The
     * account's device record stays until DELETE /1/device/<sid> (the app removes a hub with both).
     */
    synchronized void unbind(String sid) {
        iots.removeIf(i -> i.routerSid.equals(sid));
        Router r = Servers.devices.get(sid);
        if (r != null) r.owner = "";
    }

    String owner(String sid) {
        Dev d = devs.get(sid);
        return d == null ? null : d.owner;
    }

    /** Whether device d is bound to email now, as the device itself has it (the sign-in service's remove ends it). */
    boolean bound(Dev d, String email) {
        Router r = d == null ? null : Servers.devices.get(d.sid);
        return r != null && email.equals(r.owner);
    }

    /** A pairing key issued to email is used once, before it expires. */
    boolean usePairingKey(String email, String key) {
        String[] k = key == null ? null : pairingKeys.get(key);
        if (k == null || !k[0].equalsIgnoreCase(email) || Long.parseLong(k[1]) < System.currentTimeMillis()) return false;
        pairingKeys.remove(key);
        return true;
    }

    synchronized Iot addIot(String email, String sid, String name, Hub.Accessory a) {
        for (Iot i : iots)
            if (i.routerSid.equals(sid) && i.zb.equals(a.zb)) return i;
        Iot i = new Iot();
        i.id = nextId++;
        i.email = email;
        i.routerSid = sid;
        i.name = name;
        i.zb = a.zb;
        i.model = a.model;
        i.manufacturer = a.manufacture;
        i.cluster = String.join(";", a.clusters) + ";";
        iots.add(i);
        return i;
    }

    synchronized void log(String id, String type, String status, String sid, String name) {
        Log l = new Log();
        l.seq = nextSeq++;
        l.time = System.currentTimeMillis();
        l.id = id;
        l.type = type;
        l.status = status;
        l.routerSid = sid;
        l.name = name;
        logs.add(l);
    }

    void push(String email, String title, String text) {
        User u = user(email);
        if (u == null) return;
        u.pushes.add(title + "\n" + text);
        Consumer<String[]> c = onPush;
        if (c != null) c.accept(new String[]{u.pushToken, title, text});
    }

    /** Hub reports (zigbee/event/<dev>/<cluster>/<attribute>) of registered accessories go to the log. */
    @Override
    public void onMessage(String topic, String payload) {
        String[] s = topic.split("/");
        if (s.length < 9 || !s[4].equals("zigbee") || !s[5].equals("event")) return;
        JSONObject p = Json.obj(payload);
        if (!"success".equals(p.optString("status"))) return;
        for (Iot i : iots)
            if (i.routerSid.equals(s[3]) && i.zb.equals(s[6])) {
                int v = Json.hex(p.optString("value"));
                String status;
                switch (s[7]) {
                    case "0x0006": status = v > 0 ? "on" : "off"; break;
                    case "0x0008": status = "level " + v; break;
                    case "0x0001": status = "battery " + v + "%"; break;
                    case "0x0500": status = (v & 1) != 0 ? "alarm" : "normal"; break;
                    case "0x0402": status = "temperature " + v / 100; break;
                    case "0x0405": status = "humidity " + v / 100; break;
                    default: status = s[7] + "/" + s[8] + " " + p.optString("value");
                }
                log(i.zb, "device", status, i.routerSid, i.name);
            }
    }

    // ---- account API ----

    void account(HttpExchange x) throws Exception {
        String p = path(x), m = x.getRequestMethod();
        if (p.equals("/1/user") && m.equals("POST")) {
            JSONObject b = Json.obj(body(x));
            String email = b.optString("email").trim(), pw = b.optString("password");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors(x, 400, "email", "Enter a valid e-mail address.");
            else if (pw.length() < 6) errors(x, 400, "password", "Ensure this field has at least 6 characters.");
            else if (user(email) != null) errors(x, 400, "email", "This e-mail address is already registered.");
            else {
                addUser(email, pw, b.optString("first_name"), false);
                send(x, 201, new JSONObject().put("email", email).toString());
            }
            return;
        }
        if (p.equals("/1/user/login") && m.equals("POST")) {
            String[] cred = basic(x.getRequestHeaders().getFirst("Authorization"));
            User u = cred == null ? null : user(cred[0]);
            if (u == null || !u.password.equals(cred[1])) errors(x, 401, "detail", "Invalid e-mail or password.");
            else if (!u.confirmed) errors(x, 400, "email", "The e-mail address is not confirmed yet.");
            else {
                String t = token();
                loginTokens.put(t, u.email);
                x.getResponseHeaders().set("Authorization", t);
                send(x, 200, new JSONObject().put("email", u.email).toString());
            }
            return;
        }
        if (p.equals("/1/user/password/reset") && m.equals("GET")) {
            send(x, 200, RESET_PAGE);
            return;
        }
        if (!p.equals("/1/device") && !p.startsWith("/1/device/")) {
            errors(x, 404, "detail", "Not found.");
            return;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        User u = auth == null ? null : user(loginTokens.get(auth));
        if (u == null) {
            errors(x, 401, "detail", "Authentication credentials were not provided.");
            return;
        }
        if (p.equals("/1/device") && m.equals("GET")) {
            JSONArray objs = new JSONArray();
            for (Dev d : devs.values())
                if (u.email.equals(d.owner)) objs.put(deviceJson(d));
            send(x, 200, new JSONObject().put("meta", new JSONObject().put("totalCount", objs.length()))
                    .put("objects", objs).toString());
            return;
        }
        Dev d = devs.get(p.substring("/1/device/".length()));
        if (d == null || !u.email.equals(d.owner)) errors(x, 404, "detail", "Not found.");
        else if (m.equals("PUT")) {
            JSONObject b = Json.obj(body(x));
            d.name = b.optString("name", d.name);
            d.serial = b.optString("serialNumber", d.serial);
            d.brand = b.optString("brand", d.brand);
            d.model = b.optString("model", d.model);
            send(x, 200, deviceJson(d).toString());
        } else if (m.equals("DELETE")) {
            unclaim(d.sid);
            send(x, 200, "{}");
        } else errors(x, 405, "detail", "Method not allowed.");
    }

    /** The password-reset page that the app's web view opens: a form for the account's e-mail address. */
    static final String RESET_PAGE = "<!DOCTYPE html><html><head><title>Password reset</title></head><body>"
            + "<h1>Forgotten your password?</h1><p>Enter your e-mail address below, and we'll e-mail instructions for setting a new one.</p>"
            + "<form method=\"post\"><label for=\"id_email\">E-mail address:</label> <input type=\"email\" name=\"email\" id=\"id_email\" required>"
            + " <input type=\"submit\" value=\"Reset my password\"></form></body></html>";

    private JSONObject deviceJson(Dev d) throws Exception {
        Router r = Servers.devices.get(d.sid);
        return new JSONObject().put("id", d.id).put("name", d.name).put("model", d.model).put("brand", d.brand)
                .put("serialNumber", d.serial).put("version", d.version)
                .put("status", r != null && r.online && r.reports ? "online" : "offline")
                .put("lastActivity", Instant.ofEpochMilli(d.lastActivity).toString()).put("m2mSid", d.sid);
    }

    // ---- sign-in API ----

    void signin(HttpExchange x) throws Exception {
        String p = path(x), m = x.getRequestMethod();
        String[] s = p.split("/");
        boolean signOut = s.length == 5 && s[3].equals("session") && !m.equals("GET");
        if (!signOut && !Servers.CLIENT_KEY.equals(x.getRequestHeaders().getFirst("Zenvivio-CTK"))) {
            fail(x, 401, "Invalid client key");
            return;
        }
        if (p.equals("/v1.1/users") && m.equals("POST")) {
            JSONObject b = Json.obj(body(x));
            String email = b.optString("email").trim(), pw = b.optString("password");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pw.length() < 6) fail(x, 400, "Invalid e-mail or password");
            else if (!pw.equals(b.optString("confirm_password"))) fail(x, 400, "Passwords do not match");
            else if (user(email) != null) fail(x, 409, "E-mail already registered");
            else {
                addUser(email, pw, "", false);
                ok(x, new JSONObject().put("email", email));
            }
        } else if (p.equals("/v1.1/users/session") && m.equals("POST")) {
            JSONObject b = Json.obj(body(x));
            User u = user(b.optString("email"));
            if (u == null || !u.password.equals(b.optString("password"))) fail(x, 401, "Invalid e-mail or password");
            else if (!u.confirmed) fail(x, 403, "E-mail not verified");
            else {
                String t = token();
                sessions.put(t, u.email);
                ok(x, new JSONObject().put("session_token", t).put("email", u.email)
                        .put("session_issued_at", Instant.now().toString()));
            }
        } else if (p.equals("/v1.1/users/password") && m.equals("POST")) {
            User u = user(Json.obj(body(x)).optString("email"));
            if (u == null) fail(x, 404, "Unknown e-mail");
            else ok(x, new JSONObject().put("email", u.email));
        } else if (p.equals("/v1.1/users/activation/resendemail") && m.equals("POST")) {
            JSONObject b = Json.obj(body(x));
            User u = user(b.optString("email"));
            if (u == null || !u.password.equals(b.optString("password"))) fail(x, 401, "Invalid e-mail or password");
            else ok(x, new JSONObject().put("email", u.email));
        } else if (s.length == 5 && s[3].equals("session")) {
            User u = user(s[4]);
            Headers h = x.getRequestHeaders();
            String who = session(h.getFirst("Zenvivio-UTK"));
            if (who == null) who = session(h.getFirst("Zenvivio-CTK"));
            if (u == null || !u.email.equals(who)) fail(x, 401, "Not signed in");
            else if (m.equals("GET")) {
                ok(x, new JSONObject().put("email", u.email).put("company", "").put("is_verified", u.confirmed ? "yes" : "no")
                        .put("is_deleted", "no").put("session_token", raw(h.getFirst("Zenvivio-UTK")))
                        .put("session_issued_at", ""));
            } else {
                sessions.values().removeIf(u.email::equals);
                ok(x, new JSONObject());
            }
        } else if (s.length == 6 && s[3].equals("session") || s.length >= 7 && p.startsWith("/v1.1/mobile/app/info/")) {
            userAndPhones(x, s, m);
        } else if (s.length >= 5 && s[2].equals("users") && s[4].equals("devices")) {
            User u = user(s[3]);
            if (u == null || !u.email.equals(session(x.getRequestHeaders().getFirst("Zenvivio-UTK")))) {
                fail(x, 401, "Invalid session token");
                return;
            }
            if (s.length == 6 && s[5].equals("pairing_key") && m.equals("POST")) {
                String key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).toUpperCase();
                long now = System.currentTimeMillis(), exp = now + 600_000;
                pairingKeys.put(key, new String[]{u.email, Long.toString(exp)});
                ok(x, new JSONObject().put("pairing_key", key).put("created_at", Instant.ofEpochMilli(now).toString())
                        .put("expired_at", Instant.ofEpochMilli(exp).toString()));
            } else if (s.length == 5 && m.equals("GET")) {
                JSONArray list = new JSONArray();
                for (Dev d : devs.values())
                    if (bound(d, u.email)) list.put(new JSONObject().put("name", d.name).put("sid", d.sid));
                ok(x, new JSONObject().put("Device Numbers", list.length()).put("Devices list", list));
            } else if (s.length == 6 && s[5].equals("name") && m.equals("PUT")) {
                JSONObject b = Json.obj(body(x));
                Dev d = devs.get(b.optString("zenvivio_sid"));
                if (!bound(d, u.email)) fail(x, 404, "Unknown device");
                else {
                    d.name = b.optString("device_name");
                    ok(x, new JSONObject());
                }
            } else if (s.length == 6 && m.equals("DELETE")) {
                Dev d = devs.get(s[5]);
                if (!bound(d, u.email)) fail(x, 404, "Unknown device");
                else {
                    unbind(d.sid);
                    ok(x, new JSONObject());
                }
            } else fail(x, 404, "Not found");
        } else fail(x, 404, "Not found");
    }

    /**
     * /v1.1/users/session/<email>/password (POST) and /deactivation (PUT), and the account's phones at
     * /v1.1/mobile/app/info/<platform>/<email>: POST adds one (by password), PUT updates, DELETE removes, and
     * GET .../<uuid> lists the one with that uuid. A body's password must be the account's; the rest need its session.
     */
    private void userAndPhones(HttpExchange x, String[] s, String m) throws Exception {
        boolean phone = s[2].equals("mobile"), add = phone && m.equals("POST");
        User u = user(s[phone ? 6 : 4]);
        JSONObject b = m.equals("GET") ? new JSONObject() : Json.obj(body(x));
        String pw = b.optString("password"), uuid = b.optString("uuid"), now = Instant.now().toString();
        if (u == null || (add ? !checkPassword(u.email, pw) : !u.email.equals(session(x.getRequestHeaders().getFirst("Zenvivio-UTK"))))) {
            fail(x, 401, add ? "Invalid e-mail or password" : "Invalid session token");
        } else if (b.has("password") && !checkPassword(u.email, pw)) {
            fail(x, 401, "Invalid password");
        } else if (!phone && s[5].equals("password") && m.equals("POST")) {
            String np = b.optString("new_password");
            if (!b.has("password") || np.length() < 6 || !np.equals(b.optString("confirmed_new_password"))) {
                fail(x, 400, "Invalid new password");
            } else {
                u.password = np;
                ok(x, new JSONObject());
            }
        } else if (!phone && s[5].equals("deactivation") && m.equals("PUT")) {
            users.remove(u.email.toLowerCase());
            for (Dev d : devs.values().toArray(new Dev[0]))
                if (u.email.equals(d.owner)) unclaim(d.sid);
            sessions.values().removeIf(u.email::equals);
            ok(x, new JSONObject());
        } else if (phone && s.length == 8 && m.equals("GET")) {
            JSONObject ph = u.phones.get(s[7]);
            ok(x, ph == null ? new JSONArray() : new JSONArray().put(ph));
        } else if (phone && s.length == 7 && !uuid.isEmpty() && (add || m.equals("PUT") || m.equals("DELETE"))) {
            if (add) u.phones.put(uuid, new JSONObject().put("uuid", uuid).put("platform", s[5]).put("created_date", now));
            JSONObject ph = m.equals("DELETE") ? u.phones.remove(uuid) : u.phones.get(uuid);
            if (ph == null) {
                fail(x, 404, "Unknown phone");
                return;
            }
            if (!m.equals("DELETE")) {
                for (String k : new String[]{"phone_name", "pushtoken"})
                    if (b.has(k)) ph.put(k, b.getString(k));
                ph.put("updated_date", now);
            }
            ok(x, new JSONObject());
        } else fail(x, 404, "Not found");
    }

    // ---- router and IoT API ----

    void iot(HttpExchange x) throws Exception {
        String p = path(x), m = x.getRequestMethod();
        Headers h = x.getRequestHeaders();
        User u = user(session(h.getFirst("Zenvivio-UTK")));
        if (!Servers.CLIENT_KEY.equals(h.getFirst("Zenvivio-CTK"))) {
            fail(x, 401, "Invalid client key");
            return;
        }
        if (u == null) {
            fail(x, 401, "Invalid session token");
            return;
        }
        if (p.equals("/v1.1/zigbee/device/list/allrouter") && m.equals("GET")) {
            if (!u.email.equalsIgnoreCase(h.getFirst("email"))) {
                fail(x, 403, "E-mail does not match the session");
                return;
            }
            JSONArray list = new JSONArray();
            for (Iot i : iots)
                if (u.email.equals(owner(i.routerSid))) list.put(iotJson(i));
            ok(x, list);
        } else if (p.equals("/v1.1/zigbee/device")) {
            JSONObject b = Json.obj(body(x));
            String sid = b.optString("routersid"), zb = b.optString("zbDevice_id", null);
            if (!u.email.equalsIgnoreCase(b.optString("email")) || !u.email.equals(owner(sid))) {
                fail(x, 403, "Router not owned by this account");
                return;
            }
            Iot found = null;
            for (Iot i : iots)
                if (i.routerSid.equals(sid) && i.zb.equals(zb)) found = i;
            if (m.equals("POST")) {
                Router r = Servers.devices.get(sid);
                Hub.Accessory a = r == null ? null : r.find(zb);
                if (a == null) {
                    fail(x, 404, "Device not paired to this router");
                    return;
                }
                Iot i = addIot(u.email, sid, b.optString("name"), a);
                i.name = b.optString("name", i.name);
                ok(x, new JSONObject().put("id", i.id));
            } else if (m.equals("PATCH")) {
                if (found == null) fail(x, 404, "Unknown device");
                else {
                    found.name = b.optString("name", found.name);
                    ok(x, iotJson(found));
                }
            } else if (m.equals("DELETE")) {
                if (zb == null) iots.removeIf(i -> i.routerSid.equals(sid));
                else if (found == null) {
                    fail(x, 404, "Unknown device");
                    return;
                } else iots.remove(found);
                ok(x, new JSONObject());
            } else fail(x, 405, "Method not allowed");
        } else if (p.equals("/v1.1/firebase/setToken") && m.equals("POST")) {
            JSONObject b = Json.obj(body(x));
            String t = b.optString("firebaseToken");
            if (t.isEmpty()) fail(x, 400, "No token");
            else {
                u.pushToken = t;
                ok(x, new JSONObject());
            }
        } else if (p.equals("/v1.1/logworker") && m.equals("GET")) {
            Map<String, String> q = Servers.query(x);
            // date_timestamp: a moment (in seconds) of the day asked for; the log of that whole (UTC) day is given
            long start = Json.num(q.get("startId")), day = Json.num(q.get("date_timestamp")) / 86_400 * 86_400_000L;
            String ids = h.getFirst("zbDeviceIds");
            JSONArray want = ids == null ? null : new JSONArray(ids);
            JSONArray content = new JSONArray();
            long next = start;
            for (Log l : logs) {
                if (l.seq <= start || !u.email.equals(owner(l.routerSid)) || content.length() >= 20) continue;
                if (want != null && !Json.contains(want, l.id)) continue;
                if (day > 0 && (l.time < day || l.time >= day + 86_400_000L)) continue;
                content.put(new JSONObject().put("id", l.id).put("type", l.type).put("status", l.status)
                        .put("createdTimestamp", l.time / 1000).put("routerSid", l.routerSid).put("name", l.name));
                next = l.seq;
            }
            ok(x, new JSONObject().put("count", content.length()).put("nextSearchId", next).put("content", content));
        } else fail(x, 404, "Not found");
    }

    private JSONObject iotJson(Iot i) throws Exception {
        Router r = Servers.devices.get(i.routerSid);
        Hub.Accessory a = r == null ? null : r.find(i.zb);
        JSONObject attr = new JSONObject();
        if (a != null)
            for (Map.Entry<String, String> e : a.attr.entrySet()) {
                String[] k = e.getKey().split("/");
                if (!attr.has(k[0])) attr.put(k[0], new JSONObject());
                attr.getJSONObject(k[0]).put(k[1], e.getValue());
            }
        return new JSONObject().put("id", i.id).put("name", i.name).put("email", i.email).put("zbDevice_id", i.zb)
                .put("model", i.model).put("manufacturer", i.manufacturer).put("cluster", i.cluster)
                .put("routersid", i.routerSid).put("attribute", attr);
    }

    // ---- helpers ----

    private String session(String utk) {
        if (utk == null) return null;
        String e = sessions.get(utk);
        return e != null ? e : sessions.get(raw(utk));
    }

    private static String raw(String utk) {
        try {
            return new String(Base64.getDecoder().decode(utk), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return utk;
        }
    }

    private static String[] basic(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String s = raw(auth.substring(6).trim());
        int i = s.indexOf(':');
        return i < 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
    }

    private String token() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte v : b) sb.append(String.format("%02x", v));
        return sb.toString();
    }

    static String path(HttpExchange x) {
        String p = x.getRequestURI().getPath();
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static void errors(HttpExchange x, int code, String field, String msg) throws Exception {
        send(x, code, new JSONObject().put("errors", new JSONObject().put(field, msg)).toString());
    }

    private static void ok(HttpExchange x, Object messages) throws Exception {
        send(x, 200, new JSONObject().put("status", "success").put("messages", messages).toString());
    }

    private static void fail(HttpExchange x, int code, String msg) throws Exception {
        send(x, code, new JSONObject().put("status", "fail").put("messages", msg).toString());
    }

    List<Log> logs() {
        return new ArrayList<>(logs);
    }
}
