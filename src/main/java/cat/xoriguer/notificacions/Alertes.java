/*
 * Sets up the app's three notification channels and produces its alerts: a one-shot sound and
 * vibration for a mirrored notification, a looping alarm with its own sticky notification, and
 * notifications that copy another app's notification or offer to undo a dismissal. The channels
 * are created silent, so sound and vibration come from alerta(), vibra() and the alarm MediaPlayer
 * rather than from the system. The static player and the main-thread handler hold the alarm state,
 * which alarma(), aturaAlarma() and sonaAlarma() share. alarma() always stops any previous alarm
 * first. Taps on the alarm and undo notifications go to Receptor as broadcasts.
 */
package cat.xoriguer.notificacions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** Canals, so, vibració, alarma sonora i notificacions de còpia i de desfer. */
public final class Alertes {
    static final String CANAL_COPIES = "copies";
    static final String CANAL_DESFER = "desfer";
    static final String CANAL_ALARMA = "alarma";
    /**
     * Fixed notification id for the alarm, so notify() replaces and cancel() removes the single
     * alarm notification.
     */
    static final int ID_ALARMA = 7001;

    /** Atributs d'àudio de notificació per al so i la vibració de les alertes. */
    static final AudioAttributes ATRIBUTS_NOTIF = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    /**
     * Player of the looping alarm; it is non-null only after playback has started, which is what
     * sonaAlarma() reports.
     */
    private static MediaPlayer alarma;
    /**
     * Main-thread handler whose only posted work in this class is the 3-minute auto-stop;
     * aturaAlarma() clears it wholesale.
     */
    private static final Handler h = new Handler(Looper.getMainLooper());

    private Alertes() {}

    /**
     * Can be called repeatedly: re-creating an existing channel id updates its name but keeps any
     * settings the user changed.
     */
    static void canals(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel copies = new NotificationChannel(
            CANAL_COPIES, Textos.t(ctx, "Notificacions recuperades i amagades"), NotificationManager.IMPORTANCE_DEFAULT);
        // El so i la vibració els emet l'app a mà; el canal va sense so per no duplicar-los.
        copies.setSound(null, null);
        copies.enableVibration(false);
        nm.createNotificationChannel(copies);
        // The undo channel keeps the system defaults apart from its low importance, which posts
        // without sound.
        nm.createNotificationChannel(new NotificationChannel(
            CANAL_DESFER, Textos.t(ctx, "Desfer (notificació descartada)"), NotificationManager.IMPORTANCE_LOW));
        // Canal d'alarma: importància alta i salta el mode "No molestis".
        NotificationChannel alarmaCh = new NotificationChannel(
            CANAL_ALARMA, Textos.t(ctx, "Alarmes"), NotificationManager.IMPORTANCE_HIGH);
        alarmaCh.setSound(null, null); // el so el posa l'app amb el MediaPlayer
        alarmaCh.enableVibration(false);
        alarmaCh.setBypassDnd(true);
        nm.createNotificationChannel(alarmaCh);
    }

