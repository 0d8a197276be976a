/*
 * Decides whether the chat reaches its server directly or through a WebRTC relay exposed as a
 * local SOCKS proxy, and points the app's WebView proxy to match. Failure reports from the app and
 * a startup health probe feed a counter that, once the failures are sustained, starts the relay
 * via vk. State callbacks from vk then move the run through starting, verifying and connected, and
 * the WebView proxy override is applied only at connected. While the relay is in use, periodic
 * direct WebSocket probes decide when to leave it. Most transitions run under this object's
 * monitor, timers and proxy callbacks run on the main looper, network probes run on short-lived
 * worker threads, and state changes are posted to the Host on the main thread.
 */
package ru.zalrirex.simplechat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Receives relay state and CAPTCHA callbacks from vk through TransportController.Listener and
 * turns them into the combined state reported to Host.
 */
final class TransportManager implements TransportController.Listener {
    /**
     * Callbacks toward the UI; notifyHost and the other posting paths in this class deliver them
     * on the main thread.
     */
    interface Host {
        void onTransportReady(boolean throughProxy);
        void onTransportState(TransportState state);
        void onTransportCaptcha(String captchaUrl);
    }

    /**
     * The last-attempt timestamp is written when vk asks for a CAPTCHA. It is cleared by
     * startInitial, configure, requestFallback and a verified tunnel.
     */
    private static final String PREFS = "simplechat_transport";
    private static final String KEY_ENABLED = "webrtc_telemost_enabled";
    private static final String KEY_LINK = "webrtc_telemost_join_link";
    private static final String KEY_LAST_FALLBACK_ATTEMPT = "webrtc_telemost_last_fallback_attempt";
    private static final String DIRECT_HOST = "chat.example";
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int SOCKS_READY_TIMEOUT_MS = 8_000;
    private static final int TRANSPORT_START_TIMEOUT_MS = 35_000;
    private static final int TRANSPORT_RECONNECT_TIMEOUT_MS = 45_000;
    private static final int TUNNEL_VERIFY_ATTEMPTS = 3;
    private static final long TUNNEL_VERIFY_RETRY_DELAY_MS = 1_500L;
    private static final long DIRECT_FAILURE_WINDOW_MS = 30_000L;
    private static final long DIRECT_FAILURE_MIN_DURATION_MS = 6_000L;
    private static final long FALLBACK_COOLDOWN_MS = 30_000L;
    private static final int DIRECT_FAILURE_THRESHOLD = 3;
    /**
     * Allows two relay restarts after retryable errors; the third such error in one run ends the
     * fallback.
     */
    private static final int VK_INTERNAL_ERROR_RETRIES = 2;
    private static final long VK_INTERNAL_ERROR_RETRY_DELAY_MS = 1_500L;
    /**
     * The first recovery probe runs 5 s after the tunnel is verified and later ones every 15 s.
     * With two straight successes, the earliest return to direct is therefore about 20 s plus
     * probe time.
     */
    private static final long DIRECT_RECOVERY_INITIAL_PROBE_MS = 5_000L;
    private static final long DIRECT_RECOVERY_PROBE_MS = 15_000L;
    private static final int DIRECT_RECOVERY_SUCCESSES = 2;

    private final SharedPreferences preferences;
    private final Host host;
    /**
     * All timers below are posted to this handler, so removeCallbacks with the same Runnable
     * instance can cancel them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Executor handed to ProxyController so that its completion callbacks run on the main thread.
     */
    private final Executor mainExecutor = command -> main.post(command);
    private final VkWebRtcTransportController vk;

    /**
     * state is replaced, never mutated; volatile lets state() read it without taking the lock.
     */
    private volatile TransportState state;
    /**
     * proxyApplied is true only between a verified tunnel's proxy override and the next teardown.
     * fallbackActive marks a relay run from startFallback until it fails, is dismissed or switches
     * back.
     */
    private volatile boolean proxyApplied;
    private volatile boolean fallbackActive;
    /**
     * These counters are not volatile and are changed only inside synchronized methods or blocks.
     */
    private int directFailureCount;
    private long firstDirectFailureAt;
    private int directRecoverySuccesses;
    private int vkInternalErrorRetries;
    /**
     * Counts downloads that beginNativeDownload handed the SOCKS port and that have not yet called
     * finishNativeDownload.
     */
    private int activeNativeDownloads;

