package cat.xoriguer.notificacions;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.TileService;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pont entre el web i la part nativa.
 */
@CapacitorPlugin(name = "Notificacions")
public class NotificacionsPlugin extends Plugin {

    private boolean teAcces() {
        return NotificationManagerCompat.getEnabledListenerPackages(getContext())
                .contains(getContext().getPackageName());
    }

    /**
     * Estat del permís, del servei, de la pausa i dels temporitzadors.
     */
    @PluginMethod
    public void estat(PluginCall call) {
        JSObject r = new JSObject();
        r.put("acces", teAcces());
        // Si el servei està connectat ara mateix.
        r.put("connectat", ServeiNotificacions.connectat());
        // Des d'Android 13 les notificacions pròpies també cal
        // demanar-les.
        r.put("permisNotificacions", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED);
        // Si ara mateix sona una alarma.
        r.put("alarma", Alertes.sonaAlarma());
        r.put("android", Build.VERSION.SDK_INT);
        // El valor és un 'epoch' en mil·lisegons; 0 vol dir que les
        // regles funcionen normalment.
        r.put("pausaFins",
                Magatzem.enPausa(getContext()) ? Magatzem.pausaFins(getContext()) : 0L);
        r.put("alarmesExactes", Temporitzadors.exactes(getContext()));
        r.put("pendents", Temporitzadors.pendents(getContext()));
        call.resolve(r);
    }

    /**
     * Posa o treu la pausa de les regles; sense 'fins', compta 'minuts'
     * des d'ara.
     */
    @PluginMethod
    public void pausa(PluginCall call) {
        int minuts = call.getInt("minuts", 0);
        long fins = call.getLong("fins", 0L);
        if (fins <= 0L && minuts > 0) fins = System.currentTimeMillis() + minuts * 60000L;
        Pausa.posa(getContext(), fins);
        JSObject r = new JSObject();
        r.put("pausaFins", Magatzem.enPausa(getContext()) ? Magatzem.pausaFins(getContext()) : 0L);
        call.resolve(r);
    }

