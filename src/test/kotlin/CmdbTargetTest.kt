/*
 * Integration tests that run the module's "cmdb" target end to end against the PostgreSQL
 * databases the stubs/ scripts build, then read the itsm tables back through Stubs.rows, which
 * gives each row as its columns' text joined by "|". Every test starts from freshly loaded
 * databases and uses Stubs.execute to change EMS or ITSM tables and rows where a case needs it. It
 * then runs ZeniusEmsMain().launcher(), or ZeniusManager with a changed mapping, once or several
 * times. The cases are a first registration, reruns with and without changes, open connections,
 * NULL and decimal values, failing or empty EMS queries, refused writes, CI numbering and a start
 * without configuration.
 */
import java.io.File
import java.nio.file.Files
import java.sql.SQLException
import java.util.concurrent.TimeUnit
import manager.ZeniusManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import provider.InitProvider

/** Target "cmdb": the module started as ZeniusEmsMain starts it, on the stubs/ databases. */
class CmdbTargetTest {
    /**
     * Dumps of the three CMDB tables in a fixed order, so two snapshots compare as lists: index 0
     * is cmdb_ci, 1 is cmdb_ci_data and 2 is cmdb_ci_group_list_data, and the second test reads
     * them by these indexes.
     */
    private val allCmdb = listOf(
        "SELECT ci_id, ci_no, ci_name, ci_desc, ci_status, type_id, interlink, mapping_id FROM cmdb_ci ORDER BY ci_no",
        "SELECT ci_id, attribute_id, value FROM cmdb_ci_data ORDER BY 1, 2",
        "SELECT ci_id, attribute_id, c_attribute_id, c_attribute_seq, c_value FROM cmdb_ci_group_list_data ORDER BY 1, 2, 3, 4"
    )

    /**
     * Runs before each test because the tests alter tables, constraints and rows, and each one
     * expects the databases as the two scripts build them.
     */
    @BeforeEach
    fun loadStubs() = Stubs.load()

    /**
     * Looks up the generated ci_id of a CI by its number, since ids can't be written into the
     * expected rows; single() fails the test unless exactly one row matches.
     */
    private fun ci(no: String) = Stubs.rows("itsm", "SELECT ci_id FROM cmdb_ci WHERE ci_no = '$no'").single()

    @Test
    fun `a first run registers one CI per EMS mapping id with its data and group-list rows`() {
        ZeniusEmsMain().launcher()

        // Numbers run SRV000001 to SRV000003 and mapping ids end in the EMS server number; the
        // true interlink reads back as "t", the text the PostgreSQL driver gives for a boolean.
        assertEquals(
            listOf(
                "SRV000001|web-01|Web server|use|type_server|t|ZENIUS_SERVER_1",
                "SRV000002|db-01|Database server|use|type_server|t|ZENIUS_SERVER_2",
                "SRV000003|app-01|Application server|use|type_server|t|ZENIUS_SERVER_3"
            ),
            Stubs.rows("itsm", "SELECT ci_no, ci_name, ci_desc, ci_status, type_id, interlink, mapping_id FROM cmdb_ci ORDER BY ci_no")
        )
        // Stubs.rows turns SQL NULL into "", so attr_disk_list and attr_location pass whether they
        // are stored as NULL or as empty text.
        assertEquals(
            listOf("attr_disk_list|", "attr_host_name|db-01", "attr_ip_address|192.0.2.21", "attr_location|", "attr_os_name|Debian 12"),
            Stubs.rows("itsm", "SELECT attribute_id, value FROM cmdb_ci_data WHERE ci_id = '${ci("SRV000002")}' ORDER BY 1")
        )
        // 3 CIs with 5 attributes each make 15 rows.
        assertEquals(15, Stubs.rows("itsm", "SELECT * FROM cmdb_ci_data").size)
        // Ordered by seq, then by child attribute, so each disk's name and size sit together; seq
        // counts from 0, so three disks get 0, 1 and 2.
        assertEquals(
            listOf(
                "attr_disk_list|attr_disk_name|0|/dev/sda", "attr_disk_list|attr_disk_size|0|200",
                "attr_disk_list|attr_disk_name|1|/dev/sdb", "attr_disk_list|attr_disk_size|1|1000",
                "attr_disk_list|attr_disk_name|2|/dev/sdc", "attr_disk_list|attr_disk_size|2|1000"
            ),
            Stubs.rows("itsm", "SELECT attribute_id, c_attribute_id, c_attribute_seq, c_value FROM cmdb_ci_group_list_data WHERE ci_id = '${ci("SRV000002")}' ORDER BY 3, 2")
        )
        // db-01 holds 6 of these rows (3 disks × 2 values), so the other two CIs hold 6 between
        // them.
        assertEquals(12, Stubs.rows("itsm", "SELECT * FROM cmdb_ci_group_list_data").size)
    }

