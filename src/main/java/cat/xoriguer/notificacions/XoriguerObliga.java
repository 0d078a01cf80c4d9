package cat.xoriguer.notificacions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.CapConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Actualització obligatòria: demana al servei de versions la versió mínima de l'app i, si la
 * instal·lada és més antiga, mostra un diàleg que no es pot tancar i que porta a la botiga.
 * L'adreça del servei és «servidor» del connector XoriguerActualitza a capacitor.config.json.
 */
public final class XoriguerObliga {

    private XoriguerObliga() {}

    public static void comprova(Activity activitat, String app) {
        String servidor = CapConfig.loadDefault(activitat)
                .getPluginConfiguration("XoriguerActualitza").getString("servidor");
        new Thread(() -> {
            try {
                URL url = new URL(servidor + "/versio?app=" + URLEncoder.encode(app, "UTF-8"));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                // Si el servei no coneix l'app, l'app continua.
                if (con.getResponseCode() != 200) return;
                long minima;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                    minima = Long.parseLong(br.readLine().trim());
                }
                long instal = PackageInfoCompat.getLongVersionCode(activitat.getPackageManager()
                        .getPackageInfo(activitat.getPackageName(), 0));
                if (instal < minima) activitat.runOnUiThread(() -> obliga(activitat));
            } catch (Exception e) {
                // Sense servei (o sense adreça), l'app continua.
                Log.w("XoriguerObliga", "No s'ha pogut comprovar la versió", e);
            }
        }, "XoriguerObliga").start();
    }

    private static void obliga(Activity activitat) {
        if (activitat.isFinishing()) return;
        AlertDialog d = new AlertDialog.Builder(activitat)
                .setTitle(Textos.t(activitat, "Cal actualitzar l'app"))
                .setMessage(Textos.t(activitat, "Aquesta versió ja no es pot fer servir. Actualitza-la per continuar."))
                .setCancelable(false)
                .setPositiveButton(Textos.t(activitat, "Actualitza"), null)
                .show();
        // El botó obre la botiga sense tancar el diàleg.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> activitat.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activitat.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }
}
