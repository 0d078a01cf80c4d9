package cat.xoriguer.notificacions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Rep les accions de les notificacions, dels temporitzadors i de
 * l'actualització de l'app.
 */
public class Receptor extends BroadcastReceiver {

    // Accions dels botons de les notificacions.
    static final String ATURA_ALARMA = "cat.xoriguer.notificacions.ATURA_ALARMA";
    /**
     * These strings must match the actions set on the PendingIntents, as Pausa does with REPREN.
     */
    static final String DESFER = "cat.xoriguer.notificacions.DESFER";
    // Treu la pausa abans d'hora.
    static final String REPREN = "cat.xoriguer.notificacions.REPREN";

    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        if (ATURA_ALARMA.equals(act)) {
            Alertes.aturaAlarma(context);
        } else if (DESFER.equals(act)) {
            // A missing "id" extra becomes 0.
            ServeiNotificacions.restaura(context, intent.getIntExtra("id", 0));
        } else if (REPREN.equals(act)) {
            Pausa.posa(context, 0L);
        } else if (Temporitzadors.ACCIO.equals(act)) {
            // The "k" extra is passed as it is and is null when absent.
            ServeiNotificacions.dispara(context, intent.getStringExtra("k"));
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) {
            // Després d'actualitzar l'app cal tornar a programar els temporitzadors.
            Temporitzadors.reprograma(context);
        }
    }
}
