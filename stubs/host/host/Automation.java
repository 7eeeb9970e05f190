// Stand-in for the automation (rules and scenes) service at automation.example. Requests carry
// "Token: Basic b64(email:password)" of a cloud account; replies are {"api_status":"true"|"false",
// "api_content":...}. Stores tasks (POST /time|/location|/event, PUT /updateTask, GET /alltask,
// PUT /switch, DELETE /deltask) and scenes (GET|POST|PUT|DELETE /scene, POST /scene/run) and runs
// them: time tasks by their UTC crontab (a clock, or tick()), event tasks when a hub's MQTT report
// matches ifTopic/ifMsg, location tasks on POST /location/client crossings. Running a task publishes
// its "single" topics and scenes to the broker and sends its notification to the account.
package host;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Automation implements Broker.Listener {
    static final class Task {
        long id, firedMinute = -1;
        String uuid, kind, name, email, routerSid, created, last = "";
        boolean on = true;
        int times;
        JSONObject trigger;
        JSONArray actions;
        Boolean inside;
    }

    static final class Scene {
        long id;
        String name, email, created;
        JSONArray topics;
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<Scene> scenes = new CopyOnWriteArrayList<>();
    private final Map<String, String> lastValue = new ConcurrentHashMap<>();
    private long nextId = 1;
    private ScheduledExecutorService clock;

    synchronized void clear() {
        tasks.clear();
        scenes.clear();
        lastValue.clear();
    }

    void startClock() {
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "automation-clock");
            t.setDaemon(true);
            return t;
        });
        clock.scheduleAtFixedRate(() -> tick(System.currentTimeMillis()), 5, 10, TimeUnit.SECONDS);
    }

    void stopClock() {
        if (clock != null) clock.shutdownNow();
    }

    /** Where the cloud last placed the account against its place rules (null before any report), for tests. */
    public Boolean inside(String email) {
        for (Task k : tasks)
            if (k.email.equals(email) && k.kind.equals("location") && k.inside != null) return k.inside;
        return null;
    }

    /** Runs the enabled time tasks due at the UTC minute of millis (each once per minute). */
    public void tick(long millis) {
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
        long minute = millis / 60_000;
        for (Task k : tasks)
            if (k.on && k.kind.equals("time") && k.firedMinute != minute && due(k.trigger.optString("crontab_of_UTC"), t)) {
                k.firedMinute = minute;
                run(k, k.uuid);
            }
    }

    /** The days of a crontab are 0 Monday to 6 Sunday, as the app numbers them (its repeatDays). */
    private static boolean due(String cron, ZonedDateTime t) {
        String[] f = cron.trim().split("\\s+");
        if (f.length < 4 || Json.num(f[0]) != t.getMinute() || Json.num(f[1]) != t.getHour()) return false;
        if (f.length < 5 || f[4].equals("*")) return true;
        for (String d : f[4].split(","))
            if (Json.num(d) == t.getDayOfWeek().getValue() - 1) return true;
        return false;
    }

    /** A hub report that changes a value and matches an enabled event task's ifTopic and ifMsg runs it. */
    @Override
    public void onMessage(String topic, String payload) {
        if (!topic.contains("/zigbee/event/")) return;
        JSONObject p = Json.obj(payload);
        if (!"success".equals(p.optString("status")) || p.optString("value").equals(lastValue.put(topic, p.optString("value")))) return;
        for (Task k : tasks) {
            if (!k.on || !k.kind.equals("event") || !topic.equals(k.trigger.optString("ifTopic"))) continue;
            JSONObject want = Json.obj(k.trigger.optString("ifMsg"));
            int v = Json.hex(p.optString("value")), w = Json.hex(want.optString("value"));
            boolean hit;
            switch (want.optString("comparison", "==")) {
                case "!=": hit = v != w; break;
                case ">": hit = v > w; break;
                case ">=": hit = v >= w; break;
                case "<": hit = v < w; break;
                case "<=": hit = v <= w; break;
                default: hit = v == w;
            }
            if (hit) clock.execute(() -> run(k, topic.split("/")[6]));
        }
    }

    private void run(Task k, String logId) {
        k.times++;
        k.last = Instant.now().toString();
        Servers.cloud.log(logId, "rule", "triggered", k.routerSid, k.name);
        for (int i = 0; i < k.actions.length(); i++) {
            JSONObject a = k.actions.optJSONObject(i);
            if (a == null) continue;
            switch (a.optString("tag")) {
                case "notification":
                    Servers.cloud.push(k.email, k.name, "Rule \"" + k.name + "\" was triggered");
                    break;
                case "single":
                    Servers.broker.publish(a.optString("topic"), a.optString("msg", "task action"));
                    break;
                case "scene":
                    Scene s = scene(k.email, a.optLong("sceneId"));
                    if (s != null) runScene(s);
                    break;
                default:
            }
        }
    }

    private static void runScene(Scene s) {
        for (int i = 0; i < s.topics.length(); i++) Servers.broker.publish(s.topics.optString(i), "android task action");
    }

    private Scene scene(String email, long id) {
        for (Scene s : scenes)
            if (s.id == id && s.email.equals(email)) return s;
        return null;
    }

    private Task task(String email, String uuid) {
        for (Task k : tasks)
            if (k.uuid.equalsIgnoreCase(uuid) && k.email.equals(email)) return k;
        return null;
    }

    // ---- web API ----

    void handle(HttpExchange x) throws Exception {
        String email = null, auth = x.getRequestHeaders().getFirst("Token");
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int i = s.indexOf(':');
                if (i > 0 && Servers.cloud.checkPassword(s.substring(0, i), s.substring(i + 1)))
                    email = Servers.cloud.user(s.substring(0, i)).email;
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (email == null) {
            reply(x, 401, "Unauthorized");
            return;
        }
        String m = x.getRequestMethod(), p = Cloud.path(x);
        JSONObject b = m.equals("GET") ? new JSONObject() : Json.obj(Servers.body(x));
        String route = m + " " + p;
        switch (route) {
            case "POST /time":
            case "POST /location":
            case "POST /event":
            case "PUT /updateTask": {
                Task k = route.startsWith("PUT") ? task(email, b.optString("task_uuid")) : new Task();
                String kind = route.startsWith("PUT") ? kindOf(b.optJSONObject("objTrigger")) : p.substring(1);
                String error = k == null ? "Unknown task" : check(email, kind, b);
                if (error != null) {
                    reply(x, 400, error);
                    return;
                }
                k.kind = kind;
                k.name = b.optString("objName");
                k.routerSid = b.optString("routerSid");
                k.trigger = b.getJSONObject("objTrigger");
                k.actions = b.getJSONArray("objAction");
                if (k.uuid == null) {
                    synchronized (this) {
                        k.id = nextId++;
                    }
                    k.uuid = UUID.randomUUID().toString();
                    k.email = email;
                    k.created = Instant.now().toString();
                    tasks.add(k);
                }
                reply(x, 200, new JSONObject().put("task_uuid", k.uuid).put("id", k.id));
                return;
            }
            case "GET /alltask": {
                JSONObject all = new JSONObject().put("event", new JSONArray()).put("location", new JSONArray()).put("time", new JSONArray());
                for (Task k : tasks)
                    if (k.email.equals(email)) all.getJSONArray(k.kind).put(taskJson(k));
                reply(x, 200, all);
                return;
            }
            case "PUT /switch":
            case "DELETE /deltask": {
                Task k = task(email, b.optString("task_uuid"));
                String on = b.optString("enable");
                if (k == null || (route.startsWith("PUT") && !on.equals("on") && !on.equals("off"))) {
                    reply(x, 404, "Unknown task");
                    return;
                }
                if (route.startsWith("PUT")) k.on = on.equals("on");
                else tasks.remove(k);
                reply(x, 200, new JSONObject().put("task_uuid", k.uuid));
                return;
            }
            case "GET /scene": {
                JSONArray list = new JSONArray();
                for (Scene s : scenes)
                    if (s.email.equals(email))
                        list.put(new JSONObject().put("id", s.id).put("email", s.email).put("sceneName", s.name)
                                .put("createdDate", s.created).put("doTopic", s.topics));
                reply(x, 200, list);
                return;
            }
            case "POST /scene":
            case "PUT /scene": {
                Scene s = route.startsWith("PUT") ? scene(email, b.optLong("sceneId", -1)) : new Scene();
                JSONArray topics = b.optJSONArray("action");
                if (s == null || b.optString("name").trim().isEmpty() || topics == null) {
                    reply(x, 400, s == null ? "Unknown scene" : "A scene needs a name and actions");
                    return;
                }
                s.name = b.optString("name");
                s.topics = topics;
                if (s.email == null) {
                    synchronized (this) {
                        s.id = nextId++;
                    }
                    s.email = email;
                    s.created = Instant.now().toString();
                    scenes.add(s);
                }
                reply(x, 200, new JSONObject().put("sceneId", s.id));
                return;
            }
            case "DELETE /scene":
            case "POST /scene/run": {
                Scene s = scene(email, Json.num(b.optString("sceneId")));
                if (s == null) reply(x, 404, "Unknown scene");
                else {
                    if (route.startsWith("DELETE")) scenes.remove(s);
                    else runScene(s);
                    reply(x, 200, new JSONObject().put("sceneId", s.id));
                }
                return;
            }
            case "POST /location/client": {
                double lat = Double.parseDouble(b.optString("client_latitude", "NaN")), lng = Double.parseDouble(b.optString("client_longitude", "NaN"));
                if (Double.isNaN(lat) || Double.isNaN(lng)) {
                    reply(x, 400, "No location");
                    return;
                }
                JSONArray out = new JSONArray();
                for (Task k : tasks) {
                    if (!k.email.equals(email) || !k.kind.equals("location") || !k.on) continue;
                    double dist = meters(lat, lng, k.trigger.optDouble("host_latitude"), k.trigger.optDouble("host_longitude"));
                    double limit = k.trigger.optDouble("alertDistance");
                    boolean inside = dist <= limit, in = k.trigger.optString("alertMode").equals("in");
                    boolean now = k.inside != null && k.inside != inside && inside == in;
                    k.inside = inside;
                    if (now) run(k, k.uuid);
                    out.put(new JSONObject().put("task_uuid", k.uuid).put("task_name", k.name).put("alertMode", in ? "in" : "out")
                            .put("alertDistance", String.valueOf((long) limit)).put("currentDiff", String.valueOf(Math.round(dist)))
                            .put("inTriggerScope", String.valueOf(inside)).put("nowTrigger", String.valueOf(now)));
                }
                reply(x, 200, out);
                return;
            }
            default:
                reply(x, 404, "Not found");
        }
    }

    private static String kindOf(JSONObject trigger) {
        if (trigger == null) return "";
        return trigger.has("ifTopic") ? "event" : trigger.has("crontab_of_UTC") ? "time" : trigger.has("host_latitude") ? "location" : "";
    }

    /** Why the task body b of kind cannot be stored, or null. */
    private String check(String email, String kind, JSONObject b) {
        JSONObject t = b.optJSONObject("objTrigger");
        JSONArray actions = b.optJSONArray("objAction");
        if (!email.equals(Servers.cloud.owner(b.optString("routerSid")))) return "Router not owned by this account";
        if (b.optString("objName").trim().isEmpty() || t == null || actions == null) return "Missing objName, objTrigger or objAction";
        if (!kind.equals(kindOf(t))) return "Trigger does not fit the task type";
        if (kind.equals("time")) {
            String[] f = t.optString("crontab_of_UTC").trim().split("\\s+");
            if (f.length < 4 || !f[0].matches("\\d+") || !f[1].matches("\\d+") || Json.num(f[0]) > 59 || Json.num(f[1]) > 23)
                return "Bad crontab_of_UTC";
        } else if (kind.equals("location")) {
            if (Double.isNaN(t.optDouble("host_latitude")) || Double.isNaN(t.optDouble("host_longitude"))
                    || !(t.optDouble("alertDistance") > 0) || !t.optString("alertMode").matches("in|out"))
                return "Bad location trigger";
        } else {
            JSONObject msg = t.optJSONObject("ifMsg");
            if (!t.optString("ifTopic").contains("/zigbee/event/") || msg == null || Json.hex(msg.optString("value")) < 0)
                return "Bad event trigger";
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            String tag = a == null ? "" : a.optString("tag");
            if (tag.equals("single") ? a.optString("topic").isEmpty()
                    : tag.equals("scene") ? scene(email, a.optLong("sceneId", -1)) == null : !tag.equals("notification"))
                return "Bad action " + i;
        }
        return null;
    }

    private JSONObject taskJson(Task k) throws Exception {
        JSONArray sceneIds = new JSONArray(), singles = new JSONArray();
        boolean notify = false;
        for (int i = 0; i < k.actions.length(); i++) {
            JSONObject a = k.actions.getJSONObject(i);
            if (a.optString("tag").equals("notification")) notify = true;
            else if (a.optString("tag").equals("single"))
                singles.put(new JSONObject().put("topic", a.optString("topic")).put("msg", a.optString("msg")));
            else {
                Scene s = scene(k.email, a.optLong("sceneId"));
                if (s != null) sceneIds.put(new JSONArray().put(new JSONObject().put("id", s.id).put("sceneName", s.name)));
            }
        }
        JSONObject o = new JSONObject().put("id", k.id).put("taskName", k.name).put("email", k.email).put("switch", k.on ? "on" : "off")
                .put("triggerTimes", k.times).put("lastTriggerDate", k.last).put("createdDate", k.created).put("routerSid", k.routerSid)
                .put("task_uuid", k.uuid).put("action", new JSONObject().put("notification", String.valueOf(notify))
                        .put("sceneId", sceneIds).put("single", singles));
        JSONObject t = k.trigger;
        if (k.kind.equals("event")) return o.put("ifTopic", t.optString("ifTopic")).put("ifMsg", t.optJSONObject("ifMsg").toString());
        if (k.kind.equals("location"))
            return o.put("hostName", t.optString("hostName")).put("host_latitude", t.optDouble("host_latitude"))
                    .put("host_longitude", t.optDouble("host_longitude")).put("alertDistance", t.optDouble("alertDistance"))
                    .put("alertMode", t.optString("alertMode"));
        String cron = t.optString("crontab_of_UTC");
        ZonedDateTime next = ZonedDateTime.now(ZoneOffset.UTC).withSecond(0).withNano(0);
        for (int i = 0; i < 8 * 24 * 60 && !due(cron, next = next.plusMinutes(1)); i++) ;
        return o.put("crontab_of_UTC", cron).put("nextRunDate", next.toInstant().toString());
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6_371_000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static void reply(HttpExchange x, int code, Object content) throws Exception {
        Servers.send(x, code, new JSONObject().put("api_status", code == 200 ? "true" : "false").put("api_content", content).toString());
    }
}
