/*
 * Drives the quick settings tile service Rajola directly. Each click toggles a one-hour pause, and
 * the tile's label and state follow it. The last step pauses again and fires the pause notice's
 * first action, checking that Receptor ends the pause.
 */
package cat.xoriguer.notificacions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RajolaTest {

    @Test
    public void elClicPosaITreuLaPausaIReprenLaTreu() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Rajola rajola = Robolectric.buildService(Rajola.class).create().get();
        // Listening is started before the tile is read, as the system does before showing it.
        rajola.onStartListening();
        Tile rajolaQs = rajola.getQsTile();
        assertEquals("Pausa les regles", rajolaQs.getLabel());
        rajola.onClick();
        // The pause ends Rajola.UNA_HORA from now, with 5 s allowed for the test's own time.
        assertEquals(System.currentTimeMillis() + Rajola.UNA_HORA, Magatzem.pausaFins(ctx), 5_000);
        assertEquals("Regles en pausa", rajolaQs.getLabel());
        assertEquals(Tile.STATE_ACTIVE, rajolaQs.getState());
        rajola.onClick();
        assertFalse(Magatzem.enPausa(ctx));
        assertEquals(Tile.STATE_INACTIVE, rajolaQs.getState());

        // The "Reprèn" button of the pause notice (Receptor REPREN).
        rajola.onClick();
        // send only queues the broadcast; idling the main looper lets Receptor run before the
        // check.
        shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(Pausa.ID_AVIS).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Magatzem.enPausa(ctx));
    }
}
