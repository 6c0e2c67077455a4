/*
 * Extends the text-message binder with a file or image attachment and its download state.
 * newViewHolder picks the attachment layouts and reuses the parent's stub inflation.
 * bindViewHolder first binds the shared message parts, then shows either an image loaded by
 * Picasso or a file name with its size and extension. Download state comes from FileController: a
 * ChatDownloadingFile drives the progress, finished or error views through a ProgressListener
 * stored on the holder. That listener is removed at the start of every rebind, and callbacks
 * reposted on the Handler are dropped once it is removed, so a recycled row does not receive
 * updates for its earlier item.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatFile;
import ru.weldalix.chat.chatsdk.controller.file.ChatDownloadingFile;
import ru.weldalix.chat.chatsdk.controller.file.FileController;
import ru.weldalix.chat.chatsdk.controller.file.FileProgressListener;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.model.event.ChatMessageWithAttachment;
import ru.weldalix.chat.chatsdk.ui.conversation.AdapterEventListener;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageWithAttachmentHolder;
import ru.weldalix.chat.chatsdk.util.Utils;

/** Binder для события с файлом */
public class ChatMessageWithAttachmentBinder extends ChatMessageBinder
{
    private FileController fileController;
    /**
     * May be null, in which case tapping the image does nothing.
     */
    private final AdapterEventListener listener;
    /**
     * Bound to the Looper of the thread that creates the binder, and ProgressListener posts every
     * view update through it.
     */
    private Handler handler = new Handler();

    public ChatMessageWithAttachmentBinder(Activity activityContext,
                                           AdapterEventListener listener,
                                           Config config,
                                           Picasso picasso,
                                           FileController fileController,
                                           boolean fromOperator,
                                           boolean isTimeStatusInsideBubble,
                                           boolean isOperatorNameInsideBubble,
                                           boolean areMessagesGroupedByDate)
    {
        super(activityContext,
              config,
              picasso,
              fromOperator,
              isTimeStatusInsideBubble,
              isOperatorNameInsideBubble,
              areMessagesGroupedByDate);

        this.fileController = fileController;
        this.listener = listener;
    }

    @Override
    public MessageWithAttachmentHolder newViewHolder(ViewGroup parent)
    {
        int layoutId;
        if(fromOperator)
        {
            layoutId = R.layout.nchat_item_chat_message_attachment;
        }
        else
        {
            layoutId = R.layout.nchat_item_chat_message_attachment_right;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        /* Call super methods for inflating status time view and operator's name view */
        super.inflateTimeStatusView(view);
        super.inflateOperatorNameView(view);

        return new MessageWithAttachmentHolder(view);
    }

    @Override
    public void bindViewHolder(MessageHolder holder, ChatMessage item, int position)
    {
        /* Bind the common message parts in the parent binder */
        super.bindViewHolder(holder, item, position);

        // Both casts assume the adapter pairs this binder with MessageWithAttachmentHolder and
        // ChatMessageWithAttachment; any other type throws ClassCastException.
        ChatMessageWithAttachment message = (ChatMessageWithAttachment) item;
        // Overload resolution on the narrower static types selects the private method below, not
        // this override.
        bindViewHolder((MessageWithAttachmentHolder) holder, message);
    }

    private void bindViewHolder(MessageWithAttachmentHolder holder, ChatMessageWithAttachment item)
    {
        final ChatFile file = item.getFile();
        final long conversationId = item.getConversationId();
        // The same URL is used for loading the image and for the image click handler.
        final String fileUrl = file.getURL(fileController.getConfig(), conversationId);

        if(file.isImage())
        {
            holder.messageImageWrapper.setVisibility(View.VISIBLE);
            holder.messageFileWrapper.setVisibility(View.GONE);

            // The spinner is shown on every bind and hidden by both callbacks, so a failed load
            // also stops it.
            holder.imageAttachmentProgress.setVisibility(View.VISIBLE);
            holder.imageAttachmentProgress.show();

            picasso.load(Uri.parse(fileUrl)).fit().centerCrop().into(holder.messageAttachmentImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    holder.imageAttachmentProgress.hide();
                }

                @Override
                public void onError(Exception e)
                {
                    holder.imageAttachmentProgress.hide();
                }
            });
        }
        else
        {
            holder.messageImageWrapper.setVisibility(View.GONE);
            holder.messageFileWrapper.setVisibility(View.VISIBLE);

            final String fileName = file.getFilename();
            // lastIndexOf takes the last dot, so "report.final.pdf" gives "PDF". A name with no
            // dot gets "FILE", and a name ending in a dot gets an empty extension.
            final int mExtCharIndex = fileName.lastIndexOf(".");
            String fileExt;
            if(mExtCharIndex != -1)
            {
                fileExt = fileName.substring(mExtCharIndex + 1).toUpperCase();
            }
            else
            {
                fileExt = "FILE";
            }
            holder.messageFileName.setText(fileName);

            final String humanReadableSize = Utils.humanReadableByteCount(file.getLength(), activityContext.getResources());
            // The description reads as the formatted size, a space, then the upper-cased
            // extension.
            holder.messageFileDescription.setText(humanReadableSize + " " + fileExt);
        }

        // The parent already set the text; an attachment with an empty caption hides the text view
        // so no blank line is left.
        if(!TextUtils.isEmpty(item.getText()))
        {
            holder.messageText.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.messageText.setVisibility(View.GONE);
        }

        // Detaches the listener left from this holder's earlier item; its removed flag also drops
        // callbacks that were already posted.
        if(holder.fileProgressListener != null)
        {
            holder.fileProgressListener.removeSelf();
        }

