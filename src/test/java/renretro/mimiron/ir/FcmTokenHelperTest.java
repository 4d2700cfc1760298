/*
 * Checks FcmTokenHelper.fetchToken against StubServer. A first call must return a token the FCM
 * endpoint issued and store a 22-character installation id that Firebase Installations saw. A call
 * whose auth token is already expired must return null and leave that id unchanged.
 */
package renretro.mimiron.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FcmTokenHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String fid() {
        return context.getSharedPreferences("opo_prefs", Context.MODE_PRIVATE).getString("firebase_fid", "");
    }

    @Test
    public void fetchesTokenThroughInstallationAndKeepsFid() throws Exception {
        StubServer.start();
        String token = FcmTokenHelper.fetchToken(context);
        assertTrue(StubServer.fcmTokens.contains(token));
        String fid = fid();
        assertEquals(22, fid.length());
        assertTrue(StubServer.fids.contains(fid));

        long lifetime = StubServer.authTokenSeconds;
        // With 0 seconds the expiry equals the issue time, so registrations answers 401. The value
        // is restored in finally because every test shares this static.
        StubServer.authTokenSeconds = 0;
        try {
            assertNull(FcmTokenHelper.fetchToken(context));
        } finally {
            StubServer.authTokenSeconds = lifetime;
        }
        assertEquals(fid, fid());
    }
}
