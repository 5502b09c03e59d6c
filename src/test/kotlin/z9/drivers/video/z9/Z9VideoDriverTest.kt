/*
 * Integration tests of Z9VideoDriver. Each test gets its own data directory, local HTTP server and
 * in-memory H2 database. It writes the JSON the server serves, saves rows through tx, starts a
 * driver and polls with await. A short sleep before the exact checks lets surplus rows show up and
 * fail them.
 */
package z9.drivers.video.z9

import java.nio.file.Files
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.UUID

import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import z9.config.DaemonConfig
import z9.daemon.Z9Daemon
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.CommStateDelta
import z9.om.account.Account
import z9.om.credholder.CredHolder
import z9.om.credholder.Image
import z9.om.credholder.Photo
import z9.om.dev.DevMod
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.standin.VmsStandIn

class Z9VideoDriverTest {
    /**
     * Tests write cameras.json and events.json here and read persons.json back.
     */
    private val dir = Files.createTempDirectory("vms")
    /**
     * Port 0 takes a free port, which is read back through server.address.port.
     */
    private val server = VmsStandIn.start(dir, 0, KEY)
    /**
     * A random name gives each test its own database; DB_CLOSE_DELAY=-1 keeps it alive between tx
     * calls, each of which closes its session.
     */
    private val jdbcUrl = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1"
    private val db = DbFacade(jdbcUrl)
    private val drivers = ArrayList<Z9VideoDriver>()

    @AfterEach
    fun tearDown() {
        // Drivers stop first, then the server, which stop(0) halts without waiting.
        drivers.forEach { it.stop() }
        server.stop(0)
    }

    @Test
    fun `the daemon starts from its config and connects each VMS with a good key`() {
        write("[]", """[{"camera_id":"c1","state":"ONLINE"}]""")
        // Three VMS, each with a camera c1; only the first password equals the server's KEY.
        val cameras = listOf(KEY, "no-prefix", "vms-ak-wrong").map { camera(vms(it), "c1") }
        val config = Files.writeString(dir.resolve("daemon.json"),
            """{"jdbcUrl":"$jdbcUrl","pollIntervalMs":1000,"videoDriverConfigs":{"z9VideoDriverConfig":{"autoSyncCameras":false}}}""")
        // Runs the whole daemon from the config, polling every 1000 ms with camera sync off.
        Z9Daemon.main(arrayOf(config.toString()))
        await { states().any { it[0] == cameras[0].unid } }
        // Waits out more than one poll, so a record from a refused VMS would show up.
        Thread.sleep(1500)
        assertEquals(setOf(cameras[0].unid), states().map { it[0] }.toSet())
    }

