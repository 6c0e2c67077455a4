/*
 * performClick replaces the spinner's popup with an AlertDialog. It copies each adapter item's
 * text through String.valueOf and shows those texts in a list under a search field whose typing
 * filters the list. A tap maps the picked text back to its index in the copied items, selects that
 * index and reports it. The listener setter keeps the listener in a field and never passes it to
 * the base Spinner, which is why the spinner's own selection changes go unreported. The title and
 * button text are read when the dialog is built, so they must be set before the tap.
 */
package ru.weldalix.chat.chatsdk.ui.view.searchablespinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that opens a dialog with a search field over its items instead of a drop-down. The
 * item selected listener is told only of items picked in that dialog, never of the selection the
 * spinner makes by itself when first laid out.
 */
public class SearchableSpinner extends Spinner {
    private String title;
    private String positiveButtonText;
    private OnItemSelectedListener onItemSelectedListener;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public boolean performClick() {
        final SpinnerAdapter adapter = getAdapter();
        // With no adapter there is nothing to show, and the click is reported as not handled.
        if (adapter == null) {
            return false;
        }
        // A snapshot of the item texts at click time; later adapter changes do not reach a dialog
        // that is already open.
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }

        final Context context = getContext();
        final ArrayAdapter<String> searchAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new ArrayList<>(items));
        final EditText searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setHint(android.R.string.search_go);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ArrayAdapter's filter keeps items whose text, or a word in it, starts with the
                // typed text, ignoring case; the results arrive asynchronously.
                searchAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        final ListView listView = new ListView(context);
        listView.setAdapter(searchAdapter);

        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(searchField);
        content.addView(listView);

        // With a null click listener the positive button only closes the dialog and selects
        // nothing.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(positiveButtonText, null)
                .create();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The filtered list shows a subset, so the pick is mapped back to its place in the
            // spinner's own items; equal texts map to the first of them.
            final int index = items.indexOf(searchAdapter.getItem(position));
            // For example, with items Apple, Banana and Cherry, typing "ch" leaves Cherry at
            // filtered position 0, and that position maps to index 2.
            setSelection(index);
            if (onItemSelectedListener != null) {
                // This is the only report of the pick, since the base Spinner never received the
                // listener.
                onItemSelectedListener.onItemSelected(this, getSelectedView(), index, getItemIdAtPosition(index));
            }
            dialog.dismiss();
        });
        dialog.show();
        // True marks the click as handled, even when the dialog is closed without a pick.
        return true;
    }
}
