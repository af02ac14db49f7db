/*
 * Carries out podcast commands on the shared BrandedApplication state and builds Android Auto's
 * playlist and episode lists from Realm. onAction either resumes the loaded MediaPlayer or loads
 * the selected podcast through PlayerService.play, stopping the live stream first. Stop pauses
 * rather than releases the player, so a later plain play resumes at the same position. The two
 * static builders are handed an open Realm, close it, and send the list.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/** Plays the selected podcast, and lists the podcasts for Android Auto. */
public class PodcastService extends PlayerService {
    /**
     * Thirty seconds in milliseconds, the step of each backward or forward jump.
     */
    private static final int JUMP_MS = 30000;

    public PodcastService() {
        // Notification id 2 keeps this notification apart from StreamService's id 1.
        super(NotificationPodcastPlayerBroadcastReceiver.class, 2, "Podcasts");
    }

    @Override
    void onAction(String action) {
        BrandedApplication app = BrandedApplication.getContext();
        if (action.equals("com.quarotor.b100.ACTION_PLAYER_PLAY_REMOTE") || action.equals("com.quarotor.b100.ACTION_PLAYER_PLAY")) {
            // A plain play resumes the loaded podcast; a remote play, or a play with none loaded,
            // starts the selected one from its start.
            boolean resume = action.equals("com.quarotor.b100.ACTION_PLAYER_PLAY") && player != null;
            Podcast podcast = resume ? null : app.getSelectedPodcast();
            // With nothing selected the action changes no state, but onStartCommand still reposts
            // the notification.
            if (!resume && podcast == null) {
                return;
            }
            if (app.isPlaying()) {
                stopOther(StreamService.class);
            }
            app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
            // This must be true by the time preparation ends, because the prepared listener starts
            // playback only when playing() is true.
            app.setPodcastPlaying(true);
            if (!resume) {
                play(podcast.getPodcastURL());
            } else if (prepared) {
                player.start();
            }
        } else if (action.equals("com.quarotor.b100.ACTION_PLAYER_STOP")) {
            app.setPodcastPlaying(false);
            // An unprepared player is not paused; clearing podcastPlaying already keeps the
            // listener from starting it.
            if (prepared && player.isPlaying()) {
                player.pause();
            }
        } else if (action.equals("com.quarotor.b100.ACTION_PLAYER_BACKWARD")) {
            seekBy(-JUMP_MS);
        } else if (action.equals("com.quarotor.b100.ACTION_PLAYER_FORWARD")) {
            seekBy(JUMP_MS);
        }
    }

    private void seekBy(int milliseconds) {
        if (prepared) {
            // Clamped to 0..duration. At 10000 ms, going back 30000 gives max(0, -20000) = 0. At
            // 590000 of 600000, going forward gives min(600000, 620000) = 600000.
            player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + milliseconds)));
        }
    }

    @Override
    boolean playing() {
        return BrandedApplication.getContext().isPodcastPlaying();
    }

    /** A browsable item per playlist, in the order given. */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> playerList, Context context) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts);
        // The playlists are read while the Realm is still open, and it is closed only after the
        // loop.
        for (PodcastPlaylist playlist : playlists) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(playlist.getId()).setTitle(playlist.getTitle()).setIconBitmap(icon).build();
            playerList.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(playerList);
    }

    /** The podcasts of playlist parentId, each played by its podcastId. */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> playerList, Context context) {
        // A parentId that matches no playlist sends an empty list, and the episode items carry no
        // icon, unlike the playlists.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(podcast.getPodcastId()).setTitle(podcast.getTitle()).build();
            playerList.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(playerList);
    }
}
