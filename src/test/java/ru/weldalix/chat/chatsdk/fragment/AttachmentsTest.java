/*
 * Drives the conversation screen's attachment flows from end to end under Robolectric. The flows
 * are: a picked document that uploads and is sent, an oversized file that is refused, an empty
 * photo file removed after a cancelled camera, an operator's file downloaded and opened, and the
 * image viewer's loading and Picasso thread lifetime. Each test opens a conversation through the
 * ChatHarness, steers the harness's server with console commands, reads that server's log, and
 * waits with pumpUntil for each screen state. The @Before step creates PicassoProvider and empties
 * FileProvider's static cache before any screen opens, and the @After step closes the harness.
 */
package ru.weldalix.chat.chatsdk.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weldalix.chat.chatsdk.ChatHarness.pumpUntil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import ru.weldalix.chat.chatsdk.ChatClient;
import ru.weldalix.chat.chatsdk.ChatHarness;
import ru.weldalix.chat.chatsdk.R;
import ru.weldalix.chat.chatsdk.Screen;
import ru.weldalix.chat.chatsdk.activity.ChatActivity;
import ru.weldalix.chat.chatsdk.activity.ImageViewerActivity;

/** Attachments and the image viewer through the conversation screen against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own harness, which
     * tearDown closes.
     */
    private final ChatHarness harness = new ChatHarness();

    /**
     * As a device at the app's start: the manifest's providers are created (Robolectric makes them
     * only when first asked), and FileProvider, which keeps each authority's roots in a static map,
     * learns this test's directories.
     */
    @Before
    public void startProviders() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // sCache is private and static, so it is reached by reflection; emptying it drops roots
        // remembered from an earlier test, and the next getUriForFile reads this test's paths
        // afresh.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /** The attach button, the menu's document item, and the picker answering with the file. */
    private static void pickDocument(ChatActivity activity, File file) {
        // The helper needs an open conversation whose attach button can show the menu; the
        // picker's answer is delivered by hand at the end.
        activity.findViewById(R.id.attach).performClick();
        pumpUntil("menu", () -> Screen.text(activity).contains(activity.getString(R.string.nchat_menu_document)));
        // The permission is granted before the document item is tapped, and the next started
        // activity is then expected to be the picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.nchat_item_chat_menu_document).performClick();
        // Robolectric records the intent started for a result instead of launching anything, and
        // that intent is reused when the result is delivered.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if the file lies under none of that provider's roots.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        // The provider's own stream is a ParcelFileDescriptor's, whose close Robolectric can't do on
        // this JDK without --add-opens java.base/java.io; the same file is read through a plain stream.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // A Supplier cannot throw checked exceptions, so a vanished file surfaces as an
                // unchecked failure when the screen reads the stream.
                throw new IllegalStateException(e);
            }
        });
        // RESULT_OK with the content URI as data is what a picker returns, and the screen then
        // reads the stream registered above.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64x48 RGB image is encoded as PNG in memory, giving real image bytes without a
        // file on disk.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static File write(File dir, String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        // Files.write creates the file, or truncates it if it already exists.
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The first line of the server console holding the text, waited for while the screen runs. */
    private String serverLine(String text) {
        // The first pass turns the loopers until some log line holds the text, so get() on the
        // second pass cannot come up empty.
        pumpUntil("server: " + text, () -> harness.server.log().stream().anyMatch(line -> line.contains(text)));
        return harness.server.log().stream().filter(line -> line.contains(text)).findFirst().get();
    }

    /** The shown view with this id inside the conversation list's last row that has one. */
    private static View lastInList(ChatActivity activity, int id) {
        ViewGroup list = activity.findViewById(R.id.list);
        // The loop walks from the bottom child upward, so the newest laid-out row with the view
        // shown wins; a row that has the id but hides it is skipped.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void aPickedImageUploadsAndIsSentAsAnAttachment() throws Exception {
        ChatActivity activity = harness.openConversation("visitor-8");
        byte[] bytes = png();
        pickDocument(activity, write(activity.getCacheDir(), "receipt.png", bytes));

        // The upload view is expected to show while the file is pending and to be GONE once the
        // message is sent.
        View upload = activity.findViewById(R.id.file_upload_view);
        pumpUntil("file upload view", () -> upload.getVisibility() == View.VISIBLE);
        assertTrue(Screen.text(activity), Screen.text(activity).contains("receipt.png"));
        assertTrue(activity.findViewById(R.id.attachment_thumb).isShown());

        ((EditText) activity.findViewById(R.id.input_text)).setText("Акт сверки за март");
        activity.findViewById(R.id.send).performClick();
        String sent = serverLine("ATTACH");
        // The server logs the text, the uploaded file's id and its name; group 1 is the numeric
        // id, so "[file #5 receipt.png" gives "5".
        Matcher id = Pattern.compile("ATTACH: Акт сверки за март \\[file #(\\d+) receipt.png").matcher(sent);
        assertTrue(sent, id.find());
        // The download URL below is built from the client's conversation id and the logged file
        // id.
        long conversation = ChatClient.get().getChatController().getConversationId();
        // Reading the file back from the server checks that the exact bytes arrived.
        try (InputStream in = new URL(harness.server.apiHost() + "/visitor/resource/online/dialog/1/"
                + conversation + "/file/" + id.group(1)).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        pumpUntil("upload view hidden", () -> upload.getVisibility() == View.GONE);
        // After sending, the image is expected as an attachment row at the list's end.
        pumpUntil("image row", () -> lastInList(activity, R.id.message_attachment_image) != null);
    }

    @Test
    public void aPhotoCancelledAfterTheScreenWasRecreatedDeletesItsEmptyFile() {
        // as on a device, the public folders are in the external storage's root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ChatActivity activity = harness.openConversation("visitor-8");
        activity.findViewById(R.id.attach).performClick();
        pumpUntil("menu", () -> Screen.text(activity).contains(activity.getString(R.string.nchat_menu_photo)));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.nchat_item_chat_menu_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent's EXTRA_OUTPUT names the photo's destination; its path after
        // "/external/" is resolved under external storage to find the file on disk.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        // The file exists before the camera returns anything, so a cancel leaves an empty file
        // behind.
        assertTrue(shot.exists());

        // the system recreates the chat while the camera app is in front
        harness.screen.recreate();
        // The cancel is dispatched to the recreated activity's registry under the first screen's
        // request code, so the test passes only if the new screen still removes that file.
        harness.screen.get().getActivityResultRegistry().dispatchResult(camera.requestCode, Activity.RESULT_CANCELED, null);
        pumpUntil("empty file deleted", () -> !shot.exists());
    }

    @Test
    public void aFileOverTheMaximumSizeIsRefused() throws Exception {
        ChatActivity activity = harness.openConversation("visitor-8");
        File big = new File(activity.getCacheDir(), "backup.zip");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength makes the file one byte longer than 10485760 bytes without writing any
            // contents.
            file.setLength(10485760 + 1);
        }
        pickDocument(activity, big);

        // Only the start of the message is matched, and no upload view may appear for the refused
        // file.
        pumpUntil("size message", () -> Screen.text(activity).contains("Файл больше допустимого размера (10"));
        assertEquals(View.GONE, activity.findViewById(R.id.file_upload_view).getVisibility());
    }

    @Test
    public void anOperatorFileIsDownloadedAndOpened() throws Exception {
        ChatActivity activity = harness.openConversation("visitor-8");
        // The file lives in a temporary directory, and its path goes to the server in the console
        // command.
        File dir = Files.createTempDirectory("operator").toFile();
        byte[] bytes = "Tariff plan, 2 pages".getBytes();
        // The command names the file's path and, after the bar, the text sent with it.
        harness.server.command("file " + write(dir, "tariffs.pdf", bytes) + " | Our tariffs");
        pumpUntil("file row", () -> Screen.text(activity).contains("tariffs.pdf"));

        lastInList(activity, R.id.message_file_download).performClick();
        pumpUntil("downloaded", () -> Screen.text(activity).contains(activity.getString(R.string.nchat_file_downloaded)));
        // The file is expected in the app-specific external Downloads folder under its own name.
        File landed = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tariffs.pdf");
        assertArrayEquals(bytes, Files.readAllBytes(landed.toPath()));

        lastInList(activity, R.id.message_file_open).performClick();
        // The open tap starts an activity recorded on the application, expected as ACTION_VIEW
        // with the PDF type.
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void aDownloadTheServerRefusesShowsTheErrorAndATapTriesAgain() throws Exception {
        ChatActivity activity = harness.openConversation("visitor-8");
        File dir = Files.createTempDirectory("operator").toFile();
        harness.server.command("file " + write(dir, "contract.pdf", "Contract".getBytes()));
        pumpUntil("file row", () -> Screen.text(activity).contains("contract.pdf"));

        // "fail 503" makes the server refuse requests until "fail off", so the first tap must show
        // the error and the second must succeed from the same row.
        harness.server.command("fail 503");
        lastInList(activity, R.id.message_file_download).performClick();
        pumpUntil("download error", () -> Screen.text(activity).contains(activity.getString(R.string.nchat_file_error)));
        harness.server.command("fail off");
        lastInList(activity, R.id.message_file_download).performClick();
        pumpUntil("downloaded", () -> Screen.text(activity).contains(activity.getString(R.string.nchat_file_downloaded)));
    }

    /** Opens visitor-8's conversation and has the operator send an image, shown as its row. */
    private ChatActivity openWithOperatorImage() throws Exception {
        ChatActivity activity = harness.openConversation("visitor-8");
        File dir = Files.createTempDirectory("operator").toFile();
        // The operator's file is a PNG, so it shows as an image row, not as a file row.
        harness.server.command("file " + write(dir, "scheme.png", png()));
        pumpUntil("image row", () -> lastInList(activity, R.id.message_attachment_image) != null);
        return activity;
    }

    @Test
    public void tappingAnOperatorImageOpensTheViewerWhichLoadsIt() throws Exception {
        ChatActivity activity = openWithOperatorImage();

        lastInList(activity, R.id.message_attachment_image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the viewer is built from it by hand;
        // setup() takes it through create, start and resume.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        View decor = viewer.getWindow().getDecorView();
        // The bitmap matches the decor's size, and drawing into it is what makes the image view
        // load.
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        pumpUntil("image shown", () -> {
            // Picasso's dispatcher batches on the looper clock, and the image view loads its tiles
            // when it is drawn, as the device's frames do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(screen);
            // The wait also ends once the error view shows, so a failed load fails the assertions
            // below rather than timing out.
            return !viewer.findViewById(R.id.preview_image).isShown() || viewer.findViewById(R.id.error_view).isShown();
        });
        assertTrue(viewer.findViewById(R.id.image).isShown());
        assertEquals(View.GONE, viewer.findViewById(R.id.error_view).getVisibility());
    }

    private static long picassoThreads() {
        // Live threads are counted by the name Picasso gives its dispatcher thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void theViewerKeepsOnePicassoThroughItsReloadsAndEndsItWhenClosed() throws Exception {
        ChatActivity activity = openWithOperatorImage();
        // While the server fails, every load in the viewer ends in the error view, so reload can
        // be pressed again and again.
        harness.server.command("fail 503");
        // The baseline is taken before the viewer opens, since other Picasso threads may already
        // be running.
        long before = picassoThreads();

        lastInList(activity, R.id.message_attachment_image).performClick();
        ActivityController<ImageViewerActivity> viewer =
                Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        View error = viewer.get().findViewById(R.id.error_view);
        // Two rounds: each waits for the error view to show, then taps reload.
        for (int i = 0; i < 2; i++) {
            pumpUntil("error view", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return error.isShown();
            });
            viewer.get().findViewById(R.id.reload_image).performClick();
        }
        // Exactly one more dispatcher thread after both reloads means the viewer reused one
        // Picasso rather than building one for each reload.
        assertEquals(before + 1, picassoThreads());
        // Ending the viewer's lifecycle must shut its Picasso down, bringing the count back to the
        // baseline.
        viewer.pause().stop().destroy();
        pumpUntil("Picasso's threads ended", () -> picassoThreads() == before);
    }
}
