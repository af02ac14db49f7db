/*
 * StationManager's queries match fields by name: id, market, genre and favorite, plus name for
 * sorting. Renaming any of them breaks those lookups. streamURL is the value that saveStreamUrl
 * copies to preferences, and favorite has no getter because it is read only through queries.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/** A Radiopup station, browsed in Android Auto by market, by genre and among the favourites. */
public class Station extends RealmObject {
    private String id;
    private String name;
    private String market;
    private String genre;
    private String streamURL;
    private boolean favorite;

    public Station() {
    }

    public Station(String id, String name, String market, String genre, String streamURL, boolean favorite) {
        this.id = id;
        this.name = name;
        this.market = market;
        this.genre = genre;
        this.streamURL = streamURL;
        this.favorite = favorite;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamURL() {
        return streamURL;
    }
}
