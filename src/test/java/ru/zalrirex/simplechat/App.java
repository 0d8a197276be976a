package ru.zalrirex.simplechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.zalrirex.simplechat.host.AndroidKeyStoreStandIn;
import ru.zalrirex.simplechat.host.ChatServer;
import ru.zalrirex.simplechat.host.ShadowProxyController;

/** The host's part for the tests: the stand-ins, the activity, its page and the main looper. */
final class App {
    static final File FILES = new File("target/chat-files");
    static final String JOIN_LINK = "https://telemost.yandex.ru/j/12345678";
    static ChatServer server;
    static ActivityController<MainActivity> running;

    static MainActivity launch(Intent intent) throws Exception {
        FILES.mkdirs();
        server = ChatServer.start(FILES);
        AndroidKeyStoreStandIn.install();
        PageScripts.ALL.clear();
        // FileProvider caches each authority's roots for the process; every test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        running = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return running.get();
    }

    static MainActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Stops the activity so that no tunnel or probe of one test runs into the next. */
    static void close() {
        if (running != null) running.pause().stop().destroy();
        running = null;
        idle();
    }

    static WebView page(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    /** The object the page reaches as window.<name>. */
    @SuppressWarnings("unchecked")
    static <T> T bridge(MainActivity activity, String name) {
        return (T) shadowOf(page(activity)).getJavascriptInterface(name);
    }

    /** The page finished loading, as the WebView reports it. */
    static void loaded(MainActivity activity) {
        WebView page = page(activity);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://chat.example/");
        idle();
    }

    /** The page saves an enabled reserve and asks for it; returns once WebView uses the tunnel. */
    static NativeTransportBridge reserve(MainActivity activity) throws Exception {
        NativeTransportBridge bridge = bridge(activity, "SimpleChatNativeTransport");
        bridge.configure("{\"enabled\":true,\"joinLink\":\"" + JOIN_LINK + "\"}");
        idle();
        PageScripts.ALL.clear();
        bridge.requestFallback();
        until(() -> ShadowProxyController.rule.startsWith("socks://"));
        idle();
        return bridge;
    }

    /** The system's permission dialog answers the activity's last request. */
    static void answer(MainActivity activity, int requestCode, boolean granted, String... permissions) {
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permissions);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    static String scripts() {
        return String.join("\n", PageScripts.ALL);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock standing, until the condition holds (30 s at most). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        until(Duration.ZERO, condition);
    }

    /** Runs the main looper, moving its clock by step each time, until the condition holds. */
    static void until(Duration step, BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 3000 && !condition.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
