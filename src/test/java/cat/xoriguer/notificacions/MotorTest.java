/*
 * Unit tests of the rule engine in Motor, needing no running app. They cover rule matching by app,
 * words, exclusions and the "activa" flag, and weekday and clock windows, including one that wraps
 * midnight. They also cover time until the next listed slot and named vibration patterns. Times
 * come from a(), which sets the weekday and clock fields on the current calendar.
 */
package cat.xoriguer.notificacions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;

public class MotorTest {

    /**
     * Only these fields are set: the week and the milliseconds stay as Calendar.getInstance() gave
     * them.
     */
    private static Calendar a(int diaSetmana, int hora, int minut, int segon) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, diaSetmana);
        c.set(Calendar.HOUR_OF_DAY, hora);
        c.set(Calendar.MINUTE, minut);
        c.set(Calendar.SECOND, segon);
        return c;
    }

    @Test
    public void reglesFrangesIPatrons() throws Exception {
        Calendar dilluns = a(Calendar.MONDAY, 23, 30, 0);
        JSONObject r = new JSONObject("{\"apps\":[\"com.a\"],\"paraules\":[\"CÒPIA\"],\"exclou\":[\"prova\"]}");
        // Words match regardless of case and accents: "CÒPIA" matches "copia", and the exclusion
        // "prova" rejects "Pròva" in the text.
        assertTrue(Motor.coincideix(r, "com.a", "Nova copia", "", dilluns));
        assertFalse(Motor.coincideix(r, "com.b", "Nova copia", "", dilluns));
        assertFalse(Motor.coincideix(r, "com.a", "Copia de", "Pròva", dilluns));
        assertFalse(Motor.coincideix(r, "com.a", "Nova", "", dilluns));
        // put returns the same object, so "activa": false stays on r from here on.
        assertFalse(Motor.coincideix(r.put("activa", false), "com.a", "Nova copia", "", dilluns));

        // As the asserts show, "1" takes in Monday and "7" Sunday, and the 22:00–7:00 window wraps
        // midnight with an exclusive end. So Sunday 6:59 is inside, while Monday 7:00 and Tuesday
        // 23:30 are not.
        JSONObject nit = new JSONObject("{\"dies\":[\"1\",\"7\"],\"de\":\"22:00\",\"a\":\"7:00\"}");
        assertTrue(Motor.dinsHorari(nit, dilluns));
        assertTrue(Motor.dinsHorari(nit, a(Calendar.SUNDAY, 6, 59, 0)));
        assertFalse(Motor.dinsHorari(nit, a(Calendar.MONDAY, 7, 0, 0)));
        assertFalse(Motor.dinsHorari(nit, a(Calendar.TUESDAY, 23, 30, 0)));
        // With no "dies" the window holds on any day; 9:00 is inside and 17:00 is not.
        JSONObject dia = new JSONObject("{\"de\":\"09:00\",\"a\":\"17:00\"}");
        assertTrue(Motor.dinsHorari(dia, a(Calendar.TUESDAY, 9, 0, 0)));
        assertFalse(Motor.dinsHorari(dia, a(Calendar.TUESDAY, 17, 0, 0)));

        assertEquals(30_000L, Motor.finsProperaFranja("10:01", a(Calendar.MONDAY, 10, 0, 45)));
        // Both listed times are not after 10:00:00, so the next one is 09:30 tomorrow. That is 23
        // h 30 min, or 1410 minutes, and a slot equal to now does not count.
        assertEquals(1410 * 60_000L, Motor.finsProperaFranja("09:30; 10:00", a(Calendar.MONDAY, 10, 0, 0)));
        // Commas and spaces also separate slots; after 10:00 the next is 11:00, 60 minutes away.
        assertEquals(60 * 60_000L, Motor.finsProperaFranja("9:30,11:00 23:00", a(Calendar.MONDAY, 10, 0, 0)));
        // Text with no readable time gives -1.
        assertEquals(-1L, Motor.finsProperaFranja("mai", a(Calendar.MONDAY, 10, 0, 0)));

        // "cap" gives an empty pattern, "doble" a fixed four-step one, and "defecte" null rather
        // than an array.
        assertArrayEquals(new long[] {}, Motor.patro("cap"));
        assertArrayEquals(new long[] {0, 180, 120, 180}, Motor.patro("doble"));
        assertNull(Motor.patro("defecte"));
    }
}
