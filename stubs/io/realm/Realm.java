package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm Java, whose native engine does not load on the JVM under Robolectric: one
 * in-memory store shared by every instance, with only the members this app calls. Queries run
 * over what was stored.
 */
public class Realm {
    private static final List<RealmObject> store = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, store);
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public void insert(RealmObject object) {
        store.add(object);
    }

    public void deleteAll() {
        store.clear();
    }

    public void close() {
    }
}
