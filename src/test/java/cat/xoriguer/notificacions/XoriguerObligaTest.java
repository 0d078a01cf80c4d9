/*
 * Checks that starting Aplicacio against a local version service on port 8642 blocks the app when
 * the service reports a minimum of 2, and lets it continue when the minimum is 1. Each test builds
 * the app, waits for the thread named XoriguerObliga, then runs the main looper so any dialog that
 * thread posted is shown before asserting.
 */
package cat.xoriguer.notificacions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ServidorVersions;

@RunWith(RobolectricTestRunner.class)
public class XoriguerObligaTest {

    /** Starts the app with the version stand-in at the address of capacitor.config.json. */
    private Aplicacio arrenca(long minima) throws Exception {
        ServidorVersions servei = new ServidorVersions(8642, Map.of("notificacions", minima));
        try {
            Aplicacio app = new Aplicacio();
            // Each matching thread is waited on for at most ten seconds; if no thread has that
            // name, nothing is waited on.
            for (Thread fil : Thread.getAllStackTraces().keySet())
                if (fil.getName().equals("XoriguerObliga")) fil.join(10000);
            shadowOf(Looper.getMainLooper()).idle();
            return app;
        } finally {
            // Stopping in finally frees port 8642 even when startup throws, so the next test can
            // bind it again.
            servei.atura();
        }
    }

    @Test
    public void versioMassaAntigaObligaAActualitzar() throws Exception {
        Aplicacio app = arrenca(2);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog stays open after the button opens the store, so the user cannot get past it.
        assertTrue(d.isShowing());
        Intent botiga = shadowOf(app.activitat).getNextStartedActivity();
        assertEquals("market://details?id=cat.xoriguer.notificacions", botiga.getDataString());
    }

    @Test
    public void versioAlDiaContinua() throws Exception {
        arrenca(1);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
