/*
 * Stores the rules, settings, pause end time and keyed JSON objects as strings in one private
 * SharedPreferences file, and keeps the notification history as a JSON array in a file under the
 * app's files directory. Readers parse on each call and fall back to an empty array or object when
 * the stored text is missing or malformed. The history is loaded once into a static array that all
 * history methods then share. afegeix(), marca() and esborraHistorial() change it under the class
 * lock and rewrite the whole file after a change.
 */
package cat.xoriguer.notificacions;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Magatzem local: regles, ajustos, pausa i historial. */
public final class Magatzem {
    private static final String PREFS = "xoriguer_notificacions";
    /**
     * Upper bound on the number of history entries; afegeix() drops the oldest beyond it.
     */
    private static final int MAX_HISTORIAL = 1000;
    /**
     * Lazy cache of the history file: null until historial() first runs, then the array that the
     * other history methods edit.
     */
    private static JSONArray historial;

    private Magatzem() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Regles desades. */
    public static JSONArray regles(Context ctx) {
        try { return new JSONArray(prefs(ctx).getString("regles", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    public static JSONObject ajustos(Context ctx) {
        JSONObject a;
        try { a = new JSONObject(prefs(ctx).getString("ajustos", "{}")); }
        catch (Exception e) { a = new JSONObject(); }
        try {
            // Missing keys get defaults in the returned object only; nothing is written back until
            // desa() is called with it.
            if (!a.has("control")) a.put("control", false);
            if (!a.has("desfer")) a.put("desfer", true);
            if (!a.has("segonsDesfer")) a.put("segonsDesfer", 10);
            if (!a.has("historial")) a.put("historial", true);
            if (!a.has("diesHistorial")) a.put("diesHistorial", 14);
            if (!a.has("refredaGlobal")) a.put("refredaGlobal", 0);
        } catch (Exception ignore) {}
        return a;
    }

    /** Desa les regles i els ajustos que no siguin null. */
    public static void desa(Context ctx, JSONArray regles, JSONObject ajustos) {
        // apply() writes asynchronously, and a null argument leaves that stored value untouched.
        SharedPreferences.Editor e = prefs(ctx).edit();
        if (regles != null) e.putString("regles", regles.toString());
        if (ajustos != null) e.putString("ajustos", ajustos.toString());
        e.apply();
    }

    static JSONObject objecte(Context ctx, String clau) {
        try { return new JSONObject(prefs(ctx).getString(clau, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static void desaObjecte(Context ctx, String clau, JSONObject o) {
        prefs(ctx).edit().putString(clau, o.toString()).apply();
    }

    /**
     * Returns 0 when no pause was ever stored, which enPausa() reads as not paused because it lies
     * in the past.
     */
    static long pausaFins(Context ctx) { return prefs(ctx).getLong("pausaFins", 0); }

    static boolean enPausa(Context ctx) { return pausaFins(ctx) > System.currentTimeMillis(); }

    static void desaPausa(Context ctx, long fins) {
        prefs(ctx).edit().putLong("pausaFins", fins).apply();
    }

    static File fitxer(Context ctx) { return new File(ctx.getFilesDir(), "historial.json"); }

    /** Historial en memòria, carregat del fitxer la primera vegada. */
    public static synchronized JSONArray historial(Context ctx) {
        if (historial == null) {
            try {
                File f = fitxer(ctx);
                if (f.exists()) {
                    byte[] b = new byte[(int) f.length()];
                    try (FileInputStream fis = new FileInputStream(f)) {
                        int n = 0;
                        // Reads in a loop because read() may return fewer bytes than asked, and
                        // stops at end of stream.
                        while (n < b.length) {
                            int r = fis.read(b, n, b.length - n);
                            if (r < 0) break;
                            n += r;
                        }
                    }
                    // Any read or parse error leaves historial null, so it becomes an empty array,
                    // and the next save overwrites the file.
                    historial = new JSONArray(new String(b, StandardCharsets.UTF_8));
                }
            } catch (Exception e) { /* historial nou */ }
            if (historial == null) historial = new JSONArray();
        }
        return historial;
    }

    public static synchronized void afegeix(Context ctx, JSONObject entrada) {
        JSONArray h = historial(ctx);
        h.put(entrada);
        long limit = System.currentTimeMillis()
            - ajustos(ctx).optInt("diesHistorial", 14) * 86400000L;
        // Trimming works from the front, relying on older entries sitting there as appending keeps
        // them. It starts past any overflow beyond 1000, then skips entries older than the
        // cut-off, stopping at the first recent or non-object entry. E.g. 1003 entries with
        // indices 3 and 4 too old give i = 5 and keep 998.
        int i = Math.max(0, h.length() - MAX_HISTORIAL);
        while (i < h.length()) {
            JSONObject o = h.optJSONObject(i);
            if (o == null || o.optLong("t") >= limit) break;
            i++;
        }
        if (i > 0) {
            // The kept tail is copied into a fresh array, which becomes the cache.
            JSONArray neta = new JSONArray();
            for (; i < h.length(); i++) neta.put(h.opt(i));
            historial = neta;
        }
        guardaHistorial(ctx);
    }

    /** Actualitza una propietat d'una de les 200 entrades més recents. */
    public static synchronized void marca(Context ctx, String id, String clau, Object valor) {
        JSONArray h = historial(ctx);
        // Scans newest first and stops after 200 entries. Only the first entry whose id matches is
        // changed, and the file is rewritten only on a match.
        for (int i = h.length() - 1; i >= 0 && i >= h.length() - 200; i--) {
            JSONObject o = h.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) {
                try { o.put(clau, valor); } catch (Exception ignore) {}
                guardaHistorial(ctx);
                return;
            }
        }
    }

    public static synchronized void esborraHistorial(Context ctx) {
        historial = new JSONArray();
        guardaHistorial(ctx);
    }

    /**
     * Overwrites the whole file with the cached array; write failures are ignored, and the
     * in-memory history stays as it is.
     */
    static void guardaHistorial(Context ctx) {
        try (FileOutputStream fos = new FileOutputStream(fitxer(ctx))) {
            fos.write(historial.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { /* no s'ha pogut desar */ }
    }
}
