// Small JSON and number helpers for the stand-in servers in this package (not a stand-in itself).
package host;

import org.json.JSONArray;
import org.json.JSONObject;

final class Json {
    private Json() {
    }

    /** The object in s, or an empty one when s is not a JSON object (the checks then reject it). */
    static JSONObject obj(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static boolean contains(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++)
            if (a.optString(i).equals(v)) return true;
        return false;
    }

    /** "0x1F" -> 31; anything else -> -1. */
    static int hex(String s) {
        try {
            return Integer.parseInt(s.trim().substring(2), 16);
        } catch (Exception e) {
            return -1;
        }
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
