/*
 * Stand-in for the IR database web API (http://api.irservice.example/remote/v4/*.php) that
 * WebAPIUrl, BomWebAPI(S) and IRXMLManage call. It answers from stubs/host/irdb.xml: JSON
 * {status, data}, remote and format XML as Base64 in data. A request without api_key is refused
 * with HTTP 403; an unknown type, brand or model gives status false.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IrWebApi {
    private final List<IrCode.El> db;

    public IrWebApi(String dataFile) {
        db = IrCode.parse(IrCode.read(dataFile));
    }

    /** Serves the API under /remote/ on 127.0.0.1:port. */
    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        register(server);
        server.start();
        return server;
    }

    /** Adds the API under /remote/ to a server another stand-in already runs. */
    public static void register(HttpServer server) {
        IrWebApi api = new IrWebApi(new File("stubs/host/irdb.xml").getAbsolutePath());
        server.createContext("/remote/", api::handle);
    }

    List<IrCode.El> all(String name, String type) {
        List<IrCode.El> r = new ArrayList<>();
        for (IrCode.El e : db)
            if (e.name.equals(name) && (type == null || type.equals(e.get("type", null))))
                r.add(e);
        return r;
    }

    static String lang(IrCode.El e, String lang) {
        return e.get(lang, e.get("en", ""));
    }

    /** A remote or AC element with its keys, as one XML document (AC remotes get their format). */
    String xml(IrCode.El remote, List<String> onlyKeys) {
        StringBuilder sb = new StringBuilder(tag(remote, false));
        if (remote.name.equals("ac"))
            for (IrCode.El f : all("format", null))
                if (f.get("id", "").equals(remote.get("format", null)))
                    sb.append(tag(f, true));
        int i = db.indexOf(remote) + 1;
        for (; i < db.size() && db.get(i).name.equals("key"); i++)
            if (onlyKeys == null || onlyKeys.contains(db.get(i).get("id", "")))
                sb.append(tag(db.get(i), true));
        return sb.append("</").append(remote.name).append(">").toString();
    }

    static String tag(IrCode.El e, boolean empty) {
        StringBuilder sb = new StringBuilder("<").append(e.name);
        for (Map.Entry<String, String> a : e.a.entrySet())
            sb.append(' ').append(a.getKey()).append("=\"").append(a.getValue()).append('"');
        return sb.append(empty ? "/>" : ">").toString();
    }

    List<IrCode.El> remotes(String type, String brand) {
        List<IrCode.El> r = new ArrayList<>();
        for (IrCode.El e : db)
            if ((e.name.equals("remote") || e.name.equals("ac")) && e.get("type", "").equals(type)
                    && e.get("brand", "").equals(brand))
                r.add(e);
        return r;
    }

    /** The remote set of a brand: <remotes brand="..."> with each remote (keys limited when given). */
    Object remoteSet(String type, String brand, List<String> keys) {
        List<IrCode.El> list = remotes(type, brand);
        if (list.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder("<remotes brand=\"" + list.get(0).get("maker", "") + "\">");
        for (IrCode.El e : list)
            sb.append(xml(e, keys));
        return b64(sb.append("</remotes>").toString());
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    void handle(HttpExchange ex) {
        try {
            String page = ex.getRequestURI().getPath();
            page = page.substring(page.lastIndexOf('/') + 1);
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                for (String p : query.split("&"))
                    if (p.contains("="))
                        q.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
            JSONObject body = new JSONObject();
            if (ex.getRequestMethod().equals("POST"))
                body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String key = q.containsKey("api_key") ? q.get("api_key") : body.optString("api_key");
            if (key.isEmpty()) {
                reply(ex, 403, new JSONObject().put("status", false).put("data", "api_key required"));
                return;
            }
            Object data = answer(page, q, body);
            if (data == null)
                reply(ex, 200, new JSONObject().put("status", false).put("data", "not found"));
            else
                reply(ex, 200, new JSONObject().put("status", true).put("data", data));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, new JSONObject().put("status", false));
            } catch (Exception ignored) {
            }
        }
    }

    /** The data of a page, or null for status false. */
    Object answer(String page, Map<String, String> q, JSONObject body) throws Exception {
        String type = q.get("type"), brand = q.get("brand"), lang = q.getOrDefault("lang", "en");
        JSONArray arr = new JSONArray();
        switch (page) {
        case "getTypeList.php":
            for (IrCode.El t : all("type", null))
                arr.put(new JSONObject().put("md_type_id", t.get("id", "")).put("md_name", lang(t, lang))
                        .put("md_name_en", t.get("en", "")));
            return arr;
        case "getBrandList.php": {
            List<IrCode.El> brands = all("brand", type);
            if (brands.isEmpty())
                return null;
            if (q.containsKey("weighting"))
                brands.sort((a, b) -> Integer.parseInt(b.get("weight", "0")) - Integer.parseInt(a.get("weight", "0")));
            int s = Integer.parseInt(q.getOrDefault("s", "0")), num = Integer.parseInt(q.getOrDefault("num", "1000"));
            for (IrCode.El b : brands)
                if ((brand == null || (lang(b, lang) + b.get("en", "")).toLowerCase().contains(brand.toLowerCase()))
                        && s-- <= 0 && arr.length() < num)
                    arr.put(new JSONObject().put("BRAND_ID", b.get("id", "")).put("BRAND", lang(b, lang))
                            .put("BRAND_EN", b.get("en", "")));
            return arr;
        }
        case "getRemoteModelList.php":
            for (IrCode.El r : remotes(type, brand))
                arr.put(new JSONObject().put("MODEL", r.get("id", "")).put("MACHINE_MODEL", r.get("models", ""))
                        .put("CONUTRY", r.get("country", "")).put("RELEASE_TIME", r.get("release", "")));
            return arr.length() == 0 ? null : arr;
        case "getButtonList.php":
            for (IrCode.El b : all("button", type))
                arr.put(new JSONObject().put("button_type", b.get("type", "")).put("button_key", b.get("key", ""))
                        .put("button_name", lang(b, lang)));
            return arr.length() == 0 ? null : arr;
        case "getCombineXML_key.php":
            for (IrCode.El p : all("picker", null))
                arr.put(new JSONObject().put("type", p.get("type", "")).put("button_key",
                        new JSONArray(p.get("keys", "").split(","))));
            return arr;
        case "search.php":
            return search(q.getOrDefault("skey", "").toLowerCase(), lang);
        case "getIRFormatXMLList.php":
            for (IrCode.El f : all("format", null))
                if (f.get("ac", "0").equals(q.get("ac")))
                    arr.put(new JSONObject().put("ir_format", f.get("id", "")).put("xmlcontent", b64(tag(f, true))));
            return arr;
        case "getIRFormatXML.php":
            for (IrCode.El f : all("format", null))
                if (f.get("id", "").equals(q.get("irformat")))
                    return b64(tag(f, true));
            return null;
        case "getRemoteXML.php":
            for (IrCode.El r : remotes(type, brand))
                if (r.get("id", "").equals(q.get("remote_model")))
                    return b64(xml(r, null));
            return null;
        case "getCombineXML_new.php":
        case "getCombineXML_B.php":
        case "getCombineXML_S.php":
            return remoteSet(type, brand, null);
        case "getCombineXML_dynamic.php": {
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < body.getJSONArray("button_key").length(); i++)
                keys.add(body.getJSONArray("button_key").getString(i));
            return remoteSet(body.get("type").toString(), body.get("brand").toString(), keys);
        }
        case "getMatchRemote.php":
            return matchRemote(body.getJSONArray("search_data"));
        case "getMatchRemoteAC.php":
            for (IrCode.El r : db)
                if (r.name.equals("ac") && body.toString().contains("\"" + r.get("format", "") + "\""))
                    arr.put(match(r));
            return arr;
        }
        return null;
    }

    static JSONObject match(IrCode.El r) throws Exception {
        return new JSONObject().put("remote_type_id", r.get("type", "")).put("remote_make_id", r.get("brand", ""))
                .put("remote_id", r.get("id", "")).put("remote_name", r.get("id", ""));
    }

    /** Remotes having a key of the format and codes searched for. */
    JSONArray matchRemote(JSONArray search) throws Exception {
        JSONArray arr = new JSONArray();
        for (IrCode.El r : db) {
            if (!r.name.equals("remote"))
                continue;
            IrCode.Remote remote = IrCode.remotes(xml(r, null)).get(0);
            boolean found = false;
            for (int i = 0; i < search.length() && !found; i++) {
                JSONObject s = search.getJSONObject(i);
                for (IrCode.Key k : remote.keys)
                    found |= k.format.equalsIgnoreCase(s.getString("irformat"))
                            && k.custom == IrCode.num(s.getString("customer_code").toLowerCase())
                            && k.code == IrCode.num(s.getString("button_key_code").toLowerCase());
            }
            if (found)
                arr.put(match(r));
        }
        return arr;
    }

    /** Type, brand and button whose name appears in the spoken text; false for each not found. */
    JSONObject search(String skey, String lang) throws Exception {
        JSONObject r = new JSONObject().put("type", false).put("brand", false).put("button", false);
        for (IrCode.El t : all("type", null))
            if (skey.contains(t.get("en", "").toLowerCase()) || skey.contains(lang(t, lang)))
                r.put("type", new JSONObject().put("md_type_id", t.get("id", "")).put("md_name", lang(t, lang))
                        .put("md_name_en", t.get("en", "")));
        for (IrCode.El b : all("brand", null))
            if (!(r.get("brand") instanceof JSONObject) && (skey.contains(b.get("en", "").toLowerCase()) || skey.contains(lang(b, lang))))
                r.put("brand", new JSONObject().put("make_id", b.get("id", "")).put("make_name", lang(b, lang))
                        .put("make_name_en", b.get("en", "")).put("make_type_id", b.get("type", "")));
        for (IrCode.El k : all("button", null))
            if (!(r.get("button") instanceof JSONObject) && (skey.contains(k.get("en", "").toLowerCase()) || skey.contains(lang(k, lang))))
                r.put("button", new JSONObject().put("button_key", k.get("key", "")).put("button_name", lang(k, lang))
                        .put("button_name_en", k.get("en", "")));
        return r;
    }

    static void reply(HttpExchange ex, int code, JSONObject json) throws Exception {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
