package io.realm;

/** Stand-in for Realm's base class of stored objects (see Realm). */
public abstract class RealmObject {
    /** The value of the model's field with this name, as Realm's queries name fields. */
    static Object get(RealmObject object, String field) {
        try {
            java.lang.reflect.Field declared = object.getClass().getDeclaredField(field);
            declared.setAccessible(true);
            return declared.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + field + " in " + object.getClass().getName(), e);
        }
    }
}
