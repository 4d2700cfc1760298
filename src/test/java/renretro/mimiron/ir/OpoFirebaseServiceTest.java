/*
 * Calls OpoFirebaseService's callbacks directly, as Play services would, and checks the results.
 * Each message must post a notification on opo_channel whose tap intent opens MainActivity at the
 * message's url. A new token must be saved to opo_prefs and registered with StubServer from
 * another thread.
 */
package renretro.mimiron.ir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OpoFirebaseServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final OpoFirebaseService service = Robolectric.buildService(OpoFirebaseService.class).create().get();

    @Test
    public void pushShowsNotificationWhoseTapOpensItsUrl() {
        // A data-only message carrying title, body and url as data keys.
        service.onMessageReceived(new RemoteMessage(
            Map.of("title", "Sale", "body", "Half price", "url", "https://shop.example/sale"), null, null));
        // A notification payload with only a title and no data. Its text must be an empty string
        // and its tap must fall back to the shop root.
        service.onMessageReceived(new RemoteMessage(Map.of(), "From notification", null));

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(nm).size());
        Notification first = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("opo_channel", first.getChannelId());
        assertEquals("Sale", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", first.extras.getString(Notification.EXTRA_TEXT));
        // The saved tap intent is launched as a real MainActivity to prove the url extra reaches
        // the WebView.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://shop.example/sale", shadowOf((android.webkit.WebView) opened.findViewById(R.id.webview)).getLastLoadedUrl());

        Notification second = shadowOf(nm).getAllNotifications().get(1);
        assertEquals("From notification", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", second.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://shop.example", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void newTokenIsSavedAndRegistered() throws Exception {
        StubServer.start();
        String token = "refreshed-token-0123456789abcdef";
        service.onNewToken(token);
        assertEquals(token, context.getSharedPreferences("opo_prefs", Context.MODE_PRIVATE).getString("fcm_token", ""));
        // Registration runs off the calling thread, so the test polls until the shop holds the
        // token.
        Wait.until(() -> StubServer.tokens.containsKey(token));
        assertEquals("0", StubServer.tokens.get(token).get("user_id"));
    }
}
