package pl.torsatra.lokalizator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.WoStub;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String ANIA = MapActivityTest.ANIA;
    private WoStub stub;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void startStub() throws Exception { stub = WoStub.start(); }
    @After public void stopStub() { stub.stop(); }

    /** Runs the main looper until the background work has handed its result back. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private boolean report() throws InterruptedException {
        ReportJobService job = Robolectric.setupService(ReportJobService.class);
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
        return Prefs.lastReportOk(app);
    }

    @Test public void reportSendsFixAndBatteryKeepsTheRosterAndRings() throws Exception {
        Prefs.save(app, "https://locator.example", ANIA, "token-ania", "");
        Prefs.setShareEnabled(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297); fix.setLongitude(21.0122); fix.setAccuracy(12); fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        stub.ring(ANIA);
        assertTrue(report());
        assertEquals(52.2297, stub.lastReport(ANIA).getDouble("lat"), 1e-9);
        assertEquals(64, stub.lastReport(ANIA).getInt("battery"));
        assertEquals(fix.getTime(), Prefs.lastGpsFixAt(app));
        assertEquals(2, Prefs.roster(app).getJSONArray("devices").length());
        assertEquals(21.0122, Prefs.roster(app).getJSONArray("devices").getJSONObject(0).getDouble("lon"), 1e-9);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        shadowOf(app.getSystemService(Vibrator.class)).reset();
        assertTrue(report());
        assertFalse("a ring is delivered once", shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        Prefs.save(app, "https://locator.example", ANIA, "wrong", "");
        assertFalse(report());
    }

    @Test public void mapFetchesAvatarsForAPairedPhone() throws Exception {
        Prefs.save(app, "https://locator.example", MapActivityTest.TATA, "token-tata", "");
        android.webkit.WebView web = MapActivityTest.loadPage(MapActivityTest.open());
        await(() -> shadowOf(web).getLastEvaluatedJavascript().startsWith("window.woFindSetAvatar(\"" + ANIA + "\",\""));
    }

    private File release(String version) throws Exception {
        File apk = new File(app.getFilesDir(), "release.apk");
        byte[] bytes = new byte[4096]; new java.util.Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        stub.release(apk, version);
        return apk;
    }

    @Test public void quietCheckStoresAndNotifiesANewerReleaseOnly() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (String version : new String[]{"0.7.3", "0.7.2"}) {
            release(version);
            UpdateJobService job = Robolectric.setupService(UpdateJobService.class);
            assertTrue(job.onStartJob(null));
            await(() -> shadowOf(job).getIsJobFinished());
            boolean newer = version.equals("0.7.3");
            assertEquals(newer ? 1 : 0, shadowOf(notifications).getAllNotifications().size());
            assertEquals(newer ? version : "", app.getSharedPreferences("wo_find_updater", 0).getString("version", ""));
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(newer, ShadowAlertDialog.getLatestAlertDialog() != null);
            notifications.cancelAll(); ShadowAlertDialog.reset();
        }
    }

    private AlertDialog offer(Activity activity) throws Exception {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName(); archive.setLongVersionCode(703);
        archive.signatures = new Signature[]{new Signature("0a0b0c")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "wo-find-update.part").getAbsolutePath(), archive);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = archive.signatures; installed.signingInfo = null;
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateManager.checkInteractive(activity);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nowa wersja WO Find 0.7.3", shadowOf(dialog).getTitle().toString());
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test public void manualUpdateDownloadsVerifiesAndStartsTheInstaller() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = release("0.7.3");
        offer(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateApkProvider.APK_URI, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes()); }
    }

    @Test public void aWrongChecksumHoldsTheUpdateAndLeavesNoFile() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = release("0.7.3");
        AlertDialog dialog = offer(activity);
        byte[] changed = Files.readAllBytes(apk.toPath()); changed[0] ^= 1; Files.write(apk.toPath(), changed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Aktualizacja wstrzymana", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(UpdateApkProvider.apkFile(activity).exists());
        assertFalse(new File(app.getCacheDir(), "wo-find-update.part").exists());
    }
}
