/*
 * Keeps an in-memory map of one destination's sync records, keyed by object type and unid, and
 * keeps that map and the session in step. open must run first in each session, since it reloads
 * the map from the database. Lookups then read only the map, and execute adds, changes or deletes
 * a record in both. Records are written through the session passed in and reach the database when
 * it is flushed.
 */
package z9.drivers.sync;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import z9.om.dev.DevPlatform;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

/** The sync records of one destination: what was sent there, and under which remote id. */
public class SyncStateTracker {
    private final SyncDestinationType destType;
    private final String destId;
    private final Map<String, SyncStateElement> elements = new HashMap<>();

    public SyncStateTracker(SyncDestinationType destType, String destId, Integer accountUnid, DevPlatform platform, String logPrefix) {
        this.destType = destType;
        this.destId = destId;
    }

    public void open(Session s) {
        // Clearing first drops records deleted elsewhere since the last open.
        elements.clear();
        for (SyncStateElement e : s.createQuery("from SyncStateElement where destType = :type and destId = :id", SyncStateElement.class)
                .setParameter("type", destType).setParameter("id", destId).list()) {
            elements.put(key(e.getObjType(), e.getObjUnid()), e);
        }
    }

    public SyncStateElement getPrimarySyncStateElement(Session s, SyncObjType objType, Integer unid) {
        return elements.get(key(objType, unid));
    }

    public void execute(Session s, SyncUpdateSpec spec) {
        SyncObjType objType = SyncObjType.of(spec.clazz);
        // For an update the unid is read from the session, so obj must be attached to it; a delete
        // spec carries its own unid.
        Integer unid = spec.obj != null ? (Integer) s.getIdentifier(spec.obj) : spec.unid;
        SyncStateElement e = elements.get(key(objType, unid));
        if (spec.obj == null) {
            // A delete for an untracked object does nothing.
            if (e != null) s.delete(elements.remove(key(objType, unid)));
            return;
        }
        if (e == null) {
            e = new SyncStateElement();
            e.setDestType(destType);
            e.setDestId(destId);
            e.setObjType(objType);
            e.setObjUnid(unid);
            elements.put(key(objType, unid), e);
        }
        e.setRemoteTag(spec.remoteTag);
        e.setRemoteExtra(spec.remoteExtra);
        // saveOrUpdate inserts a new record or reattaches an existing one.
        s.saveOrUpdate(e);
    }

    private static String key(SyncObjType objType, Integer unid) {
        // Type T with unid 42 gives "T:42", so the same pair always maps to one record.
        return objType + ":" + unid;
    }
}
