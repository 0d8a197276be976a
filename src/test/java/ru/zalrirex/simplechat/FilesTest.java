/*
 * Drives the page's file input through MainActivity's WebChromeClient and records what the page's
 * ValueCallback receives. A file shared into the app answers the next chooser with no picker at
 * all. Other requests open the document picker, the photo picker or the camera, and a cancelled
 * pick answers null. Each answer is appended to answers, so the list index gives the order in
 * which the page was answered.
 */
package ru.zalrirex.simplechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Both URIs are compared only as identities and are never opened.
     */
    private static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");
    private static final Uri DOCUMENT = Uri.parse("content://com.android.providers.downloads.documents/document/2");
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * Records every answer; a cancelled pick shows up as a null entry.
     */
    private final ValueCallback<Uri[]> page = answers::add;
    private MainActivity activity;

    @After
    public void close() {
        App.close();
    }

    /**
     * Always asks for multiple files. createIntent returns null, so any picker intent seen comes
     * from the activity itself.
     */
    private static FileChooserParams params(boolean capture, String... types) {
        return new FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            @Override
            public String[] getAcceptTypes() {
                return types;
            }

            @Override
            public boolean isCaptureEnabled() {
                return capture;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /** The page opens a file input; returns what the activity started for it, if anything. */
    private IntentForResult choose(FileChooserParams params) {
        WebChromeClient chrome = shadowOf(App.page(activity)).getWebChromeClient();
        // Returning true means the activity has taken the request and owes the callback an answer.
        assertTrue(chrome.onShowFileChooser(App.page(activity), page, params));
        // null when nothing was started, as when a pending share answers directly.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Intent share(String text, Uri file) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_STREAM, file);
    }

    @Test
    public void sharedFilesAnswerTheNextChooserUnlessDiscarded() throws Exception {
        activity = App.launch(share("Смотри", PHOTO));
        App.loaded(activity);
        // The script calls window.__simpleChatNativeShare with a JSON string of the shared text
        // and file count and yields true, or yields false when the page has no such function.
        String announce = "window.__simpleChatNativeShare?(window.__simpleChatNativeShare("
                + "\"{\\\"text\\\":\\\"Смотри\\\",\\\"file_count\\\":1}\"),true):false";
        assertTrue(App.scripts().contains(announce));
        // Feeds "true" as the script's result, as if the page accepted the share.
        PageScripts.CALLBACKS.get(announce).onReceiveValue("true");
        // No picker is started, because the shared photo answers this chooser.
        assertNull(choose(params(false, "*/*")));
        assertArrayEquals(new Uri[] {PHOTO}, answers.get(0));

        // A second share arrives and is then discarded, so the next chooser falls back to the
        // document picker.
        activity.onNewIntent(share("", DOCUMENT));
        ((NativeAppBridge) App.bridge(activity, "SimpleChatNativeApp"))
                .discardIncomingShare();
        App.idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, choose(params(false, "*/*")).intent.getAction());
    }

    @Test
    public void pickedDocumentsAndImagesReachThePageAndACancelAnswersNull() throws Exception {
        activity = App.launch();
        // Non-image types lead to ACTION_OPEN_DOCUMENT.
        IntentForResult picker = choose(params(false, "application/pdf", "text/plain"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Intent picked = new Intent().setData(DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The clip item and the data URI are both returned, clip items first, which gives the
        // order {PHOTO, DOCUMENT}.
        picked.setClipData(ClipData.newRawUri("", PHOTO));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {PHOTO, DOCUMENT}, answers.get(0));

        // A list of image-only types leads to the system photo picker instead.
        IntentForResult gallery = choose(params(false, "image/png", "image/jpeg"));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, gallery.intent.getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        // A cancel still answers the page, with null as the second entry.
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void cameraPhotoReachesThePageThroughFileProvider() throws Exception {
        activity = App.launch();
        choose(params(true, "image/*"));
        // Capture asks for the camera permission first; 7024 is the camera request code, as in
        // MediaTest.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        App.answer(activity, 7024, true, Manifest.permission.CAMERA);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to this FileProvider URI under the camera path, not into its result
        // intent.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://ru.zalrirex.simplechat.files/camera/simplechat-camera-"));

        File photo = App.field(activity, "pendingCameraFile");
        // Two bytes of the JPEG start marker give the file some content before the result arrives.
        // The page then receives the output URI even though the result intent is null.
        Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8});
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, answers.get(0));
    }
}
