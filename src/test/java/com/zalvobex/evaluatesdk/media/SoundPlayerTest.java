/*
 * Checks SoundPlayer's callbacks against ShadowMediaPlayer on a paused main looper, advancing time
 * by hand. Both tests go through the shared SoundPlayer.getInstance() and record events into one
 * list, so event order shows when one play stops another and when a stray play() or stop() stays
 * silent.
 */
package com.zalvobex.evaluatesdk.media;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private final List<String> events = new ArrayList<>();

    private void play(String path) {
        // MediaInfo(1000, 0) gives the shadow player a 1000 ms clip with no preparation delay, so
        // completion fires 1000 ms after playback starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The path doubles as the playing id that stop and complete report back.
        SoundPlayer.getInstance().play(path, path, new SoundPlayer.SoundPlayListerner() {
            @Override
            public void onPlayStart() {
                events.add("start");
            }

            @Override
            public void onPlayStop(String playingId) {
                events.add("stop " + playingId);
            }

            @Override
            public void onPlayComplete(String playingId) {
                events.add("complete " + playingId);
            }
        }, () -> events.add("error"));
    }

    private static void idle(int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void aSecondPlayStopsTheFirst() {
        play("/a.mp3");
        // After 500 ms /a.mp3 is halfway through, so the second play interrupts it; the 2000 ms
        // idle lets /b.mp3 finish.
        idle(500);
        play("/b.mp3");
        idle(2000);
        assertEquals(List.of("start", "stop /a.mp3", "start", "complete /b.mp3"), events);
    }

    @Test
    public void resumeAndStopWithNothingPlayingDoNothing() {
        SoundPlayer player = SoundPlayer.getInstance();
        // With nothing loaded, resume, pause and stop must add no events.
        player.play();
        player.pause();
        player.stop();
        play("/a.mp3");
        // 1000 ms is exactly the clip length, so /a.mp3 completes here and the later play() and
        // stop() act on a finished player.
        idle(1000);
        player.play();
        player.stop();
        idle(2000);
        assertEquals(List.of("start", "complete /a.mp3"), events);
    }
}
