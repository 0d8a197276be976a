/*
 * Robolectric tests of the reserve transport. The SimpleChatNativeTransport bridge is configured
 * with a join link, and the TransportManager is read from the activity's transport field. Results
 * are checked through four things: the bridge's JSON state, the proxy rule captured by
 * ShadowProxyController, the requests the local chat server logged, and status strings in the
 * recorded page scripts. connectReserve relies on App.reserve to bring the reserve up. Later tests
 * push TransportState changes straight into the manager to reach states the network would
 * otherwise have to produce.
 */
package ru.zalrirex.simplechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zalrirex.simplechat.host.ShadowProxyController;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private static final String LINK = App.JOIN_LINK;
    private MainActivity activity;
    private NativeTransportBridge bridge;

    @After
    public void close() {
        App.close();
    }

    private void open(String joinLink) throws Exception {
        activity = App.launch();
        bridge = App.bridge(activity, "SimpleChatNativeTransport");
        bridge.configure("{\"enabled\":true,\"joinLink\":\"" + joinLink + "\"}");
        App.idle();
    }

    private TransportManager transport() throws Exception {
        return App.field(activity, "transport");
    }

    private void connectReserve() throws Exception {
        activity = App.launch();
        bridge = App.reserve(activity);
    }

    /**
     * Index of the first script text holding the given status, or -1 if none; comparing two
     * positions checks the order in which statuses reached the page, for example starting before
     * connecting.
     */
    private static int position(String status) {
        return App.scripts().indexOf("\\\"status\\\":\\\"" + status + "\\\"");
    }

    @Test
    public void reserveCarriesTheChatUntilDirectRecovers() throws Exception {
        connectReserve();
        // While the reserve carries the chat, the loaded page URL gets a native_transport
        // parameter.
        assertTrue(shadowOf(App.page(activity)).getLastLoadedUrl().contains("native_transport="));
        assertTrue(position("starting") >= 0);
        assertTrue(position("starting") < position("connecting"));
        assertTrue(position("connecting") < position("verifying"));
        assertTrue(position("verifying") < position("connected"));
        VkWebRtcTransportController vk = App.field(transport(), "vk");
        // The WebView is proxied through the reserve controller's local SOCKS port.
        assertEquals("socks://127.0.0.1:" + vk.socksPort(), ShadowProxyController.rule);
        // The server logged a health probe whose source address is 127.0.0.2.
        assertTrue(App.server.requests.stream()
                .anyMatch(request -> request.startsWith("from 127.0.0.2\nGET /api/health?native_probe=")));

        App.loaded(activity);
        PageScripts.ALL.clear();
        App.until(Duration.ofSeconds(1), () -> position("fallback-armed") >= 0);
        assertEquals("", ShadowProxyController.rule);
        assertEquals(2, App.server.requests.stream()
                .filter(request -> request.startsWith("from 127.0.0.1\nGET /ws?native_direct_probe=")).count());
        assertTrue(App.scripts().contains("simplechat-transport-ready"));
    }

    @Test
    public void onlySustainedDirectFailuresStartTheReserve() throws Exception {
        open(LINK);
        // Three quick failures only mark direct as degraded.
        for (int failure = 0; failure < 3; failure++) bridge.reportDirectFailure("WebSocket закрыт");
        assertTrue(bridge.getState().contains("\"status\":\"direct-degraded\""));
        // Just over six seconds of wall-clock time pass before the fourth failure, and only then
        // does the mode switch to the reserve.
        Thread.sleep(6_100);
        bridge.reportDirectFailure("WebSocket закрыт");
        assertTrue(bridge.getState().contains("\"mode\":\"webrtc-telemost\""));
    }

    @Test
    public void captchaShowsItsPageAndClosingItReturnsToDirect() throws Exception {
        connectReserve();
        // A captcha status followed by its URL shows the captcha view; closing it ends the
        // reserve, returns the mode to direct and empties the proxy rule.
        transport().onState(new TransportState("webrtc-telemost", true, "captcha", LINK, ""));
        transport().onCaptcha("https://telemost.yandex.ru/captcha?id=7");
        App.idle();
        View captcha = App.field(activity, "captchaView");
        assertEquals(View.VISIBLE, captcha.getVisibility());
        assertEquals("https://telemost.yandex.ru/captcha?id=7", shadowOf((android.webkit.WebView) captcha).getLastLoadedUrl());

        ((View) App.field(activity, "captchaClose")).performClick();
        App.idle();
        assertEquals(View.GONE, captcha.getVisibility());
        assertTrue(bridge.getState().contains("CAPTCHA закрыта"));
        assertTrue(bridge.getState().contains("\"mode\":\"direct\""));
        assertEquals("", ShadowProxyController.rule);
    }

    @Test
    public void thirdTemporaryRefusalEndsTheReserve() throws Exception {
        connectReserve();
        // Three retryable errors in a row end the reserve with an error status and an empty proxy
        // rule.
        for (int refusal = 0; refusal < 3; refusal++) {
            transport().onState(new TransportState("webrtc-telemost", true, "retryable-error", LINK, ""));
        }
        App.idle();
        String state = bridge.getState();
        assertTrue(state.contains("\"status\":\"error\""));
        assertTrue(state.contains("Телемост повторно отклонил подключение"));
        assertEquals("", ShadowProxyController.rule);
    }

    @Test
    public void reserveNeedsASavedLinkWithAHost() throws Exception {
        activity = App.launch();
        bridge = App.bridge(activity, "SimpleChatNativeTransport");
        // Without a config the refusal comes back at once; a join link without a host fails later,
        // so the test polls the state until the error appears.
        assertTrue(bridge.requestFallback().contains("Сначала включите резервный WebRTC"));

        bridge.configure("{\"enabled\":true,\"joinLink\":\"telemost\"}");
        bridge.requestFallback();
        App.until(() -> bridge.getState().contains("\"status\":\"error\""));
        assertTrue(bridge.getState().contains("Не удалось определить адрес Телемоста"));
    }
}
