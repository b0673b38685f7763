package pl.torsatra.lokalizator;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Sends this phone's location and battery to the family server and keeps its reply. */
final class LocationReporter {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private LocationReporter() {}

    static void background(Runnable work) { new Thread(work, "wo-find-background").start(); }

    /** Reports once off the main thread; done, when given, then runs on the main thread. */
    static void reportOnce(Context context, Runnable done, String reason) {
        Context app = context.getApplicationContext();
        Prefs.setLastAttemptAt(app, System.currentTimeMillis());
        background(() -> {
            try {
                Location fix = newestFix(app);
                JSONObject body = new JSONObject().put("reason", reason == null ? "schedule" : reason);
                if (fix != null) body.put("lat", fix.getLatitude()).put("lon", fix.getLongitude()).put("accuracy", fix.getAccuracy()).put("locationAt", fix.getTime() / 1000);
                BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
                int battery = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                if (battery >= 0 && battery <= 100) body.put("battery", battery);
                JSONObject reply = post(app, body);
                Prefs.setRoster(app, reply);
                Prefs.setLastReportAt(app, System.currentTimeMillis());
                if (fix != null) Prefs.setLastGpsFixAt(app, fix.getTime());
                Prefs.setLastReportOk(app, true);
                if (reply.optBoolean("ring", false)) RingHelper.ring(app);
            } catch (Exception e) {
                Prefs.setLastReportOk(app, false);
            } finally { if (done != null) MAIN.post(done); }
        });
    }

    /** The newest last known fix of any provider; null without one or without permission. */
    private static Location newestFix(Context c) {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (lm == null) return null;
        for (String provider : lm.getProviders(true)) {
            try { Location l = lm.getLastKnownLocation(provider); if (l != null && (best == null || l.getTime() > best.getTime())) best = l; }
            catch (SecurityException ignored) {}
        }
        return best;
    }

    private static JSONObject post(Context c, JSONObject body) throws Exception {
        String server = Prefs.server(c).replaceAll("/+$", "");
        HttpURLConnection conn = (HttpURLConnection) new URL(server + "/api/devices/" + Prefs.id(c) + "/location").openConnection();
        try {
            conn.setConnectTimeout(15_000); conn.setReadTimeout(20_000); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + Prefs.token(c));
            try (OutputStream out = conn.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            if (conn.getResponseCode() != 200) throw new IllegalStateException("HTTP " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream(); ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                in.transferTo(data);
                return new JSONObject(data.toString("UTF-8"));
            }
        } finally { conn.disconnect(); }
    }
}
