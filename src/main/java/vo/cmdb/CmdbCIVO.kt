/*
 * Carries one configuration item between JSON and Kotlin, with Jackson binding snake_case JSON
 * keys to properties.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonProperty
import constants.Constants
import java.io.Serializable

/**
 * Only ciId is required and non-null; interlink defaults to true and actionType to the MODIFY
 * constant's value when left out.
 */
data class CmdbCIVO(
    @JsonProperty("ci_id")
    val ciId: String,
    @JsonProperty("ci_no")
    val ciNo: String?,
    @JsonProperty("ci_name")
    val ciName: String?,
    @JsonProperty("ci_desc")
    val ciDesc: String?,
    @JsonProperty("ci_status")
    val ciStatus: String?,
    @JsonProperty("type_id")
    val typeId: String?,
    @JsonProperty("interlink")
    val interlink: Boolean = true,
    @JsonProperty("mapping_id")
    val mappingId: String?,
    // a CI read from the CMDB is one to modify
    @JsonProperty("action_type")
    val actionType: String = Constants.ActionType.MODIFY.value
) : Serializable
