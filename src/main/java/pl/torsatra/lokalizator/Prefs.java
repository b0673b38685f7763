/*
 * Keeps the app's settings and runtime state in one private SharedPreferences file, read through
 * static getters with fixed defaults and written through setters that each use apply(). Enrollment
 * means server, token and id are all non-empty, and save() replaces those credentials, resetting
 * per-user choices whenever the identity changes. Time-based checks compare stored timestamps with
 * System.currentTimeMillis(): a cached roster counts only for 36 hours, and the beacon counts as
 * alive only for 150 seconds after a heartbeat. migrateExistingConsent() runs its change once,
 * guarded by its own flag.
 */
package pl.torsatra.lokalizator;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class Prefs {
    /**
     * Every accessor opens the same named file, so all keys below share one store and see each
     * other's writes.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("wo_lokalizator", Context.MODE_PRIVATE);
    }
    static String server(Context c) { return prefs(c).getString("server", ""); }
    static String token(Context c) { return prefs(c).getString("token", ""); }
    static String id(Context c) { return prefs(c).getString("id", ""); }
    static String beacon(Context c) { return prefs(c).getString("beacon", ""); }
    /**
     * All three values default to an empty string, so a fresh install is not enrolled until save()
     * stores non-empty values for each.
     */
    static boolean enrolled(Context c) { return !server(c).isEmpty() && !token(c).isEmpty() && !id(c).isEmpty(); }
    /**
     * Defaults to 15 minutes, the same floor that ReportJobService clamps to.
     */
    static int interval(Context c) { return prefs(c).getInt("interval", 15); }
    static boolean shareEnabled(Context c) { return prefs(c).getBoolean("share_enabled", false); }
    static void setShareEnabled(Context c, boolean value) { prefs(c).edit().putBoolean("share_enabled", value).apply(); }
    static int batterySignalStage(Context c) { return prefs(c).getInt("battery_signal_stage", 0); }
    static void setBatterySignalStage(Context c, int value) { prefs(c).edit().putInt("battery_signal_stage", value).apply(); }
    /**
     * When beacon_wanted has never been written, the stored beacon_active value is used as the
     * default, and false if neither exists.
     */
    static boolean beaconWanted(Context c) {return prefs(c).getBoolean("beacon_wanted", prefs(c).getBoolean("beacon_active", false));}
    static void setBeaconWanted(Context c, boolean value) {prefs(c).edit().putBoolean("beacon_wanted", value).apply();}
    static long lastGpsFixAt(Context c) { return prefs(c).getLong("last_gps_fix_at", 0); }
    static void setLastGpsFixAt(Context c, long value) { prefs(c).edit().putLong("last_gps_fix_at", value).apply(); }
    static long lastReportAt(Context c) { return prefs(c).getLong("last_report_at", 0); }
    static void setLastReportAt(Context c, long value) { prefs(c).edit().putLong("last_report_at", value).apply(); }
    static long lastAttemptAt(Context c) { return prefs(c).getLong("last_attempt_at", 0); }
    static void setLastAttemptAt(Context c, long value) { prefs(c).edit().putLong("last_attempt_at", value).apply(); }
    static boolean lastReportOk(Context c) { return prefs(c).getBoolean("last_report_ok", false); }
    static void setLastReportOk(Context c, boolean value) { prefs(c).edit().putBoolean("last_report_ok", value).apply(); }
    static boolean beaconActive(Context c) { return prefs(c).getBoolean("beacon_active", false); }
    static void setBeaconActive(Context c, boolean value) { prefs(c).edit().putBoolean("beacon_active", value).apply(); }
    static void setInterval(Context c, int minutes) { prefs(c).edit().putInt("interval", minutes).apply(); }
    static void setRoster(Context c, JSONObject roster) {
        prefs(c).edit().putString("roster", roster.toString()).putLong("roster_at", System.currentTimeMillis()).apply();
    }
    static JSONObject roster(Context c) {
        // A roster older than 36 hours (129,600,000 ms) is treated as absent. When roster_at is 0,
        // because nothing was saved or save() reset it, the age is the whole current epoch time,
        // so this also returns null.
        if (System.currentTimeMillis() - prefs(c).getLong("roster_at",0) > 36L*60*60*1000) return null;
        // An empty stored string or malformed JSON throws inside the constructor and is turned
        // into null, the same result as a stale roster.
        try { return new JSONObject(prefs(c).getString("roster","")); } catch(Exception e){ return null; }
    }
    static String myName(Context c){ return prefs(c).getString("my_name",""); }
    static void setMyName(Context c,String n){ prefs(c).edit().putString("my_name",n).apply(); }

    /**
     * Without an explicit flag, the default is whether a token key exists at all, even an empty
     * one.
     */
    static boolean onboardingDone(Context c) { return prefs(c).getBoolean("onboarding_done", prefs(c).contains("token")); }

    /** Runs once: installs that are already enrolled are treated as onboarded. */
    static void migrateExistingConsent(Context c) {
        SharedPreferences p = prefs(c);
        // The flag is set on the first call whatever else happens, so later calls return here
        // without touching onboarding.
        if (p.getBoolean("settings_v060_migrated", false)) return;
        SharedPreferences.Editor e = p.edit().putBoolean("settings_v060_migrated", true);
        // Only installs that are already enrolled but not marked onboarded are changed, and their
        // step goes back to 0 as it is marked done.
        if (enrolled(c) && !onboardingDone(c)) e.putBoolean("onboarding_done", true).putInt("onboarding_step", 0);
        e.apply();
    }
    /**
     * Status and time are written in the same edit, so restoreAt() always matches the latest
     * status.
     */
    static void noteRestore(Context c, String status) { prefs(c).edit().putString("restore_status", status).putLong("restore_at", System.currentTimeMillis()).apply(); }
    static String restoreStatus(Context c) { return prefs(c).getString("restore_status", "BRAK PRÓBY"); }
    static long restoreAt(Context c) { return prefs(c).getLong("restore_at", 0L); }
    static void beaconHeartbeat(Context c) { prefs(c).edit().putLong("beacon_heartbeat", System.currentTimeMillis()).apply(); }
    /**
     * Alive requires beaconActive and a heartbeat less than 150,000 ms old. A heartbeat 100 s ago
     * passes. A missing heartbeat (0) gives an enormous age and fails, and a clock moved backwards
     * gives a negative age and also fails.
     */
    static boolean beaconRecentlyAlive(Context c) { long t = prefs(c).getLong("beacon_heartbeat", 0L); long age = System.currentTimeMillis() - t; return beaconActive(c) && age >= 0 && age < 150_000L; }
    static void noteBeaconFailure(Context c, String reason) { prefs(c).edit().putString("beacon_health", reason).apply(); }
    static String beaconHealth(Context c) { return prefs(c).getString("beacon_health", "Brak diagnostyki"); }


    /**
     * Detector sound and, below, auto-updates default to on, unlike the other feature flags, which
     * default to off.
     */
    static boolean detectorSound(Context c) { return prefs(c).getBoolean("detector_sound", true); }
    static void setDetectorSound(Context c, boolean v) { prefs(c).edit().putBoolean("detector_sound", v).apply(); }
    static boolean autoUpdates(Context c) { return prefs(c).getBoolean("auto_updates", true); }
    static void setAutoUpdates(Context c, boolean v) { prefs(c).edit().putBoolean("auto_updates", v).apply(); }

    static void setOnboardingDone(Context c, boolean value) { prefs(c).edit().putBoolean("onboarding_done", value).apply(); }
    static int onboardingStep(Context c) { return prefs(c).getInt("onboarding_step", 0); }
    static void setOnboardingStep(Context c, int value) { prefs(c).edit().putInt("onboarding_step", value).apply(); }
    /**
     * Both requests are written in one edit, so they are never stored half-updated.
     */
    static void setRequestedFeatures(Context c, boolean share, boolean beacon) {
        prefs(c).edit().putBoolean("request_share", share).putBoolean("request_beacon", beacon).apply();
    }
    static boolean wantsShare(Context c) { return prefs(c).getBoolean("request_share", false); }
    static boolean wantsBeacon(Context c) { return prefs(c).getBoolean("request_beacon", false); }

    static void save(Context c, String server, String id, String token, String beacon) {
        // The same person means already enrolled with the same id and server. A new token alone,
        // for example after re-enrolling the same id on the same server, keeps every setting.
        boolean samePerson = enrolled(c) && id.equals(id(c)) && server.equals(server(c));
        SharedPreferences.Editor e = prefs(c).edit()
                .putString("server", server)
                .putString("id", id)
                .putString("token", token)
                .putString("beacon", beacon);
        // For a different identity, the interval, onboarding progress, sharing, beacon wish,
        // feature requests and battery stage go back to their defaults, and the cached roster is
        // dropped. roster_at 0 then makes roster() return null.
        if (!samePerson) {
                        e.putInt("interval",15)
             .putBoolean("onboarding_done", false).putInt("onboarding_step",0)
                    .putBoolean("share_enabled", false)
                    .putBoolean("beacon_wanted", false)
                    .putBoolean("request_share", false).putBoolean("request_beacon", false)
                            .putInt("battery_signal_stage", 0)
                    .putString("roster", "")
                    .putLong("roster_at", 0L);
        }
        // The credentials and any resets are committed together by one apply(), so a reader never
        // sees new credentials alongside the previous person's settings.
        e.apply();
    }
}
