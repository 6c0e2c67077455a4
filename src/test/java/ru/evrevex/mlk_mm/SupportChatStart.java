package ru.evrevex.mlk_mm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier;
import ru.weldalix.chat.chatsdk.ui.internal.ChatAttributeWrapperView;

/**
 * The start: runs the app under Robolectric, the Android host here, and plays the Flutter side and
 * the user's fingers; the app's own classes do the rest. It delivers a method call on the support
 * chat channel as the Dart side would, opens the ChatActivity that MainActivity started, prints the
 * screen, sends a message (through the prechat form's question when the form is shown, else
 * through the input), prints the screen again and saves a PNG of it.
 * Settings (system properties): method (default OpenWeldalix), MLK_LOGIN, MLK_CONTRACT, MLK_FIO,
 * MLK_PHONE, MLK_EMAIL, PUSH_ID, message, prechat.KEY (a prechat field's value; the main question
 * takes the message), wait (seconds to wait for replies, default 5), png (default
 * target/support-chat.png). The chat server stand-in must be running (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportChatStart {
    private static final String CHANNEL = "ru.evrevex.mlk_mm/support_chat";

    public static void main(String[] args) {
        // the VM name an Android device gives (Retrofit then calls back on the main looper)
        System.setProperty("java.vm.name", "Dalvik");
        // These properties are set only when the class runs through main. Running it directly
        // under a JUnit runner skips them.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        org.junit.runner.Result result = new JUnitCore().run(SupportChatStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 1 on any failure, after every failure's trace has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // LinkedHashMap keeps the listed key order. An unset property goes in as a null value, not
        // as a missing key.
        Map<String, String> arguments = new LinkedHashMap<>();
        for (String key : Arrays.asList("MLK_LOGIN", "MLK_CONTRACT", "MLK_FIO", "MLK_PHONE", "MLK_EMAIL", "PUSH_ID")) {
            arguments.put(key, System.getProperty(key));
        }
        main.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL,
                new MethodCall(System.getProperty("method", "OpenWeldalix"), arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println("channel answer: success " + result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println("channel answer: error " + code + " " + message);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println("channel answer: not implemented");
                    }
                });
        Intent intent = shadowOf(main).getNextStartedActivity();
        // If the call started no activity, the run ends here: nothing is printed and no PNG is
        // saved.
        if (intent == null) {
            return;
        }
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Waits up to 10 seconds for either the prechat submit button or the message input. On
        // timeout it goes on and prints whatever is shown.
        turn(chat, 10_000, () -> shown(chat, R.id.submit_prechat) || shown(chat, R.id.input_text));
        print(chat);

        String message = System.getProperty("message");
        if (message != null) {
            // The form takes precedence over the input, because the form's main question carries
            // the message.
            if (shown(chat, R.id.submit_prechat)) {
                fillPrechat(chat.getWindow().getDecorView(), message);
                chat.findViewById(R.id.submit_prechat).performClick();
                turn(chat, 10_000, () -> shown(chat, R.id.input_text));
            } else if (shown(chat, R.id.input_text)) {
                ((TextView) chat.findViewById(R.id.input_text)).setText(message);
                chat.findViewById(R.id.send).performClick();
            }
            // The condition is never true, so this always turns the looper for the whole wait (5
            // seconds by default) to collect replies.
            turn(chat, Integer.getInteger("wait", 5) * 1000L, () -> false);
            print(chat);
        }
        savePng(chat);
    }

    private static boolean shown(ChatActivity chat, int id) {
        View view = chat.findViewById(id);
        return view != null && view.isShown();
    }

    /** Turns the main looper while the chat talks to the server, until the condition or the time. */
    private static void turn(ChatActivity chat, long millis, java.util.function.BooleanSupplier until)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each idle. The idle after the loop runs work queued
        // during the last sleep, even on timeout.
        while (System.currentTimeMillis() < end && !until.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fillPrechat(View view, String message) {
        if (view instanceof ChatAttributeWrapperView) {
            ChatAttributeWrapperView field = (ChatAttributeWrapperView) view;
            // "#main" is the main question and takes the message. Any other field reads
            // prechat.KEY. A field with no value or no input view is left as it is.
            String value = "#main".equals(field.getAttributeKey())
                    ? message : System.getProperty("prechat." + field.getAttributeKey());
            View input = field.getInputView();
            if (value == null || input == null) {
                return;
            }
            if (input instanceof Spinner) {
                Spinner spinner = (Spinner) input;
                // There is no break, so the last item matching by key or title is selected. No
                // match leaves the selection unchanged. Every item is assumed to be a
                // ChatAttributeClassifier.
                for (int i = 0; i < spinner.getCount(); i++) {
                    ChatAttributeClassifier item = (ChatAttributeClassifier) spinner.getItemAtPosition(i);
                    if (value.equals(item.getKey()) || value.equals(item.getTitle())) {
                        spinner.setSelection(i);
                    }
                }
            } else if (input instanceof TextView) {
                ((TextView) input).setText(value);
            }
        } else if (view instanceof ViewGroup) {
            // Only plain groups are searched. A wrapper's own children are never visited.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fillPrechat(((ViewGroup) view).getChildAt(i), message);
            }
        }
        // This runs after every view visited, so listeners fired by setSelection or setText act
        // before the next field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(ChatActivity chat) {
        System.out.println("----- screen -----");
        for (String text : ru.weldalix.chat.chatsdk.Screen.texts(chat)) {
            System.out.println(text);
        }
        System.out.println("------------------");
    }

    private static void savePng(ChatActivity chat) throws Exception {
        View root = chat.getWindow().getDecorView();
        // The size comes from the laid-out decor view. A zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile makes getParentFile non-null even for a bare file name, and mkdirs
        // creates a missing target directory.
        File file = new File(System.getProperty("png", "target/support-chat.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }
}
