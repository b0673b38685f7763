package pl.torsatra.lokalizator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void deviceStatusWarnsOnLowBatteryAndStaleContactOrLocation() {
        long now = 100_000;
        assertEquals("", DeviceStatus.warning(80, now - 60, now - 60, now));
        assertEquals("", DeviceStatus.warning(-1, 0, 0, now));
        assertEquals("", DeviceStatus.warning(16, now - 7200, now - 7200, now));
        assertEquals("Niski poziom baterii (15%)", DeviceStatus.warning(15, now - 60, now - 60, now));
        assertEquals("Brak kontaktu od 3 godz.", DeviceStatus.warning(50, now - 3 * 3600, now - 5 * 3600, now));
        assertEquals("Niski poziom baterii (5%)  •  Brak świeżej lokalizacji od 2 godz.", DeviceStatus.warning(5, now - 60, now - 7201, now));
    }

    @Test public void savingAnotherPersonResetsPerUserStateButTheSameKeepsIt() throws Exception {
        Prefs.save(app, "https://locator.example", "a1", "t1", "");
        Prefs.setShareEnabled(app, true); Prefs.setInterval(app, 30); Prefs.setRoster(app, new JSONObject().put("devices", new org.json.JSONArray()));
        Prefs.save(app, "https://locator.example", "a1", "t2", "");
        assertTrue(Prefs.shareEnabled(app)); assertEquals(30, Prefs.interval(app)); assertNotNull(Prefs.roster(app));
        Prefs.save(app, "https://locator.example", "b2", "t2", "");
        assertFalse(Prefs.shareEnabled(app)); assertEquals(15, Prefs.interval(app)); assertNull(Prefs.roster(app));
    }

    @Test public void rosterOlderThan36HoursCountsAsMissing() throws Exception {
        Prefs.setRoster(app, new JSONObject().put("devices", new org.json.JSONArray()));
        assertNotNull(Prefs.roster(app));
        app.getSharedPreferences("wo_lokalizator", Context.MODE_PRIVATE).edit().putLong("roster_at", System.currentTimeMillis() - 36L * 3600 * 1000 - 1000).apply();
        assertNull(Prefs.roster(app));
    }

    @Test public void versionsCompareByNumbersThenPreRelease() {
        assertEquals(1, UpdateManager.compare("0.7.10", "0.7.9"));
        assertEquals(-1, UpdateManager.compare("0.7.2", "1.0.0"));
        assertEquals(0, UpdateManager.compare("0.7.2", "0.7.2"));
        assertEquals(-1, UpdateManager.compare("0.7.3-rc.1", "0.7.3"));
        assertEquals(0, UpdateManager.compare("0.7", "0.7.3"));
    }
}
