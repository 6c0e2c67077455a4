/*
 * A chat input bar that switches between a send button and a press-and-hold voice record button,
 * and runs the recording gesture itself. Text edits, attachment selection, input blocking and the
 * attached-record mode all go through toggleSendOrRecordButton, which compares needShowSendButton
 * before and after a state change and animates the two buttons only when the answer flips. A touch
 * on the record button starts a hold timer in startRecording. Only after the timeout does
 * recording count as in progress and the VoiceRecordListener get a session. Dragging is handed to
 * RecordButtonMoveController, which cancels on a leftward drag or pins on an upward drag of a
 * popup. A release, the pinned stop button and cancelRecording all end in finishRecording, which
 * resets the shared flags, asks the listener whether the record is kept and animates the button
 * back.
 */
package ru.weldalix.chat.chatsdk.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerViewDefault;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordListener;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordSession;
import ru.weldalix.chat.chatsdk.ui.common.SimpleAnimatorListener;
import ru.weldalix.chat.chatsdk.util.Utils;

public class InputView extends LinearLayout {

    /**
     * Дефолтное время удержания кнопки, после которого начинается запись
     */
    private static final long START_RECORD_TIMEOUT_MILLIS = 150L;

    /**
     * Длительность анимации кнопки записи после начала записи
     */
    private static final long START_RECORD_DURATION_MILLIS = 250L;

    /**
     * Дефолтный масштаб кнопки записи после начала записи
     */
    private static final float RECORD_BUTTON_STARTED_SCALE = 1.4f;

    /**
     * Wobble settings for the cancel shake built in createRecordCancelAnimator: the normal set is
     * used when a started recording ends as cancelled, and the small set is used otherwise.
     */
    private static final long RECORD_BUTTON_CANCEL_WOBBLE_ANIMATION_DURATION_MILLIS = 150L;
    private static final int RECORD_BUTTON_WOBBLE_OFFSET_NORMAL_PX = 20;
    private static final int RECORD_BUTTON_WOBBLE_OFFSET_SMALL_PX = 15;
    private static final float RECORD_BUTTON_WOBBLE_CYCLES_NORMAL = 3f;
    private static final float RECORD_BUTTON_WOBBLE_CYCLES_SMALL = 2f;
    /**
     * Time for the record button container, the timer text and the cancel layout to slide back to
     * zero translation when a recording finishes.
     */
    private static final long CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS = 200L;
    /**
     * Pixel offsets for placing the pin and stop popups: they shift the popup left of the record
     * button's left edge and lift it above the button's top.
     */
    private static final int PIN_RECORDING_POPUP_WINDOW_RIGHT_MARGIN_PX = 10;
    private static final int PIN_RECORDING_POPUP_WINDOW_BOTTOM_MARGIN_PX = 50;

    /**
     * The attach, input and send views come from the inflated layout in init and are used without
     * null checks afterwards.
     */
    private ImageButton attach;
    private EditText input;
    private ImageButton send;
    /**
     * The record-related views are looked up in init but are marked nullable. The code
     * dereferences them directly, so the layout must provide every id.
     */
    @Nullable
    private View recordButton;
    @Nullable
    private View recordButtonBackground;
    @Nullable
    private ImageView cancelRecordingImage;
    @Nullable
    private View cancelRecordingLayout;
    @Nullable
    private ViewGroup attachedRecordPanel;
    @Nullable
    private PlayerView attachedRecordPlayerViewInterface;
    @Nullable
    private View recordTimeContainer;
    @Nullable
    private TextView recordTime;
    /**
     * Hold timer created on each touch down. Once its total time reaches startRecordTimeoutMillis
     * it marks the recording as started. It is ended and cleared in finishRecording.
     */
    @Nullable
    private TimeAnimator timerRecording;

    /**
     * Scale animation of the record button itself, which grows on press and shrinks on finish. It
     * is separate from recordButtonAnimation, which fades the whole container in or out.
     */
    @Nullable
    private AnimatorSet recordAnimation;

    @Nullable
    private SendButtonClickListener sendButtonClickListener;
    @Nullable
    private View.OnClickListener attachClickListener;
    @Nullable
    private TextChangeListener textChangeListener;
    @Nullable
    private VoiceRecordListener recordListener;
    /**
     * Created fresh on every touch down so drag totals and the locked direction start from zero.
     * It is set to null once a started recording finishes.
     */
    @Nullable
    private RecordButtonMoveController recordButtonMoveController;
    /**
     * Session handed to the listener when recording starts. Only the session stored here may start
     * its timer, so an older session that calls startRecordingTimer does nothing.
     */
    @Nullable
    private RecordSessionImpl currentRecordSession;
    /**
     * Whichever popup is currently shown above the record button, either the pin hint or the stop
     * button. The vertical drag moves it, and finishing or a horizontal drag dismisses it.
     */
    @Nullable
    private PopupWrapper pinningRecordingPopup;

    /**
     * Raw screen coordinates of the previous touch event, kept so each ACTION_MOVE can pass only
     * the change since the last event.
     */
    private float recordButtonTraceX;
    private float recordButtonTraceY;
    /**
     * Starts false, so init hides the record button container until setRecordAvailable enables it.
     */
    private boolean recordAvailable = false;

    /**
     * Время удержания кнопки, после которого начинается запись
     */
    private long startRecordTimeoutMillis = START_RECORD_TIMEOUT_MILLIS;

    /**
     * Длительность анимации кнопки записи после начала записи
     */
    private long startRecordDurationMillis = START_RECORD_DURATION_MILLIS;

    /**
     * Масштаб кнопки записи после начала записи
     */
    private float recordButtonStartedScale = RECORD_BUTTON_STARTED_SCALE;
    /**
     * True only after the hold timeout has fired, or after restorePinnedRecordingMode. A short tap
     * never sets it, so finishRecording then only shrinks the button.
     */
    private boolean recordingInProgress = false;
    /**
     * While pinned, the touch listener ignores every event, so lifting the finger does not end the
     * recording. Only the stop popup or cancelRecording ends it.
     */
    private boolean recordingPinned = false;

