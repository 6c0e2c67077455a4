package ru.weldalix.chat.chatsdk.ui.view.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;
import com.squareup.picasso.Picasso;

/**
 * Decodes the whole image at the given URL through Picasso, so it comes over Picasso's downloader
 * and cache. The image view calls it off the main thread, as Picasso's blocking get requires.
 */
public class PicassoDecoder implements ImageDecoder {
    private final String url;
    private final Picasso picasso;

    public PicassoDecoder(String url, Picasso picasso) {
        this.url = url;
        this.picasso = picasso;
    }

    @Override
    public Bitmap decode(Context context, Uri uri) throws Exception {
        // The uri argument is not read; the image comes from the URL given at construction. get()
        // blocks and throws when loading fails.
        return picasso.load(url).get();
    }
}
