/*
 * Sends player and podcast events to Firebase Analytics through one lazily created shared
 * instance. Each track method builds a fresh Bundle, with podcastBundle adding the podcast's id
 * and title where a podcast is involved. The event is then logged under a fixed name or, for
 * player events, under the enum constant's lowercased name. No state is kept between calls, and
 * the Context is only used to reach FirebaseAnalytics.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/** Logs the players' events to Firebase Analytics, one event a call. */
public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PAUSE, AUDIO_PLAYBACK }

    private static Analytics instance;

    /**
     * Synchronized so two threads can't both see null and create separate instances.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String label, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("action", action);
        bundle.putString("label", label);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("source", source);
        // Locale.ROOT keeps the lowercasing independent of the device locale, so AUDIO_PAUSE logs
        // as audio_pause.
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(Locale.ROOT), bundle);
    }

    private Bundle podcastBundle(Podcast podcast) {
        Bundle bundle = new Bundle();
        // The podcast must not be null, since its id and title are read straight away.
        bundle.putString("podcast_id", podcast.getPodcastId());
        bundle.putString("podcast_title", podcast.getTitle());
        return bundle;
    }
}
