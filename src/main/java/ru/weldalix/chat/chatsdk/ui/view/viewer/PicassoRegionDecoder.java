/*
 * init fetches the image at the given URI with a blocking OkHttp call, builds a
 * BitmapRegionDecoder from the response body and returns the image size. decodeRegion, isReady and
 * recycle then work on that decoder under this object's lock. decodeRegion expects init to have
 * succeeded first. After recycle, isReady reports false.
 */
package ru.weldalix.chat.chatsdk.ui.view.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the image at the given URL once with the OkHttp client and then decodes tiles of it
 * on demand, so large images are shown without decoding them whole.
 */
public class PicassoRegionDecoder implements ImageRegionDecoder {
    private final OkHttpClient client;
    private BitmapRegionDecoder decoder;

    public PicassoRegionDecoder(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Point init(Context context, Uri uri) throws Exception {
        final Request request = new Request.Builder().url(uri.toString()).build();
        // try-with-resources closes the response on every path, including the exceptions thrown
        // inside.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                // An error status or a missing body ends init with an IOException that carries the
                // HTTP code, e.g. 404.
                throw new IOException("Image request failed with HTTP " + response.code());
            }
            try (InputStream inputStream = response.body().byteStream()) {
                // With isShareable false the decoder keeps its own copy of the data, so closing
                // the stream afterwards is fine.
                final BitmapRegionDecoder newDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
                if (newDecoder == null) {
                    throw new IOException("Image data could not be decoded");
                }
                // Only the assignment holds the lock, so the network read does not block calls to
                // isReady or decodeRegion on other threads.
                synchronized (this) {
                    decoder = newDecoder;
                }
                return new Point(newDecoder.getWidth(), newDecoder.getHeight());
            }
        }
    }

    @Override
    public synchronized Bitmap decodeRegion(Rect sRect, int sampleSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sampleSize of 2 gives a bitmap half the width and height of sRect.
        options.inSampleSize = sampleSize;
        final Bitmap bitmap = decoder.decodeRegion(sRect, options);
        if (bitmap == null) {
            throw new RuntimeException("Region decoder returned no bitmap; the image format may not be supported");
        }
        return bitmap;
    }

    @Override
    public synchronized boolean isReady() {
        // Not ready before init has succeeded, or after recycle.
        return decoder != null && !decoder.isRecycled();
    }

    @Override
    public synchronized void recycle() {
        if (decoder != null) {
            // The field stays set, so isReady turns false through isRecycled rather than through a
            // null check.
            decoder.recycle();
        }
    }
}
