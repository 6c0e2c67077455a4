/*
 * Holds the text and divider views of one suggestion row, looked up once at construction so the
 * adapter binds rows without repeated view searches.
 */
package ru.weldalix.chat.chatsdk.ui.suggestion;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.ui.BaseHolder;

public class SuggestionHolder extends BaseHolder {

    public final TextView textView;
    public final View dividerView;

    public SuggestionHolder(@NonNull View itemView) {
        super(itemView);
        textView = findViewById(R.id.message_text);
        dividerView = findViewById(R.id.divider);
    }
}
