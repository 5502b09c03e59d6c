package z9.meta;

import org.hibernate.Hibernate;

public final class ObjectModel {
    private ObjectModel() {}

    /** Casts an entity that may be a Hibernate proxy to the class of its target. */
    public static <T> T proxySafeCast(Object obj, Class<T> clazz) {
        return clazz.cast(Hibernate.unproxy(obj));
    }
}
