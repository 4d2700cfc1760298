/*
 * Hosts the shop site in a WebView, keeps off-site links out of it, and ties the page to native
 * storage through the "OpoNative" bridge. onCreate colors the system bars from the saved palette
 * and creates the notification channel. It then sets up the WebView, asks for notification
 * permission, and requests a Firebase token to save and register with user id 0. Finally it loads
 * the notification's "url" extra if it is on-site, or the home page otherwise. After each page
 * load, injected scripts retry pending page work, copy the page palette into "opo_prefs", and bind
 * the stored token to the logged-in user.
 */
package renretro.mimiron.ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

public class MainActivity extends Activity {

    private static final String SITE_URL   = "https://shop.example";
    private static final int    NOTIF_CODE = 101;
    private static final String POST_NOTIF = "android.permission.POST_NOTIFICATIONS";

    private WebView  webView;
    private TextView offlineBar;
    /**
     * Set when the app was last seen offline, so onResume can run the page's retry once
     * connectivity returns.
     */
    private boolean  wasOffline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyBarsColor(); // رنگ سیستم‌بارها قبل از setContentView
        setContentView(R.layout.activity_main);
        createNotificationChannel();

        webView    = findViewById(R.id.webview);
        offlineBar = findViewById(R.id.offline_bar);

        setupWebView();
        askNotifPermission();

