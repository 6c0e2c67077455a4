/*
 * Stand-in for PersistentCookieJar (com.franmontiel:PersistentCookieJar), which no Maven
 * repository serves: a small replacement written for this project, holding only what the chat
 * SDK calls. The cookie jar the chat's OkHttp client uses.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * Unlike the library's, declares no clear or clearSession.
 */
public interface ClearableCookieJar extends CookieJar {
}
