/*
 * Describes a mapped document: unit, ids, a TitleVO title, assignee and a default map whose
 * LinkedHashMap keeps key insertion order.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class DocumentVO(
    val unit: String,
    @JsonProperty(value = "document-id") val documentId: String,
    @JsonProperty(value = "target-component-id") val targetComponentId: String,
    val title: TitleVO,
    @JsonProperty(value = "assignee-id") val assigneeId: String,
    val default: LinkedHashMap<String, Any>,
): Serializable
