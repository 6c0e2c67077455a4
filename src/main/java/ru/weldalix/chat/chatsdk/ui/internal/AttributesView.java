/*
 * A LinearLayout that holds attribute wrapper views and keeps them in a parallel list, plus an
 * AttributeController created once the layout is inflated from XML. clearAttributeViews and
 * addAttributeView change both the children and the list, so the two stay in step as long as only
 * these methods are used.
 */
package ru.weldalix.chat.chatsdk.ui.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.weldalix.chat.chatsdk.ui.attribute.AttributeController;

public class AttributesView extends LinearLayout {

    private List<ChatAttributeWrapperView> attributeWrapperViews;
    private AttributeController controller;

    public AttributesView(Context context) {
        super(context);
        attributeWrapperViews = new ArrayList<>();
    }

    public AttributesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attributeWrapperViews = new ArrayList<>();
    }

    public AttributesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attributeWrapperViews = new ArrayList<>();
    }

    public AttributesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        attributeWrapperViews = new ArrayList<>();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The controller is built here and in no constructor, so a view created in code gets no
        // controller and getController returns null for it.
        this.controller = new AttributeController(getContext(), this);
    }

    public void clearAttributeViews() {
        removeAllViews();
        attributeWrapperViews.clear();
    }

    public void addAttributeView(View view) {
        addView(view);
        // The view must be a ChatAttributeWrapperView, or this cast throws.
        attributeWrapperViews.add((ChatAttributeWrapperView) view);
    }

    public List<ChatAttributeWrapperView> getAttributeWrapperViews() {
        // Returns the internal list itself, so changes made through it alter what this view
        // tracks.
        return attributeWrapperViews;
    }

    public AttributeController getController() {
        return controller;
    }
}
