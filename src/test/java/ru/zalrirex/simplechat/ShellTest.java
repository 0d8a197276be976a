/*
 * Robolectric tests of the activity shell around the chat WebView. They cover the start URL and
 * transport state, the session cookie across launches, chat links, the UI refresh marker, the
 * order of back presses, and the background-upload hold. Each test launches MainActivity through
 * App and reaches the SimpleChatNativeApp bridge by its JavaScript name. Several tests close and
 * relaunch to see what a new launch remembers.
 */
package ru.zalrirex.simplechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The URL the activity loads first and the one the session cookie is stored under.
     */
    private static final String CHAT = "https://chat.example/";

    @After
    public void close() {
        App.close();
    }

    private static NativeAppBridge app(MainActivity activity) {
        return App.bridge(activity, "SimpleChatNativeApp");
    }

    @Test
    public void startLoadsTheChatAndHandsThePageItsTransport() throws Exception {
        MainActivity activity = App.launch();
        assertEquals(CHAT, shadowOf(App.page(activity)).getLastLoadedUrl());
        assertTrue(App.scripts().contains("window.__simpleChatNativeTransportState("));
        // The state JSON is embedded as a quoted string inside the script, so its quotes appear
        // backslash-escaped.
        assertTrue(App.scripts().contains("\\\"status\\\":\\\"direct\\\""));
    }

    @Test
    public void loginSurvivesALostCookieStoreUntilThePageClearsIt() throws Exception {
        App.launch();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(CHAT, "chat_session=tok123; Secure");
        App.close();
        // Wiping the store after closing models a lost cookie store; the next launch must bring
        // the session cookie back.
        cookies.removeAllCookies(null);

        MainActivity activity = App.launch();
        assertEquals("chat_session=tok123", cookies.getCookie(CHAT));

        app(activity).clearSession();
        App.idle();
        // clearSession leaves chat_session with an empty value rather than removing it, and after
        // the next wipe nothing restores the session.
        assertEquals("chat_session=", cookies.getCookie(CHAT));
        App.close();
        cookies.removeAllCookies(null);
        App.launch();
        assertNull(cookies.getCookie(CHAT));
    }

    @Test
    public void chatLinkOpensItsChatOnceThePageHasLoaded() throws Exception {
        MainActivity activity = App.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(CHAT + "?chat=c7")));
        // The chat id from the link is held until the page has loaded; no open script is sent
        // before App.loaded.
        assertFalse(App.scripts().contains("openChatFromNotification"));
        App.loaded(activity);
        assertTrue(App.scripts().contains("window.openChatFromNotification(\"c7\")"));

        // Clearing the recorded scripts makes the next check see only what onNewIntent caused.
        PageScripts.ALL.clear();
        activity.onNewIntent(new Intent().putExtra("simplechat_chat_id", "c8"));
        App.idle();
        assertTrue(App.scripts().contains("window.openChatFromNotification(\"c8\")"));
    }

    @Test
    public void appliedUiVersionStopsTheAssetRefresh() throws Exception {
        MainActivity activity = App.launch();
        App.loaded(activity);
        // The refresh marker is sent on every load until markUiVersionApplied is called, and a
        // relaunch shows the call was remembered.
        assertTrue(App.scripts().contains("simplechat-native-refresh:116"));
        app(activity).markUiVersionApplied();
        App.close();

        activity = App.launch();
        App.loaded(activity);
        assertFalse(App.scripts().contains("simplechat-native-refresh:116"));
    }

    /**
     * Each back press closes one layer: first the fullscreen video, then the captcha view, then
     * one step of page history, and only then does the activity finish.
     */
    @Test
    public void backClosesVideoThenCaptchaThenHistoryThenLeaves() throws Exception {
        MainActivity activity = App.launch();
        WebView page = App.page(activity);
        View video = new View(activity);
        boolean[] videoHidden = {false};
        shadowOf(page).getWebChromeClient().onShowCustomView(video, () -> videoHidden[0] = true);
        activity.onTransportCaptcha("https://telemost.yandex.ru/captcha?id=1");
        App.idle();
        View captcha = App.field(activity, "captchaView");
        shadowOf(page).setCanGoBack(true);

        activity.onBackPressed();
        assertTrue(videoHidden[0]);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, captcha.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, captcha.getVisibility());
        // Closing the captcha must not also step back through page history.
        assertEquals(0, shadowOf(page).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundUploadHoldsTheReserveUntilItFinishes() throws Exception {
        MainActivity activity = App.launch();
        // With no reserve transport the call returns 0; once the reserve is up it returns the
        // SOCKS port and counts one active download until finishBackgroundUpload receives that
        // same value.
        assertEquals(0, app(activity).beginBackgroundUpload());
        App.reserve(activity);
        VkWebRtcTransportController vk = App.field(App.field(activity, "transport"), "vk");
        int hold = app(activity).beginBackgroundUpload();
        assertEquals(vk.socksPort(), hold);
        assertEquals(1, (int) App.field(App.field(activity, "transport"), "activeNativeDownloads"));
        app(activity).finishBackgroundUpload(hold);
        assertEquals(0, (int) App.field(App.field(activity, "transport"), "activeNativeDownloads"));
    }
}
