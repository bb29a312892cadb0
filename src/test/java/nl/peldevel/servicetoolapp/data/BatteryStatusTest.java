/*
 * Feeds BatteryStatus connection status reports and checks how the texts under "gtwbattery" and
 * "gtwbatteryIsCharging" turn into a whole-number level and a charging flag, and which inputs keep
 * or clear the earlier values.
 */
package nl.peldevel.servicetoolapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusTest {

    /**
     * Builds a status report holding only the two battery keys, with values of any type so that
     * non-text inputs can be tried.
     */
    private static Map<String, Object> report(Object level, Object charging) {
        Map<String, Object> report = new HashMap<>();
        report.put("gtwbattery", level);
        report.put("gtwbatteryIsCharging", charging);
        return report;
    }

    @Test
    public void statusReportGivesLevelAndCharging() {
        BatteryStatus status = new BatteryStatus();
        status.processConnectionStatusReport(report("85%", "Yes"));
        assertEquals(Integer.valueOf(85), status.getBatteryLevel());
        assertTrue(status.isBatteryCharging());

        status.processConnectionStatusReport(report("72.5%", "Yes"));
        // "72.5%" gives 72, not 73.
        assertEquals(Integer.valueOf(72), status.getBatteryLevel());
    }

    @Test
    public void unknownTextsKeepOrClearTheValues() {
        BatteryStatus status = new BatteryStatus();
        status.processConnectionStatusReport(report("40%", "Yes"));
        // An empty level and an unknown charging text leave the earlier 40 and charging as they
        // were.
        status.processConnectionStatusReport(report("", "Maybe"));
        assertEquals(Integer.valueOf(40), status.getBatteryLevel());
        assertTrue(status.isBatteryCharging());

        // A level given as a number instead of text clears the level, and a null charging value
        // sets charging to false.
        status.processConnectionStatusReport(report(40, null));
        assertNull(status.getBatteryLevel());
        assertFalse(status.isBatteryCharging());
    }
}
