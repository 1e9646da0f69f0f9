/*
 * Returns true for each CI data record whose ciId appears in the exclusion set.
 */
package manager

import java.util.function.Predicate

import vo.cmdb.CmdbCIDataVO

// 제외 대상 Predicate 전용 클래스
internal class ExcludeCIDataPredicate(private val excludeCIIds: Set<Any>) : Predicate<CmdbCIDataVO> {
    override fun test(it: CmdbCIDataVO): Boolean {
        return excludeCIIds.contains(it.ciId)
    }
}
