/*
 * Exercises MainActivity's media features as the page reaches them through the SimpleChatNativeApp
 * bridge and the WebChromeClient. The features are runtime permissions and the events sent back to
 * the page, WebRTC permission requests, voice-session audio routing, the playback notification and
 * its buttons, and picture-in-picture. System permission answers are dispatched through
 * App.answer, and JavaScript sent to the page is read back from PageScripts.
 */
package ru.zalrirex.simplechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Rational;
import android.webkit.PermissionRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private static final String CAMERA = Manifest.permission.CAMERA;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private NativeAppBridge bridge;

    @Before
    public void open() throws Exception {
        activity = App.launch();
        bridge = App.bridge(activity, "SimpleChatNativeApp");
    }

    @After
    public void close() {
        App.close();
    }

    @Test
    public void pageHearsTheSystemAnswerForMicrophoneAndCamera() {
        bridge.requestMicrophonePermission();
        // idle runs what the bridge call queued on the main looper before the request is checked.
        App.idle();
        assertEquals(MIC, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 7022 is the microphone request code and 7024 the camera one; each answer is reported to
        // the page as a window event.
        App.answer(activity, 7022, true, MIC);
        assertTrue(App.scripts().contains("'simplechat-microphone-permission',{detail:{granted:true}}"));

        bridge.requestCameraPermission();
        App.idle();
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial still reaches the page, with granted:false.
        App.answer(activity, 7024, false, CAMERA);
        assertTrue(App.scripts().contains("'simplechat-camera-permission',{detail:{granted:false}}"));
    }

    /**
     * A PermissionRequest asking for audio and video capture that records whether it was granted,
     * and with which resources, or denied.
     */
    private static final class PageRequest extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://chat.example/");
        }

        @Override
        public String[] getResources() {
            return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void webRtcRequestIsGrantedOrDeniedAsTheSystemAnswers() {
        PageRequest refused = new PageRequest();
        shadowOf(App.page(activity)).getWebChromeClient().onPermissionRequest(refused);
        // One WebRTC request becomes a single system request for both microphone and camera, under
        // the microphone code.
        assertArrayEquals(new String[] {MIC, CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Refusing both permissions makes the activity deny the page's request.
        App.answer(activity, 7022, false, MIC, CAMERA);
        assertTrue(refused.denied);

        PageRequest allowed = new PageRequest();
        shadowOf(App.page(activity)).getWebChromeClient().onPermissionRequest(allowed);
        // When both are granted, every requested resource is granted and the page is also told
        // that the camera is allowed.
        App.answer(activity, 7022, true, MIC, CAMERA);
        assertArrayEquals(allowed.getResources(), allowed.granted);
        assertTrue(App.scripts().contains("'simplechat-camera-permission',{detail:{granted:true}}"));
    }

    @Test
    public void voiceSessionRoutesAudioAndEndsInNormalMode() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The earpiece route puts audio into communication mode with the speaker off and points
        // the volume keys at the voice-call stream.
        bridge.setVoiceSessionActive(true, "earpiece");
        App.idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());

        bridge.setAudioRoute("speaker");
        App.idle();
        assertTrue(audio.isSpeakerphoneOn());
        bridge.setAudioRoute("earpiece");
        // Ending the session restores normal mode and the music stream for the volume keys, while
        // the speakerphone still reads on afterwards.
        bridge.setVoiceSessionActive(false, null);
        App.idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // An empty route starts the session with the speaker off, as the earpiece does.
        bridge.setVoiceSessionActive(true, "");
        App.idle();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void playbackNotificationSendsItsButtonsToThePage() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The payload carries a title, whether playback is running, and the duration in
        // milliseconds.
        bridge.updateAudioPlayback("{\"title\":\"Песня\",\"playing\":true,\"duration_ms\":60000}");
        App.idle();
        // 7301 is the id the playback notification is posted under.
        Notification shown = shadowOf(notifications).getNotification(7301);
        assertEquals("Песня", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, shown.actions.length);
        // While playing, the middle of the three actions is the pause button.
        assertEquals("Пауза", shown.actions[1].title.toString());

        // Firing the button's PendingIntent is turned into a "pause" command for the page's
        // __simpleChatMediaCommand.
        shown.actions[1].actionIntent.send();
        App.idle();
        assertTrue(App.scripts().contains("window.__simpleChatMediaCommand?.(\"pause\")"));
        bridge.clearAudioPlayback();
        App.idle();
        assertNull(shadowOf(notifications).getNotification(7301));
    }

    /** Keeps the parameters of the last picture-in-picture request. */
    @Implements(Activity.class)
    public static class PictureInPictureRecorder extends ShadowActivity {
        /**
         * Static, so the request stays readable after the shadow instance that recorded it.
         */
        static PictureInPictureParams last;

        @Implementation
        @Override
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            last = params;
            // Calling super keeps the default behaviour, so the activity then reports that it is
            // in picture-in-picture mode.
            return super.enterPictureInPictureMode(params);
        }
    }

    @Test
    @Config(shadows = PictureInPictureRecorder.class)
    public void pictureInPictureClampsTheRatioOrTellsThePageItCannot() {
        // Without the system picture-in-picture feature the request fails: a toast is shown and
        // the page is told false.
        bridge.enterVideoPictureInPicture(1920, 600);
        App.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось открыть Picture-in-Picture"));
        assertTrue(App.scripts().contains("__simpleChatNativePictureInPictureChanged?.(false)"));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        bridge.enterVideoPictureInPicture(1920, 600);
        App.idle();
        // 1920:600 is 3.2, above Android's 2.39 limit, so the height becomes 804 (1920 / 2.39 ≈
        // 803.3, rounded up), giving a ratio of about 2.388.
        assertEquals(new Rational(1920, 804), PictureInPictureRecorder.last.getAspectRatio());
        // A zero width gives the tallest allowed shape, 804:1920, which is about 0.419 and just
        // inside 1/2.39.
        bridge.enterVideoPictureInPicture(0, 1920);
        App.idle();
        assertEquals(new Rational(804, 1920), PictureInPictureRecorder.last.getAspectRatio());
        assertTrue(activity.isInPictureInPictureMode());
    }
}
