/*
 * Sends orders that were queued offline to the shop's admin-ajax endpoint and keeps any that fail
 * for a later run. onStartCommand starts a worker thread, which checks isOnline and then calls
 * syncPendingOrders, which calls submitOrder once per queued entry. The shared state is the
 * "WebViewLocal" preferences: a JSON array under "mimironPending" and a nonce under
 * "mimiron_nonce". After the run the service stops itself, and it posts a notification when at
 * least one order went through.
 */
package renretro.mimiron.ir;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends Service {

    private static final String TAG = "OpoSync";
    private static final String AJAX_URL = "https://shop.example/wp-admin/admin-ajax.php";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service works only through start
        // requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Network calls cannot run on the main thread, so the sync runs on its own thread. The
        // finally block stops the service whether the sync succeeds, throws, or is skipped when
        // offline. One sync runs at a time, so a second start reads only what the first left
        // queued.
        new Thread(() -> {
            try {
                synchronized (SyncService.class) {
                    if (isOnline()) syncPendingOrders();
                }
            } catch (Exception e) {
                Log.e(TAG, "sync error", e);
            } finally {
                stopSelf();
            }
        }).start();
        // With START_NOT_STICKY the system does not recreate the service if it is killed, but
        // unsent orders stay in preferences for the next start.
        return START_NOT_STICKY;
    }

    private void syncPendingOrders() {
        SharedPreferences prefs = getSharedPreferences("WebViewLocal", MODE_PRIVATE);
        String pending = prefs.getString("mimironPending", "[]");
        String nonce = prefs.getString("mimiron_nonce", "");

        JSONArray queue;
        try {
            queue = new JSONArray(pending);
        } catch (Exception e) {
            // If the stored queue does not parse, the run ends here, leaving the stored string
            // unchanged and posting no notification.
            return;
        }
        if (queue.length() == 0) return;

        Log.d(TAG, "syncing " + queue.length() + " orders");
        JSONArray remaining = new JSONArray();

        for (int i = 0; i < queue.length(); i++) {
            try {
                // An entry that is not a JSON object throws here, and the catch below keeps that
                // raw value in the queue.
                JSONObject order = queue.getJSONObject(i);
                if (!submitOrder(order, nonce)) {
                    remaining.put(order);
                }
            } catch (Exception e) {
                try { remaining.put(queue.get(i)); } catch (Exception ignored) {}
            }
        }

        // Example: 5 queued entries with 2 left in remaining gives 3 sent.
        int sent = queue.length() - remaining.length();

        // Orders queued while the submissions ran stand after the snapshot's entries and are kept.
        try {
            JSONArray current = new JSONArray(prefs.getString("mimironPending", "[]"));
            // Example: a snapshot of 3 entries and a re-read array of 5 appends entries 3 and 4,
            // which assumes new orders are appended at the end.
            for (int i = queue.length(); i < current.length(); i++) remaining.put(current.get(i));
        } catch (Exception ignored) {}
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("mimironPending", remaining.toString()).apply();

        if (sent > 0) {
            OpoFirebaseService.showNotification(this,
                "سفارشات ارسال شد",
                sent + " سفارش آفلاین با موفقیت ثبت شد",
                "https://shop.example/mimiron-orders");
        }
    }

    private boolean submitOrder(JSONObject order, String nonce) {
        try {
            JSONArray cart = order.optJSONArray("items");
            JSONObject customer = order.optJSONObject("customer");
            // An order without "items" or "customer" counts as failed, so it stays queued and is
            // tried again on every sync.
            if (cart == null || customer == null) return false;

            // Each value is URL-encoded as UTF-8 to form an application/x-www-form-urlencoded
            // body, and a missing note is sent empty.
            String body = "action=mimiron_create_order"
                + "&nonce=" + URLEncoder.encode(nonce, "UTF-8")
                + "&cart=" + URLEncoder.encode(cart.toString(), "UTF-8")
                + "&customer=" + URLEncoder.encode(customer.toString(), "UTF-8")
                + "&note=" + URLEncoder.encode(order.optString("note", ""), "UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(AJAX_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            // Any status other than 200 skips the body and falls through to return false, so the
            // order stays queued.
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);

                JSONObject res = new JSONObject(response.toString());
                // Only a JSON reply whose "success" is true removes the order, and a missing flag
                // counts as failure.
                return res.optBoolean("success", false);
            }
        } catch (Exception e) {
            Log.e(TAG, "submit error", e);
        }
        return false;
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
