/*
 * Extends the message holder with the views of an attachment: an image card with its loading
 * indicator, and a file card with name, description, download progress, status and error labels,
 * plus download and open buttons. Each lookup runs once in the constructor, after MessageHolder
 * has found the shared message views, and a field stays null if the inflated layout lacks its id.
 * fileProgressListener is the only non-final field and is left for binding code to assign.
 */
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

public class MessageWithAttachmentHolder extends MessageHolder {
    public final ImageView messageAttachmentImage;
    /**
     * Hides MessageHolder.messageText. Both fields look up the same id and so point at the same
     * view, but access through a MessageHolder reference reads the parent's field.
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
    public FileProgressListener fileProgressListener;

    public MessageWithAttachmentHolder(final View itemView) {
        super(itemView);
        messageAttachmentImage = findViewById(R.id.message_attachment_image);
        messageText = findViewById(R.id.message_text);
        messageImageWrapper = findViewById(R.id.message_image_wrapper);
        messageFileWrapper = findViewById(R.id.message_file_wrapper);
        messageFileName = findViewById(R.id.message_file_name);
        messageFileDescription = findViewById(R.id.message_file_description);
        imageAttachmentProgress = findViewById(R.id.message_attachment_image_progress);
        downloadSection = findViewById(R.id.message_file_download_section);
        fileDownloadProgress = findViewById(R.id.message_file_download_percent);
        downloadButton = findViewById(R.id.message_file_download);
        openButton = findViewById(R.id.message_file_open);
        fileDownloadProgressStatus = findViewById(R.id.message_file_download_status);
        fileError = findViewById(R.id.message_file_error_status);
    }
}
