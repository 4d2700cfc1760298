/*
 * Handles Firebase Cloud Messaging callbacks. Each new token is saved under "fcm_token" in
 * "opo_prefs" and registered with the site's admin-ajax endpoint with user id 0 and no customer
 * details. Each incoming message becomes a high-priority notification that opens MainActivity at
 * the message's url. saveToken, sendTokenToServer and showNotification are static, so MainActivity
 * reuses them for the token it fetches at start-up.
 */
package renretro.mimiron.ir;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class OpoFirebaseService extends FirebaseMessagingService {

    private static final String TAG        = "OpoFCM";
    private static final String CHANNEL_ID = "opo_channel";
    private static final String AJAX_URL   = "https://shop.example/wp-admin/admin-ajax.php";
    /**
     * Counts from 1000 each time the process starts. Each notification takes the next value as
     * both its notification ID and its PendingIntent request code.
     */
    private static final AtomicInteger NOTIF_ID = new AtomicInteger(1000);

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (token == null || token.isEmpty()) return;
        Log.d(TAG, "onNewToken: " + token.substring(0, 20) + "...");
        // Saved first, so Bridge.getFCMToken can hand it to the page even if the server call below
        // fails.
        saveToken(getApplicationContext(), token);
        // ثبت خودکار در WordPress — حتی اگر user هنوز لاگین نکرده
        sendTokenToServer(token, 0, "", "");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        // Missing data keys get defaults. A title or body in the notification payload then
        // overrides the data value, while url comes only from data. For example, data title "A"
        // with notification title "B" shows "B".
        String title = data.containsKey("title") ? data.get("title") : "فروشگاه نمونه";
        String body  = data.containsKey("body")  ? data.get("body")  : "";
        String url   = data.containsKey("url")   ? data.get("url")   : "https://shop.example";
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
            if (message.getNotification().getBody()  != null) body  = message.getNotification().getBody();
        }
        showNotification(getApplicationContext(), title, body, url);
    }

    /**
     * Null or empty tokens are ignored, so a saved token is never cleared here.
     */
    public static void saveToken(Context ctx, String token) {
        if (token == null || token.isEmpty()) return;
        ctx.getSharedPreferences("opo_prefs", Context.MODE_PRIVATE)
           .edit().putString("fcm_token", token).apply();
    }

    /**
     * ثبت توکن در WordPress همراه با user_id و اطلاعات مشتری.
     */
    public static void sendTokenToServer(String token, int userId, String customerName, String phone) {
        // The request runs on its own thread, so the call returns at once and no network I/O
        // happens on the caller's thread. The response code is only logged, and failures are only
        // logged and never retried.
        new Thread(() -> {
            try {
                // Values are form-encoded so spaces and symbols survive; for example a name "a b"
                // is sent as "a+b". Null name or phone become empty fields.
                String body = "action=opo_register_token"
                    + "&token="          + URLEncoder.encode(token, "UTF-8")
                    + "&device=android"
                    + "&user_id="        + userId
                    + "&customer_name="  + URLEncoder.encode(customerName != null ? customerName : "", "UTF-8")
                    + "&customer_phone=" + URLEncoder.encode(phone != null ? phone : "", "UTF-8");
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                HttpURLConnection conn = (HttpURLConnection) new URL(AJAX_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = conn.getOutputStream()) { os.write(data); }
                int code = conn.getResponseCode();
                Log.d(TAG, "register: " + code);
                conn.disconnect();
            } catch (Exception e) { Log.e(TAG, "sendToken: " + e.getMessage()); }
        }).start();
    }

    /**
     * The channel is created on each call on Android 8 and above, so notifications have a channel
     * even if MainActivity never ran.
     */
    public static void showNotification(Context ctx, String title, String body, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "اعلان‌های فروشگاه",
                NotificationManager.IMPORTANCE_HIGH);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        Intent i = new Intent(ctx, MainActivity.class);
        // If MainActivity is already on top, it gets the url through onNewIntent instead of a new
        // instance being created.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("url", url);
        // The request code matches the notification ID used below, so each notification keeps its
        // own url. FLAG_UPDATE_CURRENT only affects a pending intent with the same code; for
        // example, the first two notifications use 1000 and 1001.
        PendingIntent pi = PendingIntent.getActivity(ctx, NOTIF_ID.get(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif)
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
            .setContentTitle(title).setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // getAndIncrement uses the same value read for the request code, then advances the counter
        // for the next notification.
        if (nm != null) nm.notify(NOTIF_ID.getAndIncrement(), b.build());
    }
}