    /**
     * Timer bodies are kept as fields so the same instances can be removed from the handler.
     * fallbackFailed ignores them once the run is already over.
     */
    private final Runnable startTimeout = () -> fallbackFailed(
            "Резервный WebRTC-транспорт не подключился за 35 секунд");
    private final Runnable reconnectTimeout = () -> fallbackFailed(
            "WebRTC-туннель не восстановился за 45 секунд");
    private final Runnable directRecoveryProbe = this::probeDirectRecovery;

    /**
     * Builds the initial state from saved settings without touching the network. startInitial must
     * run afterwards to clear any leftover proxy and start the first probe.
     */
    TransportManager(Context context, Host host) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.host = host;
        vk = new VkWebRtcTransportController(context, this);
        boolean enabled = preferences.getBoolean(KEY_ENABLED, false);
        String joinLink = preferences.getString(KEY_LINK, "");
        state = directState(enabled, joinLink, "");
    }

    /**
     * Tears down any earlier relay and proxy. Only once the override is cleared does it report a
     * direct state and ready(false), and it probes the direct path in the background only when the
     * reserve is enabled with a link.
     */
    void startInitial() {
        cancelTimers();
        fallbackActive = false;
        proxyApplied = false;
        // Forgets any earlier fallback attempt, so the cooldown does not block the first failure
        // reported after start.
        preferences.edit().remove(KEY_LAST_FALLBACK_ATTEMPT).commit();
        vk.stop();
        clearProxy(() -> {
            // Settings are re-read inside the completion because configure may have changed them
            // while the clear was pending.
            synchronized (this) {
                boolean enabled = preferences.getBoolean(KEY_ENABLED, false);
                String joinLink = preferences.getString(KEY_LINK, "");
                state = directState(enabled, joinLink, "");
                notifyHost(state);
                host.onTransportReady(false);
                if (enabled && joinLink != null && !joinLink.isBlank()) {
                    probeInitialDirectConnection();
                }
            }
        });
    }

    /**
     * Saves the new settings and returns to a clean direct state: counters are reset, the relay is
     * stopped and the state is reported at once. ready(false) follows once the proxy override is
     * cleared, and a null link is stored as empty text.
     */
    synchronized TransportState configure(boolean enabled, String joinLink) {
        String cleanJoinLink = joinLink == null ? "" : joinLink.trim();
        preferences.edit()
                .putBoolean(KEY_ENABLED, enabled)
                .putString(KEY_LINK, cleanJoinLink)
                .remove(KEY_LAST_FALLBACK_ATTEMPT)
                .commit();
        cancelTimers();
        fallbackActive = false;
        directFailureCount = 0;
        firstDirectFailureAt = 0L;
        directRecoverySuccesses = 0;
        vkInternalErrorRetries = 0;
        vk.stop();
        state = directState(enabled, cleanJoinLink, "");
        notifyHost(state);
        // proxyApplied is reset only after the override is really gone.
        clearProxy(() -> {
            proxyApplied = false;
            host.onTransportReady(false);
        });
        return state;
    }

    /**
     * Stores an offered link only if it is non-blank and, after trimming, differs from the saved
     * one. Mode, status and error stay as they were, and no Host notification is sent. Null or
     * blank input just returns the current state.
     */
    synchronized TransportState provisionJoinLink(String joinLink) {
        if (joinLink != null && !joinLink.isBlank()) {
            String cleanJoinLink = joinLink.trim();
            String savedJoinLink = preferences.getString(KEY_LINK, "");
            if (!cleanJoinLink.equals(savedJoinLink)) {
                preferences.edit().putString(KEY_LINK, cleanJoinLink).commit();
                state = new TransportState(state.mode, state.enabled, state.status,
                        cleanJoinLink, state.error);
            }
        }
        return state;
    }

    /**
     * Runs one health request without a proxy off the main thread, then drops the result on the
     * main thread if a relay has started or the reserve was switched off meanwhile. A failure is
     * passed as a hard failure, so one bad probe can start the reserve at once.
     */
    private void probeInitialDirectConnection() {
        new Thread(() -> {
            String error = probeHealth(false);
            main.post(() -> {
                synchronized (this) {
                    if (fallbackActive || proxyApplied
                            || !preferences.getBoolean(KEY_ENABLED, false)) {
                        return;
                    }
                }
                if (error == null) {
                    reportDirectHealthy();
                } else {
                    reportDirectFailure("Прямое соединение недоступно: " + error, true);
                }
            });
        }, "simplechat-initial-direct-check").start();
    }

    // Resets the failure counters and clears a degraded direct state.
    synchronized void reportDirectHealthy() {
        // Acts only in plain direct mode; a healthy report during a relay run does not end it,
        // which is left to the recovery probes.
        if (fallbackActive || proxyApplied || !"direct".equals(state.mode)) {
            return;
        }
        directFailureCount = 0;
        firstDirectFailureAt = 0L;
        if ("direct-degraded".equals(state.status) || !state.error.isBlank()) {
            state = directState(preferences.getBoolean(KEY_ENABLED, false), state.joinLink, "");
            notifyHost(state);
        }
    }

    // Three failures within 30 seconds, spread over at least six seconds,
    // start the reserve; fewer only mark the direct connection as degraded.
    void reportDirectFailure(String reason) {
        reportDirectFailure(reason, false);
    }

    /**
     * Worked example: soft failures at 0 s, 3 s and 7 s reach three with 7 s elapsed, so
     * startFallback runs. Three within 2 s stay degraded until a further one arrives at or after 6
     * s. A failure more than 30 s after the window's first one restarts the count at one. Does
     * nothing while a relay runs or when the reserve is disabled or has no link.
     */
    synchronized void reportDirectFailure(String reason, boolean proofFailure) {
        if (fallbackActive
                || proxyApplied
                || !preferences.getBoolean(KEY_ENABLED, false)) {
            return;
        }
        String joinLink = preferences.getString(KEY_LINK, "");
        if (joinLink == null || joinLink.isBlank()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (firstDirectFailureAt == 0L || now - firstDirectFailureAt > DIRECT_FAILURE_WINDOW_MS) {
            firstDirectFailureAt = now;
            directFailureCount = 0;
        }
        // A hard failure counts as a full threshold on its own.
        directFailureCount += proofFailure ? DIRECT_FAILURE_THRESHOLD : 1;
        // The count is raised before this check, so failures seen during the 30 s cooldown after a
        // CAPTCHA still accumulate in the window.
        long lastFallbackAttempt = preferences.getLong(KEY_LAST_FALLBACK_ATTEMPT, 0L);
        if (now - lastFallbackAttempt < FALLBACK_COOLDOWN_MS) {
            state = directState(true, joinLink,
                    "Резерв временно не запускается повторно, пока завершается предыдущая попытка");
            notifyHost(state);
            return;
        }
        // A hard failure skips the six-second spread requirement.
        boolean sustained = proofFailure
                || now - firstDirectFailureAt >= DIRECT_FAILURE_MIN_DURATION_MS;
        if (directFailureCount >= DIRECT_FAILURE_THRESHOLD && sustained) {
            startFallback(reason);
        } else {
            state = new TransportState("direct", true, "direct-degraded", joinLink,
                    reason == null ? "Прямое соединение нестабильно" : reason);
            notifyHost(state);
        }
    }

    synchronized boolean isFallbackArmed() {
        String joinLink = preferences.getString(KEY_LINK, "");
        return preferences.getBoolean(KEY_ENABLED, false)
                && joinLink != null
                && !joinLink.isBlank();
    }

    // Running native downloads hold the reserve; the recovery probe waits
    // until the last one has finished.
    synchronized int beginNativeDownload() {
        // Returns the SOCKS port as a token only while the verified relay is in use, otherwise 0.
        // finishNativeDownload ignores a 0 token, so downloads started on the direct path are
        // never counted.
        if (!fallbackActive || !proxyApplied || vk.socksPort() <= 0) return 0;
        activeNativeDownloads++;
        return vk.socksPort();
    }

    synchronized void finishNativeDownload(int token) {
        if (token <= 0 || activeNativeDownloads <= 0) return;
        activeNativeDownloads--;
        // When the last download ends, the recovery probe is rescheduled for 15 s later, replacing
        // any pending one.
        if (activeNativeDownloads == 0 && fallbackActive && proxyApplied) {
            scheduleDirectRecoveryProbe(DIRECT_RECOVERY_PROBE_MS);
        }
    }

    /**
     * User-triggered start. If the reserve is not armed, it reports an error state with enabled
     * set to false. It clears the cooldown timestamp, and if a relay is already running it only
     * re-shows a pending CAPTCHA page instead of starting another.
     */
    synchronized TransportState requestFallback() {
        String joinLink = preferences.getString(KEY_LINK, "");
        if (!preferences.getBoolean(KEY_ENABLED, false)
                || joinLink == null
                || joinLink.isBlank()) {
            state = directState(false, joinLink,
                    "Сначала включите резервный WebRTC и сохраните ссылку Телемоста");
            notifyHost(state);
            return state();
        }
        preferences.edit().remove(KEY_LAST_FALLBACK_ATTEMPT).apply();
        if (fallbackActive) {
            String captchaUrl = vk.captchaUrl();
            // The page is re-shown only while the run is waiting on CAPTCHA and vk still holds a
            // non-blank URL.
            if ("captcha".equals(state.status) && captchaUrl != null && !captchaUrl.isBlank()) {
                main.post(() -> host.onTransportCaptcha(captchaUrl));
            }
            return state();
        }
        startFallback("Резервный транспорт запущен пользователем");
        return state();
    }

    /**
     * Ends a run that is waiting on a CAPTCHA, much as a failure does, but leaves a degraded
     * direct state with a hint rather than the error status. The Host hears of it only after the
     * proxy override is cleared.
     */
    synchronized void dismissCaptcha() {
        if (!fallbackActive || !"captcha".equals(state.status)) return;
        cancelTimers();
        fallbackActive = false;
        proxyApplied = false;
        vk.stop();
        String joinLink = preferences.getString(KEY_LINK, state.joinLink);
        state = directState(true, joinLink,
                "CAPTCHA закрыта. Резерв можно запросить повторно в настройках");
        clearProxy(() -> {
            notifyHost(state);
            host.onTransportReady(false);
        });
    }

    TransportState state() {
        // The saved link takes precedence over the one in the cached state.
        String joinLink = preferences.getString(KEY_LINK, state.joinLink);
        return new TransportState(state.mode, state.enabled, state.status, joinLink, state.error);
    }

    /**
     * A second call during a run returns at once. The relay starts only after the proxy override
     * is cleared, and the completion re-checks that the run was not ended or the reserve disabled
     * in between. The 35 s start timeout is armed just before vk.start.
     */
    private synchronized void startFallback(String reason) {
        if (fallbackActive || !isFallbackArmed()) return;
        String joinLink = preferences.getString(KEY_LINK, "");
        fallbackActive = true;
        proxyApplied = false;
        directRecoverySuccesses = 0;
        vkInternalErrorRetries = 0;
        cancelTimers();
        state = new TransportState("webrtc-telemost", true, "starting",
                joinLink, reason == null ? "" : reason);
        notifyHost(state);
        clearProxy(() -> {
            synchronized (this) {
                if (!fallbackActive || !preferences.getBoolean(KEY_ENABLED, false)) return;
                scheduleStartTimeout();
                vk.start(joinLink);
            }
        });
    }

    @Override
    public synchronized void onState(TransportState vkState) {
        if (!fallbackActive) return;
        if ("retryable-error".equals(vkState.status)) {
            cancelStartTimeout();
            vkInternalErrorRetries++;
            if (vkInternalErrorRetries > VK_INTERNAL_ERROR_RETRIES) {
                // The failure is posted rather than called here; fallbackFailed re-checks
                // fallbackActive when it runs.
                main.post(() -> fallbackFailed(
                        "Телемост повторно отклонил подключение. Резерв можно запросить ещё раз в настройках"));
                return;
            }
            state = new TransportState("webrtc-telemost", true, "connecting", vkState.joinLink,
                    "Телемост временно отклонил подключение. Повтор "
                            + vkInternalErrorRetries + " из " + VK_INTERNAL_ERROR_RETRIES);
            notifyHost(state);
            main.postDelayed(() -> restartFallbackRelay(vkState.joinLink), VK_INTERNAL_ERROR_RETRY_DELAY_MS);
            return;
        }
        if ("error".equals(vkState.status)) {
            main.post(() -> fallbackFailed(vkState.error.isBlank()
                    ? "Ошибка WebRTC-транспорта" : vkState.error));
            return;
        }
        if (proxyApplied && "connecting".equals(vkState.status)) {
            // The tunnel dropped while in use: report the reconnect and give up
            // if it does not come back within the reconnect timeout.
            cancelStartTimeout();
            // Status connecting while the proxy is applied means the live tunnel is reconnecting,
            // which arms the 45 s reconnect timeout.
            state = vkState;
            notifyHost(state);
            scheduleReconnectTimeout();
            return;
        }
        if ("captcha".equals(vkState.status)) {
            cancelStartTimeout();
            // Records the CAPTCHA time so that automatic failure reports within the next 30 s do
            // not start another run. The state itself falls through and is reported below.
            preferences.edit().putLong(KEY_LAST_FALLBACK_ATTEMPT, System.currentTimeMillis()).apply();
        }
        // A connected callback from vk is not shown as connected yet; the tunnel is verified
        // first. The join link it carries is used to recognise stale verification results.
        if ("connected".equals(vkState.status)) {
            vkInternalErrorRetries = 0;
            cancelStartTimeout();
            cancelReconnectTimeout();
            state = new TransportState("webrtc-telemost", true, "verifying", vkState.joinLink, "");
            notifyHost(state);
            verifyTunnel(vkState.joinLink);
            return;
        }
        // Any other status, such as starting or a first connecting, is passed through unchanged.
        state = vkState;
        notifyHost(state);
    }

    /**
     * Restarts vk with the saved link, or with the one vk reported if the saved link is missing or
     * blank, and re-arms the start timeout.
     */
    private synchronized void restartFallbackRelay(String vkJoinLink) {
        if (!fallbackActive || !preferences.getBoolean(KEY_ENABLED, false)) return;
        String joinLink = preferences.getString(KEY_LINK, vkJoinLink);
        scheduleStartTimeout();
        vk.start(joinLink == null || joinLink.isBlank() ? vkJoinLink : joinLink);
    }

    @Override
    public void onCaptcha(String captchaUrl) {
        // CAPTCHA URLs are forwarded only during a run.
        if (!fallbackActive) return;
        main.post(() -> host.onTransportCaptcha(captchaUrl));
    }

    private void notifyHost(TransportState next) {
        main.post(() -> host.onTransportState(next));
    }

    private void applyProxy(Runnable completion) {
        // Without WebView proxy override support, the run ends here instead of leaving the WebView
        // on the direct path.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            fallbackFailed("Android System WebView не поддерживает Proxy Override");
            return;
        }
        // Routes all WebView traffic through the local SOCKS port of vk; completion is called on
        // the main thread via mainExecutor.
        ProxyConfig proxyConfig = new ProxyConfig.Builder()
                .addProxyRule("socks://127.0.0.1:" + vk.socksPort())
                .build();
        ProxyController.getInstance().setProxyOverride(proxyConfig, mainExecutor, completion);
    }

    /**
     * Off the main thread, it waits up to 8 s for the SOCKS port, then makes up to three health
     * requests through it, 1.5 s apart. The result goes to finishTunnelVerification on the main
     * thread. If the state leaves verifying for this link, or the thread is interrupted during a
     * retry wait, it exits without reporting.
     */
    private void verifyTunnel(String vkJoinLink) {
        new Thread(() -> {
            String error = waitForSocksProxy();
            if (error == null) {
                // Probe the health endpoint through the tunnel a few times
                // before treating the tunnel as broken.
                for (int attempt = 1; attempt <= TUNNEL_VERIFY_ATTEMPTS; attempt++) {
                    if (!isCurrentTunnelVerification(vkJoinLink)) return;
                    error = probeHealth(true);
                    if (error == null) break;
                    if (attempt < TUNNEL_VERIFY_ATTEMPTS && !sleepVerificationRetry()) {
                        return;
                    }
                }
            }
            String finalError = error;
            main.post(() -> finishTunnelVerification(vkJoinLink, finalError));
        }, "simplechat-transport-check").start();
    }

    /**
     * A stale check sees false here, whether the run ended or a newer connected callback switched
     * to another link.
     */
    private synchronized boolean isCurrentTunnelVerification(String vkJoinLink) {
        return fallbackActive
                && "verifying".equals(state.status)
                && state.joinLink.equals(vkJoinLink);
    }

    private boolean sleepVerificationRetry() {
        try {
            Thread.sleep(TUNNEL_VERIFY_RETRY_DELAY_MS);
            return true;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Polls with 400 ms connect attempts and 200 ms pauses until the 8 s deadline. It returns null
     * once a connection is accepted, otherwise text ending in the last error. A port of 0 or below
     * fails at once.
     */
    private String waitForSocksProxy() {
        int port = vk.socksPort();
        if (port <= 0) return "локальный SOCKS-порт не назначен";
        long deadline = System.currentTimeMillis() + SOCKS_READY_TIMEOUT_MS;
        String lastError = "порт ещё не готов";
        while (System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 400);
                return null;
            } catch (Exception error) {
                lastError = safeMessage(error);
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return "ожидание SOCKS-прокси прервано";
                }
            }
        }
        return "локальный SOCKS-прокси не запустился на порту " + port + ": " + lastError;
    }

    /**
     * Returns null for any status from 200 to 399 and a message otherwise. Redirects are not
     * followed, so a 3xx reply counts as healthy. The timestamp query and cache settings keep each
     * request from being answered by a cache.
     */
    private String probeHealth(boolean useSocks) {
        HttpURLConnection connection = null;
        try {
            Proxy proxy = useSocks
                    ? new Proxy(Proxy.Type.SOCKS,
                    InetSocketAddress.createUnresolved("127.0.0.1", vk.socksPort()))
                    : Proxy.NO_PROXY;
            URL url = new URL("https://" + DIRECT_HOST + "/api/health?native_probe="
                    + System.currentTimeMillis());
            connection = (HttpURLConnection) url.openConnection(proxy);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "SimpleChatAndroidTransportCheck/2");
            int status = connection.getResponseCode();
            if (status >= 200 && status < 400) return null;
            return "сервер ответил HTTP " + status;
        } catch (Exception error) {
            return safeMessage(error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Drops results for a run that ended or moved on. On success the proxy override is applied,
     * and only in its completion, after re-checking the state, does the run become connected. That
     * completion resets the failure counters and cooldown, reports ready(true) and schedules the
     * first recovery probe in 5 s.
     */
    private synchronized void finishTunnelVerification(String vkJoinLink, String error) {
        if (!fallbackActive || !"verifying".equals(state.status) || !state.joinLink.equals(vkJoinLink)) {
            return;
        }
        if (error != null) {
            fallbackFailed("Проверка туннеля не пройдена: " + error);
            return;
        }
        applyProxy(() -> {
            synchronized (this) {
                if (!fallbackActive || !"verifying".equals(state.status)) {
                    // If the run ended while the override was being set, the just-applied override
                    // is removed again.
                    clearProxy(() -> {});
                    return;
                }
                proxyApplied = true;
                directFailureCount = 0;
                firstDirectFailureAt = 0L;
                preferences.edit().remove(KEY_LAST_FALLBACK_ATTEMPT).apply();
                state = new TransportState("webrtc-telemost", true, "connected", vkJoinLink, "");
                notifyHost(state);
                host.onTransportReady(true);
                scheduleDirectRecoveryProbe(DIRECT_RECOVERY_INITIAL_PROBE_MS);
            }
        });
    }

    /**
     * Runs on the main thread from the handler; while downloads hold the relay it only reschedules
     * itself. The WebView cookie for the chat host is read here and handed to a worker thread that
     * makes the network probe.
     */
    private void probeDirectRecovery() {
        synchronized (this) {
            if (!fallbackActive || !proxyApplied) return;
            if (activeNativeDownloads > 0) {
                scheduleDirectRecoveryProbe(DIRECT_RECOVERY_PROBE_MS);
                return;
            }
        }
        String clientCookie = CookieManager.getInstance()
                .getCookie("https://" + DIRECT_HOST + "/");
        new Thread(() -> {
            boolean healthy = probeDirectWss(clientCookie) == null;
            main.post(() -> handleDirectRecoveryProbe(healthy));
        }, "simplechat-direct-recovery-check").start();
    }

    // Performs a direct WebSocket upgrade request. Returns null on a 101
    // status line, otherwise a description of the failure.
    private String probeDirectWss(String clientCookie) {
        Socket tcp = null;
        SSLSocket tls = null;
        try {
            // Opens a direct TCP connection with 8 s connect and read timeouts, then layers TLS
            // over it with HTTPS host name checking, so a certificate that does not match the host
            // fails the probe.
            tcp = new Socket();
            tcp.connect(new InetSocketAddress(DIRECT_HOST, 443), CONNECT_TIMEOUT_MS);
            tcp.setSoTimeout(CONNECT_TIMEOUT_MS);
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            tls = (SSLSocket) factory.createSocket(
                    tcp, DIRECT_HOST, 443, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.setSoTimeout(CONNECT_TIMEOUT_MS);
            tls.startHandshake();

            // A random 16-byte key, Base64-encoded, fills the handshake header. Only the status
            // line of the reply is checked, not the accept header.
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            String key = Base64.getEncoder().encodeToString(nonce);
            StringBuilder request = new StringBuilder()
                    .append("GET /ws?native_direct_probe=")
                    .append(System.currentTimeMillis())
                    .append(" HTTP/1.1\r\n")
                    .append("Host: ").append(DIRECT_HOST).append("\r\n")
                    .append("Origin: https://").append(DIRECT_HOST).append("\r\n")
                    .append("Upgrade: websocket\r\n")
                    .append("Connection: Upgrade\r\n")
                    .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                    .append("Sec-WebSocket-Version: 13\r\n")
                    .append("User-Agent: SimpleChatAndroidDirectWssProbe/1\r\n");
            // Sends the WebView's cookie for the host only when one exists.
            if (clientCookie != null && !clientCookie.isBlank()) {
                request.append("Cookie: ").append(clientCookie).append("\r\n");
            }
            request.append("\r\n");
            tls.getOutputStream().write(request.toString().getBytes(StandardCharsets.US_ASCII));
            tls.getOutputStream().flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    tls.getInputStream(), StandardCharsets.US_ASCII));
            String statusLine = reader.readLine();
            // Example: HTTP/1.1 101 Switching Protocols matches and counts as success. HTTP/1.1
            // 403 Forbidden yields a failure message quoting that line, and a stream closed before
            // any line yields the no-reply message.
            if (statusLine != null && statusLine.matches("HTTP/\\S+\\s+101(?:\\s+.*)?")) {
                return null;
            }
            return statusLine == null
                    ? "WSS не вернул ответ"
                    : "WSS ответил: " + statusLine;
        } catch (Exception error) {
            return safeMessage(error);
        } finally {
            // The TLS socket was created with autoClose true, so closing it also closes tcp;
            // closing an already closed socket has no effect.
            if (tls != null) {
                try { tls.close(); } catch (Exception ignored) {}
            }
            if (tcp != null) {
                try { tcp.close(); } catch (Exception ignored) {}
            }
        }
    }

    // Two successful probes in a row are needed before leaving the reserve.
    private synchronized void handleDirectRecoveryProbe(boolean success) {
        // Results arriving after the run ended are dropped. Example: success, failure, success,
        // success resets to zero at the failure and switches back only after the last two. Every
        // other outcome schedules the next probe in 15 s.
        if (!fallbackActive || !proxyApplied) return;
        directRecoverySuccesses = success ? directRecoverySuccesses + 1 : 0;
        if (directRecoverySuccesses >= DIRECT_RECOVERY_SUCCESSES) {
            switchBackToDirect();
        } else {
            scheduleDirectRecoveryProbe(DIRECT_RECOVERY_PROBE_MS);
        }
    }

    /**
     * Stops the relay before the override is cleared. proxyApplied stays true until the clear
     * completes, and then the armed direct state and ready(false) are reported. A download started
     * meanwhile postpones the switch by 15 s.
     */
    private synchronized void switchBackToDirect() {
        if (!fallbackActive) return;
        if (activeNativeDownloads > 0) {
            scheduleDirectRecoveryProbe(DIRECT_RECOVERY_PROBE_MS);
            return;
        }
        cancelTimers();
        fallbackActive = false;
        vk.stop();
        String joinLink = preferences.getString(KEY_LINK, state.joinLink);
        clearProxy(() -> {
            synchronized (this) {
                proxyApplied = false;
                state = directState(true, joinLink, "");
                notifyHost(state);
                host.onTransportReady(false);
            }
        });
    }

    /**
     * Ends a run: timers are cancelled, the relay is stopped and the flags are cleared. A direct
     * state with status error keeps the reason visible, and the Host learns of it only after the
     * proxy override is gone. Calls after the run has ended do nothing, so late timeouts have no
     * effect.
     */
    private synchronized void fallbackFailed(String error) {
        if (!fallbackActive) return;
        cancelTimers();
        fallbackActive = false;
        proxyApplied = false;
        vk.stop();
        String joinLink = preferences.getString(KEY_LINK, state.joinLink);
        state = new TransportState("direct", true, "error", joinLink,
                error == null ? "" : error);
        clearProxy(() -> {
            notifyHost(state);
            host.onTransportReady(false);
        });
    }

    /**
     * Status priority: a non-blank error gives direct-degraded, otherwise enabled gives
     * fallback-armed, otherwise direct. For example, (true, link, "") yields fallback-armed. A
     * null link or error becomes empty text.
     */
    private TransportState directState(boolean enabled, String joinLink, String error) {
        String cleanError = error == null ? "" : error;
        return new TransportState("direct", enabled,
                !cleanError.isBlank() ? "direct-degraded" : enabled ?
                        "fallback-armed" : "direct", joinLink == null ? "" : joinLink, cleanError);
    }

    /**
     * Each schedule removes the earlier posting first, so at most one instance of each timer is
     * pending.
     */
    private void scheduleStartTimeout() {
        cancelStartTimeout();
        main.postDelayed(startTimeout, TRANSPORT_START_TIMEOUT_MS);
    }

    private void cancelStartTimeout() {
        main.removeCallbacks(startTimeout);
    }

    private void scheduleReconnectTimeout() {
        cancelReconnectTimeout();
        main.postDelayed(reconnectTimeout, TRANSPORT_RECONNECT_TIMEOUT_MS);
    }

    private void cancelReconnectTimeout() {
        main.removeCallbacks(reconnectTimeout);
    }

    private void scheduleDirectRecoveryProbe(long delayMs) {
        main.removeCallbacks(directRecoveryProbe);
        main.postDelayed(directRecoveryProbe, delayMs);
    }

    /**
     * Cancels all three timers; used whenever a run starts, ends or is reconfigured.
     */
    private void cancelTimers() {
        cancelStartTimeout();
        cancelReconnectTimeout();
        main.removeCallbacks(directRecoveryProbe);
    }

    // Clearing the override is asynchronous; completion runs once it is done.
    private void clearProxy(Runnable completion) {
        // Without override support there is nothing to clear, so completion runs immediately on
        // the calling thread.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            completion.run();
            return;
        }
        ProxyController.getInstance().clearProxyOverride(mainExecutor, completion);
    }

    /**
     * Unconditional teardown that does not notify the Host; the override clear is fire-and-forget.
     * Unlike the other transitions, it is not synchronized.
     */
    void stop() {
        cancelTimers();
        fallbackActive = false;
        proxyApplied = false;
        vk.stop();
        clearProxy(() -> {});
    }

    /**
     * A null or blank message is replaced by the exception's simple class name, so callers always
     * get some text.
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    /**
     * Reads the enabled flag from JSON text such as {"enabled":true}; a missing key, malformed
     * text or null input gives false.
     */
    static boolean parseEnabled(String value) {
        try {
            return new JSONObject(value).optBoolean("enabled", false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads joinLink from the same kind of JSON text; a missing key or invalid text gives empty
     * text.
     */
    static String parseJoinLink(String value) {
        try {
            return new JSONObject(value).optString("joinLink", "");
        } catch (Exception ignored) {
            return "";
        }
    }
}