    @Test
    fun `camera sync renames, deletes with state and sync records, and inserts within the licence`() {
        write("[]", """[{"camera_id":"c1","name":"New"},{"camera_id":"c3","name":"Third"}]""")
        val v = vms()
        val renamed = camera(v, "c1")
        val gone = camera(v, "c2")
        // Gives the camera to be removed a sync record and an ONLINE state record, and both must
        // go with it.
        tx { s ->
            s.save(syncElement(gone.unid.toString(), 1))
            db.changeDevAspectState("", s, s.get(Camera::class.java, gone.unid), CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.CAMERA_ONLINE)))
        }
        // Sync is on: c2 is missing from the VMS list and is deleted, and c1 takes its VMS name.
        start(true)
        await { tx { it.get(Camera::class.java, gone.unid) } == null }
        val c1 = tx { it.get(Camera::class.java, renamed.unid) }
        // The rename bumps version from 0 to 1.
        assertEquals("New" to 1, c1.name to c1.version)
        // c3 is listed by the VMS but is not added.
        assertEquals(listOf(renamed.unid), query<Camera>("from Camera").map { it.unid })
        assertFalse(states().any { it[0] == gone.unid })
        assertTrue(query<SyncStateElement>("from SyncStateElement").isEmpty())
    }

    @Test
    fun `camera state follows the VMS, with an event on change, and an unlisted camera is offline`() {
        // c2 reports ERROR and c3 is unlisted; both must end OFFLINE.
        write("[]", """[{"camera_id":"c1","state":"ONLINE"},{"camera_id":"c2","state":"ERROR","state_reason":"no video"}]""")
        val v = vms()
        val cams = listOf("c1", "c2", "c3").map { camera(v, it) }
        start(false)
        await { query<Evt>("from Evt").size >= 3 }
        Thread.sleep(300)
        // Each camera gets a PRIMARY record with only a comm state and a MOVIE record with only
        // INACTIVE, six records in all.
        val expected = listOf(CommState.ONLINE, CommState.OFFLINE, CommState.OFFLINE).zip(cams).flatMap { (state, cam) ->
            listOf(listOf(cam.unid, DevAspect.PRIMARY, state, null), listOf(cam.unid, DevAspect.MOVIE, null, ActivityState.INACTIVE))
        }
        assertEquals(expected.toSet(), states().map { it.toList() }.toSet())
        assertEquals(listOf(EvtCode.CAMERA_ONLINE, EvtCode.CAMERA_OFFLINE, EvtCode.CAMERA_OFFLINE), query<Evt>("from Evt order by evtDevRef.unid").map { it.evtCode })
    }

    @Test
    fun `events after the watermark become camera events, and the watermark survives a restart`() {
        val holder = holder("p1", "Ada", PNG, null)
        // Five Evt rows come from five entries: the detection gives two, and the entry for the
        // unknown camera c9 gives none.
        val evts = runEvents(5,
            event("motion", 1),
            event("object_detected", 2, """{"detections":[{"class":"person"},{"class":"person"},{"class":"Dog"}]}"""),
            event("person_identified", 3, """{"external_ref":"p1","confidence":0.75}"""),
            event("ai_analysis", 4, """{"severity":2,"short_description":"crowd","source_event_id":"e9"}"""),
            event("motion", 5).replace("\"c1\"", "\"c9\""))
        // Two person detections make one OBJECT_PERSON event, and Dog, which has no sub-code, gets
        // EXTERNAL; confidence 0.75 comes back at scale 6.
        assertEquals(listOf(
            listOf(EvtCode.VMD_ACTIVE, null, null, null, null),
            listOf(EvtCode.CAMERA_OBJECT_DETECTED, EvtSubCode.OBJECT_PERSON, "person", null, null),
            listOf(EvtCode.CAMERA_OBJECT_DETECTED, EvtSubCode.EXTERNAL, "Dog", null, null),
            listOf(EvtCode.CAMERA_CRED_HOLDER_IDENTIFIED, null, null, holder.unid, "0.750000"),
            listOf(EvtCode.CAMERA_ANALYSIS, EvtSubCode.ANALYSIS_SEVERITY_MEDIUM, "crowd", null, null)),
            evts.map { listOf(it.evtCode, it.evtSubCode, it.data, it.credHolderUnid, it.rawValue?.toPlainString()) })
        assertEquals("Dog", evts[2].externalSubCodeText)
        // The path is built from source_event_id e9, not from the event's own id e4.
        assertEquals("/api/v1/events/e9/clip/master.m3u8", evts[4].evtVideoClipRef.path)
        // The watermark passes the c9 entry at second 5, even though that entry made no event.
        await { drivers[0].snapshotVMSStates()[0].ext!!.lastEventSince == "2026-01-01T00:00:05Z" }

        drivers[0].stop()
        val newest = evts.maxOf { it.dbTime }.toInstant().truncatedTo(ChronoUnit.SECONDS)
        // A new driver takes its watermark from the newest stored dbTime, cut to whole seconds and
        // written in ISO form.
        assertEquals(DateTimeFormatter.ISO_INSTANT.format(newest), start(false).snapshotVMSStates()[0].ext!!.lastEventSince)
    }

    @Test
    fun `severities and object classes map to their sub-codes`() {
        // -1, 1, 3 and 4 give NONE, LOW, HIGH and VERY_HIGH; 2 gave MEDIUM in the test above.
        val severities = listOf(-1, 1, 3, 4)
        // PERSON matches regardless of case; pistol gives WEAPON and truck gives VEHICLE.
        val classes = listOf("PERSON", "pistol", "truck")
        // Seven events come from six entries: the three classes give three, and the error-only
        // analysis at second 5 gives none.
        val evts = runEvents(7,
            *severities.mapIndexed { i, s -> event("ai_analysis", i + 1, """{"severity":$s}""") }.toTypedArray(),
            event("ai_analysis", 5, """{"error":"none"}"""),
            event("object_detected", 6, """{"detections":[${classes.joinToString { """{"class":"$it"}""" }}]}"""))
        assertEquals(listOf(EvtSubCode.ANALYSIS_SEVERITY_NONE, EvtSubCode.ANALYSIS_SEVERITY_LOW, EvtSubCode.ANALYSIS_SEVERITY_HIGH,
            EvtSubCode.ANALYSIS_SEVERITY_VERY_HIGH, EvtSubCode.OBJECT_PERSON, EvtSubCode.OBJECT_WEAPON, EvtSubCode.OBJECT_VEHICLE),
            evts.map { it.evtSubCode })
    }

    @Test
    fun `credential holders with a photo and uuid are pushed once, and again when changed`() {
        val account = tx { s -> Account().also { s.save(it) } }
        write("[]", "[]")
        // Only holders of this account that have both a uuid and a photo are pushed, which here
        // means p1 and Bob.
        vms(account = account)
        holder("p1", "Ada", PNG, account)
        val bob = holder("p2", "Bob", byteArrayOf(1, 2, 3, 4), account)
        holder(null, "No uuid", PNG, account)
        holder("p4", "No photo", null, account)
        holder("p5", "Other account", PNG, null)
        start(false)
        await { persons().contains("p2") }
        // The PNG bytes go as image/png, and Bob's other bytes go as image/jpeg.
        assertEquals(listOf("p1" to "image/png", "p2" to "image/jpeg"), personList().map { it["person_id"] to it["content_type"] })

        // Deleting p1 at the server directly keeps its sync record, so the unchanged p1 is not
        // pushed again.
        Z9VideoApiClient(url(), KEY).deletePerson("p1")
        // Changing the loaded entity is enough, because tx's commit flushes the rename.
        tx { s -> s.get(CredHolder::class.java, bob.unid).name = "Bobby" }
        await { persons().contains("Bobby") }
        assertEquals(listOf("p2"), personList().map { it["person_id"] })
    }

    @Test
    fun `a deleted credential holder is erased at the VMS with its sync record`() {
        write("[]", "[]")
        vms()
        val holder = holder("p1", "Ada", PNG, null)
        start(false)
        await { persons().contains("p1") }
        tx { s -> s.delete(s.get(CredHolder::class.java, holder.unid)) }
        await { !persons().contains("p1") && query<SyncStateElement>("from SyncStateElement").isEmpty() }
    }

    @Test
    fun `an erasure while the VMS is not connected keeps the sync record`() {
        // No cameras.json exists, so the server fails camera requests with 500.
        write("[]", null)
        val v = vms()
        val holder = holder("p1", "Ada", PNG, null)
        // Sets things up as if p1 were already pushed: a sync record for this VMS, and the person
        // at the server.
        tx { s -> s.save(syncElement(v.unid.toString(), holder.unid)) }
        Z9VideoApiClient(url(), KEY).pushPerson("p1", "Ada", PNG, "image/png")
        start(false)
        tx { s -> s.delete(s.get(CredHolder::class.java, holder.unid)) }
        // Gives the driver time to act; both the person and the record must still be there.
        Thread.sleep(500)
        assertTrue(persons().contains("p1"))
        assertEquals(1, query<SyncStateElement>("from SyncStateElement").size)
    }

    @Test
    fun `a removed VMS has its and its cameras' state records cleared`() {
        write("[]", """[{"camera_id":"c1","state":"ONLINE"}]""")
        val v = vms()
        camera(v, "c1")
        val driver = start(false)
        await { states().size == 2 }
        tx { s -> s.get(VMS::class.java, v.unid).enabled = false }
        // The two records stay, but they lose their comm and activity states.
        await { states().size == 2 && states().all { it[2] == null && it[3] == null } }
        assertTrue(driver.snapshotVMSStates().isEmpty())
    }

    /**
     * Polls every 100 ms. The driver joins drivers before run, so tearDown stops it even if run
     * throws.
     */
    private fun start(autoSyncCameras: Boolean): Z9VideoDriver {
        val config = DaemonConfig()
        config.pollIntervalMs = 100
        config.videoDriverConfigs.z9VideoDriverConfig.autoSyncCameras = autoSyncCameras
        return Z9VideoDriver().also { drivers.add(it); it.run(Z9DaemonGlobals(config, db), ThreadGroup("test")) }
    }

    /** Starts on a camera c1 with one old event, which only sets the watermark, then adds the given events. */
    private fun runEvents(count: Int, vararg events: String): List<Evt> {
        write("[${event("motion", 0)}]", """[{"camera_id":"c1"}]""")
        camera(vms(), "c1")
        start(false)
        // Waits until the first poll has set a watermark, so all the added events fall after it.
        await { drivers[0].snapshotVMSStates()[0].ext!!.lastEventSince != null }
        // Keeps the second-0 event and leaves cameras.json as it is.
        write("[${event("motion", 0)},${events.joinToString(",")}]", null)
        // count must equal the number of Evt rows expected; the sleep lets any surplus rows
        // appear.
        await { cameraEvts().size >= count }
        Thread.sleep(300)
        return cameraEvts()
    }

    /**
     * Drops CAMERA_OFFLINE rows, so comm-state events don't mix with the events built from the
     * feed.
     */
    private fun cameraEvts() = query<Evt>("from Evt order by unid").filter { it.evtCode != EvtCode.CAMERA_OFFLINE }

    /**
     * Seconds get one digit, so second must be 0 to 9; for example, 5 gives a created_at ending
     * 00:05Z.
     */
    private fun event(type: String, second: Int, metadata: String = "{}") =
        """{"event_id":"e$second","camera_id":"c1","type":"$type","created_at":"2026-01-01T00:00:0${second}Z","metadata":$metadata}"""

    /**
     * A null cameras keeps the earlier cameras.json, if there is one.
     */
    private fun write(events: String, cameras: String?) {
        Files.writeString(dir.resolve("events.json"), events)
        if (cameras != null) Files.writeString(dir.resolve("cameras.json"), cameras)
    }

    private fun url() = "http://localhost:${server.address.port}"

    /**
     * Empty before the first push, so contains gives false rather than failing.
     */
    private fun persons() = dir.resolve("persons.json").let { if (Files.exists(it)) Files.readString(it) else "" }

    private fun personList() = MAPPER.readValue(persons(), List::class.java).map { it as Map<*, *> }

    /**
     * The key is stored as the VMS password.
     */
    private fun vms(key: String = KEY, account: Account? = null) = tx { s ->
        VMS().apply {
            name = "vms $key"; devMod = DevMod.VMS_Z9; enabled = true; address = "localhost"; port = server.address.port
            password = key; this.account = account; s.save(this)
        }
    }

    /**
     * externalId matches camera_id in cameras.json; version 0 lets a rename show as 1.
     */
    private fun camera(vms: VMS, externalId: String) = tx { s ->
        Camera().apply { name = externalId; this.externalId = externalId; version = 0; setPhysicalParent(vms); s.save(this) }
    }

    /**
     * uuid appears at the server as person_id; null bytes mean the holder has no photo.
     */
    private fun holder(uuid: String?, name: String, bytes: ByteArray?, account: Account?) = tx { s ->
        CredHolder().apply {
            this.uuid = uuid; this.name = name; this.account = account
            if (bytes != null) photo = Photo().apply { image = Image().apply { this.bytes = bytes } }
            s.save(this)
        }
    }

    /**
     * remoteExtra p1 is the person id at the destination.
     */
    private fun syncElement(destId: String, objUnid: Int) = SyncStateElement().apply {
        setDestType(SyncDestinationType.DEV); setDestId(destId); objType = SyncObjType.CRED_HOLDER; this.objUnid = objUnid; remoteExtra = "p1"
    }

    /** Each state record as [dev unid, aspect, comm state, activity state]. */
    private fun states() = query<Array<Any?>>("select r.dev.unid, r.devAspect, r.commState, r.activityState from DevStateRecord r")

    @Suppress("UNCHECKED_CAST")
    private fun <T> query(hql: String) = tx { it.createQuery(hql).list() as List<T> }

    /**
     * Commits only after block returns and always closes the session, so the entities it returns
     * are detached.
     */
    private fun <T> tx(block: (Session) -> T): T {
        val s = db.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(s)
            return block(s).also { DbFacade.flushAndCommit(s) }
        } finally {
            db.closeSession(s)
        }
    }

    /**
     * Checks every 50 ms and fails once 15 s pass.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(50)
        }
    }

    companion object {
        const val KEY = "vms-ak-test"
        val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D)
        val MAPPER = com.fasterxml.jackson.databind.ObjectMapper()
    }
}
