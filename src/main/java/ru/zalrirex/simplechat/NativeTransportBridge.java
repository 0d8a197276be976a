/*
 * Gives the page's JavaScript access to TransportManager. Each method forwards one call, and where
 * the manager answers with a state, it is returned as a toJson string, because a JavaScript
 * interface passes strings and primitives more readily than objects. WebView calls these methods
 * on its own bridge thread, not on the main thread.
 */
package ru.zalrirex.simplechat;

import android.webkit.JavascriptInterface;

final class NativeTransportBridge {

    private final TransportManager transport;

    NativeTransportBridge(TransportManager transport) {
        this.transport = transport;
    }

    @JavascriptInterface
    public String getState() {
        return transport.state().toJson();
    }

    /**
     * Takes the page's {"enabled":…,"joinLink":…} and answers the new state.
     */
    @JavascriptInterface
    public String configure(String settingsJson) {
        // Both fields are parsed from the same JSON string before configure runs, and the
        // resulting state is returned.
        return transport.configure(
                TransportManager.parseEnabled(settingsJson),
                TransportManager.parseJoinLink(settingsJson)
        ).toJson();
    }

    @JavascriptInterface
    public String provisionJoinLink(String joinLink) {
        return transport.provisionJoinLink(joinLink).toJson();
    }

    @JavascriptInterface
    public String requestFallback() {
        return transport.requestFallback().toJson();
    }

    @JavascriptInterface
    public void reportDirectFailure(String reason) {
        transport.reportDirectFailure(reason);
    }

    @JavascriptInterface
    public void reportDirectHealthy() {
        transport.reportDirectHealthy();
    }

    /**
     * Returns a plain boolean, with no state JSON.
     */
    @JavascriptInterface
    public boolean isFallbackArmed() {
        return transport.isFallbackArmed();
    }
}
