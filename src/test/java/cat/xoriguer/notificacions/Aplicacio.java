package cat.xoriguer.notificacions;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and calls the plugin "Notificacions" as the page does. */
final class Aplicacio {
    final ActivityController<MainActivity> controlador;
    final MainActivity activitat;
    private int crides;

    Aplicacio() {
        // Capacitor wants a recent enough WebView package.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        activitat = controlador.get();
    }

    WebView webView() {
        return activitat.getBridge().getWebView();
    }

    /** Posts the call to the bridge's message handler and returns what the page gets back. */
    JSONObject crida(String metode, String opcions) throws Exception {
        String id = "c" + (++crides);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Notificacions\","
                        + "\"methodName\":\"" + metode + "\",\"options\":" + opcions + "}");
        return resposta();
    }

    /** Answers the activity that the last call started for a result, and returns the call's answer. */
    JSONObject torna(int resultat, Intent dades) throws Exception {
        ShadowActivity activitat = shadowOf(this.activitat);
        activitat.receiveResult(activitat.getNextStartedActivityForResult().intent, resultat, dades);
        return resposta();
    }

    private JSONObject resposta() throws Exception {
        espera();
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        if (js == null || !js.contains("\"callbackId\":\"c" + crides + "\"")) return null;
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Lets the plugin thread and the main thread run what they have been given. */
    void espera() throws Exception {
        java.lang.reflect.Field f = Bridge.class.getDeclaredField("handlerThread");
        f.setAccessible(true);
        Looper fil = ((HandlerThread) f.get(activitat.getBridge())).getLooper();
        for (int i = 0; i < 2; i++) {
            shadowOf(fil).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
