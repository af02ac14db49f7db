/*
 * Starts the stream or podcast service with a play action, then for each lock-screen press calls
 * tap and runSent with the action that press should bring. After each press it checks the player,
 * and at the end it checks the analytics events in press order.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The lock-screen jobs: each notification button, through its receiver, to its player. */
public class LockScreenTest extends AppTest {
    @Test
    public void notificationButtonStopsThenPlaysTheStream() throws Exception {
        ServiceController<StreamService> stream = run(StreamService.class, "ACTION_PLAYER_PLAY");
        assertPlaying(LIVE_URL, stream.get());

        tap(stream.get());
        runSent(stream, "ACTION_PLAYER_STOP");
        // Stopping the stream drops its player altogether, whereas the podcast test below expects
        // its player kept and only paused.
        assertNull(stream.get().player);
        assertFalse(app.isPlaying());

        tap(stream.get());
        runSent(stream, "ACTION_PLAYER_PLAY");
        assertPlaying(LIVE_URL, stream.get());
        assertEvents("streaming_player, action=pause, source=lock screen", "streaming_player, action=play, source=lock screen");
    }

    @Test
    public void notificationButtonPausesThenResumesThePodcast() throws Exception {
        // The play broadcast arrives before any podcast URL is selected, so the receiver is
        // expected to send nothing and log nothing.
        store(new Podcast("p1", PODCAST_URL, "Episode 1", "list1"));
        app.sendBroadcast(new Intent("com.quarotor.b100.BROADCAST_PLAYER_PLAY").setClass(app, NotificationPodcastPlayerBroadcastReceiver.class));
        idle();
        assertNothingSent();
        assertEvents();

        app.setSelectedPodcastURL(PODCAST_URL);
        ServiceController<PodcastService> podcast = run(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        assertPlaying(PODCAST_URL, podcast.get());
        // Ten seconds of main-looper time, 10000 ms, is what the position check after the pause
        // relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        tap(podcast.get());
        runSent(podcast, "ACTION_PLAYER_STOP");
        assertFalse(podcast.get().player.isPlaying());
        int position = podcast.get().player.getCurrentPosition();
        assertTrue(position >= 10000);

        tap(podcast.get());
        runSent(podcast, "ACTION_PLAYER_PLAY");
        assertPlaying(PODCAST_URL, podcast.get());
        // Resuming must not rewind: the position can only have grown from the one saved at the
        // pause.
        assertTrue(podcast.get().player.getCurrentPosition() >= position);
        // Each podcast press expects two events, one with the podcast id and one with the
        // lock-screen source, against one per stream press.
        assertEvents("podcast, action=pause, podcast_id=p1", "audio_pause, source=lock screen, podcast_title=Episode 1",
                "podcast, action=play, podcast_id=p1", "audio_playback, source=lock screen, podcast_id=p1");
    }
}
