package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The running app: starts Realm and holds the player state that the services, receivers and
 * Android Auto share.
 */
public class BrandedApplication extends Application {
    public enum PlayerType { LISTENLIVE, PODCASTS }

    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    private boolean playing;
    private boolean podcastPlaying;
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    /** Whether the live stream is playing. */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** The stored podcast whose URL is the selected one, else null. */
    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null) {
            return null;
        }
        // Left open: the podcast is read after this returns.
        return Realm.getDefaultInstance().where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }
}