        // A non-null result means the controller already tracks a download for this file, so a
        // rebound row resumes showing that state.
        ChatDownloadingFile downloadingFile = fileController.getDownloadingFile(file);
        if(downloadingFile != null)
        {
            holder.downloadSection.setVisibility(View.VISIBLE);
            showAndSetListener(holder, downloadingFile);
        }
        else
        {
            showNotLoading(holder);
        }

        // The click listeners are replaced on every bind, so each one captures the current item's
        // file and conversation id.
        holder.downloadButton.setOnClickListener((v) -> {
            ChatDownloadingFile newDownloadingFile = fileController.downloadFile(file, conversationId);
            showAndSetListener(holder, newDownloadingFile);
        });
        // The open button is visible only after showFinish, so this handler runs only for a
        // finished download.
        holder.openButton.setOnClickListener((v) -> {
            fileController.openFile(file);
        });

        holder.messageAttachmentImage.setOnClickListener(v -> {
            if(listener != null)
            {
                listener.openActivity(holder.messageAttachmentImage, fileUrl);
            }
        });
    }

    /**
     * The listener is stored on the holder before anything is shown, so the next bind can remove
     * it. The error check runs after the progress or finished view, so a failed download ends on
     * the error view.
     */
    private void showAndSetListener(MessageWithAttachmentHolder holder, ChatDownloadingFile downloadingFile)
    {
        holder.fileProgressListener = new ProgressListener(holder, downloadingFile);
        downloadingFile.setProgressListener(holder.fileProgressListener);

        boolean success = downloadingFile.isDownloaded();
        boolean error = downloadingFile.isError();

        if(!success)
        {
            showProgress(holder, downloadingFile);
        }
        else
        {
            showFinish(holder, downloadingFile);
        }

        if(error)
        {
            showError(holder, downloadingFile);
        }
    }

    /**
     * Initial state for a file with no tracked download: only the download button is shown.
     */
    private void showNotLoading(MessageWithAttachmentHolder holder)
    {
        holder.openButton.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.fileDownloadProgress.setVisibility(View.GONE);
        holder.fileDownloadProgressStatus.setVisibility(View.GONE);
        holder.fileError.setVisibility(View.GONE);
    }

    private void showProgress(MessageWithAttachmentHolder h, ChatDownloadingFile f)
    {
        h.fileDownloadProgress.setVisibility(View.VISIBLE);
        h.fileDownloadProgressStatus.setVisibility(View.VISIBLE);
        h.fileError.setVisibility(View.GONE);
        h.openButton.setVisibility(View.GONE);
        h.downloadButton.setVisibility(View.GONE);

        // The ratio is computed in float, then scaled and truncated; for example, 512 of 2048
        // bytes gives 25. A size of 0 gives NaN or infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        int progress = (int) (100 * ((float) f.getLoaded() / (float) f.getSize()));
        h.fileDownloadProgress.setProgress(progress);
        h.fileDownloadProgressStatus.setText(activityContext
                                                 .getString(R.string.nchat_file_downloaded_percent, progress));
    }

    /**
     * The progress bar is swapped for the open button, and the status line switches from a
     * percentage to the downloaded text.
     */
    private void showFinish(MessageWithAttachmentHolder h, ChatDownloadingFile f)
    {
        h.openButton.setVisibility(View.VISIBLE);
        h.fileDownloadProgressStatus.setVisibility(View.VISIBLE);
        h.fileError.setVisibility(View.GONE);
        h.downloadButton.setVisibility(View.GONE);
        h.fileDownloadProgress.setVisibility(View.GONE);
        h.fileDownloadProgressStatus.setText(R.string.nchat_file_downloaded);
    }

    /**
     * The download button reappears so that a tap calls downloadFile again; the status line keeps
     * its last text.
     */
    private void showError(MessageWithAttachmentHolder h, ChatDownloadingFile f)
    {
        h.downloadButton.setVisibility(View.VISIBLE);
        h.fileError.setVisibility(View.VISIBLE);
        h.openButton.setVisibility(View.GONE);
        h.fileDownloadProgress.setVisibility(View.GONE);
        h.fileError.setText(R.string.nchat_file_error);
    }

    /**
     * Connects FileController callbacks for one download to the holder that created it, and
     * ignores them once removed.
     */
    private class ProgressListener extends FileProgressListener
    {
        private MessageWithAttachmentHolder holder;
        /**
         * Set once by removeSelf and never cleared. It is checked both before posting and when the
         * posted task runs, since removal can happen between the two.
         */
        private boolean removed = false;

        public ProgressListener(MessageWithAttachmentHolder holder, ChatDownloadingFile downloadingFile)
        {
            super(downloadingFile);
            this.holder = holder;
        }

        @Override
        public void removeSelf()
        {
            // The parent's removeSelf runs first, then the flag stops any updates still queued.
            super.removeSelf();
            removed = true;
        }

        @Override
        public void onProgress(ChatDownloadingFile downloadingFile)
        {
            run(() -> showProgress(holder, downloadingFile));
        }

        @Override
        public void onError(ChatDownloadingFile downloadingFile)
        {
            run(()-> showError(holder, downloadingFile));
        }

        @Override
        public void onFinish(ChatDownloadingFile downloadingFile)
        {
            run(()-> showFinish(holder, downloadingFile));
        }

        /**
         * Every callback goes through here, so view changes run on the Handler's thread and never
         * after removal.
         */
        private void run(Runnable runnable)
        {
            if(removed)
            {
                return;
            }

            handler.post(() -> {
                if(removed)
                {
                    return;
                }

                runnable.run();
            });
        }
    }
}
