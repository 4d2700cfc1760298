/*
 * Drives MainActivity under Robolectric, mostly from the launcher intent, and checks what the user
 * and the page see. That covers the URL the WebView loads, when the offline bar shows, bar colours
 * per palette, the OpoNative JavaScript bridge, scripts run after a page load, link handling, back
 * navigation, the notification-permission request and push-token registration. Network loss is
 * simulated by nulling the shadow ConnectivityManager's active network. Helpers reach the WebView
 * through its Robolectric shadow. Token registration leaves the main thread, so tests wait for
 * StubServer with Wait.until.
 */
package renretro.mimiron.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String RETRY = "if(typeof mimironRetryAllPending==='function')mimironRetryAllPending();";
    private static final String POST_NOTIF = "android.permission.POST_NOTIFICATIONS";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    /**
     * Taken when the test object is built, before any test nulls it, so
     * resumeBackOnlineRetriesPending can restore the connected network.
     */
    private final NetworkInfo network = cm.getActiveNetworkInfo();
    private final SharedPreferences prefs = context.getSharedPreferences("opo_prefs", Context.MODE_PRIVATE);

    /** Records every script a WebView evaluates, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Keeps scripts in call order, and each call still reaches ShadowWebView, so
         * getLastEvaluatedJavascript keeps working.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so
     * onCreate's page load and permission request have run before a test looks.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static WebView webView(MainActivity a) { return a.findViewById(R.id.webview); }

    private static ShadowWebView web(MainActivity a) { return shadowOf(webView(a)); }

    /**
     * Calls the first public method with that name on the object registered as OpoNative and
     * ignores overloads. setAccessible lets the call through even when the bridge's class is not
     * public. A name the bridge lacks ends in NoSuchMethodException.
     */
    private static Object bridge(MainActivity a, String method, Object... args) throws Exception {
        Object bridge = web(a).getJavascriptInterface("OpoNative");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Every method of this proxy returns the parsed Uri. It therefore suits only a client that
     * reads getUrl, and any other accessor would fail its cast.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }

    private static int offlineBar(MainActivity a) { return a.findViewById(R.id.offline_bar).getVisibility(); }

    @Test
    public void launcherOpensSiteOrSameSiteUrlWithOfflineBarOnlyWithoutNetwork() {
        MainActivity a = launch(launcher()).get();
        assertEquals("https://shop.example", web(a).getLastLoadedUrl());
        assertEquals(View.GONE, offlineBar(a));

        a = launch(launcher().putExtra("url", "https://shop.example/product/7")).get();
        assertEquals("https://shop.example/product/7", web(a).getLastLoadedUrl());

        // The null network holds for the next launch. There, the off-site url must be dropped in
        // favour of the shop root while the offline bar shows.
        shadowOf(cm).setActiveNetworkInfo(null);
        a = launch(launcher().putExtra("url", "https://evil.example/product/7")).get();
        assertEquals("https://shop.example", web(a).getLastLoadedUrl());
        assertEquals(View.VISIBLE, offlineBar(a));
    }

    @Test
    public void barsTakeSavedPaletteAndOnePageSets() throws Exception {
        // The palette is read from opo_prefs at launch, and "blue" must give exactly these two
        // window colours.
        prefs.edit().putString("palette", "blue").commit();
        MainActivity a = launch(launcher()).get();
        assertEquals(0xFF0F2450, a.getWindow().getStatusBarColor());
        assertEquals(0xFF2563EB, a.getWindow().getNavigationBarColor());

        // An unknown name is still stored and returned by getPalette, while the bars take the
        // colours this test expects for a name the app does not know.
        bridge(a, "setPalette", "no-such-palette");
        // Runs any work setPalette posted to the main thread before the colours are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no-such-palette", bridge(a, "getPalette"));
        assertEquals(0xFF1A1333, a.getWindow().getStatusBarColor());
        assertEquals(0xFF3B2A7A, a.getWindow().getNavigationBarColor());
    }

    @Test
    public void bridgeKeepsTokenAndCustomer() throws Exception {
        MainActivity a = launch(launcher()).get();
        // Cleared after launch because launching already saves a push token. The empty
        // saveFCMToken call must leave page-token in place, and a null phone is stored as an empty
        // string.
        prefs.edit().clear().commit();
        assertEquals("", bridge(a, "getFCMToken"));
        bridge(a, "saveFCMToken", "page-token");
        bridge(a, "saveFCMToken", "");
        assertEquals("page-token", bridge(a, "getFCMToken"));
        bridge(a, "saveCustomerInfo", "Sara", null);
        Map<String, ?> saved = prefs.getAll();
        assertEquals("Sara", saved.get("customer_name"));
        assertEquals("", saved.get("customer_phone"));
        assertEquals(true, bridge(a, "isNativeApp"));
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void pageLoadRunsScriptsAndRetriesOnlyOnline() {
        MainActivity a = launch(launcher()).get();
        WebView v = webView(a);
        RecordingWebView rec = Shadow.extract(v);
        // Calling onPageFinished directly must yield exactly three scripts, in order: the
        // pending-order retry, a palette script and the token registration.
        rec.getWebViewClient().onPageFinished(v, "https://shop.example/");
        assertEquals(3, rec.scripts.size());
        assertEquals(RETRY, rec.scripts.get(0));
        assertTrue(rec.scripts.get(1).contains("OpoNative.setPalette"));
        assertTrue(rec.scripts.get(2).contains("opo_register_token"));

        rec.scripts.clear();
        // Offline, the retry script is skipped and the offline bar is shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        rec.getWebViewClient().onPageFinished(v, "https://shop.example/");
        assertFalse(rec.scripts.contains(RETRY));
        assertEquals(View.VISIBLE, offlineBar(a));
    }

    @Test
    public void onlySameSiteLinksLoadInWebView() {
        MainActivity a = launch(launcher()).get();
        WebView v = webView(a);
        // false lets the WebView load the link itself. Another host, or plain http on the same
        // host, returns true, so the app handles the link instead.
        assertFalse(web(a).getWebViewClient().shouldOverrideUrlLoading(v, request("https://shop.example/cart")));
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(v, request("https://other.example/")));
        assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(v, request("http://shop.example/cart")));
    }

    @Test
    public void backGoesBackInWebViewThenLeaves() {
        MainActivity a = launch(launcher()).get();
        // With history, the first press goes back once and keeps the activity. Without history,
        // the second press finishes it.
        web(a).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        web(a).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void asksNotificationPermissionWithRationaleAfterDenial() {
        MainActivity a = launch(launcher()).get();
        // On the first launch the permission is requested at once. Once a rationale is due,
        // nothing is requested until the dialog's positive button is pressed, which then asks with
        // request code 101.
        assertEquals(POST_NOTIF, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIF, true);
        a = launch(launcher()).get();
        assertNull(shadowOf(a).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void launchSavesAndRegistersPushToken() throws Exception {
        StubServer.start();
        launch(launcher());
        // The FirebaseMessaging stub gives one token per process, so this is the token the launch
        // saved.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, prefs.getString("fcm_token", ""));
        Wait.until(() -> StubServer.tokens.containsKey(token));
        assertEquals("0", StubServer.tokens.get(token).get("user_id"));
        assertEquals("android", StubServer.tokens.get(token).get("device"));
    }

    @Test
    public void resumeBackOnlineRetriesPending() {
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> c = launch(launcher());
        // pause then resume runs onResume again, and offline it evaluates no script at all.
        c.pause().resume();
        assertNull(web(c.get()).getLastEvaluatedJavascript());

        shadowOf(cm).setActiveNetworkInfo(network);
        c.pause().resume();
        assertEquals(RETRY, web(c.get()).getLastEvaluatedJavascript());
        assertEquals(View.GONE, offlineBar(c.get()));
    }

    @Test
    public void pushedSameSiteUrlIsLoadedAndOffSiteIgnored() {
        ActivityController<MainActivity> c = launch(launcher());
        // newIntent delivers the url as a notification tap would. An off-site url must leave the
        // current page loaded.
        c.newIntent(new Intent().putExtra("url", "https://shop.example/order/5"));
        assertEquals("https://shop.example/order/5", web(c.get()).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("url", "https://other.example/"));
        assertEquals("https://shop.example/order/5", web(c.get()).getLastLoadedUrl());
    }
}
