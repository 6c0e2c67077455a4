/*
 * Shows one image from a URL full-screen with zoom, in two stages. First, Picasso loads a fitted
 * preview into an ordinary ImageView; only when that succeeds does the SubsamplingScaleImageView
 * load the full image through Picasso-backed decoders. Both stages use the HTTP client from
 * RetrofitConfig and share a progress bar and an error view, whose reload button reruns the first
 * stage. The Picasso instance is created lazily, reused across reloads and shut down in onDestroy.
 * The URL comes from the extra written by start, and an intent without extras closes the screen at
 * once.
 */
package ru.weldalix.chat.chatsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.RetrofitConfig;
import ru.weldalix.chat.chatsdk.ui.view.viewer.PicassoDecoder;
import ru.weldalix.chat.chatsdk.ui.view.viewer.PicassoRegionDecoder;

/**
 * Активити для просмотра и увеличения картинки
 */
public class ImageViewerActivity extends AppCompatActivity {

    private static final String KEY_IMG_URL = "IMG_URL";

    /**
     * Set once in onCreate from the KEY_IMG_URL extra and shared by the preview load and the
     * bitmap decoder factory.
     */
    private String url;

    private SubsamplingScaleImageView imageView;
    private ImageView previewImage;
    private ContentLoadingProgressBar progressBar;
    private ViewGroup errorView;
    private Button reloadImageButton;
    /**
     * Built on the first showImage call and also captured by the bitmap decoder factory in
     * showBigImage.
     */
    private Picasso picasso;

    /**
     * The clip-reveal animation starts from the tapped view's full bounds, from 0,0 to its width
     * and height.
     */
    public static void start(Activity context, ImageView view, String url) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(KEY_IMG_URL, url);
        ActivityCompat.startActivity(context, intent, ActivityOptionsCompat.makeClipRevealAnimation(
                view,
                0,
                0,
                view.getWidth(),
                view.getHeight())
                .toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nchat_activity_image_viewer);

        imageView = findViewById(R.id.image);
        previewImage = findViewById(R.id.preview_image);
        progressBar = findViewById(R.id.progress_bar);
        errorView = findViewById(R.id.error_view);
        reloadImageButton = findViewById(R.id.reload_image);

        // Each click reruns the whole two-stage load, starting from the preview.
        reloadImageButton.setOnClickListener(v -> showImage());

        Bundle extras = getIntent().getExtras();

        // Without extras there is no URL, so the screen closes, and the return keeps showImage
        // from running.
        if (extras == null) {
            finish();
            return;
        }

        url = extras.getString(KEY_IMG_URL);
        showImage();
    }

    /**
     * Also used as the reload button handler, so every step must be safe to repeat: the error view
     * is hidden again, and the Picasso instance is built on the first call only.
     */
    private void showImage() {
        // Lets the content lay out behind the status bar, which is made translucent from Lollipop
        // on, so the image can use the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        errorView.setVisibility(View.GONE);

        if (picasso == null) {
            // Picasso downloads through the same OkHttp client that the region decoder in
            // showBigImage receives.
            OkHttp3Downloader downloader = new OkHttp3Downloader(RetrofitConfig.getClient(this));
            picasso = new Picasso.Builder(this)
                    .downloader(downloader)
                    .build();
        }

        // fit() scales to the preview view's measured size, centerInside keeps the whole image
        // visible, and noFade skips Picasso's fade-in animation.
        picasso
                .load(Uri.parse(url))
                .fit()
                .centerInside()
                .noFade()
                .into(previewImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The full-resolution stage starts only once the preview has loaded, so
                        // after a preview error the zoomable view is never given an image.
                        showBigImage(picasso);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.hide();
                        errorView.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // picasso is still null if the activity finished in onCreate before showImage ran.
        if (picasso != null) {
            picasso.shutdown();
        }
        super.onDestroy();
    }

    /**
     * The bitmap decoder is built from the URL and Picasso, while the region decoder, which loads
     * tiles of large images, gets the HTTP client directly. The view calls each factory whenever
     * it needs a decoder.
     */
    private void showBigImage(Picasso picasso) {
        imageView.setBitmapDecoderFactory(() -> new PicassoDecoder(url, picasso));
        imageView.setRegionDecoderFactory(() -> new PicassoRegionDecoder(RetrofitConfig.getClient(this)));
        imageView.setImage(ImageSource.uri(url));
        imageView.setZoomEnabled(true);

        // The progress bar is shown while the full image loads on top of the preview.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.show();

        imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                // Once the zoomable view is ready, the preview is hidden so only the full image
                // remains.
                progressBar.hide();
                previewImage.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                progressBar.hide();
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }
}
