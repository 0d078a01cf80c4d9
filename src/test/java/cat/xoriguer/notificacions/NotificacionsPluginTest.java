/*
 * Drives each method of the plugin "Notificacions" through the same bridge message the page posts,
 * via Aplicacio. Each test checks the answer the page would get and the effects left in storage,
 * notifications, started activities and requested permissions. Calls that open a system screen for
 * a result are finished with Aplicacio.torna, which delivers the activity result and returns the
 * pending call's answer. Every test starts a new activity and clears the history first.
 */
package cat.xoriguer.notificacions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/** Each call of the plugin "Notificacions", made as the page makes it. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionsPluginTest {
    private Aplicacio app;
    private Context ctx;
    private ShadowNotificationManager avisos;

    @Before
    public void arrenca() {
        app = new Aplicacio();
        ctx = app.activitat;
        avisos = shadowOf(ctx.getSystemService(NotificationManager.class));
        // History lives in a file shared by the whole app context, so it is emptied before each
        // test.
        Magatzem.esborraHistorial(ctx);
    }

    /**
     * When success is false the assert message carries the whole answer, so the plugin's error
     * text shows. Otherwise it returns the "data" object.
     */
    private static JSONObject dades(JSONObject resposta) throws Exception {
        assertTrue(resposta.toString(), resposta.getBoolean("success"));
        return resposta.getJSONObject("data");
    }

    @Test
    public void estatDiuLaPausaIElsTemporitzadors() throws Exception {
        long fins = System.currentTimeMillis() + 3_600_000L;
        Magatzem.desaPausa(ctx, fins);
        // One timer a minute ahead makes "pendents" 1, and the pause end set just before must come
        // back unchanged.
        Temporitzadors.programa(ctx, new JSONObject().put("clau", "k").put("tipus", "rec")
                .put("quan", System.currentTimeMillis() + 60_000L));
        JSONObject estat = dades(app.crida("estat", "{}"));
        assertEquals(fins, estat.getLong("pausaFins"));
        assertEquals(1, estat.getInt("pendents"));
    }

    @Test
    public void pausaIRepren() throws Exception {
        long fins = dades(app.crida("pausa", "{\"minuts\":30}")).getLong("pausaFins");
        // The end should be about now plus 30 × 60 000 ms, with 5 s allowed for the call itself.
        assertEquals(System.currentTimeMillis() + 30 * 60_000L, fins, 5_000);
        assertEquals(fins, Magatzem.pausaFins(ctx));
        // Pausing also posts a notice whose first action, titled "Reprèn", is a PendingIntent for
        // Receptor.REPREN.
        Notification.Action repren = avisos.getNotification(Pausa.ID_AVIS).actions[0];
        assertEquals("Reprèn", repren.title.toString());
        assertEquals(Receptor.REPREN, shadowOf(repren.actionIntent).getSavedIntent().getAction());

        // Zero minutes ends the pause: the answer's pausaFins is 0, storage is no longer paused
        // and the notice is gone.
        assertEquals(0L, dades(app.crida("pausa", "{\"minuts\":0}")).getLong("pausaFins"));
        assertFalse(Magatzem.enPausa(ctx));
        assertNull(avisos.getNotification(Pausa.ID_AVIS));
    }

    @Test
    public void desaILlegeix() throws Exception {
        // Only "control" is saved. The read-back shows the other settings filled with their
        // defaults, segonsDesfer 10 and historial true.
        app.crida("desa", "{\"regles\":[{\"nom\":\"Banc\",\"accio\":\"alarma\"}],\"ajustos\":{\"control\":true}}");
        JSONObject llegit = dades(app.crida("llegeix", "{}"));
        assertEquals("Banc", llegit.getJSONArray("regles").getJSONObject(0).getString("nom"));
        assertTrue(llegit.getJSONObject("ajustos").getBoolean("control"));
        assertEquals(10, llegit.getJSONObject("ajustos").getInt("segonsDesfer"));
        assertTrue(llegit.getJSONObject("ajustos").getBoolean("historial"));
    }

    @Test
    public void historialIEsborraHistorial() throws Exception {
        Magatzem.afegeix(ctx, new JSONObject().put("id", "12").put("t", System.currentTimeMillis())
                .put("titol", "Hola"));
        JSONArray items = dades(app.crida("historial", "{}")).getJSONArray("items");
        assertEquals("Hola", items.getJSONObject(0).getString("titol"));
        app.crida("esborraHistorial", "{}");
        assertEquals(0, dades(app.crida("historial", "{}")).getJSONArray("items").length());
        // Clearing leaves the history file holding an empty JSON array rather than removing it.
        assertEquals("[]", new String(Files.readAllBytes(Magatzem.fitxer(ctx).toPath())));
    }

    @Test
    public void restauraDesDeLHistorial() throws Exception {
        // The history id "20001" is also the notification id the restored copy is posted under,
        // with the stored title and text.
        Magatzem.afegeix(ctx, new JSONObject().put("id", "20001").put("t", System.currentTimeMillis())
                .put("paquet", "com.altra").put("titol", "Hola").put("text", "Món"));
        assertTrue(dades(app.crida("restaura", "{\"id\":\"20001\"}")).getBoolean("ok"));
        Notification copia = avisos.getNotification(20001);
        assertEquals("Hola", copia.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Món", copia.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An id missing from history answers with ok false rather than a failed call.
        assertFalse(dades(app.crida("restaura", "{\"id\":\"99\"}")).getBoolean("ok"));
    }

    @Test
    public void appsOrdenadesUnaVegadaISenseAquesta() throws Exception {
        // Registers launcher activities with two labels that differ only in letter case, one
        // package with two launchers, and this app itself. The answer must list each package once
        // and leave this app out, in the order of the expected string.
        Intent inici = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[][] activitats = {{"com.b", "Correu", "A"}, {"com.a", "correu", "A"}, {"com.c", "Agenda", "A"},
                {"com.c", "Agenda", "B"}, {ctx.getPackageName(), "Notificacions", "A"}};
        for (String[] a : activitats) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = a[0];
            info.activityInfo.name = a[0] + "." + a[2];
            info.nonLocalizedLabel = a[1];
            shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(inici, info);
        }
        JSONArray apps = dades(app.crida("apps", "{}")).getJSONArray("apps");
        assertEquals("[{\"paquet\":\"com.c\",\"nom\":\"Agenda\"},{\"paquet\":\"com.a\",\"nom\":\"correu\"},"
                + "{\"paquet\":\"com.b\",\"nom\":\"Correu\"}]", apps.toString());
    }

    @Test
    public void provaAlarmaIAlertaIAtura() throws Exception {
        // The default alarm sound gets media info with a 1000 ms length, so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        app.crida("prova", "{\"accio\":\"alarma\"}");
        // A trial "alarma" posts the alarm notification on the alarm channel and makes estat
        // report "alarma" true. aturaAlarma clears both.
        assertEquals(Alertes.CANAL_ALARMA, avisos.getNotification(Alertes.ID_ALARMA).getChannelId());
        assertTrue(dades(app.crida("estat", "{}")).getBoolean("alarma"));
        app.crida("aturaAlarma", "{}");
        assertFalse(dades(app.crida("estat", "{}")).getBoolean("alarma"));
        assertNull(avisos.getNotification(Alertes.ID_ALARMA));

        // A trial "alerta" with vibration "doble" must start the vibrator.
        app.crida("prova", "{\"accio\":\"alerta\",\"vibracio\":\"doble\"}");
        assertTrue(shadowOf(ctx.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void exportaIImporta() throws Exception {
        File fitxer = new File(ctx.getCacheDir(), "regles.json");
        Intent triat = new Intent().setData(Uri.fromFile(fitxer));
        // The text option is JSON inside a JSON string, hence the escaped quotes: the page sends
        // the text ["regla"].
        app.crida("exporta", "{\"text\":\"[\\\"regla\\\"]\"}");
        assertTrue(dades(app.torna(Activity.RESULT_OK, triat)).getBoolean("ok"));
        assertEquals("[\"regla\"]", new String(Files.readAllBytes(fitxer.toPath())));
        app.crida("importa", "{}");
        assertEquals("[\"regla\"]", dades(app.torna(Activity.RESULT_OK, triat)).getString("text"));

        app.crida("exporta", "{\"text\":\"x\"}");
        // Cancelling the document picker answers ok false rather than a failed call.
        assertFalse(dades(app.torna(Activity.RESULT_CANCELED, null)).getBoolean("ok"));
        // A file of 2,000,001 bytes makes importa fail with success false, so that size is beyond
        // what it accepts.
        Files.write(fitxer.toPath(), new byte[2_000_001]);
        app.crida("importa", "{}");
        assertFalse(app.torna(Activity.RESULT_OK, triat).getBoolean("success"));
    }

    @Test
    public void triaSo() throws Exception {
        // triaSo opens the ringtone picker. The URI returned in EXTRA_RINGTONE_PICKED_URI comes
        // back as "uri", along with a "nom".
        app.crida("triaSo", "{\"tipus\":\"alarma\"}");
        Uri so = Uri.parse("content://media/internal/audio/media/7");
        JSONObject triat = dades(app.torna(Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, so)));
        assertEquals(so.toString(), triat.getString("uri"));
        assertTrue(triat.has("nom"));
    }

    @Test
    public void obreLesPantallesDelSistema() throws Exception {
        // An http address fails and starts nothing, so the next started activity is the one for
        // the https address.
        assertFalse(app.crida("obreWeb", "{\"url\":\"http://xoriguer.cat\"}").getBoolean("success"));
        assertTrue(app.crida("obreWeb", "{\"url\":\"https://xoriguer.cat\"}").getBoolean("success"));
        Intent web = shadowOf(app.activitat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://xoriguer.cat", web.getDataString());
        // Each pair is a plugin method and the settings action of the screen it must start.
        String[][] pantalles = {{"obreAcces", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS},
                {"obreAlarmes", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
                {"obreBateria", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS}};
        for (String[] p : pantalles) {
            assertTrue(app.crida(p[0], "{}").getBoolean("success"));
            assertEquals(p[1], shadowOf(app.activitat).getNextStartedActivity().getAction());
        }
        // demanaPermis must request POST_NOTIFICATIONS at runtime.
        assertTrue(app.crida("demanaPermis", "{}").getBoolean("success"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.activitat).getLastRequestedPermission().requestedPermissions[0]);
    }
}
