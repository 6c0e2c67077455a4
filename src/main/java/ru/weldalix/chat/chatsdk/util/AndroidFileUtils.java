package ru.weldalix.chat.chatsdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded chat files are stored: the app's own external directories, which need no
 * storage permission.
 */
public class AndroidFileUtils {

    public static File getPicturesExternalPath(Context context) {
        // Null when shared external storage is not available, so callers must check.
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    public static File getDownloadsExternalPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }
}
