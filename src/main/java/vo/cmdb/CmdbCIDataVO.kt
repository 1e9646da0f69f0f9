/*
 * Links a ci_id and attribute_id to a value of any type, which is the only mutable property and
 * stays null until set.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class CmdbCIDataVO(
        @JsonProperty("ci_id")
        val ciId: String,
        @JsonProperty("attribute_id")
        val attributeId: String,
        @JsonProperty("value")
        var value: Any? = null

) : Serializable
