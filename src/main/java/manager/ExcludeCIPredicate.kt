/*
 * Returns true for CI objects whose ciId is in the exclusion set; an empty set matches nothing.
 */
package manager

import java.util.function.Predicate

import vo.cmdb.CmdbCIVO

// 제외 대상 Predicate 전용 클래스
internal class ExcludeCIPredicate(private val excludeCIIds: Set<Any>) : Predicate<CmdbCIVO> {
    override fun test(it: CmdbCIVO): Boolean {
        return excludeCIIds.contains(it.ciId)
    }
}
