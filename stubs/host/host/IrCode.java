/*
 * Stand-in for the data side of the native IR engine (libIR_JNI): reads the plain IR XML described
 * in stubs/host/IR-XML.md, makes IR frames from key codes and AC state, and decodes learned waves.
 * The Robolectric shadows of com.pridaza.remote_nat hand their work to this class.
 */
package host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IrCode {

    /** One XML element: its name and attributes (the format has no text content). */
    public static class El {
        public String name;
        public Map<String, String> a = new LinkedHashMap<>();

        public String get(String key, String def) {
            return a.containsKey(key) ? a.get(key) : def;
        }
    }

    private static final Pattern TAG = Pattern.compile("<([A-Za-z]+)([^>]*?)/?>");
    private static final Pattern ATTR = Pattern.compile("([A-Za-z]+)\\s*=\\s*\"([^\"]*)\"");

    /** The elements in document order; null when the text holds none. */
    public static List<El> parse(String xml) {
        List<El> list = new ArrayList<>();
        Matcher m = TAG.matcher(xml == null ? "" : xml);
        while (m.find()) {
            El e = new El();
            e.name = m.group(1);
            Matcher am = ATTR.matcher(m.group(2));
            while (am.find())
                e.a.put(am.group(1), am.group(2));
            list.add(e);
        }
        return list.isEmpty() ? null : list;
    }

    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static int[] ints(String csv) {
        if (csv == null || csv.isEmpty())
            return new int[0];
        String[] p = csv.split(",");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++)
            r[i] = Integer.parseInt(p[i].trim());
        return r;
    }

    static long num(String s) {
        s = s.trim();
        return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
    }

    /** An IR format: carrier, header, bit timings (LSB first), stop mark and gap. */
    public static class Format {
        public String id;
        public int freq, mark, zero, one, gap, customBits, codeBits;
        public int[] header, repeat, release;
        public boolean ac;

        public static Format of(El e) {
            Format f = new Format();
            f.id = e.get("id", null);
            f.freq = Integer.parseInt(e.get("freq", "38000"));
            f.header = ints(e.get("header", ""));
            f.mark = Integer.parseInt(e.get("mark", "560"));
            f.zero = Integer.parseInt(e.get("zero", "560"));
            f.one = Integer.parseInt(e.get("one", "1690"));
            f.gap = Integer.parseInt(e.get("gap", "20000"));
            f.customBits = Integer.parseInt(e.get("custom", "0"));
            f.codeBits = Integer.parseInt(e.get("code", "0"));
            f.repeat = ints(e.get("repeat", ""));
            f.release = ints(e.get("release", ""));
            f.ac = "1".equals(e.get("ac", "0"));
            return f;
        }

        /** The first format element of a document, or null. */
        public static Format load(String xml) {
            List<El> els = parse(xml);
            if (els != null)
                for (El e : els)
                    if (e.name.equals("format"))
                        return of(e);
            return null;
        }

        /** Header, then each value's bits LSB first as mark + zero/one space, then stop mark and gap. */
        public int[] frame(long[] values, int[] widths) {
            List<Integer> w = new ArrayList<>();
            for (int h : header)
                w.add(h);
            for (int i = 0; i < values.length; i++)
                for (int b = 0; b < widths[i]; b++) {
                    w.add(mark);
                    w.add(((values[i] >> b) & 1) != 0 ? one : zero);
                }
            w.add(mark);
            w.add(gap);
            int[] r = new int[w.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = w.get(i);
            return r;
        }

        static boolean near(int v, int nominal) {
            return Math.abs(v - nominal) <= nominal / 4 + 40;
        }

        /** Reads nbits bits of a wave (µs) made by frame; null when header or bits don't fit. */
        public Long decode(int[] us, int nbits) {
            if (us.length < header.length + 2 * nbits + 1)
                return null;
            for (int i = 0; i < header.length; i++)
                if (!near(us[i], header[i]))
                    return null;
            long v = 0;
            for (int b = 0; b < nbits; b++) {
                int m = us[header.length + 2 * b], s = us[header.length + 2 * b + 1];
                if (!near(m, mark))
                    return null;
                if (near(s, one) && !near(s, zero))
                    v |= 1L << b;
                else if (!near(s, zero))
                    return null;
            }
            return v;
        }
    }

    /** A TV key: its format and codes. */
    public static class Key {
        public String id, format;
        public long custom, code;
    }

    /** A TV remote: id, maker, machine models and keys. */
    public static class Remote {
        public String id, maker;
        public String[] models;
        public List<Key> keys = new ArrayList<>();

        public Key key(String id) {
            for (Key k : keys)
                if (k.id.equals(id))
                    return k;
            return null;
        }

        public String[] formatIds() {
            List<String> ids = new ArrayList<>();
            for (Key k : keys)
                if (!ids.contains(k.format))
                    ids.add(k.format);
            return ids.toArray(new String[0]);
        }
    }

    /** The remotes of a document (one remote, or a remote set); null when it holds none. */
    public static List<Remote> remotes(String xml) {
        List<El> els = parse(xml);
        if (els == null)
            return null;
        List<Remote> list = new ArrayList<>();
        for (El e : els) {
            if (e.name.equals("remote")) {
                Remote r = new Remote();
                r.id = e.get("id", "");
                r.maker = e.get("maker", "");
                r.models = e.get("models", "").split(",");
                list.add(r);
            } else if (e.name.equals("key") && !list.isEmpty()) {
                Key k = new Key();
                k.id = e.get("id", "");
                k.format = e.get("format", "");
                k.custom = num(e.get("custom", "0"));
                k.code = num(e.get("code", "0"));
                list.get(list.size() - 1).keys.add(k);
            }
        }
        return list.isEmpty() ? null : list;
    }

    /** Brand name of a remote set document (the brand attribute of its root). */
    public static String brand(String xml) {
        List<El> els = parse(xml);
        return els == null ? null : els.get(0).get("brand", null);
    }

    /** Learned data as IRReader passes it: frequency u16 LE, then durations in 4 µs units u16 LE. */
    public static int[] learnedWave(byte[] raw) {
        int[] us = new int[Math.max(0, (raw.length - 2) / 2)];
        for (int i = 0; i < us.length; i++)
            us[i] = ((raw[2 + 2 * i] & 0xff) | ((raw[3 + 2 * i] & 0xff) << 8)) * 4;
        return us;
    }

    public static int learnedFrequency(byte[] raw) {
        return raw.length < 2 ? 0 : (raw[0] & 0xff) | ((raw[1] & 0xff) << 8);
    }
}