        // دریافت FCM Token و ذخیره + ثبت در WordPress
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> {
                Log.d("OpoToken", "FCM token: " + token.substring(0, 20));
                // ذخیره محلی
                OpoFirebaseService.saveToken(MainActivity.this, token);
                // ثبت در WordPress بدون user_id
                OpoFirebaseService.sendTokenToServer(token, 0, "", "");
            })
            .addOnFailureListener(e -> Log.e("OpoToken", "FCM failed: " + e.getMessage()));

        String url = getIntent().getStringExtra("url");
        // A missing, empty or off-site extra falls back to SITE_URL; for example a link to another
        // host opens the home page instead.
        webView.loadUrl(url != null && !url.isEmpty() && isSiteUrl(url) ? url : SITE_URL);

        boolean offline = !isOnline();
        // Seeds the flag so that a first onResume that finds the network back triggers the retry.
        wasOffline = offline;
        offlineBar.setVisibility(offline ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the palette name saved by Bridge.setPalette and applies its two colors; it runs again
     * in onResume and after every palette change.
     */
    private void applyBarsColor() {
        SharedPreferences prefs = getSharedPreferences("opo_prefs", MODE_PRIVATE);
        int[] c = heroColors(prefs.getString("palette", "default"));
        int statusColor = c[0], navColor = c[1];

        // خاموش کردن translucent قبل از setStatusBarColor
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        getWindow().setStatusBarColor(statusColor);
        getWindow().setNavigationBarColor(navColor);
        getWindow().getDecorView().setSystemUiVisibility(0); // همیشه آیکن روشن / سفید
    }

    /**
     * Values are ARGB with full alpha; for example "blue" gives a 0xFF0F2450 status bar and a
     * 0xFF2563EB navigation bar. Any unknown name, "default" included, gets the last pair.
     */
    private int[] heroColors(String palette) {
        // [statusBar, navBar]
        switch (palette) {
            case "orange":  return new int[]{0xFF7A2A00, 0xFFFF6B21};
            case "emerald": return new int[]{0xFF022C1F, 0xFF059669};
            case "pink":    return new int[]{0xFF4A1030, 0xFFEC4899};
            case "blue":    return new int[]{0xFF0F2450, 0xFF2563EB};
            case "teal":    return new int[]{0xFF0B3D2E, 0xFF0E9F6E};
            case "amber":   return new int[]{0xFF4A2A00, 0xFFD97706};
            case "dark":    return new int[]{0xFF0A0E1A, 0xFF1F2937};
            default:        return new int[]{0xFF1A1333, 0xFF3B2A7A};
        }
    }

    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        String originalUA = s.getUserAgentString();
        s.setUserAgentString(originalUA + " OpoApp/1.0.0.2");

        // Cookie support
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView only.
        cm.setAcceptThirdPartyCookies(webView, true);

        // Bridge
        webView.addJavascriptInterface(new Bridge(), "OpoNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the load, so a tap on an off-site link does nothing; only
                // a URL with the same scheme, host and port loads in place.
                return !isSiteUrl(r.getUrl().toString());
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // Runs after every finished page, so the three scripts below repeat on each
                // navigation. mimironRetryAllPending is called only when online and only if the
                // page defines it.
                super.onPageFinished(v, url);
                offlineBar.setVisibility(isOnline() ? View.GONE : View.VISIBLE);
                // The token script runs only when getFCMToken returns a non-empty token. It takes
                // uid from mimiron.user, or 0, and posts only when uid differs from '_opoLastUid'
                // in localStorage. For example, logging in as user 42 posts once with name and
                // phone, and later pages as 42 are skipped. Logging out posts once with uid 0. The
                // fetch result is ignored, so a failed post is only repeated after the uid changes
                // again.
                if (isOnline())
                    v.evaluateJavascript("if(typeof mimironRetryAllPending==='function')mimironRetryAllPending();", null);

                // همگام‌سازی پالت localStorage → SharedPreferences
                v.evaluateJavascript(
                    "(function(){" +
                    "  var p=localStorage.getItem('mimironPalette')||'default';" +
                    "  if(window.OpoNative) window.OpoNative.setPalette(p);" +
                    "})();", null);

                // Auto-bind FCM token on login
                v.evaluateJavascript(
                    "(function(){" +
                    "  if(!window.OpoNative) return;" +
                    "  var token = window.OpoNative.getFCMToken();" +
                    "  if(!token) return;" +
                    "  var uid = (typeof mimiron!=='undefined'&&mimiron.user) ? (mimiron.user.id||0) : 0;" +
                    "  var lastUid = parseInt(localStorage.getItem('_opoLastUid')||'0');" +
                    "  if(uid === lastUid && uid === 0) return;" +
                    "  if(uid === lastUid) return;" +
                    "  localStorage.setItem('_opoLastUid', uid);" +
                    "  var name  = (typeof mimiron!=='undefined'&&mimiron.user)?((mimiron.user.first_name||'')+' '+(mimiron.user.last_name||'')).trim():'';" +
                    "  var phone = (typeof mimiron!=='undefined'&&mimiron.user)?(mimiron.user.phone||''):'';" +
                    "  var fd = new FormData();" +
                    "  fd.append('action','opo_register_token');" +
                    "  fd.append('token', token);" +
                    "  fd.append('user_id', uid);" +
                    "  fd.append('device','android');" +
                    "  fd.append('customer_name', name);" +
                    "  fd.append('customer_phone', phone);" +
                    "  var ajaxUrl=(typeof mimiron!=='undefined')?mimiron.ajax_url:'/wp-admin/admin-ajax.php';" +
                    "  fetch(ajaxUrl,{method:'POST',body:fd}).catch(function(){});" +
                    "})();",
                    null);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Does anything only on Android 13 and above, and only while the permission is missing. When a
     * rationale is due, a dialog explains first and only its positive button makes the request.
     */
    private void askNotifPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(POST_NOTIF) == PackageManager.PERMISSION_GRANTED) return;

        if (shouldShowRequestPermissionRationale(POST_NOTIF)) {
            new AlertDialog.Builder(this)
                .setTitle("اجازه ارسال اعلان")
                .setMessage("برای دریافت اطلاع‌رسانی سفارشات و پیشنهادها، لطفاً مجوز اعلان را تأیید کنید.")
                .setPositiveButton("باشه", (d,w) ->
                    requestPermissions(new String[]{POST_NOTIF}, NOTIF_CODE))
                .setNegativeButton("نه", null)
                .show();
        } else {
            requestPermissions(new String[]{POST_NOTIF}, NOTIF_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        // Re-applied here so that a palette saved while the activity was in the background shows
        // on return.
        applyBarsColor();
        boolean online = isOnline();
        offlineBar.setVisibility(online ? View.GONE : View.VISIBLE);
        // وقتی آفلاین → آنلاین شد: trigger retry pending
        if (wasOffline && online) {
            wasOffline = false;
            webView.evaluateJavascript(
                "if(typeof mimironRetryAllPending==='function')mimironRetryAllPending();", null);
        }
        if (!online) wasOffline = true;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history before leaving the activity.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override protected void onPause()   { super.onPause();   webView.onPause();   }
    @Override protected void onDestroy() { super.onDestroy(); webView.destroy();    }

    /**
     * Notification taps arrive here when the activity is already on top, because of the CLEAR_TOP
     * and SINGLE_TOP flags; an off-site or empty url keeps the current page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent.getStringExtra("url");
        if (url != null && !url.isEmpty() && isSiteUrl(url)) webView.loadUrl(url);
    }

    private static boolean isSiteUrl(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        Uri site = Uri.parse(SITE_URL);
        return site.getScheme().equalsIgnoreCase(u.getScheme())
            && site.getHost().equalsIgnoreCase(u.getHost())
            && site.getPort() == u.getPort();
    }

    /**
     * یک device token یکتا یکبار می‌سازه و نگه می‌داره.
     * از Android ID استفاده می‌کنه — بدون نیاز به Firebase.
     */
    private String getOrCreateDeviceToken(SharedPreferences prefs) {
        // اگر قبلاً ساخته شده، همونو برگردون
        String existing = prefs.getString("fcm_token", "");
        if (!existing.isEmpty() && existing.startsWith("opo_")) return existing;

        // Android ID یکتا برای هر دستگاه
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
        } catch (Exception ignored) {}

        if (androidId == null || androidId.isEmpty() || "unknown".equals(androidId)) {
            // fallback: UUID ثابت که یکبار ساخته می‌شه
            androidId = prefs.getString("device_uuid", "");
            if (androidId.isEmpty()) {
                androidId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_uuid", androidId).apply();
            }
        }

        String token = "opo_" + androidId;
        prefs.edit().putString("fcm_token", token).apply();
        Log.d("OpoToken", "created device token: " + token);
        return token;
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        // No ConnectivityManager, or no active network, counts as offline.
        return ni != null && ni.isConnected();
    }

    /**
     * Uses the same "opo_channel" ID that OpoFirebaseService posts to; channels exist only from
     * Android 8.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                "opo_channel", "اعلان‌های فروشگاه",
                NotificationManager.IMPORTANCE_HIGH);
            NotificationManager nm =
                getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    // ── JS Bridge ────────────────────────────────────────────────────────────
    private class Bridge {

        @JavascriptInterface
        public void setPalette(String palette) {
            getSharedPreferences("opo_prefs", MODE_PRIVATE)
                .edit().putString("palette", palette).apply();
            // Window colors must be changed on the UI thread. Any string is stored, and names
            // heroColors does not know fall back to its default colors.
            runOnUiThread(() -> applyBarsColor());
        }

        @JavascriptInterface
        public String getPalette() {
            return getSharedPreferences("opo_prefs", MODE_PRIVATE)
                    .getString("palette", "default");
        }

        @JavascriptInterface
        public String getFCMToken() {
            // Returns "" when no token was saved, which the bind script treats as falsy and skips.
            return getSharedPreferences("opo_prefs", MODE_PRIVATE)
                    .getString("fcm_token", "");
        }

        @JavascriptInterface
        public void saveFCMToken(String token) {
            // Null or empty input is ignored, so the page cannot clear a saved token this way.
            if (token == null || token.isEmpty()) return;
            getSharedPreferences("opo_prefs", MODE_PRIVATE)
                    .edit().putString("fcm_token", token).apply();
        }

        @JavascriptInterface
        public void saveCustomerInfo(String name, String phone) {
            // Null values are stored as "" so that readers of these keys always get a string.
            getSharedPreferences("opo_prefs", MODE_PRIVATE)
                    .edit()
                    .putString("customer_name",  name  != null ? name  : "")
                    .putString("customer_phone", phone != null ? phone : "")
                    .apply();
        }

        @JavascriptInterface
        public boolean isNativeApp() { return true; }
    }
}
