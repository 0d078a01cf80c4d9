package cat.xoriguer.notificacions;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Activitat principal de l'app Android; carrega la WebView de Capacitor. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate so the Capacitor bridge loads them.
        registerPlugin(NotificacionsPlugin.class);
        registerPlugin(XoriguerActualitza.class);
        super.onCreate(savedInstanceState);
        XoriguerObliga.comprova(this, "notificacions");
        // WebChromeClient propi per poder triar fitxers des de la WebView.
        getBridge().getWebView().setWebChromeClient(new TriaAmbArxius(getBridge()));
    }
}
