package z9.drivers.sync;

import org.hibernate.Hibernate;

/** A change to one object's sync record: an update with its remote tag and extra, or a delete. */
public class SyncUpdateSpec {
    final Class<?> clazz;
    final Object obj;
    final Integer unid;
    final String remoteTag;
    final String remoteExtra;

    private SyncUpdateSpec(Class<?> clazz, Object obj, Integer unid, String remoteTag, String remoteExtra) {
        this.clazz = clazz;
        this.obj = obj;
        this.unid = unid;
        this.remoteTag = remoteTag;
        this.remoteExtra = remoteExtra;
    }

    public static SyncUpdateSpec buildUpdate(Object obj, String remoteTag, String remoteExtra) {
        return new SyncUpdateSpec(Hibernate.getClass(obj), obj, null, remoteTag, remoteExtra);
    }

    public static SyncUpdateSpec buildDelete(Class<?> clazz, Integer unid) {
        return new SyncUpdateSpec(clazz, null, unid, null, null);
    }
}
