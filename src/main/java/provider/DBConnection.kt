/*
 * Opens PostgreSQL JDBC connections from a ConnectionVO and closes them, logging and swallowing
 * any failure instead of throwing. Callers must therefore null-check getConnection's result before
 * use.
 */
package provider

import constants.Constants
import java.sql.Connection
import java.sql.DriverManager
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import vo.config.ConnectionVO

class DBConnection {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    fun getConnection(connectionVO: ConnectionVO): Connection? {
        var conn: Connection? = null
        var url: String? = null

        try {
            url = "jdbc:postgresql://${connectionVO.host}:${connectionVO.port}/${connectionVO.database}"
            conn = DriverManager.getConnection(url, connectionVO.username, connectionVO.password)
        } catch (e: Exception) {
            logger.error(Constants.ERROR.FAILED_GET_CONNECTION.msg)
            e.printStackTrace()
        }
        return conn
    }

    fun closeConnection(conn: Connection?) {
        try {
            // A null conn, such as a failed getConnection result, is skipped without error.
            conn?.close()
        } catch (e: Exception) {
            logger.error(Constants.ERROR.FAILED_CLOSE_CONNECTION.msg)
            e.printStackTrace()
        }
    }
}
