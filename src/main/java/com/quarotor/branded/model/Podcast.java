/*
 * A podcast episode stored in Realm, which queries by the field names podcastURL and playlistId,
 * so renaming a field breaks those lookups. Realm uses the no-argument constructor.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {
    private String podcastId;
    private String podcastURL;
    private String title;
    private String playlistId;

    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String title, String playlistId) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
