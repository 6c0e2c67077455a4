/*
 * Stand-in for PersistentCookieJar (com.franmontiel:PersistentCookieJar), which no Maven
 * repository serves: a small replacement written for this project, holding only what the chat
 * SDK calls. Keeps cookies in the SharedPreferences file "CookiePersistence", one JSON string per
 * cookie.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public class SharedPrefsCookiePersistor {

    private static final String PREFERENCES_NAME = "CookiePersistence";

    private final SharedPreferences sharedPreferences;

    public SharedPrefsCookiePersistor(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Entries that can't be read back are skipped.
     */
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : sharedPreferences.getAll().values()) {
            try {
                // Library entries are hex-encoded Java serialization, not JSON, so they fail here
                // and are skipped.
                cookies.add(decode(new JSONObject((String) value)));
            } catch (JSONException | RuntimeException ignored) {
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(SetCookieCache.identity(cookie), encode(cookie).toString());
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(SetCookieCache.identity(cookie));
        }
        editor.apply();
    }

    private static JSONObject encode(Cookie cookie) {
        try {
            return new JSONObject()
                    .put("name", cookie.name())
                    .put("value", cookie.value())
                    .put("expiresAt", cookie.expiresAt())
                    .put("domain", cookie.domain())
                    .put("path", cookie.path())
                    .put("secure", cookie.secure())
                    .put("httpOnly", cookie.httpOnly())
                    .put("hostOnly", cookie.hostOnly());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cookie decode(JSONObject json) throws JSONException {
        Cookie.Builder builder = new Cookie.Builder()
                .name(json.getString("name"))
                .value(json.getString("value"))
                .expiresAt(json.getLong("expiresAt"))
                .path(json.getString("path"));
        if (json.getBoolean("hostOnly")) {
            builder.hostOnlyDomain(json.getString("domain"));
        } else {
            builder.domain(json.getString("domain"));
        }
        if (json.getBoolean("secure")) {
            builder.secure();
        }
        if (json.getBoolean("httpOnly")) {
            builder.httpOnly();
        }
        return builder.build();
    }
}
