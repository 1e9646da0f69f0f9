/*
 * Links a CI to a component with a keyed value map and a changes string, all required and
 * non-null.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class RequestCIComponentVO(
    @JsonProperty("ciId")
    val ciId: String,
    @JsonProperty("componentId")
    val componentId: String,
    @JsonProperty("value")
    val value: Map<String, Any>,
    @JsonProperty("changes")
    val changes: String
) : Serializable
