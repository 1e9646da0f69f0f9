/*
 * Builds, for each mapped service, the CMDB rows to register and to modify, then hands all of them
 * to a database or document target. executeManager walks the services in order. For each service
 * it loads the CI type, its attributes and child attributes, and the service's query rows. It then
 * calls getCreateData and getUpdateData, which read those member fields to turn query rows into
 * CI, CI data and group list data rows. getCreateData also advances the per-prefix CI number kept
 * in ciNoMap, which carries over to later services with the same prefix, while getUpdateData keeps
 * only CIs whose generated rows differ from what is already stored.
 */
package manager

import constants.Constants
import manager.service.ZeniusService
import manager.service.impl.Database
import manager.service.impl.Document
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import provider.UtilProvider
import vo.cmdb.CmdbAttributeGroupVO
import vo.cmdb.CmdbAttributeVO
import vo.cmdb.CmdbCIDataVO
import vo.cmdb.CmdbCIGroupListDataVO
import vo.cmdb.CmdbCIVO
import vo.cmdb.CmdbTypeVO
import vo.cmdb.ResultDataVO
import vo.cmdb.ResultVO
import vo.config.ConfigVO
import vo.mapping.MappingVO
import vo.mapping.ServiceVO

/**
 * Holds run-wide and per-service state; executeManager fills the per-service fields before each
 * pair of create and update builds, and one instance serves one configuration and one mapping.
 */
class ZeniusManager(private val config: ConfigVO, private val mapping: MappingVO) {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Source of every CMDB lookup, query result and CI number used below.
     */
    private val zeniusService = ZeniusService(config)

    /**
     * Last CI number handed out per ci_no prefix. It lives for the whole run, so a later service
     * whose prefix was already seen continues from the number stored here instead of fetching a
     * fresh one.
     */
    private val ciNoMap = mutableMapOf<String, String>()
    /**
     * cmdbType, cmdbAttributeList and cmdbChildAttributeList describe the service currently being
     * processed. Each loop pass overwrites them, and getCreateData and getUpdateData read them, so
     * those methods only give correct rows after the pass has set all three.
     */
    private var cmdbType = CmdbTypeVO()
    private var cmdbAttributeList: List<CmdbAttributeVO> = mutableListOf()
    private var cmdbChildAttributeList: List<CmdbAttributeGroupVO> = mutableListOf()

    /**
     * Services are processed strictly in mapping order, because the CI number sequence in ciNoMap
     * depends on the order of passes; every result is then sent in a single call at the end.
     */
    fun executeManager() {
        // One ResultVO per service, in mapping order.
        val results = mutableListOf<ResultVO>()
        mapping.services.forEach { service ->
            // ci_no
            val ciNoPrefix = service.ciNoPrefix
            // The first sight of a prefix fetches a starting number, and a repeated prefix renews
            // from the stored one. For example, with two services sharing a prefix, the first gets
            // getCINo and the second gets getRenewalCINo applied to the number the first service's
            // creates ended on.
            ciNoMap[ciNoPrefix] =
                if (ciNoMap.containsKey(ciNoPrefix)) zeniusService.getRenewalCINo(ciNoPrefix, ciNoMap[ciNoPrefix] as String)
                    else zeniusService.getCINo(ciNoPrefix)
            // cmdb type
            cmdbType = zeniusService.getCMDBType(service.ciType)
            // cmdb attribute
            val classId = cmdbType.classId!!
            // classId is asserted non-null just above, so a type without one stops the run with a
            // NullPointerException before any attribute lookup.
            cmdbAttributeList = zeniusService.getCMDBAttributeList(classId)
            // Child attributes are derived from the attribute list just fetched, so this call must
            // follow the one above.
            cmdbChildAttributeList = zeniusService.getCMDBChildAttributeList(cmdbAttributeList)
            // query result
            val queryResult = zeniusService.getQueryResult(service)
            // ci mapping id
            val ciMappingIds = zeniusService.getCiMappingIds(queryResult, service)
            // cmdb ci query
            val cmdbCIVOList = zeniusService.getCmdbCIListInMappingIds(service, ciMappingIds)
            // The query rows, their mapping ids and the stored CIs for those ids feed both builds,
            // which split the ids into new and existing ones. Named arguments are evaluated in the
            // order written, so createData is built before updateData; only the create build
            // advances ciNoMap.
            results.add(
                ResultVO(
                    service = service.serviceId,
                    createData = getCreateData(service, ciMappingIds, queryResult, cmdbCIVOList),
                    updateData = getUpdateData(service, ciMappingIds, queryResult, cmdbCIVOList),
                )
            )
        }
        // call database or document
        when (mapping.target) {
            // A target matching neither constant falls through the when, and nothing is saved or
            // posted.
            Constants.Target.CMDB.value     -> Database(config).saveToCmdb(results)
            Constants.Target.DOCUMENT.value -> Document(config, mapping).callPostDocument(results)
        }

    }

