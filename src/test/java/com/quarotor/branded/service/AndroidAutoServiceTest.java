/*
 * Drives AndroidAutoService the way a car would, through onGetRoot, onLoadChildren and the media
 * session callback. Browse lists are compared as "media id=title" strings. Service intents the app
 * starts are replayed one by one with runSent into PlayerService controllers, so each play or stop
 * takes effect before the next step. Radiopup behaviour is tested by faking only
 * Utility.isRadiopup, and analytics are checked through assertEvents.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.SentResult;

import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Android Auto's jobs, through AndroidAutoService as the car's media browser reaches it. */
public class AndroidAutoServiceTest extends AppTest {
    private AndroidAutoService service;
    /**
     * Calls to this callback stand in for the car's transport controls, media id plays, searches
     * and custom actions.
     */
    private MediaSessionCompat.Callback callback;

    @Before
    public void connect() throws Exception {
        service = Robolectric.setupService(AndroidAutoService.class);
        // A non-null token shows that a session token was set when the service was created.
        assertNotNull(service.getSessionToken());
        // Robolectric doesn't route the session's own controller to its callback.
        Field field = AndroidAutoService.class.getDeclaredField("mMediaSessionCallback");
        // Needed because the field is private.
        field.setAccessible(true);
        callback = (MediaSessionCompat.Callback) field.get(service);
    }

    /** The children of the item, each as "media id=title". */
    private List<String> children(String parentId) {
        SentResult<List<MediaItem>> result = new SentResult<>();
        // onLoadChildren must send its result before returning, or sent is still null here.
        service.onLoadChildren(parentId, result);
        return result.sent.stream().map(item -> item.getMediaId() + "=" + item.getDescription().getTitle()).collect(Collectors.toList());
    }

    private static MockedStatic<Utility> radiopup() {
        // CALLS_REAL_METHODS keeps isCarUiMode real while isRadiopup returns true; the caller must
        // close the mock to restore Utility.
        MockedStatic<Utility> utility = mockStatic(Utility.class, CALLS_REAL_METHODS);
        utility.when(Utility::isRadiopup).thenReturn(true);
        return utility;
    }

    private static <T extends PlayerService> ServiceController<T> created(Class<T> service) {
        // Created but not started, so the first command the service gets is the intent the app
        // sent, fed in by runSent.
        return Robolectric.buildService(service).create();
    }

    private boolean key(int action, int keyCode) {
        // Returns whether the callback handled the key event.
        return callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }

    @Test
    public void browsesListenLiveAndThePodcastPlaylists() {
        String root = service.onGetRoot("car", 0, null).getRootId();
        // With nothing stored, the root offers Listen Live alone.
        assertEquals(List.of("listenLiveMediaId=Listen Live"), children(root));

        store(new PodcastPlaylist("list2", "Talk"), new PodcastPlaylist("list1", "Music"),
                new Podcast("p1", PODCAST_URL, "Episode 1", "list1"), new Podcast("p2", PODCAST_URL, "Episode 2", "list2"),
                new Podcast("p3", PODCAST_URL, "Episode 3", "list1"));
        SentResult<List<MediaItem>> result = new SentResult<>();
        service.onLoadChildren(root, result);
        // Listen Live plays directly while Podcasts opens into playlists, and both carry an icon.
        assertTrue(result.sent.get(0).isPlayable() && result.sent.get(1).isBrowsable());
        assertNotNull(result.sent.get(0).getDescription().getIconBitmap());
        assertNotNull(result.sent.get(1).getDescription().getIconBitmap());
        assertEquals(List.of("listenLiveMediaId=Listen Live", "podcastsMediaId=Podcasts"), children(root));
        // list2 was stored first, yet list1 (Music) is listed first.
        assertEquals(List.of("list1=Music", "list2=Talk"), children("podcastsMediaId"));
        // Only list1's episodes, p1 and p3; p2 belongs to list2.
        assertEquals(List.of("p1=Episode 1", "p3=Episode 3"), children("list1"));
        // An unknown playlist id gives an empty list, not an error.
        assertEquals(List.of(), children("list9"));
    }

