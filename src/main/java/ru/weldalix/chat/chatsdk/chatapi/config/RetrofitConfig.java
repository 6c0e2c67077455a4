/*
 * Builds one shared OkHttp client and the Retrofit instances on top of it, so every API call
 * passes through the same timeouts, cookie store and header logic. getClient creates the client
 * lazily from the first Context it receives, and both createRetrofit and
 * getClientWithProgressListener start from that client. An interceptor inside the client reads the
 * static crmId, token and CSRF getter on each request. Values set later through the setters
 * therefore apply to later requests without rebuilding the client. The interceptor calls the CSRF
 * getter when a response is denied for CSRF reasons, so the getter has to be set before that can
 * happen.
 */
package ru.weldalix.chat.chatsdk.chatapi.config;

import android.content.Context;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.weldalix.chat.chatsdk.chatapi.config.gson.GsonConfig;
import ru.weldalix.chat.chatsdk.chatapi.config.okhttp.LoggingInterceptorWrapper;
import ru.weldalix.chat.chatsdk.chatapi.progress.ProgressListener;
import ru.weldalix.chat.chatsdk.chatapi.progress.ProgressResponseBody;
import ru.weldalix.chatapi.R;

/**
 * Необходим чтобы задать общие параметры Retrofit
 */
public class RetrofitConfig {

    /**
     * Timeouts are in seconds: 5 to connect and 10 between reads.
     */
    private static final int CONNECT_TIMEOUT = 5;
    private static final int READ_TIMEOUT = 10;

    /**
     * The field is volatile so that the unlocked first read in getClient sees a fully built client
     * published by another thread.
     */
    private static volatile OkHttpClient client;
    private static String crmId;
    private static CSRFGetter csrfGetter;
    private static String token;

    public static void setCrmId(String crmId) {
        RetrofitConfig.crmId = crmId;
    }

    public static void setToken(String token) {
        RetrofitConfig.token = token;
    }

    private static OkHttpClient createClient(final Context context) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);

        // Body-level logging is added only when the debug-mode resource flag is true, and the
        // wrapper lowers it to headers for multipart uploads.
        if (context.getResources().getBoolean(R.bool.nchat_debug_mode)) {
            LoggingInterceptorWrapper logging = new LoggingInterceptorWrapper(
                    new HttpLoggingInterceptor());
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }

        // Cookies are kept in shared preferences, so they survive app restarts, including the
        // XSRF-TOKEN cookie read below.
        final ClearableCookieJar cookieJar = new PersistentCookieJar(
                new SetCookieCache(),
                new SharedPrefsCookiePersistor(context));
        builder.cookieJar(cookieJar);

        builder.addInterceptor(new Interceptor() {

            // The request is rebuilt on each attempt so that a retry picks up the cookie jar's
            // current XSRF-TOKEN value. Each header is added only when its value is non-empty; for
            // example, a token abc gives Authorization: Bearer abc.
            private Request newRequest(Chain chain) {
                Request.Builder newBuilder = chain.request().newBuilder();
                List<Cookie> cookies = cookieJar.loadForRequest(chain.request().url());
                String csrf = "";
                for (Cookie cookie : cookies) {
                    if ("XSRF-TOKEN".equals(cookie.name())) {
                        csrf = cookie.value();
                        break;
                    }
                }
                if (csrf != null && !csrf.isEmpty())
                    newBuilder.header("X-XSRF-TOKEN", csrf);
                if (crmId != null && !crmId.isEmpty())
                    newBuilder.header("crmId", crmId);
                if (token != null && !token.isEmpty())
                    newBuilder.header("Authorization", "Bearer " + token);
                return newBuilder.build();
            }

            // Makes at most two attempts. A success ends the loop. A failure whose X-DENY-REASON
            // is CSRF_EXPIRED or CSRF_MISSING asks the CSRF getter for a new token and goes round
            // again. Any other deny reason is returned at once. If the second attempt is also a
            // CSRF denial, that response is returned as is.
            @Override public Response intercept(Chain chain) throws IOException {
                Response response = null;
                int maxTry = 2;
                for (int i = 0; i < maxTry; i++) {
                    // The earlier attempt's response is closed before proceeding again, since only
                    // the last response is handed back to the caller.
                    if (response != null)
                        response.close();
                    response = chain.proceed(newRequest(chain));
                    if (!response.isSuccessful()) {
                        // A failed response without X-DENY-REASON is returned at once, without a
                        // retry.
                        String reason = response.header("X-DENY-REASON");
                        if (reason != null && !reason.isEmpty()) {
                            String csrf = "";
                            // on CSRF errors a new token is requested and the request is retried
                            switch (reason) {
                                case "CSRF_EXPIRED":
                                    csrf = csrfGetter.getNewCSRF();
                                    if(csrf != null && !csrf.isEmpty()){
                                    }
                                    break;
                                case "CSRF_MISSING":
                                    csrf = csrfGetter.getNewCSRF();
                                    if(csrf != null && !csrf.isEmpty()){
                                    }
                                    break;
                                default:
                                    return response;
                            }
                        } else {
                            return response;
                        }
                    } else {
                        break;
                    }
                }
                return response;
            }
        });
        return builder.build();
    }

    /**
     * Uses double-checked locking: the second read inside the lock keeps two threads from each
     * building a client. The context is used only on the first call that creates the client; later
     * calls return the existing client whatever context they pass.
     */
    public static OkHttpClient getClient(Context context) {
        OkHttpClient localInstance = client;
        if (localInstance == null) {
            synchronized (RetrofitConfig.class) {
                localInstance = client;
                if (localInstance == null) {
                    client = createClient(context);
                }
            }
        }
        return client;
    }

    /**
     * Derives a new client from the shared one, keeping its timeouts, cookie jar and interceptors,
     * and appends one more interceptor. That interceptor wraps each response body in a
     * ProgressResponseBody reporting to the listener. The shared client itself is left unchanged.
     */
    public static OkHttpClient getClientWithProgressListener(final Context context, final ProgressListener progressListener) {
        return getClient(context).newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                })
                .build();
    }

    /**
     * Retrofit rejects a base URL whose path does not end in '/'. Bodies are converted with the
     * Gson instance from GsonConfig.
     */
    public static Retrofit createRetrofit(Context context, String host) {
        return new Retrofit.Builder()
                .baseUrl(host)
                .client(getClient(context))
                .addConverterFactory(GsonConverterFactory.create(GsonConfig.getGson()))
                .build();
    }

    /**
     * Supplies a fresh CSRF token on demand. The interceptor calls it on the thread running the
     * request whenever a response is denied for CSRF reasons.
     */
    public interface CSRFGetter {
        String getNewCSRF();
    }

    public static void setCsrfGetter(CSRFGetter csrfGetter) {
        RetrofitConfig.csrfGetter = csrfGetter;
    }
}
