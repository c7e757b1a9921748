/*
 * Drives the page's sound, video-texture and speech commands through AppStarter and checks what
 * reaches Robolectric's MediaPlayer and TextToSpeech shadows. Each test starts the sample app
 * outside VR with two placeholder media files in the content directory. It then reads the players
 * back in the order they were created. Replies to the page are checked as the last script the
 * WebView evaluated.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

// Page commands for sound, video textures and speech on the sample product, through Robolectric's
// MediaPlayer (every file plays 4 s) and TextToSpeech.
@RunWith(RobolectricTestRunner.class)
public class MediaCommandsTest {

    /**
     * Filled by the shadow's create listener, so index 0 is the first player a test created (the
     * audio) and index 1 the next (the video).
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void reset() throws Exception {
        // Any data source reports a 4000 ms duration and no preparation delay, so players are
        // ready as soon as they are created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // VR statics are reset because they survive from earlier tests in the same JVM.
        Lepton.VR_ENABLED = false;
        VR.ACTIVE = false;
        VR.thisVR = null;
        AppStarter.startWithSample();
        // placeholders: Robolectric's player does not decode
        Files.write(new File(ContentManagerQS.APP_DIR, "beep.wav").toPath(), new byte[44]);
        // The video sits under product/, which is the relative path the playvideotexture command
        // gives.
        Files.write(new File(ContentManagerQS.APP_DIR, "product/clip.mp4").toPath(), new byte[64]);
    }

    @After
    public void leaveVR() {
        // Each test is left outside VR with no pending swap, because this test switches VR on.
        Lepton.VR_ENABLED = false;                                          // as other tests start
        VR.REQUEST_VR_SWAP_TO = false;
    }

    private static void send(String command) {
        AppStarter.send(command);
    }

    /**
     * Idles the main looper first, so a script posted there has been evaluated before the shadow's
     * last script is read.
     */
    private static String lastJavascript() {
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) UI.webView.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void audioVideoAndSpeechCommandsReachTheirPlayers() throws Exception {
        send("audiocreate snd beep.wav");
        MediaPlayer audio = players.get(0);
        send("audioplay snd true");
        assertTrue(audio.isPlaying() && audio.isLooping());
        send("audiopause snd");
        assertFalse(audio.isPlaying());
        // The time is in seconds, so 1.5 becomes 1500 ms. The trailing true resumes the paused
        // sound, and the looper idle lets the seek complete.
        send("audioseek snd 1.5 true");
        ShadowLooper.idleMainLooper();
        assertEquals(1500, audio.getCurrentPosition());
        assertTrue(audio.isPlaying());
        // A ramp time of 0 sets the volume at once.
        send("audiovolume snd 0.5 0");
        assertEquals(0.5f, shadowOf(audio).getLeftVolume(), 0);
        // A 0.05 s ramp: after 60 ms, one frame is enough to finish it at 0.
        send("audiovolume snd 0 0.05");                                     // a ramp the frames carry out
        Thread.sleep(60);
        AppStarter.frame();
        assertEquals(0f, shadowOf(audio).getRightVolume(), 0);
        send("audiodispose snd");
        // Dispose releases the player, which the shadow records as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio).getState());

        // Plays the file as the texture of material "paint", looping. The page is told through a
        // videoStarted event.
        send("playvideotexture paint product/clip.mp4 true");
        assertEquals("lepton.fireEvent(\"videoStarted('paint')\");", lastJavascript());
        MediaPlayer video = players.get(1);
        // The relative path resolves against ContentManagerQS.APP_DIR.
        assertEquals(DataSource.toDataSource(ContentManagerQS.APP_DIR + "/product/clip.mp4"), shadowOf(video).getDataSource());
        assertNotNull(Lepton.MODEL.materialsByName.get("paint").texture.videoTexture);
        assertTrue(video.isPlaying() && video.isLooping());
        send("setVideoVolume paint 0.3");
        assertEquals(0.3f, shadowOf(video).getLeftVolume(), 0);
        send("pauseVideoTexture paint true");
        assertFalse(video.isPlaying());
        AppStarter.frame();

        // speech is offered to the page in VR: the API once the engine is ready, then its sayText
        Lepton.VR_ENABLED = true;
        // The swap to VR happens in a frame, which starts VR_Activity. Its intent is taken from
        // the shadow and built into a real activity.
        send("activateVR true");
        AppStarter.frame();
        Intent intent = shadowOf(Lepton.activity).getNextStartedActivity();
        ActivityController<VR_Activity> vr = Robolectric.buildActivity(VR_Activity.class, intent).setup();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's readiness is signalled by hand, because the shadow does not call onInit
        // itself.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        LeptonWebView page = (LeptonWebView) UI.webView;
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:" + ContentManagerQS.APP_DIR + "/index.html");
        // Polls for up to 3 s (300 × 10 ms) because the sayText script can arrive after
        // onPageFinished returns.
        for (int j = 0; j < 300 && !lastJavascript().startsWith("function sayText"); j++)
            Thread.sleep(10);
        assertEquals("function sayText( text, onend ) { leptontts.sayText(text,onend.toString()); }", lastJavascript());
        LeptonTTSInterface leptontts = (LeptonTTSInterface) shadowOf(page).getJavascriptInterface("leptontts");
        // The page's onend function text is reduced to a call of its name, "spoken()", which is
        // kept for when speech ends.
        leptontts.sayText("Lift the glass", "function spoken() { lepton.exec('reset'); }");
        assertEquals("Lift the glass", shadowOf(tts).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        assertEquals("spoken()", LeptonTTS.onend);
        send("activateVR false");
        AppStarter.frame();
        // Leaving VR and destroying the activity must shut the engine down.
        vr.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void audioSeekWithoutATimeIsReportedToThePage() {
        send("audiocreate snd beep.wav");
        send("audioplay snd false");
        send("audioseek snd");
        assertEquals("console.error('Exception in audioseek')", lastJavascript());
        MediaPlayer audio = players.get(0);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getCurrentPosition());
        send("audiodispose snd");
    }
}