    @Test
    public void radiopupBrowsesMarketsGenresAndFavorites() {
        try (MockedStatic<Utility> utility = radiopup()) {
            store(new Station("s1", "Rock One", "Seattle", "Rock", STATION_URL, true),
                    new Station("s2", "Jazz Two", "Austin", "Jazz", STATION_URL, false),
                    new Station("s3", "Alt Three", "Seattle", "Alternative", STATION_URL, true),
                    new Station("s4", "Rock Four", "Austin", "Rock", STATION_URL, false));
            String root = service.onGetRoot("car", 0, null).getRootId();
            // In the Radiopup build the root holds these three folders instead of Listen Live and
            // Podcasts.
            assertEquals(List.of("marketsMediaId=Browse A-Z", "genresMediaId=Genres", "favoritesMediaId=Favorites"), children(root));

            List<String> markets = children("marketsMediaId");
            // Only titles are compared: Austin and Seattle each appear once even though two
            // stations share each market.
            assertEquals(List.of("Austin", "Seattle"), markets.stream().map(item -> item.split("=")[1]).collect(Collectors.toList()));
            List<String> genres = children("genresMediaId");
            assertEquals(List.of("Alternative", "Jazz", "Rock"), genres.stream().map(item -> item.split("=")[1]).collect(Collectors.toList()));

            // The favourites s1 and s3 are sorted by name, Alt Three before Rock One.
            assertEquals(List.of("s3=Alt Three", "s1=Rock One"), children("favoritesMediaId"));
            // markets.get(0) is Austin's folder, so its id lists s2 and s4 in name order.
            assertEquals(List.of("s2=Jazz Two", "s4=Rock Four"), children(markets.get(0).split("=")[0]));
            // genres.get(2) is Rock, and Rock Four sorts before Rock One.
            assertEquals(List.of("s4=Rock Four", "s1=Rock One"), children(genres.get(2).split("=")[0]));
            // A bare name without its folder prefix matches nothing.
            assertEquals(List.of(), children("Rock"));

            // Each folder's load closes every Realm instance that it opens.
            List<Realm> opened = new ArrayList<>();
            try (MockedStatic<Realm> realms = mockStatic(Realm.class, CALLS_REAL_METHODS)) {
                realms.when(Realm::getDefaultInstance).thenAnswer(call -> {
                    // Every instance handed out is a spy recorded in opened, so its close call can
                    // be verified afterwards.
                    Realm realm = spy((Realm) call.callRealMethod());
                    opened.add(realm);
                    return realm;
                });
                for (String parentId : List.of(root, "marketsMediaId", "genresMediaId", "favoritesMediaId")) {
                    children(parentId);
                }
            }
            for (Realm realm : opened) {
                // Fails for any recorded instance that the loads left open.
                verify(realm).close();
            }
        }
    }

    @Test
    public void playsListenLiveAndPodcastsOneAtATime() {
        store(new Podcast("p1", PODCAST_URL, "Episode 1", "list1"));
        // An id that is neither Listen Live nor a stored podcast starts no service.
        callback.onPlayFromMediaId("unknown", null);
        assertNothingSent();

        callback.onPlayFromMediaId("listenLiveMediaId", null);
        ServiceController<StreamService> stream = runSent(created(StreamService.class), "ACTION_PLAYER_PLAY");
        assertPlaying(LIVE_URL, stream.get());

        callback.onPlayFromMediaId("p1", null);
        // A podcast id sends the remote play, which starts that podcast's URL from the beginning.
        ServiceController<PodcastService> podcast = runSent(created(PodcastService.class), "ACTION_PLAYER_PLAY_REMOTE");
        assertPlaying(PODCAST_URL, podcast.get());
        // Starting the podcast while the stream plays sends the stream a stop, which clears
        // isPlaying.
        runSent(stream, "ACTION_PLAYER_STOP");
        assertFalse(app.isPlaying());

        callback.onPlayFromMediaId("listenLiveMediaId", null);
        // Now the stream's play sends the podcast a stop, which pauses its player.
        runSent(stream, "ACTION_PLAYER_PLAY");
        runSent(podcast, "ACTION_PLAYER_STOP");
        assertFalse(podcast.get().player.isPlaying());
        // None of these plays logs an analytics event.
        assertEvents();
    }