    /**
     * Builds MODIFY rows for query mapping ids that already have a stored CI, reusing that CI's
     * id, number and status, then drops CIs whose rows match what is stored.
     */
    private fun getUpdateData(
        serviceVO: ServiceVO,
        ciMappingIds: Set<String>,
        queryResult: List<Map<String, Any?>>,
        cmdbCIVOList: List<CmdbCIVO>
    ): ResultDataVO {
        val resultData = ResultDataVO()
        // These ids are matched against stored CIs only after ciMappingIdPrefix is prepended, and
        // first throws NoSuchElementException if no stored CI carries the prefixed id.
        val mappingIds = zeniusService.getExistMappingIds(serviceVO, ciMappingIds, cmdbCIVOList)
        mappingIds.forEach { mappingId ->
            val cmdbCIVO = cmdbCIVOList.first { it.mappingId == serviceVO.ciMappingIdPrefix + mappingId }
            // All query rows for this mapping id. The first row supplies the CI name, the
            // description and the plain attribute values, while every row contributes to the group
            // list data.
            val results = zeniusService.getResultsInCIMappingId(serviceVO, mappingId, queryResult)
            val resultCmdbCIVOList = mutableListOf<CmdbCIVO>()
            // An id with no rows produces no CI, no data rows and no group list rows.
            if (results.isNotEmpty()) {
                // ciName and ciDesc need ci entries whose ciColumn is name and desc. A missing
                // entry throws, and a non-string value fails the String? cast. The mappingId is
                // rebuilt from the first row, with the prefix included.
                resultCmdbCIVOList.add(
                    CmdbCIVO(
                        ciId = cmdbCIVO.ciId,
                        ciNo = cmdbCIVO.ciNo,
                        ciStatus = cmdbCIVO.ciStatus,
                        ciName = serviceVO.ci.first { ci -> ci.ciColumn == "name" }
                            .run { results[0][this.queryColumn] } as String?,
                        ciDesc = serviceVO.ci.first { ci -> ci.ciColumn == "desc" }
                            .run { results[0][this.queryColumn] } as String?,
                        typeId = cmdbType.typeId!!,
                        mappingId = serviceVO.ciMappingIdPrefix + results[0][serviceVO.ciMappingId],
                        actionType = Constants.ActionType.MODIFY.value,
                    )
                )
                // This adds at most one CI per mapping id.
                resultData.ciList.addAll(resultCmdbCIVOList)
                // cmdb ci data
                cmdbAttributeList.forEach { cmdbAttribute ->
                    val resultCmdbCIDataVOList = mutableListOf<CmdbCIDataVO>()
                    // Every CMDB attribute yields at least one data row: one per service attribute
                    // sharing its mappingId, or a single valueless row when none does. Attributes
                    // the service does not map are therefore still written, without a value.
                    var isExist = false
                    serviceVO.attribute.forEach { attribute ->
                        if (cmdbAttribute.mappingId == attribute.mappingId) {
                            isExist = true
                            // Group list attributes get a valueless row here; their values go into
                            // the group list data built below.
                            if (attribute.type != Constants.AttributeType.GROUP_LIST.value) resultCmdbCIDataVOList.add(
                                CmdbCIDataVO(
                                    ciId = cmdbCIVO.ciId,
                                    attributeId = cmdbAttribute.attributeId,
                                    value = results[0][attribute.queryColumn]?.toString(),
                                )
                            ) else resultCmdbCIDataVOList.add(
                                CmdbCIDataVO(
                                    ciId = cmdbCIVO.ciId,
                                    attributeId = cmdbAttribute.attributeId,
                                )
                            )
                        }
                    }
                    if (!isExist) {
                        resultCmdbCIDataVOList.add(
                            CmdbCIDataVO(
                                ciId = cmdbCIVO.ciId,
                                attributeId = cmdbAttribute.attributeId,
                            )
                        )
                    }
                    // Rows are appended in CMDB attribute order.
                    resultData.ciDataList.addAll(resultCmdbCIDataVOList)
                }
                // cmdb ci group list data
                serviceVO.attribute.forEach { attribute ->
                    if (attribute.type == Constants.AttributeType.GROUP_LIST.value) {
                        // Distinct row values are first collected as maps, then expanded into one
                        // row per child attribute and sequence index.
                        val resultCmdbCIGroupListDataVOList = mutableListOf<CmdbCIGroupListDataVO>()
                        // A CMDB attribute must exist for the group list attribute's mappingId;
                        // otherwise first throws.
                        cmdbAttributeList.first { it.mappingId == attribute.mappingId }.let { attributeVO ->
                            val dataList = mutableListOf<LinkedHashMap<String, Any>>()
                            results.forEach { data ->
                                val cAttributeMap = linkedMapOf<String, Any>()
                                val dataMap = linkedMapOf<String, Any?>()
                                // Only query columns whose mappingId belongs to a child of this
                                // attribute are copied, keyed by that mappingId. A null or empty
                                // queryColumnList, or an empty child list, leaves cAttributeMap
                                // empty.
                                attribute.queryColumnList?.forEach { queryColumn ->
                                    cmdbChildAttributeList.forEach { childAttribute ->
                                        if (attributeVO.attributeId == childAttribute.attributeId) {
                                            if (queryColumn.mappingId == childAttribute.mappingId) {
                                                dataMap[queryColumn.mappingId] = data[queryColumn.queryColumn]
                                            }
                                        }
                                        // Both keys are rewritten on every inner pass with the
                                        // same values: the attribute id and the map being filled
                                        // for this row.
                                        cAttributeMap["attribute_id"] = attributeVO.attributeId
                                        cAttributeMap["value"] = dataMap
                                    }
                                }
                                // Map equality compares content, so query rows that give identical
                                // child values collapse into one entry. For example, three rows
                                // giving {A=1}, {A=1} and {A=2} leave two entries.
                                if (cAttributeMap !in dataList) {
                                    dataList.add(cAttributeMap)
                                }
                            }
                            // check result data
                            if (logger.isDebugEnabled) {
                                // This debug dump is guarded, so the loop is skipped when debug is
                                // off.
                                logger.debug("Make data results ----------------------------------------------------")
                                dataList.forEach { logger.debug("$it") }
                                logger.debug("----------------------------------------------------------------------")
                            }
                            // data convert
                            dataList.forEachIndexed { index, data ->
                                val value = data["value"] as LinkedHashMap<String, Any?>
                                // Child mapping ids already written for this entry; used below to
                                // fill the gaps.
                                val existMappingIds = mutableSetOf<Any?>()
                                val attributeId = data["attribute_id"].toString()
                                value.forEach {
                                    // Looks up the child attribute id for this key, and the last
                                    // matching child wins. The id stays empty only if no child of
                                    // this attribute has the key, which the collection step above
                                    // never produces.
                                    var cAttributeId = ""
                                    cmdbChildAttributeList.forEach { childAttribute ->
                                        if (attributeId == childAttribute.attributeId) if (childAttribute.mappingId == it.key) cAttributeId = childAttribute.cAttributeId
                                    }
                                    // The entry's position in dataList becomes cAttributeSeq, so
                                    // entries are numbered 0, 1, 2 in the order their first query
                                    // row appeared.
                                    resultCmdbCIGroupListDataVOList.add(
                                        CmdbCIGroupListDataVO(
                                            ciId = cmdbCIVO.ciId,
                                            attributeId = attributeId,
                                            cAttributeId = cAttributeId,
                                            cAttributeSeq = index,
                                            cValue = it.value?.toString(),
                                        )
                                    )
                                    existMappingIds.add(it.key)
                                }
                                // Adds a valueless row for each child of this attribute that the
                                // entry did not fill, so every sequence has one row per child.
                                // With children A, B, C and entries {A=1,B=2} and {A=3}, this
                                // gives six rows: seq 0 with A=1, B=2 and C empty, and seq 1 with
                                // A=3, B empty and C empty.
                                cmdbChildAttributeList.forEach { childAttribute ->
                                    if (childAttribute.attributeId == attributeId) {
                                        if (childAttribute.mappingId !in existMappingIds) {
                                            resultCmdbCIGroupListDataVOList.add(
                                                CmdbCIGroupListDataVO(
                                                    ciId = cmdbCIVO.ciId,
                                                    attributeId = attributeId,
                                                    cAttributeId = childAttribute.cAttributeId,
                                                    cAttributeSeq = index,
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                            // check result group list data
                            if (logger.isDebugEnabled) {
                                logger.debug("CMDB_CI_GROUP_LIST_DATA Result ---------------------------------------")
                                resultCmdbCIGroupListDataVOList.forEach { item -> logger.debug("$item") }
                                logger.debug("----------------------------------------------------------------------")
                            }
                            resultData.ciGroupListDataList.addAll(resultCmdbCIGroupListDataVOList)
                        }
                    }
                }
            }
        }
        // check cmdb ci update action type is modify.
        return updateVOModifyCheck(cmdbCIVOList, resultData)
    }

    /**
     * Keeps only CIs whose generated rows differ from the stored ones. A CI id is marked as
     * changed if its CI row, any of its data rows or any of its group list rows is not found by
     * equals in the stored lists. Stored rows with no generated counterpart do not mark a change.
     * Unmarked CIs are removed from all three lists.
     */
    private fun updateVOModifyCheck(
        cmdbCIVOList: List<CmdbCIVO>,
        resultData: ResultDataVO
    ): ResultDataVO {
        // compare cmdb_ci table data. if change exist, add to remain list
        val includeCIIds = mutableSetOf<String>()
        resultData.ciList.forEach {
            // Compared against the CIs passed in, which were loaded before the build.
            if (it !in cmdbCIVOList) {
                includeCIIds.add(it.ciId)
            }
        }
        if (logger.isDebugEnabled) logger.debug("CMDB_CI change ids: $includeCIIds")
        // compare cmdb_ci_data table data. if change exist, add to remain list
        val ciIds = mutableSetOf<String>()
        // The ids of every generated CI, changed or not, select the stored data rows and group
        // list rows to compare against.
        resultData.ciList.forEach { ciIds.add(it.ciId) }
        val cmdbCIDataVOList = zeniusService.getCmdbCIDataList(ciIds)
        resultData.ciDataList.forEach {
            if (it !in cmdbCIDataVOList) {
                includeCIIds.add(it.ciId)
            }
        }
        if (logger.isDebugEnabled) logger.debug("CMDB_CI, CMDB_CI_DATA change ids: $includeCIIds")
        // compare cmdb_ci_group_list_data table data. if change exist, add to remain list
        val cmdbCIGroupListDataVOList = zeniusService.getCmdbCIGroupListDataList(ciIds)
        // A single differing group list row marks its whole CI, so all of that CI's rows are kept.
        resultData.ciGroupListDataList.forEach {
            if (it !in cmdbCIGroupListDataVOList) {
                includeCIIds.add(it.ciId)
            }
        }
        if (logger.isDebugEnabled) logger.debug("CMDB_CI, CMDB_CI_DATA, CMDB_CI_GROUP_LIST DATA change ids: $includeCIIds")
        // remove exclude other table
        val excludeCIIds = mutableSetOf<String>()
        // Excluded ids are the generated CIs never marked above. For example, generated CIs x and
        // y with only y marked leave excludeCIIds = {x}.
        resultData.ciList.forEach { if (it.ciId !in includeCIIds) excludeCIIds.add(it.ciId) }
        // The three removeIf calls apply predicates built from the same excludeCIIds, one per
        // list, so a CI is kept or dropped across all of its tables together.
        resultData.ciList.removeIf(ExcludeCIPredicate(excludeCIIds))
        resultData.ciDataList.removeIf(ExcludeCIDataPredicate(excludeCIIds))
        resultData.ciGroupListDataList.removeIf(ExcludeCIGroupListDataPredicate(excludeCIIds))
        return resultData
    }

    /**
     * Builds REGISTER rows for query mapping ids with no stored CI, giving each a fresh UUID and
     * the next CI number for the service prefix.
     */
    private fun getCreateData(
        serviceVO: ServiceVO,
        ciMappingIds: Set<String>,
        queryResult: List<Map<String, Any?>>,
        cmdbCIVOList: List<CmdbCIVO>
    ): ResultDataVO {
        val resultData = ResultDataVO()
        val mappingIds = zeniusService.getNewMappingIds(serviceVO, ciMappingIds, cmdbCIVOList)
        val ciNoPrefix = serviceVO.ciNoPrefix
        // The index is used only to decide whether to renew the CI number after this CI.
        mappingIds.forEachIndexed { index, mappingId ->
            val ciId = UtilProvider().getUUID()
            val results = zeniusService.getResultsInCIMappingId(serviceVO, mappingId, queryResult)
            val resultCmdbCIVOList = mutableListOf<CmdbCIVO>()
            if (results.isNotEmpty()) {
                // ciNo is read from ciNoMap at this point, so it is the number left by the
                // previous created CI with this prefix or by executeManager.
                resultCmdbCIVOList.add(
                    CmdbCIVO(
                        ciId = ciId,
                        ciNo = ciNoMap[serviceVO.ciNoPrefix],
                        ciName = serviceVO.ci.first { it.ciColumn == "name" }
                            .run { results[0][this.queryColumn] } as String?,
                        ciDesc = serviceVO.ci.first { it.ciColumn == "desc" }
                            .run { results[0][this.queryColumn] } as String?,
                        ciStatus = Constants.CIStatus.USE.value,
                        typeId = cmdbType.typeId!!,
                        mappingId = serviceVO.ciMappingIdPrefix + results[0][serviceVO.ciMappingId],
                        actionType = Constants.ActionType.REGISTER.value,
                    )
                )
                // Renews only between CIs, never after the last one, so ciNoMap ends up holding
                // the number just used. For three new ids, n1 is used and renewed to n2, n2 is
                // used and renewed to n3, then n3 is used and stays. An id with no rows skips both
                // use and renewal, so the next id takes that number.
                if (index < mappingIds.size - 1) {
                    ciNoMap[ciNoPrefix] = zeniusService.getRenewalCINo(ciNoPrefix, ciNoMap[ciNoPrefix].toString())
                }
                resultData.ciList.addAll(resultCmdbCIVOList)
                // cmdb ci data
                cmdbAttributeList.forEach { cmdbAttribute ->
                    val resultCmdbCIDataVOList = mutableListOf<CmdbCIDataVO>()
                    // Same rule as in getUpdateData: each CMDB attribute gets at least one row,
                    // here keyed by the new ciId.
                    var isExist = false
                    serviceVO.attribute.forEach { attribute ->
                        if (cmdbAttribute.mappingId == attribute.mappingId) {
                            isExist = true
                            if (attribute.type != Constants.AttributeType.GROUP_LIST.value) resultCmdbCIDataVOList.add(
                                CmdbCIDataVO(
                                    ciId = ciId,
                                    attributeId = cmdbAttribute.attributeId,
                                    value = results[0][attribute.queryColumn]?.toString(),
                                )
                            ) else resultCmdbCIDataVOList.add(
                                CmdbCIDataVO(
                                    ciId = ciId,
                                    attributeId = cmdbAttribute.attributeId,
                                )
                            )
                        }
                    }
                    if (!isExist) {
                        resultCmdbCIDataVOList.add(
                            CmdbCIDataVO(
                                ciId = ciId,
                                attributeId = cmdbAttribute.attributeId,
                            )
                        )
                    }
                    resultData.ciDataList.addAll(resultCmdbCIDataVOList)
                }
                // cmdb ci group list data
                serviceVO.attribute.forEach { attribute ->
                    if (attribute.type == Constants.AttributeType.GROUP_LIST.value) {
                        // Same group list expansion as in getUpdateData, with the sequence index
                        // taken from each distinct entry, here keyed by the new ciId.
                        val resultCmdbCIGroupListDataVOList = mutableListOf<CmdbCIGroupListDataVO>()
                        cmdbAttributeList.first { it.mappingId == attribute.mappingId }.let { attributeVO ->
                            val dataList = mutableListOf<LinkedHashMap<String, Any>>()
                            results.forEach { data ->
                                val cAttributeMap = linkedMapOf<String, Any>()
                                val dataMap = linkedMapOf<String, Any?>()
                                attribute.queryColumnList?.forEach { queryColumn ->
                                    cmdbChildAttributeList.forEach { childAttribute ->
                                        if (attributeVO.attributeId == childAttribute.attributeId) {
                                            if (queryColumn.mappingId == childAttribute.mappingId) {
                                                dataMap[queryColumn.mappingId] = data[queryColumn.queryColumn]
                                            }
                                        }
                                        cAttributeMap["attribute_id"] = attributeVO.attributeId
                                        cAttributeMap["value"] = dataMap
                                    }
                                }
                                if (cAttributeMap !in dataList) {
                                    dataList.add(cAttributeMap)
                                }
                            }
                            // check result data
                            if (logger.isDebugEnabled) {
                                logger.debug("Make data results ----------------------------------------------------")
                                dataList.forEach { logger.debug("$it") }
                                logger.debug("----------------------------------------------------------------------")
                            }
                            // data convert
                            dataList.forEachIndexed { index, data ->
                                val value = data["value"] as LinkedHashMap<String, Any?>
                                val existMappingIds = mutableSetOf<Any?>()
                                val attributeId = data["attribute_id"].toString()
                                value.forEach {
                                    var cAttributeId = ""
                                    cmdbChildAttributeList.forEach { childAttribute ->
                                        if (attributeId == childAttribute.attributeId) if (childAttribute.mappingId == it.key) cAttributeId = childAttribute.cAttributeId
                                    }
                                    resultCmdbCIGroupListDataVOList.add(
                                        CmdbCIGroupListDataVO(
                                            ciId = ciId,
                                            attributeId = attributeId,
                                            cAttributeId = cAttributeId,
                                            cAttributeSeq = index,
                                            cValue = it.value?.toString(),
                                        )
                                    )
                                    existMappingIds.add(it.key)
                                }
                                cmdbChildAttributeList.forEach { childAttribute ->
                                    if (childAttribute.attributeId == attributeId) {
                                        if (childAttribute.mappingId !in existMappingIds) {
                                            resultCmdbCIGroupListDataVOList.add(
                                                CmdbCIGroupListDataVO(
                                                    ciId = ciId,
                                                    attributeId = attributeId,
                                                    cAttributeId = childAttribute.cAttributeId,
                                                    cAttributeSeq = index,
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                            // check result group list data
                            if (logger.isDebugEnabled) {
                                logger.debug("CMDB_CI_GROUP_LIST_DATA Result ---------------------------------------")
                                resultCmdbCIGroupListDataVOList.forEach { item -> logger.debug("$item") }
                                logger.debug("----------------------------------------------------------------------")
                            }
                            resultData.ciGroupListDataList.addAll(resultCmdbCIGroupListDataVOList)
                        }
                    }
                }
            }
        }
        // Unlike the update data, this is returned with no comparison against stored rows.
        return resultData
    }
}
