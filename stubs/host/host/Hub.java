// Stand-in for the IoT hubs' MQTT side and their Zigbee accessories. Each hub (a Router with hub=true)
// takes the app's commands under <prefix>/<sid>/zigbee/{cmd,pair}/... and <prefix>/<sid>/ir/cmd/...
// and publishes what a hub reports: zigbee/event/<dev>/<cluster>/<attribute> {"status","value"},
// zigbee/pair/listed, zigbee/pairevent/{new/<dev>,reset,unpaired}, ir/event/{listed,getname,learned,
// saved}. Accessories keep their attribute state; infrared channels 0x00-0x09 learn from
// Servers.pressRemote and record what they send in Router.irSent. Each Zigbee command acted on prints
// "-- <hub> <zbId> <cluster> <command> <value>".
package host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes broker messages to simulated hubs: onMessage accepts only topics that start with "/",
 * have at least seven segments and whose fourth segment names a known, online hub, then hands
 * zigbee cmd, zigbee pair and ir cmd topics to command, pair and ir, which change Accessory or
 * Router state and answer through Servers.broker. Exceptions from those handlers are printed, not
 * passed back to the broker. A learn request runs on a daemon thread, and the learning map lets
 * only the newest request per hub keep its polled code; an older request hands any code it got
 * back to Servers.pressRemote.
 */
public final class Hub implements Broker.Listener {
    /** A simulated Zigbee accessory. attr keys are "<cluster>/<attribute>", values "0x.." text. */
    public static final class Accessory {
        public final String zb, manufacture, model, name;
        public final String[] clusters;
        public final Map<String, String> attr = new ConcurrentHashMap<>();

        Accessory(String zb, String manufacture, String model, String name, String... clusters) {
            this.zb = zb;
            this.manufacture = manufacture;
            this.model = model;
            this.name = name;
            this.clusters = clusters;
        }

        boolean has(String cluster) {
            for (String c : clusters)
                if (c.equals(cluster)) return true;
            return false;
        }
    }

    private static final AtomicInteger serial = new AtomicInteger(0x1a01);

    /** A new accessory of a kind: lamp, tunable, door, motion, outlet, leak, siren, climate. */
    public static Accessory kind(String kind) {
        String zb = String.format("00124b00%08x", serial.getAndIncrement());
        Accessory a;
        switch (kind) {
            case "lamp": a = new Accessory(zb, "Lighting Co", "LCT007", "Colour lamp", "0x0006", "0x0008", "0x0300"); break;
            case "tunable": a = new Accessory(zb, "Lighting Co", "LIGHTIFY A19 Tunable White", "White lamp", "0x0006", "0x0008", "0x0300"); break;
            case "door": a = new Accessory(zb, "Sensor Co", "DW_SENSOR", "Door sensor", "0x0500", "0x0001"); break;
            case "motion": a = new Accessory(zb, "Sensor Co", "MOTION_SENSOR", "Motion sensor", "0x0500", "0x0001"); break;
            case "outlet": a = new Accessory(zb, "Plug Co", "PSMP5_00.00.03.11TC", "Smart plug", "0x0006"); break;
            case "leak": a = new Accessory(zb, "Sensor Co", "SZ-WTD02N_SF", "Water sensor", "0x0500", "0x0001"); break;
            case "siren": a = new Accessory(zb, "Alarm Co", "BX_00.00.02.02TC", "Siren", "0x0502", "0x0500"); break;
            case "climate": a = new Accessory(zb, "Sensor Co", "HT_SENSOR", "Climate sensor", "0x0402", "0x0405", "0x0001"); break;
            default: throw new IllegalArgumentException(kind);
        }
        if (a.has("0x0006")) a.attr.put("0x0006/0x0000", "0x00");
        if (a.has("0x0008")) a.attr.put("0x0008/0x0000", "0xFE");
        if (a.has("0x0300")) {
            a.attr.put("0x0300/0x0003", "0x5000");
            a.attr.put("0x0300/0x0004", "0x5000");
            a.attr.put("0x0300/0x0007", "0x00FA");
        }
        if (a.has("0x0500")) a.attr.put("0x0500/0x0002", a.model.equals("DW_SENSOR") ? "0x0000" : "0x0030"); // the door: 0x0000 closed, 0x0001 open
        if (a.has("0x0001")) a.attr.put("0x0001/0x0020", "0x1E");
        if (a.has("0x0402")) a.attr.put("0x0402/0x0000", "0x0960");
        if (a.has("0x0405")) a.attr.put("0x0405/0x0000", "0x1194");
        if (a.has("0x0502")) a.attr.put("0x0502/0x0000", "0x000000");
        return a;
    }

