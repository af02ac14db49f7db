/*
 * Exposes the app's content to media browsers such as Android Auto and routes their transport
 * commands to the playback services. onCreate builds or reuses the single MediaSessionCompat
 * stored on BrandedApplication and registers its token and callback. onGetRoot and onLoadChildren
 * then serve a browse tree whose shape depends on Utility.isRadiopup(): either a station tree
 * (A-Z, genres, favorites) filled by StationManager, or a live-stream item plus podcast playlists
 * filled by PodcastService. The session callback turns play, pause, stop, media-id, search, custom
 * and hardware-button requests into intent actions for StreamService or PodcastService. The target
 * is chosen from the current player type and the playing flags held on BrandedApplication.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * These ids name the fixed browse nodes. Any other id reaching onLoadChildren or
     * playAndroidAuto is handed on as a station, playlist or podcast id.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    /**
     * Public, unlike the other node ids, so code outside this class can refer to the favorites
     * node by the same string.
     */
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    /**
     * Serves as a media id rather than a folder: the root lists it as playable, and
     * playAndroidAuto recognises it and starts the live stream instead of looking up a podcast.
     */
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";

    /**
     * Shared with the rest of the app through BrandedApplication, so the session may already exist
     * when this service is created; toggleMediaPlaybackState writes its playback state.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Custom action names matched in onCustomAction; each one maps to a backward or forward
     * command sent to PodcastService.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup runs once per service instance here. That matters because
        // MediaBrowserServiceCompat allows setSessionToken to be called only once.
        setupMediaSession();
    }

    private void setupMediaSession() {

        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT because recent Android releases
        // reject a PendingIntent that has no explicit mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, flags);

        // Only one session is kept app-wide. The first creator stores it on BrandedApplication and
        // later ones reuse it, so other components and this service drive the same session and its
        // state.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        // These flags ask the session to deliver hardware media buttons and transport controls to
        // the callback attached below.
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );

        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        // The token must be set before browsers can connect and get a controller for this session.
        setSessionToken(mSessionToken);
        // mMediaSessionCallback is declared further down but is already non-null here, because
        // instance field initializers run before onCreate.
        mSession.setCallback(mMediaSessionCallback);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client receives the same root id with no extras, whatever its package, uid or
        // hints; onLoadChildren builds the top-level list from that id.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> playerList = new ArrayList<>();

        // How this Realm is closed differs by branch. Root branches close it after building their
        // list; the markets and genres branches close it before delegating; the remaining branches
        // pass it to a helper.
        Realm realm = Realm.getDefaultInstance();

        // The station build shows a catalogue tree; otherwise the tree is the live stream plus
        // podcast playlists.
        if (Utility.isRadiopup()) {
            if (parentId.equals(ROOT_MEDIA_ID)) {
                // All three top-level entries are FLAG_BROWSABLE, so opening one calls
                // onLoadChildren again with MARKETS_MEDIA_ID, GENRES_MEDIA_ID or
                // FAVORITES_MEDIA_ID as parentId.
                MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
                descriptionBuilder.setMediaId(MARKETS_MEDIA_ID);
                descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                descriptionBuilder.setTitle("Browse A-Z");
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                playerList.add(item);

                MediaDescriptionCompat.Builder genreDescriptionBuilder = new MediaDescriptionCompat.Builder();
                genreDescriptionBuilder.setMediaId(GENRES_MEDIA_ID);
                genreDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                genreDescriptionBuilder.setTitle("Genres");
                MediaBrowserCompat.MediaItem genreItem = new MediaBrowserCompat.MediaItem(genreDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                playerList.add(genreItem);

                MediaDescriptionCompat.Builder favoritesDescriptionBuilder = new MediaDescriptionCompat.Builder();
                favoritesDescriptionBuilder.setMediaId(FAVORITES_MEDIA_ID);
                favoritesDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                favoritesDescriptionBuilder.setTitle("Favorites");
                MediaBrowserCompat.MediaItem favoritesItem = new MediaBrowserCompat.MediaItem(favoritesDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                playerList.add(favoritesItem);

                realm.close();
                // The root list is sent synchronously. Delegating branches hand result on instead,
                // and the helper must send or detach it before onLoadChildren returns, as
                // MediaBrowserServiceCompat requires.
                result.sendResult(playerList);
            } else if (parentId.equals(MARKETS_MEDIA_ID)) {
                // These helpers open their own Realm, so this one is closed here.
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, playerList);
            } else if (parentId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, playerList);
            } else if (parentId.equals(FAVORITES_MEDIA_ID)) {
                // The open Realm is passed along rather than closed, and parentId tells
                // StationManager which list to build.
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, playerList, this);
            } else {
                // Any parentId that is not a fixed node is handled as a deeper station node by the
                // same builder.
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, playerList, this);
            }
        } else {
            // Playlists are queried before the parentId check because two branches use them: the
            // root branch to decide whether Podcasts appears, and the PODCASTS_MEDIA_ID branch to
            // list them. They are sorted by title in ascending order.
            RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
                descriptionBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                descriptionBuilder.setTitle("Listen Live");
                // Listen Live is FLAG_PLAYABLE rather than browsable, so selecting it calls
                // onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID instead of opening a folder.
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                playerList.add(item);

                // The Podcasts folder appears only when at least one playlist is stored; with
                // none, the root holds just Listen Live.
                if (playlists.size() > 0) {
                    MediaDescriptionCompat.Builder podcastDescriptionBuilder = new MediaDescriptionCompat.Builder();
                    podcastDescriptionBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    podcastDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    podcastDescriptionBuilder.setTitle("Podcasts");
                    MediaBrowserCompat.MediaItem podcastItem = new MediaBrowserCompat.MediaItem(podcastDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    playerList.add(podcastItem);
                }

                realm.close();
                result.sendResult(playerList);
            } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
                // The open Realm and the already-sorted playlists go to PodcastService, which
                // builds one entry per playlist.
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, playerList, this);
            } else {
                // Any other parentId is passed to PodcastService to list the podcast items under
                // that node.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, playerList, this);
            }
        }
    }

    /**
     * Most handlers reach the services through playAndroidAuto, resumeAndroidAuto or
     * stopAndroidAuto. onCustomAction is the exception: it builds its PodcastService intents
     * directly.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback =
            new MediaSessionCompat.Callback() {

                @Override
                public void onPlay() {
                    super.onPlay();
                    System.out.println("PLAY");
                    // Play resumes whichever player BrandedApplication marks as current. The
                    // analytics event is sent only while the device is in car UI mode.
                    resumeAndroidAuto();

                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();
                    System.out.println("PAUSE");
                    // Pause goes through stopAndroidAuto, which sends a command only if the
                    // current player is actually playing.
                    stopAndroidAuto();

                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onStop() {
                    super.onStop();
                    System.out.println("STOP");
                    // Stop is handled exactly like pause, including the "pause" analytics label.
                    stopAndroidAuto();

                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                    System.out.println("PLAY FROM MEDIA ID: " + mediaId);

                    // The chosen browse item decides what plays; playAndroidAuto tells station,
                    // live-stream and podcast ids apart.
                    playAndroidAuto(mediaId);

                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);

                    System.out.println("PLAY FROM SEARCH");
                    // A search request resumes the current player just as onPlay does, and is
                    // logged as a play in car UI mode.
                    resumeAndroidAuto();

                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onCustomAction(String action, Bundle extras) {
                    super.onCustomAction(action, extras);

                    // Only the two jump action names are acted on, and both target PodcastService
                    // whatever player is current; any other action name does nothing.
                    if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                        // Go back 30 seconds
                        Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                        intent.setAction("com.quarotor.b100.ACTION_PLAYER_BACKWARD");

                        // startForegroundService can throw, for example when a foreground service
                        // may not be started from the background. The failure is printed and
                        // swallowed so the session callback keeps running.
                        try {
                            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                        // Go forward 30 seconds
                        Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                        intent.setAction("com.quarotor.b100.ACTION_PLAYER_FORWARD");

                        try {
                            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // Only ACTION_DOWN events are acted on, so a single press is not handled a
                        // second time on key-up.
                        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            final int keyCode = keyEvent.getKeyCode();
                            // Stop and pause keys both stop playback and return true without
                            // logging an analytics event.
                            if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                stopAndroidAuto();
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                                // The toggle picks a direction from isPlaying(): when it is true,
                                // playback stops and "pause" is logged, otherwise it resumes and
                                // "play" is logged. Both use the "lock screen" label, not "android
                                // auto".
                                if (BrandedApplication.getContext().isPlaying()) {
                                    stopAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                                } else {
                                    resumeAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                                }
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                                // The play key resumes without logging, unlike the toggle above.
                                resumeAndroidAuto();
                                return true;
                            }
                        }
                    }
                    // Anything else falls through to false: key-up events, non-media-button
                    // intents, a null session or an unmatched key code.
                    return false;
                }
            };

    /**
     * The station build treats every media id as a station. saveStreamUrl runs before the play
     * command is sent to StreamService, so the value it stores is already in place when that
     * command is handled.
     */
    private void playAndroidAuto(String mediaId) {
        if (Utility.isRadiopup()) {
            StationManager.saveStreamUrl(mediaId);

            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.b100.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");

            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.b100.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Realm realm = Realm.getDefaultInstance();
            // An id with no matching Podcast plays nothing and only closes the Realm.
            Podcast selectedPodcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();

            if (selectedPodcast != null) {
                // Only the URL is stored. getSelectedPodcast() is then read back, and the play
                // command is sent only when it returns non-null.
                BrandedApplication.getContext().setSelectedPodcastURL(selectedPodcast.getPodcastURL());

                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");

                    Intent intent = new Intent(this, PodcastService.class);
                    // Sends the remote-play action, which differs from the plain play action that
                    // resumeAndroidAuto sends to PodcastService.
                    intent.setAction("com.quarotor.b100.ACTION_PLAYER_PLAY_REMOTE");

                    try {
                        ContextCompat.startForegroundService(this, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The Realm is closed on both lookup outcomes, after the podcast's URL has been copied
            // out of the managed object.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Resume targets PodcastService only when the current player is PODCASTS. Any other value,
        // LISTENLIVE included, falls back to StreamService.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.quarotor.b100.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.b100.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopAndroidAuto() {
        // Unlike resume, stop sends a command only when the current player is playing: PODCASTS
        // requires isPodcastPlaying() and LISTENLIVE requires isPlaying(). For example, a paused
        // podcast sends nothing.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.quarotor.b100.ACTION_PLAYER_STOP");

            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.b100.ACTION_PLAYER_STOP");

            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes a minimal state so controllers show one button. While playing, only ACTION_PAUSE
     * is offered with STATE_PLAYING; otherwise only ACTION_PLAY is offered with STATE_STOPPED.
     * Position is always 0 at speed 1.0.
     */
    protected void toggleMediaPlaybackState(boolean playing) {
        PlaybackStateCompat playbackstateCompat;

        if (playing) {
            playbackstateCompat = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING,
                            0L, 1.0f
                    ).build();
        } else {
            playbackstateCompat = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED,
                            0L, 1.0f
                    ).build();
        }

        // This writes to the app-wide shared session, so every holder of that session sees the new
        // state.
        mSession.setPlaybackState(playbackstateCompat);
    }

    /**
     * Takes the key event from a media-button broadcast, prints its action and then calls
     * abortBroadcast. In an ordered broadcast, that keeps lower-priority receivers from getting
     * it.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        private KeyEvent event;

        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Non-media-button intents and intents without a KeyEvent extra return before
            // abortBroadcast, so the broadcast stays available to other receivers.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception ignored) {
            }

            // Reached only with a media-button intent that carries a KeyEvent, and reached even if
            // reading the action threw, since that exception is swallowed.
            abortBroadcast();
        }
    }
}
