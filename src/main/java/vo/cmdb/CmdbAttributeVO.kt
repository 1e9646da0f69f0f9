/*
 * Carries one attribute record whose properties Jackson maps to snake_case JSON keys; the class
 * can also be Java-serialized.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * classId is the only mutable property; mappingId is nullable but has no default, so Kotlin
 * callers must still pass it.
 */
data class CmdbAttributeVO(
    @JsonProperty("class_id")
    var classId:String?=null,
    @JsonProperty("mapping_id")
    val mappingId: String?,
    @JsonProperty("attribute_id")
    val attributeId: String,
    @JsonProperty("attribute_name")
    val attributeName: String,
    @JsonProperty("attribute_desc")
    val attributeDesc: String?=null,
    @JsonProperty("attribute_type")
    val attributeType: String,
    @JsonProperty("attribute_text")
    val attributeText: String,
    @JsonProperty("attribute_value")
    val attributeValue: String
) : Serializable
