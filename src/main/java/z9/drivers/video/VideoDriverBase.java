package z9.drivers.video;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;

/**
 * Base of the video drivers: keeps one {@link VMSState} per enabled VMS row of an accepted model,
 * connects and polls each at the configured interval, and follows the VMS rows' changes.
 *
 * @param <A> the API client of a VMS
 * @param <E> the driver's own per-VMS state
 */
public abstract class VideoDriverBase<A, E> {
    private final DevPlatform platform;
    private final String name;
    private final DevModRestriction requiredVmsDevMods;
    private final Logger logger;
    private final Map<Integer, VMSState> vmsStates = new ConcurrentHashMap<>();
    private long pollIntervalMs;

    protected volatile boolean stopping;
    protected DbFacade dbFacade;
    protected TaskExecutor executor;

    protected VideoDriverBase(DevPlatform platform, String name, DevModRestriction requiredVmsDevMods, Logger logger) {
        this.platform = platform;
        this.name = name;
        this.requiredVmsDevMods = requiredVmsDevMods;
        this.logger = logger;
    }

    /** The state of one VMS, built from its row. */
    public class VMSState {
        public Integer vmsUnid;
        public String vmsAddress;
        public Integer vmsPort;
        public VMSCommType vmsCommType;
        public String vmsPassword;
        public String logPrefix;
        public volatile boolean connected;
        public A api;
        public E ext;

        public E getExt() {
            return ext;
        }
    }

    /** Runs tasks one at a time in the order submitted, so the tasks of each key keep their order. */
    public static class TaskExecutor {
        private final ExecutorService service;

        TaskExecutor(ThreadGroup threadGroup, String name) {
            service = Executors.newSingleThreadExecutor(r -> new Thread(threadGroup, r, name));
        }

        public void submit(Object key, Runnable task) {
            service.execute(task);
        }
    }

    public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) {
        dbFacade = daemonGlobals.dbFacade;
        pollIntervalMs = daemonGlobals.daemonConfig.pollIntervalMs;
        executor = new TaskExecutor(threadGroup, name + " executor");
        dbFacade.addDbChangeListener(this::onDbChanges);
        Session s = dbFacade.openSession();
        try {
            DbFacade.beginTransactionIfNotActive(s);
            for (VMS vms : s.createQuery("from VMS where enabled = true", VMS.class).list()) addVMSState(vms, s);
            DbFacade.flushAndCommit(s);
        } finally {
            dbFacade.closeSession(s);
        }
        new Thread(threadGroup, this::pollLoop, name).start();
        logger.info(name + " (" + platform + ") started with " + vmsStates.size() + " VMS");
    }

    /** Ends the poll loop and the executor. */
    public void stop() {
        stopping = true;
        executor.service.shutdown();
    }

    public List<VMSState> snapshotVMSStates() {
        return new ArrayList<>(vmsStates.values());
    }

    protected abstract void initVMSState(VMSState vmsState, Session session);

    protected abstract void doConnect(VMSState vmsState);

    protected abstract void doMaintainConnect(VMSState vmsState);

    protected abstract void pollDevState(VMSState vmsState);

    /** Called when a VMS loses its state; session is null when the callee must open its own. */
    protected void onVMSStateRemoved(VMSState vmsState, Session session) {
    }

    /** A VMS row inserted, updated or deleted gets its state built again, or loses it. */
    protected void onDbChanges(List<DbChange> changes) {
        for (DbChange change : changes) {
            if (change.clazz == VMS.class) executor.submit(change.unid, () -> reloadVMSState(change.unid));
        }
    }

    private void addVMSState(VMS vms, Session s) {
        if (!Boolean.TRUE.equals(vms.getEnabled()) || !requiredVmsDevMods.accepts(vms.getDevMod())) return;
        VMSState vmsState = new VMSState();
        vmsState.vmsUnid = vms.getUnid();
        vmsState.vmsAddress = vms.getAddress();
        vmsState.vmsPort = vms.getPort();
        vmsState.vmsCommType = vms.getCommType();
        vmsState.vmsPassword = vms.getPassword();
        vmsState.logPrefix = "[" + vms.getName() + "] ";
        try {
            initVMSState(vmsState, s);
            vmsStates.put(vmsState.vmsUnid, vmsState);
            logger.info(vmsState.logPrefix + "VMS added at " + vmsState.vmsAddress);
        } catch (Exception e) {
            logger.error(vmsState.logPrefix + "VMS left out: " + e);
        }
    }

    private synchronized void reloadVMSState(int vmsUnid) {
        Session s = dbFacade.openSession();
        try {
            DbFacade.beginTransactionIfNotActive(s);
            VMSState old = vmsStates.remove(vmsUnid);
            VMS vms = s.get(VMS.class, vmsUnid);
            if (vms != null) addVMSState(vms, s);
            if (old != null && !vmsStates.containsKey(vmsUnid)) {
                logger.info(old.logPrefix + "VMS removed");
                onVMSStateRemoved(old, s);
            }
            DbFacade.flushAndCommit(s);
        } catch (Exception e) {
            logger.error("reloadVMSState " + vmsUnid + ": " + e, e);
        } finally {
            dbFacade.closeSession(s);
        }
    }

    private void pollLoop() {
        while (!stopping) {
            for (VMSState vmsState : snapshotVMSStates()) {
                pollVMS(vmsState);
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Holds the driver's lock, so a VMS is never polled while its state is rebuilt or removed. */
    private synchronized void pollVMS(VMSState vmsState) {
        if (stopping || vmsStates.get(vmsState.vmsUnid) != vmsState) return;
        try {
            if (vmsState.connected) {
                doMaintainConnect(vmsState);
            } else {
                doConnect(vmsState);
                vmsState.connected = true;
                logger.info(vmsState.logPrefix + "connected");
            }
            pollDevState(vmsState);
        } catch (Exception e) {
            vmsState.connected = false;
            logger.warn(vmsState.logPrefix + "poll failed: " + e);
        }
    }
}
