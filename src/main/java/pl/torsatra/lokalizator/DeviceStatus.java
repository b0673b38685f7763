package pl.torsatra.lokalizator;

final class DeviceStatus {
    private DeviceStatus() {}
    /**
     * Times are in seconds. Warns at a battery of 15% or less, when the phone has not reported for
     * over 2 hours, or, while it still reports, when its newest location is over 2 hours old. A
     * battery of -1 and times of 0 are unknown and never warn.
     */
    static String warning(int battery, long lastSeen, long locationAt, long now) {
        StringBuilder s = new StringBuilder();
        if (battery >= 0 && battery <= 15) s.append("Niski poziom baterii (").append(battery).append("%)");
        String stale = lastSeen > 0 && now - lastSeen > 7200 ? "Brak kontaktu od " + (now - lastSeen) / 3600 + " godz."
                : locationAt > 0 && now - locationAt > 7200 ? "Brak świeżej lokalizacji od " + (now - locationAt) / 3600 + " godz." : "";
        if (!stale.isEmpty()) s.append(s.length() > 0 ? "  •  " : "").append(stale);
        return s.toString();
    }
}
