/*
 * Pairs a component identifier, read from the "component-id" key, with text content.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class TitleVO(
    @JsonProperty("component-id") val componentId: String,
    val content: String
) : Serializable