    @Test
    public void radiopupPlaysTheChosenStation() {
        try (MockedStatic<Utility> utility = radiopup()) {
            store(new Station("s1", "Rock One", "Seattle", "Rock", STATION_URL, true));
            callback.onPlayFromMediaId("s1", null);
            ServiceController<StreamService> stream = runSent(created(StreamService.class), "ACTION_PLAYER_PLAY");
            // StreamService's default is the live stream, so STATION_URL can only have come from
            // the saved preferences.
            assertPlaying(STATION_URL, stream.get());

            callback.onPlayFromMediaId("unknown", null);
            // An unknown id still sends play to the stream, which keeps the previously saved
            // station URL.
            assertPlaying(STATION_URL, runSent(stream, "ACTION_PLAYER_PLAY").get());
        }
    }

    @Test
    public void transportReachesTheCurrentPlayerAndLogsInCarModeOnly() {
        // Pause with nothing playing sends no intent.
        callback.onPause();
        assertNothingSent();
        // With no player chosen yet, play goes to the live stream, the default current player.
        callback.onPlay();
        ServiceController<StreamService> stream = runSent(created(StreamService.class), "ACTION_PLAYER_PLAY");
        callback.onStop();
        runSent(stream, "ACTION_PLAYER_STOP");
        assertFalse(app.isPlaying());
        // Outside car mode, none of these logs an event.
        assertEvents();

        // From here on isCarUiMode returns true.
        app.getSystemService(UiModeManager.class).enableCarMode(0);
        store(new Podcast("p1", PODCAST_URL, "Episode 1", "list1"));
        app.setSelectedPodcastURL(PODCAST_URL);
        // Started directly, which makes podcasts the current player for the transport calls below.
        ServiceController<PodcastService> podcast = run(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        callback.onPause();
        runSent(podcast, "ACTION_PLAYER_STOP");
        assertFalse(podcast.get().player.isPlaying());
        // A search request sends a plain play to the current player, which resumes the paused
        // podcast.
        callback.onPlayFromSearch("news", null);
        assertPlaying(PODCAST_URL, runSent(podcast, "ACTION_PLAYER_PLAY").get());
        // Both events are named streaming_player with android auto as the source, even though the
        // podcast player was the one controlled.
        assertEvents("streaming_player, action=pause, source=android auto", "streaming_player, action=play, source=android auto");
    }

    @Test
    public void jumpsThirtySecondsWithinThePodcast() {
        store(new Podcast("p1", PODCAST_URL, "Episode 1", "list1"));
        app.setSelectedPodcastURL(PODCAST_URL);
        ServiceController<PodcastService> podcast = run(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        // Advances the clock 40 s, so the playing podcast reaches 40000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        // 40000 minus the 30000 ms jump leaves 10000.
        assertEquals(10000, runSent(podcast, "ACTION_PLAYER_BACKWARD").get().player.getCurrentPosition());
        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        // 10000 plus 30000 gives 40000 again.
        assertEquals(40000, runSent(podcast, "ACTION_PLAYER_FORWARD").get().player.getCurrentPosition());
        callback.onCustomAction("skipAd", null);
        // An unknown custom action sends nothing.
        assertNothingSent();
    }

    @Test
    public void mediaKeysStopTogglePlayAndIgnoreKeyUp() {
        // Key-up events are not handled and start nothing.
        assertFalse(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertNothingSent();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        ServiceController<StreamService> stream = runSent(created(StreamService.class), "ACTION_PLAYER_PLAY");

        // Play-pause while the stream plays sends stop, and the next press sends play.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        runSent(stream, "ACTION_PLAYER_STOP");
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertPlaying(LIVE_URL, runSent(stream, "ACTION_PLAYER_PLAY").get());
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        runSent(stream, "ACTION_PLAYER_STOP");
        assertFalse(app.isPlaying());
        // Four key presses give two events, which must come from the two play-pause presses: a
        // logged play key would put play first, and a logged pause key would put pause last.
        assertEvents("streaming_player, action=pause, source=lock screen", "streaming_player, action=play, source=lock screen");
    }
}
