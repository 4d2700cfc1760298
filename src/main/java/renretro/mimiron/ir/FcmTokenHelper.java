/*
 * Gets a push registration token through two blocking HTTPS calls. The first registers an
 * installation ID with the Firebase Installations endpoint and receives an auth token. The second
 * sends that auth token to the FCM registrations endpoint and returns the reply's "token" field.
 * The installation ID is kept in "opo_prefs" under "firebase_fid": getOrCreateFid reads or creates
 * it, and fetchToken overwrites it with the ID the server returns. Any failed step makes
 * fetchToken return null, and because the calls block, it has to run off the main thread.
 */
package renretro.mimiron.ir;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

public class FcmTokenHelper {

    private static final String TAG = "FcmTokenHelper";

    private static final String PROJECT_ID = "YOUR_PROJECT_ID";
    private static final String API_KEY    = "YOUR_API_KEY";
    private static final String APP_ID     = "YOUR_APP_ID";
    private static final String SENDER_ID  = "YOUR_SENDER_ID";

    public static String fetchToken(Context context) {
        try {
            // Step 1: Get FID
            JSONObject installReq = new JSONObject();
            // Sends the stored ID when there is one, so later calls reuse one installation instead
            // of registering a new random one each time.
            installReq.put("fid", getOrCreateFid(context));
            installReq.put("appId", APP_ID);
            installReq.put("authVersion", "FIS_v2");
            installReq.put("sdkVersion", "a:17.0.0");

            JSONObject installResp = post(
                "https://firebaseinstallations.googleapis.com/v1/projects/" + PROJECT_ID + "/installations",
                installReq.toString(),
                new String[][] { {"x-goog-api-key", API_KEY}, {"Content-Type", "application/json"} }
            );

            if (installResp == null) { Log.e(TAG, "Installation failed"); return null; }

            // optString returns "" for a missing key, and a missing authToken object also gives
            // "", so both cases fall through to the empty check below.
            String fid       = installResp.optString("fid");
            JSONObject at    = installResp.optJSONObject("authToken");
            String authToken = at != null ? at.optString("token") : "";

            if (fid.isEmpty() || authToken.isEmpty()) {
                Log.e(TAG, "No fid or authToken: " + installResp); return null;
            }

            // ذخیره FID برای استفاده بعدی
            context.getSharedPreferences("opo_prefs", Context.MODE_PRIVATE)
                   .edit().putString("firebase_fid", fid).apply();

            // Step 2: Get FCM Token
            JSONObject regReq = new JSONObject();
            regReq.put("application", "renretro.mimiron.ir");
            regReq.put("authorized_entity", SENDER_ID);
            regReq.put("endpointVersion", "2");

            JSONObject regResp = post(
                "https://fcm.googleapis.com/fcm/registrations",
                regReq.toString(),
                new String[][] {
                    {"Authorization", "FIS_v2 " + authToken},
                    {"x-goog-api-key", API_KEY},
                    {"x-goog-firebase-installations-auth", authToken},
                    {"Content-Type", "application/json"},
                    {"X-android-package", "renretro.mimiron.ir"},
                    {"X-android-cert", ""}
                }
            );

            if (regResp == null) { Log.e(TAG, "Token fetch failed"); return null; }
            // Passing null as the fallback makes a 2xx reply without a "token" field return null,
            // the same value as the other failures.
            return regResp.optString("token", null);

        } catch (Exception e) {
            // Mainly catches JSONException from the put calls and parsing errors; post already
            // turns network errors into null.
            Log.e(TAG, "fetchToken error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the saved ID when present, otherwise creates one and saves it before returning it.
     */
    private static String getOrCreateFid(Context context) {
        String saved = context.getSharedPreferences("opo_prefs", Context.MODE_PRIVATE)
                              .getString("firebase_fid", "");
        if (!saved.isEmpty()) return saved;

        byte[] b = new byte[17];
        new SecureRandom().nextBytes(b);
        // Sets the top four bits of the first byte to 0111 and keeps its low four random bits.
        b[0] = (byte)(0x70 | (b[0] & 0x0F));
        // 17 bytes are 136 bits, which Base64 without padding writes as 23 characters; keeping 22
        // leaves 132 bits in URL-safe characters only.
        String fid = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                           .substring(0, 22);
        context.getSharedPreferences("opo_prefs", Context.MODE_PRIVATE)
               .edit().putString("firebase_fid", fid).apply();
        return fid;
    }

    /**
     * Posts the body with the given headers and returns the parsed JSON only for a 2xx status;
     * error replies, a missing stream and exceptions all return null.
     */
    private static JSONObject post(String urlStr, String body, String[][] headers) {
        HttpURLConnection conn = null;
        try {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            for (String[] h : headers) conn.setRequestProperty(h[0], h[1]);
            // The body must be written before getResponseCode, which sends the request and waits
            // for the reply.
            try (OutputStream os = conn.getOutputStream()) { os.write(data); }

            int code = conn.getResponseCode();
            Log.d(TAG, "POST " + urlStr + " → " + code);
            // For a non-2xx status, getInputStream would throw, so the error stream is read
            // instead; it is only logged.
            InputStream is = (code >= 200 && code < 300)
                ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;

            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            while ((line = r.readLine()) != null) sb.append(line);
            Log.d(TAG, "response: " + sb.substring(0, Math.min(200, sb.length())));

            return (code >= 200 && code < 300) ? new JSONObject(sb.toString()) : null;
        } catch (Exception e) {
            Log.e(TAG, "post error: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (conn != null) conn.disconnect();
        }
    }
}
