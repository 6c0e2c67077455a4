/*
 * A banner that shows the chat's connection state. It inflates a text label and a progress bar,
 * and setState maps each of the three states to the text, progress visibility and visibility of
 * the whole view.
 */
package ru.weldalix.chat.chatsdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.weldalix.chat.chatsdk.R;

public class ConnectionStateView extends LinearLayout {

  /**
   * The values setState understands; each one chooses a different text and visibility.
   */
  public enum ConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
  }

  private TextView connectionText;
  private ProgressBar connectionProgressBar;

  /**
   * The initial state is CONNECTING, as the layout's text says.
   */
  private ConnectionState connectionState = ConnectionState.CONNECTING;

  public ConnectionStateView(Context context) {
    super(context);
    init();
  }

  public ConnectionStateView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ConnectionStateView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public ConnectionStateView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init();
  }

  /**
   * Looks up the label and progress bar that setState changes; it runs in every constructor, so
   * they exist before setState is called.
   */
  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.nchat_connection_state_view, this, true);
    connectionText = findViewById(R.id.state_text);
    connectionProgressBar = findViewById(R.id.state_progress);
  }

  /**
   * CONNECTED hides the view; CONNECTING and DISCONNECTED show it with their text, the progress
   * only while connecting.
   */
  public void setState(ConnectionState connectionState) {
    this.connectionState = connectionState;
    switch (connectionState) {
      case CONNECTED:
        // Text and progress are left unchanged here, so a later CONNECTING or DISCONNECTED call
        // sets both again before the view reappears.
        setVisibility(View.GONE);
        break;
      case CONNECTING:
        connectionText.setText(R.string.nchat_connection_state_connecting);
        connectionProgressBar.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        break;
      case DISCONNECTED:
        connectionText.setText(R.string.nchat_connection_state_disconnected);
        // The spinner is hidden while disconnected, because no connection attempt is under way.
        connectionProgressBar.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        break;
    }
  }
}
