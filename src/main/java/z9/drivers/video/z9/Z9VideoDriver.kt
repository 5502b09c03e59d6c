/*
 * Keeps a video management system and the local database in step through the VMS REST client. It
 * syncs Camera devices, their comm and movie-activity state, camera events and credential-holder
 * photos. The base class drives the life cycle: run loads the driver config, and initVMSState
 * builds the client and restores the event watermark. pollDevState then runs each poll inside one
 * Hibernate session and transaction, calling syncDevs, reportDevState, pollEvents and
 * syncCredHolders in that order. Z9VideoVMSStateExt holds the per-VMS state shared by the poll and
 * the database-change listener. onDbChanges marks credential holders stale and erases deleted
 * holders on the executor, and the next poll pushes the stale holders and clears the flag.
 */
package z9.drivers.video.z9

import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.apache.logging.log4j.Logger
import org.hibernate.Session

import z9.config.video.Z9VideoDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.video.VideoDriverBase
import z9.license.LicenseException
import z9.license.LicenseFacade
import z9.license.Quantifiable
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevModRestriction
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode
import z9.om.evt.EvtVideoClipRef
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.validation.HeadlessValidationMgr

/**
* Driver for the Z9 Video VMS (REST API).
* Authenticates with an API key (`vms-ak-...`) kept in the VMS password field.
*/
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class Z9VideoDriver : VideoDriverBase<Z9VideoApiClient, Z9VideoDriver.Z9VideoVMSStateExt>(PLATFORM, NAME, REQUIRED_VMS_DEV_MODS, logger) {

    /**
     * Z9-Video-specific per-VMS state, held as the
     * {@link VMSState#getExt() extension} of the generic base state.
     * Common state lives on {@link VMSState}.
     */
    class Z9VideoVMSStateExt {
        /** RFC 3339 timestamp high-water mark for event polling, per VMS. */
        @Volatile var lastEventSince: String? = null

        /** Set when a CredHolder upsert is observed; polling pushes credential holders and clears the flag. */
        @Volatile var credHoldersStale: Boolean = true
    }

    /**
     * Read in pollDevState for the camera auto-sync switch; as a lateinit it must be assigned
     * before anything reads it, which run does ahead of starting the base loop.
     */
    private lateinit var driverConfig: Z9VideoDriverConfig

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        // Assigned before super.run so the config is in place before the base class can start
        // polling.
        driverConfig = daemonGlobals.daemonConfig.videoDriverConfigs.getZ9VideoDriverConfig()
        super.run(daemonGlobals, threadGroup)
    }

    override fun initVMSState(vmsState: VMSState, session: Session) {
        // Only HTTPS comm type selects https; every other comm type, including null, falls back to
        // http. For example, an HTTPS VMS with no port set yields a base URL on https with port
        // 8080.
        val scheme = if (vmsState.vmsCommType === VMSCommType.HTTPS) "https" else "http"
        val port: Int = vmsState.vmsPort ?: 8080 // VMS default port for z9 video
        val baseUrl = "$scheme://${vmsState.vmsAddress}:$port"
        val apiKey = vmsState.vmsPassword // reuse vmsPassword field for API key
        // A missing key, or one without the vms-ak- prefix, throws IllegalArgumentException before
        // any client or extension is attached to the state.
        if (apiKey == null || !apiKey.startsWith("vms-ak-")) {
            throw IllegalArgumentException("Z9 VMS requires an API key (vms-ak-...)")
        }
        vmsState.api = Z9VideoApiClient(baseUrl, apiKey)
        // A fresh extension has credHoldersStale true, so the first poll pushes credential
        // holders, and it has no watermark until initEventWatermark or the first event poll sets
        // one.
        vmsState.ext = Z9VideoVMSStateExt()

        // Read last event timestamp from DB as watermark for stateless event polling
        val vms = session.get(VMS::class.java, vmsState.vmsUnid) ?: return
        initEventWatermark(session, vms, vmsState)
    }

    /**
     * The connection counts as established when the camera listing returns; the result is
     * discarded and any exception propagates to the base class.
     */
    override fun doConnect(vmsState: VMSState) {
        // Verify connectivity by listing cameras
        vmsState.api!!.getCameras()
    }

    override fun doMaintainConnect(vmsState: VMSState) {
        // Uses the same camera listing as doConnect as the liveness check.
        vmsState.api!!.getCameras()
    }

    override fun pollDevState(vmsState: VMSState) {
        // Cameras are fetched before any session opens, so if this call throws, nothing in the
        // database is touched for this poll.
        val vmsCameras = vmsState.api!!.getCameras()

        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            // session.load may hand back an uninitialised reference; a missing VMS row only
            // surfaces as an exception when its fields are first accessed.
            val vms = session.load(VMS::class.java, vmsState.vmsUnid) as VMS

            if (driverConfig.isAutoSyncCameras) {
                syncDevs(vmsState, vms, vmsCameras, session)
                // Flushing here writes the inserts and deletes from syncDevs before reportDevState
                // and pollEvents add state changes and events in the same transaction.
                session.flush()
            }

            // The order matters: reportDevState resets MOVIE to inactive first, so a motion event
            // in this poll's batch can set it active again afterwards.
            reportDevState(vmsState, vms, vmsCameras, session)
            pollEvents(vmsState, vms, session)

            val ext = vmsState.ext!!
            if (ext.credHoldersStale) {
                // The flag is cleared only when syncCredHolders returns normally; if it throws,
                // the flag stays set and the whole push runs again next poll. Per-holder
                // IOException failures are caught inside syncCredHolders and still let the flag
                // clear.
                try { syncCredHolders(vmsState, vms, session); ext.credHoldersStale = false }
                catch (e: Exception) { logger.warn("${vmsState.logPrefix}syncCredHolders: $e", e) }
            }

            // One commit covers camera sync, state changes, saved events and sync-state updates.
            // An exception before this line skips the commit, and the finally block still closes
            // the session.
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /** Clear DevState records when VMS is removed. */
    override fun onVMSStateRemoved(vmsState: VMSState, session: Session?) {
        // Nothing is cleared when no facade has been set.
        val dbFacade = this.dbFacade ?: return
        // With a caller session, the records are cleared inside the caller's transaction and not
        // committed here. Without one, a private session is opened, committed and closed, and any
        // failure is only logged.
        if (session != null) {
            session.get(VMS::class.java, vmsState.vmsUnid)?.let { dbFacade.clearDevStateRecordsWithDescendants(session, it) }
        } else {
            try {
                val s = dbFacade.openSession()
                try {
                    DbFacade.beginTransactionIfNotActive(s)
                    s.get(VMS::class.java, vmsState.vmsUnid)?.let { dbFacade.clearDevStateRecordsWithDescendants(s, it) }
                    DbFacade.flushAndCommit(s)
                } finally {
                    dbFacade.closeSession(s)
                }
            } catch (e: Exception) {
                logger.warn("${vmsState.logPrefix}onVMSStateRemoved: $e", e)
            }
        }
    }

    // ==================== Sync ====================

    override fun onDbChanges(changes: List<DbChange>) {
        // Once stopping, the whole change list is ignored, including the base-class handling at
        // the end.
        if (stopping) return

        // CredHolder upserts only mark the VMS states stale; the actual push
        // runs in pollDevState at the next poll interval. Deletions are
        // erased at the VMS on the executor.
        var anyCredHolderUpsert = false
        val deletedCredHolderUnids = ArrayList<Int>()
        // Only CredHolder changes are inspected here; the full, unfiltered list is still handed to
        // super.onDbChanges.
        for (change in changes) {
            if (change.clazz != CredHolder::class.java) continue
            when (change.op) {
                DbChangeOp.DELETE -> deletedCredHolderUnids.add(change.unid)
                // For example, a list with one UPDATE and two DELETEs of CredHolders sets the flag
                // and collects both unids.
                DbChangeOp.INSERT, DbChangeOp.UPDATE -> anyCredHolderUpsert = true
                else -> {}
            }
        }
        if (anyCredHolderUpsert || deletedCredHolderUnids.isNotEmpty()) {
            // The flag setting and the erasure calls run on the executor, not on the calling
            // thread; the lambda captures the flag and the unid list built above.
            executor.submit(null) {
                try {
                    if (anyCredHolderUpsert) {
                        // States whose extension is not yet set are passed over by the safe call.
                        for (s in snapshotVMSStates()) s.ext?.credHoldersStale = true
                    }
                    if (deletedCredHolderUnids.isNotEmpty()) {
                        // Every VMS state receives the full unid list; unids never pushed to a
                        // given VMS are skipped inside eraseDeletedCredHolders.
                        for (s in snapshotVMSStates()) eraseDeletedCredHolders(s, deletedCredHolderUnids)
                    }
                } catch (e: Exception) {
                    // Failures are logged and not rethrown, so super.onDbChanges has already run
                    // regardless of the outcome here.
                    logger.error("onDbChanges (credHolder): $e", e)
                }
            }
        }

        super.onDbChanges(changes)
    }

    /**
     * Erases locally deleted CredHolders at the VMS via the API, then removes
     * their sync state.
     *
     * CredHolders that were never pushed (no SyncStateElement) or whose
     * SyncStateElement has no VMS-side id are skipped.
     */
    private fun eraseDeletedCredHolders(vmsState: VMSState, deletedCredHolderUnids: List<Int>) {
        // While the VMS is disconnected, the erasures are dropped with a warning; this method
        // keeps no record of them for a later attempt.
        if (!vmsState.connected) {
            logger.warn("${vmsState.logPrefix}eraseDeletedCredHolders: VMS not connected, ${deletedCredHolderUnids.size} erasure(s) will not be sent")
            return
        }
        var session: Session? = null
        try {
            session = dbFacade.openSession()
            DbFacade.beginTransactionIfNotActive(session)
            // A missing VMS row returns early without committing; the finally block still closes
            // the session.
            val vms = session.get(VMS::class.java, vmsState.vmsUnid) ?: return
            val accountUnid = vms.account?.unid
            // Keyed by destination type DEV, the VMS unid as text, the VMS account and the
            // platform. This is the same key syncCredHolders uses, so elements written by pushes
            // are found here.
            val tracker = SyncStateTracker(SyncDestinationType.DEV, vms.unid.toString(), accountUnid, PLATFORM, vmsState.logPrefix)
            tracker.open(session)

            for (credHolderUnid in deletedCredHolderUnids) {
                // Lookup goes by unid alone, since only the unid of each deleted holder is carried
                // in the change list.
                val element = tracker.getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, credHolderUnid)
                if (element == null) {
                    if (logger.isDebugEnabled) logger.debug("${vmsState.logPrefix}eraseDeletedCredHolders: no SyncStateElement for credHolderUnid=$credHolderUnid (never pushed); skipping")
                    continue
                }
                val externalRef = element.remoteExtra
                if (externalRef.isNullOrEmpty()) {
                    logger.warn("${vmsState.logPrefix}eraseDeletedCredHolders: SyncStateElement for credHolderUnid=$credHolderUnid has no remoteExtra (uuid); cannot erase")
                    continue
                }
                try {
                    // The sync state is deleted only after the VMS call succeeds; on IOException
                    // the element stays so the VMS-side reference is not lost.
                    vmsState.api!!.deletePerson(externalRef)
                    tracker.execute(session, SyncUpdateSpec.buildDelete(CredHolder::class.java, credHolderUnid))
                    logger.info("${vmsState.logPrefix}eraseDeletedCredHolders: erased external_ref=$externalRef (credHolderUnid=$credHolderUnid)")
                } catch (e: IOException) {
                    logger.warn("${vmsState.logPrefix}eraseDeletedCredHolders: VMS erase failed for external_ref=$externalRef: $e")
                    // The sync state is left in place.
                }
            }
            // A single commit covers all sync-state deletions; any non-IO exception jumps to the
            // outer catch and skips it.
            DbFacade.flushAndCommit(session)
        } catch (e: Exception) {
            logger.error("${vmsState.logPrefix}eraseDeletedCredHolders: $e", e)
        } finally {
            session?.let { dbFacade.closeSession(it) }
        }
    }

    /** Restore event watermark from the newest camera event of this VMS in the DB (survives daemon restart). */
    private fun initEventWatermark(session: Session, vms: VMS, vmsState: VMSState) {
        try {
            // Find the most recent camera event across all cameras on this VMS.
            val rows = session.createQuery(
                "from Evt e where e.evtDevRef.unid in (select d.unid from Dev d where d.physicalParent = :vms and d.devType = :camType) " +
                "order by e.dbTime desc")
                .setParameter("vms", vms)
                .setParameter("camType", DevType.CAMERA)
                .setMaxResults(1)
                .list() as List<Evt>
            if (rows.isNotEmpty()) {
                // The mark comes from the local dbTime of the newest stored event, formatted as
                // UTC whole seconds with a trailing Z, not from a VMS createdAt value.
                vmsState.ext!!.lastEventSince = dateToRfc3339(rows[0].dbTime)
                logger.info("${vmsState.logPrefix}event watermark restored from DB: ${vmsState.ext!!.lastEventSince}")
            } else {
                if (logger.isDebugEnabled) logger.debug("${vmsState.logPrefix}no previous events found, watermark will be set on first poll")
            }
        } catch (e: Exception) {
            // On any failure lastEventSince stays null, so the next event poll initialises the
            // watermark without saving events.
            logger.warn("${vmsState.logPrefix}failed to init event watermark from DB: $e")
        }
    }

    private fun syncDevs(
        vmsState: VMSState,
        vms: VMS,
        vmsCameras: List<Z9VideoApiClient.VmsCamera>,
        session: Session
    ) {
        HeadlessValidationMgr.setHeadless(true)

        // Build lookup of existing Camera devices by externalId
        val existingCamerasByExternalId = HashMap<String, Camera>()
        // Only children with both an external id and camera type are matched; devices without an
        // external id are never updated or deleted by this sync.
        for (child in vms.physicalChildren) {
            if (child.externalId != null && child.devType == DevType.CAMERA) {
                existingCamerasByExternalId[child.externalId] = ObjectModel.proxySafeCast(child, Camera::class.java)
            }
        }

        // The count covers every Camera row, not only this VMS's children, so the license limit
        // applies to that total.
        var countCameraBefore = dbFacade.rowCount(session, Camera::class.java).toInt()
        var countCameraAfter = countCameraBefore
        // Starts at 0, so if verify throws LicenseException the limit stays 0 and no new camera is
        // inserted. A null from verify skips the limit check entirely.
        var maxCountCamera: Int? = 0
        try {
            maxCountCamera = LicenseFacade.verify(Quantifiable.CAMERA, true)
        } catch (e: LicenseException) {
            if (logger.isTraceEnabled) logger.trace(vmsState.logPrefix + e, e)
        }

        val toInsert = ArrayList<Camera>()
        val toUpdate = ArrayList<Camera>()
        val toDelete = ArrayList<Camera>()
        val currentExternalIds = HashSet<String>()

        for (vmsCamera in vmsCameras) {
            // Entries skipped for a blank id or name are never added to currentExternalIds. A
            // stored camera whose VMS entry now has a blank name is therefore deleted below.
            if (NullSafe.isNullOrBlank(vmsCamera.cameraId)) {
                logger.warn("${vmsState.logPrefix}Null/blank id, skipping: $vmsCamera")
                continue
            }
            if (NullSafe.isNullOrBlank(vmsCamera.name)) {
                logger.warn("${vmsState.logPrefix}Null/blank name, skipping: $vmsCamera")
                continue
            }

            val externalId = vmsCamera.cameraId!!
            val name = vmsCamera.name!!
            currentExternalIds.add(externalId)

            val existing = existingCamerasByExternalId[externalId]
            if (existing != null) {
                // Only a name change counts as an update; no other camera field from the VMS is
                // compared.
                if (!NullSafe.equals(existing.name, name)) {
                    logger.info("${vmsState.logPrefix}Updated camera: $vmsCamera")
                    existing.name = name
                    toUpdate.add(existing)
                } else {
                    if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}Existing unchanged camera: $vmsCamera")
                }
            } else {
                logger.info("${vmsState.logPrefix}New camera: $vmsCamera")
                // The new camera uses the VMS camera id as both externalId and uuid, has an empty
                // address and no devMod, and inherits node, partition and account from the VMS.
                val newCamera = Camera()
                val now = Date()
                newCamera.created = now
                newCamera.lastModified = now
                newCamera.enabled = true
                newCamera.name = name
                newCamera.address = ""
                newCamera.externalId = externalId
                newCamera.uuid = externalId
                newCamera.devMod = null
                newCamera.setPhysicalParent(vms)
                newCamera.node = vms.node
                newCamera.partition = vms.partition
                newCamera.account = vms.account
                newCamera.setDevPlatform(PLATFORM)
                DbFacade.setDevPlatformAuto(newCamera)
                toInsert.add(newCamera)
            }
        }

        // Remove cameras no longer present
        for (child in vms.physicalChildren) {
            // This runs before any insert is added to physicalChildren, so cameras built in this
            // poll cannot be taken for stale ones.
            if (child.externalId != null && child.devType == DevType.CAMERA) {
                if (!currentExternalIds.contains(child.externalId)) {
                    if (logger.isDebugEnabled) logger.debug("${vmsState.logPrefix}Deleted camera: name=${child.name} uid=${child.externalId}")
                    toDelete.add(ObjectModel.proxySafeCast(child, Camera::class.java))
                }
            }
        }

        for (camera in toUpdate) {
            // The version goes up by one, for example 4 becomes 5, or is set to 0 when it was
            // null.
            camera.version = camera.version?.plus(1) ?: 0
            session.update(camera)
        }
        if (logger.isTraceEnabled) logger.trace(vmsState.logPrefix + "Updated cameras: " + toUpdate.size)

        for (camera in toDelete) {
            // The camera's dev-state records and sync state, including those of its descendants,
            // are removed before the row itself.
            dbFacade.deleteDevStateRecordsWithDescendants(session, camera)
            DbFacade.clearSyncStateWithDescendants(session, camera)
            session.delete(camera)
            // The camera leaves the parent's collection too, so reportDevState and pollEvents in
            // the same poll no longer write against it.
            vms.physicalChildren.remove(camera)
            // Each delete frees a license slot for the inserts below; for example, a count of 10
            // with limit 10 and one deletion allows one insert.
            countCameraAfter--
        }
        if (logger.isTraceEnabled) logger.trace(vmsState.logPrefix + "Deleted cameras: " + toDelete.size)

        for (camera in toInsert) {
            var addDev = true
            // Deletes run first so freed slots count. With limit 10 and 9 after deletes, the first
            // new camera is saved (count 10) and the loop stops at the second. Unsaved cameras
            // show up as new again on the next poll.
            if (maxCountCamera != null && countCameraAfter >= maxCountCamera) {
                logger.warn("${vmsState.logPrefix}Camera license limit reached ($maxCountCamera), not inserting: ${camera.name}")
                addDev = false
            }
            if (addDev) {
                vms.physicalChildren.add(camera)
                session.save(camera)
                countCameraAfter++
            } else {
                break
            }
        }
        // Logs the planned insert count, which can exceed the number saved when the limit stops
        // the loop.
        if (logger.isTraceEnabled) logger.trace(vmsState.logPrefix + "Inserted cameras: " + toInsert.size)
    }

    private fun reportDevState(
        vmsState: VMSState,
        vms: VMS,
        vmsCameras: List<Z9VideoApiClient.VmsCamera>,
        session: Session
    ) {
        // Build lookup: externalId -> VmsCamera
        val vmsCameraById = HashMap<String, Z9VideoApiClient.VmsCamera>()
        for (c in vmsCameras) {
            // VMS entries with a null id are left out, so any stored camera they would match falls
            // into the missing branch below.
            if (c.cameraId != null) vmsCameraById[c.cameraId!!] = c
        }

        for (child in vms.physicalChildren) {
            if (child.devType != DevType.CAMERA || child.externalId == null) continue

            val vmsCamera = vmsCameraById[child.externalId]
            val childLogPrefix = "${vmsState.logPrefix}[${child.name}] "
            // A camera missing from the VMS list (or skipped for a blank id) is reported offline
            // and inactive, unless syncDevs deleted it earlier in this poll.
            if (vmsCamera == null) {
                // Camera no longer in VMS list — mark offline + inactive
                dbFacade.changeDevAspectState(childLogPrefix, session, child,
                    CommStateDelta(CommState.OFFLINE, EvtBuilder(DbFacade.commStateToCameraEvtCode(CommState.OFFLINE))))
                dbFacade.changeDevAspectState(childLogPrefix, session, child,
                    ActivityStateDelta(DevAspect.MOVIE, ActivityState.INACTIVE))
                continue
            }

            // Map VMS state to CommState
            val commState: CommState
            // Only the exact string ONLINE counts as online. Any other state, including null, maps
            // to OFFLINE, and the reason is logged when the VMS gives one.
            if ("ONLINE" == vmsCamera.state) {
                commState = CommState.ONLINE
            } else {
                commState = CommState.OFFLINE
                if (vmsCamera.stateReason != null)
                    logger.info("${childLogPrefix}camera ${vmsCamera.state}: ${vmsCamera.stateReason}")
            }

            // The comm-state change carries a camera event code derived from the new state by
            // commStateToCameraEvtCode.
            dbFacade.changeDevAspectState(childLogPrefix, session, child,
                CommStateDelta(commState, EvtBuilder(DbFacade.commStateToCameraEvtCode(commState))))

            // Reset MOVIE activity each poll; motion events from pollEvents set it active again.
            dbFacade.changeDevAspectState(childLogPrefix, session, child,
                ActivityStateDelta(DevAspect.MOVIE, ActivityState.INACTIVE))
        }
    }

    // ==================== Events ====================

    /**
     * Stateless poll of the VMS event stream. Translates each new event into
     * an `Evt` record against the target camera and advances the per-VMS
     * watermark in `ext.lastEventSince`.
     *
     * When no watermark exists yet (lastEventSince == null, no DB watermark),
     * the first batch only sets the watermark and nothing is saved, so
     * historical events are skipped when the daemon first attaches to a VMS.
     */
    private fun pollEvents(vmsState: VMSState, vms: VMS, session: Session) {
        val ext = vmsState.ext!!
        try {
            // The stored watermark is sent as the since value, null on the very first poll. A null
            // or empty event list ends the poll without moving the mark.
            val response = vmsState.api!!.searchEvents(ext.lastEventSince, null, 50)
            val events = response.events ?: return
            if (events.isEmpty()) return

            val firstWatermarkInit = ext.lastEventSince == null
            if (firstWatermarkInit) {
                // First poll for this VMS without a DB watermark: set the
                // watermark to the latest event's createdAt and skip emission.
                ext.lastEventSince = events.mapNotNull { it.createdAt }.maxOrNull()
                if (logger.isDebugEnabled)
                    logger.debug("${vmsState.logPrefix}event poll initialized, watermark=${ext.lastEventSince}")
                return
            }

            // cameraId → Camera dev map for event correlation
            val camerasByExternalId = HashMap<String, Dev>()
            // Built after syncDevs removed deleted cameras from physicalChildren, so events for
            // those cameras take the unknown-camera path.
            for (child in vms.physicalChildren) {
                if (child.devType == DevType.CAMERA && child.externalId != null)
                    camerasByExternalId[child.externalId] = child
            }

            // Timestamps are compared by string order, which follows time order only while every
            // createdAt uses one fixed format. A later createdAt in the same form sorts higher and
            // becomes the new mark.
            var newestCreatedAt = ext.lastEventSince!!
            for (vmsEvent in events) {
                // Track high-water mark from event createdAt
                if (vmsEvent.createdAt != null && vmsEvent.createdAt!! > newestCreatedAt) {
                    newestCreatedAt = vmsEvent.createdAt!!
                }
                // Events without camera id or type, and events for cameras that have not been
                // synced as children of this VMS, are ignored, but they still advance the watermark.
                if (vmsEvent.cameraId == null || vmsEvent.type == null) continue
                // Unknown cameras are skipped with a trace line; their createdAt has already been
                // folded into the mark above.
                val camera = camerasByExternalId[vmsEvent.cameraId] ?: run {
                    if (logger.isTraceEnabled)
                        logger.trace("${vmsState.logPrefix}event for unknown camera: $vmsEvent")
                    continue
                }
                val childLogPrefix = "${vmsState.logPrefix}[${camera.name}] "

                // Each event's type selects one branch; any type not listed is only trace-logged.
                when (vmsEvent.type) {
                    "motion" -> {
                        if (logger.isDebugEnabled)
                            logger.debug("${childLogPrefix}event: $vmsEvent")
                        // VMD active event
                        dbFacade.saveEvt(childLogPrefix, session,
                            EvtBuilder(EvtCode.VMD_ACTIVE).dev(camera))
                        // This sets MOVIE active after reportDevState reset it earlier in the same
                        // poll; the next poll resets it again unless another motion event arrives.
                        dbFacade.changeDevAspectState(childLogPrefix, session, camera,
                            ActivityStateDelta(DevAspect.MOVIE, ActivityState.ACTIVE))
                    }

                    "object_detected" -> {
                        val meta = vmsEvent.metadata ?: emptyMap<String, Any?>()
                        // A missing or non-list detections value becomes an empty list, so no
                        // event is saved and only the log line records the detection.
                        val detections = (meta["detections"] as? List<*>) ?: emptyList<Any?>()
                        // Classes the detector reported (e.g. "person", "pistol"),
                        // de-duped in order, each saved with its own sub-code below.
                        val classes = detections
                            .mapNotNull { (it as Map<*, *>)["class"]?.toString() }
                            .distinct()
                        logger.info("${childLogPrefix}object_detected: [${classes.joinToString(", ")}] (${detections.size} detection(s))")

                        // Duplicates are gone, so detections of person, person and car save two
                        // events, one with OBJECT_PERSON and one with OBJECT_VEHICLE.
                        for (cls in classes) {
                            val subCode = objectClassToSubCode(cls)
                            val evtBuilder =
                                EvtBuilder(EvtCode.CAMERA_OBJECT_DETECTED, subCode)
                                    .dev(camera)
                            // Store the class raw.
                            evtBuilder.data(cls)
                            if (subCode === EvtSubCode.EXTERNAL) {
                                // Preserve original case for unknown classes.
                                evtBuilder.externalSubCodeText(cls)
                            }
                            dbFacade.saveEvt(childLogPrefix, session, evtBuilder)
                        }
                    }

                    "person_identified" -> {
                        val meta = vmsEvent.metadata ?: emptyMap<String, Any?>()
                        // external_ref and name are converted with toString from whatever type the
                        // metadata holds.
                        val externalRef = meta["external_ref"]?.toString()
                        val name = meta["name"]?.toString()
                        // Confidence is read only when it is a number; any other type yields null,
                        // and no raw value is set below.
                        val confidence = (meta["confidence"] as? Number)?.toDouble()

                        // Look up the local CredHolder by uuid; null if unmatched.
                        val credHolder: CredHolder? = externalRef?.let {
                            (session.createQuery("from CredHolder where uuid = :uuid")
                                .setParameter("uuid", it)
                                .setMaxResults(1)
                                .list() as List<CredHolder>)
                                .firstOrNull()
                        }

                        // Carry-through audit / disambiguation fields.
                        logger.info(
                            "${childLogPrefix}person_identified: external_ref=$externalRef " +
                                "name=$name confidence=$confidence " +
                                "cluster_id=${meta["cluster_id"]} " +
                                "sighting_id=${meta["sighting_id"]} " +
                                "source_event_id=${meta["source_event_id"]} " +
                                "bbox=${meta["bbox"]} " +
                                "localCredHolderUnid=${credHolder?.unid}"
                        )

                        // The event is saved in every case. The confidence goes in as the raw
                        // value on the PRIMARY aspect only when present, and the holder link only
                        // when the uuid matched a local CredHolder.
                        val evtBuilder =
                            EvtBuilder(EvtCode.CAMERA_CRED_HOLDER_IDENTIFIED)
                                .dev(camera)
                        if (confidence != null) {
                            evtBuilder.devAspect(DevAspect.PRIMARY)
                            evtBuilder.rawValue(BigDecimal.valueOf(confidence))
                        }
                        if (credHolder != null) evtBuilder.credHolder(credHolder)
                        dbFacade.saveEvt(childLogPrefix, session, evtBuilder)
                    }

                    "ai_analysis" -> {
                        // Scene analysis summary. Skipped if no severity is present.
                        val meta = vmsEvent.metadata ?: emptyMap<String, Any?>()
                        // A non-integer severity is truncated by toInt, so 2.7 becomes 2 and maps
                        // to MEDIUM; a non-number severity counts as missing.
                        val severity = (meta["severity"] as? Number)?.toInt()
                        if (severity == null) {
                            if (logger.isDebugEnabled)
                                logger.debug("${childLogPrefix}ai_analysis with no severity, skipping: error=${meta["error"]}")
                        } else {
                            val subCode = analysisSeverityToSubCode(severity)
                            val shortDescription = meta["short_description"]?.toString()
                            // Falls back to the event's own id when the metadata has no
                            // source_event_id.
                            val sourceEventId = meta["source_event_id"]?.toString() ?: vmsEvent.eventId

                            logger.info(
                                "${childLogPrefix}ai_analysis: severity=$severity (${subCode.name}) " +
                                    "source_event_id=$sourceEventId desc=$shortDescription"
                            )

                            val evtBuilder =
                                EvtBuilder(EvtCode.CAMERA_ANALYSIS, subCode).dev(camera)
                            if (shortDescription != null) evtBuilder.data(shortDescription)
                            if (sourceEventId != null) {
                                // Link the analysis to the source event's clip.
                                val clipRef = EvtVideoClipRef()
                                clipRef.setClipId(sourceEventId)
                                // The path is built from the id, so id abc gives
                                // /api/v1/events/abc/clip/master.m3u8.
                                clipRef.setPath("/api/v1/events/$sourceEventId/clip/master.m3u8")
                                evtBuilder.evtVideoClipRef(clipRef)
                            }
                            dbFacade.saveEvt(childLogPrefix, session, evtBuilder)
                        }
                    }

                    else -> {
                        if (logger.isTraceEnabled)
                            logger.trace("${vmsState.logPrefix}unmapped event type: ${vmsEvent.type}")
                    }
                }
            }

            // The mark is stored only after the whole batch is handled; an exception part way
            // leaves the old value, so the same events are requested again next poll.
            ext.lastEventSince = newestCreatedAt

        } catch (e: IOException) {
            // IOException is logged only at debug; other exceptions log a warning with the stack
            // trace. In both cases the watermark is unchanged and the caller's commit still runs.
            if (logger.isDebugEnabled)
                logger.debug("${vmsState.logPrefix}event poll failed: $e")
        } catch (e: Exception) {
            logger.warn("${vmsState.logPrefix}event poll error: $e", e)
        }
    }

    /**
     * Maps an analysis severity to a sub-code: 0 or less is NONE, 1 LOW,
     * 2 MEDIUM, 3 HIGH, anything from 4 up VERY_HIGH.
     */
    private fun analysisSeverityToSubCode(severity: Int): EvtSubCode = when {
        severity <= 0 -> EvtSubCode.ANALYSIS_SEVERITY_NONE
        severity == 1 -> EvtSubCode.ANALYSIS_SEVERITY_LOW
        severity == 2 -> EvtSubCode.ANALYSIS_SEVERITY_MEDIUM
        severity == 3 -> EvtSubCode.ANALYSIS_SEVERITY_HIGH
        else -> EvtSubCode.ANALYSIS_SEVERITY_VERY_HIGH
    }

    /**
     * Maps a detected-object class (case-insensitive) to an `OBJECT_*`
     * sub-code; everything else falls through to `EXTERNAL` (the original
     * class is still carried raw as the event data).
     */
    private fun objectClassToSubCode(cls: String): EvtSubCode = when (cls.lowercase()) {
        "person" -> EvtSubCode.OBJECT_PERSON
        "knife", "gun", "rifle", "pistol", "firearm", "weapon" -> EvtSubCode.OBJECT_WEAPON
        "car", "truck", "bus", "motorcycle", "bicycle", "van", "vehicle" -> EvtSubCode.OBJECT_VEHICLE
        else -> EvtSubCode.EXTERNAL
    }

    // ==================== Sync ====================

    private fun syncCredHolders(vmsState: VMSState, vms: VMS, session: Session) {
        val accountUnid = vms.account?.unid
        // This uses the same tracker key as eraseDeletedCredHolders, so the elements written here
        // are the ones that method later deletes.
        val tracker = SyncStateTracker(SyncDestinationType.DEV, vms.unid.toString(), accountUnid, PLATFORM, vmsState.logPrefix)
        tracker.open(session)

        // Holders are limited to the VMS account; a VMS without an account takes only holders that
        // have no account.
        val credHolders = if (accountUnid == null)
            session.createQuery("from CredHolder where account is null").list() as List<CredHolder>
        else
            session.createQuery("from CredHolder where account = :acct")
                .setParameter("acct", vms.account).list() as List<CredHolder>

        var pushed = 0
        var skipped = 0
        for (credHolder in credHolders) {
            val photo = credHolder.photo
            // Holders without photo bytes are counted as skipped and never pushed. A VMS entry
            // pushed earlier for a holder whose photo was later removed is left as it is.
            if (photo == null || photo.image == null || photo.image.bytes == null || photo.image.bytes.isEmpty()) {
                skipped++
                continue
            }

            // Dirty-flag check: skip if photo and name haven't changed since last push
            val currentTag = "${photo.unid ?: -1}:${photo.version ?: -1}:${credHolder.name ?: ""}"
            // The tag joins photo unid, photo version and name, with nulls as -1 or empty; photo
            // 12 at version 3 named X gives 12:3:X. A push happens only when this differs from the
            // stored remoteTag.
            val existing = tracker.getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, credHolder.unid)
            if (existing != null && currentTag == existing.remoteTag) {
                skipped++
                continue
            }

            // Use CredHolder.uuid as Z9 video person_id
            val externalRef = credHolder.uuid
            // A holder without a uuid cannot be pushed, because the uuid is the person id on the
            // VMS.
            if (externalRef == null) {
                logger.info("${vmsState.logPrefix}syncCredHolders: credHolder unid=${credHolder.unid} has no uuid; skipping")
                skipped++
                continue
            }

            // The content type is taken from the photo's leading bytes and defaults to JPEG.
            val contentType = guessImageContentType(photo.image.bytes)
            try {
                // An empty name is sent as null rather than as an empty string.
                vmsState.api!!.pushPerson(
                    externalRef,
                    credHolder.name?.ifEmpty { null },
                    photo.image.bytes,
                    contentType
                )
                // Sync state is written only after a successful push, with the new tag, so the
                // next run skips this holder if it is unchanged. On IOException the old state
                // stays and the holder is tried again the next time this method runs.
                tracker.execute(session, SyncUpdateSpec.buildUpdate(credHolder, currentTag, externalRef))
                pushed++
                if (logger.isDebugEnabled)
                    logger.debug("${vmsState.logPrefix}syncCredHolders: pushed credHolder uuid=$externalRef name=${credHolder.name ?: ""}")
            } catch (e: IOException) {
                logger.warn("${vmsState.logPrefix}syncCredHolders: push failed for credHolder uuid=$externalRef: $e")
            }
        }

        // Skipped counts holders without a photo, with an unchanged tag, or without a uuid; failed
        // pushes fall in neither count.
        logger.info("${vmsState.logPrefix}syncCredHolders: pushed=$pushed skipped=$skipped (of ${credHolders.size} credHolders)")
    }

    // ==================== Utilities ====================

    companion object {
        private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Z9VideoDriver::class.java, "z9.drivers.video.z9", "Z9VideoDriver")

        @JvmField
        val PLATFORM: DevPlatform = DevPlatform.VIDEO_Z9
        const val NAME = "Z9 Video Driver"
        /**
         * Passed to the base constructor as the required VMS dev mods.
         */
        private val REQUIRED_VMS_DEV_MODS = DevModRestriction(DevMod.VMS_Z9)

        @JvmField
        val EXTERNAL_ID_PREFIX: String = PLATFORM.externalIdPrefix

        private fun guessImageContentType(bytes: ByteArray?): String {
            // Only the leading bytes are inspected: a PNG signature in the first four gives
            // image/png. Anything else, including null or fewer than four bytes, gives image/jpeg,
            // the same result as a matching JPEG start.
            if (bytes != null && bytes.size >= 4) {
                if (bytes[0]==0x89.toByte() && bytes[1]==0x50.toByte() && bytes[2]==0x4E.toByte() && bytes[3]==0x47.toByte()) return "image/png"
                if (bytes[0]==0xFF.toByte() && bytes[1]==0xD8.toByte() && bytes[2]==0xFF.toByte()) return "image/jpeg"
            }
            return "image/jpeg"
        }

        private fun dateToRfc3339(date: Date): String {
            // A new formatter is built on each call, not shared. The date is rendered in UTC with
            // whole seconds and a literal Z, so milliseconds are dropped.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(date)
        }
    }
}
