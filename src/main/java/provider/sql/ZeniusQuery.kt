/*
 * Loads SQL text from an XML query file once, at construction, into an in-memory map keyed by each
 * element's id, and hands that text out on request. Every lookup method follows the same path: it
 * fetches the text by id, logs and throws when the text is missing or empty, and then may put
 * values in place of each "?" placeholder. Set values are turned into quoted, comma-separated
 * literals by setToStr, while a single string parameter is inserted as given. getSaveQuery picks
 * the insert or update statement that matches a save type string.
 */
package provider.sql

import constants.Constants.ERROR
import constants.Constants.QUERY_FILE
import constants.Constants.QueryId
import constants.Constants.SaveType
import org.slf4j.LoggerFactory
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ZeniusQuery {
    private val logger = LoggerFactory.getLogger(this::class.java)
    /**
     * Maps each element's id attribute to its trimmed text. Entries keep the order in which the
     * file lists them. A repeated id keeps only the last text read, and an element with no id
     * attribute is stored under an empty key.
     */
    private val queryMap: MutableMap<String, String> = linkedMapOf()

    /**
     * Any parse or read failure is logged and rethrown, so no instance exists with a partly filled
     * map.
     */
    init {
        logger.info("[zeniusQuery.xml] initialize")
        try {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            documentBuilderFactory.isIgnoringElementContentWhitespace = true
            // Turns off resolution of external general and parameter entities, so entity
            // references that point to outside resources are not loaded while parsing.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()
            val xml = documentBuilder.parse(QUERY_FILE)
            val root = xml.documentElement
            // getElementsByTagName searches all descendants in document order, so "node" elements
            // nested at any depth are collected, not just direct children of the root.
            val nodeList = root.getElementsByTagName("node")
            repeat(nodeList.length){
                val element = nodeList.item(it) as Element
                val attribute = element.getAttribute("id")
                // Trimming removes the indentation and line breaks around the SQL body. Text that
                // is only whitespace becomes empty, and the getters then report it as not found.
                queryMap[attribute] = element.textContent.trim()
            }
        } catch (e: Exception) {
            logger.error("Error converting [zeniusQuery.xml]")
            e.printStackTrace()
            throw e
        }
    }
    fun getQuery(queryId: String): String {
        val queryStr = queryMap[queryId]
        // An id that was never loaded and one whose text is empty are handled the same way: both
        // log the id and throw.
        if(queryStr.isNullOrEmpty()){
            logger.error("[${queryId}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }

        return queryStr
    }

    fun getQuery(queryId: String, parameters: Set<String>): String {
        var queryStr = queryMap[queryId]
        if(queryStr.isNullOrEmpty()){
            logger.error("[${queryId}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }

        // With an empty set, the "?" placeholders are left in the query unchanged. Otherwise every
        // "?" becomes the same list, for example {"a","b"} turns each into 'a', 'b'.
        if(parameters.isNotEmpty()){
            queryStr = queryStr.replace("?", setToStr(parameters))
        }

        return queryStr
    }

    fun getQuery(queryId: String, parameter: String): String {
        var queryStr = queryMap[queryId]
        if(queryStr.isNullOrEmpty()){
            logger.error("[${queryId}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }

        // The parameter replaces every "?" exactly as given, with no quoting or escaping. An empty
        // parameter leaves the placeholders as they are.
        if(parameter.isNotEmpty()){
            queryStr = queryStr.replace("?", parameter)
        }

        return queryStr
    }

    fun getExistsCmdbCIDataList(ciIds: Set<String>): String{
        val queryStr = queryMap[QueryId.GET_EXISTS_CMDB_CI_DATA_LIST.value]
        if(queryStr.isNullOrEmpty()){
            logger.error("[${QueryId.GET_EXISTS_CMDB_CI_DATA_LIST.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        // There is no empty-set check here, so an empty set turns each "?" into nothing, for
        // example "IN (?)" becomes "IN ()".
        return queryStr.replace("?", setToStr(ciIds))
    }

    fun getExistsCmdbCIGroupListDataList(ciIds: Set<String>): String{
        val queryStr = queryMap[QueryId.GET_EXISTS_CMDB_CI_GROUP_LIST_DATA_LIST.value]
        if(queryStr.isNullOrEmpty()){
            logger.error("[${QueryId.GET_EXISTS_CMDB_CI_GROUP_LIST_DATA_LIST.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace("?", setToStr(ciIds))
    }

    fun getCmdbCIHistory(ciIds: Set<String>): String{
        val queryStr = queryMap[QueryId.GET_CMDB_CI_HISTORY.value]
        if(queryStr.isNullOrEmpty()){
            logger.error("[${QueryId.GET_CMDB_CI_HISTORY.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        // The pattern escapes "?" so it matches the literal character. Every match is replaced
        // with the same quoted list, and an empty set removes all the placeholders.
        return queryStr.replace("\\?".toRegex(), setToStr(ciIds))
    }

    fun getCmdbCIDataHistory(ciIds: Set<String>): String{
        val queryStr = queryMap[QueryId.GET_CMDB_CI_DATA_HISTORY.value]
        if(queryStr.isNullOrEmpty()){
            logger.error("[${QueryId.GET_CMDB_CI_DATA_HISTORY.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace("\\?".toRegex(), setToStr(ciIds))
    }

    fun getCmdbCIGroupListDataHistory(ciIds: Set<String>): String{
        val queryStr = queryMap[QueryId.GET_CMDB_CI_GROUP_LIST_DATA_HISTORY.value]
        if(queryStr.isNullOrEmpty()){
            logger.error("[${QueryId.GET_CMDB_CI_GROUP_LIST_DATA_HISTORY.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace("\\?".toRegex(), setToStr(ciIds))
    }

    fun deleteCmdbCIData(): String{
        val queryStr = queryMap[QueryId.DELETE_CMDB_CI_DATA.value]
        if(queryStr.isNullOrEmpty()){
            logger.error("[${QueryId.DELETE_CMDB_CI_DATA.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        // Returned without substitution, so any placeholders are left for the caller to bind.
        return queryStr
    }

    fun deleteCmdbCIGroupListData(): String{
        val queryStr = queryMap[QueryId.DELETE_CMDB_CI_GROUP_LIST_DATA.value]
        if(queryStr.isNullOrEmpty()){
            logger.error("[${QueryId.DELETE_CMDB_CI_GROUP_LIST_DATA.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
            throw Exception(ERROR.NOT_FOUND_QUERY.msg)
        }
        return queryStr
    }

    /**
     * Returns an empty string when the type matches none of the branches.
     */
    fun getSaveQuery(type: String): String {
        var query = ""

        when(type){
            SaveType.CI_CREATE.value -> {
                val queryStr = queryMap[QueryId.INSERT_CI.value]
                if(queryStr.isNullOrEmpty()){
                    logger.error("[${QueryId.INSERT_CI.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_UPDATE.value -> {
                val queryStr = queryMap[QueryId.UPDATE_CI.value]
                if(queryStr.isNullOrEmpty()){
                    logger.error("[${QueryId.UPDATE_CI.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            // Create and update both use the insert statement for CI data. The group list data
            // branch below does the same, so these updates go through insert SQL.
            SaveType.CI_DATA_CREATE.value, SaveType.CI_DATA_UPDATE.value -> {
                val queryStr = queryMap[QueryId.INSERT_CI_DATA.value]
                if(queryStr.isNullOrEmpty()){
                    logger.error("[${QueryId.INSERT_CI_DATA.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_GROUP_LIST_DATA_CREATE.value, SaveType.CI_GROUP_LIST_DATA_UPDATE.value -> {
                val queryStr = queryMap[QueryId.INSERT_CI_GROUP_LIST_DATA.value]
                if(queryStr.isNullOrEmpty()){
                    logger.error("[${QueryId.INSERT_CI_GROUP_LIST_DATA.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_HISTORY.value -> {
                val queryStr = queryMap[QueryId.INSERT_CI_HISTORY.value]
                if(queryStr.isNullOrEmpty()){
                    logger.error("[${QueryId.INSERT_CI_HISTORY.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_DATA_HISTORY.value -> {
                val queryStr = queryMap[QueryId.INSERT_CI_DATA_HISTORY.value]
                if(queryStr.isNullOrEmpty()){
                    logger.error("[${QueryId.INSERT_CI_DATA_HISTORY.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
            SaveType.CI_GROUP_LIST_DATA_HISTORY.value -> {
                val queryStr = queryMap[QueryId.INSERT_CI_GROUP_LIST_DATA_HISTORY.value]
                if(queryStr.isNullOrEmpty()){
                    logger.error("[${QueryId.INSERT_CI_GROUP_LIST_DATA_HISTORY.value}] ${ERROR.NOT_FOUND_QUERY.msg}")
                    throw Exception(ERROR.NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
        }

        return query
    }

    // Joins the values into a comma-separated list of quoted SQL string literals
    private fun setToStr(set: Set<String>): String {
        var str = ""
        set.forEachIndexed{ index, alias ->
            if(index > 0){
                str += ", "
            }
            str += "'${alias.replace("'", "''")}'"
        }
        return str
    }
}
