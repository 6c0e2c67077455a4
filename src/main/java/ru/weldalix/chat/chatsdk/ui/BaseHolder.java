/*
 * A holder whose findViewById searches its item view and casts the result, unchecked, to the View
 * subtype the caller assigns it to.
 */
package ru.weldalix.chat.chatsdk.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseHolder extends RecyclerView.ViewHolder {

  public BaseHolder(View v) {
    super(v);
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T findViewById(int id) {
    return (T) itemView.findViewById(id);
  }
}