    @Test
    fun `an unchanged run changes nothing and a changed EMS row updates only its CI with history`() {
        ZeniusEmsMain().launcher()
        val first = allCmdb.map { Stubs.rows("itsm", it) }

        // Equal snapshots include the generated ci_id values, so the second run neither changes
        // nor recreates any row.
        ZeniusEmsMain().launcher()
        assertEquals(first, allCmdb.map { Stubs.rows("itsm", it) })

        // Changes only db-01's third disk, from 1000 to 2000 GB.
        Stubs.execute("ems", "UPDATE ems_disk SET disk_size_gb = 2000 WHERE server_id = 2 AND disk_name = '/dev/sdc'")
        ZeniusEmsMain().launcher()
        val db01 = ci("SRV000002")

        // One history row with seq 1, for db-01 only, although its cmdb_ci columns did not change.
        assertEquals(listOf("$db01|1|SRV000002|db-01|Database server"), Stubs.rows("itsm", "SELECT ci_id, seq, ci_no, ci_name, ci_desc FROM cmdb_ci_history"))
        assertEquals(
            listOf("$db01|1|attr_host_name|db-01", "$db01|1|attr_os_name|Debian 12"),
            Stubs.rows("itsm", "SELECT ci_id, seq, attribute_id, value FROM cmdb_ci_data_history WHERE attribute_id IN ('attr_host_name', 'attr_os_name') ORDER BY 3")
        )
        // All 5 of db-01's attributes are copied to history, though none of them changed.
        assertEquals(5, Stubs.rows("itsm", "SELECT * FROM cmdb_ci_data_history").size)
        // The history keeps 1000, the value before the update, while the live row below has 2000.
        assertEquals(
            listOf("$db01|1|attr_disk_size|2|1000"),
            Stubs.rows("itsm", "SELECT ci_id, seq, c_attribute_id, c_attribute_seq, c_value FROM cmdb_ci_group_list_data_history WHERE c_attribute_id = 'attr_disk_size' AND c_attribute_seq = 2")
        )
        // All 6 of db-01's group-list rows go to history, not only the changed one.
        assertEquals(6, Stubs.rows("itsm", "SELECT * FROM cmdb_ci_group_list_data_history").size)
        assertEquals(
            listOf("2000"),
            Stubs.rows("itsm", "SELECT c_value FROM cmdb_ci_group_list_data WHERE ci_id = '$db01' AND c_attribute_id = 'attr_disk_size' AND c_attribute_seq = 2")
        )
        val after = allCmdb.map { Stubs.rows("itsm", it) }
        assertEquals(first[0], after[0])
        assertEquals(first[1], after[1])
        // ci_id is the first column of the third query, so startsWith(db01) drops db-01's rows;
        // what is left must match, so no other CI changed.
        assertEquals(first[2].filterNot { it.startsWith(db01) }, after[2].filterNot { it.startsWith(db01) })
        assertNotEquals(first[2], after[2])
    }

    @Test
    fun `a run leaves no ITSM connection open`() {
        ZeniusEmsMain().launcher()

        // Lists the sessions on database itsm other than the one running this query, i.e. those
        // left by the run.
        val open = { Stubs.rows("itsm", "SELECT pid FROM pg_stat_activity WHERE datname = 'itsm' AND pid <> pg_backend_pid()") }
        // Polls up to 10 times, 50 ms apart, because a closed connection can take a moment to
        // leave pg_stat_activity.
        repeat(10) { if (open().isNotEmpty()) Thread.sleep(50) }
        assertEquals(emptyList<String>(), open())
    }

    @Test
    fun `EMS rows without description and with exact decimals are registered and updated as they are`() {
        // Drops NOT NULL so web-01's description can be NULL before the first run.
        Stubs.execute("ems", "ALTER TABLE ems_server ALTER description DROP NOT NULL; UPDATE ems_server SET description = NULL WHERE server_id = 1")
        // Widens the column to numeric(12, 2) so 1234567.89 fits for app-01's disk.
        Stubs.execute("ems", "ALTER TABLE ems_disk ALTER disk_size_gb TYPE numeric(12, 2); UPDATE ems_disk SET disk_size_gb = 1234567.89 WHERE server_id = 3")
        ZeniusEmsMain().launcher()
        // db-01's description becomes NULL only after registration, so this run takes the update
        // path.
        Stubs.execute("ems", "UPDATE ems_server SET description = NULL WHERE server_id = 2")
        ZeniusEmsMain().launcher()

        assertEquals(listOf("SRV000001|", "SRV000002|", "SRV000003|Application server"), Stubs.rows("itsm", "SELECT ci_no, ci_desc FROM cmdb_ci ORDER BY 1"))
        // The value must come back digit for digit, as 1234567.89.
        assertEquals(listOf("1234567.89"), Stubs.rows("itsm", "SELECT c_value FROM cmdb_ci_group_list_data WHERE ci_id = '${ci("SRV000003")}' AND c_attribute_id = 'attr_disk_size'"))
    }

