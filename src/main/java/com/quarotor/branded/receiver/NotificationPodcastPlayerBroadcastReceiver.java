/*
 * Forwards lock-screen stop and play broadcasts to PodcastService as stop or play commands, but
 * only while the application holds a selected podcast. Each forwarded command is followed by two
 * analytics calls: a general podcast event ("pause" or "play") and a podcast-player event
 * (AUDIO_PAUSE or AUDIO_PLAYBACK). Both calls read the selected podcast again from
 * BrandedApplication rather than keeping it in a local.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.b100.BROADCAST_PLAYER_STOP")) {

                // With no selected podcast, the broadcast returns before any service start or
                // tracking. The play branch below checks the same condition.
                if (BrandedApplication.getContext().getSelectedPodcast() == null) {
                    return;
                }

                Intent playerIntent = new Intent(context, PodcastService.class);
                playerIntent.setAction("com.quarotor.b100.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, playerIntent);

                // The third argument is passed as null here; only the player event below carries
                // the "lock screen" source label.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);

            } else if (intent.getAction().equals("com.quarotor.b100.BROADCAST_PLAYER_PLAY")) {

                if (BrandedApplication.getContext().getSelectedPodcast() == null) {
                    return;
                }

                Intent playerIntent = new Intent(context, PodcastService.class);
                playerIntent.setAction("com.quarotor.b100.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playerIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen",
                        BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
