/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface, and most of them just
 * forward to the MainActivity given to the constructor. The version getters return the BuildConfig
 * constants compiled into this build. The two JSON-taking methods parse a string from the page and
 * fill any missing keys with defaults. Any exception, whether from parsing or from the activity
 * call, is swallowed. offerUpdate also drops offers that are not newer than this build.
 */
package ru.zalrirex.simplechat;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

final class NativeAppBridge {

    /**
     * The single target of all forwarded calls; the bridge keeps no other state.
     */
    private final MainActivity activity;

    NativeAppBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @JavascriptInterface
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @JavascriptInterface
    public boolean hasMicrophonePermission() {
        return activity.microphonePermissionGranted();
    }

    @JavascriptInterface
    public void requestMicrophonePermission() {
        activity.requestMicrophonePermissionFromWeb();
    }

    @JavascriptInterface
    public void prepareMicrophoneCapture() {
        activity.prepareMicrophoneCapture();
    }

    @JavascriptInterface
    public boolean hasCameraPermission() {
        return activity.cameraPermissionGranted();
    }

    @JavascriptInterface
    public void requestCameraPermission() {
        activity.requestCameraPermissionFromWeb();
    }

    @JavascriptInterface
    public void setVoiceSessionActive(boolean active, String route) {
        activity.setVoiceSessionActive(active, route);
    }

    @JavascriptInterface
    public void setAudioRoute(String route) {
        activity.setVoiceAudioRoute(route);
    }

    @JavascriptInterface
    public void captureSession() {
        activity.captureNativeSession();
    }

    @JavascriptInterface
    public void clearSession() {
        activity.clearNativeSession();
    }

    @JavascriptInterface
    public void markUiVersionApplied() {
        activity.markUiVersionApplied();
    }

    /**
     * The returned int goes back to the page, and finishBackgroundUpload takes an int named
     * transportHold.
     */
    @JavascriptInterface
    public int beginBackgroundUpload() {
        return activity.beginBackgroundUpload();
    }

    @JavascriptInterface
    public void finishBackgroundUpload(int transportHold) {
        activity.finishBackgroundUpload(transportHold);
    }

    @JavascriptInterface
    public void discardIncomingShare() {
        activity.discardIncomingShare();
    }

    @JavascriptInterface
    public void enterVideoPictureInPicture(int width, int height) {
        activity.enterVideoPictureInPicture(width, height);
    }

    @JavascriptInterface
    public void updateAudioPlayback(String stateJson) {
        try {
            // Malformed JSON throws here and lands in the empty catch, so the activity is not
            // called at all.
            JSONObject json = new JSONObject(stateJson);
            // Each missing key falls back to a default; for example, {"playing":true} gives the
            // default title with playing true and zero duration and position.
            activity.updateAudioPlayback(
                    json.optString("title", "Аудио"),
                    json.optBoolean("playing", false),
                    json.optLong("duration_ms", 0L),
                    json.optLong("position_ms", 0L)
            );
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void clearAudioPlayback() {
        activity.clearAudioPlayback();
    }

    @JavascriptInterface
    public void offerUpdate(String updateJson) {
        try {
            JSONObject json = new JSONObject(updateJson);
            // A missing or non-numeric version_code becomes 0, which is never above VERSION_CODE,
            // so such offers are dropped.
            int remoteVersionCode = json.optInt("version_code", 0);
            // Only strictly newer builds get through: with VERSION_CODE 116, a remote 116 returns
            // here and a remote 117 goes on to showUpdateOffer.
            if (remoteVersionCode <= BuildConfig.VERSION_CODE) {
                return;
            }
            // The remaining fields default to a placeholder name, an empty URL, empty notes and
            // force false, and no other check is made here.
            activity.showUpdateOffer(
                    remoteVersionCode,
                    json.optString("version_name", "новая версия"),
                    json.optString("download_url", ""),
                    json.optString("notes", ""),
                    json.optBoolean("force", false)
            );
        } catch (Exception ignored) {
        }
    }
}
