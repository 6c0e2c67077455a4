/*
 * A row showing an attachment being uploaded: its name, an optional thumbnail, a circular progress
 * indicator and a remove button. setFile picks a thumbnail loader from the MIME type. setProgress
 * and setProgressVisible drive the indicator, and the remove button is shown only when no upload
 * is under way.
 */
package ru.weldalix.chat.chatsdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.view.CircleProgress;

public class FileUploadView extends LinearLayout {
  private TextView fileName;
  private ImageView imageThumb;
  private CircleProgress progressBar;
  private ImageButton removeAttach;

  /**
   * Both are matched as substrings anywhere in the MIME type, not as a prefix.
   */
  private final String MIME_TYPE_IMAGE = "image";
  private final String MIME_TYPE_VIDEO = "video";

  public FileUploadView(Context context) {
    super(context);
    init();
  }

  public FileUploadView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FileUploadView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public FileUploadView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init();
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.nchat_input_attachment, this, true);

    fileName = findViewById(R.id.attachment_file_name);
    imageThumb = findViewById(R.id.attachment_thumb);
    progressBar = findViewById(R.id.attachment_progress);
    removeAttach = findViewById(R.id.remove_attach);
  }

  /**
   * The thumbnail is hidden first and shown again only for image or video types, so other files
   * show just their name.
   */
  public void setFile(FileInfo fileInfo) {
    fileName.setText(fileInfo.name);
    imageThumb.setVisibility(GONE);
    // The remove button is offered only before any progress, that is, when the progress is 0.
    removeAttach.setVisibility(progressBar.getProgress() == 0 ? VISIBLE : GONE);

    String mimeType = fileInfo.mimeType;
    if (mimeType == null) {
      // A missing MIME type falls back to a generic binary type, which matches neither substring,
      // so no thumbnail is loaded.
      mimeType = "application/octet-stream";
    }

    // "image/png" loads through Picasso, fitted to the view, and "video/mp4" loads through Glide
    // as a bitmap, center-cropped.
    if (mimeType.contains(MIME_TYPE_IMAGE)) {
      imageThumb.setVisibility(VISIBLE);
      Picasso.get()
        .load(fileInfo.uri)
        .purgeable()
        .fit()
        .into(imageThumb);
    } else if (mimeType.contains(MIME_TYPE_VIDEO)) {
      imageThumb.setVisibility(VISIBLE);
      Glide.with(getContext())
        .asBitmap()
        .load(fileInfo.uri)
        .centerCrop()
        .into(imageThumb);
    }
  }

  public void setProgress(int value) {
    progressBar.setProgress(value);
  }

  public void setProgressVisible(boolean visible) {
    progressBar.setVisibility(visible ? VISIBLE : GONE);
    // The remove button is hidden while the progress is visible or complete: hiding the progress
    // at 40 shows the button, but at 100 it stays hidden.
    removeAttach.setVisibility(visible || progressBar.getProgress() == 100 ? GONE : VISIBLE);
  }

  public void setRemoveAttachClickListener(OnClickListener clickListener) {
    this.removeAttach.setOnClickListener(clickListener);
  }
}
