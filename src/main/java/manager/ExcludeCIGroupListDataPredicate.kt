/*
 * Tests CI group list entries against the exclusion set by their ciId.
 */
package manager

import java.util.function.Predicate

import vo.cmdb.CmdbCIGroupListDataVO

// 제외 대상 Predicate 전용 클래스
internal class ExcludeCIGroupListDataPredicate(private val excludeCIIds: Set<Any>) : Predicate<CmdbCIGroupListDataVO> {
    override fun test(it: CmdbCIGroupListDataVO): Boolean {
        // Uses equals, so a Long 5 id won't match an Int 5.
        return excludeCIIds.contains(it.ciId)
    }
}
