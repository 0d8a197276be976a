package ru.zalrirex.simplechat;

import android.webkit.JavascriptInterface;

final class NativePushBridge {

    private final MainActivity activity;

    NativePushBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getState() {
        return activity.nativePushState();
    }

    @JavascriptInterface
    public void configure(String configJson) {
        activity.configureNativePush(configJson);
    }

    @JavascriptInterface
    public void requestPermissionAndRegister() {
        activity.requestAndRegisterNativePush();
    }

    @JavascriptInterface
    public void unregister() {
        activity.unregisterNativePush();
    }

    /**
     * The chat that is open on screen: its notification is removed, and its pushes are suppressed
     * while the app is visible.
     */
    @JavascriptInterface
    public void setActiveChat(String chatId) {
        SimpleChatFirebase.setActiveChat(activity, chatId);
    }
}
