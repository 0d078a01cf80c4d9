/*
 * Boots the app's activity under Robolectric and checks what starts it. The WebView must have the
 * file-picking chrome client and load the bridge's local address. The page served for that address
 * must call the native plugin, and the plugin must answer an "estat" call. The test ends by
 * printing a one-line summary of the load: address, page title, page length and the state data.
 */
package cat.xoriguer.notificacions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: README's start command runs this test and reads what it prints. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrencaIRespon() throws Exception {
        Aplicacio app = new Aplicacio();
        // The chrome client must be TriaAmbArxius so that file inputs in the page reach the system
        // picker.
        assertTrue(app.webView().getWebChromeClient() instanceof TriaAmbArxius);
        String url = shadowOf(app.webView()).getLastLoadedUrl();
        assertEquals("https://localhost", url);
        // The page as the bridge's local server hands it to the WebView.
        String pagina = new String(app.activitat.getBridge().getLocalServer().shouldInterceptRequest(
                new WebResourceRequest() {
                    // Describes a main-frame GET of the root address with no headers, redirect or
                    // gesture, like the first request the WebView makes for the page.
                    public Uri getUrl() { return Uri.parse(url + "/"); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return Map.of(); }
                }).getData().readAllBytes(), StandardCharsets.UTF_8);
        // The served page must contain the call into the native plugin, which shows the bridge
        // serves the app's page and not an error body.
        assertTrue(pagina.contains("Capacitor.nativePromise('Notificacions'"));
        JSONObject r = app.crida("estat", "{}");
        assertTrue(r.getBoolean("success"));
        // The "android" field must be 35 for this to pass, so the test depends on the API level it
        // runs at.
        assertEquals(35, r.getJSONObject("data").getInt("android"));
        // The title slice runs from "<title>" through the 8 characters of "</title>". If either
        // tag were absent, indexOf would give -1 and substring would throw.
        System.out.println("Carregat: " + url + " · "
                + pagina.substring(pagina.indexOf("<title>"), pagina.indexOf("</title>") + 8) + " · "
                + pagina.length() + " caràcters · estat: " + r.getJSONObject("data"));
    }
}