    private final Map<String, Object> learning = new ConcurrentHashMap<>();

    @Override
    public void onMessage(String topic, String payload) {
        String[] s = topic.split("/");
        if (s.length < 7 || !s[0].isEmpty()) return;
        Router d = Servers.devices.get(s[3]);
        if (d == null || !d.hub || !d.online) return;
        String base = "/" + s[1] + "/" + s[2] + "/" + s[3] + "/";
        try {
            if (s[4].equals("zigbee") && s[5].equals("cmd") && s.length >= 9) command(d, base, s);
            else if (s[4].equals("zigbee") && s[5].equals("pair")) pair(d, base, s);
            else if (s[4].equals("ir") && s[5].equals("cmd")) ir(d, base, s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void publish(String topic, JSONObject body) {
        Servers.broker.publish(topic, body.toString());
    }

    private static void report(Router d, String base, Accessory a, String key) throws Exception {
        String v = a.attr.get(key);
        JSONObject body = v == null ? new JSONObject().put("status", "failure") : new JSONObject().put("status", "success").put("value", v);
        publish(base + "zigbee/event/" + a.zb + "/" + key, body);
    }

    private void command(Router d, String base, String[] s) throws Exception {
        Accessory a = d.find(s[6]);
        if (a == null) return;
        String cl = s[7];
        if (!a.has(cl)) {
            publish(base + "zigbee/event/" + a.zb + "/" + cl + "/" + s[8], new JSONObject().put("status", "failure"));
            return;
        }
        if (s.length == 9) {
            report(d, base, a, cl + "/" + s[8]);
            return;
        }
        String arg = s[9].length() > 2 ? s[9].substring(2) : "";
        switch (cl + "/" + s[8]) {
            case "0x0006/0x01":
            case "0x0006/0x00":
                a.attr.put("0x0006/0x0000", s[8]);
                report(d, base, a, "0x0006/0x0000");
                break;
            case "0x0008/0x00":
                a.attr.put("0x0008/0x0000", String.format("0x%02X", Integer.parseInt(arg.substring(0, 2), 16)));
                report(d, base, a, "0x0008/0x0000");
                break;
            case "0x0300/0x0A":
                a.attr.put("0x0300/0x0007", String.format("0x%04X", Integer.parseInt(arg.substring(0, 4), 16)));
                report(d, base, a, "0x0300/0x0007");
                break;
            case "0x0300/0x07":
                a.attr.put("0x0300/0x0003", String.format("0x%04X", Integer.parseInt(arg.substring(0, 4), 16)));
                a.attr.put("0x0300/0x0004", String.format("0x%04X", Integer.parseInt(arg.substring(4, 8), 16)));
                report(d, base, a, "0x0300/0x0003");
                report(d, base, a, "0x0300/0x0004");
                break;
            case "0x0502/0x00":
                a.attr.put("0x0502/0x0000", "0x" + arg.toUpperCase());
                break;
            default:
                publish(base + "zigbee/event/" + a.zb + "/" + cl + "/" + s[8], new JSONObject().put("status", "failure"));
                return;
        }
        System.out.println("-- " + d.sid + " " + a.zb + " " + cl + " " + s[8] + " " + s[9]);
    }

    private void pair(Router d, String base, String[] s) throws Exception {
        switch (s[6]) {
            case "list": {
                JSONArray ids = new JSONArray();
                for (Accessory a : d.paired)
                    ids.put(new JSONObject().put(a.zb, new JSONObject().put("name", a.name).put("brand", a.manufacture).put("model", a.model)));
                // start counts from 1: the app takes a page as the last when total < start + entries
                publish(base + "zigbee/pair/listed", new JSONObject().put("total", ids.length()).put("start", 1).put("deviceid", ids));
                break;
            }
            case "enable":
                // the hub looks for a minute and takes the first accessory it finds (one per pairing)
                d.pairingUntil = System.currentTimeMillis() + 60_000;
                if (!d.nearby.isEmpty()) join(d, d.nearby.get(0));
                break;
            case "reset":
                publish(base + "zigbee/pairevent/reset", new JSONObject().put("status", "success"));
                break;
            case "unpair":
                if (s.length < 8) return;
                Accessory a = d.find(s[7]);
                if (a != null) {
                    d.paired.remove(a);
                    d.nearby.add(a);
                }
                publish(base + "zigbee/pairevent/unpaired", new JSONObject().put("status", a != null ? "success" : "failure").put("deviceid", s[7]));
                break;
            default:
        }
    }

    void join(Router d, Accessory a) {
        String prefix = Servers.broker.prefix;
        if (prefix == null) return;
        d.pairingUntil = 0;
        d.pair(a);
        try {
            JSONArray cl = new JSONArray();
            for (String c : a.clusters) cl.put(c);
            publish(prefix + "/" + d.sid + "/zigbee/pairevent/new/" + a.zb,
                    new JSONObject().put("manufacture", a.manufacture).put("model", a.model).put("name", a.name).put("cluster", cl));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ir(Router d, String base, String[] s) throws Exception {
        String op = s[6];
        if (op.equals("list")) {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < 10; i++)
                if (d.slots[i].code != null) ids.put(String.format("0x%02X", i));
            publish(base + "ir/event/listed", new JSONObject().put("total", ids.length()).put("channelid", ids));
            return;
        }
        if (s.length < 8) return;
        if (op.equals("send")) {
            d.emit(s[7]);
            return;
        }
        int ch = Json.hex(s[7]);
        if (ch < 0 || ch > 9) return;
        Router.Slot slot = d.slots[ch];
        switch (op) {
            case "getname":
                publish(base + "ir/event/getname", slot.code == null ? new JSONObject().put("status", "failure")
                        : new JSONObject().put("status", "success").put("name", slot.name == null ? "" : slot.name));
                break;
            case "learn": {
                Object mine = new Object();
                learning.put(d.sid, mine);
                Thread t = new Thread(() -> {
                    String code = Servers.poll(30);
                    if (learning.get(d.sid) != mine) {
                        if (code != null) Servers.pressRemote(code);
                        return;
                    }
                    learning.remove(d.sid);
                    slot.pending = code;
                    try {
                        publish(base + "ir/event/learned", new JSONObject().put("status", code != null ? "success" : "failure"));
                    } catch (Exception ignored) {
                    }
                });
                t.setDaemon(true);
                t.start();
                break;
            }
            case "save":
                if (slot.pending != null) slot.code = slot.pending;
                slot.pending = null;
                publish(base + "ir/event/saved", new JSONObject().put("status", slot.code != null ? "success" : "failure").put("channelid", s[7]));
                break;
            case "setname":
                if (s.length > 8) slot.name = s[8];
                break;
            case "test": {
                String c = slot.pending != null ? slot.pending : slot.code;
                if (c != null) d.emit(c);
                break;
            }
            case "fire":
                if (slot.code != null) d.emit(slot.code);
                break;
            case "clear":
                slot.pending = slot.code = slot.name = null;
                break;
            default:
        }
    }

    // ---- what tests and the phone stand-in do to the accessories ----

    /** A sensor of hub sid reports a new zone status (e.g. door open "0x0001", closed "0x0000"). */
    public static void sense(String sid, String zb, String cluster, String attribute, String value) {
        Router d = Servers.devices.get(sid);
        Accessory a = d == null ? null : d.find(zb);
        String prefix = Servers.broker.prefix;
        if (a == null || prefix == null) throw new IllegalStateException("no such accessory, or the app has not subscribed yet");
        a.attr.put(cluster + "/" + attribute, value);
        try {
            report(d, prefix + "/" + sid + "/", a, cluster + "/" + attribute);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
