/*
 * Carries a type record whose snake_case JSON keys Jackson binds to these properties.
 */
package vo.cmdb

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Every property is nullable with a null default, so an instance can be built with no arguments or
 * from JSON lacking any key.
 */
data class CmdbTypeVO(
    @JsonProperty("type_id")
    val typeId: String? = null,
    @JsonProperty("p_type_id")
    val pTypeId: String? = null,
    @JsonProperty("type_name")
    val typeName: String?=null,
    @JsonProperty("type_desc")
    val typeDesc: String? = null,
    @JsonProperty("type_alias")
    val typeAlias: String?  = null,
    @JsonProperty("type_level")
    val typeLevel: Int? = null,
    @JsonProperty("class_id")
    val classId: String? = null,
    @JsonProperty("type_icon")
    val typeIcon: String?  = null,
): Serializable
