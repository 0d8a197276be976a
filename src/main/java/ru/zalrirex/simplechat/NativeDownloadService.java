/*
 * Takes a download request from an intent, fetches it on a worker thread, and streams the body
 * into a new MediaStore Downloads entry, going through a local SOCKS proxy when a port above zero
 * is given. enqueue packs the arguments as extras, and onStartCommand unpacks them on a new thread
 * and calls download. download either writes the whole body or deletes the entry it created and
 * rethrows. The outcome then moves to the main thread, which shows a toast, sends the finish
 * broadcast and stops only this start request.
 */
package ru.zalrirex.simplechat;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Downloads a chat file into the public Downloads folder on a worker thread. Whatever the outcome,
 * it broadcasts DOWNLOAD_FINISHED with the SOCKS port it was given, so the transport hold taken by
 * MainActivity.downloadChatFile always comes back.
 */
public final class NativeDownloadService extends Service {
    /**
     * DownloadTest matches this action and the extra key below as literal strings, so renaming
     * either one breaks the port hand-back it checks.
     */
    private static final String ACTION_FINISHED = "ru.zalrirex.simplechat.DOWNLOAD_FINISHED";
    private static final String EXTRA_FINISHED_SOCKS_PORT = "finished_socks_port";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_FILENAME = "filename";
    private static final String EXTRA_MIME_TYPE = "mime_type";
    private static final String EXTRA_USER_AGENT = "user_agent";
    private static final String EXTRA_COOKIE = "cookie";
    private static final String EXTRA_SOCKS_PORT = "socks_port";
    /**
     * Used for both the connect timeout and the per-read timeout, so it does not cap how long a
     * steady transfer may run.
     */
    private static final int TIMEOUT_MS = 30_000;

    /**
     * Toasts and the finish broadcast are posted here so they run on the main looper rather than
     * the download thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * A socksPort of zero or less makes download use a direct connection; a null or empty cookie
     * sends no Cookie header.
     */
    static void enqueue(Context context, String url, String filename, String mimeType,
                        String userAgent, String cookie, int socksPort) {
        Intent intent = new Intent(context, NativeDownloadService.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MIME_TYPE, mimeType)
                .putExtra(EXTRA_USER_AGENT, userAgent)
                .putExtra(EXTRA_COOKIE, cookie)
                .putExtra(EXTRA_SOCKS_PORT, socksPort);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no URL and no port to hand back, so this start is stopped
        // without a broadcast.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Network I/O is not allowed on the main thread, so each start gets its own thread and
        // several downloads can run at once.
        new Thread(() -> {
            // A missing extra reads as 0, which means a direct connection and 0 in the finish
            // broadcast.
            int socksPort = intent.getIntExtra(EXTRA_SOCKS_PORT, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            String message;
            try {
                download(intent, filename, socksPort);
                message = "Файл сохранён в «Загрузки»: " + filename;
            } catch (Exception error) {
                message = "Не удалось скачать " + filename + ": " + error.getMessage();
            }
            // Copies message into an effectively final local so the posted lambda can capture it.
            String outcome = message;
            // This block runs for success and failure alike, so the port always comes back once a
            // thread was started.
            main.post(() -> {
                Toast.makeText(this, outcome, Toast.LENGTH_LONG).show();
                // setPackage limits delivery to this app's own receivers.
                sendBroadcast(new Intent(ACTION_FINISHED)
                        .setPackage(getPackageName())
                        .putExtra(EXTRA_FINISHED_SOCKS_PORT, socksPort));
                // stopSelf(startId) stops the service only if no later start has arrived, so a
                // download still in progress keeps it alive.
                stopSelf(startId);
            });
        }, "simplechat-native-download").start();
        return START_NOT_STICKY;
    }

    private void download(Intent intent, String filename, int socksPort) throws Exception {
        // Through the reserve tunnel the proxy address stays unresolved, as in the transport's
        // own health probe.
        Proxy proxy = socksPort > 0
                ? new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("127.0.0.1", socksPort))
                : Proxy.NO_PROXY;
        // NO_PROXY bypasses any system-wide proxy; no request is sent until getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_URL))
                .openConnection(proxy);
        ContentResolver resolver = getContentResolver();
        // Stays null until the MediaStore row exists, so the catch deletes only an entry this call
        // created.
        Uri item = null;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", intent.getStringExtra(EXTRA_USER_AGENT));
            String cookie = intent.getStringExtra(EXTRA_COOKIE);
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            // Only 200 is accepted. A 404, for example, throws here before any Downloads entry
            // exists, and the toast then ends with "HTTP 404".
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("сервер ответил HTTP " + status);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
            values.put(MediaStore.Downloads.MIME_TYPE, intent.getStringExtra(EXTRA_MIME_TYPE));
            // The entry is inserted only after a 200, so rejected requests leave nothing in
            // Downloads.
            item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (item == null) throw new IllegalStateException("папка «Загрузки» недоступна");
            // try-with-resources closes both streams before the method returns, even when the copy
            // fails partway.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = resolver.openOutputStream(item)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
            }
        } catch (Exception error) {
            // A partly written file is removed. The error is then rethrown so onStartCommand
            // reports failure.
            if (item != null) resolver.delete(item, null, null);
            throw error;
        } finally {
            // Runs on every path, including the non-200 and insert-failure throws.
            connection.disconnect();
        }
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
