/*
 * Shadows WebView.evaluateJavascript so tests can search every evaluated script. Both collections
 * are static, so they outlive each WebView and each test until a test clears them.
 */
package ru.zalrirex.simplechat;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last script; this keeps every one, in order, and its callback. */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    static final List<String> ALL = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the script text, so the same script evaluated twice keeps only the later callback,
     * and a script evaluated without a callback adds no entry.
     */
    static final Map<String, ValueCallback<String>> CALLBACKS = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        ALL.add(script);
        if (callback != null) CALLBACKS.put(script, callback);
    }
}