    @Test
    fun `an EMS query that fails ends the run with its error and one that finds no rows ends it cleanly`() {
        // Renaming the column makes the EMS query fail; the SQLException must leave launcher() and
        // nothing may be written.
        Stubs.execute("ems", "ALTER TABLE ems_disk RENAME disk_size_gb TO size_gb")
        assertThrows<SQLException> { ZeniusEmsMain().launcher() }
        assertEquals(emptyList<String>(), Stubs.rows("itsm", "SELECT ci_no FROM cmdb_ci"))

        // Restores the column and empties both EMS tables; a run that finds no rows must end
        // without an exception and still write nothing.
        Stubs.execute("ems", "ALTER TABLE ems_disk RENAME size_gb TO disk_size_gb; DELETE FROM ems_disk; DELETE FROM ems_server")
        ZeniusEmsMain().launcher()
        assertEquals(emptyList<String>(), Stubs.rows("itsm", "SELECT ci_no FROM cmdb_ci"))
    }

    @Test
    fun `a write refused for one service leaves none of the other service's rows, new or changed`() {
        val shipped = InitProvider().getMapping()
        // Adds a second service that copies the first with another id and prefix, so each EMS
        // server maps twice, as ZENIUS_SERVER_n and COPY_n.
        val mapping = shipped.copy(services = shipped.services + shipped.services[0].copy(serviceId = "ems_server_copy", ciMappingIdPrefix = "COPY_"))
        val run = { ZeniusManager(InitProvider().getConfiguration(), mapping).executeManager() }
        // Refuses only a ZENIUS_SERVER_2 row named db-02, so the copy's COPY_2 row is never
        // refused.
        Stubs.execute("itsm", "ALTER TABLE cmdb_ci ADD CHECK (mapping_id <> 'ZENIUS_SERVER_2' OR ci_name <> 'db-02')")
        Stubs.execute("ems", "UPDATE ems_server SET host_name = 'db-02' WHERE server_id = 2")
        run()
        // The refused insert of ZENIUS_SERVER_2 leaves no CI at all, not even the copy service's
        // three.
        assertEquals(emptyList<String>(), Stubs.rows("itsm", "SELECT ci_no FROM cmdb_ci"))

        Stubs.execute("ems", "UPDATE ems_server SET host_name = 'db-01' WHERE server_id = 2")
        run()
        Stubs.execute("ems", "UPDATE ems_server SET host_name = 'db-02' WHERE server_id = 2")
        run()
        // After the refused update, both rows still read db-01: the COPY_2 change the constraint
        // allowed is not kept, and the next line expects no history rows.
        assertEquals(listOf("COPY_2|db-01", "ZENIUS_SERVER_2|db-01"), Stubs.rows("itsm", "SELECT mapping_id, ci_name FROM cmdb_ci WHERE mapping_id LIKE '%_2' ORDER BY 1"))
        assertEquals(emptyList<String>(), Stubs.rows("itsm", "SELECT ci_id FROM cmdb_ci_history"))
    }

    @Test
    fun `CI numbers go on from the last one in the CMDB`() {
        // A manual CI already holds SRV000041 under another mapping id.
        Stubs.execute("itsm", "INSERT INTO cmdb_ci (ci_id, ci_no, ci_name, ci_status, type_id, interlink, mapping_id) VALUES ('old', 'SRV000041', 'old', 'use', 'type_server', true, 'MANUAL_1')")

        ZeniusEmsMain().launcher()

        // New numbers go on from 41: 42, 43 and 44 in the order of the EMS servers.
        assertEquals(
            listOf("SRV000041|old", "SRV000042|web-01", "SRV000043|db-01", "SRV000044|app-01"),
            Stubs.rows("itsm", "SELECT ci_no, ci_name FROM cmdb_ci ORDER BY ci_no")
        )
    }

    @Test
    fun `a write the CMDB refuses leaves none of the run's rows`() {
        // Refuses db-01's third disk name, so the run fails partway through its writes.
        Stubs.execute("itsm", "ALTER TABLE cmdb_ci_group_list_data ADD CHECK (c_value <> '/dev/sdc')")

        // Not wrapped in assertThrows: this run must end without an exception.
        ZeniusEmsMain().launcher()

        assertEquals(emptyList<String>(), Stubs.rows("itsm", "SELECT ci_no FROM cmdb_ci"))
        assertEquals(emptyList<String>(), Stubs.rows("itsm", "SELECT ci_id FROM cmdb_ci_data"))
    }

    @Test
    fun `a start without configuration file ends with its error`() {
        // An empty temporary folder becomes the working directory, so no configuration file can be
        // found.
        val folder = Files.createTempDirectory("zenius").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Starts a new JVM from the test's own java binary and classpath, with ZeniusEmsMainKt,
        // the class Kotlin gives the top-level functions of ZeniusEmsMain.kt, as the main class.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ZeniusEmsMainKt")
            .directory(folder).redirectErrorStream(true).start()
        // Reads all output before waiting; readText returns only when the process closes its
        // output.
        val output = process.inputStream.bufferedReader().readText()
        // waitFor returns false if the process is still running after 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))

        assertNotEquals(0, process.exitValue())
        assertTrue(output.contains("Configuration file does not exist"), output)
        // The folder is deleted only when the assertions pass.
        folder.deleteRecursively()
    }
}
