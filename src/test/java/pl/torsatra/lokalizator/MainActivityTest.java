package pl.torsatra.lokalizator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The first view under root, depth first, that matches. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Predicate<View> match) {
        if (match.test(root)) return (T) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view under root whose text or hint starts with the given text. */
    static <T extends View> T find(View root, String text) {
        return find(root, v -> v instanceof TextView && (((TextView) v).getText().toString().startsWith(text) || String.valueOf(((TextView) v).getHint()).startsWith(text)));
    }

    private static View screen(Activity a) { return a.getWindow().getDecorView(); }

    @Test public void pairingFormPairsThePhone() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) find(screen(a), "Adres serwera")).setText("https://locator.example");
        ((EditText) find(screen(a), "Identyfikator")).setText("0123456789abcdef0123456789abcdef");
        ((EditText) find(screen(a), "Token")).setText(" token-ania ");
        find(screen(a), "Sparuj telefon").performClick();
        assertTrue(Prefs.enrolled(a));
        assertEquals("token-ania", Prefs.token(a));
        assertNull(find(screen(a), "Adres serwera"));
        assertNotNull(find(screen(a), "Udostępniaj moją lokalizację"));
    }

    @Test public void anEmptyFieldLeavesThePhoneUnpaired() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) find(screen(a), "Adres serwera")).setText("https://locator.example");
        ((EditText) find(screen(a), "Token")).setText("token-ania");
        find(screen(a), "Sparuj telefon").performClick();
        assertFalse(Prefs.enrolled(a));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Telefon nie jest sparowany"));
        assertNotNull(find(screen(a), "Adres serwera"));
    }

    @Test public void sharingToggleSchedulesAndCancelsTheReportJob() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Prefs.save(RuntimeEnvironment.getApplication(), "https://locator.example", "0123456789abcdef0123456789abcdef", "token-ania", "");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompoundButton share = find(screen(a), "Udostępniaj moją lokalizację");
        assertFalse(ReportJobService.isScheduled(a));
        share.setChecked(true);
        assertTrue(ReportJobService.isScheduled(a));
        assertTrue(Prefs.shareEnabled(a));
        share.setChecked(false);
        assertFalse(ReportJobService.isScheduled(a));
    }

    @Test public void sharingWithoutPermissionAsksForegroundThenBackgroundLocation() {
        Prefs.save(RuntimeEnvironment.getApplication(), "https://locator.example", "0123456789abcdef0123456789abcdef", "token-ania", "");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CompoundButton) find(screen(a), "Udostępniaj moją lokalizację")).setChecked(true);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(ReportJobService.isScheduled(a));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{0});
        assertTrue(ReportJobService.isScheduled(a));
    }

    @Test public void rosterDevicesOpenTheMapFocusedOrForAll() throws Exception {
        Prefs.save(RuntimeEnvironment.getApplication(), "https://locator.example", MapActivityTest.ANIA, "token-ania", "");
        Prefs.setRoster(RuntimeEnvironment.getApplication(), new JSONObject().put("devices", new JSONArray(MapActivityTest.DEVICES)));
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(screen(a), "Telefon taty").performClick();
        Intent focused = shadowOf(a).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), focused.getComponent().getClassName());
        assertEquals(MapActivityTest.TATA, focused.getStringExtra(MapActivity.EXTRA_FOCUS));
        assertEquals(2, new JSONArray(focused.getStringExtra(MapActivity.EXTRA_DEVICES)).length());
        find(screen(a), "Wszystkie urządzenia").performClick();
        Intent all = shadowOf(a).getNextStartedActivity();
        assertNull(all.getStringExtra(MapActivity.EXTRA_FOCUS));
        assertEquals(new JSONArray(MapActivityTest.DEVICES).toString(), all.getStringExtra(MapActivity.EXTRA_DEVICES));
    }

    @Test public void autoUpdateToggleCancelsAndRestoresTheUpdateJob() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(UpdateJobService.isScheduled(a));
        CompoundButton auto = find(screen(a), "Sprawdzaj aktualizacje");
        auto.setChecked(false);
        assertFalse(UpdateJobService.isScheduled(a));
        auto.setChecked(true);
        assertTrue(UpdateJobService.isScheduled(a));
    }
}
