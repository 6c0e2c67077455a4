package ru.weldalix.chat.chatsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.Screen;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;
import ru.weldalix.chat.chatsdk.chatapi.model.AuthData;
import ru.weldalix.chat.chatsdk.controller.PrechatController;
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute;
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView;
import ru.weldalix.chat.chatsdk.ui.internal.ChatAttributeWrapperView;
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectView;

/** The chat opened as the app opens it, up to the prechat form and the conversation it starts. */
@RunWith(RobolectricTestRunner.class)
public class PrechatFragmentTest {
    private final ChatHarness harness = new ChatHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    /** Turns the main looper, its clock running 100 ms a turn, until the condition holds. */
    static void pump(String what, BooleanSupplier condition) {
        // Each poll first advances the main looper clock by 100 ms, so work posted with a delay
        // keeps firing while pumpUntil waits. The condition is checked only after that step.
        pumpUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static ChatAttributeWrapperView field(ChatActivity activity, String key) {
        // Walks the form's wrappers in their order and returns the first with an equal key.
        AttributesView form = activity.findViewById(R.id.attributes_view);
        for (ChatAttributeWrapperView wrapper : form.getAttributeWrapperViews()) {
            if (key.equals(wrapper.getAttributeKey())) {
                return wrapper;
            }
        }
        // A missing key fails the test with the key in the message instead of a later null
        // dereference.
        throw new AssertionError("no field " + key);
    }

    static String error(ChatActivity activity, String key) {
        View wrapper = field(activity, key);
        // Null means no error is shown, because the text is read only while the error wrapper is
        // VISIBLE. A hidden wrapper that still holds old text therefore also gives null.
        return wrapper.findViewById(R.id.error_wrapper).getVisibility() == View.VISIBLE
                ? ((android.widget.TextView) wrapper.findViewById(R.id.error_text)).getText().toString() : null;
    }

    /** Opens showcase 1's form, asks the question (the topic keeps the spinner's first choice) and waits for the conversation. */
    static ChatActivity openConversation(ChatHarness harness, String visitor, String question) {
        // The form counts as ready once the attributes view exists and the main question's label
        // is on screen.
        ChatActivity activity = harness.open(visitor, 1);
        pump("prechat form", () -> activity.findViewById(R.id.attributes_view) != null
                && Screen.text(activity).contains("Ваш вопрос"));
        ((EditText) field(activity, "#main").getInputView()).setText(question);
        // The conversation is ready when the input view is shown and the submitted question
        // appears on screen.
        activity.findViewById(R.id.submit_prechat).performClick();
        pump("conversation", () -> activity.findViewById(R.id.input_view) != null
                && activity.findViewById(R.id.input_view).isShown() && Screen.text(activity).contains(question));
        return activity;
    }

    @Test
    public void theServersFieldsShowInOrderWithTheMainQuestionLast() {
        ChatActivity activity = harness.open("visitor-1", 1);
        pump("prechat form", () -> activity.findViewById(R.id.attributes_view) != null
                && Screen.text(activity).contains("Ваш вопрос"));

        String log = String.join("\n", harness.server.log());
        // The visitor must be authorized before the welcome data is requested, which is checked by
        // comparing where both lines sit in the joined log.
        assertTrue(log, log.indexOf("AUTHORIZE visitor #101 crmId=visitor-1") < log.indexOf("WELCOME visitor #101"));
        List<String> keys = new ArrayList<>();
        for (ChatAttributeWrapperView wrapper : ((AttributesView) activity.findViewById(R.id.attributes_view)).getAttributeWrapperViews()) {
            keys.add(wrapper.getAttributeKey());
        }
        // The wrappers follow the server's field order, with the main question key #main at the
        // end.
        assertEquals(List.of("MLK_FIO", "MLK_EMAIL", "MLK_PHONE", "MLK_CONTRACT", "TOPIC", "CONTACT_WAYS", "#main"), keys);
        // Email and phone fields get matching keyboard input types, and the main question's input
        // must carry the multi-line flag, tested as a bit.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) field(activity, "MLK_EMAIL").getInputView()).getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) field(activity, "MLK_PHONE").getInputView()).getInputType());
        assertTrue(field(activity, "TOPIC").getInputView() instanceof Spinner);
        assertTrue(field(activity, "CONTACT_WAYS").findViewById(R.id.multiselect_view) instanceof MultiSelectView);
        assertTrue((((EditText) field(activity, "#main").getInputView()).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        String screen = Screen.text(activity);
        // Required fields show an asterisk after their label, and the main question's hint is also
        // on screen.
        assertTrue(screen, screen.contains("Здравствуйте! Задайте ваш вопрос") && screen.contains("Тема обращения *")
                && screen.contains("Ваш вопрос *") && screen.contains("Опишите ваш вопрос"));
    }

    @Test
    public void emptyRequiredFieldsAreMarkedAndNotSentThenAValidFormOpensTheConversation() {
        ChatActivity activity = harness.open("visitor-2", 1);
        pump("prechat form", () -> activity.findViewById(R.id.attributes_view) != null
                && Screen.text(activity).contains("Ваш вопрос"));
        // the spinner picked its first topic; the form's controller is told the topic was cleared
        PrechatController prechat = ChatClient.get().getChatController().getPrechatController();
        // Clears TOPIC in the controller so the submit sees it empty even though the spinner still
        // shows a choice.
        for (ChatAttribute attribute : prechat.getCurrentFields()) {
            if (attribute.getKey().equals("TOPIC")) prechat.setAttributeValue(attribute, "");
        }
        activity.findViewById(R.id.submit_prechat).performClick();
        // Both errors must appear before checking, and the optional email field must stay without
        // an error.
        pump("field errors", () -> error(activity, "#main") != null && error(activity, "TOPIC") != null);
        assertEquals("Введите ваш вопрос", error(activity, "#main"));
        assertEquals("Заполните это поле", error(activity, "TOPIC"));
        assertEquals(null, error(activity, "MLK_EMAIL"));
        // No START line means the invalid form was never sent.
        assertTrue(harness.server.log().toString(), harness.server.log().stream().noneMatch(l -> l.startsWith("START conversation")));

        ((Spinner) field(activity, "TOPIC").getInputView()).setSelection(2);
        // After the spinner is set to position 2, which the final START line expects as TOPIC=tv,
        // the multiselect opens a list popup. The wait needs its three options laid out before one
        // is clicked.
        field(activity, "CONTACT_WAYS").findViewById(R.id.multiselect_view).performClick();
        pump("contact ways", () -> shadowOf(activity.getApplication()).getLatestListPopupWindow() != null
                && shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView().getChildCount() == 3);
        android.widget.ListView ways = shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView();
        // Clicks the second option, position and id 1, which the controller stores as phone and
        // the field displays as its label.
        ways.performItemClick(ways.getChildAt(1), 1, 1);
        ChatAttribute contactWays = prechat.getCurrentFields().stream().filter(a -> a.getKey().equals("CONTACT_WAYS")).findFirst().get();
        // Both the stored value and the shown text must update before the question is typed and
        // the form is submitted.
        pump("contact way chosen", () -> "phone".equals(prechat.getValueObject(contactWays))
                && "Телефон".equals(((EditText) field(activity, "CONTACT_WAYS").findViewById(R.id.multiselect_view)).getText().toString()));
        ((EditText) field(activity, "#main").getInputView()).setText("Where is my order?");
        activity.findViewById(R.id.submit_prechat).performClick();
        pump("conversation", () -> activity.findViewById(R.id.input_view) != null
                && Screen.text(activity).contains("Where is my order?"));
        // The form's topic label is gone once the conversation replaces the form.
        assertFalse(Screen.text(activity).contains("Тема обращения"));
        String start = harness.server.log().stream().filter(l -> l.startsWith("START conversation")).findFirst().get();
        // The START line carries the chosen values: TOPIC=tv from position 2 and
        // CONTACT_WAYS=phone from the second option.
        assertTrue(start, start.contains("TOPIC=tv") && start.contains("CONTACT_WAYS=phone"));
    }

    @Test
    public void aMessageFromTheAppWhenTheFormFailedToLoadStillGoesToTheServer() {
        harness.server.command("fail 503 welcome/1/data");
        harness.open("visitor-p2", 1);
        // The message is sent through the controller, as the host app would, with no form filled,
        // and it must still lead to a START at the server.
        ChatClient.get().getChatController().sendMessage("Where is my order?", "outer-1");
        pump("the message at the server", () -> harness.server.log().stream().anyMatch(line -> line.contains("START")));
    }

    @Test
    public void eachOfTwoMultiSelectFieldsSendsItsChoice() {
        // Showcase 3 has two multiselect fields, CONTACT_WAYS and CONTACT_TIMES, and the loop
        // handles each the same way.
        ChatActivity activity = harness.open("visitor-6", 3);
        pump("prechat form", () -> activity.findViewById(R.id.attributes_view) != null
                && Screen.text(activity).contains("Ваш вопрос"));
        for (String key : List.of("CONTACT_WAYS", "CONTACT_TIMES")) {
            field(activity, key).findViewById(R.id.multiselect_view).performClick();
            // Waits for more than one option in the latest popup, then picks the second.
            pump(key, () -> shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView().getChildCount() > 1);
            android.widget.ListView list = shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView();
            list.performItemClick(list.getChildAt(1), 1, 1);
            // Closes this field's popup before the next field opens its own, so on the next pass
            // the latest popup belongs to the next field.
            shadowOf(activity.getApplication()).getLatestListPopupWindow().dismiss();
            // Non-empty field text shows the choice was taken.
            pump("the choice shown", () -> ((EditText) field(activity, key).findViewById(R.id.multiselect_view)).length() > 0);
        }
        ((EditText) field(activity, "#main").getInputView()).setText("Call me");
        activity.findViewById(R.id.submit_prechat).performClick();
        pump("conversation", () -> harness.server.log().stream().anyMatch(l -> l.startsWith("START conversation")));
        String start = harness.server.log().stream().filter(l -> l.startsWith("START conversation")).findFirst().get();
        // The second options map to phone and evening here, and both must reach the START line.
        assertTrue(start, start.contains("CONTACT_WAYS=phone") && start.contains("CONTACT_TIMES=evening"));
    }

    @Test
    public void aValueTypedOverTheServersDefaultStaysWhenTheFormIsBuiltAgain() {
        // A plain host activity starts the chat through ChatActivity.start, and the intent it
        // fires is captured to build the chat screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AuthData auth = new AuthData("visitor-5");
        // Prefilled auth data gives MLK_FIO a default of Ivanov, which the form shows.
        auth.put("MLK_FIO", "Ivanov");
        ChatActivity.start(host, auth, harness.config(), "token", "push-1");
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        pump("prechat form", () -> Screen.text(screen.get()).contains("Ivanov"));
        ((EditText) field(screen.get(), "MLK_FIO").getInputView()).setText("Petrov");

        // Recreating the activity rebuilds the form, and the typed Petrov must survive over the
        // default Ivanov both in the view and in the controller.
        screen.recreate();
        pump("the form again", () -> screen.get().findViewById(R.id.attributes_view) != null
                && Screen.text(screen.get()).contains("Ваш вопрос"));
        assertEquals("Petrov", ((EditText) field(screen.get(), "MLK_FIO").getInputView()).getText().toString());
        PrechatController prechat = ChatClient.get().getChatController().getPrechatController();
        // The controller's first current field is expected to hold the typed value.
        assertEquals("Petrov", prechat.getValueObject(prechat.getCurrentFields().get(0)));
    }

    @Test
    public void anOfflineShowcaseWithOneFieldOpensTheConversationWithItsWelcomeAndOfflineTexts() {
        harness.server.command("offline 2");
        ChatActivity activity = harness.open("visitor-3", 2);
        // With one field the showcase skips the form, so the conversation input appears together
        // with the offline text.
        pump("conversation", () -> activity.findViewById(R.id.input_view) != null
                && Screen.text(activity).contains("Сейчас операторов нет в сети."));
        assertTrue(Screen.text(activity).contains("Здравствуйте! Напишите нам, мы на связи."));

        ((EditText) activity.findViewById(R.id.input_text)).setText("Hello");
        activity.findViewById(R.id.send).performClick();
        // The typed message must reach the server, and a START for showcase 2 must open
        // conversation #1001 for visitor #101.
        pump("message", () -> harness.server.log().stream().anyMatch(l -> l.contains("TEXT: Hello")));
        assertTrue(harness.server.log().stream().anyMatch(l -> l.startsWith("START conversation #1001 visitor #101 showcase 2")));
    }

    @Test
    public void aBlockedShowcaseShowsItsBlockedTextAndUnblockingClearsIt() {
        ChatActivity activity = harness.open("visitor-4", 1);
        pump("prechat form", () -> activity.findViewById(R.id.attributes_view) != null
                && Screen.text(activity).contains("Ваш вопрос"));

        // Blocking showcase 1 while its form is open shows the blocked text and hides the prechat
        // view, and unblocking reverses both.
        harness.server.command("block 1 Ведутся технические работы");
        pump("blocked", () -> Screen.text(activity).contains("Ведутся технические работы"));
        assertFalse(activity.findViewById(R.id.prechat_view).isShown());

        harness.server.command("unblock 1");
        pump("unblocked", () -> activity.findViewById(R.id.prechat_view).isShown());
        assertFalse(Screen.text(activity).contains("Ведутся технические работы"));
    }
}
