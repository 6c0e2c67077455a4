/*
 * Binds a chat text message into a bubble whose side and extra views depend on the constructor
 * flags. newViewHolder picks the left layout for operator messages and the right one otherwise. It
 * then inflates one of two ViewStubs for the time and, for operator messages only, one for the
 * operator name, each chosen by an inside-bubble flag. bindViewHolder fills in the avatar,
 * operator name, text, status icon and timestamp, and hides the avatar and name when the item
 * repeats the same operator. A subclass reuses the stub inflation, this bind and the shared
 * Picasso and Config.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.app.Activity;
import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.model.info.ChatAccount;
import ru.weldalix.chat.chatsdk.model.event.ChatMessage;
import ru.weldalix.chat.chatsdk.ui.conversation.holder.MessageHolder;
import ru.weldalix.chat.chatsdk.util.ext.TextViewExtKt;

/** Binder для события с сообщением*/
public class ChatMessageBinder extends BaseConversationBinder<MessageHolder, ChatMessage>
{
    protected Picasso picasso;
    protected Config config;
    /**
     * Fixed for each binder, so operator messages and visitor messages are bound by separate
     * instances.
     */
    protected boolean fromOperator;

    protected boolean isTimeStatusInsideBubble;
    protected boolean isOperatorNameInsideBubble;
    /**
     * Passed inverted to the timestamp binder as convertToDate.
     */
    protected boolean areMessagesGroupedByDate;

    /**
     * Field initializers run after the super constructor, so this one sees the activityContext
     * that the base class holds.
     */
    private final ChatEventStatusBinder statusBinder = new ChatEventStatusBinder(activityContext);
    private final ChatMessageTimestampBinder messageTimestampBinder = new ChatMessageTimestampBinder();

    public ChatMessageBinder(Activity activityContext,
                             Config config,
                             Picasso picasso,
                             boolean fromOperator,
                             boolean isTimeStatusInsideBubble,
                             boolean isOperatorNameInsideBubble,
                             boolean areMessagesGroupedByDate)
    {
        super(activityContext);
        this.fromOperator = fromOperator;
        this.picasso = picasso;
        this.config = config;
        this.isTimeStatusInsideBubble = isTimeStatusInsideBubble;
        this.isOperatorNameInsideBubble = isOperatorNameInsideBubble;
        this.areMessagesGroupedByDate = areMessagesGroupedByDate;
    }

    @Override
    public MessageHolder newViewHolder(ViewGroup parent)
    {
        int layoutId;
        if(fromOperator)
        {
            layoutId = R.layout.nchat_item_chat_message_text;
        }
        else
        {
            layoutId = R.layout.nchat_item_chat_message_text_right;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        // Runs before the MessageHolder is built, so the views from the inflated stubs are already
        // in the tree when the holder is created.
        inflateTimeStatusView(view);
        inflateOperatorNameView(view);

        return new MessageHolder(view);
    }

    @Override
    public void bindViewHolder(MessageHolder holder, ChatMessage item, int position)
    {
        bindAvatar(holder, item);
        bindOperatorName(holder, item);
        final String text = item.getText();
        // HTML messages are linked through HtmlHelper, while plain text relies on the TextView's
        // autoLink mask instead.
        if(item.isHtml())
        {
            holder.messageText.setText(
                HtmlHelper.linkifyHtml(activityContext, text, Linkify.ALL));
        }
        else
        {
            // The mask is set before setText because autoLink is applied when the text is set.
            holder.messageText.setAutoLinkMask(Linkify.ALL);
            holder.messageText.setText(text);
        }

        TextViewExtKt.trySetMovementMethod(holder.messageText, LinkMovementMethod.getInstance());

        // Operator messages hide the status icon, and visitor messages let ChatEventStatusBinder
        // set it.
        if(fromOperator)
        {
            holder.statusImageView.setVisibility(View.GONE);
        }
        else
        {
            statusBinder.bind(item, holder.statusImageView);
        }

        // When messages are grouped by date, convertToDate is false and only the time is shown.
        // When they are not grouped, days other than today get a relative date.
        messageTimestampBinder.bind(activityContext, item, holder.messageTimestamp, !areMessagesGroupedByDate);
    }

    private void bindOperatorName(MessageHolder holder, ChatMessage item)
    {
        final ChatAccount account = item.getAccount();
        final TextView textViewOperatorName = holder.operatorNameView;
        // The null check covers holders whose layout has no operator-name view.
        if(textViewOperatorName != null)
        {
            // The name is shown only on the first of a run of messages from one operator, and only
            // when a display name exists. In every other case GONE is set explicitly, which also
            // clears a recycled row.
            if(!item.isSameOperatorAgain() && account != null && account.getShowName() != null)
            {
                textViewOperatorName.setVisibility(View.VISIBLE);
                textViewOperatorName.setText(account.getShowName());
            }
            else
            {
                textViewOperatorName.setVisibility(View.GONE);
            }
        }
    }

    private void bindAvatar(MessageHolder holder, ChatMessage item)
    {
        final ChatAccount account = item.getAccount();
        final ImageView imageView = holder.avatarImageView;

        if(imageView != null)
        {
            boolean hasAvatar = account != null && account.getAvatarUrl() != null;
            // For a repeated operator, INVISIBLE keeps the avatar's space in the layout, and
            // cancelRequest stops any load this recycled view started for an earlier item.
            if(item.isSameOperatorAgain() && hasAvatar)
            {
                imageView.setVisibility(View.INVISIBLE);
                picasso.cancelRequest(imageView);
            }
            else if(hasAvatar)
            {
                imageView.setVisibility(View.VISIBLE);

                Resources r = activityContext.getResources();
                // The corner radius comes from the avatar size dimension, already in pixels.
                final Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadius(r.getDimension(R.dimen.avatar_message_size))
                    .oval(false)
                    .build();

                // The avatar URL is appended directly to the API host, so the host and the path
                // must supply any slash between them.
                picasso.load(config.getApiHost() + account.getAvatarUrl()).fit().transform(transformation).into(imageView);
            }
            else
            {
                // With no avatar, GONE gives up the space and cancelRequest stops a pending load
                // from the row's earlier item.
                imageView.setVisibility(View.GONE);
                picasso.cancelRequest(imageView);
            }
        }
    }

    /**
     * Inflates exactly one of the two time stubs. The chosen id must exist in the layout;
     * otherwise findViewById returns null and inflate throws.
     */
    protected void inflateTimeStatusView(View view)
    {
        ViewStub stub;
        if(isTimeStatusInsideBubble)
        {
            stub = view.findViewById(R.id.inner_nchat_chat_message_time);
        }
        else
        {
            stub = view.findViewById(R.id.outer_nchat_chat_message_time);
        }
        stub.inflate();
    }

    protected void inflateOperatorNameView(View view)
    {
        // Visitor messages get no operator-name view at all.
        if(!fromOperator)
        {
            return;
        }

        ViewStub stub;
        if(isOperatorNameInsideBubble)
        {
            stub = view.findViewById(R.id.inner_nchat_chat_operator_name);
        }
        else
        {
            stub = view.findViewById(R.id.outer_nchat_chat_operator_name);
        }
        stub.inflate();
    }
}
