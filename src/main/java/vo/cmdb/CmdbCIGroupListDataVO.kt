/*
 * Holds one CI group list row, binding snake_case JSON keys to properties through Jackson.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Only cValue is nullable and defaulted, so it may hold any JSON value or be omitted.
 */
data class CmdbCIGroupListDataVO(
    @JsonProperty("ci_id")
    val ciId: String,
    @JsonProperty("attribute_id")
    val attributeId: String,
    @JsonProperty("c_attribute_id")
    val cAttributeId: String,
    @JsonProperty("c_attribute_seq")
    val cAttributeSeq:Int,
    @JsonProperty("c_value")
    val cValue:Any? = null
): Serializable
