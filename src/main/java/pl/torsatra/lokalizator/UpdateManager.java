/*
 * Checks a remote JSON manifest for a newer build of this app, keeps the offer in private
 * preferences, and can download it, verify it and hand it to the system installer. checkQuiet and
 * checkInteractive run findNewRelease on worker threads; a found release is written by save and
 * then announced by notification or offered in a dialog, while maybePrompt later reads it back
 * through stored. download streams the APK into the cache while hashing it, checks size, SHA-256,
 * package name, version code and signing certificates, then moves it to the UpdateApkProvider file
 * before install opens the installer. All UI work is posted to the main-thread handler and is
 * skipped once the activity is finishing or destroyed.
 */
package pl.torsatra.lokalizator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateManager {
    private static final String MANIFEST = "https://vendor.example/updates.json";
    private static final String PACKAGE = "pl.torsatra.lokalizator";
    private static final String CHANNEL = "wo_find_updates";
    private static final String PREFS = "wo_find_updater";
    /**
     * 50 MiB (52,428,800 bytes) is the upper bound both for the size a manifest may declare and
     * for the bytes download will actually write.
     */
    private static final long MAX_APK = 50L * 1024L * 1024L;
    /**
     * Created at class load on the main looper so any worker thread here can post dialogs and
     * callbacks to the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UpdateManager() {}

    /**
     * One manifest entry; findNewRelease and stored only hand one out after the version, hash,
     * size and URL checks pass.
     */
    private static final class Release {
        String version;
        String url;
        String sha256;
        long size;
    }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Uses the application context so the worker thread keeps no Activity alive. Every exception,
     * including a SecurityException from a malformed manifest, is swallowed and leaves the saved
     * release as it was; only a clean "no newer version" result clears it. completion is posted to
     * the main thread in every case.
     */
    static void checkQuiet(Context context, Runnable completion) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                Release release = findNewRelease(app);
                if (release != null) { save(app, release); notifyAvailable(app, release); }
                else clear(app);
            } catch (Exception ignored) {
            } finally { if (completion != null) MAIN.post(completion); }
        }, "wo-find-update-check").start();
    }

    static void checkInteractive(Activity activity) {
        new Thread(() -> {
            try {
                Release release = findNewRelease(activity);
                if (release != null) save(activity, release);
                MAIN.post(() -> {
                    // The network call may outlast the activity, so the dialog is only built while
                    // the activity still has a live window.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (release == null) {
                        clear(activity);
                        new AlertDialog.Builder(activity).setTitle("WO Find")
                                .setMessage("Masz aktualną wersję aplikacji.")
                                .setPositiveButton("OK", null).show();
                    } else showOffer(activity, release);
                });
            } catch (Exception ignored) {
                MAIN.post(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        new AlertDialog.Builder(activity).setTitle("Aktualizacje")
                                .setMessage("Nie można teraz sprawdzić wersji. Sprawdź internet i spróbuj ponownie.")
                                .setPositiveButton("OK", null).show();
                    }
                });
            }
        }, "wo-find-update-manual").start();
    }

    /**
     * Re-checks the stored release against the installed version because the app may have been
     * updated since it was saved. The version is written to "prompted" before the dialog is
     * posted, so each version is offered automatically at most once even if the user dismisses it.
     */
    static void maybePrompt(Activity activity) {
        Release release = stored(activity);
        if (release == null || compare(release.version, currentVersion(activity)) <= 0) return;
        SharedPreferences p = prefs(activity);
        if (release.version.equals(p.getString("prompted", ""))) return;
        p.edit().putString("prompted", release.version).apply();
        MAIN.post(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) showOffer(activity, release); });
    }

    /**
     * Reads at most 256 KiB of manifest and takes the first product with id "wo-lokalizator"; none
     * found or available=false gives null. Malformed fields throw instead of returning null, so
     * callers take their error path and checkQuiet keeps the old saved data. A release is returned
     * only when strictly newer than the installed versionName.
     */
    private static Release findNewRelease(Context context) throws Exception {
        HttpsURLConnection conn = openTrusted(MANIFEST);
        try (InputStream in = conn.getInputStream()) {
            String body = new String(readBounded(in, 256 * 1024), StandardCharsets.UTF_8);
            JSONArray products = new JSONObject(body).getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (!"wo-lokalizator".equals(product.optString("id"))) continue;
                // An unavailable matching product ends the scan at once; later entries with the
                // same id are not looked at.
                if (!product.optBoolean("available", false)) return null;
                Release release = new Release();
                release.version = product.getString("version");
                release.url = product.getString("download_url");
                release.sha256 = product.getString("sha256").toLowerCase(java.util.Locale.ROOT);
                release.size = product.getLong("size");
                // Accepts versions like "2.4.1" or "2.4.1-beta.2", a hash of exactly 64 hex digits
                // (after lowercasing above), a size from 1024 bytes to MAX_APK, and a URL that
                // passes trustedDownload.
                if (!release.version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(-[A-Za-z0-9.-]+)?")
                        || !release.sha256.matches("[a-f0-9]{64}") || release.size < 1024 || release.size > MAX_APK
                        || !trustedDownload(release.url)) throw new SecurityException("Nieprawidłowy manifest aktualizacji");
                return compare(release.version, currentVersion(context)) > 0 ? release : null;
            }
            return null;
        } finally { conn.disconnect(); }
    }

    /**
     * Requires https, the fixed host, the default or 443 port and no user-info, so a URL carrying
     * "user@" before the host is refused.
     */
    private static boolean trustedUrl(URL url) {
        return "https".equalsIgnoreCase(url.getProtocol())
                && "vendor.example".equalsIgnoreCase(url.getHost())
                && (url.getPort() == -1 || url.getPort() == 443)
                && url.getUserInfo() == null;
    }

    /**
     * Besides trustedUrl, the path must be exactly /download.php and one &-separated query item
     * must equal program=wo-lokalizator; "program=wo-lokalizator-x" does not count. Unparseable
     * input returns false.
     */
    private static boolean trustedDownload(String value) {
        try {
            URL url = new URL(value);
            if (!trustedUrl(url) || !"/download.php".equals(url.getPath())) return false;
            String q = url.getQuery();
            return q != null && java.util.Arrays.asList(q.split("&")).contains("program=wo-lokalizator");
        } catch (Exception ignored) { return false; }
    }

    // Follows at most three redirects by hand, re-checking the host on every hop.
    private static HttpsURLConnection openTrusted(String value) throws Exception {
        URL url = new URL(value);
        // Allows the first request plus three redirects; a redirect seen on the fourth request
        // throws at the Location check.
        for (int redirects = 0; redirects <= 3; redirects++) {
            if (!trustedUrl(url)) throw new SecurityException("Połączenie poza Acme");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Automatic following would connect to a redirect target before trustedUrl could
            // inspect it, so each hop is handled here.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("Accept", "application/octet-stream, application/json");
            // This call sends the request; any status other than 200 or 3xx, such as 204 or 404,
            // ends in an IOException.
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                String next = conn.getHeaderField("Location");
                conn.disconnect();
                if (next == null || redirects == 3) throw new SecurityException("Nieprawidłowe przekierowanie");
                // Resolves a relative Location against the current URL, e.g. "/download.php?x=1"
                // stays on the same host; the loop head then re-checks it.
                url = new URL(url, next);
            } else if (code == 200) return conn;
            else { conn.disconnect(); throw new IOException("HTTP " + code); }
        }
        throw new IOException("Za dużo przekierowań");
    }

    /**
     * Buffers the whole stream in memory and throws as soon as the total would pass limit: with
     * 256 KiB, 262,144 bytes pass and 262,145 throw. Zero-length reads are skipped.
     */
    private static byte[] readBounded(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            if (read == 0) continue;
            if (out.size() + read > limit) throw new SecurityException("Manifest za duży");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String currentVersion(Context c) {
        // Any lookup failure yields "0.0.0", so every valid manifest version then compares as
        // newer.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception ignored) { return "0.0.0"; }
    }

    // Compares major.minor.patch; on equal numbers a version without a pre-release suffix ranks higher.
    static int compare(String a, String b) {
        String[] left = a.split("-", 2), right = b.split("-", 2);
        String[] l = left[0].split("\\."), r = right[0].split("\\.");
        try {
            // Parts are compared as integers, so "1.2.10" beats "1.2.9". Fewer than three parts or
            // a non-numeric part makes the method return 0, treating the versions as equal.
            for (int i = 0; i < 3; i++) { int d = Integer.compare(Integer.parseInt(l[i]), Integer.parseInt(r[i])); if (d != 0) return d; }
        } catch (Exception ignored) { return 0; }
        // Two pre-release suffixes are never compared with each other: "1.0.0-a" against "1.0.0-b"
        // gives 0, while "1.3.0-beta" against "1.3.0" gives -1.
        return left.length == right.length ? 0 : (left.length == 1 ? 1 : -1);
    }

    private static void save(Context c, Release r) { prefs(c).edit().putString("version", r.version).putString("url", r.url).putString("sha256", r.sha256).putLong("size", r.size).apply(); }
    /**
     * Leaves "prompted" and "notified" in place, so a version already announced stays suppressed
     * if it is offered again.
     */
    private static void clear(Context c) { prefs(c).edit().remove("version").remove("url").remove("sha256").remove("size").apply(); }
    private static Release stored(Context c) {
        // Applies the same checks as findNewRelease, so a missing or altered entry gives null;
        // with no saved data the size default 0 already fails the 1024-byte minimum.
        SharedPreferences p = prefs(c); Release r = new Release(); r.version = p.getString("version", ""); r.url = p.getString("url", ""); r.sha256 = p.getString("sha256", ""); r.size = p.getLong("size", 0);
        return r.version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(-[A-Za-z0-9.-]+)?") && r.sha256.matches("[a-f0-9]{64}") && r.size >= 1024 && r.size <= MAX_APK && trustedDownload(r.url) ? r : null;
    }

    private static void notifyAvailable(Context context, Release release) {
        // "notified" is written only after the notification is posted, so a missing permission or
        // manager leaves the version unmarked and a later check tries again.
        SharedPreferences p = prefs(context); if (release.version.equals(p.getString("notified", ""))) return;
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Aktualizacje WO Find", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; CLEAR_TOP brings
        // an existing MainActivity forward instead of stacking a new one.
        PendingIntent pending = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("WO Find " + release.version + " jest dostępny")
                .setContentText("Otwórz aplikację, aby zatwierdzić aktualizację.")
                .setContentIntent(pending).setAutoCancel(true).build();
        // A fixed id makes a notice for a newer version replace the earlier one.
        manager.notify(9060, n);
        p.edit().putString("notified", release.version).apply();
    }

    private static void showOffer(Activity activity, Release release) {
        new AlertDialog.Builder(activity).setTitle("Nowa wersja WO Find " + release.version)
                .setMessage("Aplikacja może pobrać sprawdzony instalator. Android poprosi o zgodę na instalację. Nie instalujemy aktualizacji po cichu.")
                .setNegativeButton("Później", null)
                .setPositiveButton("Pobierz i zainstaluj", (dialog, which) -> download(activity, release)).show();
    }

    /**
     * Removes any leftover partial file, then writes and hashes in a single pass. The exact size
     * and hash, then package and signature, are checked before the file is moved to the provider's
     * path and install runs on the main thread. Any failure deletes the partial file and shows a
     * dialog, leaving a previously moved APK untouched.
     */
    private static void download(Activity activity, Release release) {
        new Thread(() -> {
            File part = new File(activity.getCacheDir(), "wo-find-update.part");
            try {
                part.delete(); MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpsURLConnection conn = openTrusted(release.url);
                long written = 0;
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16 * 1024]; int read;
                    while ((read = in.read(buffer)) >= 0) {
                        // With a declared size of 10,000,000, the read that pushes the total to
                        // 10,000,001 bytes aborts before that chunk is written.
                        if (read == 0) continue; written += read; if (written > MAX_APK || written > release.size) throw new SecurityException("Rozmiar APK");
                        out.write(buffer, 0, read); digest.update(buffer, 0, read);
                    }
                    // Flushes the file to storage before it is verified and moved.
                    out.getFD().sync();
                } finally { conn.disconnect(); }
                // toHex produces lowercase digits, matching the lowercased manifest hash; a short
                // stream fails the size comparison.
                if (written != release.size || !toHex(digest.digest()).equals(release.sha256)) throw new SecurityException("Niezgodna suma kontrolna aktualizacji");
                verifyApk(activity, part);
                File target = UpdateApkProvider.apkFile(activity);
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                MAIN.post(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) install(activity); });
            } catch (Exception e) {
                part.delete();
                MAIN.post(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) new AlertDialog.Builder(activity).setTitle("Aktualizacja wstrzymana").setMessage("Pobranie lub weryfikacja APK nie powiodła się. Dotychczasowa aplikacja działa bez zmian.").setPositiveButton("OK", null).show(); });
            }
        }, "wo-find-update-download").start();
    }

    /**
     * value & 255 turns a signed byte such as -1 into 255 ("ff"), and %02x pads 10 to "0a" so
     * every byte gives two characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder b = new StringBuilder(bytes.length * 2); for (byte value : bytes) b.append(String.format(java.util.Locale.ROOT, "%02x", value & 255)); return b.toString();
    }

    private static Signature[] signatures(PackageInfo info) {
        // From API 28, a multi-signer package reports its current signers, otherwise the
        // certificate history; older releases use the legacy signatures field.
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) return info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory();
        return info.signatures;
    }

    private static long packageVersion(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Rejects the archive unless its package name is PACKAGE, its version code is strictly higher
     * than the installed one, and its signature array equals the installed one element by element
     * in the same order.
     */
    private static void verifyApk(Context context, File file) throws Exception {
        PackageManager pm = context.getPackageManager(); int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags); PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        if (archive == null || installed == null || !PACKAGE.equals(archive.packageName) || packageVersion(archive) <= packageVersion(installed) || signatures(archive) == null || signatures(installed) == null || !java.util.Arrays.equals(signatures(archive), signatures(installed))) throw new SecurityException("Nieprawidłowy pakiet lub podpis aktualizacji");
    }

    private static void install(Activity activity) {
        // Without the unknown-sources permission the dialog only opens settings; the verified APK
        // remains in place, and the user must return and start the update again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("Zgoda Androida na aktualizację")
                    .setMessage("Android wymaga zezwolenia na instalowanie aplikacji z WO Find. Włącz je w ustawieniach systemu, wróć i ponownie wybierz aktualizację.")
                    .setNegativeButton("Anuluj", null).setPositiveButton("Otwórz ustawienia", (dialog, which) -> { Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())); activity.startActivity(s); }).show();
            return;
        }
        // The installer reads the APK through the provider URI, so it needs the read grant on that
        // URI.
        Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(UpdateApkProvider.APK_URI, "application/vnd.android.package-archive"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivity(intent); }
        catch (Exception ignored) { new AlertDialog.Builder(activity).setTitle("Instalacja").setMessage("Brak aplikacji systemowej do instalacji APK.").setPositiveButton("OK", null).show(); }
    }
}
