/*
 * Follows a tapped chat file link through the download service. The cases are a direct download,
 * one carried by the reserve tunnel that must return its transport hold, a 404 that still returns
 * the hold, and a link to another host that is refused. Each test launches a fresh activity and
 * chat server. The Downloads item the service creates is routed into an in-memory stream so the
 * saved bytes can be compared.
 */
package ru.zalrirex.simplechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Served as report.pdf, expected back byte for byte, and also passed as the content length of
     * the tap.
     */
    private static final byte[] REPORT = "%PDF-1.4 отчёт".getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        activity = App.launch();
        // Placed under the served folder so the request path /files/report.pdf finds it.
        File report = new File(App.FILES, "files/report.pdf");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), REPORT);
        // The service's output stream for the inserted Downloads item with id 1 lands in saved.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
    }

    @After
    public void close() {
        App.close();
    }

    /** A tap on a chat file link, as the WebView's DownloadListener reports it. */
    private Intent tap(String url) {
        shadowOf(App.page(activity)).getDownloadListener().onDownloadStart(
                url, "SimpleChatTest/1", "attachment; filename=\"report.pdf\"", "application/pdf", REPORT.length);
        // null when the activity started no service, as for the refused host.
        return shadowOf(app).getNextStartedService();
    }

    /** The system runs the started service; returns the port its finished broadcast hands back. */
    private int run(Intent service) throws Exception {
        // The service copies on its own thread, so until keeps running the main looper until the
        // posted finish broadcast has been sent.
        Robolectric.buildService(NativeDownloadService.class, service).create().startCommand(0, 1);
        App.until(() -> finished() != null);
        // -1 when the extra is missing, which sets it apart from 0 for a direct download.
        return finished().getIntExtra("finished_socks_port", -1);
    }

    private Intent finished() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "ru.zalrirex.simplechat.DOWNLOAD_FINISHED".equals(intent.getAction()))
                .findFirst().orElse(null);
    }

    private int holds() throws Exception {
        // Reads, by reflection, the transport's count of downloads still holding the reserve.
        return App.field(App.field(activity, "transport"), "activeNativeDownloads");
    }

    @Test
    public void fileLandsInDownloadsUnderItsName() throws Exception {
        // A cookie for the chat origin, expected to arrive as the request's Cookie header.
        CookieManager.getInstance().setCookie("https://chat.example/", "chat_session=s1");
        // No reserve is configured, so the service goes direct and hands back port 0.
        assertEquals(0, run(tap("https://chat.example/files/report.pdf")));
        assertArrayEquals(REPORT, saved.toByteArray());
        assertEquals("report.pdf", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        String request = App.server.requests.get(0);
        assertTrue(request.startsWith("from 127.0.0.1\nGET /files/report.pdf"));
        assertTrue(request.contains("User-Agent: SimpleChatTest/1"));
        assertTrue(request.contains("Cookie: chat_session=s1"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.pdf"));
    }

    @Test
    public void reserveCarriesTheDownloadAndGetsItsHoldBack() throws Exception {
        App.reserve(activity);
        VkWebRtcTransportController vk = App.field(App.field(activity, "transport"), "vk");
        Intent service = tap("https://chat.example/files/report.pdf");
        // The tap takes the hold before the service runs.
        assertEquals(1, holds());
        // The broadcast hands back the tunnel's own SOCKS port, which releases the hold.
        assertEquals(vk.socksPort(), run(service));
        assertEquals(0, holds());
        assertArrayEquals(REPORT, saved.toByteArray());
        assertTrue(App.server.requests.stream()
                .anyMatch(request -> request.startsWith("from 127.0.0.2\nGET /files/report.pdf")));
    }

    @Test
    public void missingFileStillReturnsTheHoldAndTellsTheUser() throws Exception {
        App.reserve(activity);
        Intent service = tap("https://chat.example/files/gone.pdf");
        assertEquals(1, holds());
        run(service);
        assertEquals(0, holds());
        // The failure toast carries the HTTP status.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"));
        // The 404 throws before anything is inserted, so nothing is written.
        assertEquals(0, saved.size());
    }

    @Test
    public void linkToAnotherHostIsRefused() {
        // A foreign host starts no service and only shows the refusal dialog.
        assertNull(tap("https://files.example.org/report.pdf"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Загрузка разрешена только с сервера SimpleChat", shadowOf(dialog).getMessage().toString());
    }
}
