package ru.zalrirex.simplechat;

import android.content.Context;
import android.net.Uri;

import telemost.tunnel.TelemostTunnel;

/**
 * Runs the reserve WebRTC tunnel through a Telemost conference and reports its progress to the
 * listener. Each start gets a new run number; results of an older run are dropped. The listener is
 * never called while this object's monitor is held.
 */
final class VkWebRtcTransportController implements TransportController {
    private static final String MODE = "webrtc-telemost";

    private final YandexDnsResolver resolver;
    private final Listener listener;

    private TelemostTunnel tunnel;
    private int run;
    private int socksPort;
    private String captchaUrl = "";
    private TransportState state = new TransportState(MODE, false, "stopped", "", "");

    VkWebRtcTransportController(Context context, Listener listener) {
        resolver = new YandexDnsResolver(context);
        this.listener = listener;
    }

    @Override
    public synchronized TransportState state() {
        return state;
    }

    @Override
    public void start(String joinLink) {
        int current;
        synchronized (this) {
            stop();
            current = run;
        }
        report(current, "connecting", joinLink, "");
        new Thread(() -> connect(current, joinLink), "simplechat-telemost-start").start();
    }

    // The conference host is resolved before the tunnel starts; the engine dials that address.
    private void connect(int current, String joinLink) {
        String host = Uri.parse(joinLink).getHost();
        String address = resolver.resolve(host);
        if (address.isEmpty()) {
            report(current, "error", joinLink, "Не удалось определить адрес Телемоста " + host);
            return;
        }
        TelemostTunnel opened = TelemostTunnel.open(joinLink, address, new TelemostTunnel.Listener() {
            @Override
            public void onReady(int port) {
                synchronized (VkWebRtcTransportController.this) {
                    if (current != run) return;
                    socksPort = port;
                }
                report(current, "connected", joinLink, "");
            }

            @Override
            public void onReconnecting() {
                report(current, "connecting", joinLink, "");
            }

            @Override
            public void onCaptcha(String url) {
                synchronized (VkWebRtcTransportController.this) {
                    if (current != run) return;
                    captchaUrl = url == null ? "" : url;
                }
                if (report(current, "captcha", joinLink, "")) listener.onCaptcha(url);
            }

            @Override
            public void onError(String message, boolean retryable) {
                report(current, retryable ? "retryable-error" : "error", joinLink, message);
            }
        });
        synchronized (this) {
            if (current == run) {
                tunnel = opened;
                return;
            }
        }
        opened.close();
    }

    /** Returns false, and tells nobody, when the run is no longer current. */
    private boolean report(int current, String status, String joinLink, String error) {
        TransportState next = new TransportState(MODE, true, status, joinLink, error);
        synchronized (this) {
            if (current != run) return false;
            state = next;
        }
        listener.onState(next);
        return true;
    }

    @Override
    public synchronized void stop() {
        run++;
        if (tunnel != null) tunnel.close();
        tunnel = null;
        socksPort = 0;
        captchaUrl = "";
        state = new TransportState(MODE, false, "stopped", "", "");
    }

    /** 0 while no tunnel is ready. */
    synchronized int socksPort() {
        return socksPort;
    }

    /** "" while no CAPTCHA is pending. */
    synchronized String captchaUrl() {
        return captchaUrl;
    }
}
