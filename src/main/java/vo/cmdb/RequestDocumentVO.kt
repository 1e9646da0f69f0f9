/*
 * Gathers a document request's ids, component values, CIs and CI-component links.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The two CI lists are var with empty defaults, so they may be filled after construction.
 */
data class RequestDocumentVO(
    @JsonProperty("documentId")
    val documentId: String,
    @JsonProperty("assigneeId")
    val assigneeId: String,
    @JsonProperty("targetComponentId")
    val targetComponentId: String,
    @JsonProperty("componentData")
    val componentData: List<RequestComponentVO>,
    @JsonProperty("ciData")
    var ciData: List<CmdbCIVO> = emptyList(),
    @JsonProperty("ciComponentData")
    var ciComponentData: List<RequestCIComponentVO> = emptyList()
) : Serializable
