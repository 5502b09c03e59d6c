/*
 * Builds the Hibernate session factory for the registered entities and gives every session it
 * opens an interceptor that records inserts, updates and deletes. Callers open a session, begin a
 * transaction, change entities with the helpers here, then call flushAndCommit and closeSession. A
 * commit hands the recorded changes to each listener, and a rollback drops them. The dev helpers
 * act on a dev together with all its physical descendants.
 */
package z9.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.type.Type;

import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.CommStateDelta;
import z9.om.account.Account;
import z9.om.credholder.CredHolder;
import z9.om.credholder.Photo;
import z9.om.dev.Dev;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Camera;
import z9.om.dev.types.VMS;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncStateElement;

/**
 * The database: sessions on the configured JDBC URL (the schema is made from the entities), the
 * device state and event writes, and the feed of committed changes to its listeners.
 */
public class DbFacade {
    private static final Logger logger = LogManager.getLogger(DbFacade.class);

    private final SessionFactory sessionFactory;
    private final List<Consumer<List<DbChange>>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Update mode creates missing tables and columns for these entities at startup and keeps
     * existing data; an entity left out of this list cannot be named in HQL.
     */
    public DbFacade(String jdbcUrl) {
        Configuration cfg = new Configuration()
            .setProperty(AvailableSettings.URL, jdbcUrl)
            .setProperty(AvailableSettings.HBM2DDL_AUTO, "update");
        for (Class<?> c : List.of(Account.class, Dev.class, Camera.class, VMS.class, DevStateRecord.class, Evt.class,
                CredHolder.class, Photo.class, SyncStateElement.class)) {
            cfg.addAnnotatedClass(c);
        }
        sessionFactory = cfg.buildSessionFactory();
    }

    /** Each committed transaction's changes reach the listener as one list. */
    public void addDbChangeListener(Consumer<List<DbChange>> listener) {
        listeners.add(listener);
    }

    public Session openSession() {
        // A new ChangeCollector per session keeps the changes of concurrent sessions apart.
        return sessionFactory.withOptions().interceptor(new ChangeCollector()).openSession();
    }

    public void closeSession(Session s) {
        // Rolling back first discards uncommitted work, and the collector then drops that
        // transaction's changes.
        if (s.getTransaction().isActive()) s.getTransaction().rollback();
        s.close();
    }

    public static void beginTransactionIfNotActive(Session s) {
        if (!s.getTransaction().isActive()) s.beginTransaction();
    }

    public static void flushAndCommit(Session s) {
        // Flushing writes pending changes, running onFlushDirty, before the commit; an active
        // transaction is needed.
        s.flush();
        s.getTransaction().commit();
    }

    public Long rowCount(Session s, Class<?> clazz) {
        return s.createQuery("select count(*) from " + clazz.getName(), Long.class).uniqueResult();
    }

    public void saveEvt(String logPrefix, Session s, EvtBuilder evtBuilder) {
        Evt evt = evtBuilder.build();
        evt.setDbTime(new Date());
        s.save(evt);
        logger.info(logPrefix + "evt " + evt.getEvtCode() + (evt.getEvtSubCode() == null ? "" : " " + evt.getEvtSubCode()));
    }

    public void changeDevAspectState(String logPrefix, Session s, Dev dev, CommStateDelta delta) {
        DevStateRecord record = stateRecord(s, dev, DevAspect.PRIMARY);
        // Only a real change sets the state and saves the event, so repeated equal reports save a
        // single event.
        if (record.getCommState() != delta.commState) {
            record.setCommState(delta.commState);
            saveEvt(logPrefix, s, delta.evtBuilder.dev(dev));
        }
    }

    public void changeDevAspectState(String logPrefix, Session s, Dev dev, ActivityStateDelta delta) {
        // Always sets the activity on the delta's aspect and saves no event.
        stateRecord(s, dev, delta.devAspect).setActivityState(delta.activityState);
    }

