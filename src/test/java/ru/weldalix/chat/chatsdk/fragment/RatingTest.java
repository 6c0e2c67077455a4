package ru.weldalix.chat.chatsdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.Screen;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType;
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute;
import ru.weldalix.chat.chatsdk.ui.questionnaire.QuestionnaireAdapter;
import ru.weldalix.chat.chatsdk.ui.view.like.LikeButton;

/** Rating, the questionnaire and the chat's finish, on the chat screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * Text the star dialog must contain.
     */
    private static final String RATE_TEXT = "Оцените, пожалуйста, работу оператора";

    private final ChatHarness harness = new ChatHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    /** The shown dialog with this tag, or null. */
    private static Dialog dialog(ChatActivity activity, String tag) {
        // Dialogs live in the child fragment manager of the fragment in fragment_holder. A
        // fragment that is missing, is not a DialogFragment, has no dialog or is not showing gives
        // null.
        Fragment chat = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        Fragment found = chat.getChildFragmentManager().findFragmentByTag(tag);
        Dialog dialog = found instanceof DialogFragment ? ((DialogFragment) found).getDialog() : null;
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return String.join("\n", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Returns for a non-visible view before visiting its children, so nothing inside a hidden
        // or gone container is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, and the rest join in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private boolean serverLogged(String line) {
        return harness.server.log().stream().anyMatch(l -> l.contains(line));
    }

    /** Waits a moment, turning the main looper, for what must not happen. */
    private static void settle() {
        // Waits 500 ms of wall-clock time while pumpUntil turns the looper, giving anything
        // wrongly scheduled a chance to happen before a negative check.
        long end = System.currentTimeMillis() + 500;
        pumpUntil("a moment", () -> System.currentTimeMillis() > end);
    }

    /** Rates with stars in the rate request's dialog. */
    private void rate(ChatActivity activity, int stars) {
        pumpUntil("star dialog", () -> dialog(activity, "STAR_DIALOG") != null);
        Dialog stars5 = dialog(activity, "STAR_DIALOG");
        assertTrue(text(stars5), text(stars5).contains(RATE_TEXT));
        // stars runs from 1 to 5 and picks ids[stars - 1]. For 4 the fourth star is clicked, and
        // stars one to four must then all be liked.
        int[] ids = {R.id.nchat_star1, R.id.nchat_star2, R.id.nchat_star3, R.id.nchat_star4, R.id.nchat_star5};
        stars5.findViewById(ids[stars - 1]).performClick();
        pumpUntil("stars filled", () -> IntStream.range(0, stars).allMatch(i -> ((LikeButton) stars5.findViewById(ids[i])).isLiked()));
        stars5.findViewById(R.id.ok_button).performClick();
        // The server logs the count, for 4 RATE conv #1001: 4, after which the screen adds the
        // rating row.
        pumpUntil("rating at the server", () -> serverLogged("RATE conv #1001: " + stars));
        pumpUntil("rating row", () -> activity.findViewById(R.id.rating_layout) != null);
    }

    @Test
    public void aRatingReachesTheServerAndShowsItsRow() {
        ChatActivity activity = harness.openConversation("visitor-11");
        harness.server.command("rate");
        rate(activity, 4);

        pumpUntil("dialog closed", () -> dialog(activity, "STAR_DIALOG") == null);
        ViewGroup row = activity.findViewById(R.id.rating_layout);
        // Counts the liked buttons in the row, and with 4 stars given exactly 4 must be liked.
        int liked = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((LikeButton) row.getChildAt(i)).isLiked()) liked++;
        }
        assertEquals(4, liked);
        // After a rating the toolbar rating button is gone.
        assertEquals(View.GONE, activity.ratingButton().getVisibility());
    }

    @Test
    public void theToolbarButtonOffersARatingAndACancelledDialogSendsNothing() {
        ChatActivity activity = harness.openConversation("visitor-11");
        pumpUntil("rating button", () -> activity.ratingButton().getVisibility() == View.VISIBLE);
        // the button shows in DIALOG; the offer goes out once the conversation's info has loaded
        pumpUntil("conversation info", () -> ReflectionHelpers.getField(ChatClient.get().getChatController(), "conversation") != null);
        // Clicking asks the server to offer a rating, which arrives as the star dialog.
        activity.ratingButton().performClick();
        pumpUntil("offer at the server", () -> serverLogged("OFFER-RATE conv #1001"));
        pumpUntil("star dialog", () -> dialog(activity, "STAR_DIALOG") != null);

        // Cancelling closes the dialog, and after settling no RATE line may exist.
        dialog(activity, "STAR_DIALOG").findViewById(R.id.cancel_button).performClick();
        pumpUntil("dialog closed", () -> dialog(activity, "STAR_DIALOG") == null);
        settle();
        assertTrue(harness.server.log().toString(), harness.server.log().stream().noneMatch(l -> l.startsWith("RATE")));
    }

    @Test
    public void aQuestionnaireWithARequiredFieldLeftEmptyIsNotSentFilledItIs() {
        ChatActivity activity = harness.openConversation("visitor-11");
        // A rating comes before resolve, after which the server sends the questionnaire.
        harness.server.command("rate");
        rate(activity, 5);
        harness.server.command("resolve");
        pumpUntil("questionnaire", () -> dialog(activity, "QUESTIONNAIRE_DIALOG") != null);
        Dialog questionnaire = dialog(activity, "QUESTIONNAIRE_DIALOG");
        // The comment question is required, marked by the asterisk.
        assertTrue(text(questionnaire), text(questionnaire).contains("Комментарий *"));

        ((Spinner) questionnaire.findViewById(R.id.chat_attribute_select)).setSelection(1);
        // The spinner's choice at position 1 is given time to settle, and it is later sent as
        // Q_SOLVED=no.
        settle();
        questionnaire.findViewById(R.id.questionnaire_submit).performClick();
        // Submitting with the comment empty shows the required-field error, and no finish reaches
        // the server.
        pumpUntil("required field's error", () -> text(questionnaire).contains("Заполните это поле"));
        assertFalse(serverLogged("QUESTIONNAIRE-FINISH"));
        settle();

        ((EditText) questionnaire.findViewById(R.id.input)).setText("Всё хорошо");
        // With the comment filled, the submit shows the thanks text, and the finish line carries
        // both answers on one log line.
        questionnaire.findViewById(R.id.questionnaire_submit).performClick();
        pumpUntil("thanks", () -> text(questionnaire).contains("Спасибо за ответы!"));
        assertTrue(serverLogged("QUESTIONNAIRE-FINISH conv #1001"));
        assertTrue(harness.server.log().toString(), harness.server.log().stream()
                .anyMatch(l -> l.contains("Q_COMMENT=Всё хорошо") && l.contains("Q_SOLVED=no")));
    }

    @Test
    public void aTextRowBoundToAnotherQuestionShowsAndStoresOnlyThatQuestionsAnswer() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so the adapter's rows inflate under the chat theme.
        controller.get().setTheme(R.style.ChatUITheme);
        AppCompatActivity activity = controller.setup().get();
        ChatAttribute comment = new ChatAttribute("Q_COMMENT", "Комментарий");
        ChatAttribute wish = new ChatAttribute("Q_WISH", "Пожелания");
        comment.setType(ChatAttributeType.STRING);
        wish.setType(ChatAttributeType.STRING);
        QuestionnaireAdapter adapter = new QuestionnaireAdapter(activity);
        adapter.submitList(List.of(comment, wish));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // One holder bound to position 0 and then to position 1 imitates RecyclerView reusing a
        // row for another question.
        QuestionnaireAdapter.AttributeViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(row, 0);
        EditText input = row.itemView.findViewById(R.id.input);
        input.setText("Всё хорошо");
        adapter.onBindViewHolder(row, 1);
        // Rebinding empties the input instead of carrying the first answer over, and text typed
        // afterwards is stored only under the newly bound key.
        assertEquals("", input.getText().toString());
        input.setText("Быстрее");
        // Each key keeps its own answer: Q_COMMENT holds what was typed before the rebind and
        // Q_WISH what came after.
        assertEquals(Map.of("Q_COMMENT", "Всё хорошо", "Q_WISH", "Быстрее"), adapter.getCurrentAnswers());
    }

    @Test
    public void aQuestionnaireTheServerRefusesStillFinishesTheChat() {
        ChatActivity activity = harness.openConversation("visitor-11");
        harness.server.command("rate");
        rate(activity, 5);
        harness.server.command("typing");
        // The operator typing indicator is shown first so that its hiding at the finish can be
        // seen.
        pumpUntil("operator typing", () -> activity.getOperatorIsTypingTextView().isShown());
        harness.server.command("fail 503 questionary");
        harness.server.command("resolve");
        pumpUntil("questionnaire refused", () -> serverLogged("REFUSED GET"));
        // The chat still finishes and hides typing, and no questionnaire dialog is shown.
        pumpUntil("typing hidden at the finish", () -> !activity.getOperatorIsTypingTextView().isShown());
        assertTrue(dialog(activity, "QUESTIONNAIRE_DIALOG") == null);
    }

    @Test
    public void resolveThenANewMessageOpensANewConversation() {
        ChatActivity activity = harness.openConversation("visitor-11");
        harness.server.command("resolve");
        // Resolve ends conversation #1001 and puts a finished row on screen.
        pumpUntil("resolve row", () -> Screen.text(activity).contains("Диалог завершён"));

        ((EditText) activity.findViewById(R.id.input_text)).setText("One more question");
        activity.findViewById(R.id.send).performClick();
        // A message sent after resolve starts conversation #1002 and is sent into it.
        pumpUntil("new conversation", () -> serverLogged("START conversation #1002"));
        pumpUntil("message shown", () -> Screen.text(activity).contains("One more question"));
        assertTrue(serverLogged("MESSAGE conv #1002"));
    }
}
