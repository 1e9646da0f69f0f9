/*
 * Holds one component's value as a single string, with both fields required.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class RequestComponentVO(
    @JsonProperty("componentId")
    val componentId: String,
    @JsonProperty("value")
    val value: String
) : Serializable
