/*
 * Keeps the temporary pause of the rules. posa saves the end time, shows or cancels an ongoing
 * notice with a resume button, and asks the quick settings tile to redraw. hora formats that end
 * time for the notice text and the tile.
 */
package cat.xoriguer.notificacions;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.TileService;

/**
 * Pausa temporal de les regles.
 */
final class Pausa {

    /**
     * The same id both posts and cancels the notice, so a new pause replaces the old notice
     * instead of adding a second one.
     */
    static final int ID_AVIS = 7002;

    private Pausa() {}

    /** Hora en format HH:mm, o «demà a les ...» si no és avui. */
    static String hora(Context c, long fins) {
        java.util.Calendar aixo = java.util.Calendar.getInstance(),
                allo = java.util.Calendar.getInstance();
        allo.setTimeInMillis(fins);
        String h = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ROOT).format(fins);
        // Only the day of the year is compared: an end time of 23:30 today gives "23:30", and
        // 00:30 the next day gives the "demà a les 00:30" text.
        if (aixo.get(java.util.Calendar.DAY_OF_YEAR) == allo.get(java.util.Calendar.DAY_OF_YEAR)) return h;
        return Textos.t(c, "demà a les {0}", h);
    }

    /**
     * Posa o treu la pausa, la desa, mostra o treu l'avís i fa repintar
     * la rajola.
     */
    static void posa(Context c, long fins) {
        long ara = System.currentTimeMillis();
        // An end time already past counts as no pause, so fins = ara - 1 is saved as 0 and the
        // notice is cancelled.
        if (fins <= ara) fins = 0L;
        Magatzem.desaPausa(c, fins);
        Alertes.canals(c);

        if (fins == 0L) {
            Alertes.nm(c).cancel(ID_AVIS);
        } else {
            // Botó per reprendre les regles abans d'hora.
            PendingIntent repren = PendingIntent.getBroadcast(c, 3,
                    new Intent(c, Receptor.class).setAction(Receptor.REPREN),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent obre = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            Notification.Builder b = Alertes.builder(c, Alertes.CANAL_DESFER)
                    .setSmallIcon(R.drawable.ic_stat_campana)
                    .setContentTitle(Textos.t(c, "Regles en pausa"))
                    .setContentText(Textos.t(c, "Fins {0} les notificacions arriben sense filtrar.", hora(c, fins)))
                    .setOngoing(true)
                    // L'avís desapareix sol quan s'acaba la pausa.
                    .setTimeoutAfter(fins - ara)
                    .addAction(new Notification.Action.Builder(null, Textos.t(c, "Reprèn"), repren).build());
            if (obre != null) b.setContentIntent(PendingIntent.getActivity(c, 4, obre,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            Alertes.nm(c).notify(ID_AVIS, b.build());
        }
        // Errors from the tile request are ignored, so the saved pause and the notice stay in
        // place.
        try {
            TileService.requestListeningState(c, new ComponentName(c, Rajola.class));
        } catch (Exception ignored) {}
    }
}
