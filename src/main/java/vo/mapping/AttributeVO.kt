/*
 * Holds one attribute entry that Jackson reads from hyphenated keys: a type, a mapping id, and
 * optional query column data.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class AttributeVO(
    @JsonProperty(value = "type")val type: String,
    @JsonProperty(value = "mapping-id")val mappingId: String,
    @JsonProperty(value = "query-column")val queryColumn: String?,
    @JsonProperty(value = "query-column-list")val queryColumnList: List<QueryColumnVO>?,

): Serializable
