/*
 * Carries one service's mapping settings, read by Jackson from hyphenated keys: identifiers, CI
 * naming prefixes, and nested CI and attribute lists.
 */
package vo.mapping

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Java serialization of this object also needs every CIVO and AttributeVO element to be
 * Serializable.
 */
data class ServiceVO(
    @JsonProperty("service-id") val serviceId: String,
    @JsonProperty("query-id") val queryId: String,

    @JsonProperty("ci-type") val ciType: String,
    @JsonProperty("ci-no-prefix") val ciNoPrefix: String,
    @JsonProperty("ci-mapping-id-prefix") val ciMappingIdPrefix: String,
    @JsonProperty("ci-mapping-id") val ciMappingId: String,

    @JsonProperty("ci") val ci: List<CIVO>,
    @JsonProperty("attribute") val attribute: List<AttributeVO>
) : Serializable
