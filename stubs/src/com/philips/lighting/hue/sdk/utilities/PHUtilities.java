// Stand-in for com.philips.lighting.hue.sdk.utilities.PHUtilities (Hue SDK, not served): the RGB <-> CIE 1931 xy
// conversion, written out: sRGB gamma, the wide-gamut D65 matrix, and fitting xy into the colour gamut of the lamp model.
package com.philips.lighting.hue.sdk.utilities;

import java.util.Arrays;
import java.util.List;

public class PHUtilities {
    private static final List<String> GAMUT_A = Arrays.asList("LLC001", "LLC005", "LLC006", "LLC007", "LLC010",
            "LLC011", "LLC012", "LLC013", "LLC014", "LST001");
    private static final List<String> GAMUT_B = Arrays.asList("LCT001", "LCT002", "LCT003", "LCT007", "LLM001");
    private static final List<String> GAMUT_C = Arrays.asList("LCT010", "LCT011", "LCT014", "LCT015", "LCT016",
            "LLC020", "LST002");

    /** Red, green and blue corners of the gamut of model (the whole xy triangle when the model is unknown). */
    private static float[][] gamut(String model) {
        if (model != null) {
            if (GAMUT_A.contains(model)) return new float[][]{{0.704f, 0.296f}, {0.2151f, 0.7106f}, {0.138f, 0.08f}};
            if (GAMUT_B.contains(model)) return new float[][]{{0.675f, 0.322f}, {0.4091f, 0.518f}, {0.167f, 0.04f}};
            if (GAMUT_C.contains(model)) return new float[][]{{0.692f, 0.308f}, {0.17f, 0.7f}, {0.153f, 0.048f}};
        }
        return new float[][]{{1.0f, 0.0f}, {0.0f, 1.0f}, {0.0f, 0.0f}};
    }

    private static float cross(float[] a, float[] b) {
        return a[0] * b[1] - a[1] * b[0];
    }

    private static boolean inGamut(float[] p, float[][] g) {
        float[] v1 = {g[1][0] - g[0][0], g[1][1] - g[0][1]};
        float[] v2 = {g[2][0] - g[0][0], g[2][1] - g[0][1]};
        float[] q = {p[0] - g[0][0], p[1] - g[0][1]};
        float s = cross(q, v2) / cross(v1, v2);
        float t = cross(v1, q) / cross(v1, v2);
        return s >= 0.0f && t >= 0.0f && s + t <= 1.0f;
    }

    private static float[] closestOnLine(float[] a, float[] b, float[] p) {
        float[] ap = {p[0] - a[0], p[1] - a[1]};
        float[] ab = {b[0] - a[0], b[1] - a[1]};
        float t = (ap[0] * ab[0] + ap[1] * ab[1]) / (ab[0] * ab[0] + ab[1] * ab[1]);
        t = Math.max(0.0f, Math.min(1.0f, t));
        return new float[]{a[0] + ab[0] * t, a[1] + ab[1] * t};
    }

    private static float distance(float[] a, float[] b) {
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    /** xy itself when the lamp can show it, else the nearest point on the edge of its gamut. */
    private static float[] fit(float[] xy, String model) {
        float[][] g = gamut(model);
        if (inGamut(xy, g)) return xy;
        float[] best = null;
        for (int i = 0; i < 3; i++) {
            float[] c = closestOnLine(g[i], g[(i + 1) % 3], xy);
            if (best == null || distance(c, xy) < distance(best, xy)) best = c;
        }
        return best;
    }

    private static float linear(float c) {
        return c > 0.04045f ? (float) Math.pow((c + 0.055f) / 1.055f, 2.4f) : c / 12.92f;
    }

    private static float gammaOf(float c) {
        return c <= 0.0031308f ? 12.92f * c : 1.055f * (float) Math.pow(c, 1.0f / 2.4f) - 0.055f;
    }

    /** The CIE xy point of the RGB colour rgb, as the lamp model can show it. Black gives {0, 0}. */
    public static float[] calculateXY(int rgb, String model) {
        float r = linear(((rgb >> 16) & 0xff) / 255.0f);
        float g = linear(((rgb >> 8) & 0xff) / 255.0f);
        float b = linear((rgb & 0xff) / 255.0f);
        float x = r * 0.664511f + g * 0.154324f + b * 0.162028f;
        float y = r * 0.283881f + g * 0.668433f + b * 0.047685f;
        float z = r * 0.000088f + g * 0.072310f + b * 0.986039f;
        float sum = x + y + z;
        if (sum == 0.0f) return new float[]{0.0f, 0.0f};
        return fit(new float[]{x / sum, y / sum}, model);
    }

    /** The opaque RGB colour of the CIE xy point (fitted into the gamut of the lamp model) at full brightness. */
    public static int colorFromXY(float[] points, String model) {
        float[] xy = fit(new float[]{points[0], points[1]}, model);
        if (xy[1] == 0.0f) return 0xff000000;
        float Y = 1.0f;
        float X = Y / xy[1] * xy[0];
        float Z = Y / xy[1] * (1.0f - xy[0] - xy[1]);
        float[] c = {
                X * 1.656492f - Y * 0.354851f - Z * 0.255038f,
                -X * 0.707196f + Y * 1.655397f + Z * 0.036152f,
                X * 0.051713f - Y * 0.121364f + Z * 1.011530f};
        int out = 0xff000000;
        for (int pass = 0; pass < 2; pass++) {
            float max = 0.0f;
            for (int i = 0; i < 3; i++) {
                c[i] = Math.max(0.0f, c[i]);
                max = Math.max(max, c[i]);
            }
            for (int i = 0; i < 3; i++) {
                if (max > 1.0f) c[i] /= max;
                if (pass == 0) c[i] = gammaOf(c[i]);
            }
        }
        for (int i = 0; i < 3; i++) out |= Math.round(c[i] * 255.0f) << (16 - 8 * i);
        return out;
    }
}
