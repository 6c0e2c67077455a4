package ru.weldalix.chat.chatsdk.ui.conversation.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.ContentLoadingProgressBar;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.controller.file.FileProgressListener;

/**
 * Holder for a message carrying an image or file attachment and its download controls.
 */
public class MessageWithAttachmentHolder extends MessageHolder {
    public final ImageView messageAttachmentImage;
    /**
     * Hides the messageText field inherited from MessageHolder, so code typed as MessageHolder
     * sees the parent's field, not this one.
     */
    public final TextView messageText;
    public final CardView messageImageWrapper;
    public final CardView messageFileWrapper;
    public final TextView messageFileName;
    public final TextView messageFileDescription;
    public final ContentLoadingProgressBar imageAttachmentProgress;
    public final ViewGroup downloadSection;
    public final ProgressBar fileDownloadProgress;
    public final Button downloadButton;
    public final Button openButton;
    public final TextView fileDownloadProgressStatus;
    public final TextView fileError;
    /**
     * Not final: the binder replaces it on rebind so progress from a recycled row's old file is
     * not shown here.
     */
    public FileProgressListener fileProgressListener;

    public MessageWithAttachmentHolder(final View itemView) {
        super(itemView);
        messageAttachmentImage = (ImageView) findViewById(R.id.message_attachment_image);
        messageText = (TextView) findViewById(R.id.message_text);
        messageImageWrapper = (CardView) findViewById(R.id.message_image_wrapper);
        messageFileWrapper = (CardView) findViewById(R.id.message_file_wrapper);
        messageFileName = (TextView) findViewById(R.id.message_file_name);
        messageFileDescription = (TextView) findViewById(R.id.message_file_description);
        // ContentLoadingProgressBar delays show and hide, so fast image loads do not flash the
        // spinner.
        imageAttachmentProgress = (ContentLoadingProgressBar) findViewById(R.id.message_attachment_image_progress);
        downloadSection = (ViewGroup) findViewById(R.id.message_file_download_section);
        fileDownloadProgress = (ProgressBar) findViewById(R.id.message_file_download_percent);
        downloadButton = (Button) findViewById(R.id.message_file_download);
        openButton = (Button) findViewById(R.id.message_file_open);
        fileDownloadProgressStatus = (TextView) findViewById(R.id.message_file_download_status);
        fileError = (TextView) findViewById(R.id.message_file_error_status);
    }
}
