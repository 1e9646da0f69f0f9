/*
 * Links a query column to a mapping id; AttributeVO lists these.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class QueryColumnVO(
    @JsonProperty(value = "mapping-id")val mappingId: String,
    @JsonProperty(value = "query-column")val queryColumn: String,
): Serializable
