/*
 * Runs one chat conversation screen. It connects the message list, the input field, the attach
 * menu, the voice recorder and the rating and questionnaire dialogs to a ChatController and its
 * InputController, and turns their events back into view updates. State that must outlive a
 * configuration change (voice recorder, attached record, play list manager) is kept in a
 * ChatConversationViewModel, while the fragment holds only views and listeners. Listeners and
 * subscriptions are attached in onResumeWithChatController through setListeners and removed in
 * onPause through clearListeners, so each resume starts from a clean set. Camera, file picker and
 * location actions go through permission handlers, then through onActivityResult into
 * fileProcessingByUri and the input controller.
 */
package ru.weldalix.chat.chatsdk.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowKt;

import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.activity.ImageViewerActivity;
import ru.weldalix.chat.chatsdk.audioplayer.MediaSourceFactory;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.list.PlayListItemManager;
import ru.weldalix.chat.chatsdk.audioplayer.presentation.view.PlayerView;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordListener;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecordSession;
import ru.weldalix.chat.chatsdk.audiorecord.VoiceRecorder;
import ru.weldalix.chat.chatsdk.chatapi.config.Config;
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo;
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField;
import ru.weldalix.chat.chatsdk.controller.ChatController;
import ru.weldalix.chat.chatsdk.controller.InputController;
import ru.weldalix.chat.chatsdk.controller.NewEventsData;
import ru.weldalix.chat.chatsdk.controller.PlayRecordsController;
import ru.weldalix.chat.chatsdk.controller.UIChangeType;
import ru.weldalix.chat.chatsdk.controller.VoiceMessageRecordController;
import ru.weldalix.chat.chatsdk.controller.WebSocketController;
import ru.weldalix.chat.chatsdk.fragment.chathelpers.ChatItemAnimator;
import ru.weldalix.chat.chatsdk.fragment.chathelpers.FileUploadListener;
import ru.weldalix.chat.chatsdk.fragment.chathelpers.ScrollToBottomAnimator;
import ru.weldalix.chat.chatsdk.fragment.chathelpers.ShouldShowScrollToBottom;
import ru.weldalix.chat.chatsdk.fragment.dialog.LocationDialog;
import ru.weldalix.chat.chatsdk.fragment.dialog.StarRateDialog;
import ru.weldalix.chat.chatsdk.model.errors.ChatError;
import ru.weldalix.chat.chatsdk.model.errors.ConnectionError;
import ru.weldalix.chat.chatsdk.model.errors.FileStorageError;
import ru.weldalix.chat.chatsdk.model.errors.PermissionError;
import ru.weldalix.chat.chatsdk.model.event.ChatEvent;
import ru.weldalix.chat.chatsdk.ui.ChatMenu;
import ru.weldalix.chat.chatsdk.ui.ConnectionStateView;
import ru.weldalix.chat.chatsdk.ui.FileInfo;
import ru.weldalix.chat.chatsdk.ui.FileUploadView;
import ru.weldalix.chat.chatsdk.ui.InputView;
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType;
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationAdapter;
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationLayoutManager;
import ru.weldalix.chat.chatsdk.ui.conversation.ConversationListItemWrapper;
import ru.weldalix.chat.chatsdk.ui.presentation.audioplayer.list.PlayListItemRecordLoaderFactory;
import ru.weldalix.chat.chatsdk.ui.suggestion.SuggestionsAdapter;
import ru.weldalix.chat.chatsdk.util.FragmentPermissionsHandler;
import ru.weldalix.chat.chatsdk.util.Utils;
import ru.weldalix.chat.chatsdk.util.rx.NextSubscriber;

import rx.subscriptions.CompositeSubscription;

/**
 * Serves as the VoiceRecordListener of its InputView, so recording gestures in the input call back
 * into onStartRecording, onEndRecording and the pinned and attached record methods below.
 */
public class ChatConversationFragment extends BaseChatFragment implements VoiceRecordListener {

    /**
     * Tags for dialogs shown on the parent fragment manager; onCreate uses STAR_DIALOG to find a
     * rating dialog that is still attached after recreation.
     */
    public static final String QUESTIONNAIRE_DIALOG = "QUESTIONNAIRE_DIALOG";
    public static final String STAR_DIALOG = "STAR_DIALOG";
    /**
     * Bundle key under which cameraFileUri is saved and restored.
     */
    private static final String CAMERA_FILE_URI = "CAMERA_FILE_URI";

    /**
     * Each handler is built in preparePermissionsHandlers and pairs a permission set with a grant
     * callback and a deny callback.
     */
    private FragmentPermissionsHandler geoPermissionsHandler;
    private FragmentPermissionsHandler recordAudioPermissionsHandler;
    private FragmentPermissionsHandler photoCameraPermissionsHandler;
    private FragmentPermissionsHandler videoCameraPermissionsHandler;
    private FragmentPermissionsHandler readExternalStoragePermissionsHandler;

    /**
     * These codes tell the three startActivityForResult callers apart in onActivityResult; they
     * only need to differ from each other.
     */
    private final int SELECT_FILE_REQUEST_CODE = 35000;
    private final int PHOTO_CAMERA_REQUEST_CODE = 36000;
    private final int VIDEO_CAMERA_REQUEST_CODE = 37000;

    private RecyclerView list;
    private LinearLayoutManager layoutManager;
    private View inlineWelcomeView;
    private TextView inlineWelcomeTextView;
    private RecyclerView suggestionsList;

    private FileUploadView fileUploadView;
    private InputView inputView;
    private ChatMenu chatMenu;
    private ConnectionStateView connectionStateView;
    private VoiceRecorder voiceRecorder;

    private ConstraintLayout dialogLayout;

    private TextView showcaseBlockedErrorText;
    private ViewGroup showcaseBlockedErrorView;

    private InputController inputController;
    private ImageButton scrollToBottom;
    private Button routeToOperatorButton;

    private StarRateDialog starRateDialog;
    private QuestionnaireDialog questionnaireDialog;
    private SuggestionsAdapter suggestionsAdapter;

    /**
     * -1 means no touch seen yet; the list touch listener compares the previous action with the
     * current one to spot a press that is released with nothing in between.
     */
    private int lastListMotionEventAction = -1;
    /**
     * Content URI given to the camera app as its output target; the result intent is not used for
     * camera captures, so the URI is kept here and in the saved state.
     */
    private Uri cameraFileUri;

    private PlayListItemManager playListItemManager;
    private ChatConversationViewModel viewModel;

    private PlayRecordsController playRecordsController;
    private VoiceMessageRecordController voiceMessageRecordController;

    /**
     * Holds the Rx subscriptions made in setListeners; it is cleared, not unsubscribed, so the
     * same container can take new subscriptions on the next resume.
     */
    private CompositeSubscription listenersSubscription = new CompositeSubscription();
    /**
     * Jobs collecting ChatController flows in the view lifecycle scope; clearListeners and
     * onAuthDataForcedChange cancel them before setListeners launches new ones.
     */
    private Job showcaseBlockedJob;
    private Job chatIsOnlineJob;
    /**
     * Kept so clearListeners can remove the exact instance that onResume added.
     */
    private RecyclerView.OnItemTouchListener listTouchListener;
    /**
     * Stored in a field because both the chat menu item and the adapter's location-share button
     * use it; the adapter calls it with a null view.
     */
    private View.OnClickListener locationClickListener;

    /**
     * True from onCreate until the first onResumeWithChatController; onSyncUIOnResume runs a full
     * UI sync only while it is set.
     */
    private boolean recreating;

    private final String FILE_IMAGE_SUFFIX = ".jpg";
    private final String FILE_VIDEO_SUFFIX = ".mp4";

    /**
     * Read from the arguments in onViewCreated and later handed to the questionnaire dialog.
     */
    private Config config;

