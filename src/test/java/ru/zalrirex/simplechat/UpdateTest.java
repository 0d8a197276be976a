/*
 * Robolectric tests of updates that the page offers through SimpleChatNativeApp.offerUpdate. The
 * flow runs from the offer dialog through a DownloadManager request and the download-complete
 * broadcast. It then goes through the prompt to allow unknown sources and ends with an install
 * intent that points at a FileProvider URI. Dialogs are read with
 * ShadowAlertDialog.getLatestAlertDialog, so a null or an unchanged dialog shows that an offer
 * produced no new dialog.
 */
package ru.zalrirex.simplechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK = "https://chat.example/app/SimpleChat-0.4.0.apk";
    private MainActivity activity;
    private NativeAppBridge bridge;

    @Before
    public void open() throws Exception {
        activity = App.launch();
        bridge = App.bridge(activity, "SimpleChatNativeApp");
    }

    @After
    public void close() {
        App.close();
    }

    /**
     * Builds the offer JSON by plain concatenation, with the URL inserted unescaped, and returns
     * the latest dialog after the looper settles.
     */
    private AlertDialog offer(int versionCode, String url, boolean force) {
        bridge.offerUpdate("{\"version_code\":" + versionCode + ",\"version_name\":\"0.4.0\",\"download_url\":\""
                + url + "\",\"notes\":\"Исправления\",\"force\":" + force + "}");
        App.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        App.idle();
    }

    @Test
    public void newerVersionDownloadsAndInstallsThroughFileProvider() throws Exception {
        AlertDialog offer = offer(117, APK, false);
        assertEquals("Обновление SimpleChat", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().contains("Исправления"));
        press(offer, DialogInterface.BUTTON_POSITIVE);

        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        long id = App.field(activity, "updateDownloadId");
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(APK, shadowOf(request).getUri().toString());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SimpleChat-0.4.0.apk");
        // A file with the APK's name must exist in the app's downloads folder before the request
        // is marked successful and the completion broadcast, limited to this package, is sent.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(activity.getPackageName()));
        App.idle();

        AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Разрешите установку обновлений", shadowOf(allow).getTitle().toString());
        // Installs from unknown sources are not yet allowed, so the dialog's positive button opens
        // that settings screen for this package.
        press(allow, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.zalrirex.simplechat", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // After the permission is granted, resuming starts the install intent with the content URI
        // and the APK MIME type; the next resume starts nothing, so the install is launched once.
        App.running.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://ru.zalrirex.simplechat.files/updates/SimpleChat-0.4.0.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        App.running.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyNewerUpdatesFromTheChatAreOfferedAndLaterSilencesThem() {
        // 116 gives no dialog and a link on another host gives none. After Later on 118, the same
        // plain offer returns the old dialog again, while a forced 118 opens a new one.
        assertNull(offer(116, APK, false));
        assertNull(offer(118, "https://mirror.example/SimpleChat.apk", false));
        AlertDialog first = offer(118, APK, false);
        press(first, DialogInterface.BUTTON_NEGATIVE);
        assertSame(first, offer(118, APK, false));
        assertNotSame(first, offer(118, APK, true));
    }
}
