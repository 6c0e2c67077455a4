package ru.weldalix.chat.chatsdk.controller.file;

import java.io.File;

/**
 * Opens downloaded files instead of the default view intent.
 */
public interface FileOpenListener {
    void onFileOpen(File file);
}
