/*
 * A bottom attachment menu with photo, video, document, location and cancel entries, inflated into
 * the view itself over a tappable background. Clients register click listeners through the
 * setters. showMenu slides the panel in and fades the background in, while hideMenu animates both
 * out and hides the whole view only after the panel animation ends. A tap on the background always
 * closes the menu. Each entry closes the menu only if a listener for it has been set.
 */
package ru.weldalix.chat.chatsdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.weldalix.chat.chatsdk.R;

public class ChatMenu extends ConstraintLayout {

  /**
   * The backdrop behind the panel; tapping it hides the menu.
   */
  private LinearLayout layoutBackground;
  private ConstraintLayout chatMenuLayout;
  private TextView menuItemPhoto;
  private TextView menuItemVideo;
  private TextView menuItemDocument;
  private TextView menuItemLocation;
  private Button menuCancel;
  /**
   * Because the layout is inflated with attachToRoot set to true, this is the ChatMenu itself.
   */
  private View rootView;

  /**
   * Each click listener stays null until its setter is called, and while it is null, tapping that
   * entry does nothing.
   */
  private View.OnClickListener menuItemPhotoClickListener;
  private View.OnClickListener menuItemVideoClickListener;
  private View.OnClickListener menuItemDocumentClickListener;
  private View.OnClickListener menuItemLocationClickListener;
  private View.OnClickListener menuCancelButtonClickListener;

  public ChatMenu(Context context) {
    super(context);
    init();
  }

  public ChatMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ChatMenu(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public ChatMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // ConstraintLayout 1.1.3 has no constructor taking a default style resource, so it is not applied.
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Must run before showMenu, hideMenu or menuIsVisible, since these use the views found here.
   */
  public void init() {
    rootView = LayoutInflater
      .from(getContext())
      .inflate(R.layout.nchat_item_chat_menu, this, true);

    layoutBackground = findViewById(R.id.nchat_item_chat_menu_background);
    layoutBackground.setOnClickListener(v -> hideMenu());
    chatMenuLayout = findViewById(R.id.nchat_item_chat_menu_layout);

    menuItemPhoto = findViewById(R.id.nchat_item_chat_menu_photo);
    menuItemPhoto.setOnClickListener(view -> {
      // The listener runs first and the menu hides afterwards; with no listener set, the menu
      // stays open.
      if (menuItemPhotoClickListener != null) {
        menuItemPhotoClickListener.onClick(view);
        hideMenu();
      }
    });

    menuItemVideo = findViewById(R.id.nchat_item_chat_menu_video);
    menuItemVideo.setOnClickListener(view -> {
      if (menuItemVideoClickListener != null) {
        menuItemVideoClickListener.onClick(view);
        hideMenu();
      }
    });

    menuItemDocument = findViewById(R.id.nchat_item_chat_menu_document);
    menuItemDocument.setOnClickListener(view -> {
      if (menuItemDocumentClickListener != null) {
        menuItemDocumentClickListener.onClick(view);
        hideMenu();
      }
    });

    menuItemLocation = findViewById(R.id.nchat_item_chat_menu_location);
    menuItemLocation.setOnClickListener(view -> {
      if (menuItemLocationClickListener != null) {
        menuItemLocationClickListener.onClick(view);
        hideMenu();
      }
    });

    menuCancel = findViewById(R.id.nchat_item_chat_menu_cancel);
    menuCancel.setOnClickListener(view -> {
      // Even cancel hides the menu only when its listener is set; a tap on the background hides it
      // regardless.
      if (menuCancelButtonClickListener != null) {
        menuCancelButtonClickListener.onClick(view);
        hideMenu();
      }
    });
  }

  public void showMenu() {
    final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pull_in_up);
    // The background fade starts together with the panel animation, not after it ends.
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        Animation alfaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alfa_hide);
        layoutBackground.startAnimation(alfaAnimation);
        layoutBackground.setVisibility(View.VISIBLE);
      }
      @Override
      public void onAnimationEnd(Animation animation) {}
      @Override
      public void onAnimationRepeat(Animation animation) {}
    });

    chatMenuLayout.startAnimation(animation);
    // The view becomes visible right after the animation starts, so it can be seen for the whole
    // slide.
    chatMenuLayout.setVisibility(View.VISIBLE);
    rootView.setVisibility(View.VISIBLE);
  }

  /**
   * Reflects the whole view, which stays visible until hideMenu's panel animation ends, so this
   * returns true during the slide-out.
   */
  public boolean menuIsVisible() {
    return rootView.getVisibility() == View.VISIBLE;
  }

  public void hideMenu() {
    final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_out_down);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        Animation alfaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alfa_show);
        // The background is removed only when its own fade finishes, separately from the panel.
        alfaAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {}

          @Override
          public void onAnimationEnd(Animation animation) {
            layoutBackground.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}
        });
        layoutBackground.startAnimation(alfaAnimation);
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        chatMenuLayout.setVisibility(View.GONE);
        rootView.setVisibility(View.GONE);
      }
      @Override
      public void onAnimationRepeat(Animation animation) {}
    });
    chatMenuLayout.startAnimation(animation);
  }

  public void setMenuItemPhotoClickListener(View.OnClickListener menuItemPhotoClickListener) {
    this.menuItemPhotoClickListener = menuItemPhotoClickListener;
  }

  public void setMenuItemVideoClickListener(View.OnClickListener menuItemVideoClickListener) {
    this.menuItemVideoClickListener = menuItemVideoClickListener;
  }

  public void setMenuItemDocumentClickListener(View.OnClickListener menuItemDocumentClickListener) {
    this.menuItemDocumentClickListener = menuItemDocumentClickListener;
  }

  public void setMenuItemLocationClickListener(OnClickListener menuItemLocationClickListener) {
    this.menuItemLocationClickListener = menuItemLocationClickListener;
  }

  public void setMenuCancelButtonClickListener(OnClickListener menuCancelButtonClickListener) {
    this.menuCancelButtonClickListener = menuCancelButtonClickListener;
  }

}
