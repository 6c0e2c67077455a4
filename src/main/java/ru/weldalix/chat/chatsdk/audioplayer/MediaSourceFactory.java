/*
 * Binds a Uri to the factory's Context as a MediaSource. Each session gets a fresh, unconfigured
 * MediaPlayer, and loading the Uri into it reports an IOException as StartPlayException.
 */
package ru.weldalix.chat.chatsdk.audioplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import ru.weldalix.chat.chatsdk.audioplayer.presentation.MediaSource;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.StartPlayException;

/**
 * Creates {@link MediaSource}s that play a Uri through {@link MediaPlayer}.
 */
public class MediaSourceFactory {
    private final Context context;

    public MediaSourceFactory(Context context) {
        this.context = context;
    }

    public MediaSource create(Uri uri) {
        // Each call makes a new source, so one Uri can back several independent sources.
        return new UriMediaSource(context, uri);
    }

    private static final class UriMediaSource implements MediaSource {
        private final Context context;
        private final Uri uri;

        UriMediaSource(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public MediaPlayer onStartNewSession() {
            // Returns a new instance on every call, so a session never reuses an earlier session's
            // player.
            return new MediaPlayer();
        }

        @Override
        public void setDataSource(MediaPlayer mediaPlayer) throws StartPlayException {
            try {
                mediaPlayer.setDataSource(context, uri);
            } catch (IOException e) {
                // Only IOException is wrapped; unchecked exceptions from setDataSource propagate
                // as they are.
                throw new StartPlayException(e);
            }
        }
    }
}