    /** So i vibració segons la notificació; no sona si el mòbil està en silenci. */
    static void alerta(Context ctx, String so, long[] vibPattern, Uri sonUri, long[] vibPerDefecte, boolean ambVibracio) {
        // A missing AudioManager is treated as normal ringer mode, so sound and vibration still go
        // ahead.
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int mode = am != null ? am.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        // Sound plays only in normal mode and when so is not "cap"; vibrate mode skips the sound
        // but still reaches the vibration below.
        if (mode == AudioManager.RINGER_MODE_NORMAL && !"cap".equals(so)) {
            // An explicit URI string in so wins. "defecte" or an empty string falls back to
            // sonUri, then to the default notification sound. A null so falls back to sonUri only,
            // so so == null with sonUri == null stays silent.
            Uri uri = (so != null && !so.isEmpty() && !"defecte".equals(so)) ? Uri.parse(so)
                : (sonUri != null ? sonUri : (so != null ? android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION) : null));
            if (uri != null) {
                try {
                    // Lookup and playback failures, such as an unreadable URI, are swallowed so
                    // the vibration still runs.
                    android.media.Ringtone ring = android.media.RingtoneManager.getRingtone(ctx, uri);
                    if (ring != null) {
                        ring.setAudioAttributes(ATRIBUTS_NOTIF);
                        ring.play();
                    }
                } catch (Exception e) { /* so no disponible */ }
            }
        }
        // En silenci total no vibra.
        if (mode == AudioManager.RINGER_MODE_SILENT) return;
        // Vibration choice: the notification's own pattern, then the default pattern, then a
        // double pulse only if ambVibracio is set.
        long[] pat = vibPattern != null ? vibPattern
            : (vibPerDefecte != null ? vibPerDefecte : (ambVibracio ? new long[] {0, 250, 120, 250} : null));
        // A pattern needs a wait and at least one pulse. An empty array, as Motor.patro("cap")
        // returns, is non-null, so it blocks the fallbacks and gives no vibration. repeat -1 plays
        // the pattern once.
        if (pat != null && pat.length > 1) vibra(ctx, pat, -1);
    }

    /**
     * Plays alternating off/on durations in milliseconds; repeat is the index to loop back to, or
     * -1 for a single pass. It does nothing on devices without a vibrator.
     */
    static void vibra(Context ctx, long[] pattern, int repeat) {
        android.os.Vibrator v = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            v.vibrate(android.os.VibrationEffect.createWaveform(pattern, repeat), ATRIBUTS_NOTIF);
        }
    }

    /** Alarma en bucle fins que es pari o passin 3 min. */
    static synchronized void alarma(Context ctx, String titol, String text, String soUri) {
        // Stopping first releases any previous player, clears the old timeout and cancels the old
        // notification, so only one alarm exists at a time.
        aturaAlarma(ctx);
        try {
            Uri u = (soUri != null && !soUri.isEmpty() && !"defecte".equals(soUri))
                ? Uri.parse(soUri)
                : android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM);
            // When no default alarm sound is set, the default ringtone is tried instead.
            if (u == null) u = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
            alarma = new MediaPlayer();
            // USAGE_ALARM: s'escolta encara que el volum del timbre estigui a 0.
            alarma.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            alarma.setDataSource(ctx, u);
            alarma.setLooping(true);
            // prepare() blocks until the source is ready and throws for a URI that cannot be
            // opened, which lands in the catch below.
            alarma.prepare();
            alarma.start();
        } catch (Exception e) {
            // If playback fails the player is released, there is no sound and sonaAlarma() reports
            // false. The vibration and notification below are still posted.
            if (alarma != null) alarma.release();
            alarma = null;
        }
        // Pattern {0, 800, 400} with repeat index 1 loops 800 ms on and 400 ms off until
        // aturaAlarma() cancels it.
        vibra(ctx, new long[] {0, 800, 400}, 1);
        // The same stop broadcast serves the action button, a tap on the notification and a swipe
        // away; the fixed request code 1 keeps it as one PendingIntent.
        PendingIntent atura = PendingIntent.getBroadcast(ctx, 1,
            new Intent(ctx, Receptor.class).setAction(Receptor.ATURA_ALARMA),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = builder(ctx, CANAL_ALARMA)
            .setSmallIcon(R.drawable.ic_stat_campana)
            .setContentTitle("⏰ " + titol)
            .setContentText(text)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .setDeleteIntent(atura)
            .setContentIntent(atura)
            .addAction(new Notification.Action.Builder(null, Textos.t(ctx, "Atura"), atura).build());
        nm(ctx).notify(ID_ALARMA, b.build());
        // Auto-stop after 3 × 60 × 1000 = 180000 ms; the lambda holds ctx until it runs or is
        // removed.
        h.postDelayed(() -> aturaAlarma(ctx), 3 * 60 * 1000L);
    }

    static synchronized void aturaAlarma(Context ctx) {
        // Removes every pending callback on the handler, which here means the auto-stop timer of
        // the current alarm.
        h.removeCallbacksAndMessages(null);
        if (alarma != null) {
            // Errors from stop or release are ignored, so the vibration and notification are still
            // cancelled below.
            try { alarma.stop(); alarma.release(); } catch (Exception ignore) {}
            alarma = null;
        }
        android.os.Vibrator v = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // Cancels any vibration from this app, including a one-shot alert pattern, not only the
        // alarm loop.
        if (v != null) v.cancel();
        nm(ctx).cancel(ID_ALARMA);
    }

    static boolean sonaAlarma() { return alarma != null; }

    static NotificationManager nm(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification.Builder builder(Context ctx, String canal) {
        return new Notification.Builder(ctx, canal);
    }

    /**
     * Falls back to the package name itself when the package is not installed or its label cannot
     * be read.
     */
    static String nomApp(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (Exception e) { return pkg; }
    }

    static Bitmap iconaApp(Context ctx, String pkg) {
        try {
            android.graphics.drawable.Drawable d = ctx.getPackageManager().getApplicationIcon(pkg);
            if (d instanceof android.graphics.drawable.BitmapDrawable) {
                return ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
            }
            // Drawables that are not bitmaps are drawn onto a 96×96 ARGB bitmap. Any failure,
            // including an unknown package, yields null and then no large icon is set.
            Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(b);
            d.setBounds(0, 0, 96, 96);
            d.draw(c);
            return b;
        } catch (Exception e) { return null; }
    }

    static PendingIntent obreApp(Context ctx, String pkg) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) return null;
        // The request code is the package name's hash, so each package keeps its own PendingIntent
        // and a repeat call updates it. Returns null when the package has no launch intent.
        return PendingIntent.getActivity(ctx, pkg.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Notificació simple de còpia o amagada; en tocar-la obre el PendingIntent donat o, si no n'hi ha, l'app. */
    static void copia(Context ctx, int id, String pkg, String titol, String text, PendingIntent salt, boolean amagat) {
        String nom = nomApp(ctx, pkg);
        // A tap opens salt if given, otherwise the app's launch intent, which can be null and then
        // leaves no tap target.
        Notification.Builder b = builder(ctx, CANAL_COPIES)
            .setSmallIcon(R.drawable.ic_stat_campana)
            .setAutoCancel(true)
            .setSubText(nom)
            .setContentIntent(salt != null ? salt : obreApp(ctx, pkg));
        Bitmap icona = iconaApp(ctx, pkg);
        if (icona != null) b.setLargeIcon(icona);
        // Hidden mode replaces the title and text with generic wording naming the app, so none of
        // the content shows. Otherwise a null or empty title falls back to the app name.
        if (amagat) {
            b.setContentTitle(Textos.t(ctx, "Nova notificació de {0}", nom))
                .setContentText(Textos.t(ctx, "Contingut amagat · toca per obrir"));
        } else {
            b.setContentTitle(titol == null || titol.isEmpty() ? nom : titol)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text));
        }
        nm(ctx).notify(id, b.build());
    }

    /** Notificació temporal amb "Desfer" per recuperar una descartada. */
    static void desfer(Context ctx, int id, String pkg, String titol, String text, int segons) {
        // Request code id keeps one PendingIntent per dismissed notification, and the id extra
        // tells Receptor which one to restore.
        PendingIntent desfer = PendingIntent.getBroadcast(ctx, id,
            new Intent(ctx, Receptor.class).setAction(Receptor.DESFER).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = builder(ctx, CANAL_DESFER)
            .setSmallIcon(R.drawable.ic_stat_campana)
            .setContentTitle(Textos.t(ctx, "Descartada: {0}", nomApp(ctx, pkg)))
            .setContentText(Textos.t(ctx, "{0} · toca per recuperar-la", titol == null ? "" : titol))
            .setContentIntent(desfer)
            .setAutoCancel(true)
            .addAction(new Notification.Action.Builder(null, Textos.t(ctx, "Desfer"), desfer).build());
        // segons is widened to long before multiplying, e.g. 10 gives 10000 ms, after which the
        // system removes the notification.
        b.setTimeoutAfter(segons * 1000L);
        // Posted under id + 1, a notification id distinct from id itself.
        nm(ctx).notify(id + 1, b.build());
    }
}
