package cat.xoriguer.notificacions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Els recordatoris i les respostes automàtiques, desats al Magatzem i programats amb AlarmManager.
 */
final class Temporitzadors {

    private Temporitzadors() {
    }

    static final String ACCIO = "cat.xoriguer.notificacions.TEMPS";
    private static final String PREF = "temps";

    /** Si el sistema deixa programar alarmes exactes. A partir de l'API 31 cal el permís
     *  corresponent. */
    static boolean exactes(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager mgr = ctx.getSystemService(AlarmManager.class);
        return mgr != null && mgr.canScheduleExactAlarms();
    }

    private static PendingIntent pi(Context ctx, String idTasca, int flags) {
        Intent i = new Intent(ctx, Receptor.class)
                .setAction(ACCIO).putExtra("k", idTasca);
        // PendingIntents differ only by request code here, since extras do not distinguish them,
        // so two task ids with the same hash share one alarm.
        return PendingIntent.getBroadcast(ctx, idTasca.hashCode(), i, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Desa la tasca amb la clau «clau#tipus» i en programa l'alarma. */
    static void programa(Context ctx, JSONObject dades) {
        // One task per notification key and type: programming again replaces the earlier task, and
        // cancela depends on this "#rec"/"#resp" format.
        String id = dades.optString("clau") + "#" + dades.optString("tipus");
        JSONObject tot = Magatzem.objecte(ctx, PREF);
        try { tot.put(id, dades); } catch (Exception ignorat) { }
        Magatzem.desaObjecte(ctx, PREF, tot);
        alarma(ctx, id, dades.optLong("quan"));
    }

    /** Programa l'alarma del temps indicat. */
    static void alarma(Context ctx, String idTasca, long quan) {
        final AlarmManager mgr = ctx.getSystemService(AlarmManager.class);
        if (mgr == null) return;
        final PendingIntent op = pi(ctx, idTasca, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // Without exact-alarm permission the alarm may fire late.
            if (exactes(ctx))
                mgr.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, quan, op);
            else
                mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quan, op);
        } catch (SecurityException e) {
            // Sense permís per a alarmes exactes, se'n programa una d'inexacta.
            mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quan, op);
        }
    }

    /** Les dades de la tasca, o null si ja no hi és. */
    static JSONObject llegeix(Context ctx, String idTasca) {
        return Magatzem.objecte(ctx, PREF).optJSONObject(idTasca);
    }

    /** Esborra la tasca desada i cancel·la la seva alarma.
     */
    static void treu(Context ctx, String idTasca) {
        JSONObject tot = Magatzem.objecte(ctx, PREF);
        // Storage is rewritten only when the task was actually there.
        if (tot.remove(idTasca) != null) {
            Magatzem.desaObjecte(ctx, PREF, tot);
        }
        AlarmManager mgr = ctx.getSystemService(AlarmManager.class);
        // FLAG_NO_CREATE yields null when no alarm is pending, so nothing is created just to be
        // cancelled.
        PendingIntent op = pi(ctx, idTasca, PendingIntent.FLAG_NO_CREATE);
        if (mgr != null && op != null) {
            mgr.cancel(op);
            op.cancel();
        }
    }

    /** Esborra el recordatori i la resposta automàtica d'una notificació. */
    static void cancela(Context ctx, String idNotif) {
        treu(ctx, idNotif + "#rec");
        treu(ctx, idNotif + "#resp");
    }

    /** Quantes tasques hi ha pendents. */
    static int pendents(Context ctx) {
        return Magatzem.objecte(ctx, PREF).length();
    }

    /** Torna a programar les alarmes desades i esborra les que van vèncer fa més d'un dia.
     *  Es crida en connectar-se el servei de notificacions. */
    static void reprograma(Context ctx) {
        JSONObject tot = Magatzem.objecte(ctx, PREF);
        long ara = System.currentTimeMillis();
        List<String> fora = new ArrayList<>();
        for (Iterator<String> it = tot.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONObject t = tot.optJSONObject(k);
            // Tasks overdue by more than a day (86,400,000 ms) are dropped. Others fire at least 5
            // s from now; for example, one due two hours ago fires at now + 5,000.
            if (t == null || t.optLong("quan") < ara - 86_400_000L) { fora.add(k); continue; }
            alarma(ctx, k, Math.max(t.optLong("quan"), ara + 5_000));
        }
        // Removal waits until the key iteration is finished.
        for (String k : fora) treu(ctx, k);
    }
}
