// Stand-in for the WebView's proxy override (androidx.webkit.ProxyController), which needs
// Chromium: it records the rule that is set ("" once cleared) and runs each completion on the
// given executor, as the WebView does once the override is in place.
package ru.zalrirex.simplechat.host;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProxyController.class)
public class ShadowProxyController {
    /** The proxy URL of the override in force, "" when none. */
    public static volatile String rule = "";

    private static final ProxyController CONTROLLER = new ProxyController() {
        @Override
        public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
            rule = config.getProxyRules().isEmpty() ? "" : config.getProxyRules().get(0).getUrl();
            executor.execute(listener);
        }

        @Override
        public void clearProxyOverride(Executor executor, Runnable listener) {
            rule = "";
            executor.execute(listener);
        }
    };

    @Implementation
    public static ProxyController getInstance() {
        return CONTROLLER;
    }
}
