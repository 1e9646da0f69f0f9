/*
 * Describes one connection's endpoint and login; only username and password are var, so they can
 * change after construction.
 */
package vo.config

import java.io.Serializable

data class ConnectionVO(
    val id: String,
    val type: String,
    val host: String,
    val port: Int,
    val database: String,
    var username: String,
    var password: String) : Serializable
