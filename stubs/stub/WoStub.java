package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the two servers the app talks to, which cannot be reached here: the family locator
 * (https://locator.example) and the vendor's update site (https://vendor.example). One HTTPS server
 * on port 443 of this machine serves both, with the certificate that the build makes in
 * target/stub.p12; stubs/hosts maps both names to this machine. The paired devices come from
 * stubs/devices.json; reports, ring requests and the offered release live in memory.
 */
public final class WoStub {
    private static final Pattern DEVICE_PATH = Pattern.compile("/api/devices/([0-9a-f]{32})/(location|avatar)");
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> reports = new LinkedHashMap<>();
    private final Set<String> rings = new HashSet<>();
    private final HttpsServer server;
    private File apk;
    private String version, sha256;

    private WoStub() throws Exception {
        JSONArray list = new JSONArray(Files.readString(new File("stubs/devices.json").toPath()));
        for (int i = 0; i < list.length(); i++) devices.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public static WoStub start() throws Exception { WoStub s = new WoStub(); s.server.start(); return s; }
    public void stop() { server.stop(0); }
    /** A family member asks to ring this device: its next report's reply says so, once. */
    public synchronized void ring(String id) { rings.add(id); }
    public synchronized JSONObject lastReport(String id) { return reports.get(id); }
    /** Offers this APK as the given version; its size and SHA-256 are taken from the file now. */
    public synchronized void release(File file, String releaseVersion) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b & 255));
        apk = file; version = releaseVersion; sha256 = hex.toString();
    }

    private synchronized void handle(HttpExchange x) throws java.io.IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":443$", ""), path = x.getRequestURI().getPath();
            Matcher m = DEVICE_PATH.matcher(path);
            if ("locator.example".equals(host) && m.matches()) device(x, m.group(1), m.group(2));
            else if ("vendor.example".equals(host) && "/updates.json".equals(path)) send(x, 200, "application/json", updates().toString().getBytes(StandardCharsets.UTF_8));
            else if ("vendor.example".equals(host) && "/download.php".equals(path) && "program=wo-lokalizator".equals(x.getRequestURI().getQuery()) && apk != null)
                send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            else send(x, 404, "text/plain", new byte[0]);
        } catch (Exception e) { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
    }

    private void device(HttpExchange x, String id, String what) throws Exception {
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        JSONObject device = devices.get(id);
        if ("avatar".equals(what)) {
            boolean paired = devices.values().stream().anyMatch(d -> auth.equals("Bearer " + d.optString("token")));
            if (!paired) send(x, 401, "text/plain", new byte[0]);
            else if (device == null || !"GET".equals(x.getRequestMethod())) send(x, 404, "text/plain", new byte[0]);
            else send(x, 200, "image/jpeg", avatar(device));
            return;
        }
        if (device == null || !auth.equals("Bearer " + device.optString("token"))) { send(x, 401, "text/plain", new byte[0]); return; }
        JSONObject body = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject report = reports.containsKey(id) ? reports.get(id) : new JSONObject();
        for (String key : new String[]{"lat", "lon", "accuracy", "locationAt", "battery", "reason"}) if (body.has(key)) report.put(key, body.get(key));
        report.put("lastSeen", System.currentTimeMillis() / 1000);
        reports.put(id, report);
        JSONArray roster = new JSONArray();
        for (JSONObject d : devices.values()) {
            JSONObject entry = new JSONObject().put("id", d.getString("id")).put("name", d.getString("name")).put("color", d.getString("color")).put("icon", d.getString("icon")).put("hasAvatar", true);
            JSONObject seen = reports.get(d.getString("id"));
            if (seen != null) for (String key : new String[]{"lat", "lon", "accuracy", "locationAt", "battery", "lastSeen"}) if (seen.has(key)) entry.put(key, seen.get(key));
            roster.put(entry);
        }
        send(x, 200, "application/json", new JSONObject().put("devices", roster).put("ring", rings.remove(id)).toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject updates() throws Exception {
        JSONArray products = new JSONArray();
        if (apk != null) products.put(new JSONObject().put("id", "wo-lokalizator").put("available", true).put("version", version)
                .put("download_url", "https://vendor.example/download.php?program=wo-lokalizator").put("sha256", sha256).put("size", apk.length()));
        return new JSONObject().put("products", products);
    }

    /** A plain square in the device's colour. */
    private static byte[] avatar(JSONObject device) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(device.getString("color"))); g.fillRect(0, 0, 64, 64); g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }
}
