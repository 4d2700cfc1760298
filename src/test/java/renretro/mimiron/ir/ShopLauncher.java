/*
 * Starts StubServer and builds the launcher intent a home screen would send, adding a url taken
 * from the url system property when one is set. It then sets up MainActivity and waits until the
 * shop holds the token the launch saved. Finally it prints the loaded URL, the offline bar state,
 * both bar colours and the shop's record of that token.
 */
package renretro.mimiron.ir;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Not a test: starts the app as a user does, with Robolectric as its Android host and the stub
 * server as the shop, and prints what the user would see. The README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopLauncher {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (System.getProperty("url") != null) intent.putExtra("url", System.getProperty("url"));
        System.out.println("launcher activity: " + intent.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Read right after setup because the launch saves the token before returning. If it were
        // empty, the wait could never succeed, since the stub keeps no empty token, and would fail
        // after 20 seconds.
        String token = context.getSharedPreferences("opo_prefs", Context.MODE_PRIVATE).getString("fcm_token", "");
        Wait.until(() -> StubServer.tokens.containsKey(token));

        Window window = activity.getWindow();
        WebView webView = activity.findViewById(R.id.webview);
        boolean offline = activity.findViewById(R.id.offline_bar).getVisibility() == View.VISIBLE;
        Map<String, String> registration = StubServer.tokens.get(token);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("offline bar: " + (offline ? "shown" : "hidden"));
        // %08X prints each ARGB colour as eight hex digits, so 0xFF0F2450 appears as #FF0F2450.
        System.out.printf("status bar: #%08X, navigation bar: #%08X%n",
            window.getStatusBarColor(), window.getNavigationBarColor());
        System.out.println("push token: " + token);
        System.out.println("shop registered the token: user_id=" + registration.get("user_id")
            + ", device=" + registration.get("device"));
    }
}
