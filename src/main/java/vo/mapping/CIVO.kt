/*
 * Pairs a ci-column name with a query-column name read from JSON.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class CIVO(
    @JsonProperty(value = "ci-column") val ciColumn: String,
    @JsonProperty(value = "query-column") val queryColumn: String,
): Serializable
