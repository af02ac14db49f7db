/*
 * Base for the service tests, run under Robolectric with the app's own BrandedApplication. Before
 * each test it registers the three test URLs with ShadowMediaPlayer. Tests then store objects,
 * start services with run or replay the app's intents with runSent, and check playback and logged
 * events. idle drains the main looper after each command, so prepared callbacks have run before
 * any assertion.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;

import io.realm.Realm;
import io.realm.RealmObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** The app as Android starts it from its manifest, with what the jobs' tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The three URLs registered with ShadowMediaPlayer in startApp.
     */
    static final String LIVE_URL = "http://localhost:8000/live";
    static final String PODCAST_URL = "http://localhost:8000/podcast1.mp3";
    static final String STATION_URL = "http://localhost:8000/station1";

    BrandedApplication app;

    @Before
    public void startApp() {
        app = (BrandedApplication) RuntimeEnvironment.getApplication();
        Realm.getDefaultInstance().deleteAll();
        for (String url : new String[]{LIVE_URL, PODCAST_URL, STATION_URL}) {
            // Each source is 600000 ms long with no preparation delay, so preparation completes on
            // the next idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    static void store(RealmObject... objects) {
        // All objects go in one synchronous transaction, so they are all stored before the test
        // goes on.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            for (RealmObject object : objects) {
                realm.insert(object);
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends PlayerService> ServiceController<T> run(Class<T> service, String action) {
        // Creates the service, then runs one command whose action is the given name under the
        // app's action prefix.
        ServiceController<T> controller = Robolectric.buildService(service, new Intent("com.quarotor.b100." + action)).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /** Runs the service intent that the app sent first, after checking its service and action. */
    <T extends PlayerService> ServiceController<T> runSent(ServiceController<T> controller, String action) {
        // Takes the oldest started-service intent not yet checked; it is null when none is left,
        // which assertNothingSent relies on.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(controller.get().getClass().getName(), intent.getComponent().getClassName());
        assertEquals("com.quarotor.b100." + action, intent.getAction());
        // Feeding the intent to the existing controller keeps the player and state left by earlier
        // commands.
        controller.withIntent(intent).startCommand(0, 2);
        idle();
        return controller;
    }

    void assertNothingSent() {
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Taps the button of the service's lock-screen notification. */
    static void tap(PlayerService service) throws Exception {
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
    }

    static void assertPlaying(String url, PlayerService service) {
        assertTrue(service.player.isPlaying());
        // The shadow records the data source set on the player, so this checks which URL is
        // playing.
        assertEquals(DataSource.toDataSource(url), shadowOf(service.player).getDataSource());
    }

    /** Checks the events logged so far, each given as its name and parameters, "k=v". */
    static void assertEvents(String... events) {
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The counts must match, so assertEvents() with no arguments requires that nothing was
        // logged.
        assertEquals(events.length, logged.size());
        for (int i = 0; i < events.length; i++) {
            String[] parts = events[i].split(", ");
            // The event name must be followed by a space, so a longer name sharing the same start
            // fails; the log message is shown on failure.
            assertTrue(logged.get(i).msg, logged.get(i).msg.startsWith(parts[0] + " "));
            for (int j = 1; j < parts.length; j++) {
                // Parameters are matched as substrings, in any order.
                assertTrue(logged.get(i).msg, logged.get(i).msg.contains(parts[j]));
            }
        }
    }
}
