/*
 * Integration tests for the "document" target: ZeniusManager runs with the shipped configuration
 * and mapping, its token and document URLs point at a MockWebServer, and the tests check the
 * recorded requests and the JSON documents posted. Before each test, Stubs.load() rebuilds the
 * databases and the server starts. post() queues the answers, runs the manager and takes the
 * requests in the order they came, token first. The tests cover what a "processing" document
 * holds, how units "service" and "ci" split the documents, a run without a token URL and a failing
 * endpoint.
 */
package manager

import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import provider.InitProvider

/** Target "document": ZeniusManager with the shipped configuration and mapping, posting to a server the test starts. */
class DocumentTargetTest {
    /**
     * JUnit makes a new instance for each test, so each test starts and shuts down its own server.
     */
    private val server = MockWebServer()
    private val config = InitProvider().getConfiguration()
    private val mapping = InitProvider().getMapping()
    /**
     * Set by post() and read by the tests after it returns.
     */
    private lateinit var tokenRequest: RecordedRequest
    private lateinit var documentRequest: RecordedRequest

    @BeforeEach
    fun start() {
        Stubs.load()
        server.start()
    }

    @AfterEach
    fun stop() = server.shutdown()

    /** Runs with target "document", the document endpoint answering [status], and returns the documents posted. */
    private fun post(unit: String, tokenUrl: Boolean = true, status: Int = 200): List<Map<*, *>> {
        // MockWebServer answers in queue order, so the token answer goes first because the token
        // is asked for before the document is posted.
        if (tokenUrl) server.enqueue(MockResponse().setBody("""{"access_token": "token-42"}"""))
        server.enqueue(MockResponse().setResponseCode(status).setBody("{}"))
        // Copies the options so only the two URLs change; an empty token URL stands for a
        // configuration without one.
        val options = config.options.copy(
            documentApiUrl = server.url("/document").toString(),
            accessToken = config.options.accessToken.copy(url = if (tokenUrl) server.url("/token").toString() else "")
        )
        ZeniusManager(config.copy(options = options), mapping.copy(target = "document", document = mapping.document.copy(unit = unit))).executeManager()
        // takeRequest() waits for the next recorded request, so with a token URL the first one
        // taken is the token request.
        if (tokenUrl) tokenRequest = server.takeRequest()
        documentRequest = server.takeRequest()
        // The body is read once and parsed as a JSON list of document maps.
        return ObjectMapper().readValue(documentRequest.body.readUtf8(), List::class.java).map { it as Map<*, *> }
    }

    /**
     * Each ciData entry as "ci_name|action_type", e.g. "db-01|modify".
     */
    private fun cis(document: Map<*, *>) = (document["ciData"] as List<*>).map { (it as Map<*, *>).let { ci -> "${ci["ci_name"]}|${ci["action_type"]}" } }

    @Test
    fun `unit processing posts one document with every new and changed CI, their EMS values and the token`() {
        // A run with the shipped mapping first, so that after the EMS changes below only mail-01
        // and db-01 differ.
        ZeniusManager(config, mapping).executeManager()
        Stubs.execute("ems", "UPDATE ems_server SET os_name = 'Debian 13' WHERE server_id = 2; INSERT INTO ems_server VALUES (4, 'mail-01', 'Mail server', '192.0.2.41', 'Debian 12'); INSERT INTO ems_disk VALUES (4, '/dev/sda', 80)")

        val documents = post("processing")

        // The token is fetched by GET, with the configured credentials in the userId and password
        // headers.
        assertEquals("GET /token", "${tokenRequest.method} ${tokenRequest.path}")
        assertEquals("itsm-admin", tokenRequest.getHeader("userId"))
        assertEquals("admin1234", tokenRequest.getHeader("password"))
        assertEquals("POST /document", "${documentRequest.method} ${documentRequest.path}")
        // The token goes into Authorization as it is, with no prefix.
        assertEquals("token-42", documentRequest.getHeader("Authorization"))
        assertEquals(1, documents.size)
        val document = documents[0]
        assertEquals("doc_ci_register", document["documentId"])
        assertEquals(listOf("mail-01|register", "db-01|modify"), cis(document))
        val components = (document["componentData"] as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("comp_title", "comp_requester", "comp_request_date"), components.map { it["componentId"] })
        assertEquals("zenius", components[1]["value"])
        // Index 1 is db-01, the same order as ciData.
        val db01 = (document["ciComponentData"] as List<*>).map { it as Map<*, *> }[1]
        val attributes = ((db01["value"] as Map<*, *>)["ciAttributes"] as List<*>).map { it as Map<*, *> }
        // The fourth attribute has no value and comes as JSON null.
        assertEquals(listOf("db-01", "192.0.2.21", "Debian 13", null), attributes.take(4).map { it["value"] })
        val disks = (attributes[4]["childAttributes"] as List<*>).map { (it as Map<*, *>).let { c -> "${c["id"]}|${c["seq"]}|${c["value"]}" } }
        // Children are grouped by attribute id and then by seq, not by disk.
        assertEquals(
            listOf("attr_disk_name|0|/dev/sda", "attr_disk_name|1|/dev/sdb", "attr_disk_name|2|/dev/sdc", "attr_disk_size|0|200", "attr_disk_size|1|1000", "attr_disk_size|2|1000"),
            disks
        )
    }

    @Test
    fun `unit service posts one document per service and unit ci one per CI`() {
        val perService = post("service")
        assertEquals(1, perService.size)
        // The title is "Zenius EMS CI_" followed by the service id.
        assertEquals("Zenius EMS CI_ems_server", (perService[0]["componentData"] as List<*>).map { it as Map<*, *> }[0]["value"])
        assertEquals(listOf("web-01|register", "db-01|register", "app-01|register"), cis(perService[0]))

        // All three CIs are still "register", so the "service" run before it left the CMDB
        // unchanged.
        val perCI = post("ci")
        assertEquals(listOf(listOf("web-01|register"), listOf("db-01|register"), listOf("app-01|register")), perCI.map { cis(it) })
    }

    @Test
    fun `without an access-token url no token is asked for and none is sent`() {
        assertEquals(1, post("processing", tokenUrl = false).size)

        // Only the document request reached the server, so no token was asked for.
        assertEquals(1, server.requestCount)
        assertEquals(null, documentRequest.getHeader("Authorization"))
    }

    @Test
    fun `a failing document endpoint leaves the run ending normally`() {
        // The 500 answer does not end executeManager() with an exception, and the document was
        // still posted.
        assertEquals(1, post("processing", status = 500).size)
    }
}
