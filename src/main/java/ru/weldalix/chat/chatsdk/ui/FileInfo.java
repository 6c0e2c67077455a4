package ru.weldalix.chat.chatsdk.ui;

import android.net.Uri;

/**
 * A file picked or recorded for sending: where it is, its display name, its size in bytes and its
 * MIME type (which may be null).
 */
public class FileInfo {
  public final Uri uri;
  public final String name;
  public final long size;
  /**
   * May be null; size is in bytes and every field is fixed once built.
   */
  public final String mimeType;

  public FileInfo(Uri uri, String name, long size, String mimeType) {
    this.uri = uri;
    this.name = name;
    this.size = size;
    this.mimeType = mimeType;
  }
}
