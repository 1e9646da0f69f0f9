package manager.service.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

import constants.Constants

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import manager.service.ZeniusService

import org.slf4j.LoggerFactory
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory
import org.springframework.web.client.RestTemplate

import provider.SqlExecutor
import provider.UtilProvider

import vo.cmdb.CmdbAttributeVO
import vo.cmdb.CmdbCIVO
import vo.cmdb.RequestCIComponentVO
import vo.cmdb.RequestComponentVO
import vo.cmdb.RequestDocumentVO
import vo.cmdb.ResultDataVO
import vo.cmdb.ResultVO
import vo.config.ConfigVO
import vo.config.ConnectionVO
import vo.mapping.MappingVO

/**
 * Turns ResultVO lists into RequestDocumentVO payloads and posts them to documentApiUrl.
 * mapping.document.unit decides whether that is one document per run, one per result, or one per
 * CI.
 */
class Document(private val config: ConfigVO, private val mapping: MappingVO): UtilProvider() {

    /** Logger Class **/
    private val logger = LoggerFactory.getLogger(this.javaClass)

    /** ObjectMapper Library **/
    private val mapper: ObjectMapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())

    /** Database Connection Class **/
    private var sqlExecutor = SqlExecutor(this.config)

    /** Pattern **/
    private val pattern = DateTimeFormatter.ofPattern("yyyyMMddHHmm")

    /** Storage Connection **/
    private var storageConnection: ConnectionVO = this.config.connections.first { it.id == Constants.ConnectionType.ITSM.value }

    /**
     * This is a function to post the created documents.
     * @param results [List]
     * @return no return
     * **/
    fun callPostDocument(results: List<ResultVO>) {

        /** Create Document **/
        val documentList = this.createDocument(results)

        /** Create HttpHeader **/
        val headers = this.getHeaders()

        /** Create RestTemplate **/
        val restTemplate = this.getRestTemplate()

        /** if accessTokenUrl exists => get API token **/
        if (this.config.options.accessToken.url.isNotEmpty()) {
            // Token fetching sits outside the try below, so a failed token request or unparsable
            // token response propagates to the caller instead of being logged.
            val token = this.getApiToken(restTemplate)
            if (token.isNotEmpty()) { headers[Constants.API_TOKEN_KEY] = token }
        }

        /** Create HttpEntity **/
        val httpEntity = HttpEntity(documentList, headers)

        /** Send the documents. **/
        try {

            // The response body is ignored. Only an exception counts as failure.
            restTemplate.postForEntity(this.config.options.documentApiUrl, httpEntity, String::class.java)

            /** Logging the success. **/
            logger.info("Successfully created the document.")

        } catch (e: Exception) {
            // Failures are logged and swallowed. The caller cannot tell whether the documents were
            // accepted, and nothing is retried.
            logger.error(Constants.ERROR.FAILED_API_DOCUMENT.msg)
            e.printStackTrace()
        }
    }

    /**
     * This is a function to get api token.
     * @param restTemplate [RestTemplate]
     * @return tokenId [String]
     * **/
    private fun getApiToken(restTemplate: RestTemplate): String {

        /** declare tokenId **/
        var token = ""

        /** if accessTokenUrl exists => get API token **/
        if (this.config.options.accessToken.url.isNotEmpty()) {
            val headers = this.getHeaders()
            // Credentials are stored encrypted in config and decrypted only to be sent as request
            // headers on the token GET.
            headers["userId"] = super.getDecrypt(this.config.options.accessToken.userId)
            headers["password"] = super.getDecrypt(this.config.options.accessToken.password)
            val requestEntity: HttpEntity<Any?> = HttpEntity(null, headers)
            val response = restTemplate.exchange(this.config.options.accessToken.url, HttpMethod.GET, requestEntity, String::class.java)
            // The body must be a JSON object. If it has no access_token key, the value's
            // toString() is what gets sent as the token.
            val responseObject: Map<*, *> = this.mapper.readValue(response.body, LinkedHashMap::class.java)
            token = responseObject["access_token"].toString()
        }

        /** return api token **/
        return token
    }

    /**
     * This is a function to return Restemplate
     * @return restTemplate [RestTemplate]
     * **/
    private fun getRestTemplate(): RestTemplate {
        // Setting requestFactory replaces the HttpComponents factory built in initRestTemplate,
        // along with its timeouts. Requests go through DocumentRequestFactory.
        val restTemplate = this.initRestTemplate()

        /** Register request factory **/
        restTemplate.requestFactory = DocumentRequestFactory()

        /** return restTemplate **/
        return restTemplate
    }

    /**
     * This is a function to return a new RestTemplate.
     * @return [RestTemplate]
     * **/
    private fun initRestTemplate(): RestTemplate {
        val factory = HttpComponentsClientHttpRequestFactory()

        /** HTTP connection timeout settings **/
        factory.setConnectTimeout(30000)
        // All three limits are in milliseconds: 30000 = 30 seconds each for connect, read and
        // waiting for a pooled connection.
        factory.setReadTimeout(30000)
        factory.setConnectionRequestTimeout(30000)

        return RestTemplate(factory)
    }

    /**
     * This is a function to add a request's header value.
     * @return [HttpHeaders]
     * **/
    private fun getHeaders(): HttpHeaders {

        /** Set HTTP headers **/
        val headers = HttpHeaders()
        // The same JSON content-type headers are reused for the token request, which has no body.
        headers.contentType = MediaType.APPLICATION_JSON

        return headers
    }

    /**
     * This is a function to create document data.
     * @param results [List]
     * @return requestDocumentList. List<[RequestDocumentVO]>
     * **/
    private fun createDocument(results: List<ResultVO>): List<RequestDocumentVO> {

        /** init requestDocumentList **/
        val requestDocumentList = mutableListOf<RequestDocumentVO>()

        /** get unit **/
        val unit = this.mapping.document.unit

        /** init requestDocument **/
        if (unit == Constants.DocumentUnit.PROCESSING.value) {
            // PROCESSING: a single document holding every CI from every result.
            requestDocumentList.add(this.createProcessingDocument(this.mapping, results))
        } else if (unit == Constants.DocumentUnit.SERVICE.value) {
            // SERVICE: one document per ResultVO.
            requestDocumentList.addAll(this.createServiceDocument(this.mapping, results))
        } else if (unit == Constants.DocumentUnit.CI.value) {
            // CI: one document per CI.
            requestDocumentList.addAll(this.createCIDocument(this.mapping, results))
        }

        // An unrecognised unit leaves this empty. callPostDocument still posts the empty list.
        return requestDocumentList
    }

    /**
     * This is a function to create processing unit document
     * @param mapping [MappingVO]
     * @param results [List]
     * @return requestDocument. [RequestDocumentVO]
     * **/
    private fun createProcessingDocument(mapping: MappingVO, results: List<ResultVO>): RequestDocumentVO {

        /** init title **/
        val documentTitle = "${mapping.document.title.content}_${this.pattern.format(LocalDateTime.now())}"

        /** init requestDocument **/
        val requestDocument = RequestDocumentVO(
            documentId = mapping.document.documentId,
            assigneeId = mapping.document.assigneeId,
            targetComponentId =  mapping.document.targetComponentId,
            componentData = this.getDefaultComponentValue(documentTitle)
        )

        /** init requestCIList **/
        val requestCIList = mutableListOf<CmdbCIVO>()

        /** init requestComponentList **/
        val requestComponentList = mutableListOf<RequestCIComponentVO>()

        // getInitAttributes runs database queries for each result, so cost grows with the number
        // of results, not the number of CIs.
        results.forEach { result ->

            /** get init attributes **/
            val attributes = this.getInitAttributes(mapping, result)

            /** create request component data **/
            result.createData.ciList.forEach {
                requestCIList.add(it)
                // Created CIs come before updated ones in both lists. ciData and ciComponentData
                // stay index-aligned.
                requestComponentList.add(this.getRequestComponent(attributes, it, result.createData))
            }

            result.updateData.ciList.forEach {
                requestCIList.add(it)
                requestComponentList.add(this.getRequestComponent(attributes, it, result.updateData))
            }
        }

        /** init ciData & ciComponentData **/
        requestDocument.ciData = requestCIList
        requestDocument.ciComponentData = requestComponentList

        return requestDocument
    }

    /**
     * This is a function to create service unit document
     * @param mapping [MappingVO]
     * @param results [List]
     * @return requestDocumentList. List<[RequestDocumentVO]>
     * **/
    private fun createServiceDocument(mapping: MappingVO, results: List<ResultVO>): List<RequestDocumentVO> {

        /** init requestDocumentList **/
        val requestDocumentList = mutableListOf<RequestDocumentVO>()

        results.forEach { result ->

            /** init title **/
            val documentTitle = "${mapping.document.title.content}_${result.service}"

            /** init requestDocument **/
            val requestDocument = RequestDocumentVO(
                documentId = mapping.document.documentId,
                assigneeId = mapping.document.assigneeId,
                targetComponentId =  mapping.document.targetComponentId,
                componentData = this.getDefaultComponentValue(documentTitle)
            )

            /** init requestCIList **/
            val requestCIList = mutableListOf<CmdbCIVO>()

            /** init requestComponentList **/
            val requestComponentList = mutableListOf<RequestCIComponentVO>()

            /** get init attributes **/
            val attributes = this.getInitAttributes(mapping, result)

            /** create request component data **/
            result.createData.ciList.forEach {
                requestCIList.add(it)
                requestComponentList.add(this.getRequestComponent(attributes, it, result.createData))
            }

            result.updateData.ciList.forEach {
                requestCIList.add(it)
                requestComponentList.add(this.getRequestComponent(attributes, it, result.updateData))
            }

            /** init ciData & ciComponentData **/
            requestDocument.ciData = requestCIList
            requestDocument.ciComponentData = requestComponentList

            /** add to requestDocumentList **/
            requestDocumentList.add(requestDocument)
        }

        return requestDocumentList
    }

    /**
     * This is a function to create ci unit document
     * @param mapping [MappingVO]
     * @param results [List]
     * @return requestDocumentList. List<[RequestDocumentVO]>
     * **/
    private fun createCIDocument(mapping: MappingVO, results: List<ResultVO>): List<RequestDocumentVO> {

        /** init requestDocumentList **/
        val requestDocumentList = mutableListOf<RequestDocumentVO>()

        // Titles are "<title>_yyyyMMddHHmm_<n>". n is the list size before adding, counted across
        // all results, e.g. _0, _1, _2. The timestamp is taken once per result, at minute
        // precision, so results handled in different minutes get different prefixes.
        results.forEach { result ->

            /** init title **/
            val title = "${mapping.document.title.content}_${this.pattern.format(LocalDateTime.now())}"

            /** get init attributes **/
            val attributes = this.getInitAttributes(mapping, result)

            /** create request component data **/
            result.createData.ciList.forEach {

                /** init title **/
                val documentTitle = "${title}_${requestDocumentList.size}"

                /** init requestDocument **/
                val requestDocument = RequestDocumentVO(
                    documentId = mapping.document.documentId,
                    assigneeId = mapping.document.assigneeId,
                    targetComponentId =  mapping.document.targetComponentId,
                    componentData = this.getDefaultComponentValue(documentTitle)
                )

                /** init requestComponent **/
                val requestComponent = this.getRequestComponent(attributes, it, result.createData)

                /** init ciData & ciComponentData **/
                requestDocument.ciData = mutableListOf(it)
                // Exactly one CI and its component per document.
                requestDocument.ciComponentData = mutableListOf(requestComponent)

                /** add to requestDocumentList **/
                requestDocumentList.add(requestDocument)

            }

            result.updateData.ciList.forEach {

                /** init title **/
                val documentTitle = "${title}_${requestDocumentList.size}"

                /** init requestDocument **/
                val requestDocument = RequestDocumentVO(
                    documentId = mapping.document.documentId,
                    assigneeId = mapping.document.assigneeId,
                    targetComponentId =  mapping.document.targetComponentId,
                    componentData = this.getDefaultComponentValue(documentTitle)
                )

                /** init requestComponent **/
                val requestComponent = this.getRequestComponent(attributes, it, result.updateData)

                /** init ciData & ciComponentData **/
                requestDocument.ciData = mutableListOf(it)
                requestDocument.ciComponentData = mutableListOf(requestComponent)

                /** add to requestDocumentList **/
                requestDocumentList.add(requestDocument)

            }
        }

        return requestDocumentList
    }

    /**
     * This is a function to set CI data.
     * @param ci [CmdbCIVO]
     * @param data [ResultDataVO]
     * @param ciAttributes [List]
     * @return ciAttributes. [List]
     * **/
    private fun setCIAttributeData(ci: CmdbCIVO, data: ResultDataVO, ciAttributes: List<LinkedHashMap<String, Any?>>): List<LinkedHashMap<String, Any?>> {

        /** ciDataList. [List]<[CmdbCIDataVO]> **/
        val ciDataList = data.ciDataList.filter { ci.ciId == it.ciId }

        // Attributes with no data row keep their default ("" or "none|"). If several rows share an
        // attributeId, the last one wins.
        ciDataList.forEach { ciData ->
            ciAttributes.forEach { ciAttribute ->
                if (ciData.attributeId == ciAttribute["id"].toString()) { ciAttribute["value"] = ciData.value }
            }
        }

        return ciAttributes
    }

    /**
     * This is a function to set ci attribute group list data.
     * @param ci [CmdbCIVO]
     * @param data [ResultDataVO]
     * @param ciAttributes [List]
     * @return ciAttributes. [List]
     * **/
    private fun setCIAttributeGroupData(ci: CmdbCIVO, data: ResultDataVO, ciAttributes: List<LinkedHashMap<String, Any?>>): List<LinkedHashMap<String, Any?>> {

        /** ciGroupListDataList. [List]<[CmdbCIGroupListDataVO]> **/
        val ciGroupListDataList = data.ciGroupListDataList.filter { ci.ciId == it.ciId }

        ciAttributes.forEach { ciAttribute ->
            if (ciAttribute["type"].toString() == Constants.ComponentType.GROUP_LIST.value) {

                /** childAttributesList **/
                val childAttributesList = mutableListOf<LinkedHashMap<String, Any?>>()

                /** init old childAttributes **/
                val childAttributes: List<LinkedHashMap<String, Any?>> = mapper.convertValue(ciAttribute["childAttributes"], TypeFactory.defaultInstance().constructCollectionLikeType(MutableList::class.java, LinkedHashMap::class.java))
                // Each matching data row gives its own copy of the template child, with that row's
                // value and seq. A child with three rows therefore appears three times, ordered by
                // template child first, then data row.
                childAttributes.forEach { childAttribute ->
                    ciGroupListDataList.forEach { ciGroupListData ->
                        if (ciGroupListData.attributeId == ciAttribute["id"].toString() && childAttribute["id"].toString() == ciGroupListData.cAttributeId) {
                            val copyMap = LinkedHashMap(childAttribute)
                            copyMap["value"] = ciGroupListData.cValue
                            copyMap["seq"] = ciGroupListData.cAttributeSeq
                            childAttributesList.add(copyMap)
                        }
                    }
                }

                // If no rows match, the template children stay, each with value "" and seq 0, or
                // only an id if it had no matching attribute.
                if (childAttributesList.isNotEmpty()) { ciAttribute["childAttributes"] = childAttributesList }
            }
        }

        return ciAttributes
    }

    /**
     * This is a function to return a RequestCIComponentVO.
     * @param attributes [List]
     * @param ci [CmdbCIVO]
     * @param data [ResultDataVO]
     * @return [RequestCIComponentVO]
     * **/
    private fun getRequestComponent(attributes: List<LinkedHashMap<String, Any?>>, ci: CmdbCIVO, data: ResultDataVO): RequestCIComponentVO {

        /** init ciAttributes **/
        var ciAttributes = this.setCIAttributeData(ci, data, attributes.map { LinkedHashMap(it) })

        /** init ciAttributes for Group-List **/
        ciAttributes = this.setCIAttributeGroupData(ci, data, ciAttributes)

        /** init valueMap **/
        val valueMap = mutableMapOf<String, Any>()

        /** init component datas **/
        valueMap["ciAttributes"] = ciAttributes
        // Tags and related CIs are always sent as empty lists.
        valueMap["ciTags"] = mutableListOf<Any>()
        valueMap["relatedCIData"] = mutableListOf<Any>()

        /** init component id **/
        val targetComponentId = this.mapping.document.targetComponentId

        // changes is always empty. The CI's current values are carried in value.ciAttributes.
        return RequestCIComponentVO(
            ciId = ci.ciId,
            componentId = targetComponentId,
            value = valueMap,
            changes = ""
        )
    }

    /**
     * This is a function to return initial attributes.
     * @param mapping [MappingVO]
     * @param result [ResultVO]
     * @return valueAttributeList. List<[LinkedHashMap]>
     * **/
    private fun getInitAttributes(mapping: MappingVO, result: ResultVO): List<LinkedHashMap<String, Any?>> {

        /** allAttributes **/
        val allAttributes = mutableListOf<Map<String, Any?>>()

        // Each matching service adds its own query results. Two services with the same serviceId
        // would duplicate every attribute. No match leaves the list empty, giving documents with
        // no attributes.
        mapping.services.forEach { service ->
            if (result.service == service.serviceId) {
                allAttributes.addAll(
                    this.sqlExecutor.executeQuery(
                        this.storageConnection,
                        ZeniusService.zeniusQuery.getQuery(
                            "getCmdbAllAttributesInAlias",
                            setOf(service.ciType)
                        )
                    )
                )
            }
        }

        /** cAttributeIds **/
        val cAttributeIds = mutableSetOf<String>()

        allAttributes.forEach { attribute ->
            if (attribute["attribute_type"].toString() == Constants.ComponentType.GROUP_LIST.value) {
                // attribute_value must be a JSON object whose "option" is a list of maps with an
                // "id". A parse failure propagates out of document creation before anything is
                // posted.
                val attributeValue: Map<*, *> = this.mapper.readValue(attribute["attribute_value"].toString(), LinkedHashMap::class.java)
                val option: List<LinkedHashMap<String, Any>> = mapper.convertValue(attributeValue["option"], TypeFactory.defaultInstance().constructCollectionLikeType(MutableList::class.java, LinkedHashMap::class.java))
                option.forEach { optionItem -> cAttributeIds.add(optionItem["id"].toString()) }
            }
        }

        /** cAllAttributes **/
        val cAllAttributes = mutableListOf<CmdbAttributeVO>()

        // The child-attribute query runs only when some group-list attribute declares options.
        if (cAttributeIds.isNotEmpty()) {
            val cResults = this.sqlExecutor.executeQuery(this.storageConnection, ZeniusService.zeniusQuery.getQuery("getCMDBAttributeListInAttributeIds", cAttributeIds))
            cAllAttributes.addAll(mapper.convertValue(cResults, TypeFactory.defaultInstance().constructCollectionType(MutableList::class.java, CmdbAttributeVO::class.java)))
        }

        /** valueAttributeList **/
        val valueAttributeList = mutableListOf<LinkedHashMap<String, Any?>>()

        allAttributes.forEach { attribute ->
            val attributeMap = LinkedHashMap<String, Any?>()

            /** update attributeMap **/
            attributeMap["id"] = attribute["attribute_id"].toString()
            attributeMap["type"] = attribute["attribute_type"].toString()
            // Every top-level attribute starts with an empty value, except custom-code attributes,
            // which start with "none|". setCIAttributeData overwrites these only where data
            // exists.
            attributeMap["value"] =
                if (attribute["attribute_type"].toString() == Constants.ComponentType.CUSTOM_CODE.value) "none|"
                else ""

            // This parses attribute_value a second time. The option ids must match those collected
            // above, or their types will not be found in cAllAttributes.
            if (attribute["attribute_type"].toString() == Constants.ComponentType.GROUP_LIST.value) {
                val attributeValue: Map<*, *> = this.mapper.readValue(attribute["attribute_value"].toString(), LinkedHashMap::class.java)
                val option: List<LinkedHashMap<String, Any>> = mapper.convertValue(attributeValue["option"], TypeFactory.defaultInstance().constructCollectionLikeType(MutableList::class.java, LinkedHashMap::class.java))
                val cAttributeMapList = mutableListOf<LinkedHashMap<String, Any>>()
                option.forEach { optionItem ->
                    val cAttributeMap = LinkedHashMap<String, Any>()
                    cAttributeMap["id"] = optionItem["id"].toString()

                    /** stop at the first matching attribute **/
                    run loop@{
                        // Only the first attribute with this id is used. If none matches, the
                        // child map holds only "id", with no type, value or seq.
                        cAllAttributes.forEach { cAttribute ->
                            if (cAttribute.attributeId == optionItem["id"].toString()) {
                                cAttributeMap["type"] = cAttribute.attributeType
                                cAttributeMap["value"] = ""
                                cAttributeMap["seq"] = 0
                                return@loop
                            }
                        }
                    }
                    cAttributeMapList.add(cAttributeMap)
                }
                // This child list becomes the template that setCIAttributeGroupData copies from
                // and replaces per CI.
                attributeMap["childAttributes"] = cAttributeMapList
            }

            valueAttributeList.add(attributeMap)
        }

        return valueAttributeList
    }

    /**
     * This is a function to return a default component value.
     * @param documentTitle [String]
     * @return defaultComponentValueList. List<[RequestComponentVO]>
     * **/
    private fun getDefaultComponentValue(documentTitle: String): List<RequestComponentVO> {

        /**
         * basicComponentList
         *      - component_id
         *      - value
         * **/
        val defaultComponentValueList = mutableListOf<RequestComponentVO>()

        /** add title. **/
        defaultComponentValueList.add(RequestComponentVO(componentId = this.mapping.document.title.componentId, value = documentTitle))

        /** parse default settings. **/
        for ((key, value) in this.mapping.document.default) {
            var defaultValue = value
            // The reserved word is replaced with the current local time, sent in
            // LocalDateTime.toString() ISO-8601 form. Every other default is sent as its
            // toString() unchanged.
            if (value == Constants.ReservedWord.NOW.value) {
                defaultValue = LocalDateTime.now()
            }
            defaultComponentValueList.add(RequestComponentVO(componentId = key, value = defaultValue.toString()))
        }

        return defaultComponentValueList
    }
}
