package pl.torsatra.lokalizator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    static final String ANIA = "0123456789abcdef0123456789abcdef", TATA = "fedcba9876543210fedcba9876543210";
    static final String DEVICES = "[{\"id\":\"" + ANIA + "\",\"name\":\"Telefon Ani\",\"lat\":52.2297,\"lon\":21.0122,\"color\":\"#d9480f\",\"battery\":64,\"lastSeen\":" + System.currentTimeMillis() / 1000 + ",\"hasAvatar\":true},"
            + "{\"id\":\"" + TATA + "\",\"name\":\"Telefon taty\",\"lat\":50.0614,\"lon\":19.9366,\"color\":\"#2b8a3e\"}]";

    static Activity open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra(MapActivity.EXTRA_DEVICES, DEVICES).putExtra(MapActivity.EXTRA_FOCUS, ANIA);
        return Robolectric.buildActivity(MapActivity.class, i).setup().get();
    }

    static WebView webView(Activity a) { return MainActivityTest.find(a.getWindow().getDecorView(), v -> v instanceof WebView); }

    /** Loads the map page as the WebView would and answers its readiness check. */
    static WebView loadPage(Activity a) {
        WebView web = webView(a);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://locator.example/_wo_find_app/map.html");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ready\"");
        return web;
    }

    private static WebResourceResponse fetch(WebView web, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebViewClient client = shadowOf(web).getWebViewClient();
        return client.shouldInterceptRequest(web, request);
    }

    @Test public void servesThePageAndItsLeafletOnly() throws Exception {
        WebView web = webView(open());
        assertEquals("https://locator.example/_wo_find_app/map.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = fetch(web, "https://locator.example/_wo_find_app/map.html");
        assertEquals(200, page.getStatusCode());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("window.woFindSetMarkers") && html.contains("window.woFindSetAvatar") && html.contains("tile.openstreetmap.org"));
        assertTrue(new String(fetch(web, "https://locator.example/_wo_find_app/leaflet.js").getData().readAllBytes(), StandardCharsets.UTF_8).contains("Leaflet"));
        assertEquals("text/css", fetch(web, "https://locator.example/_wo_find_app/leaflet.css").getMimeType());
        assertEquals(200, fetch(web, "https://locator.example/_wo_find_app/leaflet.css").getStatusCode());
        assertEquals(403, fetch(web, "https://locator.example/_wo_find_app/other.js").getStatusCode());
        assertEquals(403, fetch(web, "https://example.org/leaflet.js").getStatusCode());
    }

    @Test public void pushesMarkersWhenReadyAndShowsTheFocusedDevice() {
        Activity a = open();
        String script = shadowOf(loadPage(a)).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.woFindSetMarkers([") && script.contains(TATA) && script.endsWith(",\"" + ANIA + "\");"));
        assertTrue(MainActivityTest.find(a.getWindow().getDecorView(), "Telefon Ani  •  bateria 64%  •  kontakt 0 min temu") != null);
    }

    @Test public void opensTheFocusedDeviceInOsm() {
        Activity a = open();
        MainActivityTest.find(a.getWindow().getDecorView(), "Otwórz w OSM").performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.openstreetmap.org/?mlat=52.229700&mlon=21.012200#map=16/52.229700/21.012200", view.getDataString());
    }
}
