import java.io.File
import java.sql.DriverManager
import provider.InitProvider

/** The stubs/ databases of the shipped configuration.yml, loaded afresh for each test. */
object Stubs {
    /**
     * The shipped configuration's connections, so the tests use the same databases as the program.
     */
    private val connections = InitProvider().getConfiguration().connections

    fun load() {
        execute("itsm", File("stubs/itsm_cmdb.sql").readText())
        execute("ems", File("stubs/ems_sample.sql").readText())
    }

    fun execute(id: String, sql: String) {
        connect(id).use { it.createStatement().execute(sql) }
    }

    /** Each row as its columns' text joined by "|". */
    fun rows(id: String, sql: String): List<String> = connect(id).use { conn ->
        val rs = conn.createStatement().executeQuery(sql)
        // A null column becomes empty text, so null and '' read alike here.
        generateSequence { if (rs.next()) (1..rs.metaData.columnCount).joinToString("|") { rs.getString(it) ?: "" } else null }.toList()
    }

    private fun connect(id: String) = connections.first { it.id == id }.let {
        DriverManager.getConnection("jdbc:postgresql://${it.host}:${it.port}/${it.database}", it.username, it.password)
    }
}
