/*
 * A stored playlist whose id is both its browse item's media id and the playlistId carried by its
 * podcasts.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class PodcastPlaylist extends RealmObject {
    private String id;
    private String title;

    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
