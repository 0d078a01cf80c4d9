package cat.xoriguer.notificacions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrencaIRespon() throws Exception {
        Aplicacio app = new Aplicacio();
        assertTrue(app.webView().getWebChromeClient() instanceof TriaAmbArxius);
        assertEquals("https://localhost", shadowOf(app.webView()).getLastLoadedUrl());
        JSONObject r = app.crida("estat", "{}");
        assertTrue(r.getBoolean("success"));
        assertEquals(35, r.getJSONObject("data").getInt("android"));
        assertEquals(0, r.getJSONObject("data").getInt("pendents"));
    }
}
