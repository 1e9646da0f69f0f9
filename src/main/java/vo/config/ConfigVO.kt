/*
 * Bundles the connections with the options; neither has a default, so both must be given when
 * built.
 */
package vo.config

import java.io.Serializable

data class ConfigVO(val connections: List<ConnectionVO>, val options: OptionsVO) : Serializable
