/*
 * Shows the last reported positions of devices on a map page in a WebView. The device list from
 * the intent extra is cut to at most 25 entries with checked fields, and then the map page is
 * loaded from a fixed https origin. The request filter answers that origin from bundled assets,
 * lets only OpenStreetMap tile images reach the network, and answers every other request with an
 * empty 403. Once the page reports that its marker function exists, the cleaned points and the
 * focused id are passed into JavaScript, and avatars are fetched one by one, shrunk to 96x96 JPEG
 * and pushed into the page as Base64. The volatile closing flag, set in onDestroy, stops UI
 * updates and the avatar loop after the screen goes away.
 */
package pl.torsatra.lokalizator;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapActivity extends Activity {
    /**
     * Intent extra keys: EXTRA_DEVICES carries a JSON array string and EXTRA_FOCUS a device id.
     */
    static final String EXTRA_DEVICES = "wo_map_devices";
    static final String EXTRA_FOCUS = "wo_map_focus";
    /**
     * Cap on how many raw array entries sanitized examines. Entries that fail clean still count
     * toward it.
     */
    private static final int MAX_MARKERS = 25;

    private static final String VIEW_ORIGIN = "https://locator.example/";
    private static final String ASSET_BASE = VIEW_ORIGIN + "_wo_find_app/";
    /**
     * The same URL is loaded in onCreate and compared in onPageFinished, so only this page
     * triggers marker injection.
     */
    private static final String MAP_URL = ASSET_BASE + "map.html";

    private WebView map;
    private TextView details;
    /**
     * Holds the sanitized array and is never null after onCreate. detailSummary, openExternal and
     * startAvatars all read it.
     */
    private JSONArray points;
    /**
     * Empty when the extra is missing or invalid, so comparisons with a valid 32-character id
     * never match.
     */
    private String focused = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the avatar loop reads it off the UI thread.
     */
    private volatile boolean closing = false;
    private final List<String> avatarsToFetch = new ArrayList<>();

    /**
     * Missing fields read with optDouble default to NaN, and Double.isFinite rejects both those
     * and infinities.
     */
    static boolean validCoordinate(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon)
                && lat >= -90.0 && lat <= 90.0 && lon >= -180.0 && lon <= 180.0;
    }

    /**
     * Accepts only "#" plus exactly six hex digits, so values such as "#FFF" or "red" fall back to
     * the default color.
     */
    static String safeColor(String value) {
        return value != null && value.matches("#[0-9a-fA-F]{6}") ? value : "#3075ed";
    }

    /**
     * Only 32 lowercase hex characters pass, so uppercase ids are rejected. Ids are checked here
     * before they go into a URL path or a JavaScript call.
     */
    private static boolean validId(String value) {
        return value != null && value.matches("[0-9a-f]{32}");
    }

    /**
     * Any name outside the fixed list maps to "phone".
     */
    private static String safeIcon(String value) {
        if (value == null) return "phone";
        for (String candidate : new String[]{"phone", "car", "tablet", "person", "bag", "briefcase", "home"}) {
            if (candidate.equals(value)) return candidate;
        }
        return "phone";
    }

    /**
     * Copies only known keys into a new object and returns null when the id or coordinates fail,
     * or when anything throws. For example, battery 150 is left out, a 120-character name keeps
     * its first 90, and negative timestamps become 0.
     */
    private static JSONObject clean(JSONObject item) {
        if (item == null) return null;
        String id = item.optString("id", "");
        double lat = item.optDouble("lat", Double.NaN);
        double lon = item.optDouble("lon", Double.NaN);
        if (!validId(id) || !validCoordinate(lat, lon)) return null;
        JSONObject out = new JSONObject();
        try {
            out.put("id", id);
            String name = item.optString("name", "Telefon");
            out.put("name", name.length() > 90 ? name.substring(0, 90) : name);
            out.put("lat", lat);
            out.put("lon", lon);
            out.put("color", safeColor(item.optString("color", "#3075ed")));
            out.put("icon", safeIcon(item.optString("icon", "phone")));
            long locationAt = item.optLong("locationAt", 0);
            out.put("locationAt", locationAt > 0 ? locationAt : 0);
            long lastSeen = item.optLong("lastSeen", 0);
            out.put("lastSeen", lastSeen > 0 ? lastSeen : 0);
            double accuracy = item.optDouble("accuracy", Double.NaN);
            if (Double.isFinite(accuracy) && accuracy >= 0 && accuracy <= 50000) out.put("accuracy", accuracy);
            int battery = item.optInt("battery", -1);
            if (battery >= 0 && battery <= 100) out.put("battery", battery);
            // The warning is computed from the already clamped timestamps and the current time in
            // seconds, so timestamps are treated as epoch seconds.
            out.put("warning", DeviceStatus.warning(battery, out.optLong("lastSeen", 0), out.optLong("locationAt", 0), System.currentTimeMillis() / 1000));
            out.put("hasAvatar", item.optBoolean("hasAvatar", false));
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns an empty array for null input, input over 20,000 characters, or unparseable JSON.
     * With 30 entries, only the first 25 are examined, and rejected ones are dropped rather than
     * replaced.
     */
    static JSONArray sanitized(String encoded) {
        JSONArray out = new JSONArray();
        if (encoded == null || encoded.length() > 20_000) return out;
        try {
            JSONArray raw = new JSONArray(encoded);
            for (int i = 0; i < Math.min(raw.length(), MAX_MARKERS); i++) {
                JSONObject clean = clean(raw.optJSONObject(i));
                if (clean != null) out.put(clean);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static String readAsset(Context c, String filename) throws Exception {
        try (InputStream in = c.getAssets().open(filename); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int size = 0; int count;
            while ((count = in.read(buffer)) != -1) {
                size += count;
                if (size > 250_000) throw new Exception("Asset too large");
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Maps exactly three paths to asset files and refuses everything else with 403. A missing
     * asset yields an empty 404 instead. The opened stream is handed to the WebView to read.
     */
    private WebResourceResponse localAsset(Uri uri) {
        String path = uri.getPath();
        String filename, mime;
        if ("/_wo_find_app/map.html".equals(path)) { filename = "wo-find-map.html"; mime = "text/html"; }
        else if ("/_wo_find_app/leaflet.js".equals(path)) { filename = "leaflet.js"; mime = "application/javascript"; }
        else if ("/_wo_find_app/leaflet.css".equals(path)) { filename = "leaflet.css"; mime = "text/css"; }
        else return blocked();
        try {
            InputStream data = getAssets().open(filename);
            return new WebResourceResponse(mime, "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), data);
        } catch (Exception ignored) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Empty 403 response shared by every refused request.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private void mapIssue(String reason) {
        // Posted to the UI thread because callers include WebView callbacks. It does nothing once
        // closing is set or before details exists.
        runOnUiThread(() -> { if (!closing && details != null) details.setText(reason + "  •  Możesz użyć przycisku Otwórz w OSM."); });
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Points are parsed before the layout is built because detailSummary reads them.
        points = sanitized(getIntent().getStringExtra(EXTRA_DEVICES));
        focused = getIntent().getStringExtra(EXTRA_FOCUS);
        if (!validId(focused)) focused = "";

        LinearLayout root = FindUi.column(this);
        root.setBackgroundColor(FindUi.BG);
        LinearLayout header = FindUi.column(this);
        header.setPadding(FindUi.dp(this, 16), FindUi.dp(this, 15), FindUi.dp(this, 16), FindUi.dp(this, 13));
        header.addView(FindUi.text(this, "Mapa WO Find", 22, FindUi.INK, true));
        TextView subtitle = FindUi.text(this, "Lokalizacje udostępnione przez sparowane telefony", 13, FindUi.MUTED, false);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        subtitleParams.topMargin = FindUi.dp(this, 3);
        header.addView(subtitle, subtitleParams);
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        map = new WebView(this);
        map.setBackgroundColor(0xffe7eef8);
        WebSettings config = map.getSettings();
        // JavaScript is needed for the map page, while file access, content access, storage,
        // popups, mixed content and geolocation are all switched off.
        config.setJavaScriptEnabled(true);
        config.setDomStorageEnabled(false);
        config.setAllowFileAccess(false);
        config.setAllowContentAccess(false);
        config.setJavaScriptCanOpenWindowsAutomatically(false);
        config.setSupportMultipleWindows(false);
        config.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        config.setCacheMode(WebSettings.LOAD_DEFAULT);
        config.setGeolocationEnabled(false);
        config.setUserAgentString(config.getUserAgentString() + " WOFind/0.7.2 (https://locator.example/)");
        map.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Only ERROR-level console messages raise a visible notice. Returning true
                // consumes every message.
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) mapIssue("Błąd wyświetlania mapy — sprawdź wersję Android System WebView");
                return true;
            }
        });
        map.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation, so the page can never leave the map URL.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Page assets are served from the app's bundled files
                if ("https".equalsIgnoreCase(uri.getScheme()) && "locator.example".equalsIgnoreCase(uri.getHost())
                    && uri.getPort() == -1 && uri.getQuery() == null && uri.getFragment() == null) {
                    return localAsset(uri);
                }
                // Only plain OSM tile requests may reach the network
                if ("https".equalsIgnoreCase(uri.getScheme()) && "tile.openstreetmap.org".equalsIgnoreCase(uri.getHost())
                    && uri.getPort() == -1 && uri.getQuery() == null
                    && uri.getPath() != null && uri.getPath().matches("/[0-9]{1,2}/[0-9]+/[0-9]+\\.png")) {
                    // Handing the request to super lets the WebView fetch it normally. For
                    // example, "/16/36000/21000.png" passes, but a query string or an extra path
                    // segment does not.
                    return super.shouldInterceptRequest(view, request);
                }
                return blocked();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only tile-host HTTP errors are reported. Failures on other hosts stay silent.
                if (response.getStatusCode() >= 400 && request.getUrl() != null && "tile.openstreetmap.org".equalsIgnoreCase(request.getUrl().getHost()))
                    mapIssue("Dostawca mapy odrzucił kafelki (HTTP " + response.getStatusCode() + ")");
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored here. Only a failed main page reports an issue.
                if (request.isForMainFrame()) mapIssue("Nie można otworzyć mapy (problem WebView)");
            }
            // Cancelling on every certificate error makes that load fail.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
            @Override public void onPageFinished(WebView view, String url) {
                if (closing || !MAP_URL.equals(url)) return;
                // evaluateJavascript returns a JSON-encoded value, so a string result arrives
                // wrapped in quotes, which is why it is compared with "\"ready\"".
                view.evaluateJavascript("(function(){return typeof window.woFindSetMarkers==='function'?'ready':'missing';})()", ready -> {
                    if (closing || map == null) return;
                    if (!"\"ready\"".equals(ready)) { mapIssue("Moduł mapy nie uruchomił się w Android WebView"); return; }
                    // points.toString() yields a JSON array literal that is valid JavaScript, and
                    // JSONObject.quote escapes the focused id. Avatars start only after the
                    // markers are set.
                    map.evaluateJavascript("window.woFindSetMarkers(" + points.toString() + "," + JSONObject.quote(focused) + ");", null);
                    startAvatars();
                });
            }
        });
        // Zero height with weight 1 makes the map fill the space left between the header and the
        // bottom panel.
        root.addView(map, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout bottom = FindUi.column(this);
        bottom.setPadding(FindUi.dp(this, 16), FindUi.dp(this, 9), FindUi.dp(this, 16), FindUi.dp(this, 12));
        bottom.setBackgroundColor(Color.WHITE);
        // details is assigned here. Until then, mapIssue calls do nothing.
        details = FindUi.text(this, detailSummary(), 12, FindUi.MUTED, false);
        bottom.addView(details);
        LinearLayout actions = FindUi.row(this);
        Button close = FindUi.action(this, "Zamknij", false);
        Button external = FindUi.action(this, "Otwórz w OSM", false);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); left.rightMargin = FindUi.dp(this, 8);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        actions.addView(close, left); actions.addView(external, right);
        close.setOnClickListener(v -> finish());
        external.setOnClickListener(v -> openExternal());
        bottom.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(bottom, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        FindSystemBars.protect(this, root);
        // Loading starts only after the content view and bar insets are in place.
        map.loadUrl(MAP_URL);
    }

    /**
     * Describes the focused device, or else gives the device count. If lastSeen was 600 seconds
     * ago, this reads "10 min". Math.max turns a timestamp in the future into 0 minutes.
     */
    private String detailSummary() {
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.optJSONObject(i);
            if (p != null && p.optString("id", "").equals(focused)) {
                StringBuilder s = new StringBuilder(p.optString("name", "Telefon"));
                int battery = p.optInt("battery", -1);
                if (battery >= 0 && battery <= 100) s.append("  •  bateria ").append(battery).append("%");
                long contact = p.optLong("lastSeen", 0);
                if (contact > 0) s.append("  •  kontakt ").append(Math.max(0, (System.currentTimeMillis() / 1000 - contact) / 60)).append(" min temu");
                else s.append("  •  brak informacji o ostatnim kontakcie");
                String warning = DeviceStatus.warning(battery, contact, p.optLong("locationAt", 0), System.currentTimeMillis() / 1000);
                if (!warning.isEmpty()) s.append("\n").append(warning);
                return s.toString();
            }
        }
        return points.length() + " urządzeń z pozycją GPS. To ostatnie zgłoszone lokalizacje, nie śledzenie na żywo.";
    }

    private void openExternal() {
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.optJSONObject(i);
            if (p == null || !p.optString("id", "").equals(focused)) continue;
            // Locale.US keeps a dot as the decimal separator. For example, 52.2297 becomes
            // "52.229700" in the URL.
            String lat = String.format(Locale.US, "%.6f", p.optDouble("lat"));
            String lon = String.format(Locale.US, "%.6f", p.optDouble("lon"));
            Uri u = Uri.parse("https://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lon + "#map=16/" + lat + "/" + lon);
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) { Toast.makeText(this, "Nie można otworzyć przeglądarki", Toast.LENGTH_SHORT).show(); }
            return;
        }
        // Reached only when no point matches focused, including when focused is empty.
        Toast.makeText(this, "Wybierz telefon z lokalizacją GPS", Toast.LENGTH_SHORT).show();
    }

    /**
     * Collects up to 8 ids with hasAvatar on the UI thread and skips fetching unless
     * Prefs.enrolled is true. The ids are then fetched one at a time inside
     * LocationReporter.background. Each result is posted back through the main handler before it
     * touches the WebView.
     */
    private void startAvatars() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < points.length() && ids.size() < 8; i++) {
            JSONObject p = points.optJSONObject(i);
            if (p != null && p.optBoolean("hasAvatar", false) && validId(p.optString("id", ""))) ids.add(p.optString("id"));
        }
        if (ids.isEmpty() || !Prefs.enrolled(this)) return;
        LocationReporter.background(() -> {
            for (String id : ids) {
                // Checked before each fetch, so at most one request is still running after the
                // screen closes.
                if (closing) return;
                String base64 = fetchAvatar(id);
                if (base64 == null) continue;
                main.post(() -> {
                    if (!closing && map != null) map.evaluateJavascript("window.woFindSetAvatar(" + JSONObject.quote(id) + "," + JSONObject.quote(base64) + ");", null);
                });
            }
        });
    }

    /**
     * Returns null on any failure. Redirects are not followed, and the response must be 200 with a
     * JPEG content type. Reading stops once the body exceeds 350,000 bytes.
     */
    private String fetchAvatar(String id) {
        if (!validId(id)) return null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://locator.example/api/devices/" + id + "/avatar");
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "image/jpeg");
            connection.setRequestProperty("Authorization", "Bearer " + Prefs.token(this));
            // String.valueOf turns a null content type into "null", which fails the prefix check.
            if (connection.getResponseCode() != 200 || !String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT).startsWith("image/jpeg")) return null;
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count = 0, n;
                while ((n = in.read(buffer)) != -1) { count += n; if (count > 350_000) return null; out.write(buffer, 0, n); }
                byte[] raw = out.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                // The bounds pass reads only the dimensions, so images larger than 5000 pixels on
                // a side are rejected before their pixels are decoded.
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 5000 || bounds.outHeight > 5000) return null;
                BitmapFactory.Options light = new BitmapFactory.Options();
                // For an 1800x1200 image, 1800/180 gives 10 as the requested sample size. Images
                // under 360 pixels on the longest side use 1.
                light.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 180);
                Bitmap decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, light);
                if (decoded == null) return null;
                // The image is stretched to 96x96 regardless of aspect ratio.
                Bitmap scaled = Bitmap.createScaledBitmap(decoded, 96, 96, true);
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, 75, jpg);
                // createScaledBitmap can return its input, so scaled is recycled only when it
                // differs from decoded, which avoids recycling twice.
                if (scaled != decoded) scaled.recycle();
                decoded.recycle();
                if (jpg.size() > 100_000) return null;
                // NO_WRAP keeps the Base64 on one line, so it fits inside the quoted JavaScript
                // string.
                return Base64.encodeToString(jpg.toByteArray(), Base64.NO_WRAP);
            }
        } catch (Exception ignored) { return null; }
        finally { if (connection != null) connection.disconnect(); }
    }

    @Override protected void onDestroy() {
        // closing is set first so pending callbacks and the avatar loop stop. Setting map to null
        // also makes the marker and avatar callbacks skip their work.
        closing = true;
        if (map != null) { map.stopLoading(); map.loadUrl("about:blank"); map.destroy(); map = null; }
        super.onDestroy();
    }
}