    /**
     * Obre el permís d'alarmes exactes, o la informació de l'app abans
     * d'Android 12.
     */
    @PluginMethod
    public void obreAlarmes(PluginCall call) {
        Intent i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName()));
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("No es pot obrir");
        }
    }

    /**
     * Obre una adreça https al navegador.
     */
    @PluginMethod
    public void obreWeb(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || !url.startsWith("https://")) {
            call.reject("Adreça no vàlida");
            return;
        }
        try {
            getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (Exception e) {
            call.reject("No hi ha cap navegador");
        }
    }

    private String perExportar;

    /**
     * Desa el text en un fitxer que tria l'usuari.
     */
    @PluginMethod
    public void exporta(PluginCall call) {
        perExportar = call.getString("text", "");
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, call.getString("nom", "regles.json"));
        startActivityForResult(call, i, "exportat");
    }

    @ActivityCallback
    private void exportat(PluginCall call, ActivityResult result) {
        JSObject r = new JSObject();
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        if (uri == null) {
            r.put("ok", false);
            call.resolve(r);
            return;
        }
        try (OutputStream os = getContext().getContentResolver().openOutputStream(uri, "wt")) {
            os.write(perExportar.getBytes(StandardCharsets.UTF_8));
            r.put("ok", true);
        } catch (Exception e) { call.reject("No s'ha pogut desar: " + e.getMessage());
            return; } call.resolve(r); }

    /**
     * Llegeix un fitxer que tria l'usuari.
     */
    @PluginMethod
    public void importa(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(call, i, "importat");
    }

    @ActivityCallback
    private void importat(PluginCall call, ActivityResult result) {
        JSObject r = new JSObject();
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        if (uri == null) { call.resolve(r); return; }
        try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] c = new byte[8192]; int n, tot = 0;
            while ((n = is.read(c)) > 0) {
                buf.write(c, 0, n); tot += n;
                // Límit de mida del fitxer.
                if (tot > 2000000) throw new Exception("fitxer massa gran"); }
            r.put("text", new String(buf.toByteArray(), StandardCharsets.UTF_8)); }
        catch (Exception e) { call.reject("No s'ha pogut llegir: " + e.getMessage()); return; }
        call.resolve(r); }

    /**
     * Obre el permís d'accés a les notificacions; des d'Android 11,
     * directament a la fitxa del servei si existeix.
     */
    @PluginMethod
    public void obreAcces(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent ir = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            ir.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    new ComponentName(getContext(), ServeiNotificacions.class).flattenToString());
            if (ir.resolveActivity(getContext().getPackageManager()) != null) i = ir;
        } i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve(); }

    /**
     * Des d'Android 13 les notificacions pròpies també cal
     * demanar-les.
     */
    @PluginMethod
    public void demanaPermis(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getActivity() != null) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[] { Manifest.permission.POST_NOTIFICATIONS }, 41);
        } call.resolve(); }

    /**
     * Obre les optimitzacions de bateria; si no hi són, la informació
     * de l'app.
     */
    @PluginMethod
    public void obreBateria(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
        } catch (Exception e) {
            getContext().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve(); }

    /**
     * Regles i ajustos desats.
     */
    @PluginMethod
    public void llegeix(PluginCall call) {
        try {
            JSObject r = new JSObject();
            r.put("regles", new JSArray(Magatzem.regles(getContext()).toString()));
            r.put("ajustos", new JSObject(Magatzem.ajustos(getContext()).toString()));
            call.resolve(r);
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    @PluginMethod
    public void desa(PluginCall call) {
        try {
            JSONArray regles = call.getData().has("regles")
                    ? new JSONArray(call.getData().getJSONArray("regles").toString()) : null;
            JSONObject ajustos = call.getData().has("ajustos")
                    ? new JSONObject(call.getData().getJSONObject("ajustos").toString()) : null;
            Magatzem.desa(getContext(), regles, ajustos);
            ServeiNotificacions.actualitza();
            if (ajustos != null) {
                // Els ajustos poden canviar els canals i la rajola.
                Alertes.canals(getContext());
                try { TileService.requestListeningState(getContext(),
                        new ComponentName(getContext(), Rajola.class)); } catch (Exception ignored) {} }
            call.resolve(); }
        catch (Exception e) { call.reject(e.getMessage()); } }

    @PluginMethod
    public void historial(PluginCall call) {
        try { JSObject r = new JSObject();
            r.put("items", new JSArray(Magatzem.historial(getContext()).toString()));
            call.resolve(r); }
        catch (Exception e) { call.reject(e.getMessage()); } }

    @PluginMethod
    public void esborraHistorial(PluginCall call) {
        Magatzem.esborraHistorial(getContext()); call.resolve(); }

    /**
     * Restaura la notificació amb aquest id.
     */
    @PluginMethod
    public void restaura(PluginCall call) {
        boolean ok = ServeiNotificacions.restaura(getContext(),
                Integer.parseInt(call.getString("id", "0")));
        JSObject r = new JSObject();
        r.put("ok", ok);
        call.resolve(r);
    }

    /**
     * Aplicacions instal·lades amb icona, ordenades per nom.
     */
    @PluginMethod
    public void apps(PluginCall call) {
        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> lista = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Clau nom + paquet, perquè dues apps amb el mateix nom no es
        // trepitgin.
        java.util.TreeMap<String, String> perNom = new java.util.TreeMap<>(
                String.CASE_INSENSITIVE_ORDER);
        for (ResolveInfo info : lista) {
            String paq = info.activityInfo.packageName;
            if (paq.equals(getContext().getPackageName())) continue;
            perNom.put(info.loadLabel(pm) + "\u0000" + paq, paq);
        }
        JSArray arr = new JSArray();
        List<String> vistos = new java.util.ArrayList<>();
        for (String clau : perNom.keySet()) {
            String paq = perNom.get(clau);
            // Una app amb diverses activitats surt només un cop.
            if (vistos.contains(paq)) continue;
            vistos.add(paq);
            JSObject o = new JSObject();
            o.put("paquet", paq);
            o.put("nom", clau.substring(0, clau.indexOf(0)));
            arr.put(o);
        }
        JSObject res = new JSObject(); res.put("apps", arr);
        call.resolve(res); }

    /**
     * Prova una alarma o una alerta.
     */
    @PluginMethod
    public void prova(PluginCall call) {
        if ("alarma".equals(call.getString("accio", "alerta"))) {
            Alertes.alarma(getContext(), "Prova d'alarma",
                    "Toca Atura per parar-la",
                    call.getString("so", ""));
        } else {
            String so = call.getString("so", "defecte");
            Alertes.alerta(getContext(), so, Motor.patro(call.getString("vibracio", "defecte")),
                    null, null, true);
        }
        call.resolve();
    }

    /**
     * Atura l'alarma que soni.
     */
    @PluginMethod
    public void aturaAlarma(PluginCall call) {
        Alertes.aturaAlarma(getContext());
        call.resolve();
    }

    /**
     * Obre el selector de sons del sistema.
     */
    @PluginMethod
    public void triaSo(PluginCall call) {
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                "alarma".equals(call.getString("tipus"))
                        ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Tria el so");
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        String actual = call.getString("actual", "");
        if (actual != null && actual.startsWith("content:"))
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(actual));
        startActivityForResult(call, i, "soTriat");
    }

    @ActivityCallback
    private void soTriat(PluginCall call, ActivityResult result) {
        JSObject r = new JSObject();
        Uri uri = result.getData() != null
                ? result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
        if (uri != null) {
            r.put("uri", uri.toString());
            try { r.put("nom", RingtoneManager.getRingtone(getContext(), uri)
                    .getTitle(getContext())); }
            catch (Exception e) { r.put("nom", "So triat"); }
        }
        call.resolve(r);
    }
}