    private boolean inRecordAttachedMode = false;
    @Nullable
    private View recordButtonContainer;

    /**
     * attachSelected, isEmpty and inputBlocked, together with inRecordAttachedMode, are the inputs
     * of needShowSendButton.
     */
    private boolean attachSelected = false;

    private boolean isEmpty = true;
    private boolean inputBlocked = false;
    /**
     * Remembers whether the attach button should show, so views can be restored after recording or
     * attached mode has hidden them.
     */
    private boolean attachVisible;
    @Nullable
    private Animator recordButtonAnimation;

    /**
     * Every constructor ends in init, so the same child views and listeners exist whichever
     * constructor the inflater picks.
     */
    public InputView(Context context) {
        super(context);
        init(context);
    }

    public InputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public InputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Direction a drag is locked into once it passes the slop distance: horizontal leads to
     * cancel, vertical to pinning.
     */
    private enum MoveDirection {
        HORIZONTAL, VERTICAL;
    }

    /**
     * Reads the optional theme overrides, inflates the layout into this view, and wires the click,
     * touch and text listeners. The views must be found before initRecordButton and the listeners
     * run.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void init(@NonNull Context context) {

        // Children may be drawn outside the bar's bounds, which lets the record button scale up
        // and be dragged beyond its slot without being cut off.
        setClipChildren(false);
        setClipToPadding(false);

        TypedValue tv = new TypedValue();
        // The timeout and duration come from tv.data, an integer, while the scale comes from
        // getFloat. Each default stays in place when the theme does not define the attribute.
        if (context.getTheme().resolveAttribute(R.attr.nchat_record_start_record_timeout, tv, true)) {
            startRecordTimeoutMillis = tv.data;
        }

        if (context.getTheme().resolveAttribute(R.attr.nchat_record_start_record_animation_duration, tv, true)) {
            startRecordDurationMillis = tv.data;
        }

        if (context.getTheme().resolveAttribute(R.attr.nchat_record_start_record_animation_scale, tv, true)) {
            recordButtonStartedScale = tv.getFloat();
        }

        // Passing true attaches the inflated layout to this view, so findViewById below searches
        // this view's own children.
        LayoutInflater.from(getContext()).inflate(R.layout.nchat_input_view, this, true);

        attach = findViewById(R.id.attach);
        input = findViewById(R.id.input_text);
        send = findViewById(R.id.send);
        recordButtonContainer = findViewById(R.id.record_button_container);
        recordButton = findViewById(R.id.record_button);
        recordButtonBackground = findViewById(R.id.record_button_background_container);
        recordTimeContainer = findViewById(R.id.record_time_container);
        recordTime = findViewById(R.id.record_time);
        cancelRecordingLayout = findViewById(R.id.cancel_record_layout);
        cancelRecordingLayout.setOnClickListener(view -> cancelRecording());

        cancelRecordingImage = findViewById(R.id.cancel_record_image);
        attachedRecordPanel = findViewById(R.id.attached_record_panel);
        ViewGroup attachedRecordPlayer = findViewById(R.id.attached_record_player);
        View attachedRecordDeleteButton = findViewById(R.id.attached_record_delete_button);

        ViewFlipper buttonsContainer = attachedRecordPlayer.findViewById(R.id.control_buttons_container);
        TextView playTime = attachedRecordPlayer.findViewById(R.id.play_time);
        SeekBar playProgress = attachedRecordPlayer.findViewById(R.id.play_progress);
        // The attached-record player is built from views inside the attached panel and is later
        // handed to the listener in onAttachRecord.
        attachedRecordPlayerViewInterface = new PlayerViewDefault(buttonsContainer, playProgress, playTime);

        if (!recordAvailable) {
            recordButtonContainer.setVisibility(GONE);
        }

        initRecordButton();
        // The send button starts hidden and collapsed to match needShowSendButton being false for
        // empty text. The show animation then grows it from zero.
        send.setAlpha(0f);
        send.setScaleX(0f);
        send.setVisibility(GONE);
        // In attached-record mode the same send button sends the attached voice record instead of
        // the typed text.
        send.setOnClickListener(v -> {
            if (inRecordAttachedMode) {
                if (recordListener != null) {
                    recordListener.onSendAttachedRecord();
                }
            } else {
                if (sendButtonClickListener != null){
                    sendButtonClickListener.onSendButtonClick();
                }
            }
        });

        // The initial attach visibility is taken from the layout, so a layout that hides the
        // button keeps it hidden after recording.
        attachVisible = attach.getVisibility() == VISIBLE;
        attach.setOnClickListener(v -> {
            // Во время записи нельзя нажимать на скрепку (особенно во время аудио записи)
            if (!recordingInProgress && attachClickListener != null) {
                attachClickListener.onClick(v);
            }
        });

        attachedRecordDeleteButton.setOnClickListener(v -> {
            if (recordListener != null) {
                recordListener.onDeleteAttachedRecord();
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // This local isEmpty shadows the field. The lambda copies it into the field inside
                // toggleSendOrRecordButton, so the before and after comparison sees the change.
                boolean isEmpty = text.length() <= 0;
                toggleSendOrRecordButton(() -> InputView.this.isEmpty = isEmpty);

                if (textChangeListener != null){
                    textChangeListener.onTextChanged(text);
                }
            }
        });
    }

    /**
     * Selecting an attachment forces the send button (unless input is blocked), and
     * canStartRecording refuses to record while it is selected.
     */
    public void handleAttachSelected(boolean isSelected) {
        toggleSendOrRecordButton(() -> attachSelected = isSelected);
    }

