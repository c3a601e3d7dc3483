// Stand-in for Firebase Instance ID: hands out a token made once per install and kept in the
// app's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/**
 * Makes the token on the device from 32 random bytes written as 64 hex digits and keeps it in
 * preferences. The real getToken can return null until the server issues one.
 */
public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b));
            }
            token = builder.toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
