/*
 * Ties each synced object kind to its entity class.
 */
package z9.om.sync;

import z9.om.credholder.CredHolder;

public enum SyncObjType {
    CRED_HOLDER(CredHolder.class);

    private final Class<?> clazz;

    SyncObjType(Class<?> clazz) {
        this.clazz = clazz;
    }

    public static SyncObjType of(Class<?> clazz) {
        // Identity check: a CredHolder subclass throws instead of matching.
        for (SyncObjType t : values()) if (t.clazz == clazz) return t;
        throw new IllegalArgumentException("not synced: " + clazz);
    }
}
