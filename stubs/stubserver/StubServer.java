// Stand-in for the hosts these machines lack, on 127.0.0.1:443 (stubs/hosts points their names
// here): the shop's WordPress admin-ajax.php, Firebase Installations and FCM registration.
// Its certificate is the keystore the build makes; what it keeps is public for tests to read.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    private static final String REFUSED = "{\"success\":false}";

    /** Push tokens the shop keeps, each with the form it was last registered with. */
    public static final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
    /** Orders the shop took: their form, with the order_id they were given. */
    public static final List<Map<String, String>> orders = new CopyOnWriteArrayList<>();
    /** Installation ids that Firebase Installations answered. */
    public static final Set<String> fids = ConcurrentHashMap.newKeySet();
    /** Registration tokens that FCM issued. */
    public static final Set<String> fcmTokens = ConcurrentHashMap.newKeySet();
    /** How long an installation auth token is valid, as FIS tells in expiresIn. */
    public static volatile long authTokenSeconds = 604800;

    private static final Map<String, Long> authTokenExpiry = new ConcurrentHashMap<>();
    private static final AtomicInteger nextOrderId = new AtomicInteger(1);
    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;

    private StubServer() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/wp-admin/admin-ajax.php", StubServer::shop);
        server.createContext("/v1/projects/", StubServer::installations);
        server.createContext("/fcm/registrations", StubServer::registrations);
        server.start();
    }

    private static void shop(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                                 URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        String action = form.getOrDefault("action", "");
        if (action.equals("opo_register_token")) {
            String token = form.getOrDefault("token", "");
            if (!token.isEmpty()) tokens.put(token, form);
            reply(ex, 200, token.isEmpty() ? REFUSED : "{\"success\":true}");
        } else if (action.equals("mimiron_create_order")) {
            reply(ex, 200, createOrder(form));
        } else {
            reply(ex, 400, "0");
        }
    }

    private static String createOrder(Map<String, String> form) {
        try {
            JSONArray cart = new JSONArray(form.get("cart"));
            new JSONObject(form.get("customer"));
            if (form.getOrDefault("nonce", "").isEmpty() || cart.length() == 0) return REFUSED;
        } catch (Exception e) {
            return REFUSED;
        }
        int id = nextOrderId.getAndIncrement();
        form.put("order_id", String.valueOf(id));
        orders.add(form);
        return "{\"success\":true,\"data\":{\"order_id\":" + id + "}}";
    }

    private static void installations(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().matches("/v1/projects/[^/]+/installations")) {
                reply(ex, 404, "{}");
                return;
            }
            String fid = new JSONObject(body(ex)).getString("fid");
            String authToken = fresh();
            authTokenExpiry.put(authToken, System.currentTimeMillis() + authTokenSeconds * 1000);
            fids.add(fid);
            // Real Firebase Installations also returns a refresh token and checks the API key;
            // this reply has neither.
            reply(ex, 200, new JSONObject().put("fid", fid).put("authToken",
                new JSONObject().put("token", authToken).put("expiresIn", authTokenSeconds + "s")).toString());
        } catch (JSONException e) {
            reply(ex, 400, "{}");
        }
    }

    private static void registrations(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long expiry = auth != null && auth.startsWith("FIS_v2 ") ? authTokenExpiry.get(auth.substring(7)) : null;
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            reply(ex, 401, "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\"}}");
            return;
        }
        String token = fresh();
        fcmTokens.add(token);
        reply(ex, 200, "{\"token\":\"" + token + "\"}");
    }

    private static String fresh() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
