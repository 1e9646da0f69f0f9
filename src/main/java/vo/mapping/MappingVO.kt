/*
 * Joins a target to its DocumentVO and ServiceVO list, which defaults empty.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class MappingVO(
    @JsonProperty(value = "target") val target: String,
    val document: DocumentVO,
    val services: List<ServiceVO> = emptyList(),
): Serializable
