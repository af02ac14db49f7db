/*
 * A fixed list, unlike Realm's live results, which update as the stored data changes.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for Realm's query results (see Realm). */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String field, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(items);
        Comparator<E> ascending = Comparator.comparing(object -> (Comparable) RealmObject.get(object, field));
        sorted.sort(sortOrder == Sort.ASCENDING ? ascending : ascending.reversed());
        return new RealmResults<>(sorted);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
