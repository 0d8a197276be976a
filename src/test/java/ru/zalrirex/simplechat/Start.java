package ru.zalrirex.simplechat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import ru.zalrirex.simplechat.host.AndroidKeyStoreStandIn;
import ru.zalrirex.simplechat.host.ChatServer;

/**
 * The app's host: starts SimpleChatApplication and MainActivity under Robolectric, with the chat
 * server, keystore and WebView proxy stand-ins, and prints what the chat WebView was given.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ChatServer.start(new File("target/chat-files"));
        AndroidKeyStoreStandIn.install();
        PageScripts.ALL.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf((WebView) root.getChildAt(0));
        System.out.println("Loaded URL: " + page.getLastLoadedUrl());
        for (String script : PageScripts.ALL) System.out.println("Page script: " + script);
    }
}