    private static DevStateRecord stateRecord(Session s, Dev dev, DevAspect devAspect) {
        // uniqueResult throws if a dev has two records for one aspect; a missing record is created
        // and saved, so later changes to it are written at flush.
        DevStateRecord record = s.createQuery("from DevStateRecord where dev = :dev and devAspect = :aspect", DevStateRecord.class)
            .setParameter("dev", dev).setParameter("aspect", devAspect).uniqueResult();
        if (record == null) {
            record = new DevStateRecord();
            record.setDev(dev);
            record.setDevAspect(devAspect);
            s.save(record);
        }
        return record;
    }

    public void clearDevStateRecordsWithDescendants(Session s, Dev dev) {
        for (DevStateRecord record : stateRecordsWithDescendants(s, dev)) {
            // The rows stay, with both states null; deleteDevStateRecordsWithDescendants removes
            // them instead.
            record.setCommState(null);
            record.setActivityState(null);
        }
    }

    public void deleteDevStateRecordsWithDescendants(Session s, Dev dev) {
        for (DevStateRecord record : stateRecordsWithDescendants(s, dev)) s.delete(record);
    }

    private static List<DevStateRecord> stateRecordsWithDescendants(Session s, Dev dev) {
        return s.createQuery("from DevStateRecord where dev in (:devs)", DevStateRecord.class)
            .setParameterList("devs", withDescendants(dev)).list();
    }

    public static void clearSyncStateWithDescendants(Session s, Dev dev) {
        // destId holds the unid as text, so the ids are converted first. This bulk delete skips
        // the interceptor, so no listener sees these rows.
        List<String> destIds = withDescendants(dev).stream().map(d -> String.valueOf(d.getUnid())).collect(Collectors.toList());
        s.createQuery("delete from SyncStateElement where destType = :type and destId in (:ids)")
            .setParameter("type", SyncDestinationType.DEV).setParameterList("ids", destIds).executeUpdate();
    }

    private static List<Dev> withDescendants(Dev dev) {
        List<Dev> devs = new ArrayList<>(List.of(dev));
        // The loop rereads the size, so appended children are walked too: A with children B and C,
        // and B with child D, gives [A, B, C, D].
        for (int i = 0; i < devs.size(); i++) devs.addAll(devs.get(i).getPhysicalChildren());
        return devs;
    }

    /** A dev with no platform of its own takes its physical parent's. */
    public static void setDevPlatformAuto(Dev dev) {
        // Copies one level only: if the parent has no platform either, the dev's stays null.
        if (dev.getDevPlatform() == null && dev.getPhysicalParent() != null) dev.setDevPlatform(dev.getPhysicalParent().getDevPlatform());
    }

    public static EvtCode commStateToCameraEvtCode(CommState commState) {
        // Any state but ONLINE, null included, gives CAMERA_OFFLINE.
        return commState == CommState.ONLINE ? EvtCode.CAMERA_ONLINE : EvtCode.CAMERA_OFFLINE;
    }

    /** Collects a session's changes and hands them to the listeners when its transaction commits. */
    private class ChangeCollector extends EmptyInterceptor {
        private final List<DbChange> changes = new ArrayList<>();

        @Override
        public boolean onSave(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
            // Returning false tells Hibernate the entity state was not modified.
            return add(entity, id, DbChangeOp.INSERT);
        }

        @Override
        public boolean onFlushDirty(Object entity, Serializable id, Object[] state, Object[] previous, String[] names, Type[] types) {
            // Runs for each dirty entity at each flush, so one entity can appear more than once.
            return add(entity, id, DbChangeOp.UPDATE);
        }

        @Override
        public void onDelete(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
            add(entity, id, DbChangeOp.DELETE);
        }

        @Override
        public void afterTransactionCompletion(Transaction tx) {
            // Copying and then clearing before the status check drops a rolled back transaction's
            // changes rather than passing them on with the next commit. All listeners get the same
            // list, on the committing thread.
            List<DbChange> committed = new ArrayList<>(changes);
            changes.clear();
            if (tx.getStatus() != TransactionStatus.COMMITTED || committed.isEmpty()) return;
            for (Consumer<List<DbChange>> listener : listeners) listener.accept(committed);
        }

        private boolean add(Object entity, Serializable id, DbChangeOp op) {
            // Hibernate.getClass unwraps proxies, so listeners can compare clazz with ==; the id
            // must be an Integer.
            changes.add(new DbChange(Hibernate.getClass(entity), op, (Integer) id));
            return false;
        }
    }
}
