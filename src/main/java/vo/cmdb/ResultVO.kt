/*
 * Pairs a service name with created and updated result sets.
 */
package vo.cmdb

import java.io.Serializable

data class ResultVO(
    val service: String,
    val createData: ResultDataVO,
    val updateData: ResultDataVO
) : Serializable
