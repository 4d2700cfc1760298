// Stand-in for Firebase Cloud Messaging's client: the real one gets its token from Google Play
// services and Google's FCM servers, which these machines lack. Only the members the app calls.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Completes with this install's token, made at random on first use as FCM would issue one. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] b = new byte[96];
            new SecureRandom().nextBytes(b);
            token = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        // Already complete here, so getResult works at once; the real client's task completes
        // later.
        return Tasks.forResult(token);
    }
}
