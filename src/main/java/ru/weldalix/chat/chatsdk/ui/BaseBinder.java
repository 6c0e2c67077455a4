/*
 * An abstract binder that creates a RecyclerView holder of type VH and fills it from an ITEM at a
 * position, keeping the Activity for subclasses to use.
 */
package ru.weldalix.chat.chatsdk.ui;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseBinder<VH extends RecyclerView.ViewHolder, ITEM> {

  protected Activity activityContext;

  public BaseBinder(Activity activityContext) {
    this.activityContext = activityContext;
  }

  public abstract VH newViewHolder(ViewGroup parent);

  public abstract void bindViewHolder(VH viewHolder, ITEM item, int position);
}
