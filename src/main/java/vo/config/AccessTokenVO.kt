/*
 * Holds a url and credentials; JSON key "user-id" fills userId, and missing fields become empty
 * strings.
 */
package vo.config

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class AccessTokenVO(val url: String = "", @JsonProperty("user-id") val userId: String = "", val password: String = "") : Serializable
