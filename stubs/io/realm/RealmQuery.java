/*
 * Takes one class's stored objects when where() runs, so later inserts go unseen, unlike Realm,
 * which reads them at findFirst or findAll.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for Realm's query (see Realm): the stored objects of one class, narrowed by each condition. */
public class RealmQuery<E extends RealmObject> {
    private final List<E> matches = new ArrayList<>();

    RealmQuery(Class<E> clazz, List<RealmObject> store) {
        for (RealmObject object : store) {
            if (clazz.isInstance(object)) {
                matches.add(clazz.cast(object));
            }
        }
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        matches.removeIf(object -> !Objects.equals(RealmObject.get(object, field), value));
        return this;
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(matches);
    }
}
