/*
 * Live stream player: play stops a playing podcast, marks the live stream as current and playing,
 * and starts the saved URL.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/** Plays the live stream: the station saved by StationManager, else the build's live stream. */
public class StreamService extends PlayerService {
    public StreamService() {
        super(NotificationPlayerBroadcastReceiver.class, 1, "Listen Live");
    }

    @Override
    void onAction(String action) {
        BrandedApplication app = BrandedApplication.getContext();
        if (action.equals("com.quarotor.b100.ACTION_PLAYER_PLAY")) {
            if (app.isPodcastPlaying()) {
                stopOther(PodcastService.class);
            }
            app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            app.setPlaying(true);
            // Each play starts from scratch with whatever URL is saved at that moment, or
            // live_stream_url when none is saved.
            play(getSharedPreferences(StationManager.PREFERENCES, MODE_PRIVATE).getString(StationManager.STREAM_URL, getString(R.string.live_stream_url)));
        } else if (action.equals("com.quarotor.b100.ACTION_PLAYER_STOP")) {
            app.setPlaying(false);
            // The live stream is released rather than paused, so the next play reconnects.
            release();
        }
    }

    @Override
    boolean playing() {
        return BrandedApplication.getContext().isPlaying();
    }
}
