package cat.xoriguer.notificacions;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lògica pura del motor de regles. */
public final class Motor {
    private Motor() {}

    /** Minúscules i sense accents (descomposició NFD i treure els diacrítics). */
    public static String normalitza(String s) {
        if (s == null) return "";
        // Locale.ROOT keeps lowercasing independent of the device language. Removing marks after
        // NFD turns "Còpia" into "copia".
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "");
    }

    static List<String> llista(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            // Blank entries are dropped, so a list of only blanks means no filter.
            String s = a.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static int minuts(String hhmm) {
        // "8:05" → 485. Anything else gives -1.
        if (hhmm == null || !hhmm.matches("\\d{1,2}:\\d{2}")) return -1;
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** Dia de la setmana com a 1 = dilluns … 7 = diumenge. */
    static int dia(Calendar cal) {
        int d = cal.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SUNDAY ? 7 : d - 1;
    }

    /** Comprova els dies i la franja horària de la regla; la franja pot passar de mitjanit. */
    public static boolean dinsHorari(JSONObject r, Calendar cal) {
        List<String> dies = llista(r.optJSONArray("dies"));
        // Days are matched as the strings "1" to "7". An empty list means every day.
        if (!dies.isEmpty() && !dies.contains(String.valueOf(dia(cal)))) return false;
        int de = minuts(r.optString("de", ""));
        int a = minuts(r.optString("a", ""));
        // A missing or invalid bound, or de == a, means the whole day.
        if (de < 0 || a < 0 || de == a) return true;
        int t = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        if (de < a) return t >= de && t < a;
        // Overnight range: de 22:00 (1320) and a 07:00 (420) match t ≥ 1320 or t < 420.
        return !(t < de && t >= a);
    }

    /** Diu si una notificació compleix la regla. */
    public static boolean coincideix(JSONObject r, String app, String titol, String text, Calendar ara) {
        if (!r.optBoolean("activa", true)) return false;
        List<String> apps = llista(r.optJSONArray("apps"));
        if (!apps.isEmpty() && !apps.contains(app)) return false;
        // The newline keeps a word from matching across the end of the title and the start of the
        // text.
        String hay = normalitza(titol) + "\n" + normalitza(text);
        List<String> paraules = llista(r.optJSONArray("paraules"));
        if (!paraules.isEmpty()) {
            boolean match = false;
            for (String p : paraules) {
                if (hay.contains(normalitza(p))) { match = true; break; }
            }
            if (!match) return false;
        }
        for (String e : llista(r.optJSONArray("exclou"))) {
            if (hay.contains(normalitza(e))) return false;
        }
        return dinsHorari(r, ara);
    }

    /**
     * Mil·lisegons fins a la propera franja ("HH:MM" separats per coma, punt i coma o espai) relativa a l'hora
     * del calendari; -1 si no n'hi ha cap. Mínim 30 s.
     */
    public static long finsProperaFranja(String horaris, Calendar ara) {
        if (horaris == null) return -1;
        int tAra = ara.get(Calendar.HOUR_OF_DAY) * 60 + ara.get(Calendar.MINUTE);
        int millor = Integer.MAX_VALUE;
        for (String h : horaris.split("[,;\\s]+")) {
            int m = minuts(h.trim());
            if (m < 0) continue;
            int d = m - tAra;
            // A slot at the current minute or earlier counts for tomorrow. At 10:00, "09:30" gives
            // 1410 min.
            if (d <= 0) d += 1440;
            millor = Math.min(millor, d); // almenys 1 min en el futur
        }
        if (millor == Integer.MAX_VALUE) return -1;
        // Subtracts the seconds already gone in this minute, with a floor of 30 s. At 10:00:45,
        // "10:01" gives 60000 − 45000 = 15000, so 30000 is returned.
        return Math.max(millor * 60000L - ara.get(Calendar.SECOND) * 1000L, 30000L);
    }

    /** Patró de vibració d'una notificació, com a [espera, vibra, calma…]. */
    public static long[] patro(String nom) {
        if (nom == null) return null;
        switch (nom) {
            // An empty array means no vibration, while null means use the default pattern.
            case "cap": return new long[] {};
            case "curta": return new long[] {0, 120};
            case "llarga": return new long[] {0, 900};
            case "doble": return new long[] {0, 180, 120, 180};
            case "triple": return new long[] {0, 150, 100, 150, 100, 150};
            case "batec": return new long[] {0, 90, 90, 90, 500, 90, 90, 90};
            case "sos": return new long[] {0,
                120, 80, 120, 80, 120, 250, 400, 120, 400, 120, 400, 250, 120, 80, 120, 80, 120};
            default: return null;
        }
    }
}