    /**
     * Takes needShowSendButton before and after running the state change, and animates only when
     * the value flips. For example, typing the first character turns isEmpty from true to false:
     * the send button grows in, and the record button hides if recording is available. The
     * Runnable is a state change, not a test, despite its parameter name.
     */
    private void toggleSendOrRecordButton(@Nullable Runnable predicate) {
        boolean oldValue = needShowSendButton();
        if (predicate != null) {
            predicate.run();
        }
        boolean newValue = needShowSendButton();

        if (oldValue != newValue) {
            animateSendButton(newValue);
            if (recordAvailable) {
                if (newValue) {
                    hideRecordButton();
                } else {
                    showRecordButton();
                }
            }
        }
    }

    /**
     * Any running send animation is cancelled first so a quick flip does not leave the button
     * half-faded. Showing sets VISIBLE at the start, while hiding sets GONE only after the 100 ms
     * fade and shrink.
     */
    private void animateSendButton(boolean willShow) {
        send.animate().cancel();

        AnimatorSet animatorSet = new AnimatorSet();

        if (willShow) {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(send, View.ALPHA, 1f),
                    ObjectAnimator.ofFloat(send, View.SCALE_X, 1f));

            animatorSet.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    send.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    send.setVisibility(VISIBLE);
                }
            });
        } else {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(send, View.ALPHA, 0f),
                    ObjectAnimator.ofFloat(send, View.SCALE_X, 0f));

            animatorSet.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    send.setVisibility(GONE);
                }
            });
        }

        animatorSet.setDuration(100L);
        animatorSet.start();
    }

    private void initRecordButton() {
        // Events are ignored while recording is not allowed or the recording is pinned. Returning
        // true only on ACTION_DOWN claims the gesture, so the later move and up events of the same
        // gesture still reach this listener.
        recordButton.setOnTouchListener((view, event) -> {

            if (!canStartRecording() || recordingPinned) {
                return false;
            }

            // This is the pointer whose index this event is about. It matters for
            // ACTION_POINTER_UP, where it names the finger that was lifted.
            int pointerId = event.getPointerId(event.getActionIndex());

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // The press position becomes the base for the first move delta. A new move
                    // controller resets the drag totals for this gesture.
                    recordButtonTraceX = event.getRawX();
                    recordButtonTraceY = event.getRawY();
                    recordButtonMoveController = createRecordButtonMoveController();
                    startRecording();
                    return true;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // When a second finger is down and the lifted finger has pointer id 0, it is
                    // the finger that started the gesture, so the recording ends. Lifting any
                    // other finger is ignored.
                    if (pointerId == 0) {
                        finishRecording();
                    }
                    return false;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    finishRecording();
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    // The delta is measured from the previous event, not from the press point.
                    // RecordButtonMoveController adds these deltas up itself.
                    float transX = x - recordButtonTraceX;
                    float transY = y - recordButtonTraceY;
                    onMoveRecordButton(transX, transY);
                    recordButtonTraceX = x;
                    recordButtonTraceY = y;

                    return false;
                }
            }

            return false;
        });
    }

    private RecordButtonMoveController createRecordButtonMoveController() {
        // The drag slop is half the button width. For example, a 120 px button must be dragged 60
        // px before a direction is chosen.
        final float moveSlopDistancePx = recordButton.getWidth() / 2f;
        return new RecordButtonMoveController(moveSlopDistancePx);
    }

    private void onMoveRecordButton(float xDelta, float yDelta) {
        // Moves before the hold timeout are ignored, so a drag during a short press neither
        // cancels nor pins anything.
        if (!recordingInProgress) {
            return;
        }

        if (xDelta == 0f && yDelta == 0f) {
            return;
        }

        recordButtonMoveController.onMove(xDelta, yDelta);
    }

    /**
     * Marking the recording as pinned makes the touch listener drop the rest of the gesture. The
     * pin popup is swapped for the stop popup only if a pin popup is still shown.
     */
    private void pinRecording() {
        recordingPinned = true;
        // Показываем layout отмены без иконки
        showCancelRecordingLayout(true, true);
        if (pinningRecordingPopup != null) {
            pinningRecordingPopup.dismiss();
            showStopPinnedRecordingPopup();
        }
    }

    private void showPinRecordingPopup() {
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.nchat_pin_voice_recording_popup, null);
        // Measuring with unspecified specs gives the popup's natural size before it is shown. Half
        // that width is used as the corner radius, so the ends are fully round.
        popupView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        setPinRecordingPopupBackground(popupView, popupView.getMeasuredWidth() / 2f);

        PopupWindow pinRecordingPopup;

        pinRecordingPopup = new PopupWindow(
                popupView,
                popupView.getMeasuredWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);

        pinRecordingPopup.setAnimationStyle(android.R.style.Animation_Dialog);

        int[] position = new int[2];

        recordButton.getLocationOnScreen(position);

        // The popup's left edge sits 10 px left of the record button's left edge, and its bottom
        // sits 50 px above the button's top edge. The button's location is read on screen at the
        // time the popup is shown.
        int x = position[0] - PIN_RECORDING_POPUP_WINDOW_RIGHT_MARGIN_PX;
        int y = position[1] - popupView.getMeasuredHeight() - PIN_RECORDING_POPUP_WINDOW_BOTTOM_MARGIN_PX;

        pinRecordingPopup.showAtLocation(
                InputView.this,
                Gravity.NO_GRAVITY,
                x,
                y);

        // The wrapper keeps the start position so the vertical drag can move the popup and measure
        // how far it has gone.
        pinningRecordingPopup = new PopupWrapper(pinRecordingPopup, x, y);
    }

    private void setPinRecordingPopupBackground(View view, float radius) {
        // RoundRectShape takes eight values, an x and y radius for each of the four corners, so
        // filling all of them with one radius rounds every corner equally.
        float[] outerR = new float[8];
        Arrays.fill(outerR, radius);

        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        setPinRecordingPopupBackgroundColor(drawable);
        view.setBackground(drawable);
    }

    private void setPinRecordingPopupBackgroundColor(Drawable drawable) {
        TypedValue v = new TypedValue();
        if (getContext().getTheme().resolveAttribute(R.attr.nchat_pin_record_popup_color, v, true)) {
            // SRC_ATOP paints the theme color over the shape's own pixels, so it tints the rounded
            // shape without filling the corners. Without the attribute, the shape keeps its
            // default paint.
            drawable.setColorFilter(v.data, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void showStopPinnedRecordingPopup() {
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.nchat_stop_pinned_voice_recording_popup, null);
        View stopImage = popupView.findViewById(R.id.pin_recording_stop_image);
        popupView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        setPinRecordingPopupBackground(popupView, popupView.getMeasuredWidth() / 2f);

        PopupWindow stopPinRecordingPopup;

        stopPinRecordingPopup = new PopupWindow(
                popupView,
                popupView.getMeasuredWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);

        stopPinRecordingPopup.setAnimationStyle(android.R.style.Animation_Dialog);

        // The stop button ends the recording as a normal finish, not a cancel, so the listener is
        // asked to keep the record.
        stopImage.setOnClickListener((view) -> {
            stopPinRecordingPopup.dismiss();
            finishRecording();
        });

        int[] position = new int[2];

        recordButton.getLocationOnScreen(position);

        int x = position[0] - PIN_RECORDING_POPUP_WINDOW_RIGHT_MARGIN_PX;
        int y = position[1] - popupView.getMeasuredHeight() - PIN_RECORDING_POPUP_WINDOW_BOTTOM_MARGIN_PX;

        stopPinRecordingPopup.showAtLocation(
                InputView.this,
                Gravity.NO_GRAVITY,
                x,
                y);

        // Replacing the wrapper makes later dismiss calls and vertical moves target the stop
        // popup.
        pinningRecordingPopup = new PopupWrapper(stopPinRecordingPopup, x, y);
    }

    public boolean isRecordAvailable() {
        return recordAvailable;
    }

    /**
     * Entering attached mode forces the send button through toggleSendOrRecordButton, shows the
     * record panel and hides the attach button and text field. Leaving reverses this, but the
     * panel becomes INVISIBLE, not GONE, so its space stays reserved.
     */
    public void setIsInRecordAttachedMode(boolean isAttached) {
        if (inRecordAttachedMode != isAttached) {
            if (isAttached) {
                toggleSendOrRecordButton(() -> inRecordAttachedMode = true);
                attachedRecordPanel.setVisibility(VISIBLE);
                hideDefaultModeViews();
            } else {
                toggleSendOrRecordButton(() -> inRecordAttachedMode = false);
                attachedRecordPanel.setVisibility(INVISIBLE);
                refreshDefaultModeViewsVisibility();
            }
        }
    }

    private void hideDefaultModeViews() {
        attach.setVisibility(GONE);
        input.setVisibility(GONE);
    }

    public PlayerView getAttachedRecordPlayerViewInterface() {
        return attachedRecordPlayerViewInterface;
    }

    /**
     * Устанавливает признак доступности записи и отображает или скрывает кнопку записи
     *
     * @param recordAvailable Признак доступности
     */
    public void setRecordAvailable(boolean recordAvailable, boolean shouldAnimate) {

        // The flag is stored first because showRecordButton, hideRecordButton and
        // toggleSendOrRecordButton read it. When enabling, the button appears only while the send
        // button is not needed. When disabling, it is hidden only if it is currently visible.
        this.recordAvailable = recordAvailable;

        if (recordAvailable) {
            if (!needShowSendButton()) {
                if (shouldAnimate) {
                    showRecordButton();
                } else {
                    // Without animation, the record scale animation is cancelled and the
                    // visibility is switched at once.
                    cancelRecordAnimation();
                    recordButtonContainer.setVisibility(VISIBLE);
                }
            }

        } else {
            if (recordButtonContainer.getVisibility() == VISIBLE) {
                if (shouldAnimate) {
                    hideRecordButton();
                } else {
                    cancelRecordAnimation();
                    recordButtonContainer.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Отмена записи в обычном или закрепленном режиме.
     */
    public void cancelRecording() {
        // A cancel skips asking the listener to keep the record and reports onCancelRecording if a
        // recording had started.
        finishRecording(true);
    }

    /**
     * Восстановление UI в состояние закрепленной записи.
     * @param initialDurationMillis длительность в мс, с которой начнет отсчитываться таймер записи.
     */
    public void restorePinnedRecordingMode(int initialDurationMillis) {
        // This does nothing while a recording is already in progress. Otherwise it sets the same
        // flags as a started and pinned recording, without a touch.
        if (recordingInProgress) return;

        // Эмулируем состояние начала записи.
        recordingInProgress = true;
        recordingPinned = true;
        // The session is stored before startRecordingTimer, because the timer starts only for the
        // current session. The elapsed time is shown from initialDurationMillis onward.
        currentRecordSession = new RecordSessionImpl(initialDurationMillis);
        currentRecordSession.startRecordingTimer();

        // The UI changes wait until the view has been laid out. The stop popup is posted once more
        // so it is placed from the record button's on-screen position after these changes.
        post(() -> {
            // Отложенно применяем состояния UI после отрисовки layout'а.
            adjustRecordingUi(true);
            setRecordButtonTargetScale();
            post(this::showStopPinnedRecordingPopup);
        });
    }

    private void setRecordButtonTargetScale() {
        float scale = getRecordButtonStartedScale();
        recordButton.setScaleX(scale);
        recordButton.setScaleY(scale);
    }

    private void cancelRecordAnimation() {
        if (recordAnimation != null) {
            recordAnimation.cancel();
            recordAnimation = null;
        }
    }

    private boolean canStartRecording() {
        return !inputBlocked && !attachSelected;
    }

    /**
     * A new press always starts unpinned and not yet recording. The AtomicBoolean lets both timer
     * callbacks share whether the timeout fired, since a lambda cannot change a local variable.
     */
    private void startRecording() {
        recordingInProgress = false;
        recordingPinned = false;
        AtomicBoolean recordStarted = new AtomicBoolean(false);

        timerRecording = new TimeAnimator();
        timerRecording.setTimeListener((animation, totalTime, deltaTime) -> {
            // Measured from the timer's start, so with the 150 ms default a press held for at
            // least 150 ms starts recording. The time listener is removed so the start runs once.
            if (totalTime >= getStartRecordTimeoutMillis()) {
                timerRecording.setTimeListener(null);
                recordStarted.set(true);
                // Сообщаем о том, что началась запись только по таймауту во избежание
                // инициализации записи, когда просто кликнули по кнопке, без намерения записывать.
                recordingInProgress = true;
                adjustUiOnStartRecording();
                if (recordListener != null) {
                    // A session is created only when a listener is set. Without one,
                    // recordingInProgress is still set and the UI switches to recording mode.
                    currentRecordSession = new RecordSessionImpl();
                    recordListener.onStartRecording(currentRecordSession);
                }
            }
        });
        // A time animator only ends when end() is called. That happens in finishRecording; on a
        // release before the timeout the cancel message is reported instead of a start.
        timerRecording.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                timerRecording.setTimeListener(null);
                if (!recordStarted.get() && recordListener != null) {
                    recordListener.onShowRecordCancelMessage();
                }
            }
        });

        cancelRecordAnimation();

        float targetScale = getRecordButtonStartedScale();
        // The scale ratio is cast to a long before multiplying. With the 1.4 default and a button
        // at scale 1.0, the ratio 1.4 becomes 1, giving 1 x 250 = 250 ms.
        long duration = (long) (targetScale / recordButton.getScaleX()) * getStartRecordDurationMillis();

        recordAnimation = new AnimatorSet();
        // The overshoot interpolator lets the button swell slightly past the target scale before
        // settling.
        recordAnimation.setInterpolator(new OvershootInterpolator());
        recordAnimation.setDuration(duration);

        recordAnimation.playTogether(
                ObjectAnimator.ofFloat(recordButton, View.SCALE_X, recordButton.getScaleX(), targetScale),
                ObjectAnimator.ofFloat(recordButton, View.SCALE_Y, recordButton.getScaleY(), targetScale)
        );

        recordAnimation.start();
        // The grow animation and the hold timer start together, so the button is already swelling
        // while the timeout runs.
        timerRecording.start();
    }

    private void adjustUiOnStartRecording() {
        // On a live start the cancel icon is shown and the pin popup invites an upward drag. A
        // restored pinned recording instead hides the icon and shows the stop popup.
        adjustRecordingUi(false);
        showPinRecordingPopup();
    }

    private void adjustRecordingUi(boolean hideCancelImage) {
        showRecordStartedMarker();
        hideDefaultModeViews();
        showCancelRecordingLayout(true, hideCancelImage);
    }

    private void finishRecording() {
        finishRecording(false);
    }

    private void finishRecording(boolean isCancel) {

        // Every finish ends the hold timer, which otherwise keeps ticking after a recording has
        // started.
        if (timerRecording != null) {
            // Ending the timer runs its end listener, which reports onShowRecordCancelMessage when
            // the timeout never fired.
            timerRecording.end();
            timerRecording = null;
        }
        // A release before the timeout shrinks the button back from the scale animation started
        // on touch down.
        if (!recordingInProgress) {
            cancelRecordAnimation();
            recordAnimation = createFinishRecordingAnimator(false, false);
            recordAnimation.start();
            return;
        }

        // Скрываем layout отмены
        showCancelRecordingLayout(false, true);
        // From here on a recording had started. The drag state, popup and session timer are torn
        // down before the listener is asked for a result.
        recordButtonMoveController = null;
        dismissPinningRecordingPopup();

        RecordSessionImpl session = currentRecordSession;
        if (session != null) {
            session.stop();
            currentRecordSession = null;
        }

        boolean needFinishRecording = recordingInProgress;
        // With record attachment allowed in the theme, the listener returns the record to attach,
        // and null means cancelled. Otherwise the listener's boolean result decides, and false
        // means cancelled.
        boolean recordAttachmentAllowed = Utils.getBooleanFromTheme(getContext(), R.attr.nchat_allow_record_attachment);

        // Переводим кнопку в дефолтное состояние
        recordingInProgress = false;
        recordingPinned = false;
        hideRecordStartedMarker();

        AtomicReference<Object> attachedRecord = new AtomicReference<>();
        // needFinishRecording is true whenever this line runs, because the early return handled
        // the case where no recording was in progress.
        if (needFinishRecording && !isCancel && recordListener != null) {
            if (recordAttachmentAllowed) {
                attachedRecord.set(recordListener.onEndPinnedRecording());
                isCancel = attachedRecord.get() == null;
            } else {
                isCancel = !recordListener.onEndRecording();
            }
        }

        // An explicit cancel and a record the listener declined both end up here, so
        // onCancelRecording is reported in either case.
        if (isCancel && recordListener != null) {
            recordListener.onCancelRecording();
        }

        cancelRecordAnimation();
        // Passing needFinishRecording selects the normal wobble when a started recording ends as
        // cancelled.
        recordAnimation = createFinishRecordingAnimator(needFinishRecording, isCancel);
        recordAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The layout switch waits until the shrink animation ends. An attached record
                // switches to attached mode and hands the player to the listener. Otherwise the
                // text field and attach button come back if the view is in default mode.
                Object record =  attachedRecord.get();
                if (record != null) {
                    toggleSendOrRecordButton(() -> inRecordAttachedMode = true);
                    attachedRecordPanel.setVisibility(View.VISIBLE);
                    if (recordListener != null) {
                        recordListener.onAttachRecord(record, attachedRecordPlayerViewInterface);
                    }
                } else if (isInDefaultMode()) {
                    refreshDefaultModeViewsVisibility();
                }
            }
        });

        recordAnimation.start();
    }

    private void showCancelRecordingLayout(boolean visible, boolean hideImage) {
        cancelRecordingImage.setVisibility(hideImage ? INVISIBLE : VISIBLE);
        cancelRecordingLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    private void dismissPinningRecordingPopup() {
        if (pinningRecordingPopup != null) {
            pinningRecordingPopup.dismiss();
            pinningRecordingPopup = null;
        }
    }

    private void refreshDefaultModeViewsVisibility() {
        // The attach button uses INVISIBLE rather than GONE when blocked, so the text field keeps
        // its position.
        attach.setVisibility(attachVisible ? VISIBLE : INVISIBLE);
        input.setVisibility(VISIBLE);
    }

    /**
     * The shrink time is scaled by how far the button has grown. With target 1.4 and the button at
     * 1.4, part is 0 and the shrink takes the full 250 ms. At 1.2, part is 0.2 / 0.4 = 0.5, giving
     * 125 ms. At 1.0 or below, part is capped at 1 and the duration is 0.
     */
    private AnimatorSet createFinishRecordingAnimator(boolean needInitStartPositionWithOvershoot, boolean showCancelRecord) {
        float targetScale = getRecordButtonStartedScale();
        float scalePath = targetScale - 1.0f;
        float pathPassed = targetScale - recordButton.getScaleX();
        float part = Math.min(pathPassed / scalePath, 1.0f);
        long duration = (long) (getStartRecordDurationMillis() * (1f - part));

        OvershootInterpolator interpolator = new OvershootInterpolator();

        ObjectAnimator recordButtonScaleXAnimator = ObjectAnimator.ofFloat(recordButton, View.SCALE_X, recordButton.getScaleX(), 1.0f);
        recordButtonScaleXAnimator.setInterpolator(interpolator);
        recordButtonScaleXAnimator.setDuration(duration);

        ObjectAnimator recordButtonScaleYAnimator = ObjectAnimator.ofFloat(recordButton, View.SCALE_Y, recordButton.getScaleY(), 1.0f);
        recordButtonScaleYAnimator.setInterpolator(interpolator);
        recordButtonScaleYAnimator.setDuration(duration);

        // The container, the timer text and the cancel layout all slide back from wherever the
        // drag left them, over a fixed 200 ms.
        ObjectAnimator translateXAnimatorContainer = ObjectAnimator.ofFloat(recordButtonContainer, View.TRANSLATION_X, recordButtonContainer.getTranslationX(), 0f);
        translateXAnimatorContainer.setInterpolator(interpolator);
        translateXAnimatorContainer.setDuration(CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS);

        ObjectAnimator translateYAnimatorContainer = ObjectAnimator.ofFloat(recordButtonContainer, View.TRANSLATION_Y, recordButtonContainer.getTranslationY(), 0f);
        translateYAnimatorContainer.setInterpolator(interpolator);
        translateYAnimatorContainer.setDuration(CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS);

        ObjectAnimator translateXAnimatorTextContainer = ObjectAnimator.ofFloat(recordTimeContainer, View.TRANSLATION_X, recordTimeContainer.getTranslationX(), 0f);
        translateXAnimatorTextContainer.setInterpolator(interpolator);
        translateXAnimatorTextContainer.setDuration(CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS);

        ObjectAnimator translateXAnimatorCancelTextContainer = ObjectAnimator.ofFloat(cancelRecordingLayout, View.TRANSLATION_X, cancelRecordingLayout.getTranslationX(), 0f);
        translateXAnimatorCancelTextContainer.setInterpolator(interpolator);
        translateXAnimatorCancelTextContainer.setDuration(CANCEL_MOVE_BACK_ANIMATION_DURATION_MILLIS);

        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet.Builder builder = animatorSet.play(recordButtonScaleXAnimator)
                .with(recordButtonScaleYAnimator)
                .with(translateXAnimatorContainer)
                .with(translateYAnimatorContainer)
                .with(translateXAnimatorTextContainer)
                .with(translateXAnimatorCancelTextContainer);

        // The wobble runs alongside the shrink. The normal variant lasts at least 150 ms, or
        // longer when the shrink is longer, and uses a 20 px offset over 3 cycles. The small
        // variant lasts 150 ms and uses 15 px over 2 cycles.
        if (showCancelRecord) {
            Animator animator = needInitStartPositionWithOvershoot
                    ? createRecordCancelAnimator(Math.max(duration, RECORD_BUTTON_CANCEL_WOBBLE_ANIMATION_DURATION_MILLIS), RECORD_BUTTON_WOBBLE_OFFSET_NORMAL_PX, RECORD_BUTTON_WOBBLE_CYCLES_NORMAL)
                    : createRecordCancelAnimator(RECORD_BUTTON_CANCEL_WOBBLE_ANIMATION_DURATION_MILLIS, RECORD_BUTTON_WOBBLE_OFFSET_SMALL_PX, RECORD_BUTTON_WOBBLE_CYCLES_SMALL);
            builder.with(animator);
        }

        return animatorSet;
    }

    private Animator createRecordCancelAnimator(long duration, int offset, float cycles) {

        // The fade is timed on the wall clock from when the animator is built, not from when it
        // starts.
        final long startTime = SystemClock.elapsedRealtime();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setInterpolator(new CycleInterpolator(cycles));
        valueAnimator.setDuration(duration);
        // The cycle interpolator makes the animated value swing back and forth between -1 and 1.
        // That swing is scaled by the offset and by the share of time still left. For example,
        // with duration 250 and 125 ms passed, k is 0.5, so a 20 px offset swings at most 10 px.
        // The same value goes to X and Y, so the button shakes diagonally.
        valueAnimator.addUpdateListener(animation -> {
            long elapsed = SystemClock.elapsedRealtime();
            long passed = elapsed - startTime;
            long timeLeft = duration - passed;

            if (timeLeft < 0) {
                timeLeft = 0;
            }

            float k = timeLeft / (float) duration;
            float trans = offset * ((Float) animation.getAnimatedValue()) * k;
            recordButton.setTranslationX(trans);
            recordButton.setTranslationY(trans);
        });
        // Resetting the translation on end keeps a cancelled or cut-short shake from leaving the
        // button out of place.
        valueAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                recordButton.setTranslationX(0f);
                recordButton.setTranslationY(0f);
            }
        });
        return valueAnimator;
    }

    private long getStartRecordDurationMillis() {
        return startRecordDurationMillis;
    }

    private long getStartRecordTimeoutMillis() {
        return startRecordTimeoutMillis;
    }

    private float getRecordButtonStartedScale() {
        return recordButtonStartedScale;
    }

    private void showRecordStartedMarker() {
        // Setting the pressed and enabled states makes a state-aware background show its pressed
        // look while recording. The empty array in hideRecordStartedMarker returns it to the
        // default look.
        recordButtonBackground.getBackground().setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
    }

    private void hideRecordStartedMarker() {
        recordButtonBackground.getBackground().setState(new int[0]);
    }

    /**
     * Any running show or hide is cancelled first. The container is reset to transparent and zero
     * width only when it is not already visible, so an interrupted hide grows back from its
     * current size.
     */
    private void showRecordButton() {

        if (recordButtonAnimation != null) {
            recordButtonAnimation.cancel();
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(100L);
        animatorSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (recordButtonContainer.getVisibility() != VISIBLE) {
                    recordButtonContainer.setAlpha(0f);
                    recordButtonContainer.setScaleX(0f);
                    recordButtonContainer.setVisibility(VISIBLE);
                }
            }
        });
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(recordButtonContainer, View.ALPHA, 1f),
                ObjectAnimator.ofFloat(recordButtonContainer, View.SCALE_X, 1f)
        );
        animatorSet.start();
        recordButtonAnimation = animatorSet;
    }

    private void hideRecordButton() {

        if (recordButtonAnimation != null) {
            recordButtonAnimation.cancel();
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(100L);
        animatorSet.addListener(new SimpleAnimatorListener() {

            // A cancelled hide must not set GONE at its end, otherwise a show that cancelled it
            // would be undone once the hide's end callback runs.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!cancelled) {
                    recordButtonContainer.setVisibility(GONE);
                }
            }
        });
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(recordButtonContainer, View.ALPHA, 0f),
                ObjectAnimator.ofFloat(recordButtonContainer, View.SCALE_X, 0f)
        );
        animatorSet.start();
        recordButtonAnimation = animatorSet;
    }

    public void setText(String text) {
        String oldText = input.getText() == null ? "" : input.getText().toString();
        // The text is set only when it differs, which avoids firing the text watcher and the text
        // listener again for the same text.
        if (!oldText.equals(text)) {
            input.setText(text);
        }
    }

    public void setInputFocus() {
        String text = input.getText().toString();
        String trimmed = text.trim();
        // Focus is requested only when the text has non-blank content. The cursor is then moved to
        // the end.
        if (!trimmed.isEmpty()) {
            input.setFocusableInTouchMode(true);
            input.requestFocus();
            input.setSelection(input.getText().length());
        }
    }

    public void setInputPlaceholder(@Nullable String placeholder) {
        // A null or empty placeholder leaves the previous hint in place.
        if (placeholder != null && !placeholder.isEmpty()) {
            input.setHint(placeholder);
        }
    }

    public void setSendButtonClickListener(@Nullable SendButtonClickListener sendButtonClickListener) {
        this.sendButtonClickListener = sendButtonClickListener;
    }

    public void setAttachClickListener(@Nullable View.OnClickListener attachClickListener) {
        this.attachClickListener = attachClickListener;
    }

    public void setTextChangeListener(@Nullable TextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    public void setRecordListener(@Nullable VoiceRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setInputBlocked(boolean inputBlocked) {
        // In default mode the change goes through toggleSendOrRecordButton so the buttons animate.
        // Otherwise only the flag is stored, and the next toggle uses it.
        if (isInDefaultMode()) {
            toggleSendOrRecordButton(() -> this.inputBlocked = inputBlocked);
        } else {
            this.inputBlocked = inputBlocked;
        }
    }

    public void setAttachBlocked(boolean attachBlocked) {
        // Stored even outside default mode, so refreshDefaultModeViewsVisibility applies it when
        // the attach button comes back.
        this.attachVisible = !attachBlocked;

        if (isInDefaultMode()) {
            attach.setVisibility(attachBlocked ? INVISIBLE : VISIBLE);
        }
    }

    private boolean isInDefaultMode() {
        return !recordingInProgress && !inRecordAttachedMode;
    }

    /**
     * Blocked input always hides the send button. An attachment or an attached record always shows
     * it. Otherwise it shows only for non-empty text.
     */
    private boolean needShowSendButton() {
        if (inputBlocked) {
            return false;
        }

        if (attachSelected || inRecordAttachedMode) {
            return true;
        }

        return !isEmpty;
    }

    public interface TextChangeListener {
        void onTextChanged(String newText);
    }

    public interface SendButtonClickListener{
        void onSendButtonClick();
    }

    private final class RecordButtonMoveController {
        private final float moveSlopDistancePx;
        private MoveDirection currentMoveDirection = null;
        private float moveX = 0f;
        private float moveY = 0f;

        RecordButtonMoveController(float moveSlopDistancePx) {
            this.moveSlopDistancePx = moveSlopDistancePx;
        }

        /**
         * Deltas are added up from the press point. While both totals stay inside the slop square,
         * the direction is reset and only X follows the finger. Returning to the square after a
         * horizontal drag brings the pin popup back.
         */
        void onMove(float xDelta, float yDelta) {
            moveX += xDelta;
            moveY += yDelta;

            if (Math.abs(moveX) < moveSlopDistancePx && Math.abs(moveY) < moveSlopDistancePx) {
                MoveDirection moveDirection = currentMoveDirection;
                if (currentMoveDirection != null) {
                    currentMoveDirection = null;
                }

                // Inside the slop, the translation is set to this event's delta, not to the
                // running total.
                applyTranslation(xDelta, null);

                if (moveDirection == MoveDirection.HORIZONTAL) {
                    showPinRecordingPopup();
                }

                return;
            }

            // A direction is chosen only for a drag to the left or upward. Dragging right or down
            // past the slop chooses nothing, and further moves do nothing until the finger
            // returns.
            if (currentMoveDirection == null) {
                if (moveX <= -moveSlopDistancePx) {
                    currentMoveDirection = MoveDirection.HORIZONTAL;
                } else if (moveY <= -moveSlopDistancePx) {
                    currentMoveDirection = MoveDirection.VERTICAL;
                }
            }

            // A horizontal drag moves the button and timer by the total offset, updates the cancel
            // layout and removes the pin popup.
            if (currentMoveDirection == MoveDirection.HORIZONTAL) {
                applyTranslation(moveX, null);
                onMoveHorizontal(moveX);
                dismissPinningRecordingPopup();
            } else if (currentMoveDirection == MoveDirection.VERTICAL && pinningRecordingPopup != null) {
                // An upward drag moves the popup instead of the button. The returned distance is
                // positive upward, so with deltas of -100 and -100 it reaches 200, passes 190 and
                // pins the recording.
                float yTranslation = pinningRecordingPopup.moveByY((int)yDelta);
                if (Math.abs(yTranslation) > 190f) {
                    applyTranslation(0f, 0f);
                    pinRecording();
                }
            }
        }

        /**
         * A null y leaves the vertical translation untouched. The timer text only ever follows the
         * horizontal movement.
         */
        private void applyTranslation(float x, @Nullable Float y) {
            recordButtonContainer.setTranslationX(x);
            recordTimeContainer.setTranslationX(x);
            if (y != null) {
                recordButtonContainer.setTranslationY(y);
            }
        }

        /**
         * For a 1000 px bar with a 100 px button container, the cancel threshold is 250 px and the
         * tracked range is 400 px. A 300 px left drag cancels the recording and shifts the cancel
         * layout left by 0.75 of half its width.
         */
        private void onMoveHorizontal(float moveX) {
            final float containerWidth = recordButtonContainer.getWidth();
            final float cancelThreshold = ((float) InputView.this.getWidth()) / 4;
            final float total = ((float) InputView.this.getWidth()) / 2 - containerWidth;
            final float abs = Math.abs(moveX);
            final float k = abs / total;
            final float translation = ((float) cancelRecordingLayout.getWidth()) / 2;
            if (abs < total) {
                if (abs >= cancelThreshold) {
                    finishRecording(true);
                }
                cancelRecordingLayout.setTranslationX(-k * translation);
            }
        }
    }

    /**
     * Counts the recording time shown next to the button. The same object is the session given to
     * the listener and the listener of its own TimeAnimator.
     */
    private final class RecordSessionImpl implements VoiceRecordSession, TimeAnimator.TimeListener {

        private final TimeAnimator timeAnimator = new TimeAnimator();
        private long lastRecordedTimeMillis = 0L;

        private final long initialDurationMillis;

        RecordSessionImpl(long initialDurationMillis) {
            this.initialDurationMillis = initialDurationMillis;
        }

        RecordSessionImpl() {
            this(0);
        }

        @Override
        public void startRecordingTimer() {
            // Only the current session may start the counter. It shows the start value right away
            // instead of waiting for the first full second.
            if (this == currentRecordSession) {
                recordTime.setVisibility(VISIBLE);

                updateElapsedTime(0);

                timeAnimator.setTimeListener(this);
                timeAnimator.start();
            }
        }

        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            // The text is refreshed at most once per second, measured from the last update. A tick
            // at 1003 ms shows 1003 ms, and the next update comes at or after 2003 ms.
            if (totalTime - lastRecordedTimeMillis >= 1000L) {
                lastRecordedTimeMillis = totalTime;
                updateElapsedTime(totalTime);
            }
        }

        void stop() {
            recordTime.setVisibility(GONE);
            timeAnimator.cancel();
        }

        private void updateElapsedTime(long timeElapsedMillis) {
            // The shown time adds the restored starting duration, which is zero for a fresh
            // recording.
            recordTime.setText(UiUtils.getElapsedTime(initialDurationMillis + timeElapsedMillis));
        }
    }

    private static final class PopupWrapper {
        private final PopupWindow popup;
        private final int x;
        private final int initialY;
        private int y;

        PopupWrapper(PopupWindow popup, int x, int initialY) {
            this.popup = popup;
            this.x = x;
            this.initialY = initialY;
            this.y = initialY;
        }

        void dismiss() {
            popup.dismiss();
        }

        /**
         * Перемещает popup по y на указанное смещение.
         * @param yDelta смещение.
         * @return смещение относительно самого начального положения.
         */
        float moveByY(int yDelta) {
            // The popup keeps its size, because -1 leaves the width and height unchanged in
            // PopupWindow.update. The result is the distance from the start, positive when the
            // popup has moved up.
            y += yDelta;
            popup.update(x, y, -1, -1);
            return initialY - y;
        }
    }
}
