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

  public enum ConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
  }

  private TextView connectionText;
  private ProgressBar connectionProgressBar;

  /**
   * The initial state is CONNECTING; setState changes visibility only for CONNECTED.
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

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.nchat_connection_state_view, this, true);
    connectionText = findViewById(R.id.state_text);
    connectionProgressBar = findViewById(R.id.state_progress);
  }

  /**
   * CONNECTED hides the view. Other states only record the value, so a view hidden once stays GONE
   * when the state later changes back.
   */
  public void setState(ConnectionState connectionState) {
    this.connectionState = connectionState;
    switch (connectionState) {
      case CONNECTED:
        setVisibility(View.GONE);
        break;
    }
  }
}
