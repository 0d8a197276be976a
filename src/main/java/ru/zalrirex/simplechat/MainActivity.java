/*
 * Hosts the chat web app in a WebView and connects it to native Android services. onCreate stacks
 * the main WebView, a hidden fallback panel, a progress spinner and a CAPTCHA overlay WebView in
 * one FrameLayout. It then registers three JavaScript bridges and three broadcast receivers and
 * starts TransportManager, whose Host callbacks decide when the app URL loads. Native events reach
 * the page only through evaluateJavascript calls to optional window hooks. Pending chats, shares
 * and push registration wait for the pageLoaded flag that onPageFinished sets. Separate paths
 * handle file choosing, permissions, voice routing, media controls, picture-in-picture, Firebase
 * push and APK updates.
 */
package ru.zalrirex.simplechat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;

import org.json.JSONObject;

/**
 * The activity is itself the sensor listener, so sensorManager.unregisterListener(this) removes
 * every proximity registration it made in one call.
 */
public final class MainActivity extends Activity
        implements TransportManager.Host, SensorEventListener {
    /**
     * This request code covers two flows: the web page's own microphone request and WebView
     * capture requests, which may ask for the camera as well. onRequestPermissionsResult uses the
     * pendingPermission* fields to tell them apart.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 7022;
    /**
     * Gallery, document picker and camera intents all use this one code, so onActivityResult
     * resolves every chooser result in a single branch.
     */
    private static final int FILE_CHOOSER_REQUEST = 7021;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 7023;
    /**
     * Serves both requestCameraPermissionFromWeb and camera capture from the file chooser. The
     * pendingFileChooserCamera flag decides whether a result also launches the camera.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 7024;
    /**
     * Preferences file and key that hold the version code the page last confirmed through
     * markUiVersionApplied.
     */
    private static final String UI_STATE_PREFS = "simplechat_ui_state";
    private static final String UI_VERSION_KEY = "applied_version_code";
    /**
     * onTransportReady uses this as a prefix to decide whether the current URL can be reloaded as
     * is. Host checks elsewhere compare against the literal host instead.
     */
    private static final String APP_URL = "https://chat.example/";
    private static final String AUDIO_CHANNEL_ID = "simplechat_audio_playback";
    /**
     * A single notification id, so each updateAudioPlayback call replaces the previous media
     * notification and clearAudioPlayback cancels it.
     */
    private static final int AUDIO_NOTIFICATION_ID = 7301;
    /**
     * Broadcast actions for the notification buttons. audioAction limits them to this package, and
     * mediaReceiver turns each one into a command string for the page.
     */
    private static final String ACTION_AUDIO_PLAY = "ru.zalrirex.simplechat.AUDIO_PLAY";
    private static final String ACTION_AUDIO_PAUSE = "ru.zalrirex.simplechat.AUDIO_PAUSE";
    private static final String ACTION_AUDIO_BACK = "ru.zalrirex.simplechat.AUDIO_BACK";
    private static final String ACTION_AUDIO_FORWARD = "ru.zalrirex.simplechat.AUDIO_FORWARD";
    private static final String ACTION_AUDIO_PREVIOUS = "ru.zalrirex.simplechat.AUDIO_PREVIOUS";
    private static final String ACTION_AUDIO_NEXT = "ru.zalrirex.simplechat.AUDIO_NEXT";

    private FrameLayout root;
    private WebView webView;
    private LinearLayout fallback;
    private ProgressBar progress;
    private TextView fallbackStatus;
    private WebView captchaView;
    private TextView captchaClose;
    private TransportManager transport;
    /**
     * Callback of the WebView file chooser that is currently open. Every path that ends a chooser
     * passes it a result or null and then clears the field. A new chooser first answers an old one
     * with null.
     */
    private ValueCallback<Uri[]> fileCallback;

    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * The system UI flags and orientation in effect before fullscreen video; hideFullscreenVideo
     * restores both.
     */
    private int fullscreenPreviousUiVisibility;
    private int fullscreenPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * The WebView capture request waiting on the runtime permission dialog, plus which resources
     * it asked for. The audio flag is also set on its own by requestMicrophonePermissionFromWeb,
     * with no request stored.
     */
    private PermissionRequest pendingPermissionRequest;
    private boolean pendingPermissionAudio;
    private boolean pendingPermissionVideo;
    private boolean updateDialogVisible = false;
    /**
     * Holds -1 until an update download is enqueued. updateReceiver ignores completions with any
     * other id, so unrelated downloads never start the installer.
     */
    private long updateDownloadId = -1L;
    private File downloadedUpdate;
    /**
     * Set when installing needs the unknown-sources permission first; onResume consumes it and
     * retries once.
     */
    private boolean updateInstallPending = false;
    /**
     * The registration flags keep onDestroy from unregistering a receiver that was never
     * registered.
     */
    private boolean updateReceiverRegistered = false;
    private boolean downloadReceiverRegistered = false;
    private boolean mediaReceiverRegistered = false;
    private boolean voiceSessionActive = false;
    /**
     * Holds only "speaker" or "earpiece", because both setters normalize every other input to
     * "speaker".
     */
    private String voiceAudioRoute = "speaker";
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock proximityWakeLock;
    private MediaSession audioMediaSession;
    /**
     * Set by onPageFinished, or by a successful restoreState. Chat, share and push dispatches
     * return without doing anything until it is true.
     */
    private boolean pageLoaded = false;
    /**
     * An empty string means no chat is waiting to be opened.
     */
    private String pendingChatId = "";
    private boolean pendingFileChooserCamera;
    /**
     * True while the stored UI version differs from this build, meaning one asset refresh is still
     * owed.
     */
    private boolean pendingUiRefresh;
    /**
     * Blocks overlapping refresh scripts and is cleared again after 15 seconds.
     */
    private boolean nativeAssetRefreshRequested;
    /**
     * Debounces revealCachedShellIfBooting, so several triggers within the 900 ms delay run the
     * script once.
     */
    private boolean cachedShellRecoveryRequested;
    /**
     * Set by a main-frame load error and cleared at the next page start. While it is set,
     * onPageFinished leaves pageLoaded untouched and onTransportReady reloads.
     */
    private boolean mainFrameFailed = false;
    private File pendingCameraFile;
    private Uri pendingCameraUri;
    /**
     * Insertion order follows the share intent, and the set drops a URI that appears in both the
     * clip data and EXTRA_STREAM.
     */
    private final java.util.LinkedHashSet<Uri> pendingSharedUris = new java.util.LinkedHashSet<>();
    private String pendingSharedText = "";
    /**
     * True once the page's share hook returned true, so the same share is not announced twice.
     */
    private boolean pendingShareAnnounced = false;
    /**
     * An empty string means no CAPTCHA is open; CaptchaWebViewClient ignores errors in that case.
     */
    private String captchaUrl = "";
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the id stored by downloadUpdate triggers installation; other completions are
            // ignored.
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (completedId == updateDownloadId) handleCompletedUpdate(completedId);
        }
    };

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing port extra yields 0, which goes to finishNativeDownload the same way a
            // hold taken without a transport would.
            if (!"ru.zalrirex.simplechat.DOWNLOAD_FINISHED".equals(intent.getAction()) || transport == null) return;
            transport.finishNativeDownload(intent.getIntExtra("finished_socks_port", 0));
        }
    };

    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a null action into the text "null", which matches no constant,
            // so nothing is dispatched. A null intent maps to an empty string.
            final String action = intent == null ? "" : String.valueOf(intent.getAction());
            if (ACTION_AUDIO_PLAY.equals(action)) dispatchAudioCommand("play");
            else if (ACTION_AUDIO_PAUSE.equals(action)) dispatchAudioCommand("pause");
            else if (ACTION_AUDIO_BACK.equals(action)) dispatchAudioCommand("seek-back");
            else if (ACTION_AUDIO_FORWARD.equals(action)) dispatchAudioCommand("seek-forward");
            else if (ACTION_AUDIO_PREVIOUS.equals(action)) dispatchAudioCommand("previous");
            else if (ACTION_AUDIO_NEXT.equals(action)) dispatchAudioCommand("next");
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws behind the system bars; applySystemInsets then gives the content back as padding
        // on root.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Remote WebView debugging is turned on only when the app's debuggable flag is set.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        root = new FrameLayout(this);
        // The root, the WebView and the fallback panel all use this same dark color.
        root.setBackgroundColor(Color.rgb(8, 16, 22));
        setContentView(root);
        // Installs the insets listener on root before any children are added.
        applySystemInsets();

        // The WebView is added first, so the fallback, spinner and CAPTCHA views added afterwards
        // draw above it in the FrameLayout.
        createWebView();
        // The stored value is compared with this build's version code, which the refresh script's
        // session key, the user-agent suffix and the update check use too. Any other stored value,
        // including the default 0, schedules one asset refresh until markUiVersionApplied writes
        // the version code.
        pendingUiRefresh = getSharedPreferences(UI_STATE_PREFS, MODE_PRIVATE).getInt(UI_VERSION_KEY, 0) != BuildConfig.VERSION_CODE;
        createFallback();
        createProgress();
        createCaptchaView();

        // The transport must exist before the bridges, because NativeTransportBridge wraps it and
        // the Host callbacks need it.
        transport = new TransportManager(this, this);
        webView.addJavascriptInterface(new NativeTransportBridge(transport), "SimpleChatNativeTransport");
        webView.addJavascriptInterface(new NativeAppBridge(this), "SimpleChatNativeApp");
        webView.addJavascriptInterface(new NativePushBridge(this), "SimpleChatNativePush");
        // All three receivers are registered as not exported and are flagged so onDestroy
        // unregisters exactly these.
        ContextCompat.registerReceiver(this, updateReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        updateReceiverRegistered = true;
        ContextCompat.registerReceiver(this, downloadReceiver,
                new IntentFilter("ru.zalrirex.simplechat.DOWNLOAD_FINISHED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        downloadReceiverRegistered = true;
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(ACTION_AUDIO_PLAY);
        mediaFilter.addAction(ACTION_AUDIO_PAUSE);
        mediaFilter.addAction(ACTION_AUDIO_BACK);
        mediaFilter.addAction(ACTION_AUDIO_FORWARD);
        mediaFilter.addAction(ACTION_AUDIO_PREVIOUS);
        mediaFilter.addAction(ACTION_AUDIO_NEXT);
        ContextCompat.registerReceiver(this, mediaReceiver, mediaFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        mediaReceiverRegistered = true;
        // restoreState returns null when the bundle holds no usable WebView state; in that case
        // the page loads later through onTransportReady.
        boolean restoredWebState = savedInstanceState != null && webView.restoreState(savedInstanceState) != null;
        if (restoredWebState) {
            // The restored page counts as loaded; no fresh navigation is started for it.
            pageLoaded = true;
            mainFrameFailed = false;
        }
        // The chat id and share are only recorded here. They are delivered from onPageFinished,
        // because pageLoaded is still false unless state was restored.
        captureNotificationIntent(getIntent());
        captureIncomingShare(getIntent());
        transport.startInitial();
    }

    private void createWebView() {
        webView = new WebView(this);
        root.addView(webView, match());
        WebSettings settings = webView.getSettings();
        // JavaScript, DOM storage and the database are enabled for the web app. File-scheme access
        // is off while content access is on, and mixed content is never loaded.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends the build's version name to the default user agent so the server can detect the
        // app.
        settings.setUserAgentString(settings.getUserAgentString() + " SimpleChatAndroid/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept and third-party cookies refused. SessionCookieVault.restore
        // runs before any page loads.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        SessionCookieVault.restore(this);
        webView.setBackgroundColor(Color.rgb(8, 16, 22));

        webView.setWebViewClient(new ChatWebViewClient());
        webView.setWebChromeClient(new ChatChromeClient());
        // Downloads started by the page go to downloadChatFile instead of the WebView.
        webView.setDownloadListener(this::downloadChatFile);
    }

    private void downloadChatFile(String url, String userAgent, String contentDisposition,
                                  String mimeType, long contentLength) {
        try {
            Uri uri = Uri.parse(url);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"chat.example".equalsIgnoreCase(uri.getHost())) {
                throw new IllegalArgumentException("Загрузка разрешена только с сервера SimpleChat");
            }
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            String cookie = CookieManager.getInstance().getCookie(url);
            int socksPort = transport == null ? 0 : transport.beginNativeDownload();
            try {
                NativeDownloadService.enqueue(
                        this, url, filename, mimeType, userAgent, cookie == null ? "" : cookie, socksPort);
            } catch (Exception error) {
                if (transport != null) {
                    transport.finishNativeDownload(socksPort);
                }
                throw error;
            }
            Toast.makeText(this, "Загрузка началась в SimpleChat", Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            new AlertDialog.Builder(this)
                    .setTitle("Не удалось начать загрузку")
                    .setMessage(error.getMessage())
                    .setPositiveButton("ОК", null)
                    .show();
        }
    }

    private void createFallback() {
        // Builds a centered panel with a title and a status line, hidden on creation.
        fallback = new LinearLayout(this);
        fallback.setOrientation(LinearLayout.VERTICAL);
        fallback.setGravity(Gravity.CENTER);
        fallback.setPadding(dp(28), dp(28), dp(28), dp(28));
        fallback.setBackgroundColor(Color.rgb(8, 16, 22));

        TextView title = new TextView(this);
        title.setText(R.string.transport_failed);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);

        fallbackStatus = new TextView(this);
        fallbackStatus.setTextColor(Color.rgb(170, 192, 202));
        fallbackStatus.setTextSize(15);
        fallbackStatus.setGravity(Gravity.CENTER);
        fallbackStatus.setPadding(0, dp(12), 0, dp(20));

        fallback.addView(title);
        fallback.addView(fallbackStatus, wrap());
        fallback.setVisibility(View.GONE);
        root.addView(fallback, match());
    }

    private void createProgress() {
        // The spinner is created hidden and is centered at 48 dp square.
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER);
        root.addView(progress, params);
    }

    private void createCaptchaView() {
        // A separate WebView with its own client and no bridges or download listener; the close
        // button sits in the top end corner with an 8 dp margin.
        captchaView = new WebView(this);
        captchaView.setBackgroundColor(Color.WHITE);
        captchaView.getSettings().setJavaScriptEnabled(true);
        captchaView.getSettings().setDomStorageEnabled(true);
        captchaView.setWebViewClient(new CaptchaWebViewClient());
        captchaView.setVisibility(View.GONE);
        root.addView(captchaView, match());

        captchaClose = new TextView(this);
        captchaClose.setText("×");
        captchaClose.setTextColor(Color.WHITE);
        captchaClose.setTextSize(28);
        captchaClose.setGravity(Gravity.CENTER);
        captchaClose.setBackgroundColor(Color.rgb(22, 36, 45));
        captchaClose.setContentDescription("Закрыть CAPTCHA и вернуться в приложение");
        captchaClose.setOnClickListener(view -> dismissCaptchaView());
        captchaClose.setVisibility(View.GONE);
        FrameLayout.LayoutParams closeParams =
                new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, dp(8), dp(8), 0);
        root.addView(captchaClose, closeParams);
    }

    @Override
    public void onTransportState(TransportState state) {
        runOnUiThread(() -> {
            String js = "window.__simpleChatNativeTransportState&&window.__simpleChatNativeTransportState(" +
                    JSONObject.quote(state.toJson()) + ");";
            webView.evaluateJavascript(js, null);
            if (!"captcha".equals(state.status)) hideCaptchaView();
            fallback.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        });
    }

    @Override
    public void onTransportReady(boolean throughProxy) {
        runOnUiThread(() -> {
            fallback.setVisibility(View.GONE);
            hideCaptchaView();
            CookieManager.getInstance().flush();
            if (!pageLoaded || mainFrameFailed) {
                webView.stopLoading();
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                String target;
                if (throughProxy) {
                    target = APP_URL + "?native_transport=" + System.currentTimeMillis();
                } else {
                    String current = webView.getUrl();
                    target = current != null && current.startsWith(APP_URL) ? current : APP_URL;
                }
                webView.loadUrl(target);
            } else {
                // The loaded page stays; it is only notified that the transport is ready.
                webView.evaluateJavascript(
                        "window.dispatchEvent(new Event('simplechat-transport-ready'));", null);
                requestNativeAssetRefresh();
            }
            progress.setVisibility(View.GONE);
            revealCachedShellIfBooting();
        });
    }

    private void hideCaptchaView() {
        // captchaUrl is cleared even when the overlay is already hidden, so a late main-frame
        // error cannot trigger another dismissal.
        if (captchaView == null) return;
        captchaUrl = "";
        if (captchaView.getVisibility() != View.VISIBLE) return;
        captchaView.stopLoading();
        captchaView.setVisibility(View.GONE);
        captchaClose.setVisibility(View.GONE);
        // Unload the overlay page instead of only hiding the surface.
        captchaView.loadUrl("about:blank");
    }

    /**
     * Differs from hideCaptchaView by also telling the transport that the user closed the CAPTCHA;
     * state changes call hideCaptchaView alone.
     */
    private void dismissCaptchaView() {
        hideCaptchaView();
        if (transport != null) transport.dismissCaptcha();
    }

    @Override
    public void onTransportCaptcha(String url) {
        // The overlay and then its close button are brought to the front in that order, so the
        // button stays above the CAPTCHA page.
        runOnUiThread(() -> {
            progress.setVisibility(View.GONE);
            captchaUrl = url;
            captchaView.setVisibility(View.VISIBLE);
            captchaView.bringToFront();
            captchaClose.setVisibility(View.VISIBLE);
            captchaClose.bringToFront();
            captchaView.loadUrl(url);
        });
    }

    private void revealCachedShellIfBooting() {
        // After 900 ms it runs a script that acts only while the body has the booting class and
        // state.me is unset. The script takes the user from readOfflineSessionUser or, failing
        // that, from the newest chat_lists row by synced_at. A row without a user gets a
        // placeholder offline profile. It then shows the app, hydrates the chat list, opens any
        // chat from the URL and connects the WebSocket. Every error is swallowed.
        if (cachedShellRecoveryRequested || webView == null) return;
        cachedShellRecoveryRequested = true;
        mainHandler.postDelayed(() -> {
            cachedShellRecoveryRequested = false;
            String js = "(async()=>{try{if(!document.body.classList.contains('booting')||typeof state==='undefined'||state.me)return;let user=null;"
                    + "if(typeof readOfflineSessionUser==='function')user=await readOfflineSessionUser();"
                    + "else if(typeof chatCacheDatabase==='function'){const db=await chatCacheDatabase();if(db)user=await new Promise(resolve=>{"
                    + "const request=db.transaction('chat_lists','readonly').objectStore('chat_lists').getAll();"
                    + "request.onsuccess=()=>{const rows=(request.result||[]).sort((a,b)=>String(b.synced_at||'').localeCompare(String(a.synced_at||''))),"
                    + "latest=rows[0];resolve(latest?(latest.user||{id:latest.user_id,username:'offline',display_name:'SimpleChat',avatar_url:null,is_admin:false,can_invite:false,can_create_groups:false,chat_font_size:100,chat_accent:'green',theme_mode:'dark',theme_background:'classic',notifications_enabled:true,offline:true}):null)};"
                    + "request.onerror=()=>resolve(null)})}"
                    + "if(!user)return;state.me=user;if(typeof showApp==='function')showApp();if(typeof hydrateChatListCache==='function')await hydrateChatListCache();if(typeof openChatFromUrl==='function')openChatFromUrl();if(typeof connectWs==='function')connectWs()}catch(e){}})()";
            webView.evaluateJavascript(js, null);
        }, 900);
    }

    private void requestNativeAssetRefresh() {
        // Runs only when a refresh is owed, no attempt is in flight and a page is loaded;
        // markUiVersionApplied ends the owed state.
        if (!pendingUiRefresh || nativeAssetRefreshRequested || webView == null || !pageLoaded) return;
        nativeAssetRefreshRequested = true;
        // The sessionStorage key allows one refresh per browser session. Shell caches are deleted
        // and service workers unregistered only after /api/health answers ok; then the page
        // replaces itself with native_assets set to the version code and a fresh cache-busting
        // value.
        String js = "(async()=>{const key='simplechat-native-refresh:" + BuildConfig.VERSION_CODE + "';if(sessionStorage.getItem(key))return;"
                + "try{const response=await fetch('/api/health?native_assets=" + BuildConfig.VERSION_CODE + "&_='+Date.now(),{cache:'no-store',credentials:'include'});if(!response.ok)return;"
                + "sessionStorage.setItem(key,'1');if(window.caches){const keys=await caches.keys();await Promise.all(keys.filter(name=>name.startsWith('simplechat-shell-')).map(name=>caches.delete(name)))}"
                + "if(navigator.serviceWorker){const regs=await navigator.serviceWorker.getRegistrations();await Promise.all(regs.map(reg=>reg.unregister().catch(()=>false)))}"
                + "const next=new URL(location.href);next.searchParams.set('native_assets','" + BuildConfig.VERSION_CODE + "');next.searchParams.set('_',Date.now());location.replace(next.href)}catch(e){}})()";
        webView.evaluateJavascript(js, null);
        // Allow another attempt later if this one did not reload the page.
        mainHandler.postDelayed(() -> nativeAssetRefreshRequested = false, 15_000);
    }

    private boolean launchCameraFileChooser() {
        // Without an open chooser there is nothing to answer, so it returns false. The photo goes
        // to a temp file in external cache, or in internal cache when that is missing, and is
        // shared through FileProvider. The URI is also set as ClipData, because grant flags cover
        // ClipData URIs but not EXTRA_OUTPUT. On failure it deletes the file and answers the
        // chooser with null, and it returns true in that case too.
        if (fileCallback == null) return false;
        try {
            File cacheDir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            pendingCameraFile = File.createTempFile("simplechat-camera-", ".jpg", cacheDir);
            pendingCameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", pendingCameraFile);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            camera.setClipData(ClipData.newRawUri("SimpleChat photo", pendingCameraUri));
            startActivityForResult(camera, FILE_CHOOSER_REQUEST);
            return true;
        } catch (Exception ignored) {
            if (pendingCameraFile != null) pendingCameraFile.delete();
            pendingCameraFile = null;
            pendingCameraUri = null;
            fileCallback.onReceiveValue(null);
            fileCallback = null;
            Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result wins only if the temp file is non-empty. For example, a cancelled
        // capture leaves 0 bytes and data null, so the result is null and the file is deleted.
        // Picker results merge ClipData items and getData in order, with duplicates dropped, and
        // an empty selection yields null.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_CHOOSER_REQUEST || fileCallback == null) return;
        Uri[] result = null;
        if (resultCode == RESULT_OK && pendingCameraUri != null && pendingCameraFile != null
                && pendingCameraFile.length() > 0) {
            result = new Uri[] { pendingCameraUri };
        } else if (resultCode == RESULT_OK && data != null) {
            java.util.LinkedHashSet<Uri> selected = new java.util.LinkedHashSet<>();
            if (data.getClipData() != null) {
                for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                    Uri uri = data.getClipData().getItemAt(index).getUri();
                    if (uri != null && retainDocumentPermission(data, uri)) selected.add(uri);
                }
            }
            if (data.getData() != null && retainDocumentPermission(data, data.getData())) {
                selected.add(data.getData());
            }
            if (!selected.isEmpty()) result = selected.toArray(new Uri[0]);
        }
        fileCallback.onReceiveValue(result);
        fileCallback = null;
        if (result == null && pendingCameraFile != null) pendingCameraFile.delete();
        pendingCameraUri = null;
        pendingCameraFile = null;
    }

    private boolean retainDocumentPermission(Intent data, Uri uri) {
        // Takes persistable read access only when the result intent carries the read grant flag.
        // It returns true on every path, so no selected URI is filtered out.
        try {
            int mask = data.getFlags()
                    & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            if (mask != 0) {
                getContentResolver().takePersistableUriPermission(uri, mask);
            }
        } catch (SecurityException ignored) {
            // Some providers only grant a non-persistable URI. It is still sufficient for the
            // immediate WebView upload triggered by this callback.
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerNativePush();
            } else {
                dispatchNativePushRegistration();
            }
            return;
        }
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            boolean cameraGranted = cameraPermissionGranted();
            dispatchCameraPermission(cameraGranted);
            if (pendingFileChooserCamera) {
                pendingFileChooserCamera = false;
                if (cameraGranted) {
                    launchCameraFileChooser();
                } else if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
            }
            return;
        }
        // A resource that was not requested counts as granted. For example, if audio and video
        // were asked, the microphone allowed and the camera refused, the whole WebView request is
        // denied and both events report their own result. The flags are reset afterwards for the
        // next request.
        if (requestCode != AUDIO_PERMISSION_REQUEST) return;
        boolean audioGranted = !pendingPermissionAudio || microphonePermissionGranted();
        boolean videoGranted = !pendingPermissionVideo || cameraPermissionGranted();
        boolean granted = audioGranted && videoGranted;
        if (pendingPermissionRequest != null) {
            if (granted) {
                java.util.ArrayList<String> resources = new java.util.ArrayList<>();
                if (pendingPermissionAudio) resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                if (pendingPermissionVideo) resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                pendingPermissionRequest.grant(resources.toArray(new String[0]));
            } else {
                pendingPermissionRequest.deny();
            }
            pendingPermissionRequest = null;
        }
        if (pendingPermissionAudio) dispatchMicrophonePermission(audioGranted);
        if (pendingPermissionVideo) dispatchCameraPermission(videoGranted);
        pendingPermissionAudio = false;
        pendingPermissionVideo = false;
    }

    boolean microphonePermissionGranted() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    void requestMicrophonePermissionFromWeb() {
        // If the permission is already held, the page gets the event at once. Otherwise only
        // pendingPermissionAudio is set, so the result branch dispatches the event without a
        // WebView request to grant.
        runOnUiThread(() -> {
            if (microphonePermissionGranted()) {
                dispatchMicrophonePermission(true);
                return;
            }
            pendingPermissionAudio = true;
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                    AUDIO_PERMISSION_REQUEST);
        });
    }

    boolean cameraPermissionGranted() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    void requestCameraPermissionFromWeb() {
        // No pending flag is needed, because the camera result branch always dispatches the camera
        // event.
        runOnUiThread(() -> {
            if (cameraPermissionGranted()) {
                dispatchCameraPermission(true);
                return;
            }
            requestPermissions(new String[] { Manifest.permission.CAMERA },
                    CAMERA_PERMISSION_REQUEST);
        });
    }

    void prepareMicrophoneCapture() {
        // Hides the soft keyboard and clears focus from the WebView, then unmutes the microphone.
        runOnUiThread(() -> {
            if (webView != null) {
                InputMethodManager keyboard =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                webView.clearFocus();
            }
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audio.setMicrophoneMute(false);
        });
    }

    void setVoiceSessionActive(boolean active, String route) {
        // A null or blank route keeps the previous route, and any other value than "earpiece"
        // becomes speaker. An active session switches to communication mode and voice-call volume
        // keys. Routing and proximity monitoring are then recomputed.
        runOnUiThread(() -> {
            voiceSessionActive = active;
            if (route != null && !route.isBlank()) voiceAudioRoute = "earpiece".equals(route) ? "earpiece" : "speaker";
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audio.setMode(active ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            setVolumeControlStream(active ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            applyVoiceAudioRoute(audio);
            updateProximityMonitoring();
        });
    }

    void setVoiceAudioRoute(String route) {
        // Unlike setVoiceSessionActive, a null route here maps to speaker, and the audio mode
        // stays as it is.
        runOnUiThread(() -> {
            voiceAudioRoute = "earpiece".equals(route) ? "earpiece" : "speaker";
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            setVolumeControlStream(voiceSessionActive ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            applyVoiceAudioRoute(audio);
            updateProximityMonitoring();
        });
    }

    private void applyVoiceAudioRoute(AudioManager audio) {
        // The earpiece is used only during an active session. From Android S it clears the
        // communication device, sets the speakerphone flag and then selects the first available
        // device of the wanted type, if there is one. Older versions rely on the speakerphone flag
        // alone.
        boolean earpiece = voiceSessionActive && "earpiece".equals(voiceAudioRoute);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice();
            audio.setSpeakerphoneOn(!earpiece);
            int wantedType = earpiece
                    ? AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
            AudioDeviceInfo wanted = null;
            for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                if (device.getType() == wantedType) {
                    wanted = device;
                    break;
                }
            }
            if (wanted != null) audio.setCommunicationDevice(wanted);
            return;
        }
        audio.setSpeakerphoneOn(!earpiece);
    }

    private void updateProximityMonitoring() {
        // The sensor is looked up once. Every call first unregisters and releases the wake lock,
        // so repeated calls never stack registrations. Monitoring restarts only for an active
        // earpiece session on a device with a proximity sensor.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        if (sensorManager != null) sensorManager.unregisterListener(this);
        releaseProximityWakeLock();
        if (voiceSessionActive && "earpiece".equals(voiceAudioRoute) && proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Counts as near when the reading is below the sensor's maximum range. For example, a
        // sensor with a range of 5 reports 0 when covered and 5 when clear. The wake lock is held
        // only while near during an earpiece call.
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;
        boolean near = event.values.length > 0
                && event.values[0] < event.sensor.getMaximumRange();
        if (near && voiceSessionActive && "earpiece".equals(voiceAudioRoute)) {
            acquireProximityWakeLock();
        } else {
            releaseProximityWakeLock();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void acquireProximityWakeLock() {
        // The proximity wake lock is created once and then reused. The isHeld check avoids nested
        // acquires, because wake locks are reference-counted by default.
        if (proximityWakeLock == null) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            proximityWakeLock = power.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getPackageName() + ":voice-proximity");
        }
        if (!proximityWakeLock.isHeld()) proximityWakeLock.acquire();
    }

    private void releaseProximityWakeLock() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) proximityWakeLock.release();
    }

    private void dispatchMicrophonePermission(boolean granted) {
        // Posting to the WebView lets callers on any thread dispatch; the page receives a
        // CustomEvent whose detail.granted is a boolean.
        if (webView == null) return;
        String js = "window.dispatchEvent(new CustomEvent('simplechat-microphone-permission',{detail:{granted:"
                + (granted ? "true" : "false") + "}}));";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private void dispatchCameraPermission(boolean granted) {
        if (webView == null) return;
        String js = "window.dispatchEvent(new CustomEvent('simplechat-camera-permission',{detail:{granted:"
                + (granted ? "true" : "false") + "}}));";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    @Override
    public void onBackPressed() {
        if (fullscreenView != null) {
            hideFullscreenVideo();
        } else if (captchaView.getVisibility() == View.VISIBLE) {
            dismissCaptchaView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Fullscreen, sensors, transport and receivers are torn down before the WebViews are
        // destroyed. clearAudioPlayback runs inline here because this is already the UI thread.
        // An active voice session gives the system back normal mode and no communication device.
        hideFullscreenVideo();
        if (voiceSessionActive) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audio.setMode(AudioManager.MODE_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
        }
        voiceSessionActive = false;
        if (sensorManager != null) sensorManager.unregisterListener(this);
        releaseProximityWakeLock();
        if (transport != null) transport.stop();
        if (updateReceiverRegistered) {
            unregisterReceiver(updateReceiver);
            updateReceiverRegistered = false;
        }
        if (downloadReceiverRegistered) {
            unregisterReceiver(downloadReceiver);
            downloadReceiverRegistered = false;
        }
        if (mediaReceiverRegistered) {
            unregisterReceiver(mediaReceiver);
            mediaReceiverRegistered = false;
        }
        clearAudioPlayback();
        if (captchaView != null) captchaView.destroy();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        SimpleChatFirebase.setAppVisible(this, false);
        SessionCookieVault.capture(this);
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app visible for push handling and hides the spinner and fallback panel.
        SimpleChatFirebase.setAppVisible(this, true);
        fallback.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        // This retries installation once when the user comes back from the unknown-sources
        // settings with the permission granted. Other resumes start no installer.
        if (updateInstallPending && downloadedUpdate != null && downloadedUpdate.isFile() && canInstallPackages()) {
            updateInstallPending = false;
            installDownloadedUpdate();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new intent. The dispatch calls do nothing before
        // the page loads, and onPageFinished repeats them later.
        super.onNewIntent(intent);
        setIntent(intent);
        captureNotificationIntent(intent);
        captureIncomingShare(intent);
        dispatchPendingChat();
        dispatchIncomingShare();
    }

    /**
     * Bridge calls can arrive off the UI thread, so cookie vault access is moved onto it.
     */
    void captureNativeSession() {
        runOnUiThread(() -> SessionCookieVault.capture(this));
    }

    void clearNativeSession() {
        runOnUiThread(() -> SessionCookieVault.clear(this));
    }

    void markUiVersionApplied() {
        // Ends the owed refresh and stores this build's version code, so later launches skip the
        // asset refresh.
        runOnUiThread(() -> {
            pendingUiRefresh = false;
            getSharedPreferences(UI_STATE_PREFS, MODE_PRIVATE)
                    .edit()
                    .putInt(UI_VERSION_KEY, BuildConfig.VERSION_CODE)
                    .apply();
        });
    }

    /**
     * Uploads reuse the transport's download hold. The returned value must be passed to
     * finishBackgroundUpload, and it is 0 without a transport.
     */
    int beginBackgroundUpload() {
        return transport == null ? 0 : transport.beginNativeDownload();
    }

    void finishBackgroundUpload(int transportHold) {
        if (transport != null) transport.finishNativeDownload(transportHold);
    }

    void discardIncomingShare() {
        // Drops shared URIs and text, and resets the announced flag, so nothing from this share
        // reaches a later chooser.
        runOnUiThread(() -> {
            pendingSharedUris.clear();
            pendingSharedText = "";
            pendingShareAnnounced = false;
        });
    }

    private void dispatchAudioCommand(String command) {
        // JSONObject.quote makes the command a JS string literal, and optional chaining skips
        // pages without the hook.
        if (webView == null) return;
        String quoted = JSONObject.quote(command);
        webView.post(() -> webView.evaluateJavascript("window.__simpleChatMediaCommand?.(" + quoted + ");", null));
    }

    private PendingIntent audioAction(String action, int requestCode) {
        // The explicit package keeps these broadcasts inside the app. Each button uses its own
        // request code; play and pause share 7303 because only one of them is attached per
        // notification.
        Intent intent = new Intent(action).setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void ensureAudioMediaSession() {
        // Created once and reused. Transport controls map to page commands, and onSeekTo sets
        // currentTime in seconds, so 83500 ms becomes 83.5. The low-importance channel is created
        // in the same step.
        if (audioMediaSession != null) return;
        audioMediaSession = new MediaSession(this, "SimpleChatAudio");
        audioMediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { dispatchAudioCommand("play"); }
            @Override public void onPause() { dispatchAudioCommand("pause"); }
            @Override public void onSeekTo(long pos) {
                if (webView != null) webView.post(() -> webView.evaluateJavascript(
                        "if(state?.activeAudioPlayback?.player)state.activeAudioPlayback.player.currentTime=" + Math.max(0, pos) + "/1000;", null));
            }
            @Override public void onRewind() { dispatchAudioCommand("seek-back"); }
            @Override public void onFastForward() { dispatchAudioCommand("seek-forward"); }
            @Override public void onSkipToPrevious() { dispatchAudioCommand("previous"); }
            @Override public void onSkipToNext() { dispatchAudioCommand("next"); }
        });
        audioMediaSession.setActive(true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(AUDIO_CHANNEL_ID, "Воспроизведение аудио", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Управление музыкой SimpleChat");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    void updateAudioPlayback(String title, boolean playing, long durationMs, long positionMs) {
        // A null or blank title falls back to a fixed default, and negative duration or position
        // is clamped to 0. The playback speed is 1 while playing and 0 while paused. The
        // notification is ongoing only while playing, and the compact view shows all three
        // actions, indexes 0 to 2. Any exception is logged and the notification is left unchanged.
        runOnUiThread(() -> {
            try {
                ensureAudioMediaSession();
                audioMediaSession.setMetadata(new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, title == null || title.isBlank() ? "Аудио" : title)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, "SimpleChat")
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0, durationMs)).build());
                long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_REWIND
                        | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO;
                audioMediaSession.setPlaybackState(new PlaybackState.Builder()
                        .setActions(actions)
                        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                                Math.max(0, positionMs), playing ? 1f : 0f).build());
                PendingIntent content = PendingIntent.getActivity(this, 7300,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = new Notification.Builder(this, AUDIO_CHANNEL_ID);
                builder.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title == null || title.isBlank() ? "Аудио" : title)
                        .setContentText("SimpleChat")
                        .setContentIntent(content)
                        .setOnlyAlertOnce(true)
                        .setOngoing(playing)
                        .setCategory(Notification.CATEGORY_TRANSPORT)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .addAction(android.R.drawable.ic_media_previous, "Предыдущий трек",
                                audioAction(ACTION_AUDIO_PREVIOUS, 7302))
                        .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                                playing ? "Пауза" : "Продолжить",
                                audioAction(playing ? ACTION_AUDIO_PAUSE : ACTION_AUDIO_PLAY, 7303))
                        .addAction(android.R.drawable.ic_media_next, "Следующий трек",
                                audioAction(ACTION_AUDIO_NEXT, 7304))
                        .setStyle(new Notification.MediaStyle()
                                .setMediaSession(audioMediaSession.getSessionToken())
                                .setShowActionsInCompactView(0, 1, 2));
                getSystemService(NotificationManager.class).notify(AUDIO_NOTIFICATION_ID, builder.build());
            } catch (Exception error) {
                Log.w("SimpleChat", "Unable to publish audio media session", error);
            }
        });
    }

    void clearAudioPlayback() {
        // Cancels the media notification, then deactivates and releases the session; the next
        // update creates a new session.
        runOnUiThread(() -> {
            try { getSystemService(NotificationManager.class).cancel(AUDIO_NOTIFICATION_ID); } catch (Exception ignored) {}
            if (audioMediaSession != null) { audioMediaSession.setActive(false); audioMediaSession.release(); audioMediaSession = null; }
        });
    }

    void enterVideoPictureInPicture(int width, int height) {
        // Zero or negative sizes become 1, and the ratio is clamped to 2.39 either way. For
        // example, 1000x100 becomes 1000x419, since 1000/2.39 is 418.41 rounded up, and 100x1000
        // becomes 419x1000. On failure, or when entry is refused, the page is told
        // picture-in-picture is off.
        runOnUiThread(() -> {
            boolean entered = false;
            try {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    throw new IllegalStateException("Picture-in-Picture не поддерживается устройством");
                }
                int safeWidth = Math.max(1, width);
                int safeHeight = Math.max(1, height);
                double ratio = safeWidth / (double) safeHeight;
                if (ratio > 2.39) {
                    safeHeight = Math.max(1, (int) Math.ceil(safeWidth / 2.39));
                } else if (ratio < 1 / 2.39) {
                    safeWidth = Math.max(1, (int) Math.ceil(safeHeight / 2.39));
                }
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(safeWidth, safeHeight));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setSeamlessResizeEnabled(true);
                }
                entered = enterPictureInPictureMode(builder.build());
            } catch (Exception error) {
                Toast.makeText(this, "Не удалось открыть Picture-in-Picture: " + error.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
            if (!entered) dispatchPictureInPictureMode(false);
        });
    }

    private void dispatchPictureInPictureMode(boolean active) {
        if (webView == null) return;
        webView.post(() -> webView.evaluateJavascript(
                "window.__simpleChatNativePictureInPictureChanged?.(" + (active ? "true" : "false") + ");", null));
    }

    @Override
    public void onPictureInPictureModeChanged(
            boolean active, Configuration configuration) {
        super.onPictureInPictureModeChanged(active, configuration);
        dispatchPictureInPictureMode(active);
    }

    String nativePushState() {
        // Builds the push status JSON for the page, with supported always true. An exception
        // partway leaves the fields added so far and still returns the object.
        JSONObject state = new JSONObject();
        try {
            state.put("supported", true);
            state.put("configured", SimpleChatFirebase.initializeStored(this));
            state.put("permission", notificationPermissionGranted());
            state.put("permission_requested", SimpleChatFirebase.permissionRequested(this));
            state.put("installation_id", SimpleChatFirebase.installationId(this));
            state.put("device_id", SimpleChatFirebase.deviceId(this));
            state.put("preview_key_id", PushPreviewCrypto.keyId(this));
            state.put("preview_public_key", PushPreviewCrypto.publicJwk(this));
        } catch (Exception ignored) {}
        return state.toString();
    }

    void configureNativePush(String raw) {
        // Runs on the caller's thread. Registration happens only when configuration succeeds and
        // notifications are allowed; otherwise the page gets the current registration state.
        boolean configured = SimpleChatFirebase.configure(this, raw);
        if (configured && notificationPermissionGranted()) registerNativePush();
        else dispatchNativePushRegistration();
    }

    void requestAndRegisterNativePush() {
        // From Android 13 on, missing permission is marked as requested and then asked for, and
        // registration continues in onRequestPermissionsResult. Without stored Firebase
        // configuration the page receives an error instead.
        runOnUiThread(() -> {
            if (!SimpleChatFirebase.initializeStored(this)) {
                dispatchNativePushError("Firebase не настроен на сервере");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationPermissionGranted()) {
                SimpleChatFirebase.markPermissionRequested(this);
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                        NOTIFICATION_PERMISSION_REQUEST);
                return;
            }
            registerNativePush();
        });
    }

    void unregisterNativePush() {
        // The old installation id is read before it is cleared. Auto-init is turned off, and after
        // unregister completes, successfully or not, the stored id is emptied and the page
        // receives the old id and the device id.
        if (!SimpleChatFirebase.initializeStored(this)) return;
        String oldFid = SimpleChatFirebase.installationId(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        FirebaseMessaging.getInstance().unregister().addOnCompleteListener(task -> {
            SimpleChatFirebase.saveInstallationId(this, "");
            runOnUiThread(() -> {
                String js = "window.__simpleChatNativePushUnregistered&&window.__simpleChatNativePushUnregistered("
                        + JSONObject.quote(oldFid) + ","
                        + JSONObject.quote(SimpleChatFirebase.deviceId(this)) + ");";
                webView.evaluateJavascript(js, null);
            });
        });
    }

    private boolean notificationPermissionGranted() {
        // Below Android 13 no runtime permission exists, so notifications count as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void registerNativePush() {
        // Registration must succeed before the installation id is fetched. That id is saved and
        // then reported, and each failure reports a message to the page.
        if (!SimpleChatFirebase.initializeStored(this)) return;
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        messaging.register().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                dispatchNativePushError(task.getException() == null
                        ? "FCM registration failed" : task.getException().getMessage());
                return;
            }
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(fidTask -> {
                if (fidTask.isSuccessful() && fidTask.getResult() != null) {
                    SimpleChatFirebase.saveInstallationId(this, fidTask.getResult());
                    dispatchNativePushRegistration();
                } else {
                    dispatchNativePushError("Не удалось получить Firebase Installation ID");
                }
            });
        });
    }

    private void dispatchNativePushRegistration() {
        // The installation id is read on the calling thread, because Firebase callbacks may arrive
        // off the UI thread. Before the page loads, nothing is sent; onPageFinished calls this
        // again.
        if (webView == null || !pageLoaded) return;
        String fid = SimpleChatFirebase.installationId(this);
        runOnUiThread(() -> {
            String js = "window.__simpleChatNativePushRegistered&&window.__simpleChatNativePushRegistered("
                    + JSONObject.quote(fid) + ","
                    + JSONObject.quote(SimpleChatFirebase.deviceId(this)) + ","
                    + (notificationPermissionGranted() ? "true" : "false") + ");";
            webView.evaluateJavascript(js, null);
        });
    }

    private void dispatchNativePushError(String message) {
        if (webView == null || !pageLoaded) return;
        runOnUiThread(() -> webView.evaluateJavascript(
                "window.__simpleChatNativePushError&&window.__simpleChatNativePushError("
                        + JSONObject.quote(message == null ? "FCM error" : message) + ");", null));
    }

    private void captureNotificationIntent(Intent intent) {
        // The extra is used first, then the chat query parameter of the data URI. Only a non-blank
        // id replaces the pending one, so a plain launch keeps an earlier chat.
        if (intent == null) return;
        String chatId = intent.getStringExtra("simplechat_chat_id");
        if (chatId == null || chatId.isBlank()) {
            Uri data = intent.getData();
            if (data != null) chatId = data.getQueryParameter("chat");
        }
        if (chatId != null && !chatId.isBlank()) pendingChatId = chatId;
    }

    private void dispatchPendingChat() {
        // The pending id is cleared before dispatch, so each chat id is sent to the page once.
        if (!pageLoaded || pendingChatId.isEmpty()) return;
        String chatId = pendingChatId;
        pendingChatId = "";
        runOnUiThread(() -> webView.evaluateJavascript(
                "window.openChatFromNotification&&window.openChatFromNotification("
                        + JSONObject.quote(chatId) + ");", null));
    }

    private void captureIncomingShare(Intent intent) {
        // Only send actions replace a pending share. URIs come from ClipData, a single
        // EXTRA_STREAM and an EXTRA_STREAM list, merged without duplicates.
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        pendingSharedUris.clear();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        pendingSharedText = text == null ? "" : text;
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index += 1) {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri != null) pendingSharedUris.add(uri);
            }
        }
        Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (single != null) pendingSharedUris.add(single);
        java.util.ArrayList<Uri> multiple = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (multiple != null) pendingSharedUris.addAll(multiple);
        pendingShareAnnounced = false;
    }

    private void dispatchIncomingShare() {
        // Only the text and the file count go to the page; the URIs are handed over when the page
        // next opens a file chooser. The script returns true only if the hook exists. An accepted
        // text-only share clears its text, while one with files keeps it until the chooser
        // consumes it.
        if (!pageLoaded || pendingShareAnnounced
                || (pendingSharedText.isBlank() && pendingSharedUris.isEmpty())) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put("text", pendingSharedText);
            payload.put("file_count", pendingSharedUris.size());
        } catch (Exception ignored) {}
        String js = "window.__simpleChatNativeShare?(window.__simpleChatNativeShare("
                + JSONObject.quote(payload.toString()) + "),true):false";
        runOnUiThread(() -> webView.evaluateJavascript(js, result -> {
            boolean accepted = "true".equals(result);
            pendingShareAnnounced = accepted;
            if (accepted && pendingSharedUris.isEmpty()) pendingSharedText = "";
        }));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves WebView history for restoreState in onCreate and flushes cookies first.
        if (webView != null) webView.saveState(outState);
        CookieManager.getInstance().flush();
        super.onSaveInstanceState(outState);
    }

    private void openExternal(String url) {
        // Opens non-chat URLs in another app; a missing handler or an invalid URL is ignored.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
    }

    void showUpdateOffer(int versionCode, String versionName, String downloadUrl,
                         String releaseNotes, boolean mandatory) {
        // The link must be https on the chat host. A non-mandatory offer is skipped within 12
        // hours of the last dismissal: dismissed at T, an offer at T+6h is skipped and one at
        // T+13h is shown. Mandatory offers still obey the version, host and open-dialog checks.
        // Choosing to update records no prompt time.
        runOnUiThread(() -> {
            // Only versions newer than this build are offered, and only one dialog is shown at a
            // time.
            if (updateDialogVisible || versionCode <= BuildConfig.VERSION_CODE) return;
            Uri uri = Uri.parse(downloadUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                    !"chat.example".equalsIgnoreCase(uri.getHost())) return;
            long lastPrompt = getSharedPreferences("simplechat_updates", MODE_PRIVATE)
                    .getLong("prompted_" + versionCode, 0L);
            if (!mandatory && System.currentTimeMillis() - lastPrompt < 12L * 60L * 60L * 1000L) return;
            updateDialogVisible = true;
            String message = "Доступна версия " + versionName + ".";
            if (releaseNotes != null && !releaseNotes.isBlank()) message += "\n\n" + releaseNotes;
            new AlertDialog.Builder(this)
                    .setTitle("Обновление SimpleChat")
                    .setMessage(message)
                    .setNegativeButton("Позже", (dialog, which) -> {
                        rememberUpdatePrompt(versionCode);
                        updateDialogVisible = false;
                    })
                    .setOnCancelListener(dialog -> {
                        rememberUpdatePrompt(versionCode);
                        updateDialogVisible = false;
                    })
                    .setPositiveButton("Обновить", (dialog, which) -> {
                        updateDialogVisible = false;
                        downloadUpdate(downloadUrl, versionName);
                    })
                    .show();
        });
    }

    private void rememberUpdatePrompt(int versionCode) {
        // Saves the dismissal time per version code; showUpdateOffer compares against it.
        getSharedPreferences("simplechat_updates", MODE_PRIVATE)
                .edit()
                .putLong("prompted_" + versionCode, System.currentTimeMillis())
                .apply();
    }

    private void downloadUpdate(String downloadUrl, String versionName) {
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, so
        // "2.1 beta/3" gives SimpleChat-2.1_beta_3.apk. An old file with that name is deleted
        // first, and any failure shows a dialog.
        try {
            File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) {
                throw new IllegalStateException("Каталог загрузок недоступен");
            }
            String safeVersion = versionName.replaceAll("[^a-zA-Z0-9._-]", "_");
            downloadedUpdate = new File(directory, "SimpleChat-" + safeVersion + ".apk");
            updateInstallPending = false;
            if (downloadedUpdate.exists() && !downloadedUpdate.delete()) {
                throw new IllegalStateException("Не удалось заменить старый файл обновления");
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl))
                    .setTitle("Обновление SimpleChat " + versionName)
                    .setDescription("Загрузка APK")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                    .setDestinationInExternalFilesDir(
                            this, Environment.DIRECTORY_DOWNLOADS, downloadedUpdate.getName());
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            updateDownloadId = manager.enqueue(request);
        } catch (Exception error) {
            new AlertDialog.Builder(this)
                    .setTitle("Не удалось загрузить обновление")
                    .setMessage(error.getMessage())
                    .setPositiveButton("ОК", null)
                    .show();
        }
    }

    private void handleCompletedUpdate(long downloadId) {
        // Reads the download's status row; try-with-resources closes the cursor. Success goes
        // straight to install, and any other status shows the DownloadManager reason code.
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (!cursor.moveToFirst()) return;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                installDownloadedUpdate();
                return;
            }
            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            new AlertDialog.Builder(this)
                    .setTitle("Обновление не загружено")
                    .setMessage("Код ошибки DownloadManager: " + reason)
                    .setPositiveButton("ОК", null)
                    .show();
        }
    }

    private boolean canInstallPackages() {
        return getPackageManager().canRequestPackageInstalls();
    }

    private void installDownloadedUpdate() {
        // Without install permission it sets updateInstallPending and offers the unknown-sources
        // settings, and onResume retries after the user returns. With permission it opens the
        // package installer on a FileProvider URI with read access granted.
        if (downloadedUpdate == null || !downloadedUpdate.isFile()) return;
        if (!canInstallPackages()) {
            updateInstallPending = true;
            new AlertDialog.Builder(this)
                    .setTitle("Разрешите установку обновлений")
                    .setMessage("Android должен разрешить SimpleChat устанавливать загруженные APK. "
                            + "После включения разрешения вернитесь в приложение.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Открыть настройки", (dialog, which) -> {
                        Intent settings = new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(settings);
                    })
                    .show();
            return;
        }
        Uri content = FileProvider.getUriForFile(
                this, getPackageName() + ".files", downloadedUpdate);
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(content, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(install);
        } catch (ActivityNotFoundException ignored) {
            new AlertDialog.Builder(this)
                    .setTitle("Установщик APK не найден")
                    .setMessage("Файл сохранён: " + downloadedUpdate.getAbsolutePath())
                    .setPositiveButton("ОК", null)
                    .show();
        }
    }

    private void applySystemInsets() {
        // While fullscreen video is showing, padding is zero. Otherwise the bars and cutout set
        // the padding, and the bottom takes the larger of the bars and the keyboard; for example,
        // a 48 px nav bar and an 800 px keyboard give 800.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            if (fullscreenView != null) {
                view.setPadding(0, 0, 0, 0);
                return windowInsets;
            }
            Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    private void hideFullscreenVideo() {
        // The field is cleared first, so a nested call returns at the first check. UI flags and
        // orientation are restored before WebChromeClient is told, and insets are requested again
        // because fullscreen zeroed the padding.
        if (fullscreenView == null) return;
        View view = fullscreenView;
        fullscreenView = null;
        if (view.getParent() == root) root.removeView(view);
        getWindow().getDecorView().setSystemUiVisibility(fullscreenPreviousUiVisibility);
        setRequestedOrientation(fullscreenPreviousOrientation);
        if (webView != null) webView.setVisibility(View.VISIBLE);
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        ViewCompat.requestApplyInsets(root);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(48) gives 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private final class ChatWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && "chat.example".equalsIgnoreCase(uri.getHost())) return false;
            openExternal(uri.toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new navigation clears the earlier failure, so onPageFinished can count this
            // load.
            mainFrameFailed = false;
            progress.setVisibility(View.GONE);
            fallback.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A failed main frame does not count as loaded. Otherwise cookies are captured, and
            // then pending push, chat and share dispatches run before the cached shell and asset
            // refresh checks.
            if (mainFrameFailed) return;
            pageLoaded = true;
            progress.setVisibility(View.GONE);
            fallback.setVisibility(View.GONE);
            SessionCookieVault.capture(MainActivity.this);
            dispatchNativePushRegistration();
            dispatchPendingChat();
            dispatchIncomingShare();
            revealCachedShellIfBooting();
            requestNativeAssetRefresh();
        }

        @Override
        public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored. A main-frame failure is reported to the transport,
            // keeps the fallback panel hidden and lets the cached shell script try to show offline
            // data.
            if (!request.isForMainFrame()) return;
            mainFrameFailed = true;
            String description = String.valueOf(error.getDescription());
            transport.reportDirectFailure(description, true);
            progress.setVisibility(View.GONE);
            fallback.setVisibility(View.GONE);
            revealCachedShellIfBooting();
        }
    }

    private final class CaptchaWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The overlay stays open until the transport state changes or the user closes it.
        }

        @Override
        public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures are ignored; only a failed main document closes an open CAPTCHA.
            if (!request.isForMainFrame() || captchaUrl.isBlank()) return;
            dismissCaptchaView();
        }
    }

    private final class ChatChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (fullscreenView != null) {
                callback.onCustomViewHidden();
                return;
            }
            fullscreenView = view;
            fullscreenCallback = callback;
            fullscreenPreviousUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            fullscreenPreviousOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            webView.setVisibility(View.GONE);
            root.setPadding(0, 0, 0, 0);
            root.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        @Override
        public void onHideCustomView() {
            hideFullscreenVideo();
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            pendingCameraUri = null;
            pendingCameraFile = null;
            pendingFileChooserCamera = false;
            if (!pendingSharedUris.isEmpty()) {
                Uri[] shared = pendingSharedUris.toArray(new Uri[0]);
                pendingSharedUris.clear();
                pendingSharedText = "";
                pendingShareAnnounced = false;
                fileCallback.onReceiveValue(shared);
                fileCallback = null;
                return true;
            }
            try {
                String[] acceptedTypes = params.getAcceptTypes();
                boolean imageOnly = acceptedTypes != null && acceptedTypes.length > 0;
                if (imageOnly) {
                    for (String type : acceptedTypes) {
                        if (type == null || type.isBlank()
                                || (!"image/*".equals(type.trim())
                                        && !type.trim().startsWith("image/"))) {
                            imageOnly = false;
                            break;
                        }
                    }
                }
                if (params.isCaptureEnabled() && imageOnly) {
                    if (!cameraPermissionGranted()) {
                        pendingFileChooserCamera = true;
                        requestPermissions(new String[] { Manifest.permission.CAMERA },
                                CAMERA_PERMISSION_REQUEST);
                        return true;
                    }
                    return launchCameraFileChooser();
                }
                if (imageOnly) {
                    Intent gallery;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gallery = new Intent(MediaStore.ACTION_PICK_IMAGES)
                                .setType("image/*");
                        if (params.getMode()
                                == FileChooserParams.MODE_OPEN_MULTIPLE) {
                            gallery.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                                    Math.min(
                                            10,
                                            MediaStore.getPickImagesMaxLimit()));
                        }
                    } else {
                        gallery = new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                .setType("image/*")
                                .putExtra(
                                        Intent.EXTRA_ALLOW_MULTIPLE,
                                        params.getMode()
                                                == FileChooserParams.MODE_OPEN_MULTIPLE);
                    }
                    gallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(gallery, FILE_CHOOSER_REQUEST);
                    return true;
                }
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                if (acceptedTypes != null) {
                    java.util.LinkedHashSet<String> mimeTypes = new java.util.LinkedHashSet<>();
                    for (String type : acceptedTypes) {
                        if (type != null && !type.isBlank()) mimeTypes.add(type.trim());
                    }
                    if (mimeTypes.size() == 1)
                        picker.setType(mimeTypes.iterator().next());
                    else if (!mimeTypes.isEmpty())
                        picker.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
                }
                picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                startActivityForResult(picker, FILE_CHOOSER_REQUEST);
                return true;
            } catch (ActivityNotFoundException ignored) {
                // When no activity can handle the intent, the callback is dropped and false is
                // returned to the WebView.
                fileCallback = null;
                return false;
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Requests with neither audio nor video are denied. When an OS permission is missing,
            // the request is stored and only the missing permissions are asked for; for example,
            // audio plus video with the microphone already allowed asks for CAMERA alone.
            // Otherwise the requested resources are granted at once.
            boolean audio = false, video = false;
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) audio = true;
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) video = true;
            }
            if (!audio && !video) {
                request.deny();
                return;
            }
            if ((audio && !microphonePermissionGranted())
                    || (video && !cameraPermissionGranted())) {
                pendingPermissionRequest = request;
                pendingPermissionAudio = audio;
                pendingPermissionVideo = video;
                java.util.ArrayList<String> permissions = new java.util.ArrayList<>();
                if (audio && !microphonePermissionGranted())
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                if (video && !cameraPermissionGranted())
                    permissions.add(Manifest.permission.CAMERA);
                requestPermissions(permissions.toArray(new String[0]), AUDIO_PERMISSION_REQUEST);
            } else {
                java.util.ArrayList<String> granted = new java.util.ArrayList<>();
                if (audio) granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                if (video) granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                request.grant(granted.toArray(new String[0]));
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Clears the stored request only when it is the one cancelled, so the result branch
            // neither grants nor denies it.
            if (pendingPermissionRequest == request) {
                pendingPermissionRequest = null;
                pendingPermissionAudio = false;
                pendingPermissionVideo = false;
            }
        }
    }

}
