package cat.xoriguer.notificacions;

import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Rajola de configuració ràpida per posar o treure la pausa.
 */
public class Rajola extends TileService {

    /**
     * 3,600,000 ms, the fixed length of a pause started from the tile.
     */
    static final long UNA_HORA = 60L * 60L * 1000L;

    @Override
    public void onStartListening() {
        pinta();
    }

    @Override
    public void onClick() {
        // Tocant-la estant en pausa se n'aixeca; sinó, per una hora.
        if (Magatzem.enPausa(this)) Pausa.posa(this, 0L);
        else Pausa.posa(this, System.currentTimeMillis() + UNA_HORA);
        // Repaints at once so the tile shows the new state after the tap.
        pinta();
    }

    private void pinta() {
        Tile t = getQsTile();
        // The tile can be null when it isn't bound, and then nothing is drawn.
        if (t == null) return;
        boolean pausa = Magatzem.enPausa(this);
        t.setIcon(Icon.createWithResource(this, R.drawable.ic_stat_campana));
        t.setLabel(Textos.t(this, pausa ? "Regles en pausa" : "Pausa les regles"));
        // El subtítol només existeix des de l'Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            t.setSubtitle(pausa ? Textos.t(this, "fins {0}", Pausa.hora(this, Magatzem.pausaFins(this)))
                    : Textos.t(this, "1 hora"));
        t.setState(pausa ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.updateTile();
    }
}
