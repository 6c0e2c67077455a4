/*
 * Feeds a RecyclerView with chat suggestions, one inflated row each. setChatSuggestionList
 * replaces the whole list and redraws every row. Each bound row shows the suggestion text,
 * forwards taps to the optional click listener, and hides its divider when it is the last row.
 * Item ids come from the suggestion ids.
 */
package ru.weldalix.chat.chatsdk.ui.suggestion;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatSuggestion;

public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionHolder> {

    @NonNull
    private List<ChatSuggestion> chatSuggestionList = Collections.emptyList();

    @Nullable
    private SuggestionClickListener suggestionClickListener;

    public SuggestionsAdapter() {
        // Stable ids let RecyclerView match rows to items across notifyDataSetChanged; this relies
        // on getSuggestId being distinct within one list.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public SuggestionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nchat_item_chat_message_suggestion, parent, false);
        return new SuggestionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionHolder holder, int position) {
        ChatSuggestion chatSuggestion = chatSuggestionList.get(position);
        holder.textView.setText(chatSuggestion.getText());
        // The listener field is read at tap time, so a listener set after binding still gets
        // clicks; with none set, taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (suggestionClickListener != null) {
                suggestionClickListener.onSuggestionClicked(chatSuggestion);
            }
        });
        // With three items only position 2 hides its divider. INVISIBLE keeps the divider's space,
        // so row heights stay equal.
        if (position == getItemCount() - 1) {
            holder.dividerView.setVisibility(View.INVISIBLE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return chatSuggestionList.size();
    }

    @Override
    public long getItemId(int position) {
        return chatSuggestionList.get(position).getSuggestId();
    }

    public void setChatSuggestionList(@NonNull List<ChatSuggestion> chatSuggestions) {
        this.chatSuggestionList = chatSuggestions;
        notifyDataSetChanged();
    }


    public void setSuggestionClickListener(@Nullable SuggestionClickListener clickListener) {
        this.suggestionClickListener = clickListener;
    }


    public interface SuggestionClickListener {

        void onSuggestionClicked(ChatSuggestion suggestion);
    }
}
