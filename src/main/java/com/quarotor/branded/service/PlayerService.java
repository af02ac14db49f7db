/*
 * Runs one audio player as a started foreground service, and subclasses decide what each action
 * means. onStartCommand passes the intent's action to onAction and then reposts the notification,
 * whose button comes from playing(), so the notification shows the state onAction has just set.
 * play replaces any current MediaPlayer and starts it once prepared, but only if playing() is
 * still true at that point. release frees the player and clears prepared, which subclasses check
 * before touching the player.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * What StreamService and PodcastService share: one MediaPlayer, and a foreground notification
 * whose one button broadcasts stop while playing and play while stopped to the service's
 * lock-screen receiver.
 */
public abstract class PlayerService extends Service {
    private static final String CHANNEL_ID = "player";

    private final Class<? extends BroadcastReceiver> receiver;
    private final int notificationId;
    private final String title;

    MediaPlayer player;
    /**
     * True once the current player has finished preparing; false while there is no player or it is
     * still preparing.
     */
    boolean prepared;

    PlayerService(Class<? extends BroadcastReceiver> receiver, int notificationId, String title) {
        this.receiver = receiver;
        this.notificationId = notificationId;
        this.title = title;
    }

    /** Carries out one of the ACTION_PLAYER_ commands and updates the shared player state. */
    abstract void onAction(String action);

    abstract boolean playing();

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts to it; creating it again with the
        // same id adds no second channel.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            onAction(intent.getAction());
        }
        // Started with startForegroundService: this has to follow promptly.
        startForeground(notificationId, buildNotification());
        // The system does not recreate the service after killing it; the next command starts it
        // afresh.
        return START_NOT_STICKY;
    }

    /** Plays the URL from its start. */
    void play(String url) {
        // Releasing first means a new URL never leaves the old player running alongside the new
        // one.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(mediaPlayer -> {
            prepared = true;
            // A stop that arrived during preparation has already cleared playing(), so the
            // prepared player stays silent.
            if (playing()) {
                mediaPlayer.start();
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void release() {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
    }

    /** One player at a time: stopAndroidAuto and the play-pause toggle reach only the current one. */
    void stopOther(Class<? extends PlayerService> other) {
        // Sent with startForegroundService, which the other service satisfies because its
        // onStartCommand calls startForeground after every action.
        ContextCompat.startForegroundService(this, new Intent(this, other).setAction("com.quarotor.b100.ACTION_PLAYER_STOP"));
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, receiver).setAction(playing() ? "com.quarotor.b100.BROADCAST_PLAYER_STOP" : "com.quarotor.b100.BROADCAST_PLAYER_PLAY");
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for each receiver and
        // action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing() ? "Pause" : "Play", pendingIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
