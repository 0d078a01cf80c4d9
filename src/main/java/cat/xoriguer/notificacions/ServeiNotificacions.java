package cat.xoriguer.notificacions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Llegeix les notificacions de la resta d'aplicacions i hi aplica les regles de l'usuari.
 *  Només té efecte si teniu habilitat l'accés a notificacions.
 */
public class ServeiNotificacions extends NotificationListenerService {

    // ---------------- rèplica ----------------

    /** Record d'una notificació exposada, amb prou informació per tornar-la a mostrar tal qual. */
    static final class Desat {
        int id;                 // identificador propi amb què l'hem reexposada
        String clau;            // clau (key) de la notificació original
        String paquet;
        String titol;
        /** Text de la notificació original. */
        String text;
        /** Acció d'obrir l'original. */
        PendingIntent obrir;
        Notification notificacio; // la notificació original
        boolean ongoing;
    }

    /** Notificacions desades per id propi; es conserven les 300 més recents. */
    private static final Map<Integer, Desat> perId = new LinkedHashMap<Integer, Desat>(64, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Integer, Desat> e) {
            return size() > 300;
        }
    };

    /** Clau de la notificació -> id propi. */
    private static final Map<String, Integer> idPerClau = new HashMap<>();
    private static int seguent = (int) ((System.currentTimeMillis() / 1000) % 100000) * 2 + 10000;
    // Els ids avancen de dos en dos a partir d'un valor que depèn de l'hora d'arrencada

    /** Últim títol i text vistos per a cada clau, fins que la notificació es retira. Si es publica la mateixa
     *  notificació una altra vegada amb el mateix títol i el mateix text, no s'hi tornen a aplicar les regles. */
    private final Map<String, String> darreraFirma = new HashMap<>();

    /** Quan es va sonar darrerament per a cada grup de refredament. */
    private final Map<String, Long> ultimaAlerta = new HashMap<>();

    /** El servei connectat, si n'hi ha. */
    static ServeiNotificacions actiu;

    /** Clau de la notificació en què sona l'alarma ara, perquè en cancel·lar-la s'aturi. */
    private String clauAlarma;

    @Override
    public void onListenerConnected() {
        actiu = this;
        Alertes.canals(this);
        aplicaControl();
        Temporitzadors.reprograma(this);
    }

    /** Fins quan està posposada la notificació amb aquesta clau (0 si no ho està). */
    private long posposadaFins(String clau) {
        return Magatzem.objecte(this, "posposades").optLong(clau, 0);
    }

    private void posposada(String clau, long fins) {
        JSONObject o = Magatzem.objecte(this, "posposades");
        long ara = System.currentTimeMillis();
        try {
            if (fins > 0) o.put(clau, fins); else o.remove(clau);
            // Es netegen les que van vèncer fa més d'un dia
            List<String> vella = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                if (o.optLong(k) < ara - 86_400_000L) vella.add(k);
            }
            for (String k : vella) o.remove(k);
        } catch (Exception ignorat) { }
        Magatzem.desaObjecte(this, "posposades", o);
    }

    @Override
    public void onListenerDisconnected() {
        if (actiu == this) actiu = null;
    }

    @Override
    public void onDestroy() {
        if (actiu == this) actiu = null;
        super.onDestroy();
    }

    /** Amb l'opció de control, demana al sistema que no faci els efectes (so i vibració) de les notificacions. */
    void aplicaControl() {
        int hints = Magatzem.ajustos(this).optBoolean("control", false) ? HINT_HOST_DISABLE_NOTIFICATION_EFFECTS : 0;
        try { requestListenerHints(hints); } catch (Exception ignorat) { }
    }

    /** Torna a aplicar l'opció de control al servei connectat. */
    static void actualitza() {
        ServeiNotificacions servei = actiu;
        if (servei != null) servei.aplicaControl();
    }

    /** Si el servei és connectat. */
    static boolean connectat() {
        return actiu != null;
    }

    static String cadena(Bundle b, String clau) {
        if (b == null) return "";
        CharSequence cs = b.getCharSequence(clau);
        return cs == null ? "" : cs.toString();
    }

    // ---------------- so i vibració ----------------

    /** So i vibració que faria la notificació original, i si alerta. */
    static final class Efecte {
        Uri so;
        long[] patro;
        boolean vibra;
        boolean alerta;
    }

    /** Decideix si la notificació original ha de sonar, i amb què. L'origen és el
     *  {@link Ranking} i el seu canal; dins d'un grup, el comportament d'alerta del grup pot
     *  fer que no soni el resum o que no soni cap fill. */
    Efecte efecte(StatusBarNotification sbn, RankingMap rankings) {
        Efecte e = new Efecte();
        Notification n = sbn.getNotification();
        boolean resum = (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
        int conducta = n.getGroupAlertBehavior();
        if (n.getGroup() != null
                && ((resum && conducta == Notification.GROUP_ALERT_CHILDREN)
                || (!resum && conducta == Notification.GROUP_ALERT_SUMMARY))) return e;

        Ranking ranking = new Ranking();
        if (rankings == null || !rankings.getRanking(sbn.getKey(), ranking)) return e;
        if (ranking.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
                || !ranking.matchesInterruptionFilter()) return e;

        // El so i el patró surten del canal.
        NotificationChannel canal = ranking.getChannel();
        if (canal != null) {
            e.so = canal.getSound();
            e.vibra = canal.shouldVibrate();
            e.patro = canal.getVibrationPattern();
        }
        e.alerta = e.so != null || e.vibra;
        return e;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        onNotificationPosted(sbn, getCurrentRanking());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap ranking) {
        try { processa(sbn, ranking); } catch (Exception e) { Log.e("XoriguerNotif", "processa", e); }
    }

    private void processa(StatusBarNotification sbn, RankingMap ranking) {
            if (getPackageName().equals(sbn.getPackageName())) return;

            Notification n = sbn.getNotification();
            String clau = sbn.getKey();
            String origen = sbn.getPackageName();
            Bundle extres = n.extras;
            String titol = cadena(extres, Notification.EXTRA_TITLE);
            // S'agafa el text llarg si n'hi ha, i si no el text normal.
            String cos = cadena(extres, Notification.EXTRA_BIG_TEXT);
            if (cos.isEmpty()) cos = cadena(extres, Notification.EXTRA_TEXT);
            boolean persistent = sbn.isOngoing() || (n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0;
            // El resum d'un grup no és un avís sinó la capçalera del grup.
            boolean resumGrup = (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;

            long ara = System.currentTimeMillis();
            JSONObject ajustos = Magatzem.ajustos(this);
            boolean control = ajustos.optBoolean("control", false);

            // Una notificació republicada amb el mateix títol i text, o una actualització d'una ja vista amb
            // «només alertar un cop», sense haver-se retirat, és un replantejament: no s'hi tornen a aplicar les regles.
            String firma = titol + "\u0001" + cos;
            String anterior = darreraFirma.put(clau, firma);
            boolean mateixa = firma.equals(anterior);
            boolean actualitzada = (n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0
                    && anterior != null && idPerClau.containsKey(clau);
            boolean replantejament = mateixa || actualitzada;

            // Una notificació posposada que torna a la seva hora no es torna a posposar.
            long posposadaFins = posposadaFins(clau);
            boolean arribaPosposada = posposadaFins > 0 && ara >= posposadaFins - 60_000;
            if (arribaPosposada) posposada(clau, 0);

            Efecte efecte = efecte(sbn, ranking);

            // Les notificacions en curs i els resums de grup no es desen ni passen per les regles.
            if (persistent || resumGrup) {
                // Amb l'opció de control, un resum nou fa l'efecte de l'original.
                if (control && !replantejament && efecte.alerta && !persistent)
                    Alertes.alerta(this, efecte.so != null ? efecte.so.toString() : "cap", null, efecte.so, efecte.patro, efecte.vibra);
                return;
            }

            // (1) Es desa la notificació amb un id propi, el mateix per a cada clau.
            int id = idPerClau.containsKey(clau) ? idPerClau.get(clau) : (seguent += 2);
            idPerClau.put(clau, id);
            {
                Desat d = new Desat();
                d.id = id;
                d.clau = clau;
                d.paquet = origen;
                d.titol = titol;
                d.text = cos;
                d.obrir = n.contentIntent;
                d.notificacio = n;
                synchronized (perId) { perId.put(id, d); }
            }

            // (2) Regles, només si no és un replantejament
            if (!replantejament) {
                Calendar instant = Calendar.getInstance();
                JSONArray regles;
                if (Magatzem.enPausa(this)) {
                    regles = new JSONArray();      // en pausa no s'aplica cap regla
                }
                else {
                    regles = Magatzem.regles(this);
                }

                StringBuilder quines = new StringBuilder();
                String accio = null;
                String soAlerta = null;
                long[] patroAlerta = null;
                boolean silenciada = false, tipusAlerta = false;

                for (int i = 0; i < regles.length(); i++) {
                    JSONObject r = regles.optJSONObject(i);
                    if (r == null || !Motor.coincideix(r, origen, titol, cos, instant))
                        continue;
                    String a = r.optString("accio", "");
                    if (quines.length() > 0) quines.append(", ");
                    quines.append(r.optString("nom", a));

                    switch (a) {
                        case "alarma":
                            Alertes.alarma(this, titol.isEmpty() ? Alertes.nomApp(this, origen) : titol, cos,
                                    r.optString("so", ""));
                            clauAlarma = clau;
                            accio = "alarma";
                            silenciada = true;
                            break;
                        case "secret":
                            cancelNotification(clau);
                            Alertes.copia(this, id, origen, titol, cos, n.contentIntent, true);
                            if (control && efecte.alerta) Alertes.alerta(this, efecte.so != null ? efecte.so.toString() : "cap", null, efecte.so, efecte.patro, efecte.vibra);
                            historial(id, origen, titol, cos, "amagada", quines.toString());
                            return;
                        case "ignora":
                            cancelNotification(clau);
                            historial(id, origen, titol, cos, "ignorada", quines.toString());
                            return;
                        case "alerta":
                            // El so i la vibració que demana la regla
                            soAlerta = r.optString("so", "defecte");
                            patroAlerta = Motor.patro(r.optString("vibracio", "defecte"));
                            tipusAlerta = true;
                            break;
                        case "silencia":
                            if (control) { accio = "silenciada"; silenciada = true; }
                            break;
                        case "recorda":
                            programaRecordatori(clau, Math.max(1, r.optInt("minuts", 5)),
                                    r.optInt("vegades", 6), efecte, id);
                            break;
                        case "posposa":
                            // S'amaga fins a la propera franja; si acaba de tornar d'una posposada, no es torna a posposar.
                            long fins = arribaPosposada ? 0 : Motor.finsProperaFranja(r.optString("franges", ""), instant);
                            if (fins > 0) {
                                long d = ara + fins;
                                posposada(clau, d);
                                snoozeNotification(clau, fins);
                                SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ROOT);
                                historial(id, origen, titol, cos, "posposada fins " + df.format(d), quines.toString());
                                return;
                            }
                            break;  // sense franja propera, la regla no fa res
                        case "respon":
                            // La resposta s'envia quan venç el temporitzador
                            programaResposta(clau, Math.max(1, r.optInt("minuts", 10)),
                                    r.optString("text", ""), id);
                            break;
                        case "refreda":
                            String grup = origen + "|" + titol;
                            Long darrera = ultimaAlerta.get(grup);
                            if (darrera != null
                                    && ara - darrera < r.optInt("segons", 60) * 1000L) {
                                accio = "silenciada (refredament)";
                                silenciada = true;
                            }
                            ultimaAlerta.put(grup, ara);
                            break;
                    }
                }
                int refredament = ajustos.optInt("refredaGlobal", 0);
                if (refredament > 0 && !silenciada) {
                    String grup = "*" + origen + "|" + titol;
                    Long darrera = ultimaAlerta.get(grup);
                    if (darrera != null && ara - darrera < refredament * 1000L) {
                        if (accio == null) accio = "silenciada (refredament)";
                        silenciada = true;
                    }
                    ultimaAlerta.put(grup, ara);
                }
                if (control) {
                    if (!silenciada && (efecte.alerta || tipusAlerta)) {
                        if (!tipusAlerta) soAlerta = efecte.so != null ? efecte.so.toString() : "cap";
                        Alertes.alerta(this, soAlerta, patroAlerta, efecte.so, efecte.patro, efecte.vibra);
                    }
                } else if (tipusAlerta && !silenciada) {
                    // Sense l'opció de control, el sistema ja fa l'efecte original; només s'hi afegeix el de la regla.
                    Alertes.alerta(this, soAlerta, patroAlerta, null, null, false);
                }
                historial(id, origen, titol, cos, accio, quines.toString());
            }
    }

    private void historial(int id, String origen, String titol, String cos, String accio, String regles) {
        if (!Magatzem.ajustos(this).optBoolean("historial", true)) return;
        try {
            JSONObject o = new JSONObject();
            o.put("id", String.valueOf(id));
            o.put("t", System.currentTimeMillis());
            o.put("paquet", origen);
            o.put("app", Alertes.nomApp(this, origen));
            o.put("titol", titol);
            // El text es retalla a 1000 caràcters
            o.put("text", cos.length() > 1_000 ? cos.substring(0, 1_000) : cos);
            if (accio != null) o.put("accio", accio);
            if (regles != null && !regles.isEmpty()) o.put("regles", regles);
            Magatzem.afegeix(this, o);
        } catch (Exception ignorat) { }
    }

    /** La notificació activa amb aquesta clau, si encara hi és. {@code null} si ja no hi és. */
    private StatusBarNotification activa(String clau) {
        try {
            StatusBarNotification[] llista = getActiveNotifications();
            if (llista != null)
                for (StatusBarNotification s : llista)
                    if (clau.equals(s.getKey())) return s;
        } catch (Exception ignorat) {
        }
        return null;
    }

    private void programaRecordatori(String clau, int minuts, int vegades, Efecte efecte, int id) {
        try {
            JSONObject dades = new JSONObject();
            dades.put("clau", clau);
            dades.put("tipus", "rec");
            dades.put("id", id);
            dades.put("minuts", minuts);
            dades.put("queden", Math.max(1, Math.min(vegades, 30)));
            dades.put("quan", System.currentTimeMillis() + minuts * 60_000L);
            dades.put("so", efecte.so != null ? efecte.so.toString() : "defecte");
            if (efecte.patro != null) {
                JSONArray p = new JSONArray();
                for (long x : efecte.patro) p.put(x);
                dades.put("patro", p);
            }
            Temporitzadors.programa(this, dades);
        } catch (Exception ignorat) {
        }
    }

    /** Programa una resposta automàtica a la notificació d'aquí a uns minuts. Un text buit no
     *  programa res. */
    private void programaResposta(String clau, int minuts, String text, int id) {
        if (text.isEmpty()) return;
        try {
            JSONObject dades = new JSONObject();
            dades.put("clau", clau);
            dades.put("tipus", "resp");
            dades.put("id", id);
            dades.put("text", text);
            dades.put("quan", System.currentTimeMillis() + minuts * 60_000L);
            Temporitzadors.programa(this, dades);
        } catch (Exception ignorat) {
        }
    }

    static void dispara(Context ctx, String idTasca) {
        if (idTasca == null) return;
        JSONObject dades = Temporitzadors.llegeix(ctx, idTasca);
        if (dades == null) return;
        ServeiNotificacions servei = actiu;
        if (servei == null) {
            // Sense servei connectat, es reintenta d'aquí a un minut fins a cinc vegades i després es descarta
            int n = dades.optInt("reintents", 0);
            if (n >= 5) { Temporitzadors.treu(ctx, idTasca); return; }
            try {
                dades.put("reintents", n + 1);
                dades.put("quan", System.currentTimeMillis() + 60_000L);
            } catch (Exception ignorat) { }
            Temporitzadors.programa(ctx, dades);
            return;
        }
        servei.executa(idTasca, dades);
    }

    private void executa(String idTasca, JSONObject dades) {
        StatusBarNotification sn = activa(dades.optString("clau"));
        if (sn == null) {
            long fins = posposadaFins(dades.optString("clau"));
            if (fins > System.currentTimeMillis()) {
                // Posposada: la tasca es torna a provar un minut després de l'hora en què torna
                try { dades.put("quan", fins + 60_000L); } catch (Exception ignorat) { }
                Temporitzadors.programa(this, dades);
                return;
            }
            // La notificació ja no hi és: es descarta la tasca
            Temporitzadors.treu(this, idTasca);
            return;
        }
        if ("resp".equals(dades.optString("tipus"))) {
            // La resposta automàtica: una sola vegada, s'esborra estigui enviada o no
            Temporitzadors.treu(this, idTasca);
            String text = dades.optString("text");
            if (respon(sn.getNotification(), text))
                Magatzem.marca(this, String.valueOf(dades.optInt("id")), "resposta", text);
            return;
        }
        String so = dades.optString("so", "defecte");
        JSONArray jp = dades.optJSONArray("patro");
        long[] patro = null;
        if (jp != null) {
            patro = new long[jp.length()];
            for (int i = 0; i < jp.length(); i++) patro[i] = jp.optLong(i);
        }
        Alertes.alerta(this, so, null, !"defecte".equals(so) ? Uri.parse(so) : null, patro, true);

        int queden = dades.optInt("queden", 1) - 1;
        if (queden <= 0) {
            Temporitzadors.treu(this, idTasca);
            return;
        }
        try {
            dades.put("queden", queden);
            dades.put("reintents", 0);
            dades.put("quan", System.currentTimeMillis() + dades.optInt("minuts", 5) * 60_000L);
        } catch (Exception ignorat) {
        }
        Temporitzadors.programa(this, dades);
    }

    /** Envia el text a través d'una acció de l'original amb entrada de text; prefereix la de
     *  resposta i, si no n'hi ha, la darrera que en tingui. Retorna si s'ha pogut enviar. */
    boolean respon(Notification orig, String text) {
        Notification.Action accio = null;
        if (orig.actions != null)
            for (Notification.Action a : orig.actions)
                if (a.getRemoteInputs() != null && a.getRemoteInputs().length > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            && a.getSemanticAction() == Notification.Action.SEMANTIC_ACTION_REPLY) { accio = a; break; }
                    accio = a;
                }
        if (accio == null) {
            // Algunes aplicacions només posen la resposta a les accions per al rellotge
            for (Notification.Action a : new Notification.WearableExtender(orig).getActions())
                if (a.getRemoteInputs() != null && a.getRemoteInputs().length > 0) { accio = a; break; }
        }
        if (accio == null) return false;
        try {
            Intent intent = new Intent();
            Bundle resultats = new Bundle();
            for (RemoteInput ri : accio.getRemoteInputs()) resultats.putCharSequence(ri.getResultKey(), text);
            RemoteInput.addResultsToIntent(accio.getRemoteInputs(), intent, resultats);
            accio.actionIntent.send(this, 0, intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap r, int motiu) {
        String clau = sbn.getKey();
        darreraFirma.remove(clau);
        // Una notificació posposada tornarà: se'n conserven els temporitzadors.
        boolean tornant = motiu == REASON_SNOOZED || posposadaFins(clau) > System.currentTimeMillis();
        if (!tornant) Temporitzadors.cancela(this, clau);
        // L'alarma s'atura amb la notificació que l'ha disparada.
        if (clau.equals(clauAlarma)) { Alertes.aturaAlarma(this); clauAlarma = null; }
        if (getPackageName().equals(sbn.getPackageName()) || sbn.isOngoing()) return;
        Integer id0 = idPerClau.get(clau);
        if (id0 == null) return;
        final int id = id0;

        // L'usuari l'ha oberta
        if (motiu == REASON_CLICK) Magatzem.marca(this, String.valueOf(id), "vista", true);

        // L'usuari l'ha apartada: s'ofereix desfer-ho
        if (motiu == REASON_CANCEL && !tornant) {
            JSONObject ajustos = Magatzem.ajustos(this);
            if (ajustos.optBoolean("desfer", true)) {
                final Desat d;
                synchronized (perId) { d = perId.get(id); }
                if (d != null) Alertes.desfer(this, id, d.paquet, d.titol, d.text,
                        ajustos.optInt("segonsDesfer", 10));
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap r) {
        onNotificationRemoved(sbn, r, 0);
    }

    /** Torna a mostrar la còpia d'una notificació desada; si ja no és a memòria, la busca a
     * l'historial.
     */
    static boolean restaura(Context ctx, int id) {
        final Desat d;
        synchronized (perId) { d = perId.get(id); }
        Alertes.nm(ctx).cancel(id + 1);     // treu la notificació auxiliar amb id + 1
        if (d != null) {
            Alertes.copia(ctx, id, d.paquet, d.titol, d.text, d.obrir, false);
            return true;
        }
        // Des de l'historial, sense l'acció d'obrir.
        JSONArray h = Magatzem.historial(ctx);
        for (int i = h.length() - 1; i >= 0; i--) {
            JSONObject o = h.optJSONObject(i);
            if (o != null && String.valueOf(id).equals(o.optString("id"))) {
                Alertes.copia(ctx, id, o.optString("paquet"), o.optString("titol"),
                                o.optString("text"), null, false);
                return true;
            }
        }
        return false;
    }
}
