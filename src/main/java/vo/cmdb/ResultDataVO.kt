/*
 * Accumulates CIs, CI data and CI group list data in mutable lists that start empty.
 */
package vo.cmdb

import java.io.Serializable

data class ResultDataVO(
    val ciList: MutableList<CmdbCIVO> = mutableListOf(),
    val ciDataList: MutableList<CmdbCIDataVO> = mutableListOf(),
    val ciGroupListDataList: MutableList<CmdbCIGroupListDataVO> = mutableListOf()
) : Serializable
