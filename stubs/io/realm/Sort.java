package io.realm;

/** Stand-in for Realm's sort order (see Realm). */
public enum Sort {
    ASCENDING, DESCENDING
}
