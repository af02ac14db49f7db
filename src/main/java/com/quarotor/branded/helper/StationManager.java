/*
 * Turns the stations stored in Realm into Android Auto browse items and records which station's
 * stream to play. Market and genre folders get media ids that join a prefix to the name, such as
 * market:Austin. generateAndroidAutoStationItems strips that prefix again to query the matching
 * stations, so both sides must use the same prefixes. Each method opens or is handed a Realm and
 * closes it before returning, and saveStreamUrl leaves the chosen URL in shared preferences for
 * StreamService's next play.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/** The Radiopup stations stored in Realm, as Android Auto browses and plays them. */
public class StationManager {
    /** Where saveStreamUrl keeps the station's stream URL for StreamService. */
    public static final String PREFERENCES = "stations";
    public static final String STREAM_URL = "streamUrl";

    /**
     * The prefixes keep market and genre ids apart, so a market and a genre with the same name
     * still load different stations.
     */
    private static final String MARKET_PREFIX = "market:";
    private static final String GENRE_PREFIX = "genre:";

    public static void generateAndroidAutoMarketItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> playerList) {
        addFolders(MARKET_PREFIX, Station::getMarket, playerList);
        result.sendResult(playerList);
    }

    public static void generateAndroidAutoGenreItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> playerList) {
        addFolders(GENRE_PREFIX, Station::getGenre, playerList);
        result.sendResult(playerList);
    }

    /** A browsable item for each distinct market or genre of the stored stations, A-Z. */
    private static void addFolders(String prefix, Function<Station, String> folder, List<MediaBrowserCompat.MediaItem> playerList) {
        Realm realm = Realm.getDefaultInstance();
        // TreeSet drops duplicates and sorts in String order, so Seattle, Austin, Seattle becomes
        // Austin, Seattle; every station needs a non-null value here because TreeSet rejects null.
        TreeSet<String> names = new TreeSet<>();
        for (Station station : realm.where(Station.class).findAll()) {
            names.add(folder.apply(station));
        }
        // Closing before the items are built is fine because only plain Strings are kept.
        realm.close();

        for (String name : names) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(prefix + name).setTitle(name).build();
            playerList.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
    }

    /** The favourite stations, or those of the market or genre whose item id is parentId. */
    public static void generateAndroidAutoStationItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> playerList, Context context) {
        RealmResults<Station> stations = null;
        if (parentId.equals(AndroidAutoService.FAVORITES_MEDIA_ID)) {
            stations = realm.where(Station.class).equalTo("favorite", true).findAll();
        } else if (parentId.startsWith(MARKET_PREFIX)) {
            stations = realm.where(Station.class).equalTo("market", parentId.substring(MARKET_PREFIX.length())).findAll();
        } else if (parentId.startsWith(GENRE_PREFIX)) {
            stations = realm.where(Station.class).equalTo("genre", parentId.substring(GENRE_PREFIX.length())).findAll();
        }

        // An id that matches none of the three cases leaves stations null, so an empty list is
        // still sent and the Realm is still closed.
        if (stations != null) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_listen_live);
            // Sorted by name, so the favourites Rock One and Alt Three list as Alt Three, Rock
            // One; all items share the one decoded icon.
            for (Station station : stations.sort("name", Sort.ASCENDING)) {
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(station.getId()).setTitle(station.getName()).setIconBitmap(icon).build();
                playerList.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        // This closes the caller's Realm after its results are read, so the caller must not use
        // that Realm afterwards.
        realm.close();
        result.sendResult(playerList);
    }

    /** Saves the station's stream URL where StreamService reads it; an unknown id changes nothing. */
    public static void saveStreamUrl(String stationId) {
        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).equalTo("id", stationId).findFirst();
        if (station != null) {
            // The URL is read while the Realm is still open; apply writes the preference in the
            // background.
            BrandedApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(STREAM_URL, station.getStreamURL()).apply();
        }
        realm.close();
    }
}
