/*
 * Reads CMDB metadata and CI data from the ITSM storage connection and raw rows from the EMS
 * collection connection. Every read goes through SqlExecutor with SQL supplied by the shared
 * ZeniusQuery, and Jackson converts the row maps into VO lists. The public methods fit a pipeline:
 * getQueryResult feeds getCiMappingIds, whose ids go to getCmdbCIListInMappingIds and are then
 * split by getNewMappingIds and getExistMappingIds, while getResultsInCIMappingId picks the rows
 * for one id. getCINo and getRenewalCINo build sequential CI numbers from a prefix and a
 * zero-padded counter.
 */
package manager.service

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

import constants.Constants

import org.slf4j.LoggerFactory

import provider.DBConnection
import provider.SqlExecutor
import provider.sql.ZeniusQuery

import vo.cmdb.CmdbAttributeGroupVO
import vo.cmdb.CmdbAttributeVO
import vo.cmdb.CmdbCIDataVO
import vo.cmdb.CmdbCIGroupListDataVO
import vo.cmdb.CmdbCIVO
import vo.cmdb.CmdbTypeVO
import vo.config.ConfigVO
import vo.config.ConnectionVO
import vo.mapping.ServiceVO

/**
 * Zenius base service
 *
 */
class ZeniusService(private val config: ConfigVO) {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * The Kotlin and JavaTime modules let convertValue bind row maps to Kotlin constructor
     * parameters and to java.time fields.
     */
    private val mapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())
    private var sqlExecutor: SqlExecutor
    private var collectionConnection: ConnectionVO
    private var storageConnection: ConnectionVO

    companion object {
        val dbConnection: DBConnection = DBConnection()
        /**
         * Held in the companion, so every ZeniusService instance shares one ZeniusQuery for
         * looking up SQL by id.
         */
        val zeniusQuery = ZeniusQuery()
    }

    /**
     * Both connections are resolved once here. getConnection throws if config has no EMS or no
     * ITSM connection, so construction itself fails.
     */
    init {
        sqlExecutor = SqlExecutor(config)
        collectionConnection = getConnection(Constants.ConnectionType.EMS.value)
        storageConnection = getConnection(Constants.ConnectionType.ITSM.value)
    }

    /**
     * Get Zenius CMDB Type
     *
     */
    fun getCMDBType(ciType: String): CmdbTypeVO {
        // When no row matches the alias, the caller gets a default CmdbTypeVO rather than null.
        // When several rows match, only the first is kept.
        var cmdbTypeVO = CmdbTypeVO()

        val results: List<Map<String, Any?>> = sqlExecutor
            .executeQuery(storageConnection, zeniusQuery.getQuery("getCmdbTypeListInTypeAlias", setOf(ciType)))
        if (results.isNotEmpty()) {
            val cmdbTypeList: List<CmdbTypeVO> = mapper.convertValue(
                results, TypeFactory.defaultInstance().constructCollectionType(List::class.java, CmdbTypeVO::class.java)
            )

            cmdbTypeVO = cmdbTypeList[0]
        }

        return cmdbTypeVO
    }

    /**
     * Get Zenius CMDB Attribute List
     *
     */
    fun getCMDBAttributeList(classId: String): List<CmdbAttributeVO> {
        val results: List<Map<String, Any?>> = sqlExecutor.executeQuery(storageConnection, zeniusQuery.getQuery("getCMDBAttributeListInClassIds", setOf(classId)))
        return mapper.convertValue(
            results,
            TypeFactory.defaultInstance().constructCollectionType(List::class.java, CmdbAttributeVO::class.java)
        )
    }

    /**
     * Get Zenius CMDB child attribute list of group-list attributes
     *
     */
    fun getCMDBChildAttributeList(cmdbAttributeList: List<CmdbAttributeVO>): List<CmdbAttributeGroupVO> {
        // Keys are parent group-list attribute ids, and values are their child ids in option
        // order. cAttributeIds is the union over all parents, so a single query can load every
        // child.
        val attributeMap = linkedMapOf<String, MutableSet<String>>()
        val cAttributeIds = linkedSetOf<String>()
        cmdbAttributeList.forEach {
            if (it.attributeType == Constants.AttributeType.GROUP_LIST.value) {
                // attributeValue must be JSON with an "option" array of objects carrying "id".
                // Invalid JSON makes readValue throw. A missing id becomes the string "null".
                val attributeValue = mapper.readValue(it.attributeValue, LinkedHashMap::class.java)
                val options = mapper.convertValue<List<LinkedHashMap<*, *>>>(
                    attributeValue["option"],
                    TypeFactory.defaultInstance().constructCollectionType(List::class.java, LinkedHashMap::class.java)
                )

                val ids = linkedSetOf<String>()
                options.forEach { option ->
                    ids.add(option["id"].toString())
                    // The linked set ignores ids it already holds, so a child shared by two
                    // parents is fetched once but still appears under both keys.
                    cAttributeIds.addAll(ids)
                }

                // If two input attributes have the same attributeId, the later one replaces the
                // earlier entry.
                attributeMap[it.attributeId] = ids
            }
        }

        val cAttributeList = arrayListOf<CmdbAttributeGroupVO>()
        // With no group-list attributes, no query runs and an empty list is returned.
        if (cAttributeIds.isNotEmpty()) {
            val cResults = sqlExecutor.executeQuery(storageConnection, zeniusQuery.getQuery("getCMDBAttributeListInAttributeIds", cAttributeIds))
            val cAttributeResults: List<CmdbAttributeVO>  = mapper.convertValue(
                cResults,
                TypeFactory.defaultInstance().constructCollectionType(List::class.java, CmdbAttributeVO::class.java)
            )

            // map에 있는 주키별 자식 속성 목록 필터 이후, cAttributeList에 추가
            attributeMap.forEach {
                val mappingId = it.key // 매핑아이디(부모)
                val ids = it.value // 속성아이디(자식) 목록

                val childAttributeList = arrayListOf<CmdbAttributeVO>()
                // Children follow the option order. An id with no row from the child query is
                // dropped without error.
                ids.forEach { id ->
                    val childAttributeVO = cAttributeResults.find { cAttributeVO -> cAttributeVO.attributeId == id }
                    if (childAttributeVO != null) {
                        childAttributeList.add(childAttributeVO)
                    }
                }

                // Each result carries the parent attribute id in its second field. For example,
                // parent "A1" with options "C1" and "C2" yields two group VOs whose parent field
                // is "A1".
                childAttributeList.forEach { childAttributeVO ->
                    cAttributeList.add(
                        CmdbAttributeGroupVO(
                            childAttributeVO.mappingId,
                            mappingId,
                            childAttributeVO.attributeId,
                            childAttributeVO.attributeName,
                            childAttributeVO.attributeDesc,
                            childAttributeVO.attributeType,
                            childAttributeVO.attributeText,
                            childAttributeVO.attributeValue
                        )
                    )
                }
            }
        }

        return cAttributeList
    }

    /**
     * Create CI-No
     *
     */
    fun getCINo(ciNoPrefix: String): String {
        // Only the first row's ci_no is read. If that column is null or absent, the !! throws a
        // NullPointerException.
        val ciNoList = sqlExecutor.executeQuery(storageConnection, zeniusQuery.getQuery(Constants.QueryId.GET_LAST_CI_NO_TO_SERVICE.value, ciNoPrefix))
        // With no earlier CI for the prefix, numbering starts at 1, padded to CINO_LENGTH digits.
        var newSequence = "1"

        if (ciNoList.isNotEmpty()) {
            val ciNoMap = ciNoList.first()
            val lastCiNo = ciNoMap["ci_no"]?.toString()!!

            // CI-ID 마지막 6자리를 가져와서 1을 증가시킴
            val sequence = lastCiNo.substring(lastCiNo.length - Constants.CINO_LENGTH).toLong()
            newSequence = (sequence + 1).toString()
        }

        // 접두사와 시퀀스를 결합하여 반환
        return ciNoPrefix + newSequence.padStart(Constants.CINO_LENGTH, '0')
    }

    /**
     * Get Renewal CiNo
     *
     */
    fun getRenewalCINo(ciNoPrefix: String, lastCiNo: String): String {
        // CI-ID 마지막 6자리를 가져와서 1을 증가시킴
        val sequence = lastCiNo.substring(lastCiNo.length - Constants.CINO_LENGTH).toLong()
        // Same arithmetic as getCINo, but the last number comes from the caller and no database
        // read happens. padStart never truncates, so a counter that outgrows the width gives a
        // longer number.
        val sequenceNumber = (sequence + 1).toString().padStart(Constants.CINO_LENGTH, '0')
        return ciNoPrefix + sequenceNumber
    }

    /**
     * Query 수행
     *
     */
    fun getQueryResult(service: ServiceVO): List<Map<String, Any?>> {
        // This is the only read on the collection connection. The query id comes from the service,
        // and no parameters are passed.
        val queryResult = sqlExecutor.executeQuery(collectionConnection, zeniusQuery.getQuery(service.queryId))

        logger.info("Query result count: {}", queryResult.size)
        // The check skips building toString output for every row when debug logging is off.
        if (logger.isDebugEnabled) {
            queryResult.forEach { logger.debug(it.toString()) }
        }

        return queryResult
    }

    /**
     * Query 결과 Mapping ID 추출
     *
     */
    fun getCiMappingIds(queryResult: List<Map<String, Any?>>, service: ServiceVO): Set<String> {
        val ciMappingIds = linkedSetOf<String>()

        // toString turns a missing or null column into the string "null", which is then kept as an
        // id. Duplicates collapse and first-seen order is kept.
        queryResult.forEach { result ->
            ciMappingIds.add(result[service.ciMappingId].toString())
        }

        logger.info("Query result find mapping-id (${ciMappingIds.size})")
        if (logger.isDebugEnabled) {
            logger.debug("mapping-id:[${service.ciMappingId}] / values: $ciMappingIds")
        }

        return ciMappingIds
    }

    /**
     * Mapping ID 로 기 생성된 CI가 있는 지 확인
     *
     */
    fun getCmdbCIListInMappingIds(service: ServiceVO, ciMappingIds: Set<String>): List<CmdbCIVO> {
        // An empty input returns early, so no query runs with an empty id set.
        if (ciMappingIds.isEmpty()) return emptyList()
        val cmdbCIMappingIds = linkedSetOf<String>()
        // Stored CI mapping ids carry the service prefix, so for example prefix "EMS_" and id "10"
        // are looked up as "EMS_10".
        ciMappingIds.forEach { cmdbCIMappingIds.add(service.ciMappingIdPrefix + it) }
        val results = sqlExecutor
            .executeQuery(storageConnection, zeniusQuery.getQuery("getCmdbCIListInMappingIds", cmdbCIMappingIds))

        return mapper.convertValue<List<CmdbCIVO>>(
            results,
            TypeFactory.defaultInstance().constructCollectionType(List::class.java, CmdbCIVO::class.java)
        )
    }

    /**
     * 신규 Mapping ID List 추출
     *
     */
    fun getNewMappingIds(service: ServiceVO, ciMappingIds: Set<String>, cmdbCIVOList: List<CmdbCIVO>): Set<String> {
        val mappingIds = linkedSetOf<String>()

        ciMappingIds.forEach {
            // An id counts as new when no CI has its prefixed form. The count scans the whole list
            // for each id.
            val cnt = cmdbCIVOList.count { cmdbCIVO -> cmdbCIVO.mappingId == service.ciMappingIdPrefix + it }
            if (cnt == 0) {
                mappingIds.add(it)
            }
        }

        if (logger.isDebugEnabled) { logger.debug("New mapping-id list : $mappingIds") }

        return mappingIds
    }

    /**
     * 기 생성된 Mapping ID List 추출
     *
     */
    fun getExistMappingIds(service: ServiceVO, ciMappingIds: Set<String>, cmdbCIVOList: List<CmdbCIVO>): Set<String> {
        val mappingIds = linkedSetOf<String>()

        ciMappingIds.forEach {
            // This applies the same prefixed match as getNewMappingIds with the opposite test, so
            // the two results split ciMappingIds with no overlap.
            val cnt = cmdbCIVOList.count { cmdbCIVO -> cmdbCIVO.mappingId == service.ciMappingIdPrefix + it }
            if (cnt > 0) {
                mappingIds.add(it)
            }
        }

        if (logger.isDebugEnabled) { logger.debug("Exist mapping-id list : $mappingIds") }

        return mappingIds
    }

    /**
     * Mapping ID 연계 Query 결과 추출
     *
     */
    fun getResultsInCIMappingId(service: ServiceVO, mappingId: String, queryResult: List<Map<String, Any?>>): List<Map<String, Any?>> {
        val results = arrayListOf<Map<String, Any?>>()
        queryResult.forEach { result ->
            if (result[service.ciMappingId].toString() == mappingId) {
                results.add(result)
            }
        }

        if (logger.isDebugEnabled) {
            logger.debug("mapping-id : [$mappingId] results")
            results.forEach { logger.debug(it.toString()) }
        }

        return results
    }

    /**
     * CI 데이터 목록 추출
     *
     */
    fun getCmdbCIDataList(ciIds: Set<String>): List<CmdbCIDataVO> {
        val cmdbCIDataVOList = arrayListOf<CmdbCIDataVO>()

        // An empty id set skips the query and returns an empty mutable list.
        if (ciIds.isNotEmpty()) {
            // The SQL is built by ZeniusQuery from the ids directly, not looked up by query id
            // through getQuery.
            val query = zeniusQuery.getExistsCmdbCIDataList(ciIds)
            val results = sqlExecutor.executeQuery(storageConnection, query)

            if (results.isNotEmpty()) {
                val ciDataList: List<CmdbCIDataVO> = mapper.convertValue(
                    results,
                    TypeFactory.defaultInstance().constructCollectionType(List::class.java, CmdbCIDataVO::class.java)
                )
                cmdbCIDataVOList.addAll(ciDataList)
            }
        }

        return cmdbCIDataVOList
    }

    /**
     * CI 그룹 데이터 목록 추출
     *
     */
    fun getCmdbCIGroupListDataList(ciIds: Set<String>): List<CmdbCIGroupListDataVO> {
        val cmdbCIGroupListDataVOList = arrayListOf<CmdbCIGroupListDataVO>()

        if (ciIds.isNotEmpty()) {
            // Mirrors getCmdbCIDataList but fetches group-list data rows for the same CI ids.
            val query = zeniusQuery.getExistsCmdbCIGroupListDataList(ciIds)
            val results = sqlExecutor.executeQuery(storageConnection, query)

            if (results.isNotEmpty()) {
                val groupListDataList: List<CmdbCIGroupListDataVO> = mapper.convertValue(
                    results,
                    TypeFactory.defaultInstance().constructCollectionType(List::class.java, CmdbCIGroupListDataVO::class.java)
                )
                cmdbCIGroupListDataVOList.addAll(groupListDataList)
            }
        }

        return cmdbCIGroupListDataVOList
    }

    /**
     * Connection
     *
     */
    private fun getConnection(type: String): ConnectionVO {
        // Matches the connection id against a ConnectionType value. first throws
        // NoSuchElementException when none matches.
        return config.connections.first { connectionVO -> connectionVO.id == type }
    }
}
