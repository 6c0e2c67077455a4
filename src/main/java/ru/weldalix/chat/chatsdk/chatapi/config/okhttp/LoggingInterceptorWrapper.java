/*
 * Wraps an HttpLoggingInterceptor so that multipart requests are logged no further than headers,
 * whatever level was set. For each request it lowers the wrapped interceptor's level if needed,
 * delegates to it, and then restores the earlier level.
 */
package ru.weldalix.chat.chatsdk.chatapi.config.okhttp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class LoggingInterceptorWrapper implements Interceptor {
    private HttpLoggingInterceptor loggingInterceptor;

    public LoggingInterceptorWrapper(HttpLoggingInterceptor loggingInterceptor){
        this.loggingInterceptor = loggingInterceptor;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        HttpLoggingInterceptor.Level prevLevel = this.getLevel();
        if(chain.request().body() instanceof MultipartBody) {
            setLevel(HttpLoggingInterceptor.Level.HEADERS);
        }
        try {
            return loggingInterceptor.intercept(chain);
        } finally {
            // The level is restored in finally so that a failed request does not leave it stuck at
            // HEADERS for later requests.
            setLevel(prevLevel);
        }
    }

    public HttpLoggingInterceptor setLevel(HttpLoggingInterceptor.Level level) {
        return loggingInterceptor.setLevel(level);
    }

    public HttpLoggingInterceptor.Level getLevel() {
        return loggingInterceptor.getLevel();
    }
}
