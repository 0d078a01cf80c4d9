/*
 * Tests the notification listener ServeiNotificacions under Robolectric. Rules are saved through
 * Magatzem, and notifications are posted to the service with a ranking that names a test channel.
 * The checks read history entries, posted notifications, vibration, playing sounds and scheduled
 * alarms. Timers are fired with disparaAlarma and PendingIntents with envia, and both idle the
 * main looper so that receivers run. Each test connects a new service and clears history; teardown
 * stops any alarm sound and destroys the service.
 */
package cat.xoriguer.notificacions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/** The listener service, its timers and Receptor, driven as Android drives them. */
@RunWith(RobolectricTestRunner.class)
public class ServeiNotificacionsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The test channel has its default sound and, from setup, a vibration pattern. In control mode
     * the asserts expect these to be played by the service itself.
     */
    private final NotificationChannel canal = new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT);
    /**
     * Every player created during a test is kept here, so sona can ask whether a given sound
     * started.
     */
    private final List<ShadowMediaPlayer> sons = new ArrayList<>();
    private ServiceController<ServeiNotificacions> controlador;
    private ServeiNotificacions servei;
    private ShadowNotificationManager avisos;
    private ShadowAlarmManager alarmes;

    @Before
    public void connecta() {
        // The create listener is set before any player exists, and both sounds get media info with
        // a 1000 ms length so they can be prepared.
        ShadowMediaPlayer.setCreateListener((reproductor, ombra) -> sons.add(ombra));
        for (Uri so : new Uri[] {RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), canal.getSound()})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, so), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ctx.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        canal.setVibrationPattern(new long[] {0, 300});
        controlador = Robolectric.buildService(ServeiNotificacions.class).create();
        servei = controlador.get();
        // Called by hand, as the system calls it once the listener is bound.
        servei.onListenerConnected();
        avisos = shadowOf(ctx.getSystemService(NotificationManager.class));
        alarmes = shadowOf(ctx.getSystemService(AlarmManager.class));
        Magatzem.esborraHistorial(ctx);
    }

    @After
    public void desconnecta() {
        // The alarm state is read through a static method, so it outlives the service. Stopping it
        // here keeps one test's alarm out of the next.
        Alertes.aturaAlarma(ctx);
        controlador.destroy();
    }

    /**
     * Writes rules and settings, then calls the static actualitza. The tests always go through
     * here, never through Magatzem.desa alone, so the running service works from the new rules.
     */
    private void desa(String regles, String ajustos) throws Exception {
        Magatzem.desa(ctx, new JSONArray(regles), new JSONObject(ajustos));
        ServeiNotificacions.actualitza();
    }

    /**
     * Every notification uses id 10001 with no tag, so each post from one package has the same key
     * and replaces the last one. It is added to the active list before the service is told, so the
     * service can cancel or read it.
     */
    private StatusBarNotification publica(String paquet, String titol, String text, Notification.Action... accions) {
        Notification n = new Notification.Builder(ctx, "c").setSmallIcon(R.drawable.ic_stat_campana)
                .setContentTitle(titol).setContentText(text).setActions(accions).build();
        StatusBarNotification sbn = new StatusBarNotification(paquet, paquet, 1, null, 10001, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(servei).addActiveNotification(sbn);
        Ranking r = new Ranking();
        // The ranking gives the key the test channel and its importance; the remaining arguments
        // are zero, false or null.
        r.populate(sbn.getKey(), 0, true, 0, 0, canal.getImportance(), null, null, canal, null, null, true, 0,
                false, 0, false, null, null, false, false, false, null, 0, false, 0, false);
        servei.onNotificationPosted(sbn, new RankingMap(new Ranking[] {r}));
        return sbn;
    }

    /**
     * The newest history entry, or null when history is empty, since optJSONObject(-1) gives null.
     */
    private JSONObject darrera() {
        JSONArray h = Magatzem.historial(ctx);
        return h.optJSONObject(h.length() - 1);
    }

    private Vibrator vibrador() {
        return ctx.getSystemService(Vibrator.class);
    }

    /** Whether a sound with this address is playing. */
    private boolean sona(Uri so) {
        // A player counts only if its data source is this sound and it is in the STARTED state.
        for (ShadowMediaPlayer s : sons)
            if (s.getDataSource().equals(DataSource.toDataSource(ctx, so))
                    && s.getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    /** Sends the PendingIntent as the system would and lets the receiver run. */
    private static void envia(PendingIntent pi) throws Exception {
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void disparaAlarma() {
        // Fires only the earliest scheduled alarm, then idles so its receiver has run before the
        // test checks anything.
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reglesQueTreuenLaNotificacio() throws Exception {
        // Three rules: hide by app, ignore by word, and snooze by word until the 00:00 or 12:00
        // slot. "despres" matches "DESPRÉS" regardless of case and accent.
        desa("[{\"accio\":\"secret\",\"apps\":[\"com.secret\"]},{\"accio\":\"ignora\",\"paraules\":[\"publicitat\"]},"
                + "{\"accio\":\"posposa\",\"paraules\":[\"despres\"],\"franges\":\"00:00 12:00\"}]", "{}");
        publica("com.secret", "Codi", "1234");
        // A hidden notification is reposted under its history id with a generic title that names
        // only the package.
        int id = darrera().getInt("id");
        assertEquals("amagada", darrera().getString("accio"));
        assertEquals("Nova notificació de com.secret",
                avisos.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        publica("com.botiga", "Ofertes", "Publicitat de l'estiu");
        assertEquals("ignorada", darrera().getString("accio"));
        // Neither original stays active: the hidden one and the ignored one are both cancelled.
        assertEquals(0, servei.getActiveNotifications().length);

        StatusBarNotification s = publica("com.correu", "Respon-me DESPRÉS", "");
        assertTrue(darrera().getString("accio").startsWith("posposada fins "));
        // "posposades" maps the notification key to its return time, which must be in the future.
        assertTrue(Magatzem.objecte(ctx, "posposades").getLong(s.getKey()) > System.currentTimeMillis());
    }

    @Test
    public void alarmaIAlerta() throws Exception {
        desa("[{\"accio\":\"alarma\",\"paraules\":[\"urgent\"]},"
                + "{\"accio\":\"alerta\",\"apps\":[\"com.a\"],\"vibracio\":\"doble\"}]", "{}");
        StatusBarNotification s = publica("com.banc", "URGENT", "Transferència");
        // The alarm rule posts the alarm notification and starts the alarm sound.
        assertEquals(Alertes.CANAL_ALARMA, avisos.getNotification(Alertes.ID_ALARMA).getChannelId());
        assertTrue(Alertes.sonaAlarma());
        // The alarm stops with the notification that started it, or with its button (ATURA_ALARMA).
        servei.onNotificationRemoved(s, null, NotificationListenerService.REASON_APP_CANCEL);
        assertFalse(Alertes.sonaAlarma());
        publica("com.banc", "Urgent", "Una altra");
        // The first action of the alarm notification stops the sound and removes that
        // notification.
        envia(avisos.getNotification(Alertes.ID_ALARMA).actions[0].actionIntent);
        assertFalse(Alertes.sonaAlarma());
        assertNull(avisos.getNotification(Alertes.ID_ALARMA));

        publica("com.a", "Hola", "Món");
        // The "alerta" rule vibrates with the pattern Motor.patro gives for its "vibracio".
        assertArrayEquals(Motor.patro("doble"), shadowOf(vibrador()).getPattern());
    }

    @Test
    public void modeControlSilenciIRefredament() throws Exception {
        desa("[{\"accio\":\"silencia\",\"apps\":[\"com.s\"]},{\"accio\":\"refreda\",\"apps\":[\"com.r\"],\"segons\":60}]",
                "{\"control\":true,\"refredaGlobal\":60}");
        // Control mode asks the system to disable notification effects. As the next asserts show,
        // sound and vibration then come from the service.
        assertEquals(NotificationListenerService.HINT_HOST_DISABLE_NOTIFICATION_EFFECTS,
                servei.getCurrentListenerHints());
        // The first com.r notification passes its cooldown: the channel sound plays and the
        // channel pattern vibrates.
        publica("com.r", "Hola", "1");
        assertTrue(sona(canal.getSound()));
        assertArrayEquals(canal.getVibrationPattern(), shadowOf(vibrador()).getPattern());
        // Clearing sons makes later sona checks see only players started after this point.
        sons.clear();
        publica("com.s", "Hola", "1");
        assertEquals("silenciada", darrera().getString("accio"));
        publica("com.r", "Hola", "2");
        // A second com.r within its 60 s cooldown is silenced, and history records the cooldown as
        // the reason.
        assertEquals("silenciada (refredament)", darrera().getString("accio"));
        assertFalse(sona(canal.getSound()));
        // com.g has no rule, but refredaGlobal 60 still silences its second notification within a
        // minute.
        publica("com.g", "Hola", "1");
        sons.clear();
        publica("com.g", "Hola", "2");
        assertEquals("silenciada (refredament)", darrera().getString("accio"));
        assertFalse(sona(canal.getSound()));
    }

    @Test
    public void sensePausaNiRepublicacioNiHistorial() throws Exception {
        // The exclusion "mare" overrides the word "hola", so no action is recorded.
        desa("[{\"accio\":\"ignora\",\"paraules\":[\"hola\"],\"exclou\":[\"mare\"]}]", "{}");
        publica("com.a", "Hola", "Sóc la mare");
        assertFalse(darrera().has("accio"));
        // While paused, the entry is still recorded but carries no "regles".
        Magatzem.desaPausa(ctx, System.currentTimeMillis() + 60_000L);
        publica("com.b", "Hola", "Sóc en Pere");
        assertFalse(darrera().has("regles"));
        Magatzem.desaPausa(ctx, 0L);
        // The same com.b notification posted again unchanged adds no entry, so history keeps two:
        // the com.a one and the first com.b one.
        publica("com.b", "Hola", "Sóc en Pere");
        assertEquals(2, Magatzem.historial(ctx).length());
        // With "historial" off, new notifications add nothing.
        desa("[]", "{\"historial\":false}");
        publica("com.c", "Hola", "Res");
        assertEquals(2, Magatzem.historial(ctx).length());
    }

    @Test
    public void obertaIDescartada() throws Exception {
        // A "recorda" rule schedules a reminder; removal by a click marks the entry "vista".
        desa("[{\"accio\":\"recorda\",\"minuts\":5}]", "{}");
        StatusBarNotification s = publica("com.a", "Hola", "Món");
        servei.onNotificationRemoved(s, null, NotificationListenerService.REASON_CLICK);
        assertTrue(darrera().getBoolean("vista"));

        s = publica("com.b", "Adéu", "Fins demà");
        int id = darrera().getInt("id");
        assertEquals(1, Temporitzadors.pendents(ctx));
        // A dismissal cancels the pending reminder and posts an undo notice under history id plus
        // one.
        servei.onNotificationRemoved(s, null, NotificationListenerService.REASON_CANCEL);
        assertEquals(0, Temporitzadors.pendents(ctx));
        Notification desfer = avisos.getNotification(id + 1);
        assertEquals("Desfer", desfer.actions[0].title.toString());
        // The notice's "Desfer" action removes the notice and reposts the notification under its
        // history id with the original text.
        envia(desfer.actions[0].actionIntent);
        assertNull(avisos.getNotification(id + 1));
        assertEquals("Fins demà", avisos.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void recordatori() throws Exception {
        desa("[{\"accio\":\"recorda\",\"minuts\":5,\"vegades\":2}]", "{}");
        String tasca = publica("com.a", "Hola", "Món").getKey() + "#rec";
        assertEquals(1, Temporitzadors.pendents(ctx));
        // The reminder fires 5 × 60 000 = 300 000 ms after posting, within 5 s.
        assertEquals(System.currentTimeMillis() + 300_000L, alarmes.peekNextScheduledAlarm().triggerAtTime, 5_000);
        // With "vegades" 2, the first firing plays the channel sound and leaves "queden" at 1; the
        // second uses up the last one and leaves nothing pending.
        disparaAlarma();
        assertTrue(sona(canal.getSound()));
        assertEquals(1, Temporitzadors.llegeix(ctx, tasca).getInt("queden"));
        disparaAlarma();
        assertEquals(0, Temporitzadors.pendents(ctx));
    }

    @Test
    public void posposadaQueTorna() throws Exception {
        long ara = System.currentTimeMillis();
        // %tR turns the millisecond values into HH:MM slots one and two minutes ahead, and the
        // snooze lasts until the first of them.
        desa("[{\"accio\":\"recorda\",\"minuts\":1},{\"accio\":\"posposa\",\"franges\":\""
                + String.format(Locale.ROOT, "%tR %tR", ara + 60_000, ara + 120_000) + "\"}]", "{}");
        StatusBarNotification s = publica("com.a", "Hola", "Món");
        long fins = Magatzem.objecte(ctx, "posposades").getLong(s.getKey());
        // The system snoozes it, and its reminder fires while it is away: the reminder waits for its return.
        servei.cancelNotification(s.getKey());
        servei.onNotificationRemoved(s, null, NotificationListenerService.REASON_SNOOZED);
        disparaAlarma();
        assertEquals(1, Temporitzadors.pendents(ctx));
        // A reminder that fires while the notification is away is pushed to the return time plus
        // its 1-minute delay.
        assertEquals(fins + 60_000L, alarmes.peekNextScheduledAlarm().triggerAtTime);
        // Back at its time with the same title and text, the rules run again and don't snooze it again.
        publica("com.a", "Hola", "Món");
        // The return counts as a second history entry with no action, so the snooze rule does not
        // snooze it again.
        assertEquals(2, Magatzem.historial(ctx).length());
        assertFalse(darrera().has("accio"));
    }

    @Test
    public void respostaAutomatica() throws Exception {
        List<Intent> rebuts = new ArrayList<>();
        // Captures the broadcast that the reply action's PendingIntent sends.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { rebuts.add(i); }
        }, new IntentFilter("resposta"), Context.RECEIVER_EXPORTED);
        // FLAG_MUTABLE lets the service add the RemoteInput reply to the intent before sending it.
        PendingIntent envia = PendingIntent.getBroadcast(ctx, 0,
                new Intent("resposta").setPackage(ctx.getPackageName()), PendingIntent.FLAG_MUTABLE);
        desa("[{\"accio\":\"respon\",\"minuts\":1,\"text\":\"Ara no puc\"}]", "{}");
        // The reply action's RemoteInput key is "text". After the 1-minute timer fires, "Ara no
        // puc" must arrive under that key, be stored as "resposta", and leave no timer pending.
        publica("com.xat", "Anna", "Véns?", new Notification.Action.Builder(null, "Respon", envia)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build());
        disparaAlarma();
        assertEquals("Ara no puc", RemoteInput.getResultsFromIntent(rebuts.get(0)).getCharSequence("text").toString());
        assertEquals("Ara no puc", darrera().getString("resposta"));
        assertEquals(0, Temporitzadors.pendents(ctx));
    }

    @Test
    public void ambElServeiForaIEnActualitzarLApp() throws Exception {
        desa("[{\"accio\":\"recorda\",\"minuts\":5}]", "{}");
        String tasca = publica("com.a", "Hola", "Món").getKey() + "#rec";
        // With the service destroyed, each firing cannot act and counts a retry, reaching 5. The
        // sixth firing drops the task.
        controlador.destroy();
        for (int i = 1; i <= 5; i++) {
            disparaAlarma();
            assertEquals(i, Temporitzadors.llegeix(ctx, tasca).getInt("reintents"));
        }
        disparaAlarma();
        assertEquals(0, Temporitzadors.pendents(ctx));

        long ara = System.currentTimeMillis();
        // Two overdue timers: one 3 600 000 ms (one hour) late, the other 90 000 000 ms (25 hours)
        // late.
        Temporitzadors.programa(ctx, new JSONObject().put("clau", "k1").put("tipus", "rec").put("quan", ara - 3_600_000L));
        Temporitzadors.programa(ctx, new JSONObject().put("clau", "k2").put("tipus", "rec").put("quan", ara - 90_000_000L));
        // Clearing the scheduled alarms means the next peek sees only what the package-replaced
        // broadcast schedules.
        ShadowAlarmManager.reset();
        ctx.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the one-hour-late timer is kept after the update, rescheduled about 5 s from now,
        // within 2 s.
        assertEquals(1, Temporitzadors.pendents(ctx));
        assertEquals(ara + 5_000, alarmes.peekNextScheduledAlarm().triggerAtTime, 2_000);
    }
}
