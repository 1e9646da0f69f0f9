/*
 * Runs SQL against database connections and turns query results into plain maps. executeQuery
 * opens its own connection from a ConnectionVO, applies the configured timeout and converts every
 * row through resultSetToListMap. executeUpdate and executeBatch instead work on a connection the
 * caller supplies. On failure they roll that connection back, close it and report false instead of
 * throwing. executeBatch binds each row through setPsmtParameter, which also rebuilds a readable
 * query string into the sqlLog field that getSqlLog returns.
 */
package provider

import constants.Constants
import java.io.IOException
import java.io.Reader
import java.math.BigDecimal
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.sql.Timestamp
import java.sql.Types
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import manager.service.ZeniusService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import vo.config.ConfigVO
import vo.config.ConnectionVO

class SqlExecutor(private val config: ConfigVO) {
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * Replaced rather than appended to on every setPsmtParameter call, so after a batch it holds
     * only the last row's query text.
     */
    private var sqlLog: StringBuffer = StringBuffer()

    fun executeQuery(connectionVO: ConnectionVO, query: String): List<Map<String, Any?>> {
        var conn: Connection? = null
        var rs: ResultSet? = null
        val list = mutableListOf<Map<String,Any?>>()
        try {
            conn = ZeniusService.dbConnection.getConnection(connectionVO)
            // A null connection is turned into SQLException, which the catch below logs and
            // rethrows like any other failure.
            if (conn != null) {
                val prepareStatement = conn.prepareStatement(query)
                // JDBC query timeout in seconds: timeoutSec is converted to Int, and when the
                // option is absent the constant default applies.
                prepareStatement.queryTimeout = config.options.timeoutSec?.toInt() ?: Constants.DEFAULT_TIMEOUTSEC
                rs = prepareStatement.executeQuery()
                list.addAll(resultSetToListMap(rs))
                // On success the connection is closed here, after the rows have already been
                // copied into the list that is returned.
                conn.close()
            } else throw SQLException(Constants.ERROR.FAILED_GET_CONNECTION.msg)
        } catch (e: Exception) {
            conn?.close()
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
            // Rethrown after the connection is closed, so callers still receive the original
            // exception.
            throw e
        }
        return list
    }

    fun executeUpdate(conn: Connection, sql: String): Boolean {
        var isSuccess : Boolean
        try {
            val psmt = conn.prepareStatement(sql)
            val cnt = psmt.executeUpdate()
            psmt.close()
            // Success means at least one row changed, so an update that matches no rows returns
            // false even though nothing failed.
            isSuccess = cnt > 0

        } catch (e: Exception) {
            isSuccess = false
            logger.error(UtilProvider().printStackTraceToString(e))
            // The caller's connection is rolled back and closed, so it cannot be reused after a
            // false result.
            conn.rollback()
            conn.close()
            e.printStackTrace()
        }
        return isSuccess
    }

    fun executeBatch(conn: Connection, sql: String, list: List<List<Any?>>): Boolean {
        var isSuccess: Boolean
        try {
            val psmt = conn.prepareStatement(sql)
            psmt.queryTimeout = config.options.timeoutSec?.toInt() ?: Constants.DEFAULT_TIMEOUTSEC
            // Each inner list is one row of bind values in placeholder order; clearParameters
            // keeps one row's values from carrying into the next.
            list.forEach {
                this.setPsmtParameter(it, sql, psmt)
                psmt.addBatch()
                psmt.clearParameters()
            }

            // The per-statement counts from executeBatch are not checked, so true only means no
            // exception was thrown.
            psmt.executeBatch()
            psmt.clearBatch()
            psmt.close()
            isSuccess = true
        } catch (e: Exception) {
            isSuccess = false
            logger.error(UtilProvider().printStackTraceToString(e))
            conn.rollback()
            conn.close()
            e.printStackTrace()
        }
        return isSuccess
    }

