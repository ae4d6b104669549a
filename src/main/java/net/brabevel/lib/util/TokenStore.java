/*
 * Keeps one push token in a private preferences file behind a lazily created, process-wide
 * instance.
 */
package net.brabevel.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

// Push token을 SharedPreferences에 보관한다
public class TokenStore {
    private static TokenStore instance = null;
    private final SharedPreferences preferences;

    private TokenStore(Context context) {
        // Takes the application context, so the singleton never holds on to the calling activity.
        preferences = context.getApplicationContext().getSharedPreferences("token", Context.MODE_PRIVATE);
    }

    public static synchronized TokenStore getInstance(Context context) {
        if (instance == null)
            instance = new TokenStore(context);
        return instance;
    }

    public String getToken() {
        // An unsaved or cleared token reads as an empty string.
        return preferences.getString("token", "");
    }

    public void setToken(String token) {
        // apply updates memory at once and writes to disk later.
        preferences.edit().putString("token", token).apply();
    }
}