    /**
     * The config is stored under "CONFIG_EXTRA", the same key onViewCreated reads, so the
     * framework restores it when it recreates the fragment.
     */
    public static ChatConversationFragment newInstance(Config config) {
        ChatConversationFragment fragment = new ChatConversationFragment();
        Bundle args = new Bundle();
        args.putParcelable("CONFIG_EXTRA", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment and built with the application context, so the
        // recorder and attachment state it holds survive a configuration change.
        ViewModelProvider.Factory factory = new ViewModelProvider.AndroidViewModelFactory(
                (Application) requireContext().getApplicationContext()
        );
        viewModel = new ViewModelProvider(this, factory).get(ChatConversationViewModel.class);
        viewModel.readConfig(requireActivity());
        // After recreation the rating dialog may still be attached to the parent fragment manager;
        // taking it by tag lets showRateDialog, onStop and hideRatingDialog act on that instance
        // instead of a second one.
        starRateDialog =
                (StarRateDialog) getParentFragmentManager().findFragmentByTag(STAR_DIALOG);
        recreating = true;
        // The camera app may outlive this instance; its result is read from the URI it was given.
        if (savedInstanceState != null) {
            cameraFileUri = savedInstanceState.getParcelable(CAMERA_FILE_URI);
        }
        // The handlers must exist before onActivityCreated or any menu click calls
        // requirePermissions on them.
        preparePermissionsHandlers();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // cameraFileUri can be null when no capture was started; a null parcelable is saved and
        // read back as null.
        outState.putParcelable(CAMERA_FILE_URI, cameraFileUri);
    }

    /**
     * The callbacks return Unit because they are Kotlin function types. For the location, camera
     * and file handlers, grant continues the action the user chose; deny moves focus back to the
     * input and shows a PermissionError in the chat error area.
     */
    private void preparePermissionsHandlers() {
        geoPermissionsHandler = new FragmentPermissionsHandler(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                () -> {
                    sendLocation();
                    return Unit.INSTANCE;
                },
                () -> {
                    setFocusOnInputView();
                    showErrorMessage(
                            new PermissionError(
                                    getString(R.string.nchat_permission_for_location_denied)
                            )
                    );
                    return Unit.INSTANCE;
                }
        );
        // The microphone result only goes to the view model, because the request comes from
        // onActivityCreated and not from a user action that must be resumed; a denial also shows
        // an error.
        recordAudioPermissionsHandler = new FragmentPermissionsHandler(
                this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                () -> {
                    viewModel.onRecordAudioPermissionResult(true);
                    return Unit.INSTANCE;
                },
                () -> {
                    viewModel.onRecordAudioPermissionResult(false);
                    showErrorMessage(
                            new PermissionError(
                                    getString(R.string.nchat_permission_for_record_audio_denied)
                            )
                    );
                    return Unit.INSTANCE;
                }
        );
        // Photo and video both need camera and external storage write access, because createFile
        // makes the capture file in a public external directory.
        photoCameraPermissionsHandler = new FragmentPermissionsHandler(this,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                () -> {
                    openPhotoCamera();
                    return Unit.INSTANCE;
                },
                () -> {
                    setFocusOnInputView();
                    showErrorMessage(
                            new PermissionError(
                                    getString(R.string.nchat_permission_for_photo_denied)
                            )
                    );
                    return Unit.INSTANCE;
                }
        );
        videoCameraPermissionsHandler = new FragmentPermissionsHandler(this,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                () -> {
                    openVideoCamera();
                    return Unit.INSTANCE;
                },
                () -> {
                    setFocusOnInputView();
                    showErrorMessage(
                            new PermissionError(
                                    getString(R.string.nchat_permission_for_video_denied)
                            )
                    );
                    return Unit.INSTANCE;
                }
        );
        readExternalStoragePermissionsHandler = new FragmentPermissionsHandler(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                () -> {
                    selectFileAttach();
                    return Unit.INSTANCE;
                },
                () -> {
                    setFocusOnInputView();
                    showErrorMessage(
                            new PermissionError(
                                    getString(R.string.nchat_permission_for_read_files_denied)
                            )
                    );
                    return Unit.INSTANCE;
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nchat_fragment_chat_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The config is read here, before initViews, so the views and any dialogs created later
        // can use it.
        config = requireArguments().getParcelable("CONFIG_EXTRA");
        initViews(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assigns the field and a local in one statement; the local is used for the rest of the
        // method.
        PlayListItemManager playItemManager =
                this.playListItemManager = viewModel.getPlayListItemManager();
        // A null saved state means a fresh start rather than recreation, so play list entries left
        // in the view model from an earlier screen are dropped.
        if (savedInstanceState == null) {
            playItemManager.clear();
        }

        // Observing the view lifecycle owner binds the LiveData observers to each new view
        // lifecycle, so a destroyed view is never updated by an old observer.
        getViewLifecycleOwnerLiveData().observe(
                getViewLifecycleOwner(),
                owner -> {
                    if (owner != null) {
                        // A null availability value counts as unavailable because only
                        // Boolean.TRUE enables recording.
                        viewModel.recordAvailability().observe(owner,
                                isAvailable -> inputView.setRecordAvailable(isAvailable ==
                                        Boolean.TRUE, true));
                        if (playRecordsController != null) {
                            playRecordsController.getError()
                                    .observe(owner, this::showRecordPlayError);
                        }
                    }
                }
        );

        // Only on a fresh start: begin clearing old voice record files in the background and, if
        // recording is available at all, ask for the microphone permission.
        if (savedInstanceState == null) {
            viewModel.getVoiceRecordsStorage()
                    .startBackgroundClear(requireActivity().getApplicationContext());
            if (viewModel.checkRecordAvailable()) {
                recordAudioPermissionsHandler.requirePermissions();
            }
        }

        // The controller is kept as the listener of the view model's play list manager, so after
        // recreation it is taken back from there; a new one is made only when the manager has
        // none.
        if (playRecordsController == null) {
            playRecordsController = (PlayRecordsController) playItemManager.getListener();
            if (playRecordsController == null) {
                playRecordsController = new PlayRecordsController();
                playItemManager.setListener(playRecordsController);
            }
        }

        voiceRecorder = viewModel.getVoiceRecorder();

        // A recording that kept running through a configuration change is shown again as the
        // pinned recording UI once the new view reaches ON_RESUME; the observer removes itself so
        // this happens once.
        if (voiceRecorder != null && voiceRecorder.isRecording()) {
            getViewLifecycleOwner().getLifecycle().addObserver(
                    new LifecycleEventObserver() {
                        @Override
                        public void onStateChanged(@NonNull LifecycleOwner source,
                                                   @NonNull Lifecycle.Event event) {
                            if (event == Lifecycle.Event.ON_RESUME) {
                                source.getLifecycle().removeObserver(this);
                                restorePinnedRecordingMode();
                            }
                        }
                    }
            );
        } else {
            // With no active recording, a finished recording kept in the view model is shown again
            // in attached mode, with its player bound to the new input view.
            AttachedRecord record = viewModel.getAttachedRecord();
            if (record != null) {
                inputView.setIsInRecordAttachedMode(true);
                adjustUiToAttachedRecordMode(record,
                        inputView.getAttachedRecordPlayerViewInterface()
                );
            }
        }
        // A recording error reported by the view model resets the input's recording UI and shows
        // the themed error toast.
        viewModel.getVoiceRecordingErrorEvent().observe(getViewLifecycleOwner(), unit -> {
            inputView.cancelRecording();
            showRecordErrorMessage();
        });
    }

    private void restorePinnedRecordingMode() {
        // Posted so the input view has been laid out before it switches to pinned mode; the
        // recorder is checked again because recording may have stopped before the post runs.
        inputView.post(
                () -> {
                    if (voiceRecorder.isRecording()) {
                        int recordingDurationMillis =
                                viewModel.getRecordingDurationMillis();
                        inputView.restorePinnedRecordingMode(recordingDurationMillis);
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both scroll listeners and the touch listener are added on every resume and all removed
        // in clearListeners on pause, so they never pile up.
        list.addOnScrollListener(new ShouldShowScrollToBottom() {
            final ScrollToBottomAnimator scrollToBottomAnimator =
                    new ScrollToBottomAnimator(scrollToBottom);

            @Override
            public void shouldShow(boolean shouldShow) {
                scrollToBottomAnimator.show(shouldShow);
            }
        });
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView,
                                   int dx,
                                   int dy) {
                // History is requested when the first visible item is at position 0 or 1, meaning
                // the user has scrolled near the top. Example: first visible position 1 calls
                // loadHistory, position 2 does nothing. Nothing happens while a load is running or
                // when no older history exists.
                if (chatController == null || !chatController.isHasHistory() || chatController.isLoading()) {
                    return;
                }
                int position = layoutManager.findFirstVisibleItemPosition();
                if (position < 2) {
                    onLoadHistoryButtonClicked(recyclerView);
                }
            }
        });
        list.addOnItemTouchListener(listTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv,
                                                 @NonNull MotionEvent e) {
                // An ACTION_DOWN followed directly by ACTION_UP, with no move between, is treated
                // as a tap on the list and hides the keyboard; returning false leaves the event to
                // the list.
                if (lastListMotionEventAction == MotionEvent.ACTION_DOWN
                        && e.getAction() == MotionEvent.ACTION_UP) {
                    Utils.hideKeyboard(getActivity());
                }
                lastListMotionEventAction = e.getAction();
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        clearListeners();
        // During a configuration change playback and recording keep running so the recreated
        // fragment can restore them; only a real pause stops playback and turns an active
        // recording into an attached record.
        final boolean isInChangingConfiguration =
                requireActivity().isChangingConfigurations();
        if (!isInChangingConfiguration) {
            playListItemManager.stopPlaying();
            stopPlayingAttachedRecord();
        }

        boolean shouldPauseRecord = !isInChangingConfiguration &&
                voiceRecorder != null && voiceRecorder.isRecording();
        if (shouldPauseRecord) {
            attachCurrentRecord();
        }
    }

    private void stopPlayingAttachedRecord() {
        AttachedRecord attachedRecord = viewModel.getAttachedRecord();
        if (attachedRecord != null) {
            attachedRecord.playManager.stopPlaying();
        }
    }

    @Override
    public void onStop() {
        // dismissAllowingStateLoss is used because the state may already be saved by now, when a
        // plain dismiss would throw.
        if (starRateDialog != null) {
            starRateDialog.dismissAllowingStateLoss();
        }
        super.onStop();
    }

    @Override
    public void onResumeWithChatController(ChatController chatController) {
        onSyncUIOnResume();
        setListeners();
        recreating = false;
    }

    private void attachCurrentRecord() {
        // Null here means the recorder was not running or the record was too short and has already
        // been cancelled.
        Integer recordDuration = getRecordDurationOrCancelIfTooShort();
        if (recordDuration != null) {
            try {
                FileInfo record = voiceRecorder.finish();
                // A null file from finish leaves nothing attached, and the input view is still
                // reset below.
                if (record != null) {
                    AttachedRecord attachedRecord =
                            viewModel.createAttachedRecord(record, recordDuration);
                    viewModel.setAttachedRecord(attachedRecord);
                    inputView.setIsInRecordAttachedMode(true);
                    adjustUiToAttachedRecordMode(
                            attachedRecord,
                            inputView.getAttachedRecordPlayerViewInterface()
                    );
                }
            } catch (Exception e) {
                // Any failure while finishing or wrapping the record only shows a toast; the
                // recording UI is still reset after this block.
                showRecordErrorMessage();
            }
        }
        // The input view's recording UI is reset last: its cancel also cancels the recorder, which
        // must be finished first for the recording to be moved into attached-record mode.
        inputView.cancelRecording();
    }

    @Override
    public void onDestroyView() {
        // Unbinds players from views about to be destroyed; the manager and the attached record
        // stay in the view model for the next view.
        playListItemManager.unbindViews();
        AttachedRecord attachedRecord = viewModel.getAttachedRecord();
        if (attachedRecord != null) {
            attachedRecord.playManager.unbindView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // During a configuration change the recorder stays in the view model for the recreated
        // fragment; otherwise the unfinished recording is cancelled.
        if (voiceRecorder != null && !requireActivity().isChangingConfigurations()) {
            voiceRecorder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Dropped on detach; onStartRecording builds a new one with the next activity when needed.
        voiceMessageRecordController = null;
        super.onDetach();
    }

    @Override
    public void onChatControllerConnected() {
        // Cached here; every method that uses it checks for null because it is absent until the
        // chat controller connects.
        inputController = chatController.getInputController();
    }

    @Override
    public void onStartRecording(@NonNull VoiceRecordSession session) {
        // Any message that is playing is stopped first so playback does not overlap the recording.
        playListItemManager.stopPlaying();

        // voiceRecorder is still null when none existed in onActivityCreated; requireVoiceRecorder
        // gets one from the view model.
        if (voiceRecorder == null) {
            voiceRecorder = viewModel.requireVoiceRecorder();
        }
        // If start throws, the input's recording UI is reset and the timer never starts, so the
        // session stays idle.
        try {
            voiceRecorder.start();
        } catch (Exception e) {
            inputView.cancelRecording();
            showRecordErrorMessage();
            return;
        }
        // The view model notes the start so onStopRecording can later return the length in
        // milliseconds.
        viewModel.onStartRecording();
        session.startRecordingTimer();

        if (voiceMessageRecordController == null) {
            voiceMessageRecordController = new VoiceMessageRecordController(requireActivity());
        }
        voiceMessageRecordController.onRecordStarted();
    }

    @Override
    public void onShowRecordCancelMessage() {
        showRecordCancelMessage();
    }

    /**
     * Returns true only when the record was submitted; it returns false for no recording, a
     * too-short record, a null file, a missing input controller or a failure.
     */
    @Override
    public boolean onEndRecording() {
        Integer recordDuration = getRecordDurationOrCancelIfTooShort();
        if (recordDuration != null) {
            try {
                FileInfo record = voiceRecorder.finish();
                if (record != null && inputController != null) {
                    // getAudioFileInfo gives the file its upload name from the theme mask and the
                    // current time.
                    inputController.submitVoiceRecord(getAudioFileInfo(record), recordDuration);
                    return true;
                }
            } catch (Exception e) {
                showRecordErrorMessage();
            }
        }
        return false;
    }

    /**
     * Stops the timing in the view model and compares it with the minimum. Example: with a minimum
     * of 1000 ms, a 600 ms record is cancelled, a cancel toast is shown and null returned; a 1500
     * ms record returns 1500.
     */
    private @Nullable Integer getRecordDurationOrCancelIfTooShort() {
        if (!voiceRecorder.isRecording()) {
            return null;
        }
        int durationMillis = viewModel.onStopRecording();
        boolean isRecordTooShort = durationMillis < viewModel.getMinRecordTimeMillis();
        if (isRecordTooShort) {
            voiceRecorder.cancel();
            showRecordCancelMessage();
            return null;
        }
        return durationMillis;
    }

    @Override
    public @Nullable Object onEndPinnedRecording() {
        Integer durationMillis = getRecordDurationOrCancelIfTooShort();
        if (durationMillis != null) {
            try {
                FileInfo record = voiceRecorder.finish();
                if (record != null) {
                    return viewModel.createAttachedRecord(record, durationMillis);
                }
            } catch (Exception e) {
                showRecordErrorMessage();
            }
        }
        return null;
    }

    @Override
    public void onCancelRecording() {
        voiceRecorder.cancel();
    }

    @Override
    public void onAttachRecord(@NonNull Object attachedRecord,
                               @NonNull PlayerView playerView) {
        // The object is expected to be the AttachedRecord that onEndPinnedRecording returned.
        AttachedRecord record = (AttachedRecord) attachedRecord;
        viewModel.setAttachedRecord(record);
        // The record is saved in the view model even without a view; then the player is bound
        // later, when onActivityCreated restores attached mode.
        if (getView() != null) {
            adjustUiToAttachedRecordMode(record, playerView);
        }
    }

    private void adjustUiToAttachedRecordMode(AttachedRecord record, PlayerView playerView) {
        record.playManager.bindView(playerView);
    }

    @Override
    public void onSendAttachedRecord() {
        inputView.setIsInRecordAttachedMode(false);
        AttachedRecord record = viewModel.getAttachedRecord();
        if (record != null) {
            record.playManager.stopPlaying();
            record.playManager.unbindView();
            if (inputController != null) {
                inputController.submitVoiceRecord(
                        getAudioFileInfo(record.file),
                        record.durationMillis
                );
                viewModel.setAttachedRecord(null);
            } else {
                viewModel.deleteAttachedRecord();
            }
        }
    }

    /**
     * Keeps the URI, size and MIME type of the recording and builds a new name from the theme's
     * date mask and the current time, with the extension MimeTypeMap gives for the MIME type, such
     * as mp3 for audio/mpeg.
     */
    private FileInfo getAudioFileInfo(FileInfo recordFile) {
        String mask =
                String.valueOf(Utils.getStringFromTheme(
                        requireActivity(),
                        R.attr.ncchat_chat_mask_file_name
                ));
        SimpleDateFormat sdf = new SimpleDateFormat(mask, Locale.getDefault());
        String fileName = sdf.format(new Date());
        return new FileInfo(
                recordFile.uri,
                fileName + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(
                        recordFile.mimeType
                ),
                recordFile.size,
                recordFile.mimeType
        );
    }

    @Override
    public void onDeleteAttachedRecord() {
        inputView.setIsInRecordAttachedMode(false);
        AttachedRecord record = viewModel.getAttachedRecord();
        if (record != null) {
            record.playManager.unbindView();
            record.playManager.stopPlaying();
            viewModel.deleteAttachedRecord();
        }
    }

    /**
     * The error detail is not used; every play error shows the same themed message.
     */
    private void showRecordPlayError(PlayRecordsController.Error error) {
        showToast(getRecordPlayErrorMessage());
    }

    private void showRecordCancelMessage() {
        showToast(getRecordCancelMessage());
    }

    private void showRecordErrorMessage() {
        showToast(getRecordErrorMessage());
    }

    private CharSequence getRecordPlayErrorMessage() {
        return Utils.getStringFromTheme(
                requireActivity(),
                R.attr.nchat_item_record_play_error_message
        );
    }

    private CharSequence getRecordCancelMessage() {
        return Utils.getStringFromTheme(
                requireActivity(),
                R.attr.nchat_record_cancel
        );
    }

    private CharSequence getRecordErrorMessage() {
        return Utils.getStringFromTheme(
                requireActivity(),
                R.attr.nchat_record_error_message
        );
    }

    /**
     * Theme lookups may return null; such a message is skipped instead of showing an empty toast.
     */
    private void showToast(@Nullable CharSequence message) {
        if (message != null) {
            Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    private void initViews(View view) {
        // Views are looked up once for each created view. Listeners set here check inputController
        // for null because the chat controller may not have connected yet.
        dialogLayout = findViewById(R.id.chat_dialog_layout);
        fileUploadView = findViewById(R.id.file_upload_view);
        fileUploadView.setRemoveAttachClickListener((v) -> removeAttachFile());
        routeToOperatorButton = findViewById(R.id.route_to_operator);
        routeToOperatorButton.setOnClickListener(this::onRouteToOperatorClicked);
        connectionStateView = findViewById(R.id.connection_state);
        inlineWelcomeView = findViewById(R.id.inline_welcome_view);
        inlineWelcomeTextView = inlineWelcomeView.findViewById(R.id.welcome_text);
        scrollToBottom = findViewById(R.id.scroll_to_bottom);
        // Hidden at first; the ShouldShowScrollToBottom listener added in onResume animates it in
        // and out.
        scrollToBottom.setVisibility(View.GONE);
        scrollToBottom.setOnClickListener(v -> scrollToBottom());
        showcaseBlockedErrorView = findViewById(R.id.showcase_blocked_error_layout);
        showcaseBlockedErrorText = findViewById(R.id.common_showcase_blocked_text);

        inputView = findViewById(R.id.input_view);
        chatMenu = findViewById(R.id.chat_menu);
        // Each send also ends the visitor typing state that text changes begin below.
        inputView.setSendButtonClickListener(() -> {
            if (inputController != null) {
                inputController.sendMessage(null, false, null);
                chatController.stopVisitorTyping();
            }
        });
        inputView.setTextChangeListener(text -> {
            if (inputController != null) {
                inputController.setCurrentText(text);
                chatController.startVisitorTyping();
            }
        });
        inputView.setRecordListener(this);
        // Opening the menu hides the keyboard and moves focus to the root view so that its key
        // listener gets BACK: with the menu open, BACK closes it and clears the controller's menu
        // flag; with it closed, BACK goes to the activity. The key listener is set again on each
        // open.
        inputView.setAttachClickListener(v -> {
            chatMenu.showMenu();
            if (inputController != null) {
                inputController.setShowChatMenu(true);
            }
            Utils.hideKeyboard(requireActivity());
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((currentView, keyCode, event) -> {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction()
                        == KeyEvent.ACTION_UP)) {
                    if (chatMenu.menuIsVisible()) {
                        chatMenu.hideMenu();
                        if (inputController != null) {
                            inputController.setShowChatMenu(false);
                        }
                        return true;
                    } else {
                        requireActivity().onBackPressed();
                        return true;
                    }
                }
                return false;
            });
        });
        inputView.setInputPlaceholder(chatController.getPlaceholderMessage());

        // With both permissions already granted, activity-for-result mode is set on the controller
        // and the camera opens; otherwise the handler asks and its grant callback opens the
        // camera. The controller's menu flag is cleared either way.
        chatMenu.setMenuItemPhotoClickListener(v -> {
            if (Utils.isPermissionGranted(requireContext(), Manifest.permission.CAMERA) &&
                    Utils.isPermissionGranted(requireContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (chatController != null) {
                    chatController.setActivityForResultMode(true);
                }
                openPhotoCamera();
            } else {
                photoCameraPermissionsHandler.requirePermissions();
            }
            if (inputController != null) {
                inputController.setShowChatMenu(false);
            }
        });
        chatMenu.setMenuItemVideoClickListener(v -> {
            if (Utils.isPermissionGranted(requireContext(), Manifest.permission.CAMERA) &&
                    Utils.isPermissionGranted(requireContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (chatController != null) {
                    chatController.setActivityForResultMode(true);
                }
                openVideoCamera();
            } else {
                videoCameraPermissionsHandler.requirePermissions();
            }
            if (inputController != null) {
                inputController.setShowChatMenu(false);
            }
        });
        // Picking a document needs only read access to external storage, and follows the same
        // grant or request flow as the camera items.
        chatMenu.setMenuItemDocumentClickListener(v -> {
            if (Utils.isPermissionGranted(requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (chatController != null) {
                    chatController.setActivityForResultMode(true);
                }
                selectFileAttach();
            } else {
                readExternalStoragePermissionsHandler.requirePermissions();
            }
            if (inputController != null) {
                inputController.setShowChatMenu(false);
            }
        });

        locationClickListener = v -> {
            // When location is enabled, permissions are checked and the location sent; otherwise a
            // LocationDialog is shown and its result, delivered through the child fragment manager
            // under LocationDialog.REQUEST_KEY, may open the system location settings.
            if (inputController != null && inputController.isLocationEnabled(getContext())) {
                getPermissionsAndSendLocation();
            } else {
                new LocationDialog().show(getChildFragmentManager(), null);
                getChildFragmentManager().setFragmentResultListener(
                        LocationDialog.REQUEST_KEY,
                        this,
                        (requestKey, result) -> {
                            final int action = result.getInt(LocationDialog.ACTION_KEY);
                            // the user chose to open the location settings
                            if (action == LocationDialog.ENABLE_GPS) {
                                startActivity(
                                        new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS
                                        )
                                );
                            }
                        }
                );
            }
            if (inputController != null) {
                inputController.setShowChatMenu(false);
            }
        };
        chatMenu.setMenuItemLocationClickListener(locationClickListener);
        chatMenu.setMenuCancelButtonClickListener(v -> {
            if (inputController != null) {
                inputController.setShowChatMenu(false);
            }
        });

        suggestionsList = findViewById(R.id.suggestions);
        // The suggestions list starts empty; setListeners shows or hides it as suggestions arrive.
        suggestionsAdapter = new SuggestionsAdapter();
        suggestionsList.setAdapter(suggestionsAdapter);

        list = findViewById(R.id.list);
        // stackFromEnd keeps the content anchored to the bottom, so a short conversation sits just
        // above the input and new messages appear at the end.
        layoutManager = new ConversationLayoutManager(view.getContext(), list);
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new ChatItemAnimator());
    }

    private void getPermissionsAndSendLocation() {
        // Both fine and coarse location must already be granted to send at once; otherwise
        // geoPermissionsHandler asks and sends on grant.
        if (Utils.isPermissionGranted(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                && Utils.isPermissionGranted(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            sendLocation();
        } else {
            geoPermissionsHandler.requirePermissions();
        }
    }

    /**
     * A new loader factory is built for each adapter; it takes the application context rather than
     * the activity.
     */
    private PlayListItemRecordLoaderFactory createPlayListItemRecordLoaderFactory() {
        return new PlayListItemRecordLoaderFactory(
                requireContext().getApplicationContext(),
                viewModel.getVoiceRecordsStorage(),
                chatController.getFileController(),
                new MediaSourceFactory(requireContext().getApplicationContext())
        );
    }

    /**
     * Needs both a showcase and an input controller; without them nothing is drawn on this resume.
     * A changed auth state swaps in a new adapter and drops views recycled for the old data;
     * otherwise an adapter is made only if none is set, and the full sync runs only on the first
     * resume after creation.
     */
    private void onSyncUIOnResume() {
        if (chatController.getShowcase() == null
                || inputController == null) {
            return;
        }
        if (chatController.isAuthDataChanged()) {
            list.swapAdapter(getConversationAdapter(), true);
            chatController.setAuthDataChanged(false);
            syncUI(UIChangeType.ALL);
            onInputFormChanged();
        } else {
            if (list.getAdapter() == null) {
                list.setAdapter(getConversationAdapter());
            }

            if (recreating) {
                syncUI(UIChangeType.ALL);
            }
            onInputFormChanged();
        }
    }

    /**
     * Posted so the layout includes newly shown items. The last completely visible position is
     * clamped to the list size, then the loop walks back to the nearest ChatEvent item, skipping
     * other wrapper types, and marks it read. Example: items 0 to 9 with 8 and 9 not ChatEvent and
     * 9 visible marks item 7; a NO_POSITION result of -1 skips the loop.
     */
    private void onMessageShown(@NonNull ChatEvent chatEvent) {
        if (chatController != null) {
            list.post(
                    () -> {
                        LinearLayoutManager layoutManager =
                                (LinearLayoutManager) list.getLayoutManager();
                        ConversationAdapter adapter = (ConversationAdapter) list.getAdapter();
                        if (layoutManager == null || adapter == null) {
                            return;
                        }
                        int lastCompletelyVisibleItemPosition =
                                layoutManager.findLastCompletelyVisibleItemPosition();
                        List<ConversationListItemWrapper> eventList =
                                adapter.getCurrentList();
                        if (lastCompletelyVisibleItemPosition >= eventList.size()) {
                            lastCompletelyVisibleItemPosition = eventList.size() - 1;
                        }
                        ChatEvent lastItem = null;
                        for (int visibleItemIndex = lastCompletelyVisibleItemPosition;
                             visibleItemIndex >= 0;
                             visibleItemIndex--) {
                            if (eventList.get(visibleItemIndex).type ==
                                    ConversationListItemWrapper.Type.ChatEvent) {
                                lastItem =
                                        (ChatEvent) eventList.get(visibleItemIndex).item;
                                break;
                            }
                        }
                        if (lastItem == null) {
                            return;
                        }
                        chatController.markMessageRead(lastItem.getId());
                    }
            );
        }
    }

    /**
     * The passed callback shows a location error toast; nothing is sent before the input
     * controller exists.
     */
    private void sendLocation() {
        if (inputController != null) {
            inputController.submitLocation(
                    getContext(),
                    () -> showToast(getString(R.string.nchat_get_location_error_message))
            );
        }
    }

    private void setFocusOnInputView() {
        inputView.setInputFocus();
    }

    /**
     * Runs when the controller reports an auth change while listeners are set. Unlike
     * onSyncUIOnResume it keeps the current adapter and only refreshes it, then rebuilds every
     * subscription and job.
     */
    private void onAuthDataForcedChange() {
        if (chatController.getShowcase() == null
                || inputController == null) {
            return;
        }
        chatController.setAuthDataChanged(false);
        if (list.getAdapter() == null) {
            list.setAdapter(getConversationAdapter());
        } else {
            list.getAdapter().notifyDataSetChanged();
        }
        syncUI(UIChangeType.ALL);
        onInputFormChanged();
        // The listeners set at resume are replaced, not added to.
        listenersSubscription.clear();
        showcaseBlockedJob.cancel(null);
        chatIsOnlineJob.cancel(null);
        setListeners();
    }

    /**
     * Each new adapter gets the bottomScroller observer and the current events at once. The
     * listeners set here are nulled in clearListeners and set again in setListeners.
     */
    private ConversationAdapter getConversationAdapter() {
        ConversationAdapter adapter = new ConversationAdapter(
                getActivity(),
                this::openActivity,
                chatController.getShowcase(),
                chatController.getFileController(),
                playListItemManager,
                createPlayListItemRecordLoaderFactory()
        );
        adapter.registerAdapterDataObserver(bottomScroller);
        adapter.showChatEvents(chatController.getChatEvents());
        adapter.setButtonListener(inputController::onButtonClick);
        adapter.setOnHistoryButtonClickListener(this::onLoadHistoryButtonClicked);
        adapter.setMessageShownListener(this::onMessageShown);
        adapter.setLocationShareClickListener(() -> locationClickListener.onClick(null));
        return adapter;
    }

    /**
     * Activity-for-result mode is set before the image viewer starts, as for the camera and the
     * file picker.
     */
    private void openActivity(ImageView img,
                              String uri) {
        if (chatController != null) {
            chatController.setActivityForResultMode(true);
        }
        ImageViewerActivity.start(requireActivity(), img, uri);
    }

    /**
     * Does nothing without both controllers. Subscriptions and jobs are added rather than
     * replaced, so every call follows a clear: clearListeners in onPause, or the clearing in
     * onAuthDataForcedChange.
     */
    private void setListeners() {
        if (chatController == null || inputController == null) {
            return;
        }
        inputController.setListener(this::onInputFormChanged);
        // An empty suggestion list hides the view; otherwise it is shown and filled.
        inputController.setSuggestionsListener(suggestions -> {
            if (suggestions.isEmpty()) {
                suggestionsList.setVisibility(View.GONE);
            } else {
                suggestionsList.setVisibility(View.VISIBLE);
                suggestionsAdapter.setChatSuggestionList(suggestions);
            }
        });
        suggestionsAdapter.setSuggestionClickListener(suggestion -> {
            if (inputController != null) {
                inputController.sendMessage(suggestion.getText(), false, null);
            }
        });
        inputController.setSubmitFailedListener(e -> showErrorMessage(e));
        inputController.setFileUploadListener(new FileUploadListener(fileUploadView));

        // All three Rx subscriptions go into listenersSubscription so that a single clear ends
        // them together.
        listenersSubscription.add(
                chatController.subscribeToNewEvents(
                        NextSubscriber.create(this::onNewEvents)
                )
        );

        listenersSubscription.add(
                chatController.subscribeToUiChanges(
                        NextSubscriber.create(this::syncUI)
                )
        );

        listenersSubscription.add(
                chatController.subscribeToMessageStatuses(
                        NextSubscriber.create(this::onMessagesStatusChanged)
                )
        );

        // Collection is tied to the view lifecycle scope and also cancelled in clearListeners.
        showcaseBlockedJob = FlowKt.launchIn(
                FlowKt.onEach(
                        chatController.observeShowcaseBlocked(),
                        (statusBlocked, continuation) -> {
                            syncBlockedShowcase(statusBlocked);
                            return Unit.INSTANCE;
                        }
                ),
                LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner())
        );

        chatController.setAuthDataForcedChangeListener(this::onAuthDataForcedChange);

        // Only false values act here and show the offline message; true values are ignored.
        chatIsOnlineJob = FlowKt.launchIn(
                FlowKt.onEach(
                        chatController.observeChatIsOnline(),
                        (isOnline, continuation) -> {
                            if (!isOnline) {
                                showOfflineMode();
                            }
                            return Unit.INSTANCE;
                        }
                ),
                LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()));

        // An adapter that was kept across a pause had these listeners nulled in clearListeners;
        // they are restored here.
        ConversationAdapter adapter = (ConversationAdapter) list.getAdapter();
        if (adapter != null) {
            adapter.setButtonListener(inputController::onButtonClick);
            adapter.setOnHistoryButtonClickListener(this::onLoadHistoryButtonClicked);
            adapter.setMessageShownListener(this::onMessageShown);
            adapter.setLocationShareClickListener(() -> locationClickListener.onClick(null));
        }
    }

    /**
     * Undoes setListeners and is called from onPause; it also stops playback of an operator voice
     * message.
     */
    private void clearListeners() {
        if (inputController != null) {
            inputController.setListener(null);
            inputController.setSuggestionsListener(null);
            inputController.setSubmitFailedListener(null);
            inputController.setFileUploadListener(null);
        }
        if (chatController != null) {
            listenersSubscription.clear();
            chatController.setAuthDataForcedChangeListener(null);
            chatController.stopPlaybackOperatorVoiceMessage();
        }
        if (showcaseBlockedJob != null) {
            showcaseBlockedJob.cancel(null);
            chatIsOnlineJob.cancel(null);
        }
        // The scroll and touch listeners are added again in onResume, so removing them here avoids
        // duplicates.
        list.clearOnScrollListeners();
        list.removeOnItemTouchListener(listTouchListener);
        ConversationAdapter adapter = (ConversationAdapter) list.getAdapter();
        if (adapter != null) {
            adapter.setButtonListener(null);
            adapter.setLocationShareClickListener(null);
            adapter.setOnHistoryButtonClickListener(null);
            adapter.setMessageShownListener(null);
        }
    }

    /**
     * The view argument is not used; onNewEvents passes null.
     */
    private void onLoadHistoryButtonClicked(View button) {
        if (chatController != null) {
            chatController.loadHistory();
        }
    }

    private void onStarsSelect(int stars) {
        if (chatController != null) {
            chatController.rateDialog(stars);
        }
    }

    private void onStarsCancel() {
        if (chatController != null) {
            chatController.rateDialogCancel();
        }
    }

    /**
     * The changed ids are not used; the adapter is given the controller's whole event list again.
     */
    private void onMessagesStatusChanged(List<Integer> messages) {
        ConversationAdapter adapter = (ConversationAdapter) list.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.showChatEvents(chatController.getChatEvents());
    }

    private void syncUI(UIChangeType uiChangeType) {
        // ALL runs buttons, then state, then error; each other type updates one part only.
        switch (uiChangeType) {
            case ALL:
                syncButtons();
                syncState();
                syncError();
                break;
            case STATE:
                syncState();
                break;
            case BUTTONS:
                syncButtons();
                break;
            case ERROR:
                syncError();
                break;
            case OFFLINE_MODE:
                showOfflineMode();
                break;
            case DIALOG:
                // the operator's rate request
                showRateDialog();
        }
    }

    private void selectFileAttach() {
        // CATEGORY_OPENABLE limits results to URIs that can be opened as streams and queried for
        // OpenableColumns, which getFileInfo reads.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, SELECT_FILE_REQUEST_CODE);
    }

    /**
     * The file is created before launch so the camera writes into it through the FileProvider URI;
     * if creation fails no camera starts and a toast is shown.
     */
    private void openPhotoCamera() {
        File photoFile = createFile(
                String.valueOf(Utils.getStringFromTheme(
                        requireActivity(),
                        R.attr.ncchat_chat_image_directory_name
                )),
                FILE_IMAGE_SUFFIX
        );
        if (photoFile != null) {
            cameraFileUri = getFileUriFromFileProvider(photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    cameraFileUri
            );
            startActivityForResult(intent, PHOTO_CAMERA_REQUEST_CODE);
        } else {
            showToast(getString(R.string.nchat_open_camera_error_message));
        }
    }

    private void openVideoCamera() {
        File videoFile = createFile(
                String.valueOf(Utils.getStringFromTheme(
                        requireActivity(),
                        R.attr.ncchat_chat_video_directory_name
                )),
                FILE_VIDEO_SUFFIX
        );
        if (videoFile != null) {
            cameraFileUri = getFileUriFromFileProvider(videoFile);
            // The video quality comes from the theme and the size limit from the controller's
            // upload maximum, with the same output URI handling as the photo capture.
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(
                            MediaStore.EXTRA_VIDEO_QUALITY,
                            Utils.getIntegerFromTheme(
                                    requireActivity(),
                                    R.attr.nchat_menu_item_video_quality
                            )
                    )
                    .putExtra(
                            MediaStore.EXTRA_SIZE_LIMIT,
                            chatController.getMaxFileSize()
                    )
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
            startActivityForResult(intent, VIDEO_CAMERA_REQUEST_CODE);
        } else {
            showToast(getString(R.string.nchat_open_camera_error_message));
        }
    }

    /**
     * The authority from Utils must match a FileProvider declared by the app, or getUriForFile
     * throws.
     */
    private Uri getFileUriFromFileProvider(File file) {
        Context context = requireContext();
        return FileProvider.getUriForFile(context, Utils.getFileProviderAuthority(context), file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only when OK and an input controller exists. The picker's file comes
        // from the result intent; a camera file comes from cameraFileUri, since its location was
        // chosen before launch.
        if (resultCode == Activity.RESULT_OK && inputController != null) {
            switch (requestCode) {
                case SELECT_FILE_REQUEST_CODE:
                    fileProcessingByUri(data.getData());
                    if (chatController != null) {
                        chatController.setActivityForResultMode(false);
                    }
                    break;
                case PHOTO_CAMERA_REQUEST_CODE:
                case VIDEO_CAMERA_REQUEST_CODE:
                    fileProcessingByUri(cameraFileUri);
                    if (chatController != null) {
                        chatController.setActivityForResultMode(false);
                    }
                    break;
            }
        }
        // A cancelled capture leaves behind the empty file made by createFile, which is deleted
        // through the content resolver.
        if (resultCode == Activity.RESULT_CANCELED &&
                (requestCode == PHOTO_CAMERA_REQUEST_CODE
                        || requestCode == VIDEO_CAMERA_REQUEST_CODE)) {
            requireContext().getContentResolver().delete(cameraFileUri, null, null);
        }
    }

    /**
     * A negative maximum skips the size check. Example: with a maximum of 10485760 bytes, a
     * 12000000 byte file shows the limit in readable form as an error, while a 5000000 byte file
     * is selected.
     */
    private void fileProcessingByUri(Uri uri) {
        FileInfo fileInfo = getFileInfo(uri);
        if (fileInfo != null) {
            long maxFileUploadSize = chatController.getMaxFileSize();
            if (maxFileUploadSize >= 0 && fileInfo.size > maxFileUploadSize) {
                showErrorMessage(
                        new FileStorageError(
                                (String.format(
                                        getString(R.string.nchat_max_upload_size),
                                        Utils.humanReadableByteCount(
                                                maxFileUploadSize,
                                                requireContext().getResources()
                                        )
                                ))
                        )
                );
            } else {
                inputController.selectFile(fileInfo);
            }
        } else {
            showErrorMessage(
                    new FileStorageError(
                            (getString(R.string.nchat_cant_choose_file))
                    )
            );
        }
    }

    /**
     * The MIME type comes from the resolver, the size and display name from the first row of the
     * query; a null cursor gives null, which fileProcessingByUri reports as an error. The cursor
     * is closed by try-with-resources.
     */
    private FileInfo getFileInfo(Uri uri) {
        ContentResolver cr = requireContext().getContentResolver();
        String mimeType = cr.getType(uri);
        try (Cursor returnCursor = cr.query(uri, null, null, null, null)) {
            if (returnCursor == null) {
                return null;
            }
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            long fileSize = returnCursor.getLong(sizeIndex);
            String name = returnCursor.getString(nameIndex);
            return new FileInfo(uri, name, fileSize, mimeType);
        }
    }

    /**
     * Selecting null clears the attachment in the input controller.
     */
    private void removeAttachFile() {
        if (inputController != null) {
            inputController.selectFile(null);
        }
    }

    /**
     * The name prefix is the theme's date mask applied to now; createTempFile adds a random part
     * between prefix and suffix, so two captures in the same second get different files. A missing
     * directory or an IOException returns null.
     */
    private File createFile(String directoryName, String suffix) {
        File fileRootDirectory = createRootDirectory();
        if (fileRootDirectory != null) {
            File dataDirectory = createDataDirectory(fileRootDirectory, directoryName);
            if (dataDirectory != null) {
                String mask = String.valueOf(Utils.getStringFromTheme(
                        requireActivity(),
                        R.attr.ncchat_chat_mask_file_name
                ));
                SimpleDateFormat dateFormat = new SimpleDateFormat(mask, Locale.getDefault());
                String fileName = dateFormat.format(new Date());
                try {
                    return File.createTempFile(fileName, suffix, dataDirectory);
                } catch (IOException fileCreateException) {
                    return null;
                }
            }
        }
        return null;
    }

    private File createRootDirectory() {
        File rootDirectory = Environment.getExternalStoragePublicDirectory(
                String.valueOf(Utils.getStringFromTheme(
                        requireActivity(),
                        R.attr.ncchat_chat_root_directory_name
                ))
        );
        // mkdirs returns false both on failure and when the directory already exists, so exists()
        // tells the two apart.
        boolean result = rootDirectory.mkdirs();

        if (!result && !rootDirectory.exists()) {
            return null;
        }
        return rootDirectory;
    }

    private File createDataDirectory(File rootDir, String directoryName) {
        String directoryPath = rootDir + "/" + directoryName;
        File dataDirectory = new File(directoryPath);

        boolean result = dataDirectory.mkdirs();
        if (!result && !dataDirectory.exists()) {
            return null;
        }
        return dataDirectory;
    }

    /**
     * One-shot observer: the first change of any kind scrolls to the bottom and unregisters it, so
     * each registration causes at most one scroll.
     */
    private RecyclerView.AdapterDataObserver getSyncBottomScroller(ConversationAdapter adapter) {
        return new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                scrollToBottom();
                adapter.unregisterAdapterDataObserver(this);
            }

            @Override
            public void onItemRangeChanged(int positionStart,
                                           int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);

                scrollToBottom();
                adapter.unregisterAdapterDataObserver(this);
            }

            @Override
            public void onItemRangeInserted(int positionStart,
                                            int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                scrollToBottom();
                adapter.unregisterAdapterDataObserver(this);
            }

            @Override
            public void onItemRangeRemoved(int positionStart,
                                           int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);

                scrollToBottom();
                adapter.unregisterAdapterDataObserver(this);
            }

            @Override
            public void onItemRangeMoved(int fromPosition,
                                         int toPosition,
                                         int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);

                scrollToBottom();
                adapter.unregisterAdapterDataObserver(this);
            }
        };
    }

    private void showOfflineMode() {
        // An adapter must already be set. When an error or offline entry is shown, a one-shot
        // scroller is registered so the next adapter change brings it into view.
        ConversationAdapter adapter = Objects.requireNonNull((ConversationAdapter) list.getAdapter());
        adapter.setOfflineModeMessage(chatController.getOfflineModeMessage());
        if (adapter.isErrorAvailable()) {
            adapter.registerAdapterDataObserver(getSyncBottomScroller(adapter));
        }
    }

    /**
     * None shows the conversation again; Blocked hides it behind the error view, with the default
     * text when no message is given.
     */
    private void syncBlockedShowcase(ShowcaseBlockedType statusBlocked) {
        if (statusBlocked instanceof ShowcaseBlockedType.None) {
            hideBlockedShowcase();
        } else if (statusBlocked instanceof ShowcaseBlockedType.Blocked) {
            String blockedMessage = ((ShowcaseBlockedType.Blocked) statusBlocked).getBlockedMessage();
            showBlockedShowcaseError(blockedMessage != null ? blockedMessage : getDefaultBlockedShowcaseMessage());
        }
    }

    private void showBlockedShowcaseError(String blockedMessage) {
        dialogLayout.setVisibility(View.GONE);
        showcaseBlockedErrorText.setText(blockedMessage);
        showcaseBlockedErrorView.setVisibility(View.VISIBLE);
    }

    private void hideBlockedShowcase() {
        dialogLayout.setVisibility(View.VISIBLE);
        showcaseBlockedErrorView.setVisibility(View.GONE);
    }

    private String getDefaultBlockedShowcaseMessage() {
        return getResources().getString(R.string.nchat_blocked_showcase_default_message);
    }

    private void syncError() {
        // Same pattern as showOfflineMode: pass the controller's error to the adapter and scroll
        // once to bring it into view when one is shown.
        ConversationAdapter adapter = Objects.requireNonNull((ConversationAdapter) list.getAdapter());
        adapter.setErrorMessage(chatController.getErrorMessage());
        if (adapter.isErrorAvailable()) {
            adapter.registerAdapterDataObserver(getSyncBottomScroller(adapter));
        }
    }

    private void syncButtons() {
        // The route button and the history entry follow the controller's flags; an adapter must
        // already be set.
        routeToOperatorButton.setVisibility(
                chatController.isShowRouteToOperatorButton() ? View.VISIBLE : View.GONE
        );
        ConversationAdapter adapter = Objects.requireNonNull((ConversationAdapter) list.getAdapter());
        adapter.setHistoryAvailable(chatController.isHasHistory());
    }

    private void syncState() {
        // Maps the socket state to the connection view and to input blocking. A ConnectionError is
        // added only when no other error is shown, and on CONNECTED an error is hidden only if it
        // is a ConnectionError, so other errors stay.
        final WebSocketController.WebSocketState state = chatController.getState();
        switch (state) {
            case NONE:
                if (chatController != null && chatController.getErrorMessage() instanceof ConnectionError) {
                    chatController.hideErrorMessage();
                }
                connectionStateView.setVisibility(View.GONE);
            case CONNECTED:
                if (inputController != null) {
                    inputController.setSocketConnecting(false);
                }
                if (chatController != null && chatController.getErrorMessage() instanceof ConnectionError) {
                    chatController.hideErrorMessage();
                }

                connectionStateView.setState(ConnectionStateView.ConnectionState.CONNECTED);
                break;
            case CONNECTING:
                if (inputController != null) {
                    inputController.setSocketConnecting(true);
                }
                connectionStateView.setState(ConnectionStateView.ConnectionState.CONNECTING);
                break;
            case ERROR:
                if (chatController != null && chatController.getErrorMessage() == null) {
                    chatController.showErrorMessage(
                            new ConnectionError(
                                    (getString(R.string.nchat_connection_state_disconnected))
                            ),
                            true
                    );
                }
                connectionStateView.setState(ConnectionStateView.ConnectionState.DISCONNECTED);
                break;
        }
        // Runs after every state sync because the inline prechat depends on whether the chat has
        // started.
        syncInlinePrechat();
    }

    /**
     * Does nothing unless the prechat is inline. Once the chat has started both welcome views are
     * hidden; with events but no started chat the welcome goes inside the list; with no events it
     * goes in the fragment's own view, shown only when the text is not empty.
     */
    private void syncInlinePrechat() {
        ConversationAdapter adapter = Objects.requireNonNull((ConversationAdapter) list.getAdapter());
        if (chatController.isPrechatInline()) {
            if (chatController.isChatStarted()) {
                showFragmentWelcomeView(false, "");
                adapter.setInlinePrechat(false, "");
            } else if (chatController.getChatEvents().size() > 0) {
                // Show welcome inside conversation
                showFragmentWelcomeView(false, "");
                adapter.setInlinePrechat(true, chatController.getWelcomeText());
            } else {
                adapter.setInlinePrechat(false, "");
                String welcome = chatController.getWelcomeText();
                showFragmentWelcomeView(!TextUtils.isEmpty(welcome), welcome);
            }
        }
    }

    private void showFragmentWelcomeView(boolean show, String welcomeText) {
        if (show) {
            inlineWelcomeView.setVisibility(View.VISIBLE);
            inlineWelcomeTextView.setVisibility(View.VISIBLE);
            inlineWelcomeTextView.setText(welcomeText);
        } else {
            inlineWelcomeView.setVisibility(View.GONE);
            inlineWelcomeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the input area from the controller: a hidden form hides input, upload view and
     * suggestions; otherwise the text is restored and the blocking flags applied.
     */
    private void onInputFormChanged() {
        if (inputController != null) {
            if (inputController.isHidden()) {
                inputView.setVisibility(View.GONE);
                fileUploadView.setVisibility(View.GONE);
                suggestionsList.setVisibility(View.GONE);
            } else {
                inputView.setVisibility(View.VISIBLE);
                inputView.setText(inputController.getCurrentText());
                // Input is blocked while the socket connects or the controller blocks input, and
                // also while an attached file uploads.
                inputView.setInputBlocked(
                        inputController.isSocketConnecting() || inputController.isInputBlocked());

                // Attaching is also blocked while a file is attached, so at most one attachment is
                // pending.
                inputView.setAttachBlocked(inputController.isInputBlocked()
                        || inputController.isAttachBlocked() || inputController.getAttachedFile() != null);
                inputView.handleAttachSelected(inputController.getAttachedFile() != null);

                if (inputController.getAttachedFile() != null) {
                    fileUploadView.setVisibility(View.VISIBLE);
                    fileUploadView.setFile(inputController.getAttachedFile());
                    // During an upload the input stays blocked whatever the flags above said, and
                    // the attach-selected look is cleared.
                    if (inputController.isUploading()) {
                        inputView.setInputBlocked(true);
                        inputView.handleAttachSelected(false);
                    }
                } else {
                    fileUploadView.setVisibility(View.GONE);
                }

                // Reopens the menu after recreation when the controller still marks it as shown
                // but the view is not visible.
                if (inputController.chatMenuIsShow() && chatMenu.getVisibility() != View.VISIBLE) {
                    chatMenu.showMenu();
                }
            }
        }
    }

    private void showErrorMessage(@NonNull ChatError error) {
        // Errors from this fragment go to the controller with false; syncState passes true for its
        // connection error.
        chatController.showErrorMessage(error, false);
    }

    /**
     * Refreshes the list; history events may change the inline prechat case, so it is checked
     * again. When the child count equals the last visible position plus one, the top of the list
     * is on screen and more history is loaded. Example: 6 children and last visible 5 load
     * history.
     */
    private void onNewEvents(NewEventsData data) {
        ConversationAdapter adapter = Objects.requireNonNull((ConversationAdapter) list.getAdapter());
        adapter.showChatEvents(chatController.getChatEvents());
        if (data.historyEventsQuantity != 0) {
            syncInlinePrechat();
        }
        if (layoutManager.getChildCount() == layoutManager.findLastVisibleItemPosition() + 1) {
            if (chatController.isHasHistory()) {
                onLoadHistoryButtonClicked(null);
            }
        }
    }

    private void scrollToBottom() {
        // Posted so the scroll runs after the adapter change is laid out, then goes to the last
        // item.
        list.post(() -> {
            ConversationAdapter adapter = Objects.requireNonNull((ConversationAdapter) list.getAdapter());
            list.scrollToPosition(adapter.getItemCount() - 1);
        });
    }

    /**
     * Scrolls only when an insert ends just before the trailing non-ChatEvent items. Example: 20
     * items whose last 2 are not ChatEvent give 2; inserting 3 at position 15 ends at 18, which
     * equals 20 minus 2, so the list scrolls; an insert at the top does not.
     */
    private final RecyclerView.AdapterDataObserver bottomScroller =
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart,
                                                int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    ConversationAdapter adapter = (ConversationAdapter) list.getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    List<ConversationListItemWrapper> eventList = adapter.getCurrentList();

                    int deltaEndPosition = 0;
                    for (int visibleItemIndex = eventList.size() - 1;
                         visibleItemIndex >= 0
                                 && eventList.get(visibleItemIndex).type !=
                                 ConversationListItemWrapper.Type.ChatEvent;
                         visibleItemIndex--) {
                        deltaEndPosition++;
                    }

                    if (adapter.getItemCount() - deltaEndPosition == positionStart + itemCount) {
                        scrollToBottom();
                    }
                }
            };

    private void onRouteToOperatorClicked(View view) {
        if (chatController != null) {
            chatController.routeToOperator();
        }
    }

    /**
     * Returns without a showcase. The dialog is made once and reused, its rating reset to 0 before
     * each show; the listener is set on every call so a dialog restored after recreation reports
     * to this fragment.
     */
    public void showRateDialog() {
        if (chatController.getShowcase() == null) {
            return;
        }
        if (starRateDialog == null) {
            starRateDialog = StarRateDialog.get(
                    5,
                    0,
                    chatController.getShowcase().getRateText()
            );
        }
        if (!starRateDialog.isAdded() && !starRateDialog.isShowing()) {
            starRateDialog.setRating(0);
            starRateDialog.show(getParentFragmentManager(), STAR_DIALOG);
        }
        starRateDialog.setStarDialogListener(new StarRateDialog.StarDialogListener() {
            @Override
            public void onSelect(int stars) {
                onStarsSelect(stars);
            }

            @Override
            public void onCancel() {
                onStarsCancel();
            }
        });
    }

    /**
     * Made once for each fragment instance; later calls show the same dialog. Dismissing it also
     * dismisses the rating dialog.
     */
    public void showQuestionnaireDialog(
            Pair<List<ChatInitField>, ExtraInfo> advancedPrechatFields) {

        if (questionnaireDialog == null) {
            questionnaireDialog =
                    QuestionnaireDialog.Companion.newInstance(
                            chatController.getShowcaseId(),
                            chatController.getConversationId(),
                            config,
                            advancedPrechatFields
                    );
            questionnaireDialog.onDismissAction =
                    () -> {
                        if (starRateDialog != null) {
                            starRateDialog.dismiss();
                        }
                        return Unit.INSTANCE;
                    };
        }
        questionnaireDialog.show(
                getParentFragmentManager(),
                QUESTIONNAIRE_DIALOG
        );
    }

    /**
     * Acts on the dialog found in onCreate or made by showRateDialog; does nothing if neither
     * exists.
     */
    public void hideRatingDialog() {
        if (starRateDialog != null) {
            starRateDialog.dismiss();
        }
    }
}
