// Stand-in for the WebView's feature check: Robolectric's WebView has no Chromium behind it, so
// androidx.webkit reports PROXY_OVERRIDE unsupported. This shadow reports it supported, for the
// ProxyController stand-in beside it.
package ru.zalrirex.simplechat.host;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.PROXY_OVERRIDE.equals(feature);
    }
}
