/*
 * Writes mined configuration item results into the CMDB storage database as one JDBC transaction.
 * saveToCmdb collects the ids of CIs due for update and reads their current CI, CI data and
 * group-list rows. On a single connection it then inserts new CIs, writes history copies of the
 * rows it read, and replaces the updated rows. Each step returns a Boolean, and the next step runs
 * only while the chain is still true; SQL text comes from ZeniusService.zeniusQuery and every
 * batch runs through sqlExecutor. An exception rolls back the whole transaction and is rethrown.
 */
package manager.service.impl

import constants.Constants
import java.sql.Connection
import manager.service.ZeniusService
import org.slf4j.LoggerFactory
import provider.SqlExecutor
import provider.UtilProvider
import vo.cmdb.CmdbCIDataVO
import vo.cmdb.CmdbCIGroupListDataVO
import vo.cmdb.CmdbCIVO
import vo.cmdb.ResultVO
import vo.config.ConfigVO
import vo.config.ConnectionVO

/**
 * Both connection fields are resolved from config at construction, so a config lacking either id
 * makes construction itself throw.
 */
class Database(
    private val config: ConfigVO,
) {
    private val logger = LoggerFactory.getLogger(this::class.java)
    private val sqlExecutor = SqlExecutor(config)
    /**
     * Resolved once, in declaration order after sqlExecutor; getConnection uses first, which
     * throws NoSuchElementException when no connection has this id.
     */
    private var collectionConnection: ConnectionVO = getConnection(Constants.ConnectionType.EMS.value)
    /**
     * Storage side: both the reads of the current rows and the transactional writes in saveToCmdb
     * use this connection description.
     */
    private var storageConnection: ConnectionVO = getConnection(Constants.ConnectionType.ITSM.value)

    fun saveToCmdb(results: MutableList<ResultVO>) {
        // A set, so a CI that appears in several results is queried only once.
        val ciIds = mutableSetOf<String>()

        results.forEach { result ->
            result.updateData.ciList.forEach {
                ciIds.add(it.ciId)
            }
        }

        val lastCmdbCIList = mutableListOf<Map<String, Any?>>()
        val lastCmdbCIDataList = mutableListOf<Map<String, Any?>>()
        val lastCmdbCIGroupListDataList = mutableListOf<Map<String, Any?>>()

        // When nothing is being updated the reads are skipped, the three lists stay empty and the
        // history step writes nothing.
        if(ciIds.isNotEmpty()) {
            // These reads go through executeQuery with the ConnectionVO rather than the conn
            // opened below, and they run before any write, so they capture each CI's state before
            // this run changes it.
            lastCmdbCIList.addAll(getLastCmdbCI(ciIds))
            lastCmdbCIDataList.addAll(getLastCmdbCIData(ciIds))
            lastCmdbCIGroupListDataList.addAll(getLastCmdbCIGroupListData(ciIds))
        }

        // If no connection is returned, the method exits without writing or logging anything.
        val conn = ZeniusService.dbConnection.getConnection(storageConnection) ?: return

        // Auto-commit is off so every batch below belongs to one transaction that becomes visible
        // only at commit.
        conn.autoCommit = false

        var isSuccess = false

        try {
            // The order is creates, then history, then updates: history is built from the rows
            // read above, before saveUpdateCI deletes and replaces them.
            isSuccess = saveCreateCI(conn, results)

            if(isSuccess) {
                isSuccess = saveHistory(
                    conn,
                    lastCmdbCIList=lastCmdbCIList,
                    lastCmdbCIDataList=lastCmdbCIDataList,
                    lastCmdbCIGroupListDataList=lastCmdbCIGroupListDataList
                )
            }

            if(isSuccess) {
                isSuccess = saveUpdateCI(conn, results)
            }

            // Commit and close happen only when every step returned true.
            if(isSuccess) {
                logger.info("CMDB mining has benn successfully processed.")
                results.forEach{
                    logger.info("[${it.service}] CI Created. (count: ${it.createData.ciList.count()})")
                    logger.info("[${it.service}] CI Updated. (count: ${it.updateData.ciList.count()})")
                }
                conn.commit()
                conn.close()
            }

        } catch (e: Exception) {
            // An exception from any step rolls back every batch in this transaction, closes the
            // connection and is passed on to the caller.
            logger.error(Constants.ERROR.FAILED_CMDB_SAVE.msg)
            conn.rollback()
            conn.close()
            throw e
        }
    }

    /**
     * For each result, inserts CI rows, then CI data, then group-list data. Once any insert
     * reports false, the remaining calls are skipped for this result and all later ones, and false
     * is returned. An empty results list returns true.
     */
    private fun saveCreateCI(
        conn: Connection,
        results: MutableList<ResultVO>
    ): Boolean {
        var isSuccess = true
        results.forEach{ result ->
            if(isSuccess) {
                isSuccess = saveCmdbCI(conn, result.createData.ciList)
            }

            if(isSuccess) {
                isSuccess = saveCmdbCIData(conn, result.createData.ciDataList)
            }

            if(isSuccess) {
                isSuccess = saveCmdbCIGroupListData(conn, result.createData.ciGroupListDataList)
            }
        }
        return isSuccess
    }

    /**
     * Writes history copies of the previously read rows in the order CI, CI data, group-list data,
     * and stops at the first false.
     */
    private fun saveHistory(
        conn: Connection,
        lastCmdbCIList: MutableList<Map<String, Any?>>,
        lastCmdbCIDataList: MutableList<Map<String, Any?>>,
        lastCmdbCIGroupListDataList: MutableList<Map<String, Any?>>
    ): Boolean {
        var isSuccess = saveCmdbCIHistory(conn, lastCmdbCIList)
        if(isSuccess) {
            isSuccess = saveCmdbCIDataHistory(conn, lastCmdbCIDataList)
        }
        if(isSuccess) {
            isSuccess = saveCmdbCIGroupListDataHistory(conn, lastCmdbCIGroupListDataList)
        }
        return isSuccess
    }

    /**
     * For each result, deletes the existing data and group-list rows matching the update, updates
     * the CI row, then inserts the new data rows. Data rows are therefore updated by
     * delete-then-insert. It stops at the first false in the same way as saveCreateCI.
     */
    private fun saveUpdateCI(
        conn: Connection,
        results: MutableList<ResultVO>
    ): Boolean {
        var isSuccess = true
        results.forEach{ result ->
            if(isSuccess) {
                isSuccess = deleteCmdbCI(conn, result.updateData.ciDataList, result.updateData.ciGroupListDataList)
            }
            if(isSuccess) {
                isSuccess = updateCmdbCI(conn, result.updateData.ciList)
            }
            if(isSuccess) {
                isSuccess = updateCmdbCIData(conn, result.updateData.ciDataList)
            }
            if(isSuccess) {
                isSuccess = updateCmdbCIGroupListData(conn, result.updateData.ciGroupListDataList)
            }
        }
        return isSuccess
    }

    /**
     * Builds one parameter row per CI and runs all of them as one batch. An empty list runs no SQL
     * and reports true.
     */
    private fun saveCmdbCI(
        conn: Connection,
        createCmdbCIVOList: MutableList<CmdbCIVO>
    ): Boolean {
        var isSuccess = true

        if (createCmdbCIVOList.isNotEmpty()) {
            val sql = ZeniusService.zeniusQuery.getSaveQuery(type = Constants.SaveType.CI_CREATE.value)

            val valueArrayList = mutableListOf<List<Any?>>()

            createCmdbCIVOList.forEach { cmdbCIVO ->
                val valueArray = mutableListOf<Any?>()

                // The order must match the placeholders of the CI_CREATE statement: id, number,
                // name, description, status, type, interlink, mapping id.
                valueArray.add(cmdbCIVO.ciId)
                valueArray.add(cmdbCIVO.ciNo)
                valueArray.add(cmdbCIVO.ciName)
                valueArray.add(cmdbCIVO.ciDesc)
                valueArray.add(cmdbCIVO.ciStatus)
                valueArray.add(cmdbCIVO.typeId)
                valueArray.add(cmdbCIVO.interlink)
                valueArray.add(cmdbCIVO.mappingId)

                valueArrayList.add(valueArray)
            }

            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }

        return isSuccess
    }

    /**
     * Turns each group-list row read before the update into one history parameter row and writes
     * them in a single batch; an empty list reports true.
     */
    private fun saveCmdbCIGroupListDataHistory(
        conn: Connection,
        lastCmdbCIGroupListDataList: MutableList<Map<String, Any?>>
    ): Boolean {
        var isSuccess = true

        if (lastCmdbCIGroupListDataList.isNotEmpty()) {
            val sql = ZeniusService.zeniusQuery.getSaveQuery(type = Constants.SaveType.CI_GROUP_LIST_DATA_HISTORY.value)

            val valueArrayList = mutableListOf<List<Any?>>()

            lastCmdbCIGroupListDataList.forEach { cmdbCIGroupListData ->

                val valueArray = mutableListOf<Any?>()

                // Each history row gets a fresh id from a new UtilProvider.
                valueArray.add(UtilProvider().getUUID())
                // The stored seq is raised by one, so a row read with seq 3 is written as seq 4.
                // If seq is null or not numeric, toLong throws NumberFormatException, and
                // saveToCmdb's catch rolls back the whole transaction.
                valueArray.add(cmdbCIGroupListData["seq"].toString().toLong() + 1)
                valueArray.add(cmdbCIGroupListData["ci_id"].toString())
                // attribute_id and c_attribute_id are passed on as read, without conversion to
                // text.
                valueArray.add(cmdbCIGroupListData["attribute_id"])
                valueArray.add(cmdbCIGroupListData["c_attribute_id"])
                valueArray.add(cmdbCIGroupListData["c_attribute_seq"].toString().toLong())
                valueArray.add(cmdbCIGroupListData["c_attribute_name"].toString())
                valueArray.add(cmdbCIGroupListData["c_attribute_desc"].toString())
                valueArray.add(cmdbCIGroupListData["c_attribute_type"].toString())
                valueArray.add(cmdbCIGroupListData["c_attribute_text"].toString())
                valueArray.add(cmdbCIGroupListData["c_attribute_value"].toString())
                valueArray.add(cmdbCIGroupListData["c_value"].toString())

                valueArrayList.add(valueArray)
            }

            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }

        return isSuccess
    }

    /**
     * Copies each CI data row read before the update into a history parameter row and runs them as
     * one batch.
     */
    private fun saveCmdbCIDataHistory(
        conn: Connection,
        lastCmdbCIDataList: MutableList<Map<String, Any?>>
    ): Boolean {
        var isSuccess = true

        if(lastCmdbCIDataList.isNotEmpty()) {
            val sql = ZeniusService.zeniusQuery.getSaveQuery(type = Constants.SaveType.CI_DATA_HISTORY.value)

            val valueArrayList = mutableListOf<List<Any?>>()

            lastCmdbCIDataList.forEach { cmdbCIData ->

                val valueArray = mutableListOf<Any?>()

                valueArray.add(UtilProvider().getUUID())
                valueArray.add(cmdbCIData["ci_id"].toString())
                // As with the other histories, a seq of 0 is written as 1, and a non-numeric seq
                // aborts the transaction.
                valueArray.add(cmdbCIData["seq"].toString().toLong() + 1)
                valueArray.add(cmdbCIData["attribute_id"].toString())
                valueArray.add(cmdbCIData["attribute_name"].toString())
                valueArray.add(cmdbCIData["attribute_desc"].toString())
                valueArray.add(cmdbCIData["attribute_type"].toString())
                valueArray.add(cmdbCIData["attribute_text"].toString())
                valueArray.add(cmdbCIData["attribute_value"].toString())
                valueArray.add(cmdbCIData["value"].toString())

                valueArrayList.add(valueArray)
            }

            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }

        return isSuccess
    }

    /**
     * Copies each CI row read before the update into a history parameter row; the column order
     * must match the CI_HISTORY statement.
     */
    private fun saveCmdbCIHistory(
        conn: Connection,
        lastCmdbCIList: MutableList<Map<String, Any?>>
    ): Boolean {
        var isSuccess = true

        if(lastCmdbCIList.isNotEmpty()) {
            val sql = ZeniusService.zeniusQuery.getSaveQuery(type = Constants.SaveType.CI_HISTORY.value)

            val valueArrayList = mutableListOf<List<Any?>>()

            lastCmdbCIList.forEach { cmdbCI ->

                val valueArray = mutableListOf<Any?>()

                valueArray.add(UtilProvider().getUUID())
                valueArray.add(cmdbCI["ci_id"].toString())
                // The increment is computed from the row as read, so two rows for the same ci_id
                // with equal seq produce equal history seq values.
                valueArray.add(cmdbCI["seq"].toString().toLong() + 1)
                valueArray.add(cmdbCI["ci_no"].toString())
                valueArray.add(cmdbCI["ci_name"].toString())
                valueArray.add(cmdbCI["ci_status"].toString())
                valueArray.add(cmdbCI["type_id"].toString())
                valueArray.add(cmdbCI["class_id"].toString())
                // Unlike the earlier columns, icon and description use a safe call, so a null
                // stays null instead of becoming the text "null".
                valueArray.add(cmdbCI["ci_icon"]?.toString())
                valueArray.add(cmdbCI["ci_desc"]?.toString())
                // The last parameter is true for every history row written here.
                valueArray.add(true)

                valueArrayList.add(valueArray)
            }

            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }

        return isSuccess
    }

    /**
     * Returns one map per row, keyed by column name; saveCmdbCIHistory reads keys such as ci_id,
     * seq, ci_no and class_id from these maps.
     */
    private fun getLastCmdbCI(
        ciIds: MutableSet<String>
    ): List<Map<String, Any?>> {
        val sql = ZeniusService.zeniusQuery.getCmdbCIHistory(ciIds)
        return sqlExecutor.executeQuery(storageConnection, sql)
    }

    /**
     * Rows feed saveCmdbCIDataHistory, which expects keys such as ci_id, seq, attribute_id and
     * value.
     */
    private fun getLastCmdbCIData(
        ciIds: MutableSet<String>
    ): List<Map<String, Any?>> {
        val sql = ZeniusService.zeniusQuery.getCmdbCIDataHistory(ciIds)
        return sqlExecutor.executeQuery(storageConnection, sql)
    }

    /**
     * Rows feed saveCmdbCIGroupListDataHistory, which expects keys such as seq, c_attribute_seq
     * and c_value.
     */
    private fun getLastCmdbCIGroupListData(
        ciIds: MutableSet<String>
    ): List<Map<String, Any?>> {
        val sql = ZeniusService.zeniusQuery.getCmdbCIGroupListDataHistory(ciIds)
        return sqlExecutor.executeQuery(storageConnection, sql)
    }

    /**
     * Runs the same insert as creation; saveUpdateCI runs deleteCmdbCI first, which removes the
     * old rows.
     */
    private fun updateCmdbCIGroupListData(
        conn: Connection,
        updateCmdbCIGroupListDataVOList: MutableList<CmdbCIGroupListDataVO>
    ): Boolean {
        return saveCmdbCIGroupListData(conn, updateCmdbCIGroupListDataVOList)
    }

    /**
     * Runs the same insert as creation; the previous rows with the same ciId and attributeId were
     * deleted earlier in saveUpdateCI.
     */
    private fun updateCmdbCIData(
        conn: Connection,
        updateCmdbCIDataVOList: MutableList<CmdbCIDataVO>
    ): Boolean {
        return saveCmdbCIData(conn, updateCmdbCIDataVOList)
    }

    /**
     * Updates existing CI rows in one batch; an empty list runs no SQL and reports true.
     */
    private fun updateCmdbCI(
        conn: Connection,
        updateCmdbCIVOList: MutableList<CmdbCIVO>
    ): Boolean {
        var isSuccess = true

        if (updateCmdbCIVOList.isNotEmpty()) {
            val sql = ZeniusService.zeniusQuery.getSaveQuery(type = Constants.SaveType.CI_UPDATE.value)

            val valueArrayList = mutableListOf<List<Any?>>()

            updateCmdbCIVOList.forEach { cmdbCIVO ->
                val valueArray = mutableListOf<Any?>()

                valueArray.add(cmdbCIVO.ciNo)
                valueArray.add(cmdbCIVO.ciName)
                valueArray.add(cmdbCIVO.ciDesc)
                valueArray.add(cmdbCIVO.ciStatus)
                valueArray.add(cmdbCIVO.typeId)
                valueArray.add(cmdbCIVO.interlink)

                // ciId and mappingId come after the six changed values, and this order must match
                // the CI_UPDATE statement's placeholders.
                valueArray.add(cmdbCIVO.ciId)
                valueArray.add(cmdbCIVO.mappingId)

                valueArrayList.add(valueArray)
            }

            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }

        return isSuccess
    }

    /**
     * Deletes CI data rows keyed by ciId and attributeId, and group-list rows keyed by ciId,
     * attributeId, cAttributeId and cAttributeSeq. These are the same fields later passed to the
     * insert of replacements. Group-list deletion runs only if the data deletion reported true.
     */
    private fun deleteCmdbCI(
        conn: Connection,
        updateCmdbCIDataVOList: MutableList<CmdbCIDataVO>,
        updateCmdbCIGroupListDataVOList: MutableList<CmdbCIGroupListDataVO>
    ): Boolean {
        var isSuccess = true

        if(updateCmdbCIDataVOList.isNotEmpty()) {
            // Only the key fields are copied into maps; the values themselves are not needed to
            // delete.
            val ciDatas = mutableListOf<MutableMap<String, Any?>>()
            updateCmdbCIDataVOList.forEach { cmdbCIDataVO ->
                ciDatas.add(mutableMapOf<String, Any?>().apply {
                    this["ciId"] = cmdbCIDataVO.ciId
                    this["attributeId"] = cmdbCIDataVO.attributeId
                })
            }

            if(ciDatas.isNotEmpty()) {
                ciDatas.forEach{
                    val sql = ZeniusService.zeniusQuery.deleteCmdbCIData()

                    val valueArrayList = mutableListOf<List<Any?>>()

                    ciDatas.forEach { ciData ->
                        val valueArray = mutableListOf<Any?>()

                        valueArray.add(ciData["ciId"])
                        valueArray.add(ciData["attributeId"])

                        valueArrayList.add(valueArray)
                    }

                    isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
                }
            }
        }

        // Skipped when the data deletion reported false, so saveUpdateCI then stops before any
        // update.
        if(isSuccess) {
            if(updateCmdbCIGroupListDataVOList.isNotEmpty()) {
                val groupCIDatas = mutableListOf<MutableMap<String, Any?>>()
                updateCmdbCIGroupListDataVOList.forEach { cmdbCIGroupListDataVO ->
                    groupCIDatas.add(mutableMapOf<String, Any?>().apply {
                        this["ciId"] = cmdbCIGroupListDataVO.ciId
                        this["attributeId"] = cmdbCIGroupListDataVO.attributeId
                        this["cAttributeId"] = cmdbCIGroupListDataVO.cAttributeId
                        this["cAttributeSeq"] = cmdbCIGroupListDataVO.cAttributeSeq
                    })
                }

                if(groupCIDatas.isNotEmpty()) {
                    groupCIDatas.forEach{
                        val sql = ZeniusService.zeniusQuery.deleteCmdbCIGroupListData()

                        val valueArrayList = mutableListOf<List<Any?>>()

                        groupCIDatas.forEach { groupCIData ->
                            val valueArray = mutableListOf<Any?>()

                            valueArray.add(groupCIData["ciId"])
                            valueArray.add(groupCIData["attributeId"])
                            valueArray.add(groupCIData["cAttributeId"])
                            valueArray.add(groupCIData["cAttributeSeq"])

                            valueArrayList.add(valueArray)
                        }

                        isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
                    }
                }
            }
        }

        return isSuccess
    }

    /**
     * Inserts group-list rows with five parameters (ciId, attributeId, cAttributeId,
     * cAttributeSeq, cValue) in one batch; this serves both creation and update.
     */
    private fun saveCmdbCIGroupListData(
        conn: Connection,
        createCmdbCIGroupListDataVOList: MutableList<CmdbCIGroupListDataVO>
    ): Boolean {
        var isSuccess = true

        if (createCmdbCIGroupListDataVOList.isNotEmpty()) {
            val sql = ZeniusService.zeniusQuery.getSaveQuery(type = Constants.SaveType.CI_GROUP_LIST_DATA_CREATE.value)

            val valueArrayList = mutableListOf<List<Any?>>()

            createCmdbCIGroupListDataVOList.forEach { cmdbCIGroupListDataVO ->
                val valueArray = mutableListOf<Any?>()

                valueArray.add(cmdbCIGroupListDataVO.ciId)
                valueArray.add(cmdbCIGroupListDataVO.attributeId)
                valueArray.add(cmdbCIGroupListDataVO.cAttributeId)
                valueArray.add(cmdbCIGroupListDataVO.cAttributeSeq)
                valueArray.add(cmdbCIGroupListDataVO.cValue)

                valueArrayList.add(valueArray)
            }

            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }

        return isSuccess
    }

    /**
     * Inserts CI data rows as ciId, attributeId and value in one batch; this serves both creation
     * and, after deletion, update.
     */
    private fun saveCmdbCIData(
        conn: Connection,
        createCmdbCIDataVOList: MutableList<CmdbCIDataVO>
    ): Boolean {
        var isSuccess = true

        if (createCmdbCIDataVOList.isNotEmpty()) {
            val sql = ZeniusService.zeniusQuery.getSaveQuery(type = Constants.SaveType.CI_DATA_CREATE.value)

            val valueArrayList = mutableListOf<List<Any?>>()

            createCmdbCIDataVOList.forEach { cmdbCIDataVO ->
                val valueArray = mutableListOf<Any?>()

                valueArray.add(cmdbCIDataVO.ciId)
                valueArray.add(cmdbCIDataVO.attributeId)
                valueArray.add(cmdbCIDataVO.value)

                valueArrayList.add(valueArray)
            }

            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }

        return isSuccess
    }

    /**
     * Returns the first configured connection whose id equals type; it throws
     * NoSuchElementException when none matches, and later duplicates are ignored.
     */
    private fun getConnection(type: String): ConnectionVO {
        return config.connections.first {
            it.id == type
        }
    }

}
