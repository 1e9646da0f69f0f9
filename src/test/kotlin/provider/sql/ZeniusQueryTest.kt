/*
 * Checks how ZeniusQuery fills in queries: a set of ids becomes a list of quoted literals with
 * inner quotes doubled ('O''Brien'), no "?" is left behind, a prefix goes into the LIKE pattern as
 * it is, and an unknown id throws "Query does not exist".
 */
package provider.sql

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** How zeniusQuery.xml's queries are filled in, and an id it lacks. */
class ZeniusQueryTest {
    private val zeniusQuery = ZeniusQuery()

    @Test
    fun `a set goes in as a quoted list, a prefix as it is, and an unknown id fails`() {
        val ciQuery = zeniusQuery.getQuery("getCmdbCIListInMappingIds", linkedSetOf("ZENIUS_SERVER_1", "O'Brien"))
        assertTrue(ciQuery.contains("IN ('ZENIUS_SERVER_1', 'O''Brien')"), ciQuery)
        val history = zeniusQuery.getCmdbCIHistory(setOf("a"))
        assertTrue(!history.contains("?") && history.contains("IN ('a')"), history)
        val lastNo = zeniusQuery.getQuery("getLastCINoToService", "SRV")
        assertTrue(lastNo.contains("LIKE 'SRV%'"), lastNo)

        assertEquals("Query does not exist", assertThrows<Exception> { zeniusQuery.getQuery("noSuchQuery") }.message)
    }
}