    /**
     * ResultSet의 각 레코드를 Map(소문자 컬럼명 -> 값) 형태로 변환하여 List에 담아 반환한다.<br>
     * 컬럼 타입에 따라 값을 변환하며, 정수/실수형 컬럼의 값이 NULL 이면 빈 문자열을, NUMERIC/DECIMAL 컬럼의 값이 NULL 이면 null을 담는다.
     *
     * @param rs PreparedStatement등의 select쿼리를 이용해 얻은 ResultSet객체.
     * @return 쿼리의 결과가 리턴됨.
     */
    private fun resultSetToListMap(rs: ResultSet): List<Map<String, Any?>> {
        val list = mutableListOf<Map<String,Any?>>()
        while (rs.next()) {
            var vo = mutableMapOf<String,Any?>()
            val rsmd: ResultSetMetaData = rs.metaData
            val numberOfColumns = rsmd.columnCount
            for (i in 1..numberOfColumns) {
                // The column type from the metadata picks the conversion for each value.
                val value = when (rsmd.getColumnType(i)) {
                    Types.CHAR, Types.LONGVARCHAR, Types.VARCHAR -> rs.getString(i)
                    Types.NUMERIC, Types.DECIMAL -> {
                        val bd: BigDecimal? = rs.getBigDecimal(i)
                        if(bd == null) {
                            null
                        } else if (bd.scale() > 0) {
                            bd.toDouble()
                        } else {
                            val intExpected = bd.toLong()
                            // Both bounds are strict, so a value of exactly Int.MAX_VALUE or
                            // Int.MIN_VALUE stays a Long.
                            if (intExpected < Int.MAX_VALUE && intExpected > Int.MIN_VALUE) {
                                bd.toInt()
                            } else {
                                intExpected
                            }
                        }
                    }
                    Types.DATE -> rs.getDate(i)
                    Types.TIMESTAMP -> rs.getTimestamp(i)
                    Types.BIGINT, Types.INTEGER -> {
                        // getBigDecimal is read only to detect SQL NULL; the stored value itself
                        // comes from getLong.
                        val bd: BigDecimal? = rs.getBigDecimal(i)
                        if(bd == null) "" else rs.getLong(i)
                    }
                    Types.DOUBLE, Types.REAL -> {
                        val bd: BigDecimal? = rs.getBigDecimal(i)
                        if(bd == null) "" else rs.getDouble(i)
                    }
                    Types.CLOB -> {
                        var rd: Reader? = null
                        val sb = StringBuffer()
                        try {
                            // getCharacterStream -> Returns a Reader object that contains the column value;
                            rd = rs.getCharacterStream(i)
                            // A null reader leaves the value as an empty string.
                            if (rd != null) {
                                val buf = CharArray(1024)
                                var readCnt = 0
                                // Reads up to 1024 characters per pass until read returns -1;
                                // readCnt limits each append to the characters actually read.
                                while (rd.read(buf, 0, 1024).also { readCnt = it } != -1) {
                                    sb.append(buf, 0, readCnt);
                                }
                                rd.close()
                            }
                        } catch (e: Exception) {
                            // Any read failure is wrapped in SQLException that carries only the
                            // original message.
                            throw SQLException("${e.message}")
                        } finally {
                            rd?.apply {
                                try {
                                    this.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        sb.toString()
                    }
                    else -> rs.getObject(i)
                }

                // Keys are lowercased with the default locale; if two columns share a name, the
                // later column's value overwrites the earlier one.
                vo[rsmd.getColumnName(i).lowercase(Locale.getDefault())] = value
            }
            list.add(vo)
        }
        return list
    }

    /**
     * sql에 설정된 바인드 변수 만큼 objArr를 이용해 바인딩을 해주고, 값이 채워진 쿼리 문자열을 sqlLog에 남긴다.
     */
    private fun setPsmtParameter(objArr: List<Any?>, sql: String, psmt: PreparedStatement) {
        var buf = StringBuffer()
        try {
            for (i in objArr.indices) {
                val obj = objArr[i]
                when (obj) {
                    is String -> {
                        psmt.setString(i + 1, obj.toString())
                    }
                    is Int -> {
                        psmt.setInt(i + 1, obj)
                    }
                    is Long -> {
                        psmt.setLong(i + 1, obj)
                    }
                    is Double -> {
                        psmt.setDouble(i + 1, obj)
                    }
                    is Float -> {
                        psmt.setFloat(i + 1, obj)
                    }
                    is Date, is Timestamp -> {
                        // A java.util.Date is converted through its epoch milliseconds, while a
                        // Timestamp is bound unchanged.
                        psmt.setTimestamp(i + 1, obj as? Timestamp ?: Timestamp((obj as Date).time))
                    }
                    else -> {
                        // Covers null and every other type, leaving the conversion to the driver.
                        psmt.setObject(i + 1, obj)
                    }
                }
            }

            // ?가 나타나는 위치에서 쿼리를 2개로 분리함. '?'는 구분자로 들어감.
            var tok = StringTokenizer("$sql ", "?")
            // The space appended to sql guarantees a chunk after the last ?. Example: "a=? and
            // b=?" with [1, "x"] splits into "a=", " and b=" and " ", and logs "a=1 and b='x' ";
            // the final chunk gets "" because no values and no tokens remain.
            var queMarkCount = 0 //Query 문자열 중 ?을 카운팅할 변수
            var oneChunk: Any // ?에 의해 StringTokenize된 문자열의 Chunk들.

            while (tok.hasMoreTokens()) {
                oneChunk = tok.nextToken()
                buf.append(oneChunk)
                try {
                    var value: Any? = null
                    // When the values run out, each chunk still followed by another gets "null"
                    // and the last chunk gets nothing.
                    if (objArr.size > queMarkCount) {
                        value = objArr[queMarkCount++]
                        // 일반텍스트와 Date와 TimeStamp는 쿼리문자열에 '로 감싸줌.
                        if (value is String || value is Date || value is Timestamp) {
                            // Quoting applies only to the log text; the values bound to the
                            // statement are unchanged.
                            value = "'$value'"
                        }
                    } else {
                        // ?보다 변수개수가 작은 경우 남은 자리에는 null이 들어감.
                        value = if (tok.hasMoreTokens()) null else ""
                    }

                    buf.append("" + value)
                } catch (t: Throwable) {
                    buf.append("ERROR WHEN PRODUCING QUERY STRING FOR LOG.$t")
                }
            }
            // buf가 비어있으면 원래 sql을 넣어준다.
            if (buf.isEmpty()) {
                buf.append(sql)
            }
        } catch (e: Exception) {
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
            throw e
        } finally {
            // Runs even when binding throws, so getSqlLog then returns whatever was built before
            // the failure, possibly an empty string.
            this.sqlLog = buf
        }
    }

    fun getSqlLog(): String {
        return this.sqlLog.toString()
    }
}
