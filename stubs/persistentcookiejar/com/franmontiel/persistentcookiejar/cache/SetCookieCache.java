/*
 * Stand-in for PersistentCookieJar (com.franmontiel:PersistentCookieJar), which no Maven
 * repository serves: a small replacement written for this project, holding only what the chat
 * SDK calls. The in-memory cookie set: a new cookie replaces the one with the same name, domain,
 * path, secure and host-only flags.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(identity(cookie), cookie);
        }
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }

    /**
     * The same key the persistor stores the cookie under.
     */
    public static String identity(Cookie cookie) {
        // The library's persistor key has no hostOnly part.
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path()
                + "|" + cookie.name() + (cookie.hostOnly() ? "|hostOnly" : "");
    }
}
