/*
 * Carries configuration options that Jackson maps from hyphenated JSON keys.
 */
package vo.config

import com.fasterxml.jackson.annotation.JsonProperty
import constants.Constants
import java.io.Serializable

/**
 * The constructor defaults the timeout from Constants and the URL to empty, and it requires
 * accessToken.
 */
data class OptionsVO(
    @JsonProperty("query-timeout-sec") var timeoutSec: Long? = Constants.DEFAULT_TIMEOUTSEC.toLong(),
    @JsonProperty("document-api-url") var documentApiUrl: String = "",
    @JsonProperty("access-token") var accessToken: AccessTokenVO
) : Serializable
