/*
 * Formats a chat event's timestamp into a TextView using Android DateUtils. Both overloads show
 * only the time for an event from today, using the default locale and time zone. For other days
 * they use getRelativeDateTimeString, with a day as the minimum resolution and a week as the
 * transition, followed by the time. The four-argument overload adds convertToDate: when it is
 * false, the time alone is shown whatever the day. The class keeps no state.
 */
package ru.weldalix.chat.chatsdk.ui.conversation.binder;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import ru.weldalix.chat.chatsdk.model.event.ChatEvent;

public final class ChatMessageTimestampBinder
{
    public void bind(Context context, ChatEvent item, TextView message, boolean convertToDate)
    {
        // getEventTimestamp must not be null, and getTime gives epoch milliseconds.
        final long time = item.getEventTimestamp().getTime();
        CharSequence text;
        if(DateUtils.isToday(time) || !convertToDate)
        {
            final int flags = DateUtils.FORMAT_SHOW_TIME;
            // A range from time to the same time formats a single instant. A new Formatter is made
            // on each call so its StringBuilder never holds output from an earlier call.
            text = DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()), time, time, flags, TimeZone.getDefault().getID()).toString();
        }
        else
        {
            // A day as the minimum resolution and a week as the transition make recent days
            // relative and older events dated, each with the time.
            text = DateUtils.getRelativeDateTimeString(context, time, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME).toString();
        }
        message.setText(text);
    }

    public void bind(Context context, ChatEvent item, TextView message)
    {
        final long time = item.getEventTimestamp().getTime();

        CharSequence text;
        if(DateUtils.isToday(time))
        {
            int flags = DateUtils.FORMAT_SHOW_TIME;
            text = DateUtils.formatDateRange(context,
                                             new Formatter(new StringBuilder(50), Locale.getDefault()),
                                             time,
                                             time,
                                             flags,
                                             TimeZone.getDefault().getID()).toString();
        }
        else
        {
            text = DateUtils.getRelativeDateTimeString(context,
                                                       time,
                                                       DateUtils.DAY_IN_MILLIS,
                                                       DateUtils.WEEK_IN_MILLIS,
                                                       DateUtils.FORMAT_SHOW_TIME)
                .toString();
        }

        message.setText(text);
    }
}
